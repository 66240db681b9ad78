/*
 * Tests WebViewActivity, the Online tab, against the local server. It covers the start page, which
 * links stay in the WebView and which go out through an intent, the article bar driven by
 * JSInterface and the menu key, back navigation, and ArticoloActivity both online and offline.
 * With ShadowPagina a page load completes only on finisci(), so each test calls it after every
 * load whose URL it then reads with getUrl().
 */
package it.cyrolia.albatramonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import it.cyrolia.albatramonto.pdf.ArticoloActivity;
import it.cyrolia.albatramonto.utility.JSInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = OnlineTest.ShadowPagina.class)
public class OnlineTest extends Host {

    /**
     * The asserts compare whole URLs against this base, so it must match the urlBase that the app
     * loads from its settings.
     */
    static final String SITO = "http://localhost:47319/";

    /**
     * The host's WebView: like a real one, it reports as its URL the page it shows, which a load
     * replaces only once it has finished (Robolectric's reports a load at once); finisci() ends the
     * last load, and the client hears onPageFinished.
     */
    @Implements(WebView.class)
    public static class ShadowPagina extends ShadowWebView {
        @RealObject
        private WebView real;
        /**
         * pagina is null until the first finisci, so getUrl returns null before any load has
         * finished.
         */
        private String pagina;

        @Implementation
        protected String getUrl() {
            return pagina;
        }

        void finisci() {
            // Only the last load is finished: earlier loads that never finished are dropped, and a
            // second call fires onPageFinished again for the same URL.
            pagina = getLastLoadedUrl();
            getWebViewClient().onPageFinished(real, pagina);
        }
    }

    private HomeActivity home;
    private WebViewActivity online;
    private WebView wv;

    private void apriOnline() {
        home = home();
        online = apriTab(home, WebViewActivity.class);
        wv = online.findViewById(R.id.webView1);
        // After this, wv.getUrl() reports the start page and the client has heard that it
        // finished.
        finisci();
    }

    private void finisci() {
        ((ShadowPagina) Shadow.extract(wv)).finisci();
    }

