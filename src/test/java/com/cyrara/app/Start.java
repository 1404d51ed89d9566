/*
 * Runs the app once by hand rather than asserting anything. It starts the stub on the folder named
 * by the site property, launches the activity and replays the URL that onCreate loaded through
 * shouldInterceptRequest. It prints what came back, then every cache entry that was written. A
 * null response is handled like a failed load: onReceivedError is called and the looper runs 100
 * ms before the shown URL is printed. The finally block stops the stub even if a step throws.
 */
package com.cyrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrara.stub.SiteStub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: mvn -B test -Dtest=Start -Dsite=stubs/site
 * The stub serves the folder; the Activity's WebViewClient gets the loaded URL as Android's
 * WebView would hand it over, and what the page got and the cache entries written are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        SiteStub stub = new SiteStub(new File(System.getProperty("site", "stubs/site"))).start(0);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView w = a.web;
            WebViewClient client = shadowOf(w).getWebViewClient();
            // This is the URL MainActivity.onCreate passed to loadUrl, Cache.HOME.
            String url = shadowOf(w).getLastLoadedUrl();
            WebResourceRequest req = Pages.main(url);
            WebResourceResponse r = client.shouldInterceptRequest(w, req);
            System.out.println("Page " + url);
            if (r != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                InputStream in = r.getData();
                // Copies one byte at a time until read returns -1.
                for (int c; (c = in.read()) >= 0; ) b.write(c);
                // UTF-8 is used when the response gives no encoding.
                String body = b.toString(r.getEncoding() == null ? "UTF-8" : r.getEncoding());
                System.out.println(r.getStatusCode() + " " + r.getMimeType() + " " + r.getEncoding()
                        + ", " + b.size() + " bytes: " + new BufferedReader(
                        new java.io.StringReader(body)).readLine());
                // Reports the page as finished, as a WebView would, so Cache records it as the
                // last good page.
                client.onPageFinished(w, url);
            } else {
                System.out.println("no response");
                client.onReceivedError(w, req, null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                System.out.println("now showing " + shadowOf(w).getLastLoadedUrl());
            }
            // listFiles returns null when eacache was never created; that case becomes an empty
            // array.
            File[] entries = new File(a.getFilesDir(), "eacache").listFiles();
            for (File f : entries == null ? new File[0] : entries) {
                // Cache.read parses an entry into its kind, content type, location and body.
                Cache.Rec rec = Cache.read(f);
                System.out.println("cache " + f.getName() + " " + rec.kind + " " + rec.ctype
                        + " " + rec.loc + " " + rec.body.length + " bytes");
            }
        } finally {
            stub.stop();
        }
    }
}
