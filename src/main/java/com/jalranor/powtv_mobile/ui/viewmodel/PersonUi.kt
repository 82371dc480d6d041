package com.jalranor.powtv_mobile.ui.viewmodel

// Membre du casting ; id = identifiant TMDB de la personne
data class PersonUi(val id: Int?, val name: String, val role: String?, val imageUrl: String?)
