/*
 * Opens WebViewActivity against the local server and checks which URL its web view loads. The
 * activity first checks the page with a HEAD request off the main thread and posts the outcome
 * later, so every load goes through await. The tests cover the page reached from the options
 * screen, the script bridge, the disconnected and error pages, the push link form and a link
 * handed to another app.
 */
package com.telvenor.ic.base.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A web page behind a HEAD check, its fallback pages, link rewriting and the script bridge. */
public class WebViewActivityTest extends AppTestBase {

    private static final String ABOUT = "http://api.example/iC/pages/about.html";

    /**
     * The web view is the first child of the layout_webview container, so it is reached through
     * that container.
     */
    private static WebView web(WebViewActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(R.id.layout_webview)).getChildAt(0);
    }

    /** The HEAD check runs on a plain thread and posts its answer with a delay: waits (at most 5 s) for it. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each turn sleeps 50 ms of real time, then runs 1 s of main-looper time; after 100 turns
        // it returns without failing, and the caller's check then fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Opens the page and returns the URL the web view loaded. */
    private static String load(WebViewActivity page) throws InterruptedException {
        WebView web = web(page);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static WebViewActivity open(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        return start(WebViewActivity.class, intent.putExtra("title", title).putExtra("url", url));
    }

    @Test
    public void pageOpensAfterHeadCheckAndScriptOpensWirelessSettings() throws Exception {
        startServer();
        setConnected(true);
        OptionActivity option = start(OptionActivity.class);
        option.findViewById(R.id.text_about).performClick();
        WebViewActivity page = start(WebViewActivity.class, nextStarted(option));
        // A short title shows in text_title and the long-title view is hidden; the missing-page
        // case below shows the reverse.
        assertEquals("TelvenorIC", ((TextView) page.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.text_title_long).getVisibility());
        assertEquals(ABOUT, load(page));

        ((WebViewActivity.JavaScriptInterface) shadowOf(web(page)).getJavascriptInterface("android")).netWorkSetting();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(page).getAction());
    }

    @Test
    public void errorAndDisconnectedPagesAndRewrittenLinks() throws Exception {
        // Offline, the server unreachable: the disconnected page.
        setConnected(false);
        assertEquals("file:///android_asset/disconnect.html", load(open("TelvenorIC", ABOUT)));

        startServer();
        setConnected(true);
        String title = "失眠调理的常见问题与解答";
        WebViewActivity missing = open(title, "http://api.example/iC/pages/missing.html");
        assertEquals(View.GONE, missing.findViewById(R.id.text_title).getVisibility());
        assertEquals(title, ((TextView) missing.findViewById(R.id.text_title_long)).getText().toString());
        // The server answers the HEAD check with 404 for a file it does not have, and the screen
        // loads the bundled error page.
        assertEquals("file:///android_asset/errorPage.html", load(missing));

        WebViewActivity push = open("TelvenorIC", "push://api.example/iC/pages/about.html");
        // A push: link is loaded as the same page over http.
        assertEquals(ABOUT, load(push));
        // A link to an .apk in the page goes to an outside app.
        String apk = "https://img.example/TelvenorIC.apk";
        shadowOf(web(push)).getWebViewClient().shouldOverrideUrlLoading(web(push), apk);
        // The outside app is started after the call returns, so the test waits for it.
        await(() -> shadowOf(push).peekNextStartedActivity() != null);
        Intent view = nextStarted(push);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        // The web view stays on the page it had.
        assertEquals(ABOUT, shadowOf(web(push)).getLastLoadedUrl());
    }
}
