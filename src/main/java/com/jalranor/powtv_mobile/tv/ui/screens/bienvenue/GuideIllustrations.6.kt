package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

// ══════════════ QR-Code Requin ───────────────────────────────────────────────────────

// Module "données" : déterministe basé sur col*7+row*13+col*row, seuil 2/5.
private fun estModuleQr(col: Int, row: Int): Boolean {
    fun repere(col: Int, row: Int, ox: Int, oy: Int): Boolean? {
        val c = col - ox
        val r = row - oy
        // Null means outside this 7x7 marker, while false is a white cell inside it, so the ?:
        // chain only tries the next marker when outside.
        if (c < 0 || c >= 7 || r < 0 || r >= 7) return null
        // Contour extérieur
        if (c == 0 || c == 6 || r == 0 || r == 6) return true
        // Carré intérieur 3x3
        if (c in 2..4 && r in 2..4) return true
        return false  // espace blanc intérieur 1 cellule
    }

    // Repères en haut-gauche, haut-droite, bas-gauche
    val repere = repere(col, row, 0, 0)
        ?: repere(col, row, 14, 0)
        ?: repere(col, row, 0, 14)
    if (repere != null) return repere
    // Zone protégée libre autour des repères
    if (col in 0..7 && row in 0..7) return false
    if (col in 13..20 && row in 0..7) return false
    if (col in 0..7 && row in 13..20) return false
    // Module données déterministe
    return ((col * 7 + row * 13 + col * row) % 5) < 2
}
