package com.jalranor.powtv_mobile.data.update

import android.content.Context
import android.os.Build
import android.util.Log
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.model.CheckUpdateRequest
import com.jalranor.powtv_mobile.data.model.CheckUpdateResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vérification des mises à jour auprès du service Supabase, pour les installations Fire TV.
 */
@Singleton
class UpdateRepository @Inject constructor(
    private val supabaseService: SupabaseService,
    @ApplicationContext private val context: Context,
) {
    /**
     * Returns null when this is not a Fire TV build, on a non-success HTTP reply, or on any
     * exception, so it never throws to the caller.
     */
    suspend fun checkForUpdate(): CheckUpdateResponse? = withContext(Dispatchers.IO) {
        try {
            // Ne vérifier que sur la plateforme Fire TV.
            if (!context.packageName.endsWith(SUFFIXE_FIRETV)) return@withContext null

            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28, longVersionCode holds versionCodeMajor in its upper 32 bits; toInt()
            // keeps the lower 32, which are versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pkg.longVersionCode.toInt() else pkg.versionCode

            val response = supabaseService.checkUpdate(
                CheckUpdateRequest(
                    plateforme = PLATEFORME_FIRETV,
                    versionCode = code
                )
            )

            // A non-2xx reply is logged with its status and error body, then treated as no update.
            if (response.isSuccessful) response.body() else {
                Log.e("UpdateRepository", "Check update failed: ${response.code()} ${response.errorBody()?.string()}")
                null
            }
        } catch (e: Exception) {
            Log.e("UpdateRepository", "Error checking for update", e)
            null
        }
    }

    private companion object {
        /** Suffixe de packageName identifiant une installation Fire TV. */
        const val SUFFIXE_FIRETV = ".firetv"

        /** Valeur `plateforme` pour Fire TV. */
        const val PLATEFORME_FIRETV = "firetv"

        /** Valeur `plateforme` pour Fire TV sous FireOS 6. */
        const val PLATEFORME_FIRETV_FIREOS6 = "firetv-fireos6"
    }
}
