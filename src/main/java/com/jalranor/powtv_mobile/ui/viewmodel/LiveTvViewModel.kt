package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.model.EpgProgram
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.recording.RecordingRepository
import com.jalranor.powtv_mobile.data.reminder.ProgramReminder
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.ChannelVariantGrouper
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * TV en direct du profil actif : chaînes par catégorie (dont Favoris, Liste Personnel et
 * Récemment regardé), variantes de qualité, la même chaîne dans d'autres sources, guide (EPG),
 * replay, rappels, enregistrements et dernière chaîne regardée.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class LiveTvViewModel @Inject constructor(
    private val playlistRepository: PlaylistRepository,
    private val settingsRepository: SettingsRepository,
    private val epgRepository: EpgRepository,
    private val sessionRepository: SessionRepository,
    private val playbackRepository: PlaybackRepository,
    private val recordingRepository: RecordingRepository,
    private val reminderRepository: ReminderRepository,
    app: Application,
) : AndroidViewModel(app) {

    // Relit les catégories ordinaires après un basculement favori / liste.
    private val version = MutableStateFlow(0)

    /** Chaînes regardées du profil actif, la plus récente d'abord. */
    private val recentes = combine(playbackRepository.recents, sessionRepository.activeProfileId) { reprises, profil ->
        val parId = playlistRepository.getItemsByIds(reprises.map { it.localId }.distinct()).associateBy { it.localId }
        reprises.mapNotNull { parId[it.localId] }
            .filter { it.streamType == StreamType.LIVE && it.profileId == profil }
            .distinctBy { it.localId }
    }

    val lastChannel: StateFlow<PlaylistItem?> = recentes.map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Catégories fixes puis celles du fournisseur, sans les masquées ; relues à la fin d'un import. */
    val categories: StateFlow<List<String>> =
        combine(sessionRepository.activeProfile, playlistRepository.isImporting) { profil, _ -> profil }
            .flatMapLatest { profil ->
                if (profil == null) return@flatMapLatest flowOf(emptyList())
                settingsRepository.hiddenCategories(StreamType.LIVE, profil.id).map { masquees ->
                    FIXES + playlistRepository.getCategories(StreamType.LIVE, profil.id).filterNot { it in masquees }
                }
            }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val choisie = MutableStateFlow<String?>(null)

    /** Catégorie choisie, sinon celle de la dernière chaîne regardée, sinon la première du fournisseur. */
    val selectedCategory: StateFlow<String> = combine(choisie, categories, lastChannel) { c, cats, derniere ->
        c?.takeIf { it in cats } ?: derniere?.groupTitle?.takeIf { it in cats } ?: cats.getOrNull(FIXES.size) ?: FAVORIS
    }.stateIn(viewModelScope, SharingStarted.Eagerly, FAVORIS)

    private val groupes: StateFlow<ChannelVariantGrouper.Groupes> =
        combine(selectedCategory, sessionRepository.activeProfileId, version, playlistRepository.isImporting) { c, p, _, _ -> c to p }
            .flatMapLatest { (categorie, profil) ->
                when {
                    profil == null -> flowOf(emptyList())
                    categorie == FAVORIS -> playlistRepository.getFavorites(profil).map { l -> l.filter { it.streamType == StreamType.LIVE } }
                    categorie == LISTE_PERSONNELLE -> playlistRepository.getPersonalList(profil).map { l -> l.filter { it.streamType == StreamType.LIVE } }
                    categorie == RECENTES -> recentes
                    else -> flowOf(playlistRepository.getItemsByCategory(StreamType.LIVE, profil, categorie))
                }
            }
            .map { ChannelVariantGrouper.group(it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, ChannelVariantGrouper.group(emptyList()))

    /** Une chaîne par groupe de variantes (la meilleure qualité). */
    val channels: StateFlow<List<PlaylistItem>> = groupes.map { it.representatives }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Chaînes favorites (tous groupes), pour le filtre local du guide. */
    val favorites: StateFlow<List<PlaylistItem>> = playlistRepository.favorites
        .map { l -> l.filter { it.streamType == StreamType.LIVE } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Clés « url|début » des programmes à enregistrer et des rappels. */
    val scheduledKeys: StateFlow<Set<String>> = recordingRepository.scheduled.map { l -> l.map { it.key }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val reminderKeys: StateFlow<Set<String>> = reminderRepository.reminders.map { l -> l.map { it.key }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    fun selectCategory(category: String) {
        choisie.value = category
    }

    fun variantsOf(channel: PlaylistItem): List<PlaylistItem> = groupes.value.variantsOf(channel)

    fun toggleFavorite(channel: PlaylistItem) {
        viewModelScope.launch {
            playlistRepository.toggleFavorite(channel)
            version.value++
        }
    }

    fun togglePersonalList(channel: PlaylistItem) {
        viewModelScope.launch {
            playlistRepository.togglePersonalList(channel)
            version.value++
        }
    }

    /** La chaîne lancée devient la dernière regardée (en tête de Récemment regardé). */
    fun onChannelPlayed(channel: PlaylistItem) {
        viewModelScope.launch { playbackRepository.upsertProgress(channel.localId, 0L, 0L, System.currentTimeMillis()) }
    }

    /** Programmes de la chaîne, depuis le début de son archive (ou maintenant) jusqu'à demain. */
    suspend fun programs(channel: PlaylistItem): List<EpgProgram> {
        val profil = sessionRepository.activeProfile.first() ?: return emptyList()
        val maintenant = System.currentTimeMillis()
        val archive = if (channel.tvArchive == 1) (channel.tvArchiveDuration ?: 1) * JOUR else 0L
        return epgRepository.getProgramsForChannel(profil, channel, maintenant - archive, maintenant + JOUR)
            .sortedBy { it.start }
    }

    /** Programme en cours de chaque chaîne (par localId). */
    suspend fun nowPlaying(channels: List<PlaylistItem>): Map<Int, EpgProgram> {
        val profil = sessionRepository.activeProfile.first() ?: return emptyMap()
        return epgRepository.getNowPlaying(profil, channels)
    }

    /** La même chaîne dans les autres playlists et les autres sources M3U du profil. */
    suspend fun alternates(channel: PlaylistItem): List<ChannelAlternate> {
        val noms = sessionRepository.profiles.first().associate { it.id to it.name }
        return playlistRepository.findAlternatives(null, listOf(channel.name), StreamType.LIVE, null)
            .filter { it.localId != channel.localId && (it.profileId != channel.profileId || it.sourceTag != channel.sourceTag) }
            .map { ChannelAlternate(it, it.sourceTag ?: noms[it.profileId] ?: it.profileId) }
    }

    /** Vrai si le rappel est maintenant posé. */
    suspend fun toggleReminder(ch: PlaylistItem, p: EpgProgram): Boolean =
        reminderRepository.toggle(ProgramReminder(ch.name, ch.streamUrl, p.title, p.start))

    /** Vrai si l'enregistrement est maintenant programmé. */
    suspend fun toggleRecording(ch: PlaylistItem, p: EpgProgram): Boolean {
        val enregistrement = RecordingRepository.ScheduledRecording(ch.name, ch.streamUrl, p.title, p.start, p.stop)
        if (recordingRepository.get(enregistrement.key) != null) {
            recordingRepository.cancel(enregistrement.key)
            return false
        }
        recordingRepository.schedule(enregistrement)
        return true
    }

    /** URL de rattrapage (timeshift Xtream) d'un programme passé ; null hors Xtream ou sans archive. */
    suspend fun replayUrl(ch: PlaylistItem, p: EpgProgram): String? {
        val xtream = sessionRepository.activeProfile.first()?.identifiantsXtream() ?: return null
        val streamId = ch.id?.takeIf { ch.tvArchive == 1 && it.isNotBlank() } ?: return null
        val minutes = ((p.stop - p.start) / 60_000L).coerceAtLeast(1)
        val debut = FORMAT_REPLAY.format(Instant.ofEpochMilli(p.start))
        return "${xtream.baseUrl.trimEnd('/')}/timeshift/${xtream.username}/${xtream.password}/$minutes/$debut/$streamId.ts"
    }

    companion object {
        const val FAVORIS = "Favoris"
        const val LISTE_PERSONNELLE = "Liste Personnel"
        const val RECENTES = "Récemment regardé"
        val FIXES = listOf(FAVORIS, LISTE_PERSONNELLE, RECENTES)
        private const val JOUR = 24L * 60 * 60 * 1000
        private val FORMAT_REPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneId.systemDefault())
    }
}
