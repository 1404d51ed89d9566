/*
 * Robolectric tests of the update check that MainActivity.onResume starts, against a SiteStub
 * serving a temporary folder laid out as the update server. Each test uses aapt to build a real
 * APK with a chosen package and versionCode, launches the activity and runs the main looper until
 * Updater.running is false. It then checks toasts, dialogs, the stored stamp and the intents
 * started. Updater's statics are reset first so each launch runs a fresh check.
 */
package com.cyrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.cyrara.stub.SiteStub;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Updater.check as MainActivity.onResume starts it, against the stub update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    SiteStub stub;
    File apkDir;
    Application app;

    @Before
    public void start() throws Exception {
        // last = 0 lets the launch run a check; the other suites set it to now to prevent one.
        Updater.last = 0;
        Updater.running = false;
        Updater.autoUntil = 0;
        // The stub maps host then path, so this directory is served under the update host's
        // /webe/Outils/Applications path.
        apkDir = new File(tmp.getRoot(), "www.app-server.example/webe/Outils/Applications");
        apkDir.mkdirs();
        stub = new SiteStub(tmp.getRoot()).start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        // Waits up to 20 s (400 × 50 ms) for a check still running before the stub goes away.
        for (int i = 0; i < 400 && Updater.running; i++) Thread.sleep(50);
        stub.stop();
    }

    /** Packs an APK with aapt, as the build packs the app, for the given package and version. */
    void serveApk(String pkg, int version) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so serveApk can be called
        // only once per test.
        File m = tmp.newFile("AndroidManifest.xml");
        FileWriter w = new FileWriter(m);
        w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\" android:versionName=\""
                + version + ".0\"/>");
        w.close();
        // aapt packages the manifest against framework-res at a fixed system path and writes
        // Cyrara.apk where the stub serves it. An exit code other than 0 fails the test.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", m.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk",
                "-F", new File(apkDir, "Cyrara.apk").getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** Launches the app, whose onResume starts the check, and runs the main looper until done. */
    void launch() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Done() { public boolean done() { return !Updater.running; } });
    }

    interface Done {
        boolean done() throws Exception;
    }

    /**
     * Sleeps 200 ms first, then runs up to 200 rounds of 100 ms looper time plus a 100 ms sleep
     * (about 40 s). The final idle runs anything posted after the last round. A timeout does not
     * fail here; the caller's asserts do.
     */
    static void waitFor(Done d) throws Exception {
        Thread.sleep(200);
        for (int i = 0; i < 200 && !d.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noApkOnServerToastsCode() throws Exception {
        // With no APK in the folder the stub answers 404, and the toast must mention that code.
        launch();
        String t = ShadowToast.getTextOfLatestToast();
        assertTrue(t, t.contains("introuvable") && t.contains("code 404"));
    }

    @Test
    public void sameVersionSavesStampAndShowsNothing() throws Exception {
        // Serves versionCode 1 of the app's own package. The test expects the stamp in
        // cyrara_update to start with the first URL and "|", and expects no toast and no dialog.
        serveApk("com.cyrara.app", 1);
        launch();
        assertTrue(app.getSharedPreferences("cyrara_update", 0).getString("stamp", "")
                .startsWith(Updater.URLS[0] + "|"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void foreignPackageIsRefused() throws Exception {
        // An APK with another package name must be refused with a toast and must leave no
        // update.apk in the cache dir.
        serveApk("com.example.other", 2);
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pas un APK CyraRa valide"));
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void newerVersionAsksThenSendsToUnknownSourcesSettings() throws Exception {
        // When installs are not allowed, pressing the positive button must open the
        // unknown-sources settings screen for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // kept across tests
        serveApk("com.cyrara.app", 2);
        launch();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Autoriser", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Toujours autoriser", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Plus tard", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent s = nextStarted();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", s.getAction());
        assertEquals("package:com.cyrara.app", s.getDataString());
    }

    @Test
    public void permittedInstallCommitsSessionAndFailureOpensViewer() throws Exception {
        // When installs are allowed, the positive button must lead to a PackageInstaller session.
        // waitFor polls until a session exists and its shadow holds the status receiver given at
        // commit.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        serveApk("com.cyrara.app", 2);
        launch();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the session is committed, the installer reports a failure to its status receiver.
        final PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        final IntentSender[] receiver = new IntentSender[1];
        waitFor(new Done() {
            public boolean done() throws Exception {
                if (pi.getAllSessions().isEmpty()) return false;
                // statusReceiver is a private field of Robolectric's session shadow, so it is read
                // by reflection.
                receiver[0] = ReflectionHelpers.getField(Shadow.extract(
                        pi.openSession(pi.getAllSessions().get(0).getSessionId())), "statusReceiver");
                return receiver[0] != null;
            }
        });
        assertEquals("com.cyrara.app", pi.getAllSessions().get(0).getAppPackageName());
        // Sends STATUS_FAILURE to the status receiver. The test then expects the APK to be opened
        // by viewing the provider URI with the APK MIME type.
        receiver[0].sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE), null, null);
        Intent v = nextStarted();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("content://com.cyrara.app.apk/update.apk", v.getDataString());
        assertEquals("application/vnd.android.package-archive", v.getType());
    }

    /**
     * Takes the next started intent that Robolectric recorded, polling with waitFor; if none
     * arrives, assertNotNull fails.
     */
    Intent nextStarted() throws Exception {
        final Intent[] it = new Intent[1];
        waitFor(new Done() {
            public boolean done() {
                return (it[0] = shadowOf(app).getNextStartedActivity()) != null;
            }
        });
        assertNotNull(it[0]);
        return it[0];
    }
}
