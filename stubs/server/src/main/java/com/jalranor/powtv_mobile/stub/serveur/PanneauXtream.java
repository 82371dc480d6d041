// Serveur local de substitution (stubs/server) : tient lieu d'un panneau IPTV au protocole Xtream
// Codes (player_api.php, get.php, xmltv.php, URL de flux). Ce n'est pas un vrai panneau : il sert
// le petit catalogue de data/catalogue.json aux comptes de data/comptes.json.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

final class PanneauXtream extends Service {
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EPG = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    // Flux servis : WAV PCM 8 bits mono à 8 kHz, silence (0x80) fait à l'envoi.
    private static final int FREQUENCE = 8_000;
    private static final Pattern PLAGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private record Programme(long debut, long fin, String titre, String description) { }

    private final String base;
    private final JsonObject catalogue;
    private final List<JsonObject> comptes;
    /**
     * Expiry, creation and added dates are all counted from this start time (exp_date is start
     * plus jours days, created_at is 400 days before it, added is num days before it), so they
     * move at each restart instead of being stored dates as on a real panel; an account with jours
     * 0 is already expired, since actif needs the expiry to be later than now.
     */
    private final long demarrage = System.currentTimeMillis() / 1000;

    PanneauXtream(String base, JsonObject catalogue, JsonArray comptes) {
        this.base = base;
        this.catalogue = catalogue;
        this.comptes = objets(comptes);
    }

    @Override
    void traiter(HttpExchange ex) throws IOException {
        String chemin = ex.getRequestURI().getPath();
        Map<String, String> q = requete(ex);
        JsonObject compte = compte(q.get("username"), q.get("password"));
        switch (chemin) {
            case "/player_api.php" -> json(ex, 200, api(q, compte));
            case "/get.php" -> m3u(ex, q, verifier(compte));
            case "/xmltv.php" -> {
                verifier(compte);
                envoyer(ex, 200, "application/xml; charset=utf-8", xmltv().getBytes(UTF_8));
            }
            default -> flux(ex, chemin.split("/"));
        }
    }

    private List<JsonObject> liste(String cle) {
        return objets(catalogue.getAsJsonArray(cle));
    }

    private List<JsonObject> categoriesDe(String type) {
        return objets(catalogue.getAsJsonObject("categories").getAsJsonArray(type));
    }

    private JsonObject trouver(List<JsonObject> liste, String champ, String id) {
        return liste.stream().filter(o -> str(o, champ).equals(id)).findFirst().orElse(null);
    }

    private JsonObject compte(String utilisateur, String motDePasse) {
        return comptes.stream().filter(c -> str(c, "username").equals(utilisateur) && str(c, "password").equals(motDePasse))
            .findFirst().orElse(null);
    }

    private long expiration(JsonObject c) {
        return demarrage + nombre(c, "jours") * 86_400L;
    }

    private boolean actif(JsonObject c) {
        return c != null && "Active".equals(str(c, "status")) && expiration(c) > System.currentTimeMillis() / 1000;
    }

    /** Identifiants inconnus : 401 ; abonnement expiré : 403. */
    private JsonObject verifier(JsonObject c) {
        if (c == null) throw new Refus(401, "identifiants refusés");
        if (!actif(c)) throw new Refus(403, "abonnement expiré");
        return c;
    }

    // ---------- player_api.php ----------

    private JsonElement api(Map<String, String> q, JsonObject c) {
        String action = q.getOrDefault("action", "");
        // Sans action, ou pour un compte refusé ou expiré, le panneau répond par l'état du compte.
        if (!actif(c) || action.isEmpty()) return connexion(c);
        String categorie = q.get("category_id");
        return switch (action) {
            case "get_live_categories" -> categories("live");
            case "get_vod_categories" -> categories("vod");
            case "get_series_categories" -> categories("series");
            case "get_live_streams" -> flux("live", categorie);
            case "get_vod_streams" -> flux("films", categorie);
            case "get_series" -> flux("series", categorie);
            case "get_vod_info" -> infoFilm(q.get("vod_id"));
            case "get_series_info" -> infoSerie(q.get("series_id"));
            case "get_short_epg" -> epgCourt(q.get("stream_id"), Integer.parseInt(q.getOrDefault("limit", "4")));
            default -> new JsonArray();
        };
    }

