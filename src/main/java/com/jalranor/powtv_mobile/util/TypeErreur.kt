package com.jalranor.powtv_mobile.util

/** Nature d'un message d'erreur (voir [classerMessageErreur]). */
enum class TypeErreur { GENERIQUE, RESEAU, IDENTIFIANTS, TEL_QUEL }
