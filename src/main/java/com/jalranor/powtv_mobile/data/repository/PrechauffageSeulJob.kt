/*
 * Runs chauffeLesCaches for the given profile and returns once it finishes.
 */
package com.jalranor.powtv_mobile.data.repository

suspend fun ActivateurDePlaylist.prechauffageSeulJob(p: String): Unit {
    chauffeLesCaches(p)
}