    private JsonObject connexion(JsonObject c) {
        if (c == null) return objet("user_info", objet("auth", 0));
        long maintenant = System.currentTimeMillis() / 1000;
        JsonObject infos = objet(
            "username", str(c, "username"), "password", str(c, "password"), "message", "", "auth", 1,
            "status", str(c, "status"), "exp_date", String.valueOf(expiration(c)), "is_trial", "0",
            "active_cons", str(c, "active_cons"), "max_connections", str(c, "max_connections"),
            "created_at", String.valueOf(demarrage - 400 * 86_400L), "allowed_output_formats", List.of("m3u8", "ts"));
        JsonObject serveur = objet(
            "url", "127.0.0.1", "port", String.valueOf(URI.create(base).getPort()), "server_protocol", "http",
            "timezone", "UTC", "timestamp_now", maintenant, "time_now", EPG.format(Instant.ofEpochSecond(maintenant)));
        return objet("user_info", infos, "server_info", serveur);
    }

    private JsonArray categories(String type) {
        JsonArray r = new JsonArray();
        for (JsonObject cat : categoriesDe(type)) {
            r.add(objet("category_id", str(cat, "category_id"), "category_name", str(cat, "category_name"), "parent_id", 0));
        }
        return r;
    }

    private String nomCategorie(String type, JsonObject element) {
        return str(trouver(categoriesDe(type), "category_id", str(element, "category_id")), "category_name");
    }

    /** Flux d'un type ("live", "films", "series"), d'une catégorie ou de toutes (categorie null). */
    private JsonArray flux(String cle, String categorie) {
        JsonArray r = new JsonArray();
        int num = 0;
        for (JsonObject e : liste(cle)) {
            num++;
            if (categorie != null && !categorie.isBlank() && !categorie.equals(str(e, "category_id"))) continue;
            JsonObject s = e.deepCopy();
            s.remove("info");
            s.remove("saisons");
            s.addProperty("num", num);
            s.addProperty("added", String.valueOf(demarrage - num * 86_400L));
            if (cle.equals("series")) {
                s.addProperty("cover", "");
                s.add("backdrop_path", new JsonArray());
            } else {
                s.addProperty("stream_type", cle.equals("live") ? "live" : "movie");
                s.addProperty("stream_icon", "");
                s.addProperty("direct_source", "");
            }
            r.add(s);
        }
        return r;
    }

    /** Épisodes d'une série, numérotés dans leur saison. */
    private static List<JsonObject> episodes(JsonObject serie) {
        List<JsonObject> r = new ArrayList<>();
        for (Map.Entry<String, JsonElement> saison : serie.getAsJsonObject("saisons").entrySet()) {
            int n = 0;
            for (JsonObject e : objets(saison.getValue().getAsJsonArray())) {
                JsonObject ep = e.deepCopy();
                ep.addProperty("episode_num", ++n);
                ep.addProperty("season", Integer.parseInt(saison.getKey()));
                r.add(ep);
            }
        }
        return r;
    }

    private JsonElement infoFilm(String id) {
        JsonObject f = trouver(liste("films"), "stream_id", id);
        if (f == null) return new JsonArray();
        JsonObject info = f.getAsJsonObject("info").deepCopy();
        info.addProperty("name", str(f, "name"));
        info.addProperty("movie_image", "");
        info.add("backdrop_path", new JsonArray());
        info.addProperty("rating", str(f, "rating_5based"));
        JsonObject donnees = objet("stream_id", nombre(f, "stream_id"), "name", str(f, "name"),
            "category_id", str(f, "category_id"), "container_extension", str(f, "container_extension"));
        return objet("info", info, "movie_data", donnees);
    }

    private JsonElement infoSerie(String id) {
        JsonObject s = trouver(liste("series"), "series_id", id);
        if (s == null) return new JsonArray();
        JsonObject info = s.deepCopy();
        info.remove("saisons");
        info.addProperty("cover", "");
        info.add("backdrop_path", new JsonArray());
        JsonObject parSaison = new JsonObject();
        for (JsonObject ep : episodes(s)) {
            // Every episode gets the same fixed 45-minute length and an empty image here, whatever
            // the catalogue holds for it, where a real panel reports each episode's own details.
            ep.add("info", objet("movie_image", "", "duration_secs", 2700, "duration", "00:45:00"));
            String saison = str(ep, "season");
            if (!parSaison.has(saison)) parSaison.add(saison, new JsonArray());
            parSaison.getAsJsonArray(saison).add(ep);
        }
        JsonArray saisons = new JsonArray();
        parSaison.entrySet().forEach(e -> saisons.add(objet("season_number", Integer.parseInt(e.getKey()),
            "name", "Saison " + e.getKey(), "episode_count", e.getValue().getAsJsonArray().size())));
        return objet("seasons", saisons, "info", info, "episodes", parSaison);
    }

    // ---------- guide des programmes ----------

