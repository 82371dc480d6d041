package com.jalranor.powtv_mobile.ui.viewmodel

/** Place prise par le cache de l'app, et espace libre / total du stockage interne (octets). */
data class CacheInfo(val cacheBytes: Long, val freeBytes: Long, val totalBytes: Long)
