/*
 * Holds static helpers for a WebView app: black status bar styling, a connectivity banner, routing
 * of static-asset cache misses, and an APK self-update flow. The update path runs check, which
 * throttles and starts a worker, then doCheck, which probes URLS in order, downloads to the cache
 * dir and checks package name, version and signature. It then goes to ask or straight to
 * startInstall, then installSession or openViewer, with failures shown through dialogs on the
 * Activity returned by liveActivity. Static fields running, last, autoUntil, cur and foundUrl
 * carry state between these calls, and gen orders the banner timers.
 */
package com.cyrara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// Mises a jour par APK :
//  - recherche de l'APK sur plusieurs URL du serveur ;
//  - installation par session PackageInstaller (Android 12 et plus), sinon
//    ouverture de l'APK par le visualiseur du systeme ;
//  - autorisation "sources inconnues" et signature differente signalees
//    dans une modale de l'application.
public final class Updater {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private Updater() {}

    // ===== Barre d'etat noire, icones claires =====
    public static void bars(Activity a) {
        // Any failure is swallowed, so styling the bar never breaks the caller's onCreate path.
        try {
            // setStatusBarColor exists only from Lollipop; on older releases the window is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = a.getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.BLACK);
                // Clearing only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps the other visibility bits
                // and gives light icons on the black bar; the flag exists from Marshmallow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int vis = w.getDecorView().getSystemUiVisibility();
                    w.getDecorView().setSystemUiVisibility(
                        vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch (Throwable ignored) {}
    }

    // ===== Retablissement reseau =====
    static int gen = 0;
    /**
     * Shows a green restored message on the banner, then hides it after 2.5 s; gen is a generation
     * counter that cancels this hide if offline() or another restored() ran in between. Example:
     * this call sets gen to 4, offline() bumps it to 5 within 2.5 s, and the runnable sees 4 != 5,
     * so the red banner stays.
     */
    public static void restored(final WebView wv) {
        try {
            final TextView tv = Cache.barView;
            // With no WebView, no banner view, or a banner already hidden, there is nothing to
            // announce, so the bar is just hidden.
            if (wv == null || tv == null || tv.getVisibility() != View.VISIBLE) {
                Cache.setBar(wv, false);
                return;
            }
            // If the restored text is already shown, a timer is pending, and returning keeps it
            // from being restarted.
            if ("Connexion r\u00e9tablie".equals(tv.getText().toString())) return;
            final int g = ++gen;
            tv.setText("Connexion r\u00e9tablie");
            tv.setBackgroundColor(0xFF2E7D32);
            // postDelayed runs the runnable on the WebView's UI thread.
            wv.postDelayed(new Runnable() {
                public void run() {
                    if (g != gen) return;
                    try {
                        Cache.setBar(wv, false);
                        // After hiding, the offline text and red colour are put back on the view.
                        tv.setText("Aucune connexion internet");
                        tv.setBackgroundColor(0xFFD32F2F);
                    } catch (Throwable ignored) {}
                }
            }, 2500);
        } catch (Throwable e) {
            // Even on failure the bar is hidden, so it is not left stuck on screen.
            try { Cache.setBar(wv, false); } catch (Throwable ignored) {}
        }
    }

    /**
     * gen is bumped before the bar is shown, so a pending restored() timer cannot hide this
     * offline banner.
     */
    public static void offline(WebView wv) {
        gen++;
        Cache.setBar(wv, true);
        TextView t = Cache.barView;
        if (t != null) {
            t.setText("Aucune connexion internet");
            t.setBackgroundColor(0xFFD32F2F);
        }
    }

    /**
     * Strips the query, then the fragment, lowercases the path and tests it against the STATIC
     * suffixes. Example: "/app.JS?v=3#top" becomes "/app.js", which ends with ".js", so the result
     * is true. A null URL throws inside the try and gives false.
     */
    static boolean isStatic(String u) {
        try {
            int q = u.indexOf('?');
            String base = q >= 0 ? u.substring(0, q) : u;
            int h = base.indexOf('#');
            if (h >= 0) base = base.substring(0, h);
            base = base.toLowerCase();
            for (int i = 0; i < STATIC.length; i++) {
                if (base.endsWith(STATIC[i])) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * True only for subresource requests made while online that are not static assets; any
     * exception, such as a null request, gives false.
     */
    public static boolean bypass(WebView wv, WebResourceRequest req, String url) {
        try {
            return !req.isForMainFrame() && !Cache.offline(wv) && !isStatic(url);
        } catch (Throwable e) { return false; }
    }

    /**
     * For a static subresource while online, it returns Cache.PASS at once and schedules
     * Cache.fetch on BG 3 s later. Adding to Cache.inflight keeps a URL from being scheduled twice
     * while a fetch is pending, and finally removes it so later misses can schedule again.
     */
    public static Object miss(final WebView wv, WebResourceRequest req,
                       final String url, final Map rh, final File f) {
        try {
            if (!req.isForMainFrame() && isStatic(url) && !Cache.offline(wv)) {
                if (Cache.inflight.add(url)) {
                    BG.schedule(new Runnable() {
                        public void run() {
                            try { Cache.fetch(url, rh, f); }
                            catch (Throwable ignored) {}
                            finally { Cache.inflight.remove(url); }
                        }
                    }, 3, TimeUnit.SECONDS);
                }
                return Cache.PASS;
            }
        } catch (Throwable ignored) {}
        // Main-frame requests, non-static URLs, the offline case and exceptions in the check all
        // fall through to a synchronous fetch on the calling thread.
        return Cache.fetch(url, rh, f);
    }

    /**
     * Two daemon threads, so pending prefetches never hold up process exit.
     */
    static final ScheduledExecutorService BG = Executors.newScheduledThreadPool(2,
        new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r); t.setDaemon(true); return t;
            }
        });
    /**
     * Suffixes are compared against the lowercased path, so entries must stay lowercase.
     */
    static final String[] STATIC = { ".css", ".js", ".mjs", ".png", ".jpg", ".jpeg",
        ".gif", ".webp", ".svg", ".ico", ".woff", ".woff2", ".ttf", ".otf", ".eot",
        ".map", ".mp3", ".mp4", ".pdf" };

    /**
     * The same action is used for the session's PendingIntent and for the receiver's filter, so
     * both must match.
     */
    static final String ACTION = "com.cyrara.app.UPDATE_STATUS";
    /**
     * 5 × 60000 = 300000 ms, the minimum gap between two update checks.
     */
    static final long MIN_INTERVAL = 5 * 60000L;
    /**
     * Probed in order, and the first 200 response that is not HTML wins, so the order sets
     * priority.
     */
    static final String[] URLS = {
        "https://www.app-server.example/webe/Outils/Applications/Cyrara.apk",
        "https://www.app-server.example/webe/Outils/Applications/CyraRa.apk",
        "https://www.app-server.example/weber/Outils/Applications/Cyrara.apk",
        "https://www.app-server.example/weber/Outils/Applications/CyraRa.apk",
        "https://www.app-server.example/Outils/Applications/Cyrara.apk",
        "https://www.app-server.example/Outils/Applications/CyraRa.apk"
    };

    /**
     * Guards against overlapping checks; volatile because the worker thread clears it and check()
     * reads it on the caller's thread.
     */
    static volatile boolean running = false;
    /**
     * Start time of the last check; set to 0 to allow an immediate retry, or into the future by
     * later() to delay the next check.
     */
    static long last = 0;
    // Autorisation d'installation accordee (parametres systeme) : la prochaine
    // mise a jour s'installe sans re-demander.
    static long autoUntil = 0;
    /**
     * A weak reference, so the stored Activity can be collected after it is destroyed.
     */
    static WeakReference<Activity> cur;
    /**
     * Stays at the first entry until a probe succeeds; openDownload opens this URL.
     */
    static String foundUrl = URLS[0]; // URL exacte qui a fourni l'APK

    // =====================================================================
    //  Controle des mises a jour
    // =====================================================================

    public static void check(Activity a) {
        // Recorded even when the check is throttled, so dialogs use the newest Activity.
        cur = new WeakReference<Activity>(a);
        long now = System.currentTimeMillis();
        // Example: with the last check at time T, a call at T+4 min gives 240000 < 300000 and
        // returns.
        if (running || now - last < MIN_INTERVAL) return;
        last = now;
        running = true;
        // The worker gets the application context, so it does not hold the Activity.
        final Context c = a.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    doCheck(c);
                } catch (Throwable t) {
                    // A failed check clears last, so the next check() retries at once instead of
                    // waiting 5 minutes.
                    last = 0;
                } finally {
                    // Cleared in every case, so a thrown check never blocks later ones.
                    running = false;
                }
            }
        }).start();
    }

    private static void doCheck(Context c) throws Exception {
        // Sleeps on the worker thread, so the caller of check() is never delayed.
        Thread.sleep(6000);

        // The same preferences file holds "stamp" here and "auto" in ask.
        SharedPreferences sp = c.getSharedPreferences("cyrara_update", Context.MODE_PRIVATE);
        HttpURLConnection con = null;
        String used = null;
        int lastCode = 0;
        boolean sawHtml = false;
        for (int i = 0; i < URLS.length; i++) {
            try {
                // The timestamp query makes each request URL unique; together with the no-cache
                // headers it keeps caches from serving an old copy.
                HttpURLConnection cc = (HttpURLConnection) new URL(URLS[i]
                    + "?t=" + System.currentTimeMillis()).openConnection();
                cc.setUseCaches(false);
                cc.setConnectTimeout(15000);
                cc.setReadTimeout(30000);
                cc.setRequestProperty("Cache-Control", "no-cache");
                cc.setRequestProperty("Pragma", "no-cache");
                // Identity encoding keeps Content-Length equal to the bytes the download loop
                // counts, which the length check relies on.
                cc.setRequestProperty("Accept-Encoding", "identity");
                int code = cc.getResponseCode();
                String ctp = cc.getContentType();
                // A 200 answer with an HTML body, such as an error or index page, is not taken as
                // an APK.
                boolean html = ctp != null
                    && ctp.toLowerCase().startsWith("text/html");
                // The winning connection stays open; its body is read below.
                if (code == 200 && !html) { con = cc; used = URLS[i]; break; }
                if (code == 200) sawHtml = true;
                // lastCode holds the code of the last probe that answered; probes that throw leave
                // it unchanged.
                lastCode = code;
                cc.disconnect();
            } catch (Exception ignored) {}
        }
        // The toast appears only if some server answered; if every probe threw, as with no
        // network, the check ends silently. Example: six 404 answers give "code 404".
        if (con == null) {
            if (lastCode != 0) {
                toast(c, "Mise \u00e0 jour : fichier APK introuvable sur le serveur (code "
                    + lastCode + (sawHtml ? ", page web au lieu d'un APK" : "") + ")");
            }
            return;
        }
        foundUrl = used;

        String etag = con.getHeaderField("ETag");
        String lm = con.getHeaderField("Last-Modified");
        int len = con.getContentLength();
        // Missing headers appear as "null" in the stamp. A match with the stored stamp means this
        // exact file was already judged, so nothing is downloaded.
        String stamp = used + "|" + etag + "|" + lm + "|" + len;
        if (stamp.equals(sp.getString("stamp", ""))) { con.disconnect(); return; }

        // The file name matches the last segment of the URI that openViewer opens.
        File f = new File(c.getCacheDir(), "update.apk");
        f.delete();
        long got = 0;
        InputStream in = con.getInputStream();
        FileOutputStream fo = new FileOutputStream(f);
        try {
            byte[] b = new byte[16384];
            int r;
            // Copies in 16 KB blocks and counts the bytes in got for the length check.
            while ((r = in.read(b)) > 0) { fo.write(b, 0, r); got += r; }
        } finally {
            // Streams and connection are closed even if writing fails; the exception then reaches
            // check(), which clears last.
            fo.close();
            in.close();
            con.disconnect();
        }
        // Example: declared 5000000, received 4200000, so the partial file is deleted and last is
        // reset for a quick retry. An unknown length (-1) skips this check.
        if (len > 0 && len != got) { f.delete(); last = 0; return; }

        PackageManager pm = c.getPackageManager();
        // Flags 0 are enough here, since only the package name and version are read.
        PackageInfo ai = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
        PackageInfo ci = pm.getPackageInfo(c.getPackageName(), 0);
        // No stamp is stored on this path, so the next check downloads and warns again.
        if (ai == null || !c.getPackageName().equals(ai.packageName)) {
            f.delete();
            toast(c, "Mise \u00e0 jour : le fichier du serveur n'est pas un APK CyraRa valide");
            return;
        }
        // An APK that is not newer has its stamp stored, so it is not downloaded again until a
        // header changes.
        if (ai.versionCode <= ci.versionCode) {
            sp.edit().putString("stamp", stamp).commit();
            f.delete();
            return;
        }

        // Verification explicite de la signature : sans elle, Android refuse
        // l'installation avec un message generique difficile a interpreter.
        boolean sigOk = true;
        // Only the first signature of each side is compared; missing data or an exception leaves
        // sigOk true and lets Android decide.
        try {
            PackageInfo sa = pm.getPackageArchiveInfo(f.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
            PackageInfo si = pm.getPackageInfo(c.getPackageName(),
                PackageManager.GET_SIGNATURES);
            if (sa != null && sa.signatures != null
                && sa.signatures.length > 0 && si.signatures != null
                && si.signatures.length > 0
                && !sa.signatures[0].equals(si.signatures[0])) sigOk = false;
        } catch (Throwable ignored) {}
        // The stamp is stored, so the mismatch is not reported on every check.
        if (!sigOk) {
            f.delete();
            sp.edit().putString("stamp", stamp).commit();
            signatureProblem(c);
            return;
        }

        // startInstall sets autoUntil when install permission is missing; within that window the
        // update installs without asking, and clearing it makes this a one-time pass.
        if (System.currentTimeMillis() < autoUntil) {
            autoUntil = 0;
            startInstall(c, f); // autorisation accordee : on installe sans demander
        } else {
            // ask can still skip the dialog when "auto" was saved.
            ask(c, f, ai.versionName);
        }
    }

    // ---- URL de telechargement exacte ----
    private static void openDownload(Activity a) {
        // Opens foundUrl with any app that handles VIEW; NEW_TASK is set, and a missing handler is
        // ignored.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(foundUrl));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(it);
        } catch (Throwable ignored) {}
    }

    // ---- Modale de confirmation, ou installation directe si l'utilisateur
    //      a choisi "Toujours autoriser" ----
    private static void ask(final Context c, final File f, final String ver) {
        final SharedPreferences sp = c.getSharedPreferences("cyrara_update", Context.MODE_PRIVATE);
        // Only "Toujours autoriser" sets "auto"; once it is true, no dialog is shown again.
        if (sp.getBoolean("auto", false)) { startInstall(c, f); return; }
        final Activity a = liveActivity();
        // With no live Activity, the file is dropped and last is cleared, so a later check()
        // downloads and asks again.
        if (a == null) { f.delete(); last = 0; return; }
        // ask runs on the worker thread, but the dialog must be built on the UI thread.
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(a)
                        .setTitle("Autoriser la mise \u00e0 jour ?")
                        .setMessage("Une nouvelle version d'CyraRa (" + ver
                            + ") est disponible.\n\nLa mise \u00e0 jour sera install\u00e9e automatiquement.")
                        .setPositiveButton("Autoriser", new DialogInterface.OnClickListener() {
                            // Installs this update only, without saving a preference.
                            public void onClick(DialogInterface d, int w) { startInstall(c, f); }
                        })
                        .setNeutralButton("Toujours autoriser",
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // "auto" is committed before installing, so later updates skip the
                                // dialog.
                                sp.edit().putBoolean("auto", true).commit();
                                startInstall(c, f);
                            }
                        })
                        .setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { later(f); }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) { later(f); }
                        })
                        .show();
                } catch (Throwable t) { f.delete(); }
            }
        });
    }

    /**
     * Sets last to 25 minutes ahead, and check() needs now - last >= 5 min, so the next check
     * waits 30 minutes. Example: declined at T, so last = T+25 min and checks resume from T+30
     * min.
     */
    private static void later(File f) {
        f.delete();
        last = System.currentTimeMillis() + MIN_INTERVAL * 5; // reessaie plus tard
    }

    // ---- Installation : ecran systeme, ou modales de l'application pour
    //      les etapes que seule Android peut traiter ----
    private static void startInstall(final Context c, final File f) {
        // Runs on its own thread, since callers include dialog clicks on the UI thread and session
        // I/O must stay off it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Android 8 et plus : l'autorisation d'installer cette
                    // application depuis elle-meme doit etre donnee dans les
                    // parametres systeme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !canInstall(c.getPackageManager())) {
                        // Allows a 10-minute window for installing without asking; the file is
                        // deleted and last cleared, so the next check() downloads again, since no
                        // stamp was stored, and installs at once.
                        autoUntil = System.currentTimeMillis() + MIN_INTERVAL * 2;
                        f.delete(); // re-telecharge la mise a jour aussitot autorise
                        toast(c, "Activez l'autorisation pour CyraRa, puis revenez dans l'application");
                        // Opens the per-app unknown sources settings; NEW_TASK is needed because c
                        // may be an application context.
                        Intent s = new Intent(
                            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + c.getPackageName()));
                        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(s);
                        last = 0;
                        return;
                    }
                    // Android 12 et plus : installation par session.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Any session error is swallowed here and falls through to the viewer.
                        try { installSession(c, f); return; } catch (Throwable ignored) {}
                    }
                    // Sinon, ou si la session echoue : visualiseur d'APK du systeme.
                    openViewer(c);
                } catch (Throwable e) {
                    // A message-less exception shows as "null" in the failure dialog.
                    f.delete();
                    failed(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    // Ouvre l'APK telecharge via le fournisseur de contenu de l'application.
    private static void openViewer(Context c) {
        // The URI names update.apk, the file doCheck writes; the grant flag lets the viewer read
        // it.
        Uri uri = Uri.parse(
            "content://com.cyrara.app.apk/update.apk");
        Intent v = new Intent(Intent.ACTION_VIEW);
        v.setDataAndType(uri, "application/vnd.android.package-archive");
        v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        c.startActivity(v);
    }

    private static void installSession(final Context c, final File f) throws Exception {
        // Creates a full-install session for this package, writes the APK into it and commits; the
        // result comes back through a broadcast.
        final PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName());
        try {
            // Set by reflection and tried before the session is created; if the call fails, the
            // installer may ask the user, which the receiver handles.
            PackageInstaller.SessionParams.class.getMethod(
                "setRequireUserAction", int.class).invoke(p,
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        } catch (Throwable ignored) {}
        // Created sessions are abandoned on error and always closed in finally.
        int id = pi.createSession(p);
        PackageInstaller.Session s = pi.openSession(id);
        try {
            // Writes the APK as a single entry of length f.length(); fsync flushes it before the
            // stream closes.
            try (OutputStream o = s.openWrite("cyrara.apk", 0, f.length());
                 InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[65536];
                int r;
                while ((r = in.read(b)) > 0) o.write(b, 0, r);
                s.fsync(o);
            }

            // Registered before commit, so the result broadcast cannot be missed; it stays
            // registered through confirmation callbacks and is removed on the final status.
            c.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context x, Intent i) {
                    int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
                    // Android needs the user to confirm, so its confirmation screen is launched
                    // and the receiver keeps waiting.
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent cf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (cf != null) {
                            cf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            x.startActivity(cf);
                        }
                        return; // ecran d'installation propose par Android
                    }
                    try {
                        x.getApplicationContext().unregisterReceiver(this);
                    } catch (Throwable ignored) {}
                    // Success or a conflict deletes the file; any other status, such as
                    // STATUS_FAILURE_ABORTED after a user cancel, retries with the viewer, which
                    // still needs the file.
                    if (st != PackageInstaller.STATUS_SUCCESS
                        && st != PackageInstaller.STATUS_FAILURE_CONFLICT) {
                        try {
                            openViewer(x); // repli sur le visualiseur d'APK
                        } catch (Throwable t) {
                            failed(String.valueOf(t.getMessage()));
                        }
                    } else {
                        f.delete();
                    }
                }
            }, new IntentFilter(ACTION));

            // The explicit package keeps the broadcast inside this app; the session id as request
            // code gives each session its own PendingIntent, and FLAG_MUTABLE lets the installer
            // add status extras.
            Intent it = new Intent(ACTION).setPackage(c.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(c, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_MUTABLE);
            // commit returns at once; the outcome arrives only through the receiver.
            s.commit(pending.getIntentSender());
        } catch (Throwable t) {
            // The session is discarded and the error rethrown, so startInstall falls back to the
            // viewer.
            s.abandon();
            throw new Exception(t);
        } finally {
            s.close();
        }
    }

    /**
     * Calls canRequestPackageInstalls by reflection; if the call fails, it returns true so
     * installation is attempted anyway.
     */
    private static boolean canInstall(PackageManager pm) {
        try {
            // canRequestPackageInstalls()
            return (Boolean) PackageManager.class
                .getMethod("canRequestPackageInstalls").invoke(pm);
        } catch (Throwable t) {
            return true; // methode indisponible : on laisse tenter
        }
    }

    // ---- Modales ----
    private static Activity liveActivity() {
        // Null when no Activity was recorded, it was collected, or it is finishing; dialogs are
        // then skipped.
        Activity a = cur == null ? null : cur.get();
        if (a == null || a.isFinishing()) return null;
        return a;
    }

    /**
     * Offers a browser download from foundUrl; with no live Activity, nothing is shown.
     */
    private static void failed(final String msg) {
        final Activity a = liveActivity();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(a)
                        .setTitle("Installation impossible")
                        .setMessage("L'installation automatique a \u00e9chou\u00e9 ("
                            + msg
                            + ").\n\nT\u00e9l\u00e9charger la mise \u00e0 jour avec le navigateur ?")
                        .setPositiveButton("T\u00e9l\u00e9charger",
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { openDownload(a); }
                        })
                        .setNegativeButton("Annuler", null)
                        .show();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Without a live Activity, a toast carries the message instead of the dialog.
     */
    private static void signatureProblem(final Context c) {
        final Activity a = liveActivity();
        String msg = "Mise \u00e0 jour impossible : fichier sign\u00e9 avec une autre cl\u00e9. D\u00e9sinstallez CyraRa puis installez la nouvelle version.";
        if (a == null) { toast(c, msg); return; }
        a.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(a)
                        .setTitle("Mise \u00e0 jour impossible")
                        .setMessage("La nouvelle version est sign\u00e9e avec une autre cl\u00e9 que cette application, Android refuse donc de la mettre \u00e0 jour.\n\nD\u00e9sinstallez CyraRa, puis installez la nouvelle version.")
                        .setPositiveButton("T\u00e9l\u00e9charger",
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { openDownload(a); }
                        })
                        .setNegativeButton("Fermer", null)
                        .show();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Posts to the main looper, so worker threads can call it safely.
     */
    private static void toast(final Context c, final String m) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(c, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
