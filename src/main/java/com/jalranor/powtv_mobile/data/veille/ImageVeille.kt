package com.jalranor.powtv_mobile.data.veille

/** Une image à animer sur l'écran de veille TV. */
data class ImageVeille(
    val url: String,
    val titre: String,
    val serie: Boolean,
    val annee: String?
)
