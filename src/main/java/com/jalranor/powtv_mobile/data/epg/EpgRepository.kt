package com.jalranor.powtv_mobile.data.epg

import android.content.Context
import android.util.Log
import android.util.Xml
import androidx.room.withTransaction
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.model.EpgProgram
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.cleGuide
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.util.ChannelNameNormalizer
import com.jalranor.powtv_mobile.util.buildXtreamXmltvUrl
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Guide TV (EPG) des profils : téléchargement du XMLTV du profil, stockage dans Room et
 * lectures (programmes d'une chaîne, programme en cours).
 *
 * Le guide est stocké à l'heure du fichier ; le décalage du profil (`epgOffsetHours`) est
 * appliqué à la lecture. Un nouveau guide est d'abord écrit dans la zone `EpgDao.staging(…)`,
 * puis publié d'un bloc : un fichier illisible ou vide laisse le guide précédent en place.
 */
@Singleton
class EpgRepository @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val appDatabase: AppDatabase,
    private val epgDao: EpgDao,
    @ApplicationContext private val context: Context,
    private val resolveurDns: ResolveurDns,
) {
    /** État affiché dans les réglages. */
    data class EpgStatus(val programs: Int, val channelsWithEpg: Int, val updatedAt: Long?)

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    // Un seul rafraîchissement à la fois : la zone de staging d'un profil est unique.
    private val verrou = Mutex()

    private val client by lazy {
        OkHttpClient.Builder()
            .dns(resolveurDns)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun normalizeName(name: String): String = ChannelNameNormalizer.canonical(name)

    /** Nom de chaîne normalisé → identifiant de chaîne du guide. */
    suspend fun getAliases(profileId: String): Map<String, String> =
        epgDao.getAliases(profileId).associate { it.normalizedName to it.channelId }

    /** État du guide du profil actif ; null sans profil actif. */
    suspend fun getStatus(): EpgStatus? {
        val profileId = sessionRepository.activeProfileId.first() ?: return null
        return EpgStatus(
            programs = epgDao.countByProfile(profileId),
            channelsWithEpg = epgDao.countChannelsWithEpg(profileId),
            updatedAt = epgDao.getUpdatedAt(profileId),
        )
    }

    /**
     * Télécharge et publie le guide du profil. Hors [force], un guide plus récent que
     * l'intervalle de mise à jour du profil (moins [margeMs]) est gardé tel quel.
     * Renvoie false quand le guide n'a pas pu être remplacé (le Worker réessaie).
     */
    suspend fun refreshEpg(profile: Profile, force: Boolean = false, margeMs: Long = 0L): Boolean =
        verrou.withLock {
            withContext(Dispatchers.IO) {
                val url = urlGuide(profile) ?: return@withContext true // pas de source de guide
                if (!force) {
                    val maj = epgDao.getUpdatedAt(profile.id)
                    if (maj != null && System.currentTimeMillis() - maj < profile.updateInterval * HEURE - margeMs) {
                        return@withContext true
                    }
                }
                _loading.value = true
                try {
                    // Un guide publié est ensuite tenu à jour à l'intervalle du profil.
                    telecharger(profile.id, url).also { if (it) EpgSyncWorker.planifier(context, profile.updateInterval) }
                } finally {
                    _loading.value = false
                }
            }
        }

    /** Programmes d'une chaîne qui recoupent [debut, fin[, aux heures du profil. */
    suspend fun getProgramsForChannel(profile: Profile, channel: PlaylistItem, debut: Long, fin: Long): List<EpgProgram> {
        val idGuide = idsGuide(profile.id, listOf(channel))[channel.localId] ?: return emptyList()
        val decalage = profile.epgOffsetHours * HEURE
        return epgDao.getForChannels(profile.id, listOf(idGuide), debut - decalage, fin - decalage)
            .map { it.versProgramme(decalage) }
    }

    /** Programme diffusé à l'instant [at] pour chaque chaîne (par `localId`) ; les chaînes sans guide sont absentes. */
    suspend fun getNowPlaying(
        profile: Profile,
        channels: List<PlaylistItem>,
        at: Long = System.currentTimeMillis(),
    ): Map<Int, EpgProgram> {
        val guideParChaine = idsGuide(profile.id, channels)
        if (guideParChaine.isEmpty()) return emptyMap()
        val decalage = profile.epgOffsetHours * HEURE
        val interne = at - decalage
        val enCours = guideParChaine.values.distinct().chunked(TAILLE_IN).flatMap {
            epgDao.getForChannels(profile.id, it, interne, interne + 1)
        }.groupBy { it.channelId }.mapValues { (_, l) -> l.maxBy { it.start } }
        return guideParChaine.mapNotNull { (localId, idGuide) ->
            enCours[idGuide]?.let { localId to it.versProgramme(decalage) }
        }.toMap()
    }

    // Chaîne → identifiant du guide : sa clé si le guide la connaît, sinon l'alias de son nom.
    private suspend fun idsGuide(profileId: String, channels: List<PlaylistItem>): Map<Int, String> {
        val aliases = getAliases(profileId)
        val cibles = aliases.values.toHashSet()
        return channels.mapNotNull { item ->
            val cle = item.cleGuide()
            val id = if (cle != null && cle in cibles) cle else aliases[normalizeName(item.name)] ?: cle
            id?.let { item.localId to it }
        }.toMap()
    }

    private fun EpgProgramEntity.versProgramme(decalage: Long) =
        EpgProgram(channelId, title, description, start + decalage, stop + decalage)

    private fun urlGuide(profile: Profile): String? =
        profile.epgUrl?.takeIf { it.isNotBlank() }
            ?: profile.identifiantsXtream()?.let { buildXtreamXmltvUrl(it.baseUrl, it.username, it.password) }

    private suspend fun telecharger(profileId: String, url: String): Boolean {
        val zone = EpgDao.staging(profileId)
        viderZone(zone)
        val programmes = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { reponse ->
                val corps = reponse.body
                if (!reponse.isSuccessful || corps == null) {
                    Log.w(TAG, "XMLTV refusé : HTTP ${reponse.code}")
                    return false
                }
                analyser(decompresser(corps.byteStream()), zone)
            }
        } catch (e: XmlPullParserException) {
            Log.w(TAG, "XMLTV illisible : ${e.message}")
            0
        }
        if (programmes == 0) {
            viderZone(zone)
            Log.w(TAG, "XMLTV sans programme : guide précédent conservé")
            return false
        }
        val maintenant = System.currentTimeMillis()
        appDatabase.withTransaction {
            epgDao.deleteProgramsByProfile(profileId)
            epgDao.deleteAliasesByProfile(profileId)
            epgDao.movePrograms(zone, profileId)
            epgDao.moveAliases(zone, profileId)
            epgDao.upsertMeta(EpgMetaEntity(profileId, maintenant))
        }
        epgDao.deleteOld(profileId, maintenant - RETENTION_MS)
        Log.i(TAG, "Guide publié : $programmes programmes")
        return true
    }

    private suspend fun viderZone(zone: String) {
        while (epgDao.deleteProgramsByProfileChunk(zone, LOT) > 0) Unit
        epgDao.deleteAliasesByProfile(zone)
    }

    // Les XMLTV sont souvent servis compressés (.xml.gz) sans Content-Encoding.
    private fun decompresser(flux: InputStream): InputStream {
        val tampon = BufferedInputStream(flux)
        tampon.mark(2)
        val gzip = tampon.read() == 0x1f && tampon.read() == 0x8b
        tampon.reset()
        return if (gzip) GZIPInputStream(tampon) else tampon
    }

    /** Lecture en flux du XMLTV vers la [zone] ; renvoie le nombre de programmes écrits. */
    private suspend fun analyser(flux: InputStream, zone: String): Int {
        val parser = Xml.newPullParser()
        parser.setInput(flux, null)
        val lot = ArrayList<EpgProgramEntity>(LOT)
        val alias = ArrayList<EpgChannelAliasEntity>()
        var total = 0
        var complet = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Un fichier tronqué n'atteint pas la fin de son élément racine.
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == 1) complet = true
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> alias += lireChaine(parser, zone)
                "programme" -> lireProgramme(parser, zone)?.let { lot += it }
            }
            if (lot.size >= LOT) {
                epgDao.insertPrograms(lot)
                total += lot.size
                lot.clear()
            }
        }
        if (!complet) throw XmlPullParserException("XMLTV incomplet")
        if (lot.isNotEmpty()) epgDao.insertPrograms(lot)
        if (alias.isNotEmpty()) epgDao.insertAliases(alias)
        return total + lot.size
    }

    private fun lireChaine(parser: XmlPullParser, zone: String): List<EpgChannelAliasEntity> {
        val id = parser.getAttributeValue(null, "id")?.trim().orEmpty()
        val noms = ArrayList<EpgChannelAliasEntity>()
        enfants(parser, setOf("display-name")) { _, texte ->
            val nom = normalizeName(texte)
            if (id.isNotEmpty() && nom.isNotEmpty()) noms += EpgChannelAliasEntity(zone, nom, id)
        }
        return noms
    }

    private fun lireProgramme(parser: XmlPullParser, zone: String): EpgProgramEntity? {
        val chaine = parser.getAttributeValue(null, "channel")?.trim().orEmpty()
        val debut = lireHeure(parser.getAttributeValue(null, "start"))
        val fin = lireHeure(parser.getAttributeValue(null, "stop"))
        val textes = HashMap<String, String>()
        enfants(parser, BALISES_PROGRAMME) { balise, texte -> textes.putIfAbsent(balise, texte) }
        if (chaine.isEmpty() || debut == null || fin == null || fin <= debut) return null
        return EpgProgramEntity(
            profileId = zone,
            channelId = chaine,
            title = textes["title"].orEmpty(),
            subTitle = textes["sub-title"],
            description = textes["desc"],
            start = debut,
            stop = fin,
        )
    }

    // Parcourt l'élément courant jusqu'à sa fin ; donne le texte de ses enfants directs nommés [balises].
    private fun enfants(parser: XmlPullParser, balises: Set<String>, action: (String, String) -> Unit) {
        val profondeur = parser.depth
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == profondeur) return
            if (parser.eventType == XmlPullParser.START_TAG && parser.depth == profondeur + 1 && parser.name in balises) {
                val balise = parser.name
                action(balise, parser.nextText().trim())
            }
        }
    }

    companion object {
        private const val TAG = "EpgRepository"
        private const val HEURE = 60L * 60L * 1000L
        private const val LOT = 2000
        private const val TAILLE_IN = 500
        private val BALISES_PROGRAMME = setOf("title", "sub-title", "desc")
        // Le rattrapage (replay) remonte au plus à une semaine.
        private const val RETENTION_MS = 7L * 24 * HEURE

        /** Heure XMLTV « yyyyMMddHHmmss ±HHMM » (secondes et décalage facultatifs) en ms epoch. */
        internal fun lireHeure(brut: String?): Long? {
            val texte = brut?.trim() ?: return null
            val chiffres = texte.takeWhile { it.isDigit() }
            if (chiffres.length < 12) return null
            return runCatching {
                val heure = LocalDateTime.of(
                    chiffres.substring(0, 4).toInt(), chiffres.substring(4, 6).toInt(),
                    chiffres.substring(6, 8).toInt(), chiffres.substring(8, 10).toInt(),
                    chiffres.substring(10, 12).toInt(), chiffres.substring(12).take(2).toIntOrNull() ?: 0,
                )
                val decalage = texte.substring(chiffres.length).trim()
                heure.toInstant(if (decalage.isEmpty()) ZoneOffset.UTC else ZoneOffset.of(decalage)).toEpochMilli()
            }.getOrNull()
        }
    }
}
