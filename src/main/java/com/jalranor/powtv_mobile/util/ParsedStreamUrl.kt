package com.jalranor.powtv_mobile.util

/**
 * URL de lecture et les en-têtes HTTP qui l'accompagnent.
 */
data class ParsedStreamUrl(val url: String, val headers: Map<String, String>)
