// Serveur local de substitution (stubs/server) : tient lieu du flux de calendrier sportif
// (sports.json, format compact de SportsFichier). Ce n'est pas le vrai flux : les matchs sont
// ceux que la grille des chaînes de sport du catalogue diffuse, d'aujourd'hui à demain, plus une
// séance de F1 au-delà de la fenêtre du guide.
package com.jalranor.powtv_mobile.stub.serveur;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FluxSports extends Service {
    /** « Compétition : Domicile - Extérieur » dans un titre de la grille. */
    private static final Pattern MATCH = Pattern.compile("^(.+?) : (.+?) - (.+)$");

    private final JsonObject catalogue;

    FluxSports(JsonObject catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    void traiter(HttpExchange ex) throws IOException {
        Map<String, String> competitions = new LinkedHashMap<>();
        Map<String, Long> equipes = new LinkedHashMap<>();
        JsonObject t = new JsonObject();
        JsonArray m = new JsonArray();
        long heure = System.currentTimeMillis() / 3_600_000L;
        for (JsonObject cat : objets(catalogue.getAsJsonObject("categories").getAsJsonArray("live"))) {
            JsonArray grille = cat.getAsJsonArray("grille");
            for (JsonObject chaine : objets(catalogue.getAsJsonArray("live"))) {
                if (!str(chaine, "category_id").equals(str(cat, "category_id"))) continue;
                // Même calcul que la grille du guide (PanneauXtream.programmes).
                for (long h = heure - 6; h < heure + 24; h++) {
                    String titre = grille.get((int) Math.floorMod(h + nombre(chaine, "stream_id"), grille.size())).getAsString();
                    Matcher x = MATCH.matcher(titre);
                    if (!x.matches()) continue;
                    String tag = x.group(1).replaceAll("[^A-Z]", "");
                    competitions.put(tag, x.group(1));
                    long dom = equipe(equipes, t, x.group(2));
                    long ext = equipe(equipes, t, x.group(3));
                    m.add(objet("i", h, "c", tag, "s", h * 3600, "h", dom, "a", ext));
                }
            }
        }
        competitions.put("F1", "Formule 1");
        JsonArray f = new JsonArray();
        f.add(objet("i", "gp-" + (heure + 30), "s", (heure + 30) * 3600, "q", "R", "n", "Grand Prix des Falaises"));
        JsonObject c = new JsonObject();
        competitions.forEach(c::addProperty);
        json(ex, 200, objet("v", 1, "g", System.currentTimeMillis() / 1000, "c", c, "t", t, "m", m, "f", f));
    }

    private static long equipe(Map<String, Long> ids, JsonObject t, String nom) {
        return ids.computeIfAbsent(nom, n -> {
            long id = ids.size() + 1;
            t.add(String.valueOf(id), objet("n", n));
            return id;
        });
    }
}
