package tv.zaltato.android.v2.data;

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
import me.zaltato.android.classes.ZaltatoMeCallback2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.AuthObserver;
import tv.zaltato.android.data.Data;

/**
 * Shared by the cabinet tests (run with ZaltatoMeSdkTest.SystemAccountManager as shadow): a fresh
 * stub server and program state, the password sign-in as AccountFragment does it
 * (ZaltatoMeSdk.LogInZaltato, then Auth.login with the account name), the profile choice as
 * ProfileFragment does it (Auth.selectAccount) and a callback recorder.
 */
final class MeSession {

    static final String ANNA = "Anna (1001)";

    private static AuthObserver observer;

    private MeSession() { }

    /** Resets the stub and the process-wide program state, signs in; answers the Auth states seen. */
    static List<Auth.States> signIn(String login, String password) throws Exception {
        StubServer.start(443);
        StubServer.reset();
        // Auth, MeData, Devices, Data live as long as the class loader; the SDK keeps one instance
        // per application and Robolectric gives each test a new one
        ReflectionHelpers.setStaticField(ZaltatoMeSdk.class, "mInstance", null);
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        Auth.getInstance().clear();
        // a new start has no account until the sign-in (Auth still holds the one it read from the
        // first test's preferences, which this application's preferences do not have)
        Auth.getInstance().setAccountName(null);
        // Auth registers with Data once; another test of this sandbox may have made a new Data
        Data.getInstance().registerInitObserver(Auth.getInstance());

        // what the host does at process start and Robolectric does not: the manifest's providers
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            ContentProviderController.of(Class.forName(pi.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance()).create(pi);

        List<Auth.States> states = new CopyOnWriteArrayList<>();
        if (observer != null) Auth.getInstance().unregisterObserver(observer);
        observer = states::add;
        Auth.getInstance().registerObserver(observer);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer() {
            @Override public void onSuccess(String name) {
                Auth.getInstance().login(name);
                super.onSuccess(name);
            }
        };
        ZaltatoMeSdk.LogInZaltato(host, MeWaitActivity.class, login, password, answer);
        Intent wait = shadowOf(host).getNextStartedActivity();
        assertNotNull("no wait screen was started", wait);
        Robolectric.buildActivity(MeWaitActivity.class, wait).setup();
        answer.await("the sign-in");
        assertNull(answer.error);
        return states;
    }

    /** Runs Auth until it is ready, choosing the TV profile at index profile when it asks. */
    static void ready(List<Auth.States> states, int profile) {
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

    /** Runs the main looper until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static ZaltatoMeSdk sdk() {
        return ZaltatoMeSdk.getInstance(tv.zaltato.android.AppSingleton.getAppContext());
    }

    /** Records the answer of any of the program's callbacks the tests hand in. */
    static class Answer implements MeData.Callback, MeData.PromoCodeCallback, Devices.DeviceActionCallback,
            Devices.UpdateCallback, ZaltatoMeCallback2 {
        volatile boolean done;
        volatile String ok, error;
        volatile ZaltatoMeCallbackError coded;
        volatile int money = -1, bonus = -1;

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
        Answer await(String what) {
            waitFor(what, () -> done);
            return this;
        }
    }
}
