// Serveur local de substitution (stubs/server) : tient lieu du backend de l'appli (auth/v1, rest/v1,
// functions/v1, storage/v1 aux chemins que déclare SupabaseService). Ce n'est pas le vrai backend :
// la connexion est un simple contrôle des comptes de data/comptes.json, les données restent en
// mémoire, et check-license refuse toujours (licence expirée, pas d'essai).
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class BackendSupabase extends Service {
    private static final int LIMITE_APPAREILS = 5;
    private static final String[] CHAMPS_PLAYLIST = {"name", "type", "url", "username", "password"};
    private static final String[] CHAMPS_PROFIL = {"name", "avatar_key", "color", "pin", "playlist_ids"};

    private final String base;
    private final JsonArray utilisateurs;
    private final Map<String, JsonObject> appareils = new LinkedHashMap<>();
    private final List<JsonObject> playlists;
    private final List<JsonObject> profils;
    private final JsonObject miseAJour;
    private final Map<String, String> jetons = new HashMap<>();
    private final Map<String, String> jetonsRafraichissement = new HashMap<>();
    private final Map<String, JsonObject> appairages = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> positions = new HashMap<>();
    private final JsonArray installations = new JsonArray();
    private final SecureRandom hasard = new SecureRandom();
    private long horloge;

    BackendSupabase(String base, JsonObject donnees) {
        this.base = base;
        utilisateurs = donnees.getAsJsonArray("utilisateurs");
        objets(donnees.getAsJsonArray("appareils")).forEach(a -> appareils.put(str(a, "mac_address"), a));
        playlists = objets(donnees.getAsJsonArray("playlists"));
        profils = objets(donnees.getAsJsonArray("profils"));
        miseAJour = donnees.getAsJsonObject("mise_a_jour");
    }

    @Override
    synchronized void traiter(HttpExchange ex) throws IOException {
        String chemin = ex.getRequestURI().getPath();
        Map<String, String> q = requete(ex);
        // Only Authorization is read; the apikey header Supabase requires on each request is
        // ignored, and any service other than storage, auth or rest is handled as a function.
        String autorisation = ex.getRequestHeaders().getFirst("Authorization");
        String uid = autorisation == null ? null : jetons.get(autorisation.replaceFirst("^Bearer ", ""));
        String[] morceaux = chemin.split("/", 4); // "", service, "v1", route
        String route = morceaux.length > 3 ? morceaux[3] : "";
        switch (morceaux[1]) {
            case "storage" -> {
                // Only public object downloads exist here, read as resource files under storage/,
                // whereas Supabase Storage also offers uploads, signed URLs and authenticated
                // object access.
                byte[] f = ressource("storage/" + route.replaceFirst("^object/public/", ""));
                if (f == null) throw new Refus(404, "not_found");
                envoyer(ex, 200, "application/octet-stream", f);
            }
            case "auth" -> json(ex, 200, auth(route, q, corps(ex), uid));
            case "rest" -> rest(ex, route, q, corps(ex), uid);
            default -> json(ex, 200, fonction(route, q, corps(ex), uid));
        }
    }

    private static String exiger(String uid) {
        if (uid == null) throw new Refus(401, "invalid_token");
        return uid;
    }

    // ---------- auth/v1 ----------

    private JsonElement auth(String route, Map<String, String> q, JsonObject b, String uid) {
        switch (route) {
            case "signup" -> {
                if (utilisateurParEmail(str(b, "email")) != null || str(b, "password") == null) throw new Refus(422, "User already registered");
                JsonObject u = objet("id", UUID.randomUUID().toString(), "email", str(b, "email"), "password", str(b, "password"));
                utilisateurs.add(u);
                return session(u);
            }
            case "token" -> {
                JsonObject u = switch (q.getOrDefault("grant_type", "")) {
                    case "password" -> {
                        JsonObject t = utilisateurParEmail(str(b, "email"));
                        yield t != null && Objects.equals(str(t, "password"), str(b, "password")) ? t : null;
                    }
                    // Pas de fournisseur d'identité ici : le jeton doit nommer l'e-mail d'un compte connu.
                    case "id_token" -> utilisateurParEmail(str(b, "id_token"));
                    case "refresh_token" -> utilisateurParId(jetonsRafraichissement.remove(String.valueOf(str(b, "refresh_token"))));
                    default -> null;
                };
                if (u == null) throw new Refus(400, "invalid_grant");
                return session(u);
            }
            case "recover" -> {
                return new JsonObject();
            }
            case "user" -> {
                return vueUtilisateur(utilisateurParId(exiger(uid)));
            }
            default -> throw new Refus(404, "not_found");
        }
    }

    private JsonObject utilisateurParEmail(String email) {
        return objets(utilisateurs).stream().filter(u -> str(u, "email").equalsIgnoreCase(String.valueOf(email))).findFirst().orElse(null);
    }

    private JsonObject utilisateurParId(String id) {
        return objets(utilisateurs).stream().filter(u -> str(u, "id").equals(id)).findFirst().orElse(null);
    }

    private static JsonObject vueUtilisateur(JsonObject u) {
        // Only id and email are returned, whereas Supabase user objects also carry aud, role,
        // metadata and timestamps.
        return objet("id", str(u, "id"), "email", str(u, "email"));
    }

    /**
     * Tokens are random UUIDs rather than signed JWTs, so a client decoding the access token finds
     * no claims, and they never expire here despite expires_in 3600.
     */
    private JsonObject session(JsonObject u) {
        String acces = UUID.randomUUID().toString();
        String rafraichissement = UUID.randomUUID().toString();
        jetons.put(acces, str(u, "id"));
        jetonsRafraichissement.put(rafraichissement, str(u, "id"));
        return objet("access_token", acces, "refresh_token", rafraichissement, "token_type", "bearer",
            "expires_in", 3600, "user", vueUtilisateur(u));
    }

    // ---------- rest/v1 (filtres PostgREST "eq.valeur") ----------

    private void rest(HttpExchange ex, String table, Map<String, String> q, JsonObject b, String uid) throws IOException {
        switch (table) {
            case "playlists" -> {
                exiger(uid);
                // Only an eq. filter on id is understood; other PostgREST operators, select and
                // the Prefer header are ignored, so a POST never returns the inserted row even
                // with return=representation.
                String id = q.getOrDefault("id", "").replaceFirst("^eq\\.", "");
                switch (ex.getRequestMethod()) {
                    case "POST" -> playlists.add(copier(b, objet("id", UUID.randomUUID().toString(), "user_id", uid), CHAMPS_PLAYLIST));
                    case "PATCH" -> playlists.stream().filter(p -> id.equals(str(p, "id")) && uid.equals(str(p, "user_id")))
                        .forEach(p -> copier(b, p, CHAMPS_PLAYLIST));
                    case "DELETE" -> playlists.removeIf(p -> id.equals(str(p, "id")) && uid.equals(str(p, "user_id")));
                    default -> throw new Refus(405, "method_not_allowed");
                }
                envoyer(ex, ex.getRequestMethod().equals("POST") ? 201 : 204, "application/json", new byte[0]);
            }
            case "devices" -> {
                JsonArray r = new JsonArray();
                // Only eq. on mac_address is read, so at most one row comes back, with fixed
                // columns whatever select asks for, unlike PostgREST.
                JsonObject a = appareils.get(q.getOrDefault("mac_address", "").replaceFirst("^eq\\.", ""));
                if (a != null) r.add(objet("mac_address", str(a, "mac_address"), "status", str(a, "status"), "user_id", str(a, "user_id")));
                json(ex, 200, r);
            }
            case "rpc/record_install_source" -> {
                installations.add(b);
                json(ex, 200, new JsonPrimitive(true));
            }
            default -> throw new Refus(404, "not_found");
        }
    }

    private static JsonObject copier(JsonObject de, JsonObject vers, String[] champs) {
        for (String c : champs) if (de.has(c)) vers.add(c, de.get(c));
        return vers;
    }

    // ---------- functions/v1 ----------

    private JsonObject fonction(String nom, Map<String, String> q, JsonObject b, String uid) {
        switch (nom) {
            case "check-license" -> {
                // Toujours un refus, quelle que soit la demande : licence expirée, sans essai.
                return objet("valid", false, "status", "expired", "is_trial", false, "days_remaining", 0,
                    "proprietaire_licence", "aucune", "perd_la_licence_si_retire_du_compte", false, "message", "Licence expirée");
            }
            case "check-update" -> {
                long version = nombre(b, "version_code");
                boolean disponible = version < nombre(miseAJour, "version_code");
                return objet("update_available", disponible, "must_update", version < nombre(miseAJour, "version_min"),
                    "download_url", disponible ? base.replaceFirst("^http:", "https:") + "/storage/v1/object/public/" + str(miseAJour, "fichier") : null,
                    "release_notes", str(miseAJour, "notes"));
            }
            case "register-device" -> {
                return enregistrer(b);
            }
            case "list-account-devices" -> {
                String compte = exiger(uid);
                JsonArray r = new JsonArray();
                appareils.values().stream().filter(a -> compte.equals(str(a, "user_id")))
                    .forEach(a -> r.add(objet("mac_address", str(a, "mac_address"), "status", str(a, "status"))));
                return objet("devices", r);
            }
            case "pair-confirm" -> {
                // Côté téléphone ou site : le compte connecté valide le code affiché par la TV.
                JsonObject a = appairages.get(str(b, "code") != null ? str(b, "code") : q.get("code"));
                exiger(uid);
                if (a == null || nombre(a, "expire") < System.currentTimeMillis()) throw new Refus(404, "code_invalide");
                lier(appareils.get(str(a, "mac_address")), uid);
                a.addProperty("user_id", uid);
                return objet("success", true);
            }
            default -> { }
        }
        JsonObject app = appareils.get(String.valueOf(str(b, "mac_address")));
        if (app == null || !str(app, "device_key").equals(str(b, "device_key"))) throw new Refus(401, "device_auth");
        switch (nom) {
            case "get-device-playlists" -> {
                return objet("device_status", str(app, "status"), "playlists", visibles(playlists, app));
            }
            case "get-device-profiles" -> {
                return objet("profiles", visibles(profils, app));
            }
            case "add-playlist" -> {
                if (str(b, "name") == null || str(b, "url") == null) throw new Refus(400, "missing_fields");
                JsonObject p = copier(b, nouvelObjet(app, null), CHAMPS_PLAYLIST);
                playlists.add(p);
                return objet("success", true, "playlist", p);
            }
            case "update-playlist" -> copier(b, visible(playlists, str(b, "playlist_id"), app), CHAMPS_PLAYLIST);
            case "delete-playlist" -> playlists.remove(visible(playlists, str(b, "playlist_id"), app));
            case "assign-playlist-profile" -> {
                JsonElement id = visible(playlists, str(b, "playlist_id"), app).get("id");
                JsonObject pr = visible(profils, str(b, "profile_id"), app);
                JsonArray ids = tableau(pr, "playlist_ids");
                if (!ids.contains(id)) ids.add(id);
                pr.add("playlist_ids", ids);
            }
            case "save-profile" -> {
                JsonObject demande = b.has("profile") && b.get("profile").isJsonObject() ? b.getAsJsonObject("profile") : new JsonObject();
                if (str(demande, "name") == null || str(demande, "name").isBlank()) throw new Refus(400, "missing_fields");
                JsonObject pr = profils.stream().filter(o -> Objects.equals(str(o, "id"), str(demande, "id")) && estVisible(o, app))
                    .findFirst().orElse(null);
                if (pr == null) profils.add(pr = nouvelObjet(app, str(demande, "id")));
                return objet("success", true, "profile", copier(demande, pr, CHAMPS_PROFIL));
            }
            case "delete-profile" -> profils.remove(visible(profils, str(b, "profile_id"), app));
            case "claim-profiles" -> {
                // Les profils créés sur l'appareil avant tout compte passent au compte de l'appareil.
                String compte = str(app, "user_id");
                if (compte == null) throw new Refus(403, "no_account");
                int n = 0;
                for (JsonObject pr : profils) {
                    if (str(pr, "user_id") == null && str(app, "mac_address").equals(str(pr, "mac_address"))) {
                        pr.addProperty("user_id", compte);
                        n++;
                    }
                }
                return objet("success", true, "claimed", n);
            }
            case "link-device" -> lier(app, exiger(uid));
            case "pair-start" -> {
                String code = String.format("%06d", hasard.nextInt(1_000_000));
                appairages.put(code, objet("mac_address", str(app, "mac_address"), "expire", System.currentTimeMillis() + 600_000L));
                return objet("code", code, "pair_url", base + "/functions/v1/pair-confirm?code=" + code, "expires_in", 600);
            }
            case "pair-status" -> {
                String code = String.valueOf(str(b, "code"));
                JsonObject a = appairages.get(code);
                if (a == null || !str(app, "mac_address").equals(str(a, "mac_address"))) throw new Refus(404, "code_invalide");
                if (str(a, "user_id") != null) {
                    appairages.remove(code);
                    return objet("status", "linked", "session", session(utilisateurParId(str(a, "user_id"))));
                }
                if (nombre(a, "expire") >= System.currentTimeMillis()) return objet("status", "pending");
                appairages.remove(code);
                return objet("status", "expired");
            }
            case "playback-sync" -> {
                return synchroLecture(app, b);
            }
            default -> throw new Refus(404, "function_not_found");
        }
        return objet("success", true);
    }

    private JsonObject enregistrer(JsonObject b) {
        String mac = str(b, "mac_address");
        if (mac == null || mac.isBlank()) throw new Refus(400, "missing_mac_address");
        JsonObject a = appareils.get(mac);
        if (a != null && !str(a, "device_key").equals(str(b, "device_key"))) throw new Refus(403, "device_key");
        if (a == null) {
            String cle = str(b, "device_key") != null ? str(b, "device_key") : UUID.randomUUID().toString().replace("-", "");
            // Aucune période d'essai : un nouvel appareil est d'emblée sans licence.
            a = objet("mac_address", mac, "device_key", cle, "status", "expired");
            appareils.put(mac, a);
        }
        return objet("success", true, "device", objet("mac_address", mac, "device_key", str(a, "device_key"), "status", str(a, "status")));
    }

    /** Rattache l'appareil au compte, sauf s'il en a été retiré ou si le compte est plein. */
    private void lier(JsonObject app, String uid) {
        JsonObject u = utilisateurParId(uid);
        if (app == null || u == null) throw new Refus(404, "not_found");
        if (tableau(u, "retires").contains(app.get("mac_address"))) throw new Refus(403, "removed_by_owner");
        if (uid.equals(str(app, "user_id"))) return;
        if (appareils.values().stream().filter(a -> uid.equals(str(a, "user_id"))).count() >= LIMITE_APPAREILS) {
            throw new Refus(403, "device_limit");
        }
        app.addProperty("user_id", uid);
    }

    private JsonObject nouvelObjet(JsonObject app, String id) {
        return objet("id", id != null ? id : UUID.randomUUID().toString(), "mac_address", str(app, "mac_address"), "user_id", str(app, "user_id"));
    }

    /** Un objet est visible de l'appareil qui l'a créé et de tout appareil du même compte. */
    private static boolean estVisible(JsonObject o, JsonObject app) {
        String compte = str(app, "user_id");
        return str(app, "mac_address").equals(str(o, "mac_address")) || (compte != null && compte.equals(str(o, "user_id")));
    }

    private static JsonArray visibles(List<JsonObject> liste, JsonObject app) {
        JsonArray r = new JsonArray();
        liste.stream().filter(o -> estVisible(o, app)).forEach(r::add);
        return r;
    }

    private static JsonObject visible(List<JsonObject> liste, String id, JsonObject app) {
        return liste.stream().filter(o -> str(o, "id").equals(id) && estVisible(o, app)).findFirst()
            .orElseThrow(() -> new Refus(404, "not_found"));
    }

    // ---------- playback-sync ----------

    private long tic() {
        horloge = Math.max(System.currentTimeMillis(), horloge + 1);
        return horloge;
    }

    /** Positions de lecture par compte et profil ; le curseur est l'heure de réception côté serveur. */
    private JsonObject synchroLecture(JsonObject app, JsonObject b) {
        String compte = str(app, "user_id");
        if (compte == null) return objet("enabled", false);
        Map<String, JsonObject> m = positions.computeIfAbsent(compte + "|" + str(b, "profile_id"), k -> new LinkedHashMap<>());
        switch (String.valueOf(str(b, "action"))) {
            case "push" -> {
                // La position la plus récente (updated_ms) l'emporte.
                for (JsonObject x : objets(tableau(b, "entries"))) {
                    String cle = str(x, "content_key") + "|" + str(x, "episode_id");
                    if (!m.containsKey(cle) || nombre(m.get(cle), "updated_ms") < nombre(x, "updated_ms")) {
                        x.addProperty("recu", tic());
                        m.put(cle, x);
                    }
                }
            }
            case "clear" -> {
                long t = b.has("updated_ms") ? nombre(b, "updated_ms") : System.currentTimeMillis();
                for (JsonObject x : m.values()) {
                    if (nombre(x, "updated_ms") > t) continue;
                    x.addProperty("deleted", true);
                    x.addProperty("updated_ms", t);
                    x.addProperty("recu", tic());
                }
            }
            case "pull" -> {
                JsonArray r = new JsonArray();
                for (JsonObject x : m.values()) {
                    if (nombre(x, "recu") <= nombre(b, "since")) continue;
                    JsonObject copie = x.deepCopy();
                    copie.remove("recu");
                    r.add(copie);
                }
                return objet("enabled", true, "entries", r, "cursor", horloge);
            }
            default -> throw new Refus(400, "action");
        }
        return objet("enabled", true, "cursor", horloge);
    }
}
