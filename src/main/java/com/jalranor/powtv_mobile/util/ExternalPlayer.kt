package com.jalranor.powtv_mobile.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.jalranor.powtv_mobile.core.R

/**
 * Lance une URL de lecture dans un lecteur vidéo externe installé sur l'appareil.
 *
 * Seule l'URL est transmise, avec le titre en extra ; aucun en-tête HTTP n'est passé au lecteur.
 *
 * En cas d'échec (aucun lecteur installé), propose d'installer VLC.
 */
object ExternalPlayer {

    /** Identifiants de paquet VLC connus (stable, beta, debug). */
    private val VLC_PACKAGES = listOf(
        "org.videolan.vlc",
        "org.videolan.vlc.beta",
        "org.videolan.vlc.debug",
    )

    /**
     * Ouvre la chaîne avec un sélecteur de lecteurs externes (ACTION_VIEW générique).
     * @return true si le sélecteur a pu être lancé, false sinon.
     */
    fun openExternalChooser(context: Context, url: String, title: String? = null): Boolean {
        if (url.isBlank()) return false
        // runCatching turns a parse failure into false instead of a crash.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false

        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            putExtra("title", title ?: "")
            // Needed because the context may not be an Activity; starting an activity from another
            // context without it throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val chooser = Intent.createChooser(
            view,
            context.getString(R.string.external_player_chooser_title),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        // A failed launch is reported as false, not thrown.
        return runCatching { context.startActivity(chooser) }.isSuccess
    }

    /**
     * Ouvre la chaîne directement dans VLC si installé ; sinon avec l'application vidéo par défaut.
     * @return true si VLC (ou à défaut une autre application) a pu être lancé, false sinon.
     */
    fun openVlc(context: Context, url: String, title: String? = null): Boolean {
        if (url.isBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val pm = context.packageManager

        // Tenter VLC cible d'abord, si une variante est installée.
        for (pkg in VLC_PACKAGES) {
            val vlc = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/*")
                putExtra("title", title ?: "")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage(pkg)
            }
            // Variants that are not installed are skipped; the list order sets the preference.
            if (vlc.resolveActivity(pm) != null) {
                // If this variant fails to start, the next one is tried.
                if (runCatching { context.startActivity(vlc) }.isSuccess) return true
            }
        }

        // VLC absent (ou lancement échoué) → ACTION_VIEW sans paquet ciblé.
        val fallback = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            putExtra("title", title ?: "")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (fallback.resolveActivity(pm) != null) {
            if (runCatching { context.startActivity(fallback) }.isSuccess) return true
        }

        // The prompt is shown only when no app could be started, and false is still returned.
        promptInstallVlc(context)
        return false
    }

    /** Propose d'installer VLC (Play Store). Toujours postée sur le thread principal. */
    fun promptInstallVlc(context: Context) {
        // Posting to the main looper lets any thread call this; the dialog appears after this
        // method returns.
        Handler(Looper.getMainLooper()).post {
            try {
                // A dialog needs an Activity context; with another context show() throws and the
                // toast below is used.
                AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.vlc_not_installed_title))
                    .setMessage(context.getString(R.string.vlc_not_installed_message))
                    .setPositiveButton(context.getString(R.string.install)) { _, _ ->
                        val market = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=org.videolan.vlc"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            // Without a store app, the failure is only logged.
                            context.startActivity(market)
                        } catch (e: Exception) {
                            Log.w("ExternalPlayer", "Play Store indisponible pour installer VLC", e)
                        }
                    }
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .show()
            } catch (e: Exception) {
                // Dialogue impossible (par ex. contexte applicatif) → simple toast.
                Toast.makeText(
                    context,
                    context.getString(R.string.vlc_not_installed_toast),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
