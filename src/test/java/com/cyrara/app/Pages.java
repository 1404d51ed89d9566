/*
 * Builds WebResourceRequest objects by hand so tests can call the WebViewClient directly. main()
 * gives a main-frame GET with no headers, and request() sets the method, the main-frame flag and
 * the headers.
 */
package com.cyrara.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** Requests as Android's WebView hands them to the WebViewClient. */
class Pages {

    static WebResourceRequest main(String url) {
        return request(url, "GET", true, new HashMap<String, String>());
    }

    static WebResourceRequest request(final String url, final String method, final boolean main,
                                      final Map<String, String> headers) {
        // isRedirect is always false, and hasGesture follows the main-frame flag, so a main-frame
        // request also counts as user-initiated.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return main; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
