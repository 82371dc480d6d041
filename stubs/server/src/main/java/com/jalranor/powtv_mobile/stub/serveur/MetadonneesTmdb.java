// Serveur local de substitution (stubs/server) : tient lieu de l'API TMDB v3 (chemins /3/...) et de
// son serveur d'images (/t/p/<taille>/<fichier>). Ce n'est pas TMDB : il sert le petit jeu de
// data/tmdb.json (les films et la série du catalogue, quelques autres, leurs personnes) et les
// images de remplacement de data/tmdb/. La clé d'API n'est pas vérifiée.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

final class MetadonneesTmdb extends Service {
    private final List<JsonObject> films;
    private final List<JsonObject> series;
    private final List<JsonObject> collections;
    private final List<JsonObject> personnes;

    MetadonneesTmdb(JsonObject donnees) {
        films = objets(donnees.getAsJsonArray("films"));
        series = objets(donnees.getAsJsonArray("series"));
        collections = objets(donnees.getAsJsonArray("collections"));
        personnes = objets(donnees.getAsJsonArray("personnes"));
    }

    @Override
    void traiter(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        if (p[0].equals("t")) {
            // /t/p/<taille>/<fichier> : la même image quelle que soit la taille demandée.
            byte[] image = p.length == 4 ? ressource("tmdb/" + p[3]) : null;
            if (image == null) throw new Refus(404, "image inconnue");
            envoyer(ex, 200, "image/png", image);
            return;
        }
        Map<String, String> q = requete(ex);
        // Only the first two letters of the language are kept, so en-US and en-GB get the same
        // text. TMDB can also vary a translation by country.
        String langue = q.getOrDefault("language", "en-US").substring(0, 2);
        JsonElement reponse = repondre(p, q, langue);
        if (reponse == null) {
            json(ex, 404, objet("status_code", 34, "status_message", "The resource you requested could not be found."));
        } else {
            json(ex, 200, reponse);
        }
    }

