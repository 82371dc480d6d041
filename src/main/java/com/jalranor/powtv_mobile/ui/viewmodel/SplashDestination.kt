package com.jalranor.powtv_mobile.ui.viewmodel

/**
 * Destination vers laquelle l'écran de démarrage navigue.
 */
sealed class SplashDestination {

    // Choix du profil qui regarde.
    object WhoIsWatching : SplashDestination()

    // Accueil.
    object Main : SplashDestination()

    // Guide d'accueil.
    object GuideAccueil : SplashDestination()

    // Choix de l'accès au démarrage.
    object WelcomeAuth : SplashDestination()

    // Sélection du profil.
    object ProfileSelection : SplashDestination()

    // Erreur d'authentification.
    object AuthError : SplashDestination()

    // Choix de la langue.
    object LanguageSelect : SplashDestination()

    // Compte expiré.
    object Expired : SplashDestination()

    // Écran de connexion.
    object Login : SplashDestination()
}