    /** Grille horaire d'une chaîne, de 6 h avant à 24 h après l'heure en cours, tirée de sa catégorie. */
    private List<Programme> programmes(JsonObject chaine) {
        JsonArray grille = trouver(categoriesDe("live"), "category_id", str(chaine, "category_id")).getAsJsonArray("grille");
        List<Programme> r = new ArrayList<>();
        long heure = System.currentTimeMillis() / 3_600_000L;
        for (long h = heure - 6; h < heure + 24; h++) {
            // No guide data is stored: each hour takes the title at index (hour + stream_id) mod
            // grid size from its category's grille, so channels of one category cycle through the
            // same list at different offsets; for example with 4 titles, stream_id 2 and hour
            // 1000, the index is 1002 mod 4 = 2.
            String titre = grille.get((int) Math.floorMod(h + nombre(chaine, "stream_id"), grille.size())).getAsString();
            r.add(new Programme(h * 3600, (h + 1) * 3600, titre, titre + " sur " + str(chaine, "name") + "."));
        }
        return r;
    }

    private String xmltv() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"serveur local\">\n");
        for (JsonObject c : liste("live")) {
            x.append("  <channel id=\"").append(xml(str(c, "epg_channel_id"))).append("\"><display-name>")
                .append(xml(str(c, "name"))).append("</display-name></channel>\n");
        }
        for (JsonObject c : liste("live")) {
            for (Programme p : programmes(c)) {
                x.append("  <programme start=\"").append(XMLTV.format(Instant.ofEpochSecond(p.debut())))
                    .append("\" stop=\"").append(XMLTV.format(Instant.ofEpochSecond(p.fin())))
                    .append("\" channel=\"").append(xml(str(c, "epg_channel_id"))).append("\"><title lang=\"fr\">")
                    .append(xml(p.titre())).append("</title><desc lang=\"fr\">").append(xml(p.description()))
                    .append("</desc></programme>\n");
            }
        }
        return x.append("</tv>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Programmes en cours et à venir ; titres et descriptions en base64, comme sur un panneau. */
    private JsonObject epgCourt(String id, int limite) {
        JsonArray r = new JsonArray();
        JsonObject c = trouver(liste("live"), "stream_id", id);
        long maintenant = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getEncoder();
        for (Programme p : c == null ? List.<Programme>of() : programmes(c)) {
            if (p.fin() <= maintenant || r.size() >= limite) continue;
            r.add(objet("id", id + "-" + p.debut(), "epg_id", id, "channel_id", str(c, "epg_channel_id"), "lang", "fr",
                "title", b64.encodeToString(p.titre().getBytes(UTF_8)),
                "description", b64.encodeToString(p.description().getBytes(UTF_8)),
                "start", EPG.format(Instant.ofEpochSecond(p.debut())), "end", EPG.format(Instant.ofEpochSecond(p.fin())),
                "start_timestamp", String.valueOf(p.debut()), "stop_timestamp", String.valueOf(p.fin())));
        }
        return objet("epg_listings", r);
    }

    // ---------- get.php ----------

    private void m3u(HttpExchange ex, Map<String, String> q, JsonObject c) throws IOException {
        String acces = str(c, "username") + "/" + str(c, "password") + "/";
        // The type parameter that real panels read (such as m3u_plus) is ignored; only output
        // matters, and it only switches live entries between .ts and .m3u8, films and episodes
        // keeping their container_extension.
        String sortie = q.getOrDefault("output", "ts");
        String extLive = sortie.equals("m3u8") || sortie.equals("hls") ? "m3u8" : "ts";
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        for (JsonObject s : liste("live")) {
            entree(m, str(s, "epg_channel_id"), str(s, "name"), nomCategorie("live", s),
                base + "/live/" + acces + str(s, "stream_id") + "." + extLive);
        }
        for (JsonObject s : liste("films")) {
            entree(m, "", str(s, "name"), nomCategorie("vod", s),
                base + "/movie/" + acces + str(s, "stream_id") + "." + str(s, "container_extension"));
        }
        for (JsonObject s : liste("series")) {
            for (JsonObject ep : episodes(s)) {
                String nom = String.format("%s S%02d E%02d", str(s, "name"), nombre(ep, "season"), nombre(ep, "episode_num"));
                entree(m, "", nom, nomCategorie("series", s),
                    base + "/series/" + acces + str(ep, "id") + "." + str(ep, "container_extension"));
            }
        }
        // ETag stable : une liste inchangée répond 304 à If-None-Match.
        byte[] contenu = m.toString().getBytes(UTF_8);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(contenu)) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        int code = etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
        envoyer(ex, code, "audio/x-mpegurl; charset=utf-8", contenu);
    }

    private static void entree(StringBuilder m, String tvgId, String nom, String groupe, String url) {
        m.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(nom)
            .append("\" tvg-logo=\"\" group-title=\"").append(groupe).append("\",").append(nom).append('\n')
            .append(url).append('\n');
    }

    // ---------- flux : /live|movie|series/u/p/ID.ext, /timeshift/u/p/minutes/date/ID.ts ----------

    private void flux(HttpExchange ex, String[] s) throws IOException {
        if (s.length < 5) throw new Refus(404, "inconnu");
        JsonObject c = verifier(compte(s[2], s[3]));
        // active_cons is read from the account data and nothing here raises it while a stream is
        // open, so the limit only trips when the data already sets it at or above max_connections,
        // whereas a real panel counts the connections actually open.
        if (nombre(c, "active_cons") >= nombre(c, "max_connections")) throw new Refus(403, "nombre maximal de connexions atteint");
        // For /timeshift/ the duration and start segments are never read: only the ID in the last
        // segment is used, and a one-hour stream is served whatever window was asked for.
        String fichier = s[s.length - 1];
        String id = fichier.split("\\.")[0];
        JsonObject chaine = trouver(liste("live"), "stream_id", id);
        JsonObject film = trouver(liste("films"), "stream_id", id);
        JsonObject episode = liste("series").stream().flatMap(x -> episodes(x).stream())
            .filter(ep -> str(ep, "id").equals(id)).findFirst().orElse(null);
        boolean existe = switch (s[1]) {
            case "live" -> chaine != null;
            case "timeshift" -> chaine != null && nombre(chaine, "tv_archive") > 0;
            case "movie" -> film != null;
            case "series" -> episode != null;
            default -> false;
        };
        if (!existe) throw new Refus(404, "flux inconnu");
        // Film ou épisode : sa durée au catalogue (45 min sans) ; direct et rattrapage : une heure.
        long secondes = switch (s[1]) {
            case "movie" -> duree(str(film.getAsJsonObject("info"), "duration"));
            case "series" -> duree(str(episode, "duration"));
            default -> 3_600;
        };
        // No media is served: a .m3u8 request gets a one-segment playlist pointing at ID.ts, and
        // any other extension, .ts, .mp4 or .mkv alike, gets silent audio/wav of the chosen
        // length, where a real panel sends the actual video stream.
        if (fichier.endsWith(".m3u8")) {
            envoyer(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + secondes
                + "\n#EXTINF:" + secondes + ".0,\n" + id + ".ts\n#EXT-X-ENDLIST\n").getBytes(UTF_8));
        } else {
            silence(ex, secondes);
        }
    }

    /** "01:34:00" en secondes ; 45 min sans durée. */
    private static long duree(String hms) {
        if (hms == null || hms.isBlank()) return 2_700;
        long s = 0;
        for (String part : hms.split(":")) s = s * 60 + Long.parseLong(part.trim());
        return s;
    }

    /** WAV silencieux de [secondes] ; un en-tête Range reçoit 206 et sa tranche, ou 416 hors du fichier. */
    private static void silence(HttpExchange ex, long secondes) throws IOException {
        long total = 44 + secondes * FREQUENCE;
        byte[] entete = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(US_ASCII)).putInt((int) (total - 8)).put("WAVEfmt ".getBytes(US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(FREQUENCE).putInt(FREQUENCE)
            .putShort((short) 1).putShort((short) 8).put("data".getBytes(US_ASCII)).putInt((int) (total - 44)).array();
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long debut = 0;
        long fin = total - 1;
        String plage = ex.getRequestHeaders().getFirst("Range");
        Matcher m = plage == null ? null : PLAGE.matcher(plage.trim());
        boolean partiel = m != null && m.matches() && !(m.group(1) + m.group(2)).isEmpty();
        if (partiel) {
            if (m.group(1).isEmpty()) {
                debut = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                debut = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) fin = Math.min(fin, Long.parseLong(m.group(2)));
            }
            if (debut > fin) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + debut + "-" + fin + "/" + total);
        }
        boolean tete = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(partiel ? 206 : 200, tete ? -1 : fin - debut + 1);
        if (tete) return;
        byte[] bloc = new byte[64 * 1024];
        Arrays.fill(bloc, (byte) 0x80);
        try (OutputStream o = ex.getResponseBody()) {
            if (debut < 44) o.write(entete, (int) debut, (int) (Math.min(fin + 1, 44) - debut));
            for (long i = Math.max(debut, 44); i <= fin; i += bloc.length) o.write(bloc, 0, (int) Math.min(bloc.length, fin - i + 1));
        }
    }
}
