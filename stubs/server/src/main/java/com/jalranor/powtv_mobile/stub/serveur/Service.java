// Serveur local de substitution (stubs/server) : base commune des services simulés.
// Ce n'est aucun des vrais services ; il ne répond que sur 127.0.0.1.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Un service simulé : un gestionnaire HTTP, des outils JSON et l'accès aux fichiers de data/. */
abstract class Service implements HttpHandler {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Réponse d'erreur {"error": message}, levée d'où que ce soit dans un service. */
    static final class Refus extends RuntimeException {
        final int code;

        Refus(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    abstract void traiter(HttpExchange ex) throws IOException;

    @Override
    public final void handle(HttpExchange ex) throws IOException {
        try {
            traiter(ex);
        } catch (Refus r) {
            erreur(ex, r.code, r.getMessage());
        } catch (RuntimeException e) {
            try { erreur(ex, 500, String.valueOf(e)); } catch (IOException | RuntimeException ignore) { }
        } finally {
            ex.close();
        }
    }

    static Map<String, String> requete(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String brut = ex.getRequestURI().getRawQuery();
        if (brut == null) return q;
        for (String paire : brut.split("&")) {
            int i = paire.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(paire.substring(0, i), UTF_8), URLDecoder.decode(paire.substring(i + 1), UTF_8));
        }
        return q;
    }

    static JsonObject corps(HttpExchange ex) throws IOException {
        String texte = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (texte.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(texte);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static void envoyer(HttpExchange ex, int code, String type, byte[] contenu) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean vide = contenu.length == 0 || code == 204 || code == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, vide ? -1 : contenu.length);
        if (!vide) try (OutputStream o = ex.getResponseBody()) { o.write(contenu); }
    }

    static void json(HttpExchange ex, int code, JsonElement e) throws IOException {
        envoyer(ex, code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(UTF_8));
    }

    static void erreur(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, objet("error", message));
    }

    /** Objet JSON à partir de paires clé, valeur (les valeurs null sont omises à l'envoi). */
    static JsonObject objet(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String cle) {
        JsonElement e = o == null ? null : o.get(cle);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long nombre(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }

    static List<JsonObject> objets(JsonArray a) {
        List<JsonObject> r = new ArrayList<>();
        a.forEach(e -> r.add(e.getAsJsonObject()));
        return r;
    }

    static JsonArray tableau(JsonObject o, String cle) {
        JsonElement e = o.get(cle);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Fichier livré sous data/ (ressource du module), ou null. */
    static byte[] ressource(String chemin) {
        if (chemin.contains("..")) return null;
        try (InputStream in = Service.class.getResourceAsStream("/data/" + chemin)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Fichier JSON de data/, où {base} devient l'URL du serveur. */
    static JsonObject donnees(String nom, String base) {
        return JsonParser.parseString(new String(ressource(nom), UTF_8).replace("{base}", base)).getAsJsonObject();
    }
}
