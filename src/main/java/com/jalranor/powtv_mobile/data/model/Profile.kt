/*
 * Profile is an immutable record of one playlist profile: its identity, login type, playlist and
 * EPG sources, optional Xtream credentials, update timestamps and settings, and which content
 * sections to show. Changes are made through copy, as copyWithCredentials does for the credential
 * fields. identifiantsXtream works out usable credentials by preferring the three stored Xtream
 * fields and otherwise parsing m3uUrl with identifiantsXtreamDepuisGetPhp.
 */
package com.jalranor.powtv_mobile.data.model

import com.jalranor.powtv_mobile.data.session.LoginType

data class Profile(
    val id: String,
    val name: String,
    val color: Int,
    val loginType: LoginType,

    val remotePlaylistId: String? = null,

    val m3uUrl: String? = null,

    val extraM3uSources: List<M3uSource>? = null,

    val ownerProfileId: String? = null,

    // Identifiants Xtream.
    val xtreamBaseUrl: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,

    // URL XMLTV — optionnelle.
    val epgUrl: String? = null,

    val createdAt: Long = System.currentTimeMillis(),

    val lastUpdate: Long = 0,

    val epgLastUpdate: Long = 0,

    val autoUpdate: Boolean = true,
    val updateInterval: Int = 24,
    val epgOffsetHours: Int = 0,
    val showLive: Boolean = true,
    val showVod: Boolean = true,
    val showSeries: Boolean = true,
    val showEpg: Boolean = true,
) {

    // Remplace les identifiants Xtream ; l'URL EPG actuelle est conservée si aucune n'est fournie.
    fun copyWithCredentials(
        baseUrl: String?,
        username: String?,
        password: String?,
        epgUrl: String? = null,
    ): Profile = copy(
        xtreamBaseUrl = baseUrl,
        xtreamUsername = username,
        xtreamPassword = password,
        epgUrl = epgUrl ?: this.epgUrl,
    )

    // Identifiants Xtream stockés s'ils sont complets, sinon extraits de m3uUrl.
    fun identifiantsXtream(): IdentifiantsXtream? {
        // Only the base URL is trimmed. Username and password are kept as stored, but a blank
        // value in any of the three counts as missing.
        val base = xtreamBaseUrl?.trim()?.takeIf { it.isNotBlank() }
        val utilisateur = xtreamUsername?.takeIf { it.isNotBlank() }
        val motDePasse = xtreamPassword?.takeIf { it.isNotBlank() }
        // All three values are needed, so a stored base URL with a blank password falls through to
        // parsing m3uUrl.
        if (base != null && utilisateur != null && motDePasse != null) {
            return IdentifiantsXtream(base, utilisateur, motDePasse)
        }
        // Returns null, as the parser does, when m3uUrl is absent or has no usable username and
        // password.
        return identifiantsXtreamDepuisGetPhp(m3uUrl)
    }

    /**
     * Built by plain concatenation, so a null field prints as null.
     */
    override fun toString(): String =
        "Profile(id=" + id + ", name=" + name + ", color=" + color + ", loginType=" + loginType +
            ", remotePlaylistId=" + remotePlaylistId + "" + m3uUrl + "" +
            extraM3uSources + ", ownerProfileId=" + ownerProfileId + ", xtreamBaseUrl=" + xtreamBaseUrl +
            ", xtreamUsername=" + xtreamUsername + ", xtreamPassword=" + xtreamPassword + "" + epgUrl +
            ", createdAt=" + createdAt + ", lastUpdate=" + lastUpdate + ", epgLastUpdate=" + epgLastUpdate +
            ", autoUpdate=" + autoUpdate + ", updateInterval=" + updateInterval + ", epgOffsetHours=" +
            epgOffsetHours + ", showLive=" + showLive + "" + showVod + ", showSeries=" + showSeries +
            "" + showEpg + ")"
}
