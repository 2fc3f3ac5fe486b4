package me.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.account.ZaltatoMeAuthenticator;
import me.zaltato.android.account.ZaltatoMeAuthenticatorService;
import me.zaltato.android.activity.MeWaitActivity;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeProfile;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The ZaltatoMe SDK against the stub server (stubs/server), reached by the app's own network code
 * through the hosts file and trust store of the test JVM (surefire argLine). The sign-in runs the
 * way the app's AccountFragment calls it: ZaltatoMeSdk.LogInZaltato → AccountManager.addAccount →
 * the app's authenticator → MeWaitActivity (ZaltatoMeAuthLoader) → the SDK's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZaltatoMeSdkTest.SystemAccountManager.class)
public class ZaltatoMeSdkTest {

    private static final String ANNA = "Anna (1001)";
    private static final String TV_CABINET = "https://api-billing.zaltato.tv/cabinet.php";

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start(443);
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The SDK keeps one instance per process; Robolectric gives every test a new application
        // (and a new account manager), so the instance of an earlier test must not be reused.
        ReflectionHelpers.setStaticField(ZaltatoMeSdk.class, "mInstance", null);
    }

    @Test
    public void passwordLoginAddsTheAccountAndGetsItsToken() throws Exception {
        Answer login = signIn("anna", "anna-pass-1");
        assertNull(login.error);
        assertEquals(ANNA, login.success);

        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);
        assertTrue(sdk.isLogged(ANNA));
        assertEquals("1001", sdk.getValueFromAccount(ANNA, ZaltatoMeAccount.KEY_USER_ID));
        // After adding the account the wait screen reads the profile: the cabinet asks for a
        // sign-in (3001), which the SDK does by a key challenge signed with the stored private key.
        assertEquals(ZaltatoMeProfile.makeAvatarUrl("av-1001"), sdk.getValueFromAccount(ANNA, "Avatar_url"));

        Answer token = new Answer();
        sdk.getToken(ANNA, ZaltatoMeAccount.APP_OTT, token, false);
        waitFor(() -> token.success != null || token.error != null, "the token");
        assertNull(token.error);
        assertFalse(token.success.isEmpty());
    }

    @Test
    public void wrongPasswordReturnsTheServersErrorAndAddsNoAccount() throws Exception {
        Answer login = signIn("anna", "not-annas-password");
        assertNull(login.success);
        // The loader words code 1004 (InvalidCredentials) itself and appends the server's code.
        assertEquals(app.getString(tv.zaltato.android.R.string.me_login_passwor_invalid) + ", Code: 1004", login.error);
        assertEquals(0, ZaltatoMeSdk.getInstance(app).getAccounts().length);
    }

    @Test
    public void signingInAgainAnswersTheAccountAlreadyOnTheDevice() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").success);
        // the same user by e-mail: no second account, no "already exists" error
        Answer again = signIn("anna@stub.example", "anna-pass-1");
        assertNull(again.error);
        assertEquals(ANNA, again.success);
        assertEquals(1, ZaltatoMeSdk.getInstance(app).getAccounts().length);
    }

    @Test
    public void tvCabinetCallsSignInOnDemandAndPassOnTheCallsResultOrError() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").success);
        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);

        // No TV-cabinet session yet: 3001, sign-in by an app token, then the call again.
        Answer accounts = new Answer();
        sdk.cabinetTvMethod(ANNA, "Account/AccountSwitch", "getAvailableAccounts", null, accounts);
        waitFor(() -> accounts.success != null || accounts.coded != null, "getAvailableAccounts");
        assertNull(String.valueOf(accounts.coded), accounts.coded);
        JSONArray list = new JSONArray(accounts.success);
        assertEquals(2, list.length());
        assertEquals("acc-1001-home", list.getJSONObject(0).getString("account_id"));

        // A failed call: status false, result {code, type, message}.
        Answer gift = new Answer();
        sdk.cabinetTvMethod(ANNA, "Purse/PromoGiftActivator", "activateGift", new Object[] {"NO-SUCH-CODE"}, gift);
        waitFor(() -> gift.success != null || gift.coded != null, "activateGift");
        assertNull(gift.success);
        assertEquals(5301, gift.coded.code);
        assertEquals("PromoNotFound: No promo code 'NO-SUCH-CODE', code: 5301", gift.coded.error);
    }

    @Test
    public void sessionCookiesAreKeptOnTheAccountPerUrl() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").success);
        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);
        Answer first = new Answer();
        sdk.cabinetTvMethod(ANNA, "Purse/PurseViewer", "getPurseStatus", null, first);
        waitFor(() -> first.success != null || first.coded != null, "the first getPurseStatus");
        assertNotNull(String.valueOf(first.coded), first.success);

        Map<String, String> cookies = new HashMap<>();
        for (String entry : sdk.getValueFromAccount(ANNA, ZaltatoMeAccount.KEY_COOKIES).split(",")) {
            String[] urlCookie = entry.split(";");
            cookies.put(urlCookie[0], urlCookie[1]);
        }
        assertEquals(cookies.get(ZaltatoMeNetwork.URL_CABINET), sdk.getCookieCabinet(ANNA));
        assertTrue(String.valueOf(cookies), cookies.get(TV_CABINET).startsWith("ZMSESS="));

        // Keep only the TV cabinet's cookie and drop the key: any new sign-in would fail, so the
        // next call (a new ZaltatoMeNetwork) answers only if it reads and sends that cookie.
        sdk.setValueToAccount(ANNA, ZaltatoMeAccount.KEY_COOKIES, TV_CABINET + ";" + cookies.get(TV_CABINET));
        sdk.setValueToAccount(ANNA, ZaltatoMeAccount.KEY_PRIVATE, null);
        Answer second = new Answer();
        sdk.cabinetTvMethod(ANNA, "Purse/PurseViewer", "getPurseStatus", null, second);
        waitFor(() -> second.success != null || second.coded != null, "the second getPurseStatus");
        assertEquals(first.success, second.success);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Signs in the way AccountFragment does and drives the wait screen that the app's
     * authenticator starts, until the SDK's callback answers.
     */
    private Answer signIn(String login, String password) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Answer answer = new Answer();
        ZaltatoMeSdk.LogInZaltato(host, MeWaitActivity.class, login, password, answer);

        Intent wait = shadowOf(host).getNextStartedActivity();
        assertNotNull("no wait screen was started", wait);
        assertEquals(MeWaitActivity.class.getName(), wait.getComponent().getClassName());
        ActivityController<MeWaitActivity> screen = Robolectric.buildActivity(MeWaitActivity.class, wait).setup();
        waitFor(() -> answer.success != null || answer.error != null || answer.cancelled, "the sign-in");
        assertTrue(screen.get().isFinishing());
        return answer;
    }

    private static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Records what the SDK hands to a callback (the callbacks run on the SDK's threads). */
    static final class Answer implements ZaltatoMeCallback2 {
        volatile String success, error;
        volatile ZaltatoMeCallback2.ZaltatoMeCallbackError coded;
        volatile boolean cancelled;

        @Override public void onSuccess(String data) { success = data; }
        @Override public void onSuccess(String[] data) { }
        @Override public void onError(String message) { error = message; }
        @Override public void onError(ZaltatoMeCallbackError e) { coded = e; }
        @Override public void onCancel(String info) { cancelled = true; }
    }

    /**
     * Stands in for the system's AccountManagerService in AccountManager.addAccount, which
     * Robolectric's ShadowAccountManager does not run (it answers a made-up account name without
     * asking an authenticator): finds the authenticator the manifest declares for the account type,
     * asks it to add the account, starts the activity it answers from the caller's activity, and
     * hands the activity's answer (AccountAuthenticatorResponse) to the caller's callback on the
     * main thread.
     */
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            AddSession session = new AddSession(callback, handler);
            Context context = RuntimeEnvironment.getApplication();
            if (!ZaltatoMeAuthenticatorService.class.getName().equals(authenticatorService(context, accountType))) {
                session.abort(new AuthenticatorException("no authenticator for " + accountType));
                return session;
            }
            Bundle answer = new ZaltatoMeAuthenticator(context).addAccount(session.response, accountType,
                    authTokenType, requiredFeatures, addAccountOptions);
            Intent intent = answer == null ? null : (Intent) answer.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) activity.startActivity(intent);
            else if (answer != null) session.response.onResult(answer);
            return session;
        }

        /** The service whose authenticator meta-data names this account type, as the system reads it. */
        private static String authenticatorService(Context context, String accountType) {
            PackageManager pm = context.getPackageManager();
            Intent action = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
            for (ResolveInfo info : pm.queryIntentServices(action, PackageManager.GET_META_DATA)) {
                Bundle meta = info.serviceInfo.metaData;
                if (meta == null || meta.getInt("android.accounts.AccountAuthenticator") == 0) continue;
                try (XmlResourceParser xml = context.getResources().getXml(meta.getInt("android.accounts.AccountAuthenticator"))) {
                    int type;
                    while ((type = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                        if (type == XmlResourceParser.START_TAG && xml.getName().equals("account-authenticator")
                                && accountType.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType")))
                            return info.serviceInfo.name;
                    }
                } catch (Exception e) {
                    throw new AssertionError("can't read the authenticator meta-data of " + info.serviceInfo.name, e);
                }
            }
            return null;
        }
    }

    /** One addAccount call: completed by the authenticator's response, as AccountManager's AmsTask. */
    static final class AddSession implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Bundle result;
        private volatile Exception failure;

        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse() {
            @Override public void onResult(Bundle value) { complete(value, null); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) {
                abort(code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                        : new AuthenticatorException(message));
            }
            @Override public IBinder asBinder() { return null; }
        });

        AddSession(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        void abort(Exception e) { complete(null, e); }

        private void complete(Bundle value, Exception e) {
            if (done.getCount() == 0) return;
            result = value;
            failure = e;
            done.countDown();
            if (callback != null)
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return done.getCount() == 0; }

        @Override
        public Bundle getResult() throws OperationCanceledException, java.io.IOException, AuthenticatorException {
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, java.io.IOException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (failure instanceof OperationCanceledException) throw (OperationCanceledException) failure;
            if (failure != null) throw (AuthenticatorException) failure;
            return result;
        }
    }
}
