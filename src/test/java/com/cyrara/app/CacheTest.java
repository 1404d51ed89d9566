/*
 * Robolectric tests of the caching that MainActivity's WebViewClient hands to Cache, run against
 * SiteStub serving stubs/site. Each test resets Cache's static state, launches a fresh activity
 * and drives the client's callbacks directly. It then checks the files under filesDir/eacache,
 * which are named by Cache.key. A test goes offline by stopping the stub. Background work, such as
 * filling a static miss, pruning or the reconnect watcher, is awaited by polling with sleeps.
 */
package com.cyrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyrara.stub.SiteStub;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cache through MainActivity's WebViewClient, against the stub serving stubs/site. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * PAGE is a second page of the site to navigate to, and CSS is a static subresource of it.
     */
    static final String PAGE = "https://www.studyhub.example/webe/cours.php";
    static final String CSS = "https://www.studyhub.example/webe/style.css";

    SiteStub stub;
    MainActivity a;
    WebView w;
    WebViewClient client;

    @Before
    public void start() throws Exception {
        // Cache keeps this state in static fields that outlive an activity, so without the reset a
        // test would see an earlier test's cache dir, last good page or bar.
        Cache.dir = null;
        Cache.lastGood = null;
        Cache.errUrl = null;
        Cache.bar = false;
        Cache.pendingBar = false;
        Cache.barView = null;
        Cache.forceUntil = 0;
        Cache.inflight.clear();
        Updater.last = System.currentTimeMillis(); // no update check in these tests
        // Port 0 picks any free port, and start also points this JVM's HTTPS proxy at the stub so
        // the site's real URLs reach it.
        stub = new SiteStub(new File("stubs/site")).start(0);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        w = a.web;
        // This is the client MainActivity.onCreate installed, so the tests go through its
        // delegation to Cache.
        client = shadowOf(w).getWebViewClient();
    }

    @After
    public void stop() throws Exception {
        Cache.bar = false; // ends the watcher
        stub.stop();
    }

    /**
     * Path where Cache is expected to store the entry for url.
     */
    File entry(String url) throws Exception {
        return new File(new File(a.getFilesDir(), "eacache"), Cache.key(url));
    }

    static String body(WebResourceResponse r) {
        // With the "\A" delimiter, next() returns the whole stream as one token.
        return new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * The first request is answered by the stub and written to the entry. Once the stub is
     * stopped, the same request must come from the entry, with the mime type and encoding given
     * separately.
     */
    @Test
    public void missIsStoredThenServedOffline() throws Exception {
        WebResourceResponse r = client.shouldInterceptRequest(w, Pages.main(Cache.HOME));
        assertTrue(body(r).startsWith("<!DOCTYPE html>"));
        assertTrue(entry(Cache.HOME).exists());
        stub.stop();
        r = client.shouldInterceptRequest(w, Pages.main(Cache.HOME));
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertTrue(body(r).contains("Bienvenue sur CyraRa"));
    }

    /**
     * stubs/site is expected to hold ancien.php.redirect. The first request returns null so the
     * WebView follows the live 302, and a later request replays it as a zero-delay meta refresh to
     * HOME.
     */
    @Test
    public void redirectIsReplayedAsMetaRefresh() throws Exception {
        String old = "https://www.studyhub.example/webe/ancien.php";
        assertNull(client.shouldInterceptRequest(w, Pages.main(old)));
        assertTrue(body(client.shouldInterceptRequest(w, Pages.main(old)))
                .contains("content=\"0;url=" + Cache.HOME + "\""));
    }

    @Test
    public void expiredEntryIsDeleted() throws Exception {
        client.shouldInterceptRequest(w, Pages.main(Cache.HOME));
        // Setting the file's time back by TTL plus one minute makes the entry stale. The offline
        // lookup must then return null and delete it.
        entry(Cache.HOME).setLastModified(System.currentTimeMillis() - Cache.TTL - 60000);
        stub.stop();
        assertNull(client.shouldInterceptRequest(w, Pages.main(Cache.HOME)));
        assertFalse(entry(Cache.HOME).exists());
    }

    /**
     * The Range GET and the POST must both pass through: null, no entry, and zero requests
     * reaching the stub, so Cache itself fetched nothing.
     */
    @Test
    public void rangeAndPostAreNotCached() throws Exception {
        assertNull(client.shouldInterceptRequest(w, Pages.request(Cache.HOME, "GET", true,
                Collections.singletonMap("Range", "bytes=0-9"))));
        assertNull(client.shouldInterceptRequest(w, Pages.request(Cache.HOME, "POST", true,
                new HashMap<String, String>())));
        assertFalse(entry(Cache.HOME).exists());
        assertEquals(0, stub.requests());
        assertTrue(Cache.forceUntil > System.currentTimeMillis()); // next page comes fresh
    }

    /**
     * A non-static URL (api.php) passes through and is never stored. The CSS miss also returns
     * null at once, and its entry is expected to appear later, within up to 10 s of polling (100 ×
     * 100 ms).
     */
    @Test
    public void onlineSubresourcesPassThroughAndStaticMissIsFilledLater() throws Exception {
        String api = "https://www.studyhub.example/webe/api.php";
        assertNull(client.shouldInterceptRequest(w, Pages.request(api, "GET", false,
                new HashMap<String, String>())));
        assertNull(client.shouldInterceptRequest(w, Pages.request(CSS, "GET", false,
                new HashMap<String, String>())));
        assertFalse(entry(CSS).exists());
        for (int i = 0; i < 100 && !entry(CSS).exists(); i++) Thread.sleep(100);
        assertEquals("text/css", Cache.read(entry(CSS)).ctype);
        assertFalse(entry(api).exists());
    }

    /**
     * Builds four sparse files of 200 MiB each, 800 MiB in total. f0 is past TTL, and f1, f2 and
     * f3 are 3 h, 2 h and 1 h old. The test expects f0 and then the oldest, f1, to be deleted,
     * leaving 400 MiB.
     */
    @Test
    public void pruneDeletesExpiredThenOldestDownToNinetyPercent() throws Exception {
        File d = new File(a.getFilesDir(), "eacache");
        d.mkdirs();
        long now = System.currentTimeMillis();
        File[] f = new File[4];
        for (int i = 0; i < 4; i++) {
            f[i] = new File(d, "f" + i);
            RandomAccessFile s = new RandomAccessFile(f[i], "rw");
            s.setLength(200L * 1024 * 1024); // sparse: no real bulk on disk
            s.close();
        }
        f[0].setLastModified(now - Cache.TTL - 60000);
        for (int i = 1; i < 4; i++) f[i].setLastModified(now - (4 - i) * 3600000L);
        // This first request opens the cache dir, and that is expected to start the prune; the
        // loop then waits up to 5 s for f1 to go.
        client.shouldInterceptRequest(w, Pages.main(Cache.HOME)); // first use of the cache dir
        for (int i = 0; i < 100 && f[1].exists(); i++) Thread.sleep(50);
        assertFalse(f[0].exists());
        assertFalse(f[1].exists());
        assertTrue(f[2].exists() && f[3].exists());
    }

    @Test
    public void offlineNavigationShowsBarUntilSiteAnswers() throws Exception {
        // Records HOME as a finished page; the null active network then makes the device look
        // offline.
        client.onPageFinished(w, Cache.HOME);
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        int port = stub.port();
        stub.stop();
        // Navigation while offline must be blocked (true) and show the bar. idle runs the UI work
        // posted to the main looper.
        assertTrue(client.shouldOverrideUrlLoading(w, Pages.main(PAGE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Cache.barView);
        assertEquals(View.VISIBLE, Cache.barView.getVisibility());
        assertEquals("Aucune connexion internet", Cache.barView.getText().toString());
        assertEquals(0xFFD32F2F, ((ColorDrawable) Cache.barView.getBackground()).getColor());
        assertTrue(((FrameLayout.LayoutParams) w.getLayoutParams()).topMargin > 0);

        // The stub restarts on the same port, and the loop polls for up to 15 s (150 × 100 ms),
        // running the looper each time, until the blocked PAGE is loaded.
        stub = new SiteStub(new File("stubs/site")).start(port);
        for (int i = 0; i < 150 && !PAGE.equals(shadowOf(w).getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PAGE, shadowOf(w).getLastLoadedUrl());
        assertEquals("Connexion r\u00e9tablie", Cache.barView.getText().toString());
        assertEquals(0xFF2E7D32, ((ColorDrawable) Cache.barView.getBackground()).getColor());
        // 2.5 s of looper time is expected to hide the bar and reset the WebView's top margin to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, Cache.barView.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) w.getLayoutParams()).topMargin);
    }
}
