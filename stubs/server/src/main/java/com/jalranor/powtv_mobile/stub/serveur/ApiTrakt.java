// Serveur local de substitution (stubs/server) : tient lieu de l'API Trakt v2 (oauth/device,
// users/settings, sync/*, scrobble/*). Ce n'est pas le vrai service : la connexion par code
// d'appareil accorde le jeton dès que le code est interrogé, pour un seul compte ; l'historique,
// la watchlist et les lectures en pause restent en mémoire.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ApiTrakt extends Service {
    private static final String UTILISATEUR = "powtv";
    private static final int SEUIL_VU = 80;

    private final String base;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> jetons = new HashSet<>();
    private final List<JsonObject> historique = new ArrayList<>();
    private final List<JsonObject> watchlist = new ArrayList<>();
    private final Map<String, JsonObject> enPause = new LinkedHashMap<>();
    private final JsonObject activites = objet("movies", new JsonObject(), "episodes", new JsonObject(), "shows", new JsonObject());
    private final SecureRandom hasard = new SecureRandom();
    private long horloge;
    private long ids;

    ApiTrakt(String base) {
        this.base = base;
    }

    @Override
    synchronized void traiter(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath().substring(1);
        boolean get = ex.getRequestMethod().equals("GET");
        if (route.startsWith("oauth/")) {
            json(ex, 200, oauth(route, corps(ex)));
            return;
        }
        // Only the bearer token is checked in this stub, whereas Trakt also requires the
        // trakt-api-key and trakt-api-version headers on every call.
        String autorisation = ex.getRequestHeaders().getFirst("Authorization");
        if (autorisation == null || !jetons.contains(autorisation.replaceFirst("^Bearer ", ""))) throw new Refus(401, "invalid_token");
        JsonElement r;
        if (get) {
            r = switch (route) {
                // Every token gets the same fixed username and nothing else, whereas Trakt returns
                // the settings of the account that authorized the token.
                case "users/settings" -> objet("user", objet("username", UTILISATEUR));
                case "sync/last_activities" -> activites;
                case "sync/watched/movies" -> vus(true);
                case "sync/watched/shows" -> vus(false);
                case "sync/watchlist" -> tableau(watchlist);
                // Only limit is read: there is no page parameter, and a type segment such as
                // sync/history/movies gives 404 here, while Trakt paginates history and accepts
                // those segments.
                case "sync/history" -> tableau(recents(historique, (int) Math.max(1, Long.parseLong(requete(ex).getOrDefault("limit", "10")))));
                case "sync/playback" -> tableau(recents(new ArrayList<>(enPause.values()), Integer.MAX_VALUE));
                default -> throw new Refus(404, "not_found");
            };
        } else {
            JsonObject b = corps(ex);
            r = switch (route) {
                case "sync/history" -> ajouterHistorique(b, "watch");
                case "sync/history/remove" -> retirerHistorique(b);
                case "sync/watchlist" -> modifierWatchlist(b, true);
                case "sync/watchlist/remove" -> modifierWatchlist(b, false);
                case "scrobble/start", "scrobble/pause", "scrobble/stop" -> scrobble(route.substring(9), b);
                default -> throw new Refus(404, "not_found");
            };
        }
        json(ex, route.startsWith("sync/") && !get ? 201 : 200, r);
    }

    // ---------- oauth : le code d'appareil vaut accord au premier appel ----------

    private JsonObject oauth(String route, JsonObject b) {
        switch (route) {
            case "oauth/device/code" -> {
                String code = hex(20);
                codes.add(code);
                return objet("device_code", code, "user_code", hex(4).toUpperCase(), "verification_url", base + "/activate",
                    "expires_in", 600, "interval", 1);
            }
            case "oauth/device/token" -> {
                if (!codes.remove(str(b, "code"))) throw new Refus(404, "invalid_device_code");
                String jeton = hex(32);
                jetons.add(jeton);
                return objet("access_token", jeton, "token_type", "bearer", "expires_in", 7776000,
                    "refresh_token", hex(32), "scope", "public", "created_at", Instant.now().getEpochSecond());
            }
            // Only the device code and device token routes exist: refreshing through oauth/token
            // or revoking gives 404 here, and issued tokens never expire despite expires_in,
            // unlike Trakt.
            default -> throw new Refus(404, "not_found");
        }
    }

    // ---------- sync ----------

    private JsonObject ajouterHistorique(JsonObject b, String action) {
        String quand = maintenant();
        int films = 0, episodes = 0;
        for (JsonObject m : objets(tableau(b, "movies"))) {
            historique.add(entree(action, quand, "movie", "movie", ids(m)));
            films++;
        }
        for (JsonObject s : objets(tableau(b, "shows"))) {
            if (!s.has("seasons")) historique.add(entree(action, quand, "show", "show", ids(s)));
            for (JsonObject saison : objets(tableau(s, "seasons"))) {
                for (JsonObject e : objets(tableau(saison, "episodes"))) {
                    JsonObject h = entree(action, quand, "episode", "show", ids(s));
                    h.add("episode", objet("season", nombre(saison, "number"), "number", nombre(e, "number")));
                    historique.add(h);
                    episodes++;
                }
            }
            episodes += s.has("seasons") ? 0 : 1;
        }
        if (films > 0) toucher("movies", "watched_at", quand);
        if (episodes > 0) toucher("episodes", "watched_at", quand);
        return objet("added", objet("movies", films, "episodes", episodes));
    }

    private JsonObject retirerHistorique(JsonObject b) {
        int avant = historique.size();
        List<JsonObject> films = objets(tableau(b, "movies"));
        List<JsonObject> series = objets(tableau(b, "shows"));
        historique.removeIf(h -> films.stream().anyMatch(m -> !h.has("show") && memeId(h.getAsJsonObject("movie"), m))
            || series.stream().anyMatch(s -> h.has("show") && memeId(h.getAsJsonObject("show"), s) && dansSaisons(h, s)));
        String quand = maintenant();
        if (!films.isEmpty()) toucher("movies", "watched_at", quand);
        if (!series.isEmpty()) toucher("episodes", "watched_at", quand);
        return objet("deleted", objet("items", avant - historique.size()));
    }

    /** Sans saisons : toute la série ; une saison sans épisodes : toute la saison. */
    private static boolean dansSaisons(JsonObject h, JsonObject s) {
        if (!s.has("seasons")) return true;
        if (!h.has("episode")) return false;
        JsonObject e = h.getAsJsonObject("episode");
        return objets(tableau(s, "seasons")).stream().anyMatch(saison -> nombre(saison, "number") == nombre(e, "season")
            && (!saison.has("episodes") || objets(tableau(saison, "episodes")).stream().anyMatch(x -> nombre(x, "number") == nombre(e, "number"))));
    }

    private JsonObject modifierWatchlist(JsonObject b, boolean ajout) {
        String quand = maintenant();
        int n = 0;
        for (String type : new String[]{"movie", "show"}) {
            List<JsonObject> liste = objets(tableau(b, type + "s"));
            for (JsonObject m : liste) {
                boolean retire = watchlist.removeIf(w -> type.equals(str(w, "type")) && memeId(w.getAsJsonObject(type), m));
                if (ajout) {
                    JsonObject w = objet("rank", watchlist.size() + 1, "id", ++ids, "listed_at", quand, "type", type);
                    w.add(type, ids(m));
                    watchlist.add(w);
                }
                if (ajout || retire) n++;
            }
            if (!liste.isEmpty()) toucher(type + "s", "watchlisted_at", quand);
        }
        return objet(ajout ? "added" : "deleted", objet("items", n));
    }

    /** Films vus, ou séries avec leurs épisodes vus par saison. */
    private JsonArray vus(boolean films) {
        Map<String, JsonObject> parContenu = new LinkedHashMap<>();
        for (JsonObject h : recents(historique, Integer.MAX_VALUE)) {
            String cle = films ? "movie" : "show";
            if (!h.has(cle)) continue;
            JsonObject v = parContenu.computeIfAbsent(str(h.getAsJsonObject(cle).getAsJsonObject("ids"), "tmdb"), k -> {
                JsonObject o = objet("plays", 0, "last_watched_at", str(h, "watched_at"));
                o.add(cle, h.get(cle));
                if (!films) o.add("seasons", new JsonArray());
                return o;
            });
            v.addProperty("plays", nombre(v, "plays") + 1);
            if (h.has("episode")) ajouterEpisode(v.getAsJsonArray("seasons"), h);
        }
        return tableau(new ArrayList<>(parContenu.values()));
    }

    private static void ajouterEpisode(JsonArray saisons, JsonObject h) {
        JsonObject e = h.getAsJsonObject("episode");
        JsonObject saison = objets(saisons).stream().filter(s -> nombre(s, "number") == nombre(e, "season")).findFirst().orElseGet(() -> {
            JsonObject s = objet("number", nombre(e, "season"), "episodes", new JsonArray());
            saisons.add(s);
            return s;
        });
        JsonArray episodes = saison.getAsJsonArray("episodes");
        if (objets(episodes).stream().noneMatch(x -> nombre(x, "number") == nombre(e, "number"))) {
            // Each episode is listed once with plays fixed at 1, while Trakt counts every play of
            // an episode.
            episodes.add(objet("number", nombre(e, "number"), "plays", 1, "last_watched_at", str(h, "watched_at")));
        }
    }

    // ---------- scrobble : arrêt à 80 % ou plus = vu, sinon pause gardée pour la reprise ----------

    private JsonObject scrobble(String etape, JsonObject b) {
        boolean episode = b.has("episode");
        JsonObject contenu = episode ? b.getAsJsonObject("show") : b.getAsJsonObject("movie");
        if (contenu == null) throw new Refus(404, "not_found");
        double progres = b.has("progress") ? b.get("progress").getAsDouble() : 0;
        JsonObject e = episode ? b.getAsJsonObject("episode") : null;
        String cle = episode ? "episode:" + tmdb(contenu) + ":" + nombre(e, "season") + ":" + nombre(e, "number") : "movie:" + tmdb(contenu);
        String action = etape.equals("stop") && progres >= SEUIL_VU ? "scrobble" : etape.equals("start") ? "start" : "pause";
        String quand = maintenant();
        String activite = episode ? "episodes" : "movies";
        if (action.equals("scrobble")) {
            JsonObject h = entree("scrobble", quand, episode ? "episode" : "movie", episode ? "show" : "movie", ids(contenu));
            if (episode) h.add("episode", objet("season", nombre(e, "season"), "number", nombre(e, "number")));
            historique.add(h);
            enPause.remove(cle);
            toucher(activite, "watched_at", quand);
        } else if (action.equals("pause")) {
            JsonObject p = objet("progress", progres, "paused_at", quand, "id", ++ids, "type", episode ? "episode" : "movie");
            p.add(episode ? "show" : "movie", ids(contenu));
            if (episode) p.add("episode", objet("season", nombre(e, "season"), "number", nombre(e, "number")));
            enPause.put(cle, p);
            toucher(activite, "paused_at", quand);
        }
        JsonObject r = objet("id", ++ids, "action", action, "progress", progres);
        r.add(episode ? "show" : "movie", ids(contenu));
        if (episode) r.add("episode", e);
        return r;
    }

    // ---------- outils ----------

    private JsonObject entree(String action, String quand, String type, String cle, JsonObject contenu) {
        JsonObject h = objet("id", ++ids, "watched_at", quand, "action", action, "type", type);
        h.add(cle, contenu);
        return h;
    }

    /** Garde seulement les ids d'un film ou d'une série envoyés par l'appli. */
    private static JsonObject ids(JsonObject contenu) {
        // Only the tmdb id is matched and kept, whereas Trakt also accepts trakt, imdb, tvdb or
        // slug ids and answers with titles and full id sets.
        if (tmdb(contenu) == null) throw new Refus(404, "not_found");
        return objet("ids", objet("tmdb", Long.parseLong(tmdb(contenu))));
    }

    private static String tmdb(JsonObject contenu) {
        JsonObject ids = contenu.getAsJsonObject("ids");
        return ids == null ? null : str(ids, "tmdb");
    }

    private static boolean memeId(JsonObject a, JsonObject b) {
        return a != null && tmdb(a) != null && tmdb(a).equals(tmdb(b));
    }

    /** Du plus récent au plus ancien (les entrées sont ajoutées dans l'ordre). */
    private static List<JsonObject> recents(List<JsonObject> liste, int limite) {
        List<JsonObject> r = new ArrayList<>();
        for (int i = liste.size() - 1; i >= 0 && r.size() < limite; i--) r.add(liste.get(i));
        return r;
    }

    private static JsonArray tableau(List<JsonObject> liste) {
        JsonArray a = new JsonArray();
        liste.forEach(a::add);
        return a;
    }

    private void toucher(String groupe, String champ, String quand) {
        activites.getAsJsonObject(groupe).addProperty(champ, quand);
        activites.addProperty("all", quand);
    }

    /** Horodatage strictement croissant, pour que chaque écriture change last_activities. */
    private String maintenant() {
        horloge = Math.max(horloge + 1, System.currentTimeMillis());
        return Instant.ofEpochMilli(horloge).toString();
    }

    private String hex(int octets) {
        byte[] b = new byte[octets];
        hasard.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
