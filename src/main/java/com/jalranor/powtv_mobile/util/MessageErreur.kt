package com.jalranor.powtv_mobile.util

/** Marqueurs qui indiquent un problème de connexion (en minuscules). */
private val MARQUEURS_RESEAU = listOf(
    "unable to resolve host", "no address associated",
    "timeout", "timed out",
    "failed to connect", "connection reset",
    "connection refused", "network is unreachable",
    "unknownhost", "sockettimeout",
    "software caused connection abort",
)

/** Marqueurs d'un message technique non destiné à l'utilisateur (en minuscules). */
private val MARQUEURS_TECHNIQUES = listOf(
    "exception", "java.", "kotlin.", "http ", "begin_object", "expected ",
)

/**
 * Classe un message d'erreur selon la nature du problème.
 */
fun classerMessageErreur(message: String?): TypeErreur {
    val m = message?.trim().orEmpty()
    if (m.isEmpty()) return TypeErreur.GENERIQUE

    val mMin = m.lowercase()

    // Network markers come first, so a message with both network and credential words is RESEAU.
    if (MARQUEURS_RESEAU.any { it in mMin }) return TypeErreur.RESEAU

    if ("invalid login credentials" in mMin || "invalid credentials" in mMin) {
        return TypeErreur.IDENTIFIANTS
    }

    // A raw JSON body is never shown to the user.
    if (m.startsWith("{") || m.startsWith("[")) return TypeErreur.GENERIQUE

    // Anything else with no technical marker is shown as written.
    if (MARQUEURS_TECHNIQUES.any { it in mMin }) return TypeErreur.GENERIQUE

    return TypeErreur.TEL_QUEL
}
