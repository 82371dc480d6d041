// Serveur local de substitution (stubs/server) : un seul programme qui tient lieu, sur 127.0.0.1
// seulement, des serveurs extérieurs que l'appli appelle, chacun à ses propres chemins, pour
// qu'un seul réglage d'URL de base pointe tous les services ici. Ce n'est aucun des vrais services.
package com.jalranor.powtv_mobile.stub.serveur;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServeurLocal {
    private HttpServer serveur;
    private ExecutorService fils;

    /** Démarre sur 127.0.0.1:port (0 = port libre) et renvoie l'URL de base, "http://127.0.0.1:PORT/". */
    public synchronized String start(int port) throws IOException {
        if (serveur != null) throw new IllegalStateException("déjà démarré");
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + serveur.getAddress().getPort();
        // Un gestionnaire par service, monté sur les chemins du vrai service.
        monter(new PanneauXtream(base, Service.donnees("catalogue.json", base), Service.donnees("comptes.json", base).getAsJsonArray("xtream")),
            "/player_api.php", "/get.php", "/xmltv.php", "/live/", "/movie/", "/series/", "/timeshift/");
        monter(new BackendSupabase(base, Service.donnees("comptes.json", base)),
            "/auth/v1/", "/rest/v1/", "/functions/v1/", "/storage/v1/");
        monter(new OpenSubtitles(base, Service.donnees("soustitres/index.json", base)), "/api/v1/");
        monter(new FluxSports(Service.donnees("catalogue.json", base)), "/sports.json");
        monter(new ApiTrakt(base), "/oauth/", "/users/", "/sync/", "/scrobble/");
        monter(new MetadonneesTmdb(Service.donnees("tmdb.json", base)), "/3/", "/t/p/");
        fils = Executors.newCachedThreadPool();
        serveur.setExecutor(fils);
        serveur.start();
        return base + "/";
    }

    private void monter(HttpHandler service, String... chemins) {
        for (String chemin : chemins) serveur.createContext(chemin, service);
    }

    public synchronized void stop() {
        if (serveur == null) return;
        serveur.stop(0);
        fils.shutdownNow();
        serveur = null;
    }

    /** java ... ServeurLocal [port] : port 0 ou absent = port libre ; l'URL de base est affichée. */
    public static void main(String[] args) throws IOException {
        String url = new ServeurLocal().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Serveur local de substitution : " + url);
    }
}
