package com.jalranor.powtv_mobile.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.epg.EpgSyncWorker
import com.jalranor.powtv_mobile.data.reminder.ProgramReminder
import com.jalranor.powtv_mobile.data.reminder.ReminderRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.sport.SportDiffusion
import com.jalranor.powtv_mobile.data.sport.SportEvenement
import com.jalranor.powtv_mobile.data.sport.SportHubEtat
import com.jalranor.powtv_mobile.data.sport.SportHubRepository
import com.jalranor.powtv_mobile.data.sport.SportPhase
import com.jalranor.powtv_mobile.data.sport.SportType
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Expose à l'UI les évènements du hub sport ([SportHubRepository]) : jours, recherche,
 * rappels et libellés.
 */
@HiltViewModel
class SportViewModel @Inject constructor(
    private val hub: SportHubRepository,
    private val reminderRepository: ReminderRepository,
    private val sessionRepository: SessionRepository,
    private val app: Application,
) : ViewModel() {

    val etat: StateFlow<SportHubEtat> = hub.etat

    /** « Maintenant » rafraîchi périodiquement : phases LIVE/TERMINÉ se mettent à jour seules. */
    val maintenant: StateFlow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(30_000)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), System.currentTimeMillis())

    /** Clés des créneaux déjà en rappel programmé (pour l'état du bouton 🔔). */
    val clesRappels: StateFlow<Set<String>> = reminderRepository.reminders
        .map { liste -> liste.map { it.key }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Évènements groupés par jour depuis HIER. Les matchs d'hier ne restent que si au moins
     * une de leurs diffusions permet encore le replay.
     */
    val jours: StateFlow<List<SportJour>> = combine(etat, maintenant) { e, now ->
        val zone = ZoneId.systemDefault()
        val debut = LocalDate.now(zone).minusDays(1)
        e.evenements
            .filter { Instant.ofEpochMilli(it.debut).atZone(zone).toLocalDate() >= debut }
            .filter { ev ->
                val jour = Instant.ofEpochMilli(ev.debut).atZone(zone).toLocalDate()
                jour != debut || ev.diffusions.any { it.replayPossible(now) }
            }
            .groupBy { Instant.ofEpochMilli(it.debut).atZone(zone).toLocalDate() }
            .toSortedMap()
            .map { (date, evs) -> SportJour(date, evs.sortedBy { it.debut }) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Matchs d'aujourd'hui non terminés ayant au moins une diffusion connue :
     * EN DIRECT d'abord, puis par heure de début.
     */
    val aujourdhui: StateFlow<List<SportEvenement>> = combine(etat, maintenant) { e, now ->
        val zone = ZoneId.systemDefault()
        val auj = LocalDate.now(zone)
        e.evenements
            .filter {
                it.diffusions.isNotEmpty() &&
                    Instant.ofEpochMilli(it.debut).atZone(zone).toLocalDate() == auj &&
                    it.phase(now) != SportPhase.TERMINE
            }
            .sortedWith(compareBy({ it.phase(now) != SportPhase.EN_DIRECT }, { it.debut }))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Recherche dans le guide.
    private val _recherche = MutableStateFlow("")
    val recherche: StateFlow<String> = _recherche
    private val _resultats = MutableStateFlow<List<SportJour>?>(null)
    val resultatsRecherche: StateFlow<List<SportJour>?> = _resultats
    private val _rechercheEnCours = MutableStateFlow(false)
    val rechercheEnCours: StateFlow<Boolean> = _rechercheEnCours
    private var jobRecherche: Job? = null

    init {
        hub.afficherDernierResultat()
        // Rafraîchissement différé de 15 s après l'ouverture.
        viewModelScope.launch {
            delay(15_000)
            hub.rafraichir()
        }
    }

    /** Rafraîchit le hub et planifie une synchronisation EPG du profil actif. */
    fun ouverturePage() {
        hub.rafraichir()
        viewModelScope.launch {
            val profileId = runCatching { sessionRepository.activeProfile.first()?.id }.getOrNull()
            if (!profileId.isNullOrBlank()) EpgSyncWorker.enqueue(app, profileId, force = false, initialDelaySeconds = 2)
        }
    }

    fun rechercher(texte: String) {
        _recherche.value = texte
        jobRecherche?.cancel()
        if (texte.trim().length < 2) {
            _resultats.value = null
            _rechercheEnCours.value = false
            return
        }
        jobRecherche = viewModelScope.launch {
            delay(350)
            _rechercheEnCours.value = true
            val zone = ZoneId.systemDefault()
            _resultats.value = hub.rechercherGuide(texte)
                .groupBy { Instant.ofEpochMilli(it.debut).atZone(zone).toLocalDate() }
                .toSortedMap()
                .map { (date, evs) -> SportJour(date, evs.sortedBy { it.debut }) }
            _rechercheEnCours.value = false
        }
    }

    /**
     * Active ou désactive le rappel du programme de cette diffusion.
     */
    suspend fun basculerRappel(
        ev: SportEvenement,
        d: SportDiffusion,
    ): Boolean =
        reminderRepository.toggle(
            ProgramReminder(
                channelName = d.chaine.name,
                channelUrl = d.chaine.streamUrl,
                programmeTitre = titre(ev),
                programmeDebut = d.debutProgramme,
            ),
        )

    /**
     * URL de replay (timeshift Xtream) d'un programme : durée en minutes et heure de début
     * au format attendu. Null sans profil, identifiants Xtream ou identifiant de chaîne.
     */
    suspend fun urlReplay(d: SportDiffusion): String? {
        val profile = sessionRepository.activeProfile.first() ?: return null
        val xtream = profile.identifiantsXtream() ?: return null
        val streamId = d.chaine.id?.takeIf { it.isNotBlank() } ?: return null
        val minutes = ((d.finProgramme - d.debutProgramme) / 60_000L)
            .toInt()
            .coerceAtLeast(1)
        val start = DateTimeFormatter
            .ofPattern("yyyy-MM-dd:HH-mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(d.debutProgramme))
        // Les options placées après « | » dans l'URL du flux sont reportées sur l'URL de replay.
        return buildString {
            append(xtream.baseUrl.trimEnd())
            append("/timeshift/")
            append(xtream.username)
            append('/')
            append(xtream.password)
            append('/')
            append(minutes)
            append('/')
            append(start)
            append('/')
            append(streamId)
            append(".ts")
            val marqueurVlc = d.chaine.streamUrl.indexOf('|')
            if (marqueurVlc >= 0) append(d.chaine.streamUrl.substring(marqueurVlc))
        }
    }

    fun titre(ev: SportEvenement): String = when (ev.type) {
        SportType.FOOTBALL -> "${ev.domicile} - ${ev.exterieur}"
        SportType.F1 -> "${ev.nomGrandPrix} - ${seance(ev.seanceF1)}"
        SportType.GUIDE -> ev.titreLibre
    }

    fun seance(code: String): String = app.getString(
        when (code) {
            "Q" -> R.string.sport_f1_qualifying
            "S" -> R.string.sport_f1_sprint
            "SQ" -> R.string.sport_f1_sprint_qualifying
            else -> R.string.sport_f1_race
        },
    )

    fun competition(ev: SportEvenement): String = when (ev.competition) {
        "CL" -> app.getString(R.string.sport_comp_cl)
        "EC" -> app.getString(R.string.sport_comp_ec)
        "F1" -> app.getString(R.string.sport_comp_f1)
        "WC" -> app.getString(R.string.sport_comp_wc)
        else -> ev.nomCompetition
    }

    fun heure(ms: Long): String = DateTimeFormatter
        .ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(ms))

    fun intituleJour(date: LocalDate): String {
        val auj = LocalDate.now(ZoneId.systemDefault())
        return when (date) {
            auj -> app.getString(R.string.sport_today)
            auj.plusDays(1) -> app.getString(R.string.sport_tomorrow)
            auj.minusDays(1) -> app.getString(R.string.sport_yesterday)
            else -> DateTimeFormatter
                .ofPattern("EEEE d MMMM", Locale.getDefault())
                .format(date)
                .replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }
    }

    /** Préfixes pays + qualité ("FR : beIN SPORTS 1 RAW" → "beIN SPORTS 1"), trim + fallback. */
    private val prefixePays = Regex("""^\s*[a-zA-Z]{2,4}\s*[:|\-]\s*""")
    private val etiquettesQualite = Regex("""\b(HD|FHD|UHD|4K|RAW|HEVC)\b""", RegexOption.IGNORE_CASE)

    /**
     * Noms de chaînes affichables : le nommage fournisseur ("FR : beIN SPORTS 1 HD") encombre
     * les pastilles, on le nettoie pour l'affichage tout en gardant le nom brut pour le rappel.
     */
    fun nomChaine(d: SportDiffusion): String {
        val nom = d.chaine.name
        return nom
            .replace(prefixePays, "")
            .replace(etiquettesQualite, " ")
            .replace(Regex("""\s{2,}"""), " ")
            .trim()
            .ifBlank { nom }
    }

    /** Noms nettoyés des chaînes diffusant le match, séparés par des virgules. */
    fun chaines(ev: SportEvenement): String =
        ev.diffusions.joinToString(", ") { nomChaine(it) }
}
