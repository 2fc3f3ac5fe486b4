package tv.zaltato.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.activity.MeWaitActivity;
import me.zaltato.android.classes.ZaltatoMeCallback;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.AuthObserver;

/**
 * Test helper: the program's signed-in state, reached the way the program reaches it. The stub
 * server answers; the ZaltatoMe password sign-in runs through the SDK's wait screen, its answer goes
 * to Auth.login, and Auth's own state machine (version check, TV profiles, account switch, key
 * update, Data.ReInit) runs until Auth is ready, picking the first profile when asked. Needs
 * {@code @Config(shadows = tv.zaltato.android.start.HostAccountManager.class)} on the test class.
 */
public final class SignedIn {

    private static final long TIMEOUT_MS = 60_000;

    private SignedIn() {}

    /** Signs "anna" in; afterwards Auth.isReady(), Auth's key and Data's channels are there. */
    public static void anna() throws Exception {
        StubServer.start(443);
        StubServer.reset();
        // Auth and Data live as long as the JVM; the SDK keeps one instance per application;
        // Robolectric resets the framework's MediaRouter for each test, so the library's router
        // (CastClass) must be made anew, as in a new process
        Auth.getInstance().clear();
        Auth.getInstance().setAccountName(null);   // a new process knows only the stored name
        ReflectionHelpers.setStaticField(ZaltatoMeSdk.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);

        List<Auth.States> states = new ArrayList<>();
        AuthObserver observer = states::add;
        Auth.getInstance().registerObserver(observer);
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            String[] answer = new String[2];
            ZaltatoMeSdk.LogInZaltato(host, MeWaitActivity.class, "anna", "anna-pass-1", new ZaltatoMeCallback() {
                @Override public void onSuccess(String message) {
                    answer[0] = message;
                    Auth.getInstance().login(message);
                }
                @Override public void onError(String message) { answer[1] = "error " + message; }
                @Override public void onCancel(String message) { answer[1] = "cancel " + message; }
            });
            idle(100);
            Intent wait = shadowOf(host).getNextStartedActivity();
            assertNotNull("no wait screen was started", wait);
            Robolectric.buildActivity(MeWaitActivity.class, wait).setup();
            waitFor("the sign-in", () -> answer[0] != null || answer[1] != null);
            assertNull(answer[1]);
            boolean[] selected = {false};
            waitFor("Auth ready", () -> {
                if (Auth.getInstance().isReady()) return true;
                Auth.States last = states.isEmpty() ? null : states.get(states.size() - 1);
                if (last == Auth.States.STATE_ERROR) fail("Auth error; states " + states);
                if (last == Auth.States.STATE_WAIT_ME_PROFILE_SELECT && !selected[0]) {
                    selected[0] = true;
                    Auth.getInstance().selectAccount(0);
                }
                return false;
            });
        } finally {
            Auth.getInstance().unregisterObserver(observer);
        }
    }

    /** Runs the main looper for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets worker threads run) until cond holds; fails after a minute. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(50);
            Thread.sleep(10);
        }
    }
}
