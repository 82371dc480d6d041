/*
 * Holds an actor's display data; every field except the name is nullable, so the UI must handle
 * absent values.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import java.time.LocalDate

data class ActeurUi(
    val nom: String,
    val photoUrl: String?,
    val biographie: String?,
    val naissance: LocalDate?,
    val deces: LocalDate?,
    val age: Int?,
    val lieuNaissance: String?,
    val metier: String?
)
