package com.jalranor.powtv_mobile.data.update

/** Résultat de la validation d'un APK téléchargé avant proposition d'installation. */
enum class VerdictApk {
    /** APK valide — propre à cette appli et plus récent : installable. */
    OK,
    /** Paquet ou version illisibles. */
    ILLISIBLE,
    /** Ce n'est pas cette appli (autre identifiant) : ne JAMAIS le proposer. */
    AUTRE_APPLI,
    /** Même version ou version inférieure : inutile de réinstaller. */
    PAS_PLUS_RECENTE,
}
