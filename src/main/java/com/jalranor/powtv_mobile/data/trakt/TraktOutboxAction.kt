package com.jalranor.powtv_mobile.data.trakt

/**
 * Accion de escritura pendiente de enviar a Trakt.
 */
enum class TraktOutboxAction {
    /**
     * Each action below is paired with the action that reverses it.
     */
    MARK_WATCHED,
    UNMARK_WATCHED,
    ADD_WATCHLIST,
    REMOVE_WATCHLIST,
    RATE,
    REMOVE_RATING,
    MARK_EPISODE_WATCHED,
    UNMARK_EPISODE_WATCHED,
}
