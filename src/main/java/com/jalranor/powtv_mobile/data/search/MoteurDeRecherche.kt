package com.jalranor.powtv_mobile.data.search

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.sqlite.db.SimpleSQLiteQuery
import com.jalranor.powtv_mobile.data.local.AppDatabase
import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.repository.PlaylistMatcher
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import com.jalranor.powtv_mobile.util.ChannelNameNormalizer
import com.jalranor.powtv_mobile.util.TitleCleaner
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.Normalizer
import java.util.Calendar
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Moteur de recherche du catalogue du profil actif, utilisable à chaque frappe.
 *
 * Pipeline :
 *  1. **Index plein texte (FTS4)** sur titre + distribution + réalisateur + genre,
 *     qui renvoie les candidats. Les mots sont préfixés (`mot*`), donc les résultats
 *     s'affinent à la frappe. Repli LIKE tant que l'index n'est pas prêt.
 *  2. On ne classe que ces candidats (PAS le catalogue entier) pour produire un
 *     score de pertinence : titre exact > préfixe > mots présents, longueur du titre,
 *     présence d'un identifiant TMDB, année, langue.
 *  3. Déduplication des versions multiples et des doublons de qualité (SD/LQ/RAW),
 *     plafond de résultats.
 *
 * L'index est reconstruit en arrière-plan quand la signature du catalogue change.
 */
