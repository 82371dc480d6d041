// Serveur local de substitution (stubs/server) : tient lieu de l'API de sous-titres (api/v1 :
// login, subtitles, download) sur quelques fichiers .srt livrés dans data/soustitres. Ce n'est pas
// le vrai service : la connexion est un simple contrôle des comptes de data/soustitres/index.json.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class OpenSubtitles extends Service {
    private final String base;
    private final JsonObject index;
    private final Map<String, JsonObject> sessions = new HashMap<>();

    OpenSubtitles(String base, JsonObject index) {
        this.base = base;
        this.index = index;
    }

    @Override
    synchronized void traiter(HttpExchange ex) throws IOException {
        // Unlike the real OpenSubtitles API, which requires an Api-Key header on each request,
        // this stub never reads that header and answers any caller.
        String route = ex.getRequestURI().getPath().substring("/api/v1/".length());
        if (route.equals("login")) {
            JsonObject b = corps(ex);
            JsonObject compte = objets(index.getAsJsonArray("comptes")).stream()
                .filter(c -> str(c, "username").equals(str(b, "username")) && str(c, "password").equals(str(b, "password")))
                .findFirst().orElseThrow(() -> new Refus(401, "Invalid username/password"));
            String jeton = UUID.randomUUID().toString();
            sessions.put(jeton, compte);
            json(ex, 200, objet("token", jeton, "status", 200, "user", utilisateur(compte)));
        } else if (route.equals("subtitles")) {
            Map<String, String> q = requete(ex);
            String requeteTitre = plier(q.getOrDefault("query", ""));
            String tmdb = q.get("tmdb_id");
            String langues = q.getOrDefault("languages", "");
            JsonArray data = new JsonArray();
            for (JsonObject f : objets(index.getAsJsonArray("fichiers"))) {
                boolean titreOk = tmdb != null ? tmdb.equals(str(f, "tmdb_id")) : !requeteTitre.isEmpty() && plier(str(f, "titre")).contains(requeteTitre);
                boolean langueOk = langues.isEmpty() || ("," + langues + ",").contains("," + str(f, "language") + ",");
                if (!titreOk || !langueOk) continue;
                JsonObject attributs = objet("language", str(f, "language"), "release", str(f, "release"),
                    "download_count", nombre(f, "download_count"), "hearing_impaired", f.get("hearing_impaired").getAsBoolean(),
                    "ai_translated", f.get("ai_translated").getAsBoolean());
                JsonArray fichiers = new JsonArray();
                fichiers.add(objet("file_id", nombre(f, "file_id"), "file_name", str(f, "fichier")));
                attributs.add("files", fichiers);
                data.add(objet("id", String.valueOf(nombre(f, "file_id")), "type", "subtitle", "attributes", attributs));
            }
            // All matches come back in one response with only total_count and data, and any page
            // parameter is ignored, whereas the real API splits search results into pages.
            json(ex, 200, objet("total_count", data.size(), "data", data));
        } else if (route.equals("download")) {
            String autorisation = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject compte = autorisation == null ? null : sessions.get(autorisation.replaceFirst("^Bearer ", ""));
            if (compte == null) throw new Refus(401, "You must be logged in");
            long id = nombre(corps(ex), "file_id");
            JsonObject f = fichier(id);
            long restants = nombre(compte, "allowed_downloads") - 1;
            if (restants < 0) throw new Refus(406, "Download limit reached");
            compte.addProperty("allowed_downloads", restants);
            json(ex, 200, objet("link", base + "/api/v1/fichiers/" + id, "file_name", str(f, "fichier"), "remaining", restants));
        } else if (route.startsWith("fichiers/")) {
            JsonObject f = fichier(Long.parseLong(route.substring("fichiers/".length())));
            envoyer(ex, 200, "application/x-subrip; charset=utf-8", ressource("soustitres/" + str(f, "fichier")));
        } else {
            throw new Refus(404, "unknown route " + route);
        }
    }

    private JsonObject fichier(long id) {
        return objets(index.getAsJsonArray("fichiers")).stream().filter(f -> nombre(f, "file_id") == id)
            .findFirst().orElseThrow(() -> new Refus(404, "file not found"));
    }

    private static JsonObject utilisateur(JsonObject c) {
        return objet("allowed_downloads", nombre(c, "allowed_downloads"), "level", str(c, "level"),
            "user_id", nombre(c, "user_id"), "vip", c.get("vip").getAsBoolean());
    }

    private static String plier(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "").toLowerCase().trim();
    }
}
