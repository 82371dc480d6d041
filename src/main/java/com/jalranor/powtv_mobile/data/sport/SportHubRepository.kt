package com.jalranor.powtv_mobile.data.sport

import android.content.Context
import android.util.Log
import androidx.sqlite.db.SimpleSQLiteQuery
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.epg.EpgDao
import com.jalranor.powtv_mobile.data.epg.EpgProgrammeLeger
import com.jalranor.powtv_mobile.data.epg.EpgRepository
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import com.jalranor.powtv_mobile.util.ChannelVariantGrouper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestration de l'onglet Sport : agenda des sources ([SportsDataRepository])
 * sondé directement dans le guide local ([EpgRepository]), puis réconcilié avec
 * les chaînes de la playlist via les clés stables (tvg-id ⇄ channelId).
 *
 * Le calcul est entièrement local (une requête par créneau de sonde) ; une fois
 * l'écran ouvert, il est rejoué quand le guide ou le profil change.
 */
@Singleton
class SportHubRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val gson: Gson,
    private val sportsData: SportsDataRepository,
    private val epgRepository: EpgRepository,
    private val epgDao: EpgDao,
    private val playlistDao: PlaylistDao,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * SupervisorJob keeps a failed computation from cancelling the guide and profile listeners
     * started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var job: Job? = null
    private val _etat = MutableStateFlow(SportHubEtat())
    val etat: StateFlow<SportHubEtat> = _etat.asStateFlow()

    /** Dernier calcul complet et profil qu'il concerne (0 : jamais). */
    @Volatile private var dernierCalcul = 0L
    @Volatile private var dernierProfil: String? = null
    /** Le mode Sport a-t-il déjà été ouvert ? Un changement de guide ne déclenche
     *  alors un recalcul que si l'écran l'a réclamé. */
    @Volatile internal var demande = false
    @Volatile private var cacheLu = false

    init {
        // Un guide régénéré change la matière première : on recalcule.
        scope.launch {
            // drop(1) skips the first emission, so only later reloads of the guide trigger a
            // recompute.
            epgRepository.loading.drop(1).collect(SportHubDemandeCollector(this@SportHubRepository))
        }
        // Un changement de profil bascule sur le guide (et les réglages) du voisin.
        scope.launch {
            profilIdActif(sessionRepository.activeProfile).distinctUntilChanged()
                .drop(1) // le premier passage est celui de l'initialisation
                .collect(SportHubIdentiteCollector(this@SportHubRepository))
        }
    }

    /**
     * Dernier résultat connu du profil actif, lu depuis le fichier de cache, une
     * seule fois par processus. Sans effet si un calcul a déjà produit un état.
     */
    fun afficherDernierResultat() {
        if (cacheLu) return
        // Set before the read starts, so a missing or unreadable file is not retried in this
        // process.
        cacheLu = true
        scope.launch {
            val pid = runCatching { sessionRepository.activeProfile.first()?.id }
                .getOrNull().orEmpty()
            // With no active profile there is no cache file to read.
            if (pid.isBlank()) return@launch
            val c = runCatching {
                fichierCache(pid).takeIf { it.exists() }
                    ?.let { gson.fromJson(it.readText(), SportHubEtat::class.java) }
            }.getOrNull() ?: return@launch
            // Applied only while the state is still loading. A computation that finished first
            // keeps its result, and the older cached copy is dropped.
            mutex.withLock {
                if (_etat.value.chargement) {
                    dernierProfil = pid
                    _etat.value = c.copy(
                        chargement = false,
                        evenements = c.evenements.orEmpty(),
                    )
                    Log.d(TAG, "dernier résultat affiché : ${c.evenements.orEmpty().size} événements")
                }
            }
        }
    }

    /**
     * Résultat persisté par profil : l'onglet peut s'ouvrir sur le dernier état
     * connu avant la fin du premier calcul.
     */
    private fun fichierCache(pid: String): File = File(
        context.filesDir,
        "sport_hub_${pid.filter { it.isLetterOrDigit() || it == '-' }}.json",
    )

    private fun enregistrer(pid: String, etat: SportHubEtat) {
        // Unavailable states are never saved, so the cache keeps the last good result. A blank
        // profile id never gets a file.
        if (pid.isBlank() || etat.indisponible) return
        runCatching {
            val fichier = fichierCache(pid)
            // The result is written to a temporary file and then renamed, so a reader never sees a
            // half-written cache. If the rename fails, the old file is deleted and the rename is
            // tried once more.
            val tmp = File(fichier.path + ".tmp")
            tmp.writeText(gson.toJson(etat))
            if (!tmp.renameTo(fichier)) {
                fichier.delete()
                tmp.renameTo(fichier)
            }
        }.onFailure { Log.w(TAG, "sauvegarde impossible : ${it.message}") }
    }

    /**
     * Rafraîchit le hub. Sans [force], un retour sur l'onglet n'a d'effet qu'au-delà
     * de [FRAICHEUR], sauf si l'état est encore en chargement. L'horodatage ne
     * s'avance qu'au succès d'un calcul.
     */
    fun rafraichir(force: Boolean = false) {
        afficherDernierResultat()
        // From here on, guide and profile changes recompute in the background.
        demande = true
        // Freshness example: a computation finished at 10:00 and the tab is reopened at 10:10, so
        // nothing happens. At 10:16 a new one starts. A state still loading always recomputes.
        if (!force && System.currentTimeMillis() - dernierCalcul < FRAICHEUR &&
            !_etat.value.chargement
        ) {
            return
        }
        val enCours = job
        // A forced refresh starts even while a job is running. The mutex then makes the two run
        // one after the other.
        if (enCours != null && enCours.isActive && !force) return
        job = scope.launch {
            // Le verrou évite que deux calculs ne s'empilent.
            mutex.withLock {
                runCatching { calculer() }
                    .onSuccess {
                        _etat.value = it
                        // Set only on success, so a failed computation is retried on the next
                        // visit.
                        dernierCalcul = System.currentTimeMillis()
                        dernierProfil?.let { pid -> enregistrer(pid, it) }
                    }
                    .onFailure { erreur ->
                        if (erreur is CancellationException) throw erreur
                        Log.w(TAG, "calcul impossible", erreur)
                        // On failure the events already shown stay, and only the loading flag is
                        // cleared.
                        _etat.value = _etat.value.copy(chargement = false)
                    }
            }
        }
    }

    private suspend fun calculer(): SportHubEtat {
        val debut = System.currentTimeMillis()
        val profil = sessionRepository.activeProfile.first()
        val pid = profil?.id.orEmpty()
        // Changement de profil : l'état affiché ne le concerne pas, on repasse en
        // chargement.
        val profilCourant = pid != dernierProfil
        // The state shown belonged to another profile, so the screen goes back to loading.
        if (profilCourant) {
            _etat.value = SportHubEtat(chargement = true)
            dernierProfil = pid
        }
        val d = sportsData.calendrier()
            ?: return SportHubEtat(chargement = false, indisponible = true)
        val maintenant = System.currentTimeMillis()

        val sondes = construireSondes(d, maintenant)
        // Pas de guide chargé (ou EPG désactivé sur ce profil) : les événements
        // restent affichés — la diffusion est inconnue, voilà tout.
        if (pid.isBlank() || (profil != null && !profil.showEpg)) {
            // With no profile or EPG turned off, events are shown without broadcast data.
            return SportHubEtat(chargement = false, guideVide = true, evenements = sondes.map { it.evenement })
        }
        val updatedAt = runCatching { epgDao.getUpdatedAt(pid) }.getOrNull()
        if (updatedAt == null) {
            return SportHubEtat(chargement = false, guideVide = true, evenements = sondes.map { it.evenement })
        }
        val decalage = (profil?.epgOffsetHours ?: 0) * 3_600_000L
        // With no known guide end, the end is Long.MAX_VALUE and no event is marked as beyond the
        // guide.
        val finGuide = runCatching { epgDao.lastProgramEnd(pid) }.getOrNull()
            ?.let { it + decalage } ?: Long.MAX_VALUE

        // Les sondes tombant sur le même créneau partagent une seule requête.
        val parInstant = HashMap<Long, List<EpgProgrammeLeger>>()
        val correspondances = LinkedHashMap<String, List<EpgProgrammeLeger>>()
        for (s in sondes) {
            // The guide is stored without the profile offset, so the probe time is shifted back.
            // Example: kick-off 20:00, probe 20:20, offset +1 h gives 19:20 internal, and the
            // earliest start searched is 13:20.
            val interne = s.instant - decalage
            // A failed query is stored as an empty list, so probes on the same instant do not
            // retry it.
            val programmes = parInstant.getOrPut(interne) {
                runCatching {
                    epgDao.programmesA(pid, interne, interne - DEBUT_MAX_AVANT_SONDE)
                }.getOrDefault(emptyList())
            }
            val trouves = programmes.filter { s.trouve(it) }
            if (trouves.isNotEmpty()) correspondances[s.evenement.cle] = trouves
        }
        val afterGuide = System.currentTimeMillis()

        // Réconciliation avec les chaînes de la playlist, en une passe pour tous
        // les événements.
        val idsGuide = correspondances.values.flatten().map { it.channelId }.toSet()
        // The playlist is not read when nothing matched in the guide.
        val chainesParIdGuide = if (idsGuide.isEmpty()) emptyMap()
        else rapprocherChaines(pid, idsGuide)

        val evenements = sondes.map { sonde ->
            val programmesTrouves = correspondances[sonde.evenement.cle]
                ?: return@map sonde.evenement.copy(auDelaDuGuide = sonde.instant > finGuide)

            // Une chaîne peut porter plusieurs entrées : chaque item est rattaché à
            // son programme, variantes regroupées une seule fois.
            val programmeDeItem = HashMap<Int, EpgProgrammeLeger>()
            val items = LinkedHashMap<Int, PlaylistItem>()
            for (prog in programmesTrouves) {
                for (item in chainesParIdGuide[prog.channelId].orEmpty()) {
                    // If several matching programmes lead to the same item, the first one keeps
                    // it.
                    if (items.putIfAbsent(item.localId, item) == null) {
                        programmeDeItem[item.localId] = prog
                    }
                }
            }
            // Found in the guide but not on any visible playlist channel: the event is shown
            // without broadcasts.
            if (items.isEmpty()) return@map sonde.evenement
            val variantes = ChannelVariantGrouper.group(items.values.toList())
            val diffusions = variantes.representatives.take(MAX_DIFFUSIONS).map { item ->
                val prog = programmeDeItem.getValue(item.localId)
                SportDiffusion(
                    chaine = item,
                    variantes = variantes.variantsOf(item).size,
                    titreProgramme = prog.title,
                    debutProgramme = prog.start + decalage,
                    finProgramme = prog.stop + decalage,
                )
            }
            sonde.evenement.copy(diffusions = diffusions)
        }
        Log.d(
            TAG,
            "${evenements.size} événements, ${correspondances.size} trouvés dans le guide " +
                "(${parInstant.size} sondes ; calendrier ${maintenant - debut} ms, " +
                "guide ${afterGuide - maintenant} ms, total ${System.currentTimeMillis() - debut} ms)",
        )
        return SportHubEtat(chargement = false, evenements = evenements)
    }

    /** Un événement et le programme à reconnaître dans le guide pour le confirmer. */
    internal class Sonde(
        val evenement: SportEvenement,
        val instant: Long,
        val trouve: (EpgProgrammeLeger) -> Boolean,
    )

    private fun construireSondes(d: SportsFichier, maintenant: Long): List<Sonde> {
        val competitions = d.competitions.orEmpty()
        val equipes = d.equipes.orEmpty()
        val sondes = mutableListOf<Sonde>()
        for (m in d.matchs.orEmpty()) {
            // Source start times are in seconds. The window runs from 30 h in the past to 8 days
            // ahead.
            val debut = m.debut * 1000L
            if (debut < maintenant - PASSE || debut > maintenant + FUTUR) continue
            // A match is skipped if either team id is missing from the team table.
            val domicile = equipes[m.domicile.toString()] ?: continue
            val exterieur = equipes[m.exterieur.toString()] ?: continue
            // Mots-clés de l'équipe, complétés par son nom normalisé.
            val motsDom = (domicile.motsCles.orEmpty() + SportGuideMatcher.normaliser(domicile.nom))
                .filter { it.isNotBlank() }.distinct()
            val motsExt = (exterieur.motsCles.orEmpty() + SportGuideMatcher.normaliser(exterieur.nom))
                .filter { it.isNotBlank() }.distinct()
            val tagCompet = m.competition.orEmpty()
            sondes += Sonde(
                evenement = SportEvenement(
                    cle = "foot-${m.id}",
                    type = SportType.FOOTBALL,
                    competition = tagCompet,
                    nomCompetition = competitions[tagCompet] ?: tagCompet,
                    debut = debut,
                    domicile = domicile.nom.orEmpty(),
                    exterieur = exterieur.nom.orEmpty(),
                ),
                // On sonde le guide 20 min après le coup d'envoi.
                instant = debut + SONDE_APRES_DEBUT,
                trouve = { p -> SportGuideMatcher.estLeMatch(p.title, p.subTitle, p.description, motsDom, motsExt) },
            )
        }
        for (f in d.f1.orEmpty()) {
            val debut = f.debut * 1000L
            if (debut < maintenant - PASSE || debut > maintenant + FUTUR) continue
            // Without an id, the session start time stands in as the key.
            val cle = f.id ?: f.debut
            val seance = f.seance.orEmpty()
            sondes += Sonde(
                evenement = SportEvenement(
                    cle = "f1-$cle",
                    type = SportType.F1,
                    competition = "F1",
                    nomCompetition = competitions["F1"] ?: "Formula 1",
                    debut = debut,
                    nomGrandPrix = f.nom.orEmpty(),
                    seanceF1 = seance,
                ),
                // On sonde le guide 20 min après le départ de la séance.
                instant = debut + SONDE_APRES_DEBUT,
                trouve = { p -> SportGuideMatcher.estLaSeanceF1(p.title, p.subTitle) },
            )
        }
        /**
         * Events come out ordered by probe time, which is kick-off time plus 20 minutes.
         */
        sondes.sortBy { it.instant }
        return sondes
    }

    /**
     * Recherche libre dans le guide du profil actif : programmes contenant tous
     * les mots du texte dans la fenêtre du hub, rattachés aux chaînes de la
     * playlist.
     */
    suspend fun rechercherGuide(texte: String): List<SportEvenement> = withContext(Dispatchers.IO) {
        val profil = sessionRepository.activeProfile.first() ?: return@withContext emptyList()
        val pid = profil.id
        if (pid.isBlank()) return@withContext emptyList()
        // Only distinct words of two or more characters are kept, at most five.
        val mots = SportGuideMatcher.normaliser(texte).split(' ')
            .filter { it.length >= 2 }.distinct().take(5)
        if (mots.isEmpty()) return@withContext emptyList()
        val decalage = profil.epgOffsetHours * 3_600_000L
        val maintenant = System.currentTimeMillis()

        // Chaque mot devient un motif LIKE souple (voir motifSql), cherché dans le
        // titre, le sous-titre ou la description ; les valeurs sont liées.
        val where = StringBuilder()
        val binds = ArrayList<Any?>()
        binds += pid
        // Bind order must follow the placeholders: profile, time window, three per word, then the
        // ORDER BY value. Two words give 3 + 6 + 1 = 10 values.
        binds += maintenant - PASSE - decalage
        binds += maintenant + FUTUR - decalage
        for (mot in mots) {
            val motif = "%${motifSql(mot)}%"
            where.append(" AND (title LIKE ? OR subTitle LIKE ? OR description LIKE ?)")
            repeat(3) { binds += motif }
        }
        // stop < ? is 0 for programmes not yet over, so those sort first.
        binds += maintenant - decalage // priorité à ce qui est encore à diffuser
        val requete = SimpleSQLiteQuery(
            "SELECT channelId, title, subTitle, substr(description, 1, 400) AS description, " +
                "start, stop FROM epg_programme " +
                "WHERE profileId = ? AND stop > ? AND start < ?" +
                "$where ORDER BY (stop < ?), start LIMIT $MAX_LIGNES_RECHERCHE",
            binds.toTypedArray(),
        )
        val programmes = runCatching { epgDao.rechercherProgrammes(requete) }.getOrNull()
            ?: return@withContext emptyList()
        // Vérification exacte après récupération : le motif souple remonte aussi des
        // intrus. Regroupement par titre normalisé et début.
        val groupes = programmes
            .filter { prog ->
                val texteProg = SportGuideMatcher.normaliser(
                    listOfNotNull(prog.title, prog.subTitle, prog.description).joinToString(" ")
                )
                // The description was cut to 400 characters in SQL. A word found only beyond that
                // point passed LIKE but fails here.
                mots.all { it in texteProg }
            }
            .groupBy { SportGuideMatcher.normaliser(it.title) to it.start }
        if (groupes.isEmpty()) return@withContext emptyList()
        // Réconciliation chaînes : les guideIds concernés, résolus en items.
        val idsGuide = groupes.values.flatten().map { it.channelId }.toSet()
        val chainesParId = rapprocherChaines(pid, idsGuide)
        // Programmes with no visible channel give no result.
        if (chainesParId.isEmpty()) return@withContext emptyList()

        val evenements = groupes.mapNotNull { (_, progs) ->
            val programmeDeItem = HashMap<Int, EpgProgrammeLeger>()
            val items = LinkedHashMap<Int, PlaylistItem>()
            for (prog in progs) {
                for (item in chainesParId[prog.channelId].orEmpty()) {
                    if (items.putIfAbsent(item.localId, item) == null) {
                        programmeDeItem[item.localId] = prog
                    }
                }
            }
            if (items.isEmpty()) return@mapNotNull null
            val variantes = ChannelVariantGrouper.group(items.values.toList())
            // Libellé : le sous-titre du programme s'il apporte quelque chose.
            val premier = progs.first()
            val diffusions = variantes.representatives.take(MAX_DIFFUSIONS).map { item ->
                val prog = programmeDeItem.getValue(item.localId)
                SportDiffusion(
                    chaine = item,
                    variantes = variantes.variantsOf(item).size,
                    titreProgramme = prog.title,
                    debutProgramme = prog.start + decalage,
                    finProgramme = prog.stop + decalage,
                )
            }
            SportEvenement(
                cle = "guide-${premier.start}-${premier.channelId}-${premier.title.hashCode()}",
                type = SportType.GUIDE,
                competition = "",
                nomCompetition = premier.subTitle?.takeIf { it.isNotBlank() && it != premier.title }
                    ?: "",
                debut = premier.start + decalage,
                diffusions = diffusions,
                titreLibre = premier.title,
            )
        }
        // The list is sorted before it is capped, so the 60 kept are the earliest.
        evenements.sortedBy { it.debut }.take(MAX_RESULTATS_RECHERCHE)
    }

    /**
     * Mot-clé → motif LIKE souple : à partir de 5 lettres, les voyelles et les
     * lettres c, n, s, g, z deviennent le joker SQL '_'. Les mots plus courts
     * restent exacts ; l'appelant revérifie les résultats.
     */
    private fun motifSql(mot: String): String =
        if (mot.length < 5) mot
        else mot.map { if (it in "aeiouycnsgz") '_' else it }.joinToString("")

    /**
     * Résout des guideId du guide en items canal de CE profil. Un réglage
     * illisible compte comme vide.
     */
    private suspend fun rapprocherChaines(
        pid: String,
        idsGuide: Set<String>,
    ): Map<String, List<PlaylistItem>> {
        val masquees = runCatching {
            settingsRepository.hiddenCategories(StreamType.LIVE, pid).first()
        }.getOrDefault(emptySet())
        val verrouillees = runCatching {
            settingsRepository.lockedCategories(StreamType.LIVE, pid).first()
        }.getOrDefault(emptySet())
        // Catégories masquées, verrouillées ou adultes : retirées du rapprochement.
        val candidates = playlistDao.referencesChaines(pid, StreamType.LIVE)
            .filter { refChaine ->
                val groupe = refChaine.groupTitle
                // Channels with no group are always kept.
                groupe == null ||
                    (groupe !in masquees && groupe !in verrouillees &&
                        !AdultCategories.isAdult(groupe))
            }
        // Rattachement par la clé guide de la chaîne, sinon par l'alias de son nom
        // normalisé.
        val alias = epgRepository.getAliases(pid)
        // Targets of name aliases. A channel whose own key is one of them is never matched again
        // by name.
        val aliasCibles = alias.values.toHashSet()
        val parGuideId = HashMap<String, LinkedHashSet<Int>>()
        for (refChaine in candidates) {
            val cleGuide = refChaine.cleGuide()
            if (cleGuide != null && cleGuide in idsGuide) {
                parGuideId.getOrPut(cleGuide) { linkedSetOf() }.add(refChaine.localId)
                continue
            }
            // Une chaîne dont la clé est déjà la cible d'un alias n'est pas
            // rattachée par son nom.
            if (cleGuide != null && cleGuide in aliasCibles) continue
            // The name-based match is used only when the channel's own key is absent or is not
            // among the ids searched.
            val guideId = alias[epgRepository.normalizeName(refChaine.name)] ?: continue
            if (guideId in idsGuide) {
                parGuideId.getOrPut(guideId) { linkedSetOf() }.add(refChaine.localId)
            }
        }
        if (parGuideId.isEmpty()) return emptyMap()
        // Les IN-lists de Room ont une borne : requêtes par pages.
        val localIds = parGuideId.values.flatten().distinct()
        // Example: 1 200 ids are fetched in three queries of 500, 500 and 200.
        val items = localIds.chunked(500).flatMap { playlistDao.getItemsByIds(it) }
            .associateBy { it.localId }
        // Ids that no longer resolve to an item are dropped.
        return parGuideId.mapValues { (_, ids) -> ids.mapNotNull { items[it] } }
    }

    companion object {
        private const val TAG = "SportHub"
        private const val MIN = 60 * 1000L
        private const val HEURE = 60 * 60 * 1000L
        private const val PASSE = 30 * HEURE
        private const val FUTUR = 8 * 24 * HEURE
        private const val FRAICHEUR = 15 * MIN
        private const val SONDE_APRES_DEBUT = 20 * MIN
        /** Début le plus ancien d'un programme encore recherché avant l'instant
         *  de la sonde. */
        private const val DEBUT_MAX_AVANT_SONDE = 6 * HEURE
        private const val MAX_DIFFUSIONS = 6
        /** Bornes de la recherche dans le guide. */
        private const val MAX_LIGNES_RECHERCHE = 800
        private const val MAX_RESULTATS_RECHERCHE = 60
    }
}
