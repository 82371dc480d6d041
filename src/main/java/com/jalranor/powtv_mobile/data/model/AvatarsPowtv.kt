package com.jalranor.powtv_mobile.data.model

import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Avatars « officiels » PowTV.
 *
 * Une clé d'avatar PowTV a la forme `"powtv:<categorie>/<id>"` (ex. `"powtv:heros/magma"`).
 * Les images sont servies depuis un bucket public ; le jeu d'avatars peut être actualisé depuis
 * `catalogue.json`, avec une liste intégrée ([INTEGREE]) utilisée par défaut.
 */
object AvatarsPowtv {

    const val PREFIXE = "powtv:"

    private const val BASE =
        "https://storage.example/storage/v1/object/public/avatars/"

    /** Une catégorie : un nom de dossier racine et la liste d'ids telle que servie. */
    data class Categorie(val id: String, val avatars: List<String>)

    val INTEGREE = listOf(
        Categorie("heros", listOf("magma", "ronin", "lame", "vesper", "nocturne", "brasier", "titan", "givre", "orage", "sylve", "spectre")),
        Categorie("enfants", listOf("capitaine", "etoile", "licorne", "dino"))
    )

    // Slug autorisé pour une catégorie ou un id d'avatar.
    private val SEGMENT = Regex("""^[a-z0-9-]+$""")

    // Remplacé tout entier par la réponse de catalogue.json. Sur erreur, la valeur intégrée
    // reste en place.
    private val _categories = MutableStateFlow<List<Categorie>>(INTEGREE)
    val categories: StateFlow<List<Categorie>> = _categories.asStateFlow()

    fun estPowtv(cle: String?): Boolean = cle != null && cle.startsWith(PREFIXE)

    // Aucune validation des segments ici : c'est url() qui rejette une clé mal formée.
    fun cle(categorie: String, id: String) = "$PREFIXE$categorie/$id"

    /**
     * URL publique d'un avatar PowTV, ou null si [cle] n'est pas une clé PowTV ou si sa forme
     * est cassée (séparateur manquant, caractères interdits).
     */
    fun url(cle: String?): String? {
        if (!estPowtv(cle)) return null
        // The !! cannot fail, since estPowtv already returned false for null.
        val reste = cle!!.removePrefix(PREFIXE)
        val parties = reste.split('/')
        // Exactly one slash is accepted: "heros/magma" passes, while "heros" or "a/b/c" are
        // rejected.
        if (parties.size != 2) return null
        if (!parties.all { it.matches(SEGMENT) }) return null
        // For example, "powtv:heros/magma" becomes BASE + "heros/magma.webp".
        return ServeurDeBase.adresse("$BASE${parties[0]}/${parties[1]}.webp")
    }

    /**
     * Tire le catalogue depuis le stockage distant. Ne lève jamais et ne remplace pas la liste
     * courante en cas d'échec.
     */
    suspend fun actualiser(client: OkHttpClient): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val reponse = client.newCall(
                Request.Builder().url(ServeurDeBase.adresse("${BASE}catalogue.json")).build()
            ).execute()
            val corps = reponse.use {
                // A non-2xx status or a missing body ends runCatching as a success, so the current
                // list stays and the call still returns a successful Result.
                if (!it.isSuccessful) return@runCatching
                it.body?.string() ?: return@runCatching
            }
            // An unreadable catalogue leaves the previous list in place.
            val neuf = lire(corps) ?: return@runCatching
            _categories.value = neuf
        }
    }

    // Tolérant : une entrée malformée est ignorée plutôt que de faire tomber l'ensemble.
    // null si aucune donnée utilisable ne subsiste.
    fun lire(json: String): List<Categorie>? = runCatching {
        val racine = JSONObject(json)
        // A missing or non-array "categories" throws, which runCatching turns into null.
        val cats = racine.getJSONArray("categories")
        (0 until cats.length()).mapNotNull { i ->
            cats.getJSONObject(i).let { c ->
                val nom = c.optString("id")
                val arr = c.optJSONArray("avatars") ?: return@mapNotNull null
                val ids = (0 until arr.length())
                    .map { k -> arr.optString(k) }
                    .filter { it.matches(SEGMENT) }
                // A category is kept only when its name is a valid slug and at least one id
                // survived the filter.
                if (!nom.matches(SEGMENT) || ids.isEmpty()) null else Categorie(nom, ids)
            }
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
