/*
 * Checks MainActivity under Robolectric: the assets page in the WebView, window insets turned into
 * root padding, back handling, the "BitarAndroid" bridge, link routing, the photo chooser, WebView
 * restore, and the download of the catalogue and its photos into files/annonces. For the whole
 * class, a real HTTP server from stubs/ServeurAnnonces.java runs in a child JVM. It serves a
 * temporary folder that each test first empties and then fills with publier. Every launch goes
 * through lancer, which sets the "verifie" preference (time of last check) and waits for the
 * "annonces" thread. The value given therefore decides whether a download is due.
 */
package ma.bitar.app;

import static ma.bitar.app.Demarrage.attendreReleve;
import static ma.bitar.app.Demarrage.racine;
import static ma.bitar.app.Demarrage.requete;
import static ma.bitar.app.Demarrage.servir;
import static ma.bitar.app.Demarrage.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This address uses the default host of androidx WebViewAssetLoader, and is the page the
     * activity is expected to load at launch.
     */
    private static final String URL_APP = "https://appassets.androidplatform.net/assets/vet/index.html";
    /**
     * This is the call expected after a changed catalogue is saved. The && guard makes it do
     * nothing when the page has not defined window.__annonces.
     */
    private static final String SIGNAL = "window.__annonces && window.__annonces()";
    /**
     * This is one day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long JOUR = 24L * 60 * 60 * 1000;

    /** Dossier que sert le serveur de stubs/, lance sur un port libre de 127.0.0.1. */
    private static Path serveur;
    private static Process stub;

    @BeforeClass
    public static void demarrerServeur() throws Exception {
        serveur = Files.createTempDirectory("serveur");
        // The JDK running the tests launches the single-file source, so the relative path requires
        // the project root as the working directory. Port "0" lets the system pick a free port.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ServeurAnnonces.java", serveur.toString(), "0").start();
        // readLine blocks until the server prints its base URL. The server is therefore listening
        // before any test runs, and that URL becomes bitar.annonces.
        System.setProperty("bitar.annonces",
                new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
    }

    @AfterClass
    public static void arreterServeur() {
        // Kills the server JVM, which would otherwise outlive the test run.
        stub.destroy();
    }

    @Before
    public void viderServeur() {
        // Only top-level files are deleted, which suffices because publier never writes into
        // subfolders. This step keeps files published by earlier tests from being served again.
        for (File f : serveur.toFile().listFiles()) {
            f.delete();
        }
    }

    @Test
    public void lancementChargeLaPageDesAssets() throws Exception {
        // A check time of now means no download is due, so this test sees no network effects.
        MainActivity activite = lancer(maintenant());
        assertEquals(activite.getColor(R.color.fond_app), ((ColorDrawable) racine(activite).getBackground()).getColor());
        WebView vue = webView(activite);
        assertEquals(URL_APP, shadowOf(vue).getLastLoadedUrl());
        // The page for URL_APP must be served from the assets.
        assertTrue(new String(servir(vue, URL_APP).getData().readAllBytes()).contains("window.__retour"));
        // A null result means the path outside assets/vet is not intercepted.
        assertNull(servir(vue, "https://appassets.androidplatform.net/autre/index.html"));
    }

    @Test
    public void barresEtClavierDeviennentLaMargeDeLaRacine() throws Exception {
        ViewGroup racine = racine(lancer(maintenant()));
        // The bars take 50 at the top and 80 at the bottom, while the open keyboard takes 600 at
        // the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 80))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).build();
        // The insets must be consumed so that child views do not apply them a second time.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(racine, insets).isConsumed());
        // The bottom padding takes the keyboard's 600 rather than the bars' 80, and the top
        // padding takes the bars' 50.
        assertEquals(List.of(0, 50, 0, 600), List.of(racine.getPaddingLeft(), racine.getPaddingTop(),
                racine.getPaddingRight(), racine.getPaddingBottom()));
    }

    @Test
    public void retourVaALaPageSinonArrierePlan() throws Exception {
        MainActivity activite = lancer(maintenant());
        // Back is expected to ask the page through evaluateJavascript and then act on the answer
        // in the callback.
        activite.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> reponse = shadowOf(webView(activite)).getLastEvaluatedJavascriptCallback();
        // The same callback is fed twice. "true" means the page handled back, so the task stays in
        // front; "null" sends the task to the background.
        reponse.onReceiveValue("true");
        assertFalse(shadowOf(activite).isTaskMovedToBack());
        reponse.onReceiveValue("null");
        assertTrue(shadowOf(activite).isTaskMovedToBack());
    }

    @Test
    public void pontAppelerComposeLeNumeroEntier() throws Exception {
        MainActivity activite = lancer(maintenant());
        // The dialled number must keep its spaces and "#". Parsed as a plain "tel:" string, "#12"
        // would become a URI fragment and drop out of the scheme-specific part.
        pont(activite, "appeler", "+212 600#12");
        Intent appel = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, appel.getAction());
        assertEquals("+212 600#12", appel.getData().getSchemeSpecificPart());

        // After this call, Robolectric throws ActivityNotFoundException for intents that no
        // activity resolves. The bridge is then expected to show a toast instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pont(activite, "appeler", "0600");
        assertEquals("Aucune application d'appel.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pontVersionLitLeManifeste() throws Exception {
        // "1.0" is the versionName of the manifest used in the test run.
        assertEquals("1.0", pont(lancer(maintenant()), "version"));
    }

    @Test
    public void liensInternesRestentTelEtVitrineSortentLesAutresTombent() throws Exception {
        MainActivity activite = lancer(maintenant());
        WebView vue = webView(activite);
        WebViewClient client = shadowOf(vue).getWebViewClient();
        // Returning false for asset URLs lets the WebView load them itself.
        assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://appassets.androidplatform.net/annonces/a.png")));
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("http://vitrine.example/")));
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://ailleurs.example/")));
        assertNull(shadowOf(activite).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("tel:0600")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activite).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://vitrine.example/boutique")));
        assertEquals("https://vitrine.example/boutique", shadowOf(activite).getNextStartedActivity().getDataString());
        // Aucune application pour la vitrine : le lien est ignore sans erreur.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(vue, requete("https://vitrine.example/")));
    }

    @Test
    public void selecteurPhotoRendGalerieAppareilOuNull() throws Exception {
        MainActivity activite = lancer(maintenant());
        WebView vue = webView(activite);
        WebChromeClient chrome = shadowOf(vue).getWebChromeClient();
        // A leftover photo in cache/photos is expected to be deleted when a new chooser opens.
        File ancienne = new File(activite.getCacheDir(), "photos/photo_ancienne.jpg");
        ancienne.getParentFile().mkdirs();
        ancienne.createNewFile();
        List<Uri[]> recus = new ArrayList<>();

        // Without capture, a chooser is started whose first initial intent is the camera. That
        // intent writes to a FileProvider content URI under photos/.
        chrome.onShowFileChooser(vue, recus::add, parametres(false));
        assertFalse(ancienne.exists());
        Intent choix = shadowOf(activite).getNextStartedActivityForResult().intent;
        Intent photo = (Intent) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(photo.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()
                .startsWith("content://ma.bitar.app.fileprovider/photos/photo_"));
        Uri image = Uri.parse("content://media/external/images/1");
        // A gallery pick carries its URI in the result data, and the page receives it as a
        // one-element array at recus[0].
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, recus.get(0));

        // Capture demandee : l'appareil s'ouvre seul, et la page recoit la photo prise.
        chrome.onShowFileChooser(vue, recus::add, parametres(true));
        // With capture enabled, the camera intent is started directly, without a chooser.
        Intent appareil = shadowOf(activite).getNextStartedActivityForResult().intent;
        // The camera returns no data, so the page is expected to receive the EXTRA_OUTPUT URI
        // chosen beforehand.
        shadowOf(activite).receiveResult(appareil, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{appareil.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, recus.get(1));

        // Une demande en attente recoit null avant la suivante ; une annulation aussi.
        chrome.onShowFileChooser(vue, recus::add, parametres(false));
        // Opening a second chooser while the first is pending answers the first with null, at
        // recus[2].
        chrome.onShowFileChooser(vue, recus::add, parametres(false));
        assertNull(recus.get(2));
        // Cancelling the pending request also answers null, at recus[3].
        shadowOf(activite).receiveResult(choix, Activity.RESULT_CANCELED, null);
        assertNull(recus.get(3));
    }

    @Test
    public void recreationRestaureLaWebView() throws Exception {
        // The check time is set by hand because this test keeps the controller, which lancer would
        // not return. A check time of now keeps the download from running.
        prefs().edit().putLong("verifie", maintenant()).commit();
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() must bring back this history entry from the saved WebView state, not the
        // start URL.
        shadowOf(webView(controleur.get())).pushEntryToHistory(URL_APP + "#fiche");
        controleur.recreate();
        assertEquals(URL_APP + "#fiche", shadowOf(webView(controleur.get())).getLastLoadedUrl());
    }

    @Test
    public void premiereReleveCopieCatalogueEtPhotosAuxNomsValides() throws Exception {
        // "../x.jpg" contains "/", so publier never writes it to the server. b.gif is on the
        // server, yet it is also expected to be left out of the copy.
        byte[] catalogue = publier("a.png", "../x.jpg", "b.gif");
        long avant = maintenant();
        // A check time of 0 (the epoch) makes the download due.
        MainActivity activite = lancer(0);
        File dossier = annonces(activite);
        assertEquals(Set.of("produits.json", "a.png"), Set.of(dossier.list()));
        assertArrayEquals(catalogue, Files.readAllBytes(new File(dossier, "produits.json").toPath()));
        // The check time must be updated to the time of this download.
        assertTrue(prefs().getLong("verifie", 0) >= avant);
        assertEquals(SIGNAL, shadowOf(webView(activite)).getLastEvaluatedJavascript());
    }

    @Test
    public void releveAuPlusUneFoisPar24hSaufHeureEnAvance() throws Exception {
        publier("a.png");
        // The last check was 23 h 59 min ago, so nothing is downloaded. The folder must still
        // exist, because File.list() gives null for a missing folder.
        MainActivity activite = lancer(maintenant() - JOUR + 60_000);
        assertEquals(0, annonces(activite).list().length);
        // A last check one hour in the future, as after the clock is set back, must not block the
        // download.
        assertTrue(new File(annonces(lancer(maintenant() + 3_600_000)), "produits.json").exists());
    }

    @Test
    public void releveApres24hNeGardeQueLeCatalogueEtSesPhotos() throws Exception {
        publier("a.png", "b.png");
        File dossier = annonces(lancer(0));
        File catalogue = new File(dossier, "produits.json");
        catalogue.setLastModified(1000);
        // This leftover temporary file must be gone after the next download, because only the
        // catalogue and its photos remain.
        new File(dossier, "a.png.tmp").createNewFile();

        // Catalogue inchange : ni reecrit ni signale, mais l'heure de verification est notee.
        long avant = maintenant();
        // The last check was one day plus 1 ms ago, just past the limit.
        MainActivity activite = lancer(avant - JOUR - 1);
        assertEquals(1000, catalogue.lastModified());
        assertNull(shadowOf(webView(activite)).getLastEvaluatedJavascript());
        assertTrue(prefs().getLong("verifie", 0) >= avant);
        assertEquals(Set.of("produits.json", "a.png", "b.png"), Set.of(dossier.list()));

        // Catalogue change : enregistre et signale ; b.png retiree, a.png pas rechargee.
        byte[] nouveau = publier("a.png", "c.png");
        // The server copy of a.png changes after publishing. The local file still reading "photo
        // a.png" then shows that photos already present are not downloaded again.
        Files.writeString(serveur.resolve("a.png"), "nouvelle photo");
        activite = lancer(maintenant() - JOUR - 1);
        assertArrayEquals(nouveau, Files.readAllBytes(catalogue.toPath()));
        assertEquals(SIGNAL, shadowOf(webView(activite)).getLastEvaluatedJavascript());
        // b.png is no longer in the catalogue, so it is removed, and c.png is added.
        assertEquals(Set.of("produits.json", "a.png", "c.png"), Set.of(dossier.list()));
        assertEquals("photo a.png", Files.readString(new File(dossier, "a.png").toPath()));
    }

    @Test
    public void echecNEcritRienNEffaceRienEtLaisseReessayer() throws Exception {
        // Launching is expected to create the folder even when no download runs, so the file below
        // can be created in it.
        File dossier = annonces(lancer(maintenant()));
        new File(dossier, "vieille.png").createNewFile();
        // Une photo absente du serveur (HTTP 404), un catalogue trop lourd, un JSON inattendu.
        for (String echec : new String[]{null, "{\"produits\": {}}" + " ".repeat(200_000), "{\"produits\": []}"}) {
            publier("absente.png");
            // The catalogue still names absente.png, so the server answers 404 for it.
            Files.delete(serveur.resolve("absente.png"));
            if (echec != null) {
                Files.writeString(serveur.resolve("produits.json"), echec);
            }
            // Every round resets the check time to 0 and so downloads again. The check time still
            // being 0 afterwards shows that a failure leaves the download due for the next launch.
            MainActivity activite = lancer(0);
            assertEquals(Set.of("vieille.png"), Set.of(dossier.list()));
            assertEquals(0, prefs().getLong("verifie", 0));
            assertNull(shadowOf(webView(activite)).getLastEvaluatedJavascript());
        }
    }

    /** Lance l'activite avec cette heure de derniere verification, et attend la fin de la releve. */
    private static MainActivity lancer(long verifie) throws Exception {
        // commit() writes synchronously, so the activity built next reads this value.
        prefs().edit().putLong("verifie", verifie).commit();
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        attendreReleve();
        return activite;
    }

    /** Met sur le serveur un catalogue de ces photos, et chaque photo au nom sans "/". */
    private static byte[] publier(String... photos) throws Exception {
        List<String> produits = new ArrayList<>();
        for (String photo : photos) {
            // For example, publier("a.png") gives {"produits": {"a.png": {"nom": "N", "prix": "1
            // DH", "photo": "a.png", "tel": "0600"}}}.
            produits.add("\"" + photo + "\": {\"nom\": \"N\", \"prix\": \"1 DH\", \"photo\": \"" + photo + "\", \"tel\": \"0600\"}");
            if (!photo.contains("/")) {
                Files.writeString(serveur.resolve(photo), "photo " + photo);
            }
        }
        // The bytes returned are exactly the bytes served, so tests can compare them with the
        // saved copy.
        byte[] catalogue = ("{\"produits\": {" + String.join(", ", produits) + "}}").getBytes();
        Files.write(serveur.resolve("produits.json"), catalogue);
        return catalogue;
    }

    private static File annonces(Activity activite) {
        return new File(activite.getFilesDir(), "annonces");
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. These are the "annonces" preferences that hold the "verifie"
        // time.
        return RuntimeEnvironment.getApplication().getSharedPreferences("annonces", 0);
    }

    private static long maintenant() {
        return System.currentTimeMillis();
    }

    private static Object pont(Activity activite, String methode, String... args) throws Exception {
        Object pont = shadowOf(webView(activite)).getJavascriptInterface("BitarAndroid");
        // With no arguments, the method looked up has no parameters; with any arguments, it has
        // exactly one String parameter. Only bridge methods of these two shapes can be called.
        Method m = pont.getClass().getMethod(methode, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        // getMethod finds only public methods. If the bridge's class is not public, invoke would
        // still fail without setAccessible.
        m.setAccessible(true);
        // The cast passes the varargs array as the argument list instead of as a single argument.
        return m.invoke(pont, (Object[]) args);
    }

    private static WebChromeClient.FileChooserParams parametres(boolean capture) {
        // Only isCaptureEnabled varies between calls. createIntent returns null, so the activity
        // must build its own intents.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
