package com.jalranor.powtv_mobile.data.playback

import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalranor.powtv_mobile.data.session.SessionRepository
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

@Singleton
class PlaybackRepository @Inject constructor(
    @Named("playback") private val dataStore: DataStore<Preferences>,
    @Named("session") private val sessionDataStore: DataStore<Preferences>,
    private val sessionRepository: SessionRepository,
) {
    private val activeUserProfileIdKey = stringPreferencesKey("active_user_profile_id")

    /**
     * Flux des changements de progression de lecture emis par les ecritures locales
     * ([upsertProgress], [setWatched], [remove], [clear]).
     *
     * N'EMET JAMAIS sur [appliquerDistant] ni sur [clearProfile].
     *
     * `replay = 0` + buffer genereux : un nouveau collecteur ne recoit pas les changements
     * passes.
     */
    private val _changements = MutableSharedFlow<ChangementLecture>(
        extraBufferCapacity = 64,
    )
    val changements: SharedFlow<ChangementLecture> = _changements

    /**
     * Precedence is a non-blank session profile id, then the active profile id, then
     * DEFAULT_SCOPE. currentScopeId applies the same order, and the two must stay in sync.
     */
    private val scopeIdFlow: Flow<String> = combine(
        sessionDataStore.data.map { it[activeUserProfileIdKey]?.takeIf { value -> value.isNotBlank() } },
        sessionRepository.activeProfile,
    ) { userProfileId, profile ->
        userProfileId ?: profile?.id ?: DEFAULT_SCOPE
    }

    /**
     * flatMapLatest drops the previous profile's key as soon as the scope changes.
     */
    val recents: Flow<List<PlaybackProgress>> = scopeIdFlow.flatMapLatest { scopeId ->
        val key = recentsKey(scopeId)
        dataStore.data.map { prefs ->
            val raw = prefs[key].orEmpty()
            // Entries are stored in insertion order, so sorting here puts the most recent first.
            parse(raw).sortedByDescending { it.updatedAtMs }
        }
    }

    private fun recentsKey(scopeId: String) =
        stringPreferencesKey("$RECENTS_KEY_PREFIX$scopeId")

    private suspend fun currentScopeId(): String {
        val userProfileId = sessionDataStore.data.first()[activeUserProfileIdKey]
            ?.takeIf { it.isNotBlank() }
        if (userProfileId != null) return userProfileId
        val profile = sessionRepository.activeProfile.first()
        return profile?.id ?: DEFAULT_SCOPE
    }

    suspend fun upsertProgress(
        localId: Int,
        positionMs: Long,
        durationMs: Long,
        updatedAtMs: Long,
        seriesId: String? = null,
        episodeId: Int? = null,
    ) {
        // The scope is resolved once, before the edit. A profile switch during the write still
        // targets the scope resolved here.
        val scopeId = currentScopeId()
        val key = recentsKey(scopeId)
        var ecrit: PlaybackProgress? = null
        dataStore.edit { prefs ->
            val current = parse(prefs[key].orEmpty()).toMutableList()
            // An entry's identity is the pair (localId, episodeId). A null episodeId matches only
            // another null.
            val index = current.indexOfFirst { it.localId == localId && it.episodeId == episodeId }
            val cappedPosition = positionMs.coerceAtLeast(0L)
            val cappedDuration = durationMs.coerceAtLeast(0L)
            // Au-dela de 90% regarde, l'element est vu.
            // Jamais defait par ecriture locale : une reprise au-dela du seuil n'efface pas
            // l'historique, le seul chemin explicite de "reinitialisation" est setWatched(false).
            val reachedEnd = cappedDuration > 0 && cappedPosition >= cappedDuration * WATCHED_THRESHOLD
            // Once watched, an entry stays watched through any later upsert. Only
            // setWatched(false) clears the flag.
            val watched = (index >= 0 && current[index].watched) || reachedEnd
            val entree = PlaybackProgress(
                localId = localId,
                positionMs = cappedPosition,
                durationMs = cappedDuration,
                updatedAtMs = updatedAtMs,
                seriesId = seriesId,
                episodeId = episodeId,
                watched = watched,
            )
            if (index >= 0) {
                current[index] = entree
            } else {
                current.add(entree)
            }
            prefs[key] = encode(current)
            ecrit = entree
        }
        // The emit happens only after the edit has committed, so collectors see data that is
        // already stored. With no collector, or with a full buffer, tryEmit drops the change.
        ecrit?.let { _changements.tryEmit(ChangementLecture.Ecrit(scopeId, it)) }
    }

    /**
     * Font metier "vu / remettre a zero" : la seule maniere locale de retirer le drapeau `vu`.
     * Sans entree de progression existante, cree une entree vue si [watched], sinon ne fait rien.
     */
    suspend fun setWatched(
        localId: Int,
        episodeId: Int?,
        watched: Boolean,
        seriesId: String? = null,
    ) {
        val scopeId = currentScopeId()
        val key = recentsKey(scopeId)
        val now = System.currentTimeMillis()
        var ecrit: PlaybackProgress? = null
        dataStore.edit { prefs ->
            val current = parse(prefs[key].orEmpty()).toMutableList()
            val index = current.indexOfFirst { it.localId == localId && it.episodeId == episodeId }
            if (index >= 0) {
                val existing = current[index]
                // Marking as watched moves the position to the end when the duration is known.
                // Un-marking always resets the position to 0.
                val positionMs = when {
                    watched && existing.durationMs > 0L -> existing.durationMs
                    watched -> existing.positionMs
                    else -> 0L
                }
                current[index] = existing.copy(
                    watched = watched,
                    positionMs = positionMs,
                    updatedAtMs = now,
                )
                ecrit = current[index]
            } else if (watched) {
                // With no known duration, 1 of 1 makes the entry read as fully played under the
                // same threshold rule.
                val entree = PlaybackProgress(
                    localId = localId,
                    positionMs = 1L,
                    durationMs = 1L,
                    updatedAtMs = now,
                    seriesId = seriesId,
                    episodeId = episodeId,
                    watched = true,
                )
                current.add(entree)
                ecrit = entree
            }
            prefs[key] = encode(current)
        }
        ecrit?.let { _changements.tryEmit(ChangementLecture.Ecrit(scopeId, it)) }
    }

    /**
     * Retire les entrees de progression pour un contenu donne. Emet un
     * [ChangementLecture.Retire] avec l'instant de suppression si au moins une entree
     * a ete retiree.
     */
    suspend fun remove(localId: Int) {
        val scopeId = currentScopeId()
        val key = recentsKey(scopeId)
        var retires: List<PlaybackProgress> = emptyList()
        dataStore.edit { prefs ->
            val current = parse(prefs[key].orEmpty())
            // Every episode stored under this localId is removed, not just one.
            val (suppr, garder) = current.partition { it.localId == localId }
            retires = suppr
            prefs[key] = encode(garder)
        }
        // Nothing is emitted when no entry matched.
        if (retires.isNotEmpty()) {
            _changements.tryEmit(
                ChangementLecture.Retire(
                    scopeId,
                    retires,
                    System.currentTimeMillis(),
                ),
            )
        }
    }

    suspend fun clear() {
        val scopeId = currentScopeId()
        // Vide uniquement la lecture du profil courant, puis emet un signal de vidage.
        dataStore.edit { prefs ->
            prefs.remove(recentsKey(scopeId))
        }
        // The clear signal is emitted even when the scope had nothing stored.
        _changements.tryEmit(ChangementLecture.Vide(scopeId, System.currentTimeMillis()))
    }


    /**
     * Entrees de progression de [scopeId], les plus recentes d'abord.
     */
    suspend fun entrees(scopeId: String): List<PlaybackProgress> {
        val raw = dataStore.data.first()[recentsKey(scopeId)].orEmpty()
        return parse(raw).sortedByDescending { it.updatedAtMs }
    }

    /**
     * Fusionne des changements distants pour [scopeId] sans emettre de [ChangementLecture] :
     * une entree de [aEcrire] n'est ecrite que si elle est nouvelle ou plus recente, une entree
     * de [aRetirer] ne retire que les versions locales qui ne sont pas plus recentes.
     */
    suspend fun appliquerDistant(
        scopeId: String,
        aEcrire: List<PlaybackProgress>,
        aRetirer: List<PlaybackProgress>,
    ) {
        // Nothing to merge, so no DataStore write is made.
        if (aEcrire.isEmpty() && aRetirer.isEmpty()) return
        val key = recentsKey(scopeId)
        dataStore.edit { prefs ->
            val current = parse(prefs[key].orEmpty()).toMutableList()
            for (entree in aEcrire) {
                val index = current.indexOfFirst { it.localId == entree.localId && it.episodeId == entree.episodeId }
                if (index < 0) {
                    current.add(entree)
                } else if (entree.updatedAtMs > current[index].updatedAtMs) {
                    current[index] = entree
                }
            }
            for (entree in aRetirer) {
                // A remote removal drops only local entries with the same localId and episodeId
                // that are not newer than it, so a local write made after the removal survives.
                current.removeAll { it.localId == entree.localId && it.episodeId == entree.episodeId && it.updatedAtMs <= entree.updatedAtMs }
            }
            prefs[key] = encode(current)
        }
    }

    /**
     * Efface la lecture locale du profil designe par [profileId] (ou du profil par defaut
     * si [profileId] est vide), sans tenir compte du profil actif (contrairement a [clear])
     * et sans emettre de changement.
     */
    suspend fun clearProfile(profileId: String) {
        // A blank id maps to DEFAULT_SCOPE, matching the fallback used for the active scope.
        val key = recentsKey(profileId.ifBlank { DEFAULT_SCOPE })
        dataStore.edit { prefs -> prefs.remove(key) }
    }

    private fun encode(list: List<PlaybackProgress>): String =
        list.joinToString(";") { progress ->
            val seriesEncoded = progress.seriesId?.let {
                // Base64 keeps commas and semicolons in seriesId from breaking the record format.
                // For example, a record reads "12,900,1000,5,,3,1" when seriesId is absent.
                Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
            }.orEmpty()
            val episodeEncoded = progress.episodeId?.toString().orEmpty()
            val watchedEncoded = if (progress.watched) "1" else "0"
            "${progress.localId},${progress.positionMs},${progress.durationMs},${progress.updatedAtMs},$seriesEncoded,$episodeEncoded,$watchedEncoded"
        }

    /**
     * Tolerant aux champs `seriesId`/`episodeId`/`watched` absents : seuls les 4 premiers
     * champs sont requis. `fields.getOrNull(6) == "1"` donne `false` si le champ `watched`
     * manque, sans jamais faire echouer la lecture globale.
     * Les entrees illisibles sont ignorees une a une sans invalider le reste.
     */
    private fun parse(raw: String): List<PlaybackProgress> {
        if (raw.isBlank()) return emptyList()
        val result = mutableListOf<PlaybackProgress>()
        raw.split(";").forEach { chunk ->
            val fields = chunk.split(",")
            // Chunks with fewer than 4 fields, including the empty chunk left by a trailing ";",
            // are skipped.
            if (fields.size < 4) return@forEach
            val localId = fields[0].toIntOrNull() ?: return@forEach
            val positionMs = fields[1].toLongOrNull() ?: return@forEach
            val durationMs = fields[2].toLongOrNull() ?: return@forEach
            val updatedAtMs = fields[3].toLongOrNull() ?: return@forEach
            val seriesId = fields.getOrNull(4)?.takeIf { it.isNotBlank() }?.let {
                // Text that does not decode as Base64 is kept as it is rather than dropping the
                // entry.
                runCatching { String(Base64.decode(it, Base64.NO_WRAP)) }.getOrElse { _ -> it }
            }
            val episodeId = fields.getOrNull(5)?.toIntOrNull()
            val watched = fields.getOrNull(6) == "1"
            result += PlaybackProgress(
                localId = localId,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAtMs = updatedAtMs,
                seriesId = seriesId,
                episodeId = episodeId,
                watched = watched,
            )
        }
        return result
    }

    private companion object {
        const val DEFAULT_SCOPE = "default"
        /**
         * Changing this prefix makes all previously stored progress unreachable.
         */
        const val RECENTS_KEY_PREFIX = "recents_v1_"

        /** Fraction (0.0-1.0) de la duree au-dela de laquelle un element compte comme vu. */
        const val WATCHED_THRESHOLD = 0.9
    }
}
