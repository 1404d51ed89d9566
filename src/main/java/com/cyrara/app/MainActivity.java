/*
 * The app's start: a full-screen WebView on the site, its requests and navigation handed to
 * Cache, the status bar set by Updater.bars and an update check on every return to the app.
 */
package com.cyrara.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

    WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Updater.bars(this);
        // Cache.setBar adds the bar to the WebView's parent and shifts the WebView by topMargin.
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return Cache.intercept(v, r);
            }

            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return Cache.block(v, r.getUrl().toString());
            }

            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) Cache.mainFrameError(v, r.getUrl().toString());
            }

            public void onPageFinished(WebView v, String url) {
                Cache.onPageFinished(v, url);
            }
        });
        web.loadUrl(Cache.HOME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update flow may send the user to system settings; the check runs again on return.
        Updater.check(this);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack() && !Cache.isHome(web.getUrl())) web.goBack();
        else super.onBackPressed();
    }
}
