/*
 * Tests the in-app update flow against a stub HTTPS server on port 443. The private check() helper
 * turns the three outcomes of Versions.check into "update", "no update" or "error " plus Versions'
 * error text, waiting until one of them arrives. Versions.INSTANCE is a singleton, so a test can
 * call saveAlpha and then check again to see the installed APK date stop counting as new. The last
 * test records Auth's states through an observer and restarts Auth at the version step, once
 * without and once with the developer alpha-check settings.
 */
package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;
import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.AuthObserver;

/**
 * In-app update: Versions.check against the stub's app_versions (release 19052001, the app's own, unless
 * the stub's setting stub.release names a newer one)
 * and the release APK's Last-Modified date; Auth's version step decides whether the start waits
 * for the update prompt (Splash.showVersionUpdate) or goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionsTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test, not once per class, because the unreachable-server test stops
        // it in the middle of the run.
        StubServer.start(443);
        StubServer.reset();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aNewApkDateIsAnUpdateUntilItIsInstalled() throws Exception {
        assertEquals("update", check());
        // With stub.release unset, the stub offers the app's own release number.
        assertEquals(19052001, Versions.INSTANCE.getReleaseNumber());
        assertEquals("Wed, 01 May 2019 10:00:00 GMT", Versions.INSTANCE.getAlphaVersion());
        assertTrue(Versions.INSTANCE.getChecked());
        // After this, the same Last-Modified date no longer counts as new, and the next check
        // clears the alpha version.
        Versions.INSTANCE.saveAlpha();                 // what the installed update keeps
        assertEquals("no update", check());
        assertNull(Versions.INSTANCE.getAlphaVersion());
    }

    @Test
    public void aNewerReleaseSetOnTheStubIsOfferedAndItsApkDownloaded() throws Exception {
        // The stub reads this property while it answers, and the finally clears it so later tests
        // see the default release again.
        System.setProperty("stub.release", "19060101");
        try {
            assertEquals("update", check());
            assertEquals(19060101, Versions.INSTANCE.getReleaseNumber());
        } finally {
            System.clearProperty("stub.release");
        }
        // what Splash's update button starts (SplashStartUpdateRunnable)
        File apk = File.createTempFile("update", ".apk");
        // A one-element array lets the anonymous callback hand its answer back to the test thread,
        // which polls it.
        String[] answer = new String[1];
        // Downloads the release APK into the temp file. A non-empty file and onSuccess together
        // mark the download as done.
        Versions.INSTANCE.updateVersion("app-release", apk, new Versions.CheckCallback() {
            @Override public void onSuccess() { answer[0] = "downloaded"; }
            @Override public void onError() { answer[0] = "error " + Versions.INSTANCE.getError(); }
        });
        SignedIn.waitFor("the download", () -> answer[0] != null);
        assertEquals("downloaded", answer[0]);
        assertTrue(apk.length() > 0);
    }

    @Test
    public void anUnreachableServerFailsTheCheckButLetsTheStartGoOn() throws Exception {
        StubServer.stop();
        SignedIn.waitFor("the stub to stop", () -> {
            try (Socket s = new Socket("127.0.0.1", 443)) { return false; } catch (IOException e) { return true; }
        });
        assertTrue(check().startsWith("error "));
        assertEquals(0, Versions.INSTANCE.getReleaseNumber());
        // The checked flag is set even when the check fails, which keeps the start from checking a
        // second time at once.
        assertTrue("no second check at once", Versions.INSTANCE.getChecked());
    }

    @Test
    public void authWaitsForTheUpdateOnlyWithDeveloperAlphaChecksOn() throws Exception {
        List<Auth.States> states = new ArrayList<>();
        // The list is locked because the observer may be called off the test thread; last() takes
        // the same lock.
        AuthObserver observer = s -> { synchronized (states) { states.add(s); } };
        Auth.getInstance().registerObserver(observer);
        try {
            Auth.getInstance().clear();
            // With no account and no developer settings, this step must go on to the sign-in and
            // never pass through STATE_VERSION_WAIT.
            Auth.getInstance().setState$zaltato(Auth.States.STATE_VERSION_CHECK);
            // no account on the device: the start goes on to the sign-in
            SignedIn.waitFor("the sign-in step", () -> last(states) == Auth.States.STATE_WAIT_LOGIN);
            assertFalse(states.toString(), states.contains(Auth.States.STATE_VERSION_WAIT));

            // Developer mode together with the alpha-check setting, stored as the text "true",
            // makes the same step stop for the update prompt.
            AppSingleton.getPreference().edit().putBoolean("settings.developer", true)
                    .putString("settings.debug.alpha.check", "true").apply();
            Auth.getInstance().setState$zaltato(Auth.States.STATE_VERSION_CHECK);
            SignedIn.waitFor("the update prompt", () -> last(states) == Auth.States.STATE_VERSION_WAIT);
        } finally {
            // Unregistered in finally so the Auth singleton stops feeding this list after the
            // test.
            Auth.getInstance().unregisterObserver(observer);
        }
    }

    /**
     * Gives null while no state has arrived, so waitFor keeps polling.
     */
    private static Auth.States last(List<Auth.States> states) {
        synchronized (states) { return states.isEmpty() ? null : states.get(states.size() - 1); }
    }

    private static String check() throws Exception {
        String[] answer = new String[1];
        Versions.INSTANCE.check(new Versions.CheckCallback() {
            @Override public void issetNewVersion() { answer[0] = "update"; }
            @Override public void onSuccess() { answer[0] = "no update"; }
            @Override public void onError() { answer[0] = "error " + Versions.INSTANCE.getError(); }
            @Override public boolean onLoadProgress(long progress, long total) { return true; }
        });
        SignedIn.waitFor("the version check", () -> answer[0] != null);
        return answer[0];
    }
}
