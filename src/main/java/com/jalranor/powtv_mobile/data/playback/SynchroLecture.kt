package com.jalranor.powtv_mobile.data.playback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.device.DeviceRepository
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PositionDistante
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.SynchroLectureRequete
import com.jalranor.powtv_mobile.data.session.SessionRepository

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SynchroLecture @Inject constructor(
    private val playback: PlaybackRepository,
    private val supabase: SupabaseService,
    private val deviceRepository: DeviceRepository,
    private val sessionRepository: SessionRepository,
    private val playlistDao: PlaylistDao,
    @Named("session") private val sessionStore: DataStore<Preferences>,
) {
    // Portée liée à la vie du processus : observation des écritures, envois
    // différés et récupérations.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Clé du profil actif dans le DataStore de session.
    internal val cleProfilActif = stringPreferencesKey("active_user_profile_id")

    // Profils pour lesquels le serveur a répondu `enabled=false` : gardés en
    // mémoire pour la vie du processus.
    private val refuses = ConcurrentHashMap.newKeySet<String>()

    // Positions à envoyer, par profil puis par clé (cf. cleDe).
    private val enAttente = HashMap<String, LinkedHashMap<String, PositionDistante>>()
    private val verrou = Mutex()
    private var envoiPlanifie: Job? = null
    internal var premiereAttenteMs = 0L

    // Curseur de récupération incrémentale par profil, en mémoire seulement.
    private val curseurs = ConcurrentHashMap<String, Long>()

    // Empreintes de compte déjà calculées, par « url|utilisateur ».
    private val empreintes = ConcurrentHashMap<String, String>()

    // Heure de la dernière récupération, par profil (limite les récupérations rapprochées).
    private val derniereRecuperationMs = ConcurrentHashMap<String, Long>()

    fun demarrer(application: Application) {
        if (demarre) return
        demarre = true

        // Écritures → envoi (cf. planifierEnvoi).
        scope.launch {
            playback.changements.collect { c -> launch { surChangement(c) } }
        }

        // Changement de profil actif → récupération.
        scope.launch {
            sessionStore.data
                .map { it[cleProfilActif] }
                .distinctUntilChanged()
                .collect { rafraichir() }
        }

        // Première activité visible → récupération ; plus aucune visible → envoi
        // de tout ce qui attend.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var visibles = 0
            override fun onActivityStarted(activity: Activity) {
                if (visibles++ == 0) scope.launch { profilActif()?.let { recuperer(it, false) } }
            }
            override fun onActivityStopped(activity: Activity) {
                if (--visibles <= 0) { visibles = 0; scope.launch { envoyerTout() } }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    internal suspend fun profilActif(): String? =
        sessionStore.data.first()[cleProfilActif]?.takeIf { it.isNotBlank() }

    /** (mac, deviceKey) ou null. */
    private suspend fun identifiants(): Pair<String, String>? {
        val mac = deviceRepository.getMacAddress()
        val clef = deviceRepository.getDeviceKey()
        if (clef == null || mac.isBlank()) return null
        return mac to clef
    }

    internal suspend fun surChangement(c: ChangementLecture) {
        val profilId = c.scopeId
        if (profilId != profilActif() || profilId in refuses) return
        when (c) {
            is ChangementLecture.Ecrit -> {
                val dist = versDistant(c.entree, deleted = false, aMs = c.entree.updatedAtMs)
                    ?: return
                verrou.withLock {
                    enAttente.getOrPut(profilId) { LinkedHashMap() }[cleDe(dist)] = dist
                }
                planifierEnvoi()
            }
            is ChangementLecture.Retire -> {
                val dists = c.entrees.mapNotNull { versDistant(it, deleted = true, aMs = c.aMs) }
                verrou.withLock {
                    val map = enAttente.getOrPut(profilId) { LinkedHashMap() }
                    dists.forEach { map[cleDe(it)] = it }
                }
                envoyer(profilId) // suppression : envoi immédiat, sans attente
            }
            is ChangementLecture.Vide -> {
                verrou.withLock { enAttente.remove(profilId) }
                val (mac, clef) = identifiants() ?: return
                val rep = try {
                    supabase.synchroLecture(
                        SynchroLectureRequete(mac, clef, profilId, "clear", updatedMs = c.aMs)
                    )
                } catch (_: Throwable) { return }
                if (rep.isSuccessful && rep.body()?.enabled == false) refuses.add(profilId)
            }
        }
    }

    /** Attente de 10 s relancée à chaque écriture, ramenée à zéro une fois
     *  5 min écoulées depuis la première attente du lot en cours : un debounce
     *  pur repousserait indéfiniment l'envoi tant que les écritures se
     *  succèdent. */
    @Synchronized
    private fun planifierEnvoi() {
        val maintenant = System.currentTimeMillis()
        if (premiereAttenteMs == 0L) premiereAttenteMs = maintenant
        envoiPlanifie?.cancel()
        val delaiInitial = if (maintenant - premiereAttenteMs >= DUREE_MAX_ATTENTE_MS) 0L else DEBOUNCE_MS
        envoiPlanifie = scope.launch {
            delay(delaiInitial)
            // Fin du lot : la prochaine écriture ouvre une nouvelle attente.
            premiereAttenteMs = 0L
            envoyerTout()
        }
    }

    fun rafraichir() {
        scope.launch {
            profilActif()?.let { recuperer(it, false) }
        }
    }

    internal suspend fun envoyerTout() {
        val profils = verrou.withLock { enAttente.keys.toList() }
        profils.forEach { envoyer(it) }
    }

    /** Envoie les positions en attente du profil ; les remet en attente si
     *  l'envoi échoue. */
    private suspend fun envoyer(profilId: String) {
        val lot = verrou.withLock { enAttente.remove(profilId)?.values?.toList() } ?: return
        if (lot.isEmpty() || profilId in refuses) return
        val ok = try {
            val (mac, clef) = identifiants() ?: return
            val rep = supabase.synchroLecture(
                SynchroLectureRequete(mac, clef, profilId, "push", entries = lot)
            )
            if (rep.isSuccessful && rep.body()?.enabled == false) {
                refuses.add(profilId)
                return
            }
            rep.isSuccessful
        } catch (_: Throwable) { false }
        if (!ok) {
            // Échec : remet le lot en attente, sans écraser une écriture plus
            // récente arrivée entre-temps.
            verrou.withLock {
                val map = enAttente.getOrPut(profilId) { LinkedHashMap() }
                lot.forEach { e ->
                    val k = cleDe(e)
                    val actuelle = map[k]
                    if (actuelle == null || actuelle.updatedMs < e.updatedMs) map[k] = e
                }
            }
        }
    }

    /** Récupération : d'abord l'envoi des écritures en attente, puis la demande
     *  (incrémentale depuis le curseur du profil s'il existe), puis
     *  l'application locale. Sur échec, l'historique local reste tel quel. */
    internal suspend fun recuperer(profilId: String, force: Boolean) {
        if (profilId in refuses) return
        val maintenant = System.currentTimeMillis()
        if (!force && maintenant - (derniereRecuperationMs[profilId] ?: 0L) < BACKOFF_RECUPERATION_MS) return
        derniereRecuperationMs[profilId] = maintenant
        try {
            envoyer(profilId)
            val (mac, clef) = identifiants() ?: return
            // Incrémental depuis le dernier curseur du profil ; sans curseur,
            // récupération complète.
            val since = curseurs[profilId] ?: 0L
            val initiau = since == 0L
            val rep = supabase.synchroLecture(
                SynchroLectureRequete(mac, clef, profilId, "pull", since = since.takeIf { it > 0L })
            )
            if (!rep.isSuccessful) {
                Log.w(TAG, "récupération : HTTP ${rep.code()}")
                return
            }
            val corps = rep.body() ?: return
            if (!corps.enabled) {
                // Appareil sans compte : mode local seul.
                Log.i(TAG, "synchro désactivée pour ce profil (appareil sans compte)")
                refuses.add(profilId)
                return
            }
            val distantes = corps.entries.orEmpty()
            // Le curseur n'avance que vers le haut.
            corps.cursor?.let { c -> if (c > since) curseurs[profilId] = c }
            val resolues = resoudre(distantes)
            val vers = resolues.filterNot { it.first.deleted }
                .map { (e, localId) -> PlaybackProgress(localId, e.positionMs, e.durationMs, e.updatedMs, e.seriesId, e.episodeId.toIntOrNull(), e.watched) }
            val sup = resolues.filter { it.first.deleted }.map { (e, localId) ->
                PlaybackProgress(localId, e.positionMs, e.durationMs, e.updatedMs, e.seriesId, e.episodeId.toIntOrNull(), e.watched)
            }
            playback.appliquerDistant(profilId, vers, sup)
            val statu = if (initiau) "complète" else "des nouveautés"
            val sources = distantes.map { it.contentKey.substringBefore(':') }.distinct()
            val presentes = sessionRepository.profiles.first().mapNotNull { it.empreinte() }.distinct()
            Log.i(TAG, "récupération $statu : ${distantes.size} reçues, ${resolues.size} reconnues ici " +
                "(sources serveur $sources, sources ici $presentes)")

            // Récupération complète : les entrées locales absentes du serveur ou
            // plus récentes que lui sont remises en attente d'envoi.
            if (!initiau) return
            val vuParDistant = distantes.associateBy { cleDe(it) }
            val aPousser = playback.entrees(profilId)
                .take(MAX_ENTREES_SYNC)
                .mapNotNull { e ->
                    val dist = versDistant(e, deleted = false, aMs = e.updatedAtMs)
                        ?: return@mapNotNull null
                    val vu = vuParDistant[cleDe(dist)]
                    // Seules les entrées locales strictement plus récentes sont poussées.
                    if (vu == null || vu.updatedMs < e.updatedAtMs) dist else null
                }
            if (aPousser.isNotEmpty()) {
                verrou.withLock {
                    val map = enAttente.getOrPut(profilId) { LinkedHashMap() }
                    aPousser.forEach { map[cleDe(it)] = it }
                }
                envoyer(profilId)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "récupération échouée (l'historique local reste utilisé)", e)
        }
    }

    /** Traduit les positions reçues en paires (position, local_id) en retrouvant
     *  les éléments locaux par leur id fournisseur. */
    private suspend fun resoudre(
        distantes: List<PositionDistante>,
    ): List<Pair<PositionDistante, Int>> {
        if (distantes.isEmpty()) return emptyList()
        val empreinteAListes = sessionRepository.profiles.first()
            .mapNotNull { it.empreinte()?.let { e -> e to it.id } }
            .groupBy({ it.first }, { it.second })
        val resultat = mutableListOf<Pair<PositionDistante, Int>>()
        distantes.groupBy { e ->
            // Regroupement par « empreinte:type ».
            e.contentKey.split(':', limit = 3).take(2).joinToString(":")
        }.forEach { (partie, lot) ->
            val (empreinte, type) = partie.split(':').let { it.getOrNull(0) to it.getOrNull(1) }
            if (empreinte == null || type == null) return@forEach
            val streamType = runCatching { StreamType.valueOf(type) }.getOrNull() ?: return@forEach
            val profilIds = empreinteAListes[empreinte] ?: return@forEach
            val idsCherches = lot.mapNotNull { it.contentKey.split(':', limit = 3).getOrNull(2) }.distinct()
            val trouves = buildMap<String, Int> { // id fournisseur → local id
                for (profilId in profilIds) idsCherches.filter { s -> s !in this }
                    .chunked(500)
                    .forEach { chunk ->
                        playlistDao.localIdsParIdFournisseur(profilId, streamType, chunk)
                            .forEach { row -> row.id?.let { id -> putIfAbsent(id, row.localId) } }
                    }
            }
            lot.forEach { e ->
                trouves[e.contentKey.split(':', limit = 3).getOrNull(2)]?.let { resultat.add(e to it) }
            }
        }
        return resultat
    }

    /** Empreinte du compte Xtream d'un profil (SHA-256 tronqué de l'URL et du
     *  nom d'utilisateur), ou null sans identifiants. */
    private fun Profile.empreinte(): String? {
        val creds = identifiantsXtream() ?: return null
        return empreintes.getOrPut("${creds.baseUrl.trim().lowercase().removePrefix("http://").removePrefix("https://").trimEnd('/')}|${creds.username.trim()}") {
            MessageDigest.getInstance("SHA-256")
                .digest("${creds.baseUrl.trim().lowercase().removePrefix("http://").removePrefix("https://").trimEnd('/')}|${creds.username.trim()}".toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }
        }
    }

    /** Traduit une entrée locale en position distante, ou null si l'élément,
     *  son id fournisseur, son profil ou l'empreinte du compte manque. */
    private suspend fun versDistant(entree: PlaybackProgress, deleted: Boolean, aMs: Long): PositionDistante? {
        val item = playlistDao.getItemByLocalId(entree.localId) ?: return null
        val contentId = item.id ?: return null
        // Un id vide ou contenant ':' ne peut pas entrer dans une contentKey.
        if (contentId.isBlank() || contentId.contains(':')) return null
        val profil = sessionRepository.profiles.first().find { it.id == item.profileId } ?: return null
        val source = profil.empreinte() ?: return null
        val contentKey = "$source:${item.streamType.name}:$contentId"
        return PositionDistante(
            contentKey = contentKey,
            episodeId = entree.episodeId?.toString().orEmpty(),
            seriesId = entree.seriesId?.take(40),
            positionMs = if (deleted) 0L else entree.positionMs,
            durationMs = if (!deleted) entree.durationMs else 0L,
            watched = if (!deleted) entree.watched else false,
            deleted = deleted,
            updatedMs = aMs,
        )
    }

    private fun cleDe(e: PositionDistante) = "${e.contentKey}#${e.episodeId}"

    private var demarre = false

    companion object {
        private const val TAG = "SynchroLecture"
        private const val DEBOUNCE_MS = 10_000L          // attente avant envoi
        private const val DUREE_MAX_ATTENTE_MS = 5 * 60_000L
        private const val BACKOFF_RECUPERATION_MS = 45_000L // minimum entre deux récupérations non forcées d'un même profil
        private const val MAX_ENTREES_SYNC = 300
    }
}
