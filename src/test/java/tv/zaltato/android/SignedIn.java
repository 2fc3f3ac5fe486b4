package tv.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.activity.MeWaitActivity;
import me.zaltato.android.classes.ZaltatoMeCallback;
import me.zaltato.android.classes.ZaltatoMeCallback2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.AuthObserver;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.v2.data.Devices;
import tv.zaltato.android.v2.data.MeData;

/**
 * Test helper: the program's signed-in state, reached the way the program reaches it. A fresh stub
 * server and program state; the ZaltatoMe password sign-in as AccountFragment does it
 * (ZaltatoMeSdk.LogInZaltato through the SDK's wait screen, then Auth.login with the account
 * name); Auth's own state machine (version check, TV profiles, account switch, key update,
 * Data.ReInit) run until Auth is ready, choosing the profile as ProfileFragment does
 * (Auth.selectAccount); and a callback recorder. Needs
 * {@code @Config(shadows = tv.zaltato.android.start.HostAccountManager.class)} on the test class
 * (which {@link AsAnna} carries).
 */
public final class SignedIn {

    /** The stub server's account name of the user anna. */
    public static final String ANNA = "Anna (1001)";

    private static final long TIMEOUT_MS = 60_000;

    private static AuthObserver observer;

    private SignedIn() {}

    /** Base of the test classes each of whose tests starts with anna signed in ({@link #anna()}). */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = HostAccountManager.class)
    public abstract static class AsAnna {
        @Before
        public void signInAsAnna() throws Exception {
            anna();
        }

        @AfterClass
        public static void stopServer() {
            StubServer.stop();
        }
    }

    /** Signs "anna" in on her first TV profile; afterwards Auth.isReady(), Auth's key and Data's channels are there. */
    public static void anna() throws Exception {
        ready(signIn("anna", "anna-pass-1"), 0);
    }

    /**
     * Resets the stub server and the process-wide program state, signs in; answers the Auth
     * states seen (recorded until the next sign-in).
     */
    public static List<Auth.States> signIn(String login, String password) throws Exception {
        reset();
        List<Auth.States> states = new CopyOnWriteArrayList<>();
        if (observer != null) Auth.getInstance().unregisterObserver(observer);
        observer = states::add;
        Auth.getInstance().registerObserver(observer);
        Answer answer = new Answer() {
            @Override public void onSuccess(String name) {
                Auth.getInstance().login(name);
                super.onSuccess(name);
            }
        };
        meSignIn(login, password, answer);
        answer.await("the sign-in");
        assertNull(answer.error);
        return states;
    }

    /** A fresh stub server and the program's state as in a new process of this test's application. */
    public static void reset() throws Exception {
        StubServer.start(443);
        StubServer.reset();
        // Auth, MeData, Devices, Data live as long as the class loader; the SDK keeps one instance
        // per application and Robolectric gives each test a new one; Robolectric resets the
        // framework's MediaRouter for each test, so the library's router (CastClass) must be made
        // anew, as in a new process
        ReflectionHelpers.setStaticField(ZaltatoMeSdk.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        // a new start has no account until the sign-in (Auth still holds the one of the last
        // test, which this application's preferences do not have): sign it out as the program
        // does, and forget Auth's profiles
        Auth.getInstance().logout();
        Auth.getInstance().clear();
        // Auth registers with Data once; another test of this sandbox may have made a new Data
        Data.getInstance().registerInitObserver(Auth.getInstance());

        // what the host does at process start and Robolectric does not: the manifest's providers
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            ContentProviderController.of(Class.forName(pi.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance()).create(pi);
    }

    /**
     * The SDK's password sign-in as AccountFragment calls it: LogInZaltato from a host activity,
     * then the wait screen that the app's authenticator starts; answers that screen. The
     * callback gets the SDK's answer.
     */
    public static ActivityController<MeWaitActivity> meSignIn(String login, String password, ZaltatoMeCallback callback) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ZaltatoMeSdk.LogInZaltato(host, MeWaitActivity.class, login, password, callback);
        idle(100);   // the account manager starts the authenticator's screen on the main thread
        Intent wait = shadowOf(host).getNextStartedActivity();
        assertNotNull("no wait screen was started", wait);
        assertEquals(MeWaitActivity.class.getName(), wait.getComponent().getClassName());
        return Robolectric.buildActivity(MeWaitActivity.class, wait).setup();
    }

    /** Runs Auth until it is ready, choosing the TV profile at index profile when it asks. */
    public static void ready(List<Auth.States> states, int profile) {
        boolean[] chosen = {false};
        waitFor("Auth ready, states " + states, () -> {
            if (states.contains(Auth.States.STATE_ERROR)) fail("Auth error " + Auth.INSTANCE.getErrorMessage$zaltato() + ", states " + states);
            if (!chosen[0] && states.contains(Auth.States.STATE_WAIT_ME_PROFILE_SELECT)) {
                chosen[0] = true;
                Auth.getInstance().selectAccount(profile);
            }
            return Auth.getInstance().isReady();
        });
    }

    /** Runs the main looper for ms of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets worker threads run) until cond holds; fails after a minute. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The ZaltatoMe SDK of this test's application. */
    public static ZaltatoMeSdk sdk() {
        return ZaltatoMeSdk.getInstance(AppSingleton.getAppContext());
    }

    /** Records the answer of any of the program's callbacks the tests hand in. */
    public static class Answer implements MeData.Callback, MeData.PromoCodeCallback, Devices.DeviceActionCallback,
            Devices.UpdateCallback, ZaltatoMeCallback2 {
        public volatile boolean done;
        public volatile String ok, error;
        public volatile ZaltatoMeCallbackError coded;
        public volatile int money = -1, bonus = -1;

        @Override public void success() { done = true; }
        @Override public void success(int money, int bonus) { this.money = money; this.bonus = bonus; done = true; }
        @Override public void error(String message) { error = String.valueOf(message); done = true; }
        @Override public void onSuccess() { done = true; }
        @Override public void onSuccess(String data) { ok = data; done = true; }
        @Override public void onSuccess(String[] data) { done = true; }
        @Override public void onError(String message) { error(message); }
        @Override public void onError(ZaltatoMeCallbackError e) { coded = e; }
        @Override public void onCancel(String info) { error("cancel " + info); }

        /** Waits for the answer (a coded cabinet error follows its text on the same thread). */
        public Answer await(String what) {
            waitFor(what, () -> done);
            return this;
        }
    }
}
