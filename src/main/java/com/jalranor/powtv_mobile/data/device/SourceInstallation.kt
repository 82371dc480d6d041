/*
 * Reports once, to the backend, the package that installed the app, together with the device's
 * MAC-format id. A preference flag is set only after a successful reply, so each call retries
 * until one request succeeds. When no installer is known, the source sent is "manuelle".
 */
package com.jalranor.powtv_mobile.data.device

import android.content.Context
import android.os.Build
import com.jalranor.powtv_mobile.data.api.SupabaseService
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Déclare une seule fois au backend d'où l'appli a été installée (magasin ou installation manuelle). */
@Singleton
class SourceInstallation @Inject constructor(
    @ApplicationContext private val context: Context,
    private val supabaseService: SupabaseService,
    private val deviceRepository: DeviceRepository,
) {
    /**
     * The "installation" preferences hold only the flag that marks the report as sent.
     */
    private val prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE)

    suspend fun envoyerSiBesoin() {
        if (prefs.getBoolean(CLE_ENVOYEE, false)) return
        // Example: installed by hand, installateur() returns null and p_source becomes "manuelle".
        val corps = mapOf(
            "p_mac_address" to deviceRepository.getMacAddress(),
            "p_source" to (installateur() ?: "manuelle"),
        )
        val rep = supabaseService.recordInstallSource("", "Bearer ", corps)
        // The flag is set only on a 2xx reply, so a failed request is sent again on the next call.
        if (rep.isSuccessful) prefs.edit().putBoolean(CLE_ENVOYEE, true).apply()
    }

    @Suppress("DEPRECATION")
    private fun installateur(): String? = runCatching {
        // getInstallSourceInfo exists from Android 11 (API 30), and older versions use the
        // deprecated getInstallerPackageName. Any exception, such as an unknown package, becomes
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

    private companion object {
        const val CLE_ENVOYEE = "source_envoyee"
    }
}
