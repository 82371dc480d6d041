package com.jalranor.powtv_mobile.data.update

/**
 * Décide si une URL de mise à jour peut être téléchargée : elle doit
 * commencer par `https://`.
 */
fun urlDeMajAutorisee(url: String): Boolean =
    url.trim().startsWith("https://", ignoreCase = true)

/** Décide si l'APK téléchargé peut être proposé à l'installeur du système. */
fun verdictApk(
    paquetApk: String?,
    versionApk: Long?,
    paquetAppli: String,
    versionAppli: Long,
): VerdictApk = when {
    paquetApk == null || versionApk == null -> VerdictApk.ILLISIBLE
    // Tested before the version, so another app's APK is refused whatever its version number.
    paquetApk != paquetAppli -> VerdictApk.AUTRE_APPLI
    // Equal is refused too: an APK at 120 over an installed 120.
    versionApk <= versionAppli -> VerdictApk.PAS_PLUS_RECENTE
    else -> VerdictApk.OK
}
