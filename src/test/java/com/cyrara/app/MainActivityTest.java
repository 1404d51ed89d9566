/*
 * Robolectric tests of MainActivity's own wiring: the launch layout and status bar colour, the
 * back key, the fallback after a main-frame error, and ApkProvider through the ContentResolver.
 * Only Cache.lastGood and Cache.errUrl are reset, because the error tests depend on them. No stub
 * is started here.
 */
package com.cyrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity a;
    WebView w;
    WebViewClient client;

    @Before
    public void start() {
        // A last good page left by an earlier test would change where the error tests end up.
        Cache.lastGood = null;
        Cache.errUrl = null;
        Updater.last = System.currentTimeMillis(); // no update check in these tests
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        w = a.web;
        client = shadowOf(w).getWebViewClient();
    }

    @Test
    public void launchShowsHomeInFrameUnderBlackStatusBar() {
        assertEquals("com.cyrara.app", a.getPackageName());
        assertTrue(w.getParent() instanceof FrameLayout);
        assertEquals(Cache.HOME, shadowOf(w).getLastLoadedUrl());
        assertEquals(0xFF000000, a.getWindow().getStatusBarColor());
    }

    @Test
    public void backGoesBackAwayFromHomeOnly() {
        // With canGoBack forced true, the first press on HOME must not call goBack. After another
        // URL is loaded it must call it once, so isHome is what gates going back.
        shadowOf(w).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(0, shadowOf(w).getGoBackInvocations());
        w.loadUrl("https://www.studyhub.example/webe/cours.php");
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
    }

    @Test
    public void mainFrameErrorGoesBackToLastGoodPage() {
        String good = "https://www.studyhub.example/webe/cours.php";
        client.onPageFinished(w, good);
        // The error is passed in as null, since the client only looks at the request. The test
        // checks the reload after 100 ms of main-looper time.
        client.onReceivedError(w, Pages.main("https://www.studyhub.example/webe/x.php"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(good, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorWithoutLastGoodShowsOfflinePage() throws Exception {
        // With no last good page the WebView must load OFFLINE. The last path segment of that URL
        // names an asset whose text is checked.
        client.onReceivedError(w, Pages.main(Cache.HOME), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Cache.OFFLINE, shadowOf(w).getLastLoadedUrl());
        InputStream in = a.getAssets().open(Uri.parse(Cache.OFFLINE).getLastPathSegment());
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("connexion"));
    }

    @Test
    public void providerServesDownloadedApk() throws Exception {
        // Writes the file where ApkProvider reads it. getType and openInputStream then resolve the
        // authority to that provider, and Scanner.next reads the first token.
        FileOutputStream o = new FileOutputStream(new File(a.getCacheDir(), "update.apk"));
        o.write("APK".getBytes());
        o.close();
        Uri u = Uri.parse("content://com.cyrara.app.apk/update.apk");
        assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(u));
        assertEquals("APK", new Scanner(a.getContentResolver().openInputStream(u)).next());
    }
}
