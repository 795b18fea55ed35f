/*
 * Robolectric tests for the results screen, started with the query in its "url" extra. They check
 * that it loads that url, shows one progress dialog while a page loads and hides it when the page
 * is done, opens followed links in the same WebView, and closes when search-again is pressed. Each
 * test gets a fresh, fully set-up activity from start().
 */
package org.weltetia.tariff_finder.aseantarifffinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The results screen, started as the search screen starts it: with the query in "url". */
@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {
    /**
     * The same query that SearchScreenTest builds for AANZFTA with exporter New Zealand, Cambodia
     * and Malaysia ticked and the keyword "live animals", whose space is sent as %20.
     */
    static final String URL = "https://tariff-finder.example/ajax/app_mobile.php?k=YOUR_API_KEY"
            + "&imc=KH-MY&exc=NZ&fta=aanzfta&code=live%20animals";

    static wbActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wbActivity.class);
        intent.putExtra("url", URL);
        // setup() takes the activity through create, start and resume, so its WebView has already
        // been asked to load the url when the test reads it.
        return Robolectric.buildActivity(wbActivity.class, intent).setup().get();
    }

    @Test
    public void resultsLoadTheUrlWithAProgressDialogAndKeepLinks() {
        wbActivity activity = start();
        WebView webView = activity.findViewById(R.id.webviewTF);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // Robolectric's WebView fires no page events: call the screen's client as a WebView would.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first page start must put up the dialog; the test reads it back as the latest dialog
        // shown.
        client.onPageStarted(webView, URL, null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Result loading...", shadowOf(dialog).getMessage().toString());

        // A second start while the dialog is up must not stack another one, so the count of shown
        // dialogs stays at one.
        client.onPageStarted(webView, URL, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        client.onPageFinished(webView, URL);
        assertFalse(dialog.isShowing());

        String link = "https://tariff-finder.example/detail?id=1";
        // Returning true means the client takes the link itself, and the next assertion shows it
        // loads the link into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void searchAgainClosesTheResults() {
        wbActivity activity = start();

        activity.findViewById(R.id.btnSearchAgain).performClick();

        // isFinishing is true only once the click has called finish on the activity.
        assertTrue(activity.isFinishing());
    }
}