    private JsonElement repondre(String[] p, Map<String, String> q, String langue) {
        String chemin = String.join("/", List.of(p).subList(1, p.length));
        switch (chemin) {
            case "movie/popular": return page(trier(films, o -> o.get("popularity").getAsDouble()), langue);
            case "tv/popular": return page(trier(series, o -> o.get("popularity").getAsDouble()), langue);
            // À l'affiche : les films sortis dans l'année qui précède la sortie la plus récente.
            case "movie/now_playing": {
                // The now-playing window is measured from the newest release date in the data, not
                // from today's date as TMDB does. The region parameter is ignored.
                String derniere = films.stream().map(f -> str(f, "release_date")).max(String::compareTo).orElse("");
                String depuis = (Integer.parseInt(derniere.substring(0, 4)) - 1) + derniere.substring(4);
                return page(trier(films.stream().filter(f -> str(f, "release_date").compareTo(depuis) > 0).toList(),
                    o -> o.get("popularity").getAsDouble()), langue);
            }
            case "tv/on_the_air":
                return page(trier(series.stream().filter(s -> s.get("en_cours").getAsBoolean()).toList(),
                    o -> o.get("popularity").getAsDouble()), langue);
            case "search/movie": return page(chercher(films, q.get("query"), q.get("year"), "release_date"), langue);
            case "search/tv": return page(chercher(series, q.get("query"), q.get("first_air_date_year"), "first_air_date"), langue);
            default: break;
        }
        // Tendances : popularité pondérée par la récence, un dixième de moins par année d'écart
        // avec la sortie la plus récente.
        if (p.length == 4 && p[1].equals("trending")) {
            // The time window in the path (day or week) is never read, so both give the same
            // order. TMDB also accepts all and person here, but this stub returns null for them,
            // which becomes a 404.
            List<JsonObject> liste = p[2].equals("movie") ? films : p[2].equals("tv") ? series : null;
            if (liste == null) return null;
            int derniere = liste.stream().mapToInt(MetadonneesTmdb::annee).max().orElse(0);
            return page(trier(liste, o -> o.get("popularity").getAsDouble() * Math.pow(0.9, derniere - annee(o))), langue);
        }
        if (p.length < 3) return null;
        int id;
        try {
            id = Integer.parseInt(p[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        String suite = p.length > 3 ? p[3] : "";
        switch (p[1]) {
            case "movie":
            case "tv": {
                List<JsonObject> liste = p[1].equals("movie") ? films : series;
                JsonObject o = parId(liste, id);
                return o == null ? null : oeuvre(o, liste, suite, p, q, langue);
            }
            case "collection": {
                JsonObject c = parId(collections, id);
                if (c == null) return null;
                List<JsonObject> parties = films.stream().filter(f -> f.has("collection") && f.get("collection").getAsInt() == id)
                    .sorted(Comparator.comparing(f -> str(f, "release_date"))).toList();
                return objet("id", id, "name", nomCollection(c, langue), "poster_path", str(c, "poster_path"),
                    "backdrop_path", str(c, "backdrop_path"), "parts", resumes(parties, langue));
            }
            case "person": {
                JsonObject pers = parId(personnes, id);
                if (pers == null) return null;
                if (suite.equals("combined_credits")) return creditsPersonne(id, langue);
                JsonObject bio = pers.getAsJsonObject("biographie");
                return objet("id", id, "name", str(pers, "name"), "profile_path", str(pers, "profile_path"),
                    "biography", bio != null && bio.has(langue) ? bio.get(langue).getAsString() : "",
                    "birthday", str(pers, "birthday"), "deathday", str(pers, "deathday"),
                    "place_of_birth", str(pers, "place_of_birth"), "known_for_department", str(pers, "known_for_department"));
            }
            default: return null;
        }
    }

    /** Un film ou une série et ses sous-chemins (credits, similar, recommendations, videos, images, translations, season/n). */
    private JsonElement oeuvre(JsonObject o, List<JsonObject> liste, String suite, String[] p, Map<String, String> q, String langue) {
        boolean film = liste == films;
        int id = o.get("id").getAsInt();
        switch (suite) {
            case "": {
                // The details reply is built from the list form, so it carries genre_ids instead
                // of the genres array of id and name objects that TMDB returns for a film or
                // series.
                JsonObject fiche = resume(o, langue);
                if (film) {
                    fiche.addProperty("runtime", o.get("runtime").getAsInt());
                    JsonObject c = o.has("collection") ? parId(collections, o.get("collection").getAsInt()) : null;
                    if (c != null) fiche.add("belongs_to_collection", objet("id", c.get("id").getAsInt(), "name", nomCollection(c, langue),
                        "poster_path", str(c, "poster_path"), "backdrop_path", str(c, "backdrop_path")));
                    // Only recommendations is honoured, and only for films. TMDB appends any
                    // sub-resource listed in append_to_response, for series as well as films.
                    if (q.getOrDefault("append_to_response", "").contains("recommendations")) {
                        fiche.add("recommendations", page(recommandations(o, liste), langue));
                    }
                } else {
                    JsonArray saisons = new JsonArray();
                    int episodes = 0;
                    for (JsonObject s : objets(o.getAsJsonArray("saisons"))) {
                        int n = s.getAsJsonArray("episodes").size();
                        episodes += n;
                        saisons.add(objet("season_number", s.get("season_number").getAsInt(), "name", nomSaison(s, langue),
                            "air_date", str(s, "air_date"), "episode_count", n));
                    }
                    fiche.add("episode_run_time", o.get("episode_run_time"));
                    fiche.addProperty("in_production", o.get("en_cours").getAsBoolean());
                    fiche.addProperty("number_of_seasons", saisons.size());
                    fiche.addProperty("number_of_episodes", episodes);
                    fiche.add("seasons", saisons);
                }
                return fiche;
            }
            case "credits": return credits(o);
            case "similar": return page(similaires(o, liste), langue);
            case "recommendations": return page(recommandations(o, liste), langue);
            // Videos always come back as an empty list here, where TMDB lists trailers, teasers
            // and clips.
            case "videos": return objet("id", id, "results", new JsonArray());
            case "images": {
                JsonArray logos = new JsonArray();
                if (o.has("logo")) logos.add(objet("file_path", str(o.getAsJsonObject("logo"), "file_path"),
                    "iso_639_1", str(o.getAsJsonObject("logo"), "iso_639_1"), "vote_average", 5.0));
                // Posters and backdrops are always empty, and at most one logo is returned, with a
                // fixed vote_average of 5.0. TMDB returns every image it holds, each with its own
                // vote.
                return objet("id", id, "logos", logos, "posters", new JsonArray(), "backdrops", new JsonArray());
            }
            case "translations": {
                JsonArray traductions = new JsonArray();
                for (String l : o.getAsJsonObject("titres").keySet()) {
                    traductions.add(objet("iso_639_1", l, "data", objet(film ? "title" : "name", texte(o, "titres", l),
                        "overview", texte(o, "resume", l))));
                }
                return objet("id", id, "translations", traductions);
            }
            case "season": {
                if (film || p.length < 5) return null;
                for (JsonObject s : objets(o.getAsJsonArray("saisons"))) {
                    if (!String.valueOf(s.get("season_number").getAsInt()).equals(p[4])) continue;
                    JsonArray episodes = new JsonArray();
                    int n = 0;
                    for (JsonObject e : objets(s.getAsJsonArray("episodes"))) {
                        // Episode numbers come from position in the season, still_path is always
                        // null, and the overview is filled only for French. TMDB gives each
                        // episode its stored number, its still and a translated overview where one
                        // exists.
                        episodes.add(objet("episode_number", ++n, "season_number", s.get("season_number").getAsInt(),
                            "name", str(e, "name"), "overview", langue.equals("fr") ? str(e, "resume") : "",
                            "runtime", e.get("runtime").getAsInt(), "still_path", null));
                    }
                    return objet("season_number", s.get("season_number").getAsInt(), "name", nomSaison(s, langue),
                        "air_date", str(s, "air_date"), "episodes", episodes);
                }
                return null;
            }
            default: return null;
        }
    }

    // ---------- recherche ----------

    /** Chaque mot de la requête ouvre un mot d'un des titres (original ou traduit) ; l'année, si donnée, est celle de la sortie. */
    private List<JsonObject> chercher(List<JsonObject> liste, String requete, String annee, String champDate) {
        List<String> mots = mots(requete == null ? "" : requete);
        if (mots.isEmpty()) return List.of();
        List<JsonObject> trouves = new ArrayList<>();
        for (JsonObject o : liste) {
            if (annee != null && !annee.isBlank() && !str(o, champDate).startsWith(annee.trim())) continue;
            List<String> titres = new ArrayList<>();
            titres.add(str(o, o.has("original_title") ? "original_title" : "original_name"));
            o.getAsJsonObject("titres").entrySet().forEach(e -> titres.add(e.getValue().getAsString()));
            if (titres.stream().anyMatch(t -> {
                List<String> motsTitre = mots(t);
                return mots.stream().allMatch(m -> motsTitre.stream().anyMatch(w -> w.startsWith(m)));
            })) trouves.add(o);
        }
        return trier(trouves, o -> o.get("popularity").getAsDouble());
    }

    private static List<String> mots(String texte) {
        String plie = Normalizer.normalize(texte, Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "").toLowerCase();
        return List.of(plie.split("[^\\p{L}\\p{N}]+")).stream().filter(m -> !m.isEmpty()).toList();
    }

    // ---------- suggestions ----------

    /** Même genre au moins : par genres communs, puis popularité. */
    private List<JsonObject> similaires(JsonObject o, List<JsonObject> liste) {
        Set<Integer> genres = genres(o);
        return trier(liste.stream().filter(x -> x != o && communs(genres(x), genres) > 0).toList(),
            x -> communs(genres(x), genres) * 1000 + x.get("popularity").getAsDouble());
    }

    /** Une personne en commun, ou à défaut un genre : par personnes communes, genres communs, puis popularité. */
    private List<JsonObject> recommandations(JsonObject o, List<JsonObject> liste) {
        Set<Integer> gens = gens(o);
        Set<Integer> genres = genres(o);
        return trier(liste.stream().filter(x -> x != o && communs(gens(x), gens) + communs(genres(x), genres) > 0).toList(),
            x -> communs(gens(x), gens) * 100_000 + communs(genres(x), genres) * 1000 + x.get("popularity").getAsDouble());
    }

    private static Set<Integer> genres(JsonObject o) {
        Set<Integer> s = new HashSet<>();
        o.getAsJsonArray("genre_ids").forEach(g -> s.add(g.getAsInt()));
        return s;
    }

    private static Set<Integer> gens(JsonObject o) {
        Set<Integer> s = new HashSet<>();
        for (String cle : List.of("cast", "crew")) o.getAsJsonArray(cle).forEach(r -> s.add(r.getAsJsonArray().get(0).getAsInt()));
        return s;
    }

    private static int communs(Set<Integer> a, Set<Integer> b) {
        return (int) a.stream().filter(b::contains).count();
    }

    // ---------- crédits ----------

    private JsonObject credits(JsonObject o) {
        JsonArray cast = new JsonArray();
        JsonArray crew = new JsonArray();
        int ordre = 0;
        for (JsonElement r : o.getAsJsonArray("cast")) {
            JsonObject pers = parId(personnes, r.getAsJsonArray().get(0).getAsInt());
            cast.add(objet("id", pers.get("id").getAsInt(), "name", str(pers, "name"), "character", r.getAsJsonArray().get(1).getAsString(),
                "profile_path", str(pers, "profile_path"), "order", ordre++));
        }
        for (JsonElement r : o.getAsJsonArray("crew")) {
            JsonObject pers = parId(personnes, r.getAsJsonArray().get(0).getAsInt());
            crew.add(objet("id", pers.get("id").getAsInt(), "name", str(pers, "name"), "job", r.getAsJsonArray().get(1).getAsString(),
                "profile_path", str(pers, "profile_path")));
        }
        return objet("id", o.get("id").getAsInt(), "cast", cast, "crew", crew);
    }

    /** Rôles (cast) et postes (crew) d'une personne dans tous les films et séries du jeu. */
    private JsonObject creditsPersonne(int personne, String langue) {
        JsonArray cast = new JsonArray();
        JsonArray crew = new JsonArray();
        for (List<JsonObject> liste : List.of(films, series)) {
            boolean film = liste == films;
            for (JsonObject o : liste) {
                int ordre = 0;
                for (JsonElement r : o.getAsJsonArray("cast")) {
                    if (r.getAsJsonArray().get(0).getAsInt() == personne) {
                        JsonObject c = resume(o, langue);
                        c.addProperty("media_type", film ? "movie" : "tv");
                        c.addProperty("character", r.getAsJsonArray().get(1).getAsString());
                        c.addProperty("order", ordre);
                        if (!film) c.addProperty("episode_count", o.getAsJsonArray("saisons").asList().stream()
                            .mapToInt(s -> s.getAsJsonObject().getAsJsonArray("episodes").size()).sum());
                        cast.add(c);
                    }
                    ordre++;
                }
                for (JsonElement r : o.getAsJsonArray("crew")) {
                    if (r.getAsJsonArray().get(0).getAsInt() != personne) continue;
                    JsonObject c = resume(o, langue);
                    c.addProperty("media_type", film ? "movie" : "tv");
                    c.addProperty("job", r.getAsJsonArray().get(1).getAsString());
                    crew.add(c);
                }
            }
        }
        return objet("id", personne, "cast", cast, "crew", crew);
    }

    // ---------- forme des réponses ----------

    /** Fiche courte, telle que dans les listes : titre et synopsis dans la langue demandée. */
    private JsonObject resume(JsonObject o, String langue) {
        boolean film = o.has("original_title");
        String titre = o.getAsJsonObject("titres").has(langue) ? texte(o, "titres", langue) : str(o, film ? "original_title" : "original_name");
        return objet("id", o.get("id").getAsInt(), film ? "title" : "name", titre,
            film ? "original_title" : "original_name", str(o, film ? "original_title" : "original_name"),
            film ? "release_date" : "first_air_date", str(o, film ? "release_date" : "first_air_date"),
            "overview", texte(o, "resume", langue), "poster_path", str(o, "poster_path"), "backdrop_path", str(o, "backdrop_path"),
            "vote_average", o.get("vote_average").getAsDouble(), "vote_count", o.get("vote_count").getAsInt(),
            "popularity", o.get("popularity").getAsDouble(), "genre_ids", o.get("genre_ids"));
    }

    private JsonArray resumes(List<JsonObject> liste, String langue) {
        JsonArray a = new JsonArray();
        liste.forEach(o -> a.add(resume(o, langue)));
        return a;
    }

    private JsonObject page(List<JsonObject> liste, String langue) {
        // The page parameter is never read. Every list returns page 1 with at most 20 results and
        // total_pages 1, even when total_results is above 20. TMDB splits results into pages of 20
        // and serves the page asked for.
        return objet("page", 1, "results", resumes(liste.stream().limit(20).toList(), langue), "total_pages", 1,
            "total_results", liste.size());
    }

    private static String texte(JsonObject o, String champ, String langue) {
        JsonObject t = o.getAsJsonObject(champ);
        return t != null && t.has(langue) ? t.get(langue).getAsString() : "";
    }

    private static String nomSaison(JsonObject saison, String langue) {
        return (langue.equals("fr") ? "Saison " : "Season ") + saison.get("season_number").getAsInt();
    }

    private static String nomCollection(JsonObject c, String langue) {
        String traduit = texte(c, "noms", langue);
        return traduit.isEmpty() ? str(c, "name") : traduit;
    }

    private static int annee(JsonObject o) {
        return Integer.parseInt(str(o, o.has("release_date") ? "release_date" : "first_air_date").substring(0, 4));
    }

    private static List<JsonObject> trier(List<JsonObject> liste, ToDoubleFunction<JsonObject> score) {
        return liste.stream().sorted(Comparator.comparingDouble(score).reversed()).toList();
    }

    private static JsonObject parId(List<JsonObject> liste, int id) {
        return liste.stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }
}