@Singleton
class MoteurDeRecherche @Inject constructor(
    private val appDatabase: AppDatabase,
    private val playlistDao: PlaylistDao,
    private val playlistRepository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val matcher: PlaylistMatcher,
    @ApplicationContext context: Context,
) {
    /**
     * null = not yet known, true = built, false = creation failed. false is never reset here, so
     * LIKE is used for the rest of the process.
     */
    @Volatile private var indexDisponible: Boolean? = null
    @Volatile private var constructionEnCours = false
    private val prefs = context.getSharedPreferences("recherche", Context.MODE_PRIVATE)
    /**
     * SupervisorJob: a failed build does not cancel the scope or later launches.
     */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val verrouIndex = Mutex()
    @Volatile private var signatureIndexee: String? = prefs.getString("signature_index", null)

    data class Resultat(
        val items: List<PlaylistItem>,
        /** Non nul si la requête a été corrigée faute de résultat (« plombe » → « plomb »). */
        val correction: String? = null,
    )

    /** Indique qu'un nouvel index est disponible (construit ou mis à jour). */
    private val _versionIndex = MutableStateFlow(0)
    val versionIndex: StateFlow<Int> = _versionIndex

    /**
     * Prépare l'index en arrière-plan dès l'ouverture du catalogue, pour que la TOUTE
     * PREMIÈRE recherche soit déjà rapide.
     */
    fun preparer() {
        // Errors are dropped; the next search retries through indexPret.
        portee.launch { runCatching { indexPret() } }
    }

    suspend fun rechercher(
        requete: String,
        type: StreamType?,
        categoriesExclues: Set<String>,
        limite: Int = 200,
    ): Resultat = withContext(Dispatchers.IO) {
        val texte = requete.trim()
        // A blank query returns without touching the database.
        if (texte.isEmpty()) return@withContext Resultat(emptyList())
        // Garde-fou : la recherche est strictement confinée au profil actif.
        val profilId = sessionRepository.activeProfile.first()?.id ?: ""
        val t0 = SystemClock.elapsedRealtime()
        val index = indexPret()
        var candidats = if (!index) candidatsLike(texte, type, profilId) else candidatsIndex(texte, type, profilId)
        var retenus = filtrer(candidats, categoriesExclues)

        // Aucun résultat ? On corrige automatiquement les fautes de frappe (index requis).
        var correction: String? = null
        // Correction needs the fts4aux vocabulary, so it runs only with the index.
        if (retenus.isEmpty() && index) {
            corriger(texte)?.let { propose ->
                val corriges = candidatsIndex(propose, type, profilId)
                // Reassigned even if the correction finds nothing; it only feeds the log.
                candidats = corriges
                val filtres = filtrer(corriges, categoriesExclues)
                if (filtres.isNotEmpty()) {
                    retenus = filtres; correction = propose
                }
            }
        }

        // Ranking uses the corrected term, so titles are compared with the words that matched.
        val termeEffectif = correction ?: texte
        val classes = classer(termeEffectif, retenus)
        // Deduplicating before the limit makes limite count distinct entries.
        val resultat = dedoublonner(classes).take(limite)
        Log.i(TAG, "« $texte » → ${resultat.size} (candidats=${candidats.size}, index=$index" +
            (correction?.let { ", corrigé « $it »" } ?: "") + ") en ${SystemClock.elapsedRealtime() - t0} ms")
        Resultat(resultat, correction)
    }

    /**
     * Renvoie `true` quand l'index FTS est à jour pour le catalogue actuel.
     *
     * Quand le catalogue a changé (ou pas encore été indexé), la construction coûteuse
     * (recréation + reconstruction complète de l'index) se fait EN ARRIÈRE-PLAN et la
     * recherche renvoie temporairement `false` → la requête utilisera le repli LIKE
     * (toujours fonctionnel) au lieu de bloquer le premier appui sur une reconstruction
     * qui peut durer plusieurs secondes sur un gros catalogue.
     */
    private suspend fun indexPret(): Boolean {
        if (indexDisponible == false) return false
        // If the catalogue cannot be read, LIKE is used.
        val signature = runCatching { signatureCatalogue() }.getOrNull() ?: return false
        // The signature survives restarts via prefs, so an unchanged catalogue needs no rebuild.
        if (signature == signatureIndexee) return true

        // Catalogue modifié → reconstruire en arrière-plan, sans bloquer la frappe.
        // On évite de lancer une reconstruction pendant un import actif.
        if (!constructionEnCours && !playlistRepository.isImporting.value) {
            // Set before launching so later keystrokes do not start another build.
            constructionEnCours = true
            portee.launch {
                try {
                    construireIndex(signature)
                } finally {
                    // Reset in finally so a failed or cancelled build can be retried on a later
                    // call.
                    constructionEnCours = false
                }
            }
        }
        // false even when a build was just started: this call uses LIKE.
        return false
    }

    /** Empreinte du catalogue : nb de lignes + max localId + octets de noms. */
    private fun signatureCatalogue(): String {
        val db = appDatabase.openHelper.readableDatabase
        // One row always comes back, even for an empty table ("0|0|0"). Example: 1200 rows, max
        // localId 5400, 36000 name chars give "1200|5400|36000".
        val c = db.query("SELECT count(*), ifnull(max(`localId`),0), total(length(`name`)) FROM `playlist_items`")
        return c.use {
            it.moveToFirst()
            "${it.getLong(0)}|${it.getLong(1)}|${it.getLong(2)}"
        }
    }

    /** Construit l'index FTS et l'enregistre (en arrière-plan). */
    private suspend fun construireIndex(signature: String): Unit = verrouIndex.withLock {
        // Checked again under the lock: a build queued behind another for the same signature
        // returns at once, so an extra launch is harmless.
        if (signature == signatureIndexee) return@withLock // déjà à jour
        val t0 = SystemClock.elapsedRealtime()
        val db = appDatabase.openHelper.writableDatabase
        val ok = runCatching {
            // External-content table: docid is the playlist_items rowid, which candidatsIndex
            // compares with localId. unicode61 folds case and strips diacritics, matching what
            // plier does to the query.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `recherche_fts` USING fts4(" +
                "`name`, `cast`, `director`, `genre`, content=`playlist_items`, tokenize=unicode61)")
            // Table auxiliaire pour lister les termes de l'index (correction orthographique).
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `recherche_fts_termes` USING " +
                "fts4aux(`recherche_fts`)")
            // An external-content index does not follow later changes to playlist_items; 'rebuild'
            // repopulates it from the current rows.
            db.execSQL("INSERT INTO `recherche_fts`(`recherche_fts`) VALUES('rebuild')")
        }
        if (ok.isFailure) {
            Log.w(TAG, "Index de recherche indisponible : ${ok.exceptionOrNull()?.message}")
            indexDisponible = false
            return@withLock
        }
        // Cleared before the new signature is published, so corriger cannot keep the old
        // vocabulary.
        termes = null // le vocabulaire évolue avec le catalogue → recalcul à la demande
        signatureIndexee = signature
        // Persisted so the next launch with the same catalogue skips the rebuild.
        prefs.edit().putString("signature_index", signature).apply()
        indexDisponible = true
        // Bumped only on success, so observers can rerun the current search.
        _versionIndex.value = _versionIndex.value + 1
        Log.i(TAG, "Index de recherche construit en ${SystemClock.elapsedRealtime() - t0} ms ($signature)")
    }

    /** Pool de candidats via FTS (préfixes). Limité pour rester instantané à la frappe. */
    private suspend fun candidatsIndex(requete: String, type: StreamType?, profilId: String): List<PlaylistItem> {
        val mots = mots(requete)
        if (mots.isEmpty()) return emptyList()
        // Words are lowercased and reduced to letters and digits, so FTS syntax characters and
        // uppercase OR/NEAR never reach MATCH. Example: "Star Wa" becomes "star* wa*".
        val ftsQuery = mots.joinToString(" ") { "$it*" } // préfixe par mot → affinage en temps réel
        val args = mutableListOf<Any?>(ftsQuery, profilId)
        val sql = buildString {
            append("SELECT p.* FROM `playlist_items` p WHERE p.`localId` IN ")
            append("(SELECT `docid` FROM `recherche_fts` WHERE `recherche_fts` MATCH ?) ")
            append("AND p.`profileId` = ?")
            if (type != null){ append(" AND p.`streamType` = ?"); args += type.name }
            append(" LIMIT ").append(limiteCandidats(requete))
        }
        return try {
            playlistDao.rawQueryItems(SimpleSQLiteQuery(sql, args.toTypedArray()))
        } catch (e: CancellationException) {
            throw e // ne jamais avaler l'annulation de coroutine
        } catch (e: Exception) {
            Log.w(TAG, "Recherche indexée en échec, repli LIKE : ${e.message}")
            // Table devenue incohérente (rare) → on force une reconstruction au prochain appel.
            signatureIndexee = null; prefs.edit().remove("signature_index").apply()
            candidatsLike(requete, type, profilId)
        }
    }

    /**
     * Nombre de candidats CHARGÉS depuis la base. Plus le préfixe est court, plus le
     * nombre de matches FTS peut être énorme (« c » matche des milliers de films) :
     * on en lit un nombre borné (le classement gardera les meilleurs), ce qui rend la
     * recherche fluide dès la lettre d'après.
     */
    private fun limiteCandidats(requete: String): Int = when (requete.trim().length) {
        // Based on the trimmed query length, not the word count.
        1 -> 250
        2 -> 600
        else -> LIMITE_CANDIDATS
    }

    /** Repli LIKE si l'index FTS n'est pas (ou plus) disponible, borné pour rester fluide. */
    private suspend fun candidatsLike(requete: String, type: StreamType?, profilId: String): List<PlaylistItem> =
        try {
            if (type == null) playlistDao.searchAll(requete, limiteCandidats(requete), profilId)
            else playlistDao.searchByType(type, requete, limiteCandidats(requete), profilId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A database error yields no results rather than an exception.
            emptyList()
        }

    /** Exclut adulte + catégories masquées par l'utilisateur. */
    private fun filtrer(items: List<PlaylistItem>, exclues: Set<String>): List<PlaylistItem> =
        items.filter { it.groupTitle?.trim().orEmpty().let { g ->
            !estAdulte(it) && (g.isEmpty() || g !in exclues)
        } }

    /**
     * Détermine le score de pertinence CÔTÉ UTILISATEUR. Plus le titre est COURT et la
     * requête y correspond ENTIÈREMENT dès le début, mieux c'est : « plombs » doit faire
     * remonter PLOMBS, pas LES PLOMBES RANCUNES. Un titre où il manque un mot de la
     * requête tombe au fond.
     */
    private fun classer(requete: String, items: List<PlaylistItem>): List<Classe> {
        val req = plier(requete)
        val mots = mots(requete)
        val langue = langueApp()
        val annee = Calendar.getInstance().get(Calendar.YEAR)
        return items.map { item ->
            val titre = plier(nettoyerTitre(PREFIXE_PAYS.replace(item.name, "")))
            val motsTitre = mots(titre)
            val base = when {
                titre == req -> 1000                                           // titre EXACT
                titre.startsWith(req) -> 800                                   // commence par la requête
                // Tested before the 600 tier, so a title missing any query word scores 300 even if
                // its first word matches.
                !mots.all { m -> motsTitre.any { it.startsWith(m) } } -> 300   // un mot manque
                mots.firstOrNull()?.let { m -> motsTitre.firstOrNull()?.startsWith(m) } == true -> 600
                else -> 500                                                   // tous les mots, ailleurs
            }
            // Moins il y a de MOTS en plus dans le titre, mieux c'est : PLOMBS passe avant
            // LES PLOMBES RANCUNES.
            val surplus = (motsTitre.size - mots.size).coerceAtLeast(0)
            // Bonus pour une entrée reconnue (TMDB).
            val tmdb = if (item.tmdbId != null) 10 else 0
            // L'ANNÉE compte (0..10) : pour deux films au même titre, le plus RÉCENT passe devant.
            val date = item.releaseDate ?: item.name
            val year = TitleCleaner.extractYear(date)
            val recence = if (year != null && item.streamType != StreamType.LIVE)
                (10 - (annee - year)).coerceIn(0, 10) else 0
            // Préférence pour la langue de l'app (0..40), qui départage surtout les chaînes.
            val langueScore = (matcher.languageScore(item.name, langue) * 40).toInt()
            // Tiers are at least 100 apart; tmdb and recence add at most 20. Example: exact title
            // with TMDB id, released two years ago, full language score: 1000 + 10 + 8 + 40 =
            // 1058.
            val total = base + tmdb - surplus * 8 + recence + langueScore
            // Clé de regroupement : nom canonique pour les chaînes, titre + année sinon.
            val cle = when (item.streamType) {
                StreamType.LIVE -> {
                    // Dropping LQ/SD/RAW/BACKUP before canonicalising collapses those variants of
                    // one channel into a single key.
                    val canal = ChannelNameNormalizer.canonical(
                        QUALITE_EN_PLUS.replace(Normalizer.normalize(item.name, Normalizer.Form.NFKD), " "))
                    "L|" + canal.ifBlank { "#${item.localId}" }
                }
                else -> {
                    val titreCle = motsTitre.joinToString(" ").ifBlank { "#${item.localId}" }
                    "${item.streamType.name}|$titreCle|${year ?: ""}"
                }
            }
            Classe(item, total, cle)
        }
            .sortedWith(compareByDescending<Classe> { it.score }.thenBy { it.item.name.length })
    }

    /** Enlève le bruit d'un titre : tags, année, qualité, séries… */
    private fun nettoyerTitre(nom: String): String {
        // '_' counts as a word character for \b, so "Film_2019" would hide the year from
        // NETTOYAGE; replacing it first lets the year rule match.
        var s = nom.replace('#', ' ').replace('_', ' ')
        // Order matters: the anchored prefix rule runs first, whitespace collapsing runs last.
        NETTOYAGE.forEach { (re, rep) -> s = s.replace(re, rep) }
        return s.trim()
    }

    /**
     * Regroupement des versions : on garde la première entrée (la mieux classée) de
     * chaque clé. La clé inclut l'ANNÉE, donc deux films de même titre mais d'années
     * différentes restent distincts.
     */
    private fun dedoublonner(classes: List<Classe>): List<PlaylistItem> {
        val clesVues = HashSet<String>()
        val out = ArrayList<PlaylistItem>(classes.size)
        for (classe in classes) {
            // add returns false for a key already seen, so only the first, best-ranked entry is
            // kept.
            if (clesVues.add(classe.cle)) out.add(classe.item)
        }
        return out
    }

    // --- correction orthographique --------------------------------------------------

    @Volatile private var termes: List<Terme>? = null

    private data class Terme(val mot: String, val documents: Int)

    /**
     * Propose pour chaque mot inconnu l'orthographe la plus proche du vocabulaire de
     * l'index (« plombe » → « plomb »). Renvoie null si l'index n'est pas encore bâti
     * ou si rien n'est à corriger.
     */
    private fun corriger(requete: String): String? {
        val vocab = chargerTermes() ?: return null
        val motsR = mots(requete)
        if (motsR.isEmpty()) return null
        var modifie = false
        val nouveaux = motsR.map { mot ->
            // Un mot connu (préfixe d'un terme indexé) n'est pas une faute.
            if (mot.length < 4 || vocab.any { it.mot.startsWith(mot) }) return@map mot
            // 4 to 6 letters tolerate one edit, 7 or more tolerate two.
            val tolerance = if (mot.length < 7) 1 else 2 // tolérance adaptée à la longueur
            // The distance is at least the length difference, so this filter skips pointless
            // Levenshtein runs. Ties go to the term found in the most documents.
            vocab.asSequence()
                .filter { abs(it.mot.length - mot.length) <= tolerance }
                .mapNotNull { t -> distance(mot, t.mot, tolerance)?.let { t to it } }
                .minWithOrNull(compareBy<Pair<Terme, Int>> { it.second }.thenByDescending { it.first.documents })
                ?.first?.mot
                ?.takeIf { it != mot }
                ?.also { modifie = true }
                ?: mot
        }
        /**
         * null when nothing changed, so the caller does not repeat the search.
         */
        return if (modifie) nouveaux.joinToString(" ") else null
    }

    private fun chargerTermes(): List<Terme>? {
        // Cached until construireIndex clears it.
        termes?.let { return it }
        return runCatching {
            val liste = ArrayList<Terme>(60_000)
            appDatabase.openHelper.readableDatabase
                .query("SELECT `term`, `documents` FROM `recherche_fts_termes` WHERE `col` = '*'")
                .use { c -> while (c.moveToNext()) {
                    // Rows with col '*' hold each term's totals across all columns.
                    val mot: String? = c.getString(0)
                    // On ignore trop courts et tout ce qui contient un chiffre (1984, Se01, S01E01…).
                    if (mot != null && mot.length >= 3 && mot.none { it.isDigit() }) liste += Terme(mot, c.getInt(1))
                } }
            termes = liste
            liste
        }.onFailure { Log.w(TAG, "Vocabulaire illisible : ${it.message}") }.getOrNull()
    }

    /** Distance de Levenshtein bornée (s'arrête dès que la tolérance est dépassée). */
    private fun distance(a: String, b: String, max: Int): Int? {
        var precedente = IntArray(b.length + 1) { it }
        var courante = IntArray(b.length + 1)
        for (i in 1..a.length) {
            courante[0] = i
            var minLigne = i
            for (j in 1..b.length) {
                val cout = if (a[i - 1] == b[j - 1]) 0 else 1
                // Standard Levenshtein row update: deletion, insertion, then substitution (cost 0
                // on equal chars). Example: distance("plombe", "plomb", 1) = 1.
                courante[j] = minOf(precedente[j] + 1, courante[j - 1] + 1, precedente[j - 1] + cout)
                minLigne = minOf(minLigne, courante[j])
            }
            // A row's minimum never decreases in later rows, so once it exceeds max the final
            // distance must too; stopping here skips the rest of the table.
            if (minLigne > max) return null
            val t = precedente; precedente = courante; courante = t
        }
        val d = precedente[b.length]
        return if (d <= max) d else null
    }

    // --- utilitaires ----------------------------------------------------------------

    private fun plier(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD)
            .replace(ACCENTS, "")
            .lowercase()
            .trim()

    /**
     * distinct makes repeated words count once, including in the surplus penalty.
     */
    private fun mots(s: String): List<String> =
        plier(s).split(NON_MOT).filter { it.isNotBlank() }.distinct()

    /**
     * Détecte le contenu adulte en se basant sur le `groupTitle` (catégorie), et sur le
     * nom seulement pour le préfixe « [X] » : un titre contenant un mot comme « sex »
     * ne masque donc pas un film légitime.
     */
    private fun estAdulte(item: PlaylistItem): Boolean {
        val groupe = item.groupTitle.orEmpty()
        // 1) Catégories adultes connues.
        if (AdultCategories.isAdult(groupe)) return true
        // 2) Heuristique minimale sur le groupTitle (jamais le nom) :
        //    mots adultes explicites.
        if (ADULTE_GROUPE.containsMatchIn(groupe)) return true
        // 3) Préfixe « [X] » dans le nom.
        if (item.name.startsWith("[X]")) return true
        return false
    }

    /** Langue de l'app, ou de l'appareil : `FR` ou `EN`. */
    private fun langueApp(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        // App-chosen locales take precedence over the device's; any language but French gives
        // "EN".
        val code = if (!locales.isEmpty) locales.get(0)?.language
            else LocaleListCompat.getDefault().get(0)?.language
        return if (code.equals("fr", ignoreCase = true)) "FR" else "EN"
    }

    private class Classe(val item: PlaylistItem, val score: Int, val cle: String)

    private companion object {
        const val TAG = "Recherche"

        // Plafond du nombre de CANDIDATS chargés depuis la base (avant classement). Le
        // classement en garde par défaut 200 ; charger beaucoup ne sert qu'à ne pas
        // manquer le bon film sur un préfixe très large, mais rend le chargement lourd.
        const val LIMITE_CANDIDATS = 3_000
        /**
         * After NFKD, accents are separate marks; removing them turns "é" into "e".
         */
        val ACCENTS = "\\p{Mn}+".toRegex()
        /** Nettoyage du bruit d'un titre (tags, année, qualité, séries…), en une passe. */
        val NETTOYAGE = listOf(
            Regex("^[A-Z]{2,3}\\s*[-–]\\s*") to "",
            Regex("\\[[^\\]]*]") to " ",
            Regex("\\([^)]*\\)") to " ",
            Regex("\\|[^|]*\\|") to " ",
            Regex("\\b(19|20)\\d{2}\\b") to " ",
            Regex(
                "\\b(uhd|hd|fhd|4k|8k|hevc|h265|x265|x264|aac|ac3|dts|multi|vostfr|vf|truefrench|french|eng|english)\\b",
                RegexOption.IGNORE_CASE,
            ) to " ",
            Regex("\\bS\\d{1,2}\\s*E\\d{1,2}\\b|\\bS\\d{1,2}E\\d{1,2}\\b|\\b\\d{1,2}x\\d{1,2}\\b", RegexOption.IGNORE_CASE) to " ",
            Regex("\\s+") to " ",
        )
        /** Qualités à EXCLURE de la clé de chaîne : LQ/SD/RAW/BACKUP ainsi regroupés. */
        val QUALITE_EN_PLUS = Regex("\\b(lq|sd|raw|backup)\\b", RegexOption.IGNORE_CASE)
        /** Préfixe « Pays | » (BR, PT, IT…) à ignorer pour comparer les titres. */
        val PREFIXE_PAYS = Regex("^\\s*[\\p{L}0-9+ ]{2,10}\\|\\s*")
        val NON_MOT = "[^\\p{L}\\p{N}]+".toRegex()
        /** Détection de contenu adulte UNIQUEMENT dans le groupTitle (catégorie). */
        val ADULTE_GROUPE = Regex("adult|xxx|porn|\\b18\\s*\\+|^\\s*18\\s*\\|", RegexOption.IGNORE_CASE)
    }
}
