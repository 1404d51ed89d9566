/*
 * Serves an Android WebView's GET requests for the site's own host from a disk cache of serialized
 * response records, and manages a top "no connection" bar while the device is offline. intercept
 * is the main path: it reads the record stored under the SHA-1 of the URL and serves it, queueing
 * a background refresh through fetch when it is stale, or hands a miss to Updater.miss and turns
 * the result into a WebResourceResponse. block, mainFrameError and onPageFinished share the static
 * volatile fields lastGood, errUrl, pendingBar and forceUntil to steer navigation after failures.
 * showBar starts at most one watcher thread, which probes every three seconds and, once the site
 * answers, hides the bar and reloads.
 */
package com.cyrara.app;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline cache with a top status bar.
 *
 * Behaviour:
 *  - GET requests to the own host are answered from a 5-day cache when present.
 *  - Without a usable cache entry the request goes to the network. When a page
 *    fails and there is a last good page, the app navigates back to it.
 *  - While the bar is shown, a background watcher checks the network every few
 *    seconds; the moment it answers again the bar is hidden and the page reloads.
 */
public class Cache {

    static final String HOME = "https://www.studyhub.example/webe/index.php";
    static final String OFFLINE = "file:///android_asset/offline.html";
    /**
     * 5 days is 432,000,000 ms, measured against the file's last-modified time both in prune and
     * when intercept reads an entry.
     */
    static final long TTL = 5L * 24 * 60 * 60 * 1000;       // 5 days
    /**
     * 12 MiB is 12,582,912 bytes; fetch gives up with PASS once the buffered body passes this, so
     * nothing is written.
     */
    static final long MAX_BODY = 12L * 1024 * 1024;
    /**
     * prune only acts above 500 MiB and then deletes down to 90% of it, which is 450 MiB.
     */
    static final long MAX_TOTAL = 500L * 1024 * 1024;

    // ---- shared state ----
    static volatile File dir;
    /**
     * Two worker threads run the background refresh fetches and the first prune.
     */
    static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * URLs with a background refresh queued or running; add returning false keeps a second refresh
     * of the same URL from being queued.
     */
    static final Set<String> inflight = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Sentinel compared by identity (==) to mean "let the WebView load this itself"; it is never
     * turned into a response.
     */
    static final Rec PASS = new Rec();

    static volatile TextView barView;   // top status bar
    static volatile boolean bar = false;   // bar currently visible
    /**
     * Set by mainFrameError before going back to lastGood; onPageFinished consumes it, and while
     * it is set intercept does not hide the bar.
     */
    static volatile boolean pendingBar = false;   // will show the bar when page loads
    static volatile boolean watching = false;   // watcher thread running
    static volatile String pendingUrl = null;    // url to reload when online
    static volatile String lastGood = null;    // last page that loaded
    static volatile String errUrl = null;    // last main-frame url that failed
    /**
     * Epoch millis; 0 or any past time means the window is closed.
     */
    static volatile long forceUntil = 0;      // network-first window (force fresh fetch)

    /**
     * Counts calls to write; every 40th call triggers a prune.
     */
    static int writes = 0;

    /**
     * One cached response: kind "OK" holds a body, and kind "R" is a redirect whose absolute
     * target is in loc. Field order matches the on-disk layout.
     */
    static final class Rec {
        String kind = "OK", ctype = "", loc = "";
        Map<String, String> hdrs = new HashMap<String, String>();
        byte[] body = new byte[0];
    }

    // ---------------- Utils ----------------

    static File dir(final WebView v) {
        // The first call creates the cache directory under the app's files dir and queues a prune
        // of expired or excess files on the pool.
        if (dir == null) {
            final File d = new File(v.getContext().getFilesDir(), "eacache");
            d.mkdirs();
            dir = d;
            POOL.execute(new Runnable() {
                public void run() {
                    prune(d);
                }
            });
        }
        return dir;
    }

