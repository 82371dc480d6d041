/*
 * Wraps loadPersonneBundle in coroutineScope, which returns only after every child coroutine
 * started in that scope completes.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.TmdbPersonneBundle
import kotlinx.coroutines.coroutineScope

suspend fun getPersonneBundle(
    repository: TmdbRepository,
    lang: String,
    personId: Int,
    apiKey: String
): TmdbPersonneBundle = coroutineScope {
    loadPersonneBundle(lang, repository, personId, apiKey)
}
