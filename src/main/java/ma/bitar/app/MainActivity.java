package ma.bitar.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Domaine "interne" : toute l'application (pages + assets + fiches annonces).
    private static final String HOTE_APP = "appassets.androidplatform.net";
    private static final String URL_APP = "https://appassets.androidplatform.net/assets/vet/index.html";

    // API Bitar : source des annonces, copiees sur le telephone puis
    // rafraichies au plus 1 fois par 24 h. La propriete bitar.annonces la remplace (essais).
    private static final String URL_ANNONCES = System.getProperty("bitar.annonces", "https://api.annonces.example/bitar/");
    /**
     * Only letters, digits, _ and -, at most 60 characters, then an image extension. This keeps
     * slashes and ".." out of the name, so a photo can only land inside dossierAnnonces. Names
     * like produits.json or *.tmp can never match.
     */
    private static final String NOM_PHOTO = "[A-Za-z0-9_-]{1,60}\\.(jpg|jpeg|png|webp)";
    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms.
     */
    private static final long DELAI_VERIFICATION_MS = 24L * 60 * 60 * 1000;

    private WebView webView;
    private WebViewAssetLoader chargeurAssets;
    private ValueCallback<Uri[]> rappelFichier;
    private ActivityResultLauncher<Intent> lanceurFichier;
    private Uri uriPhoto;
    private File dossierAnnonces;
    /**
     * Read on the UI thread and reset by the "annonces" thread, hence volatile.
     */
    private volatile boolean releveEnCours;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Conteneur racine : il porte la couleur d'application,
        // visible derriere les barres systeme.
        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(getColor(R.color.fond_app));
        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.fond_app));
        racine.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(racine);

        // Edge-to-edge : le contenu de la WebView ne passe jamais sous les barres
        // systeme ni sous le clavier : la racine retire ces zones en marge interne,
        // et fond_app remplit les bandes ainsi degagees.
        ViewCompat.setOnApplyWindowInsetsListener(racine, (vue, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            // Padding on the root shrinks the WebView by the bars and keyboard. Consuming the
            // insets stops them reaching the WebView again.
            vue.setPadding(s.left, s.top, s.right, s.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Reception du resultat du selecteur de fichier / de l'appareil photo.
        lanceurFichier = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                resultat -> {
                    if (rappelFichier == null) return;
                    Uri[] uris = null;
                    if (resultat.getResultCode() == RESULT_OK) {
                        Intent data = resultat.getData();
                        if (data != null && data.getData() != null) {
                            uris = new Uri[]{data.getData()};          // galerie / fichier
                        } else if (uriPhoto != null) {
                            uris = new Uri[]{uriPhoto};                // photo prise a l'appareil
                        }
                    }
                    // Each chooser call must be answered exactly once. null reports a cancel or
                    // failure.
                    rappelFichier.onReceiveValue(uris);
                    rappelFichier = null;
                });

        dossierAnnonces = new File(getFilesDir(), "annonces");
        dossierAnnonces.mkdirs();
        // dossierAnnonces must be set first; the loader for /annonces/ is built from it.
        configurerWebView();

        // Bouton retour : la page peut le traiter via window.__retour() ;
        // sinon l'application passe en arriere-plan.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                webView.evaluateJavascript(
                        "(window.__retour ? window.__retour() : false)",
                        resultat -> { if (!"true".equals(resultat)) moveTaskToBack(true); });
            }
        });

        if (savedInstanceState == null) {
            // On recreation the saved WebView history replaces a fresh load.
            webView.loadUrl(URL_APP);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        releverAnnonces();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void configurerWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);         // on n'expose aucun fichier du telephone a la page
        settings.setAllowContentAccess(true);       // les <input type="file"> doivent pouvoir lire les contenus choisis
        settings.setTextZoom(100);                  // taille du texte fixe, independante du reglage systeme

        // Sert les assets ET les annonces (fichiers ecrits sur le stockage interne)
        // depuis le domaine "interne" : les fiches s'ouvrent sans toucher au reseau.
        chargeurAssets = new WebViewAssetLoader.Builder()
                .setDomain(HOTE_APP)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/annonces/", new WebViewAssetLoader.InternalStoragePathHandler(this, dossierAnnonces))
                .build();

        webView.addJavascriptInterface(new PontAndroid(), "BitarAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returns null outside HOTE_APP's /assets/ and /annonces/, so other requests load
                // normally.
                return chargeurAssets.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (HOTE_APP.equals(url.getHost())) {
                    return false;                   // contenu interne : reste dans la WebView
                }
                if ("tel".equals(url.getScheme())) {
                    composer(url);                  // numeros de telephone
                } else if ("https".equals(url.getScheme()) && "vitrine.example".equals(url.getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException ignore) {
                        // Aucune application compatible : le lien est ignore.
                    }
                }
                // tel: goes to the dialer and https on vitrine.example to another app. Every other
                // external link is dropped.
                return true;                        // aucun lien externe ne s'ouvre dans la WebView
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // A pending callback is answered before being replaced, so the earlier input is
                // not left waiting.
                if (rappelFichier != null) {
                    rappelFichier.onReceiveValue(null);
                }
                rappelFichier = filePathCallback;

                Intent photo = creerIntentPhoto();
                Intent galerie = new Intent(Intent.ACTION_GET_CONTENT);
                galerie.addCategory(Intent.CATEGORY_OPENABLE);
                galerie.setType("image/*");

                Intent choix;
                // The page asked for capture, so the camera opens directly.
                if (params.isCaptureEnabled() && photo != null) {
                    choix = photo;
                } else {
                    choix = Intent.createChooser(galerie, "Photo");
                    if (photo != null) {
                        choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo});
                    }
                }
                try {
                    lanceurFichier.launch(choix);
                } catch (ActivityNotFoundException e) {
                    try {
                        // The fallback chooser offers no camera, so a result without data must not
                        // be taken for a photo.
                        uriPhoto = null;
                        lanceurFichier.launch(Intent.createChooser(galerie, "Photo"));
                    } catch (ActivityNotFoundException e2) {
                        rappelFichier.onReceiveValue(null);
                        rappelFichier = null;
                        return true;                // deja repondu : la WebView ne repond pas une seconde fois
                    }
                }
                return true;
            }
        });
    }

    /** Pont natif expose a la page (window.BitarAndroid). */
    private class PontAndroid {

        /** Ouvre l'application d'appel du telephone (le numero n'est jamais appele sans action). */
        @JavascriptInterface
        public void appeler(String numero) {
            // Bridge methods run off the UI thread. Uri.encode keeps characters such as # or ?
            // inside the number instead of splitting the URI.
            runOnUiThread(() -> composer(Uri.parse("tel:" + Uri.encode(numero))));
        }

        @JavascriptInterface
        public String version() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "?";
            }
        }
    }

    /**
     * Synchronise les annonces avec le serveur Bitar, au plus une fois par 24 h,
     * en tache de fond : la vitrine reste servie avec les fiches en place si le
     * telephone est hors ligne. Quand le catalogue a change, la page recoit le
     * signal window.__annonces().
     */
    private void releverAnnonces() {
        SharedPreferences prefs = getSharedPreferences("annonces", MODE_PRIVATE);
        long age = System.currentTimeMillis() - prefs.getLong("verifie", 0L);
        // && binds tighter than ||, so this reads "already running, or checked less than 24 h
        // ago". A negative age (stored time ahead of the clock) falls through and syncs again. The
        // default 0 makes the first launch always sync.
        if (releveEnCours || age >= 0 && age < DELAI_VERIFICATION_MS) {
            return;                                 // releve en cours ou faite il y a moins de 24 h
        }
        releveEnCours = true;
        new Thread(() -> {
            try {
                byte[] produits = telecharger(URL_ANNONCES + "produits.json", 200_000);
                JSONObject catalogue = new JSONObject(new String(produits, StandardCharsets.UTF_8))
                        .getJSONObject("produits");

                // Photos manquantes : telechargement une par une, noms verifies au prealable.
                Set<String> attendus = new HashSet<>();
                attendus.add("produits.json");
                Iterator<String> ids = catalogue.keys();
                while (ids.hasNext()) {
                    String photo = catalogue.getJSONObject(ids.next()).optString("photo", "");
                    if (!photo.matches(NOM_PHOTO)) {
                        continue;                   // nom suspect : photo ignoree
                    }
                    attendus.add(photo);
                    File f = new File(dossierAnnonces, photo);
                    if (!f.exists()) {
                        // Photos are fetched before the catalogue is written. One failed photo
                        // throws and aborts the run, so the saved catalogue never names a photo
                        // that is absent.
                        enregistrer(f, telecharger(URL_ANNONCES + "photo/" + photo + "/", 600_000));
                    }
                }

                // Inscription seulement si le contenu a change.
                File catalogueLocal = new File(dossierAnnonces, "produits.json");
                // Byte comparison means an unchanged catalogue is neither rewritten nor signalled
                // to the page.
                boolean changement = !catalogueLocal.exists()
                        || !Arrays.equals(lireFichier(catalogueLocal), produits);
                if (changement) {
                    enregistrer(catalogueLocal, produits);
                }

                // Menage : on ne garde que le catalogue et les photos en cours.
                File[] existants = dossierAnnonces.listFiles();
                if (existants != null) {
                    for (File f : existants) {
                        // Deletes photos dropped from the catalogue and any leftover .tmp file.
                        // This runs only after a complete successful run.
                        if (!attendus.contains(f.getName())) {
                            f.delete();
                        }
                    }
                }

                // Written only after every download and write succeeded. Any exception skips this
                // line, so the next onStart retries instead of waiting 24 h.
                prefs.edit().putLong("verifie", System.currentTimeMillis()).apply();
                if (changement) {
                    runOnUiThread(() -> {
                        // The download may finish after the activity has been closed.
                        if (!isFinishing() && !isDestroyed()) {
                            webView.evaluateJavascript("window.__annonces && window.__annonces()", null);
                        }
                    });
                }
            } catch (Exception ignore) {
                // Hors ligne ou serveur indisponible : on reessaiera a la prochaine ouverture.
            } finally {
                releveEnCours = false;
            }
        }, "annonces").start();
    }

    private static byte[] telecharger(String adresse, int limite) throws Exception {
        HttpURLConnection connexion = (HttpURLConnection) new URL(adresse).openConnection();
        connexion.setConnectTimeout(8000);
        connexion.setReadTimeout(15000);
        // A redirect answers 3xx, which is not 200, so it ends in the exception below rather than
        // being followed.
        connexion.setInstanceFollowRedirects(false);
        connexion.setUseCaches(false);
        try {
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connexion.getResponseCode());
            }
            try (InputStream in = connexion.getInputStream()) {
                return lireTout(in, limite);
            }
        } finally {
            connexion.disconnect();
        }
    }

    private static byte[] lireTout(InputStream in, int limite) throws Exception {
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        byte[] morceau = new byte[16384];
        int lu;
        // read returns -1 at end of stream.
        while ((lu = in.read(morceau)) > 0) {
            tampon.write(morceau, 0, lu);
            // The size is checked after each chunk of up to 16384 bytes. With limite 200_000, 12
            // chunks (196608) pass and the 13th (212992) throws.
            if (tampon.size() > limite) {
                throw new Exception("trop lourd");
            }
        }
        return tampon.toByteArray();
    }

    private static byte[] lireFichier(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // Matches no download limit; the local file was written from a download of at most 200
            // 000 bytes.
            return lireTout(in, 2_000_000);         // limite de lecture du catalogue local
        }
    }

    /** Ecrit dans un fichier temporaire puis renomme : un telechargement interrompu ne corrompt rien. */
    private static void enregistrer(File cible, byte[] donnees) throws Exception {
        File temp = new File(cible.getParentFile(), cible.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(donnees);
        }
        // On failure the .tmp file stays, and the next cleanup removes it.
        if (!temp.renameTo(cible)) {
            throw new Exception("écriture impossible");
        }
    }

    /** Prepare un Intent d'appareil photo ecrivant dans le cache ; null en cas d'echec. */
    private Intent creerIntentPhoto() {
        try {
            File dossierPhotos = new File(getCacheDir(), "photos");
            dossierPhotos.mkdirs();
            // Menage : seule la photo en cours est conservee, pas d'accumulation de fichiers.
            File[] existantes = dossierPhotos.listFiles();
            if (existantes != null) {
                for (File vieille : existantes) {
                    // The earlier photo is deleted each time a chooser opens.
                    vieille.delete();
                }
            }
            String horodatage = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File image = new File(dossierPhotos, "photo_" + horodatage + ".jpg");
            // getUriForFile throws if no FileProvider with this authority covers the file. The
            // catch then returns null and only the gallery is offered.
            uriPhoto = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uriPhoto);
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return capture;
        } catch (Exception e) {
            uriPhoto = null;
            return null;
        }
    }

    private void composer(Uri uriTel) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, uriTel));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Aucune application d'appel.", Toast.LENGTH_SHORT).show();
        }
    }
}