    static boolean ownHost(String h) {
        // The suffix includes the leading dot, so subdomains match but a host that merely ends in
        // the same letters without a dot does not.
        return h != null && (h.equals("studyhub.example") || h.endsWith(".studyhub.example"));
    }

    /** True for the home page URL, ignoring any fragment. */
    static boolean isHome(String url) {
        if (url == null) return false;
        int h = url.indexOf('#');
        // The fragment is dropped first, so the home URL with "#top" or with a "?" query still
        // counts as home.
        if (h >= 0) url = url.substring(0, h);
        return url.equals(HOME) || url.startsWith(HOME + "?")
                || url.equals("https://www.studyhub.example/webe/")
                || url.equals("https://www.studyhub.example/webe");
    }

    static String key(String url) throws Exception {
        // The 20-byte SHA-1 digest becomes 40 lowercase hex characters used as the file name. Each
        // byte is split into its high and low nibble; the mask keeps the nibble even for negative
        // bytes, so byte 0xA3 gives "a3".
        byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : d)
            sb.append(Character.forDigit((b >> 4) & 15, 16))
                    .append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    // ---------------- Storage ----------------

    static Rec read(File f) {
        // A missing file, or any failure while reading such as a truncated record, returns null,
        // and callers treat that as a cache miss.
        if (!f.exists()) return null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            Rec r = new Rec();
            r.kind = in.readUTF();
            r.ctype = in.readUTF();
            r.loc = in.readUTF();
            int n = in.readInt();
            for (int i = 0; i < n; i++) r.hdrs.put(in.readUTF(), in.readUTF());
            int len = in.readInt();
            byte[] b = new byte[len];
            in.readFully(b);
            r.body = b;
            return r;
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    static void write(File f, Rec r) {
        // The thread id in the temp name keeps two pool threads writing the same key apart, and
        // the final rename swaps the whole record in at once.
        File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            out.writeUTF(r.kind);
            out.writeUTF(r.ctype);
            out.writeUTF(r.loc);
            out.writeInt(r.hdrs.size());
            for (Map.Entry<String, String> e : r.hdrs.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
            out.writeInt(r.body.length);
            out.write(r.body);
            // Closing before the rename flushes the buffer; nulling out stops the finally block
            // from closing it twice.
            out.close();
            out = null;
            // If the rename fails while the target exists, the old entry is deleted and the rename
            // tried once more.
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (Throwable ignored) {
            try {
                tmp.delete();
            } catch (Throwable ignored2) {
            }
        } finally {
            try {
                if (out != null) out.close();
            } catch (Throwable ignored) {
            }
        }
        // The plain static counter triggers a prune on every 40th call.
        if (++writes % 40 == 0) prune(f.getParentFile());
    }

    /**
     * Two passes: delete anything older than TTL, then, if the rest exceeds MAX_TOTAL, delete the
     * oldest until at most 90% is left. Example: 520 MiB remain; the oldest 30 MiB file goes
     * (490), then a 45 MiB file (445), and 445 ≤ 450 stops the loop.
     */
    static void prune(File d) {
        try {
            File[] fs = d.listFiles();
            if (fs == null) return;
            long now = System.currentTimeMillis();
            long total = 0;
            List<File> rest = new ArrayList<File>();
            for (File f : fs) {
                if (now - f.lastModified() > TTL) f.delete();
                else {
                    total += f.length();
                    rest.add(f);
                }
            }
            // Under the cap, nothing more is deleted.
            if (total <= MAX_TOTAL) return;
            // Sorted by last-modified time, oldest first; read never changes that time, so this is
            // age since the last write.
            Collections.sort(rest, new Comparator<File>() {
                public int compare(File a, File b) {
                    long x = a.lastModified(), y = b.lastModified();
                    return x < y ? -1 : (x > y ? 1 : 0);
                }
            });
            for (File f : rest) {
                if (total <= MAX_TOTAL * 9 / 10) break;
                total -= f.length();
                f.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    // ---------------- Network ----------------

    static Object fetch(String url, Map<String, String> hdrs, File out) {
        // Returns a Rec for a 200 response (also written to out), PASS for redirects, other
        // statuses or oversized bodies, and null when any exception occurs, which callers treat as
        // a network failure.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx can be stored as an "R" record.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            c.setRequestMethod("GET");
            if (hdrs != null) for (Map.Entry<String, String> e : hdrs.entrySet()) {
                String k = e.getKey();
                if (k == null) continue;
                // Cookie is taken from the CookieManager below, Range is dropped because only
                // whole bodies are cached, and Host and Accept-Encoding are left to the
                // connection.
                if (k.equalsIgnoreCase("cookie") || k.equalsIgnoreCase("range")
                        || k.equalsIgnoreCase("host") || k.equalsIgnoreCase("accept-encoding"))
                    continue;
                c.setRequestProperty(k, e.getValue());
            }
            // Sending the WebView's cookies and copying Set-Cookie values back keeps the session
            // shared between this connection and the WebView.
            String ck = CookieManager.getInstance().getCookie(url);
            if (ck != null) c.setRequestProperty("Cookie", ck);
            int code = c.getResponseCode();
            Map<String, List<String>> respHeaders = c.getHeaderFields();
            boolean setCookie = false;
            if (respHeaders != null) for (Map.Entry<String, List<String>> e : respHeaders.entrySet()) {
                String k = e.getKey();
                if (k == null || !k.equalsIgnoreCase("set-cookie")) continue;
                List<String> vl = e.getValue();
                if (vl == null) continue;
                for (String v : vl) {
                    CookieManager.getInstance().setCookie(url, v);
                    setCookie = true;
                }
            }
            // Only flush when a cookie was set.
            if (setCookie) CookieManager.getInstance().flush();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                if (loc != null) {
                    Rec r = new Rec();
                    r.kind = "R";
                    r.loc = new URL(new URL(url), loc).toString();
                    write(out, r);
                }
                return PASS;
            }
            // Any other status, such as 304, 404 or 500, is neither cached nor served here.
            if (code != 200) return PASS;
            Rec r = new Rec();
            String ct = c.getContentType();
            r.ctype = ct == null ? "" : ct;
            // Only access-control-* headers are kept, first value each, so cross-origin checks
            // still see them when the entry is served from cache.
            if (respHeaders != null) for (Map.Entry<String, List<String>> e : respHeaders.entrySet()) {
                String k = e.getKey();
                if (k == null) continue;
                String kl = k.toLowerCase();
                if (kl.startsWith("access-control-") && e.getValue() != null && !e.getValue().isEmpty())
                    r.hdrs.put(k, e.getValue().get(0));
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) != -1) {
                bo.write(b, 0, n);
                // Past the limit the partial body is discarded and nothing is written.
                if (bo.size() > MAX_BODY) return PASS;
            }
            r.body = bo.toByteArray();
            write(out, r);
            return r;
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (c != null) c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------- Serving (cache) ----------------

    static String esc(String s) {
        // Ampersand goes first so the entities added afterwards are not escaped again; the result
        // is safe to place in the double-quoted content attribute.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * Every response built here has status 200 "OK", whatever the record kind.
     */
    static WebResourceResponse resp(Rec r) throws Exception {
        String mime, enc;
        byte[] body;
        if ("R".equals(r.kind)) {
            mime = "text/html";
            enc = "UTF-8";
            // A redirect record is replayed as an HTML page with a zero-delay meta refresh to loc.
            body = ("<html><head><meta http-equiv=\"refresh\" content=\"0;url="
                    + esc(r.loc) + "\"></head><body></body></html>").getBytes("UTF-8");
        } else {
            body = r.body;
            String ct = r.ctype == null ? "" : r.ctype;
            int sc = ct.indexOf(';');
            // Example: "text/html; charset=UTF-8" gives mime "text/html" and encoding "UTF-8";
            // "text/css" gives a null encoding; an empty type gives application/octet-stream.
            mime = (sc >= 0 ? ct.substring(0, sc) : ct).trim();
            if (mime.length() == 0) mime = "application/octet-stream";
            String lc = ct.toLowerCase();
            int ci = lc.indexOf("charset=");
            if (ci >= 0) {
                // The 8 skips "charset="; quotes are then stripped, so charset="utf-8" yields
                // utf-8.
                String s = ct.substring(ci + 8);
                int se = s.indexOf(';');
                if (se >= 0) s = s.substring(0, se);
                s = s.trim().replace("\"", "").replace("'", "");
                enc = s.length() > 0 ? s : null;
            } else enc = null;
        }
        return new WebResourceResponse(mime, enc, 200, "OK", r.hdrs, new ByteArrayInputStream(body));
    }

    /**
     * Only acts when no network is connected; a failed fetch while connected changes nothing here.
     */
    static void missing(WebView v, String url) {
        if (url.contains("favicon")) return;     // ignore tab icons
        if (offline(v)) {
            // No internet: show the bar now, reload when online.
            showBar(v, null);
        }
    }

    // ---------------- Top status bar ----------------

    /** Show the bar and start watching for the network to return. */
    static void showBar(final WebView v, String urlToReload) {
        // pendingUrl is overwritten on each call; null means the watcher reloads the current page
        // instead of loading a URL.
        bar = true;
        pendingUrl = urlToReload;
        v.post(new Runnable() {
            public void run() {
                try {
                    // The visible bar is handled by Updater.offline on the view's thread, and any
                    // failure there is swallowed.
                    Updater.offline(v);
                } catch (Throwable ignored) {
                }
            }
        });
        startWatch(v);
    }

    static void hideBar(final WebView v) {
        // Clearing the flag also ends the watcher loop at its next check.
        bar = false;
        v.post(new Runnable() {
            public void run() {
                try {
                    Updater.restored(v);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Changes views, so it must run on the UI thread; the WebView's parent is assumed to be a
     * ViewGroup. Height is 36 dp, for example 99 px at density 2.75.
     */
    static void setBar(WebView v, boolean show) {
        ViewGroup holder = (ViewGroup) v.getParent();
        int h = (int) (36 * v.getResources().getDisplayMetrics().density);
        TextView tv = barView;
        // Nothing was ever created, so there is nothing to hide.
        if (tv == null && !show) return;
        // A bar created under a different parent is replaced, so the bar always sits in the
        // WebView's current holder.
        if (tv == null || tv.getParent() != holder) {
            tv = new TextView(v.getContext());
            tv.setText("Aucune connexion internet");
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(0xFFD32F2F);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h);
            lp.gravity = Gravity.TOP;
            holder.addView(tv, lp);
            barView = tv;
        }
        tv.setVisibility(show ? View.VISIBLE : View.GONE);

        // Shift the page down so the bar is OUTSIDE the app content
        // (instead of covering the top of the page).
        ViewGroup.LayoutParams wp = v.getLayoutParams();
        // The margin is only applied when the WebView sits in a FrameLayout; otherwise the bar
        // overlays the page.
        if (wp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) wp).topMargin = show ? h : 0;
            v.setLayoutParams(wp);
        }
    }

    /** Quick check: can we reach the site right now? */
    static boolean probe() {
        HttpURLConnection c = null;
        try {
            // Any HTTP status, even 500, counts as reachable; only an exception, such as a refused
            // connection or a 4-second timeout, returns false.
            c = (HttpURLConnection) new URL("https://www.studyhub.example/").openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestMethod("HEAD");
            c.getResponseCode();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (c != null) c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Check every few seconds; when back online, hide the bar and reload. */
    static void startWatch(final WebView v) {
        // At most one watcher runs; the flag is cleared in finally when the thread ends.
        if (watching) return;
        watching = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (bar) {
                        // The first probe comes 3 s after the bar is shown, and bar is checked
                        // again because hideBar may have run during the sleep.
                        Thread.sleep(3000);
                        if (!bar) break;
                        if (probe()) {
                            // Captured before hiding so the reload uses the URL that block stored,
                            // or reloads when it is null.
                            final String url = pendingUrl;
                            hideBar(v);
                            v.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (url != null) v.loadUrl(url);
                                        else v.reload();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            });
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    watching = false;
                }
            }
        }).start();
    }

    /** True when no network is connected; false if that cannot be checked. */
    static boolean offline(WebView v) {
        // Reports only whether any network is connected, not whether the site answers; if the
        // check throws, the device is treated as online.
        try {
            ConnectivityManager cm = (ConnectivityManager) v.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return !(ni != null && ni.isConnected());
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------- Entry points ----------------

    /** Offline with no cache: stop the load and show the bar. */
    public static boolean block(WebView v, String url) {
        // Returns true only when the navigation should be stopped; the bar is then shown and the
        // URL loaded once the site answers again. With no lastGood yet, the load proceeds
        // normally.
        try {
            if (url == null) return false;
            // ONLY real web URLs. Never touch data:, about:, javascript:, etc.
            if (!url.startsWith("http://") && !url.startsWith("https://")) return false;
            if (lastGood == null) return false;                   // nothing to go back to yet
            // host without port
            int a = url.indexOf("://");
            int slash = url.indexOf('/', a + 3);
            String host = slash < 0 ? url.substring(a + 3) : url.substring(a + 3, slash);
            int co = host.indexOf(':');
            if (co >= 0) host = host.substring(0, co);
            if (!ownHost(host)) return false;
            if (!offline(v)) return false;                        // online -> let it go
            // Only existence is checked, not age; intercept deletes an expired entry when it reads
            // it.
            if (new File(dir(v), key(url)).exists()) return false; // cached -> load normally
            // offline + not cached -> stop and load it once online again.
            showBar(v, url);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Main-frame error: go back to the last good page, or show the offline page. */
    public static void mainFrameError(final WebView v, final String url) {
        // file: URLs are ignored, so a failure of the offline page itself does not trigger another
        // redirect.
        if (url == null || url.startsWith("file:")) return;
        // Lets onPageFinished recognise this URL when it finishes and keep it from becoming
        // lastGood.
        errUrl = url;
        v.postDelayed(new Runnable() {
            public void run() {
                String prev = lastGood;
                // If the failed URL is lastGood itself, loading it again would only fail again, so
                // the offline page is shown.
                if (prev != null && !prev.equals(url)) {
                    // The bar is shown once prev finishes, and only if the device is offline at
                    // that moment as well.
                    pendingBar = offline(v);       // bar only if really offline
                    v.loadUrl(prev);               // go back to the last good page
                } else {
                    v.loadUrl(OFFLINE);            // nothing to go back to
                }
            }
        }, 100);
    }

    /**
     * Open a short window in which main-frame (page) requests are forced to
     * the network. Subresources are left untouched.
     */
    public static void forceNext() {
        // A 20-second window; onPageFinished closes it early when a page other than the failed one
        // finishes.
        forceUntil = System.currentTimeMillis() + 20000;
    }

    /** A page finished loading: remember it and show a pending bar if offline. */
    public static void onPageFinished(WebView v, String url) {
        try {
            // Local, data and blank pages never become lastGood and never trigger the pending bar.
            if (url == null || url.startsWith("file:") || url.startsWith("data:")
                    || url.equals("about:blank")) return;
            if (url.equals(errUrl)) {            // loaded a URL that failed
                errUrl = null;
                // With no lastGood yet, the pending-bar check below is skipped for this URL.
                if (lastGood == null) return;    // never store it as lastGood
            } else {
                if (url.startsWith("http")) lastGood = url;  // real page
                forceUntil = 0;                  // page loaded fine -> stop forcing
            }
            if (pendingBar) {
                pendingBar = false;
                // Offline is checked again when the page finishes, since the connection may have
                // returned.
                if (offline(v)) showBar(v, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Answers own-host GET requests from the cache and refreshes stale entries
     * in the background; everything else goes to the network.
     */
    public static WebResourceResponse intercept(WebView v, WebResourceRequest req) {
        try {
            final Uri uri = req.getUrl();
            final String url = uri.toString();
            String scheme = uri.getScheme();
            // Non-web schemes and other hosts get null, so the WebView loads them itself.
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            if (!ownHost(uri.getHost())) return null;

            // Only GET is cached. A main-frame non-GET, such as a form post, opens the force
            // window so the next page load comes fresh from the network.
            if (!"GET".equalsIgnoreCase(req.getMethod())) {
                if (req.isForMainFrame()) forceNext();
                return null;
            }

            // A real page navigation -> assume connected; hide any bar
            // (unless it is pending for a page that failed offline).
            if (req.isForMainFrame() && !pendingBar) hideBar(v);

            // URLs the updater handles itself pass through.
            if (Updater.bypass(v, req, url)) return null;

            // A request with a Range header bypasses the cache because records hold whole bodies.
            final Map<String, String> hd = req.getRequestHeaders();
            if (hd != null) for (String k : hd.keySet())
                if ("range".equalsIgnoreCase(k)) return null;     // partial only

            final File f = new File(dir(v), key(url));
            Rec rec = read(f);
            // Entries past the 5-day limit are deleted on read and treated as absent.
            if (rec != null && System.currentTimeMillis() - f.lastModified() > TTL) {
                f.delete();
                rec = null;
            }

            // While forceUntil is open, a main-frame (page) request goes to the
            // network first. Subresources still serve from cache immediately.
            boolean force = System.currentTimeMillis() < forceUntil;
            // The window only affects main-frame requests; subresources keep using the cache.
            if (force) force = req.isForMainFrame();

            // HTML pages and redirects are refreshed more often than other files.
            boolean isHtml = rec != null
                    && ("R".equals(rec.kind)
                        || (rec.ctype != null && rec.ctype.toLowerCase().startsWith("text/html")));

            if (rec != null && !force) {
                // Serve from cache. NEVER block the page. Refresh stale
                // entries in the background for next time.
                final long age = System.currentTimeMillis() - f.lastModified();
                // Soft limits: 60,000 ms for HTML and redirects, 21,600,000 ms (6 h) for
                // everything else. Example: a stylesheet written 7 h ago is served and a refresh
                // is queued; an HTML page written 30 s ago is served with no refresh.
                final long ttl = isHtml ? 60 * 1000 : 6 * 60 * 60 * 1000;
                if (age > ttl && inflight.add(url)) {
                    POOL.execute(new Runnable() {
                        public void run() {
                            try {
                                fetch(url, hd, f);
                            } finally {
                                inflight.remove(url);
                            }
                        }
                    });
                }
                // The stale copy is served right away; a refreshed copy only applies to later
                // requests.
                return resp(rec);
            }

            // No usable cache entry, or a forced network load.
            Object live = Updater.miss(v, req, url, hd, f);
            // A Rec or PASS means the site answered, so the bar flag is cleared, which also ends
            // the watcher loop.
            if (live != null) bar = false;            // network answered
            // Null tells the WebView to make its own request.
            if (live == PASS) return null;            // let the WebView load it
            if (live == null) {
                // Network fetch failed.
                if (rec != null) return resp(rec);    // show old copy
                missing(v, url);                      // bar handling
                return null;
            }
            // Any result other than null or PASS is treated as a Rec.
            return resp((Rec) live);                  // fresh page from the network
        } catch (Throwable t) {
            // Our caching must never break the site.
            return null;
        }
    }
}
