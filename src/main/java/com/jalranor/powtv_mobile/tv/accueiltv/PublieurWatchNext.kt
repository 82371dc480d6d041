package com.jalranor.powtv_mobile.tv.accueiltv

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.util.Log
import com.jalranor.powtv_mobile.data.externe.CibleReprises
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.tv.MainActivity
import com.jalranor.powtv_mobile.ui.viewmodel.ContinueWatchingUi
import com.jalranor.powtv_mobile.util.AdultCategories
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Publication **« Watch Next »** sur le launcher Android TV (TvProvider).
 *
 * Implémente [CibleReprises] : les reprises Films/Séries sont poussées au launcher.
 *
 * L'accès au TvProvider se fait « au mieux » : une erreur est journalisée sans crasher ni bloquer.
 * Affiche : backdrop http prioritaire, sinon logo http. Parental : `[X]`, catégories adultes et
 * catégories verrouillées sont filtrés à la source.
 */
@Singleton
class PublieurWatchNext @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
) : CibleReprises {

    // Verrou : pas de sync concurrente.
    private val mutex = Mutex()

    override suspend fun publier(reprises: List<ContinueWatchingUi>) {
        withContext(Dispatchers.IO) {
            // Serialises syncs so two calls cannot both see a key as absent and insert it twice.
            mutex.withLock {
                // A failure is only logged. It is not retried, and the lock is still released.
                runCatching { synchroniser(reprises) }.onFailure {
                    Log.i(TAG, "Watch Next indisponible : ${it.javaClass.simpleName} ${it.message}")
                }
            }
        }
    }

    /**
     * Aligne les cartes Watch Next de l'application sur les reprises visibles :
     * insertion, mise à jour, réinsertion ou suppression des orphelines.
     */
    private suspend fun synchroniser(reprises: List<ContinueWatchingUi>) {
        val profileId = sessionRepository.activeProfile.first()?.id
        val locked = buildSet {
            for (type in listOf(StreamType.MOVIE, StreamType.SERIES)) {
                // If reading locked categories fails, that type counts as having none locked. A
                // missing profile passes a null id.
                runCatching { settingsRepository.lockedCategories(type, profileId).first() }
                    .getOrDefault(emptySet()).forEach { add(it) }
            }
        }
        // Parental à la source + Films/Séries seulement, plafonnés à MAX_CARTES.
        val visibles = reprises
            .filter { it.item.streamType == StreamType.MOVIE || it.item.streamType == StreamType.SERIES }
            .filterNot { ui ->
                val categorie = ui.item.groupTitle
                (categorie != null && (categorie in locked || AdultCategories.isAdult(categorie))) ||
                    ui.item.name.startsWith("[X]")
            }
            .take(MAX_CARTES)

        val resolver = context.contentResolver
        // État existant : COL_PROVIDER_ID (= '$localId') → (uri_id, BROWSABLE, last_engagement).
        val existants = HashMap<String, Existante>()
        resolver.query(
            TvContract.WatchNextPrograms.CONTENT_URI,
            arrayOf(COL_ID, COL_PROVIDER_ID, COL_BROWSABLE, COL_ENGAGEMENT), null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a provider id are ignored, so this sync never deletes them. With
                // duplicate keys, the last row read wins and the earlier ones are never deleted.
                val cle = c.getString(1) ?: continue
                existants[cle] = Existante(c.getLong(0), c.getInt(2) != 0, c.getLong(3))
            }
        }

        val cibles = HashSet<String>()
        for (ui in visibles) {
            // This key must match the `COL_PROVIDER_ID` written in `valeurs`, or every sync would
            // insert a duplicate card and then delete the old one.
            val cle = ui.item.localId.toString()
            cibles.add(cle)
            val valeurs = valeurs(ui)
            val ex = existants[cle]
            when {
                // Jamais poussé → insertion.
                ex == null -> resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, valeurs)
                // Déjà visible → mise à jour.
                ex.visible ->
                    resolver.update(
                        ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, ex.id),
                        valeurs, null, null,
                    )
                // Retirée par l'utilisateur mais locale plus récente → delete+reinsert.
                ui.progress.updatedAtMs > ex.engagement + 60_000L -> {
                    // The user removed this card (not browsable). It is restored only if local
                    // progress is more than 60 000 ms newer than the stored engagement: with
                    // engagement 1 000 000, progress at 1 050 000 is skipped and 1 070 000 is
                    // reinserted. Delete then insert gives the card a new row id.
                    resolver.delete(
                        ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, ex.id),
                        null, null,
                    )
                    resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, valeurs)
                }
                // Sinon : droit à l'oubli, on respecte.
            }
        }
        // Retirer les cartes qui ne sont plus à publier.
        for ((cle, ex) in existants) {
            // Cards no longer in `visibles` are deleted, including hidden ones and any whose item
            // is now blocked by the parental filter.
            if (cle !in cibles) {
                resolver.delete(
                    ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, ex.id),
                    null, null,
                )
            }
        }
    }

    private fun valeurs(r: ContinueWatchingUi): ContentValues {
        val item = r.item
        val isSeries = item.streamType == StreamType.SERIES
        // Affiche : backdrop http prioritaire, sinon logo http ; sinon aucune.
        val backdrop = item.backdropUrl?.takeIf { it.startsWith("http") }
        val art = backdrop
            ?: item.logoUrl?.takeIf { it.startsWith("http") }
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            // The launcher opens `MainActivity` with these extras, which identify the item to
            // resume.
            putExtra("powtv.reprise.localId", item.localId)
            putExtra("powtv.reprise.type", item.streamType.name)
        }
        return ContentValues().apply {
            put(COL_TYPE, if (isSeries) TYPE_TV_EPISODE else TYPE_MOVIE)
            put(COL_WATCH_NEXT_TYPE, WATCH_NEXT_TYPE_CONTINUE)
            put(COL_TITLE, item.name)
            when {
                // Film : pas de numéro d'épisode (titre seul).
                !isSeries -> Unit
                r.saison != null && r.episode != null -> {
                    put(COL_SEASON, r.saison.toString())
                    put(COL_EPISODE, r.episode.toString())
                }
                // Série sans info saison : ne PAS fabriquer d'épisode bidon ; le titre de série suffit.
                else -> Unit
            }
            // A blank plot is left out, and the description is capped at 300 characters.
            item.plot?.takeIf { it.isNotBlank() }?.let { put(COL_DESCRIPTION, it.take(300)) }
            if (art != null) {
                put(COL_POSTER, art)
                // The aspect ratio follows the image source: 16:9 for a backdrop, 2:3 for a logo.
                put(COL_POSTER_RATIO, if (backdrop != null) ASPECT_16_9 else ASPECT_2_3)
            }
            put(COL_ENGAGEMENT, r.progress.updatedAtMs)
            // With no known duration (zero or less), position and duration stay unset.
            if (r.progress.durationMs > 0) {
                put(COL_POSITION, r.progress.positionMs.toInt())
                put(COL_DURATION, r.progress.durationMs.toInt())
            }
            put(COL_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
            put(COL_PROVIDER_ID, item.localId.toString())
        }
    }

    /**
     * Snapshot of one existing row: row id, whether it is still browsable, and its last engagement
     * time.
     */
    private class Existante(val id: Long, val visible: Boolean, val engagement: Long)

    private companion object {
        const val TAG = "WatchNext"
        /**
         * The cap is applied after filtering, so blocked items do not use up slots.
         */
        const val MAX_CARTES = 10
        const val TYPE_MOVIE = 0
        const val TYPE_TV_EPISODE = 3
        const val WATCH_NEXT_TYPE_CONTINUE = 0
        const val ASPECT_16_9 = 0
        const val ASPECT_2_3 = 4

        // Colonnes du TvProvider (littéraux).
        const val COL_ID = "_id"
        const val COL_TYPE = "type"
        const val COL_TITLE = "title"
        const val COL_SEASON = "season_display_number"
        const val COL_EPISODE = "episode_display_number"
        const val COL_INTENT_URI = "intent_uri"
        const val COL_POSITION = "last_playback_position_millis"
        const val COL_DURATION = "duration_millis"
        const val COL_DESCRIPTION = "short_description"
        const val COL_POSTER = "poster_art_uri"
        const val COL_POSTER_RATIO = "poster_art_aspect_ratio"
        const val COL_PROVIDER_ID = "internal_provider_id"
        const val COL_BROWSABLE = "browsable"
        const val COL_ENGAGEMENT = "last_engagement_time_utc_millis"
        const val COL_WATCH_NEXT_TYPE = "watch_next_type"
    }
}
