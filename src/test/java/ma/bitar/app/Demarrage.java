/*
 * Starts MainActivity under Robolectric and prints four results: the URL the WebView loaded, the
 * first line of the page its WebViewClient serves for that URL, the files in files/annonces once
 * the "annonces" thread has finished, and the last JavaScript evaluated. MainActivityTest imports
 * the static helpers, so the view layout they assume is shared by both classes: the WebView is the
 * first child of the first child of the content frame.
 */
package ma.bitar.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Demarrage de l'application sous Robolectric, comme le lanceur (hors de la suite de tests) :
 * mvn -q test -Dtest=Demarrage -Dbitar.annonces=http://127.0.0.1:8080/bitar/
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        // setup() runs create, start and resume, so the WebView has already been given its URL.
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView vue = webView(activite);
        String url = shadowOf(vue).getLastLoadedUrl();
        System.out.println("WebView : " + url);
        // Robolectric's WebView fetches nothing, so the page is obtained by calling the client's
        // shouldInterceptRequest directly.
        WebResourceResponse page = servir(vue, url);
        System.out.println("Page : " + new BufferedReader(
                new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).readLine());
        attendreReleve();
        System.out.println("files/annonces : "
                + Arrays.toString(new File(activite.getFilesDir(), "annonces").list()));
        System.out.println("JavaScript : " + shadowOf(vue).getLastEvaluatedJavascript());
    }

    static ViewGroup racine(Activity activite) {
        // Takes the first child of android.R.id.content, which is the view the activity set as its
        // content.
        return (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activite) {
        return (WebView) racine(activite).getChildAt(0);
    }

    /** Attend la fin du fil "annonces", puis execute ce qu'il a poste sur le fil principal. */
    static void attendreReleve() throws InterruptedException {
        // getAllStackTraces lists only live threads. If "annonces" has already ended, the loop
        // joins nothing, and its posted work still waits on the main looper. Every thread with
        // that name is joined.
        for (Thread fil : Thread.getAllStackTraces().keySet()) {
            if (fil.getName().equals("annonces")) {
                fil.join();
            }
        }
        // Robolectric's main looper is paused, so tasks posted by the thread run only when idle()
        // drains them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceResponse servir(WebView vue, String url) {
        return shadowOf(vue).getWebViewClient().shouldInterceptRequest(vue, requete(url));
    }

    static WebResourceRequest requete(String url) {
        // A GET request for the main frame with a gesture and no headers is all that
        // shouldInterceptRequest and shouldOverrideUrlLoading receive in these tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