    /**
     * A link followed in the page, as the WebView hands it to the activity's client, which loads
     * it itself: the intent that sends it out to another app, or null when the WebView shows it.
     */
    private Intent segui(String url) {
        // The client must take every link itself, returning true whether it loads the link in wv
        // or sends it out.
        assertTrue(url, shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // started for this link.
        Intent fuori = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no intent, the client loaded the link in wv, and finisci makes it the page shown.
        if (fuori == null) finisci();
        return fuori;
    }

    private void menu() {
        // The key goes straight to onKeyDown; the test below shows that each press toggles the
        // article bar on an article page.
        online.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void theOnlineTabLoadsTheSiteAndSendsOtherLinksOut() {
        apriOnline();
        assertEquals(SITO + "index.jsp?reload=1", wv.getUrl());
        // Once the start page has finished, the reload icon is gone.
        assertEquals(View.GONE, home.findViewById(R.id.icon).getVisibility());

        assertNull(segui(SITO + "viewFlusso.jsp?id=3"));
        assertEquals(SITO + "viewFlusso.jsp?id=3", wv.getUrl());
        // The client's load carried a Referer header naming the page shown before it.
        assertEquals(SITO + "index.jsp?reload=1", shadowOf(wv).getLastAdditionalHttpHeaders().get("Referer"));

        Intent fuori = segui("http://www.example.org/pagina.html");
        assertEquals(Intent.ACTION_VIEW, fuori.getAction());
        assertEquals("http://www.example.org/pagina.html", fuori.getDataString());
        // A link that goes out leaves the WebView on the page it was showing.
        assertEquals(SITO + "viewFlusso.jsp?id=3", wv.getUrl());
    }

    @Test
    public void whichUrlsAreTheAppsOwn() {
        apriOnline();
        // A URL counts as the app's own when its host is localhost in any letter case, with any
        // port and either http or https. A host that only begins with localhost, localhost in the
        // path, and non-http schemes all go out.
        String[] propri = {"http://LOCALHOST:47319/x.jsp", "https://localhost/viewArticolo.jsp?id=1", "http://localhost:8080/"};
        String[] esterni = {"http://localhost.example.org/", "http://example.org/localhost/", "mailto:a@example.org", "about:blank"};
        for (String url : propri) assertNull(url, segui(url));
        for (String url : esterni) assertNotNull(url, segui(url));
    }

    @Test
    public void theArticleBarFollowsThePagesScript() {
        apriOnline();
        // The page's script calls this object; the third argument is null here.
        JSInterface js = new JSInterface(online, wv, null);
        assertTrue(js.isOnLine());
        // The "&amp;" in the section link reaches the WebView as "&" (see the check after
        // buttonFlusso). The empty last argument means there is no next article.
        js.navArticoli(SITO, "viewFlusso.jsp?id=3&amp;p=2", "viewArticolo.jsp?id=4", "");
        segui(SITO + "viewArticolo.jsp?id=5");
        View barra = online.findViewById(R.id.linearLayout1);
        // Opening an article hides the bar until the menu key is pressed.
        assertEquals(View.GONE, barra.getVisibility());

        menu();
        assertEquals(View.VISIBLE, barra.getVisibility());
        assertEquals(View.VISIBLE, online.findViewById(R.id.buttonPrecedente).getVisibility());
        // The next button is gone because its URL was empty.
        assertEquals(View.GONE, online.findViewById(R.id.buttonSuccessivo).getVisibility());
        online.findViewById(R.id.buttonPrecedente).performClick();
        assertEquals(SITO + "viewArticolo.jsp?id=4", shadowOf(wv).getLastLoadedUrl());
        online.findViewById(R.id.buttonFlusso).performClick();
        assertEquals(SITO + "viewFlusso.jsp?id=3&p=2", shadowOf(wv).getLastLoadedUrl());
        online.findViewById(R.id.buttonHome).performClick();
        assertEquals(SITO + "index.jsp", shadowOf(wv).getLastLoadedUrl());
        // Here the previous URL is empty and the next one is not, so the next button loads article
        // 6.
        js.navMenu(SITO, "viewFlusso.jsp?id=3", "", "viewArticolo.jsp?id=6");
        online.findViewById(R.id.buttonSuccessivo).performClick();
        assertEquals(SITO + "viewArticolo.jsp?id=6", shadowOf(wv).getLastLoadedUrl());
        menu();
        // A second press on the same article hides the bar again.
        assertEquals(View.GONE, barra.getVisibility());

        segui(SITO + "viewFlusso.jsp?id=3");
        menu();
        // On a section page the menu key leaves the bar hidden.
        assertEquals(View.GONE, barra.getVisibility());
        offline();
        // isOnLine reads connectivity at each call, so it follows the change without a new
        // JSInterface.
        assertFalse(js.isOnLine());
    }

    @Test
    public void backGoesFromArticleToSectionToHomeAndOut() {
        apriOnline();
        segui(SITO + "viewArticolo.jsp?id=4");
        // An article reached straight from the start page goes back to the start page with
        // reload=1. The back presses that follow go from article to section, then to the start
        // page, and only the fourth press finishes.
        online.onBackPressed();
        finisci();
        assertEquals(SITO + "index.jsp?reload=1", wv.getUrl());
        segui(SITO + "viewFlusso.jsp?id=3");
        segui(SITO + "viewArticolo.jsp?id=5");
        online.onBackPressed();
        finisci();
        assertEquals(SITO + "viewFlusso.jsp?id=3", wv.getUrl());
        online.onBackPressed();
        finisci();
        assertEquals(SITO + "index.jsp?reload=1", wv.getUrl());
        assertFalse(online.isFinishing());
        online.onBackPressed();
        assertTrue(online.isFinishing());
    }

    private ArticoloActivity articolo(int type, String url) {
        // A HomeActivity is created first, so HomeActivity's static views are set while the viewer
        // runs.
        home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticoloActivity.class)
                .putExtra("TYPE", type).putExtra("URL", url);
        return Robolectric.buildActivity(ArticoloActivity.class, intent).setup().get();
    }

    @Test
    public void theArticleViewerShowsAPageOrAVideoOnlineAndApologisesOffline() {
        // TYPE 1 loads URL as a page in the viewer's WebView.
        ArticoloActivity a = articolo(1, SITO + "viewArticolo.jsp?id=5");
        WebView web = a.findViewById(R.id.webView1);
        assertEquals(SITO + "viewArticolo.jsp?id=5", shadowOf(web).getLastLoadedUrl());
        assertTrue(a.findViewById(R.id.progressReload) != null);

        a = articolo(2, "abc123");
        web = a.findViewById(R.id.webView1);
        // TYPE 2 takes URL as a video id, and the WebView gets HTML through loadData whose player
        // path holds that id.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("/v/abc123?version=3"));

        // From here to the end of the test there is no network: the viewer shows the message and
        // hides its WebView.
        offline();
        a = articolo(1, SITO + "viewArticolo.jsp?id=5");
        TextView spiacenti = a.findViewById(R.id.spiacenti);
        assertEquals(View.VISIBLE, spiacenti.getVisibility());
        assertEquals("Siamo spiacenti, questa funzionalit\u00e0 \u00e8 disponibile solo online", spiacenti.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.webView1).getVisibility());
    }
}
