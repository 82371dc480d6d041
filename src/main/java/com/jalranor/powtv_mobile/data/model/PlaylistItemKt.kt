/*
 * Prepares a PlaylistItem for storage by cutting over-long text fields, and picks the key that
 * links it to guide data. sanitizedForDb scans every capped field first and copies the item only
 * when one is too long, and capDb does the cutting one field at a time.
 */
package com.jalranor.powtv_mobile.data.model

/**
 * Limit for ids, URLs, titles and short metadata, counted in String.length units (UTF-16 chars).
 */
private const val DB_SHORT_FIELD_MAX = 8_192
private const val DB_LONG_FIELD_MAX = 40_000

/**
 * Keeps the first max chars, so a 10,000-char name becomes its first 8,192; null and strings at or
 * under max come back unchanged.
 */
private fun capDb(value: String?, max: Int): String? {
    if (value == null || value.length <= max) return value
    return value.substring(0, max)
}

// Truncates oversized text fields to the database limits; returns the same instance when nothing exceeds them.
fun PlaylistItem.sanitizedForDb(): PlaylistItem {
    // A null field counts as length 0, so it never forces a copy; this list must match the fields
    // passed to copy below, or an oversized field slips through.
    val needsSlim = name.length > DB_SHORT_FIELD_MAX ||
        streamUrl.length > DB_SHORT_FIELD_MAX ||
        (logoUrl?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (backdropUrl?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (tmdbLogoUrl?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (groupTitle?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (id?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (categoryId?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (language?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (releaseDate?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (plot?.length ?: 0) > DB_LONG_FIELD_MAX ||
        (cast?.length ?: 0) > DB_LONG_FIELD_MAX ||
        (director?.length ?: 0) > DB_LONG_FIELD_MAX ||
        (genre?.length ?: 0) > DB_LONG_FIELD_MAX ||
        (drmLicenseType?.length ?: 0) > DB_SHORT_FIELD_MAX ||
        (drmLicenseKey?.length ?: 0) > DB_SHORT_FIELD_MAX
    if (!needsSlim) return this
    // name and streamUrl are non-null, so capDb never returns null for them and the elvis fallback
    // only satisfies the type.
    return copy(
        name = capDb(name, DB_SHORT_FIELD_MAX) ?: name,
        streamUrl = capDb(streamUrl, DB_SHORT_FIELD_MAX) ?: streamUrl,
        logoUrl = capDb(logoUrl, DB_SHORT_FIELD_MAX),
        backdropUrl = capDb(backdropUrl, DB_SHORT_FIELD_MAX),
        tmdbLogoUrl = capDb(tmdbLogoUrl, DB_SHORT_FIELD_MAX),
        groupTitle = capDb(groupTitle, DB_SHORT_FIELD_MAX),
        id = capDb(id, DB_SHORT_FIELD_MAX),
        categoryId = capDb(categoryId, DB_SHORT_FIELD_MAX),
        language = capDb(language, DB_SHORT_FIELD_MAX),
        releaseDate = capDb(releaseDate, DB_SHORT_FIELD_MAX),
        plot = capDb(plot, DB_LONG_FIELD_MAX),
        cast = capDb(cast, DB_LONG_FIELD_MAX),
        director = capDb(director, DB_LONG_FIELD_MAX),
        genre = capDb(genre, DB_LONG_FIELD_MAX),
        drmLicenseType = capDb(drmLicenseType, DB_SHORT_FIELD_MAX),
        drmLicenseKey = capDb(drmLicenseKey, DB_SHORT_FIELD_MAX)
    )
}

// Guide key: the EPG channel id if set, otherwise the item id; null when both are blank.
fun PlaylistItem.cleGuide(): String? =
    epgChannelId?.takeIf { it.isNotBlank() } ?: id?.takeIf { it.isNotBlank() }
