// Stand-in for the Bitar annonces API (the real server can't be had here). It serves the files of
// a folder as they are: GET <base>produits.json answers the folder's produits.json,
// GET <base>photo/<name>/ its file <name>, anything else 404. The base is /bitar/.
// Start, no build: java stubs/ServeurAnnonces.java stubs/annonces 8080   (port 0: any free port)
// It prints its base URL once it listens, on 127.0.0.1 only.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServeurAnnonces {
    public static void main(String[] args) throws Exception {
        Path dossier = Path.of(args[0]);
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        serveur.createContext("/bitar/", echange -> {
            String chemin = echange.getRequestURI().getPath().substring("/bitar/".length());
            String nom = chemin.equals("produits.json") ? chemin
                    : chemin.matches("photo/[^/]+/") ? chemin.substring(6, chemin.length() - 1) : null;
            Path fichier = nom == null ? null : dossier.resolve(nom);
            byte[] corps = "GET".equals(echange.getRequestMethod()) && fichier != null && Files.isRegularFile(fichier)
                    ? Files.readAllBytes(fichier) : null;
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            if (corps != null) {
                echange.getResponseBody().write(corps);
            }
            echange.close();
        });
        serveur.start();
        System.out.println("http://127.0.0.1:" + serveur.getAddress().getPort() + "/bitar/");
    }
}
