package me.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.zaltato.android.SignedIn.ANNA;
import static tv.zaltato.android.SignedIn.waitFor;

import android.app.Activity;
import android.app.Application;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.activity.MeWaitActivity;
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
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.SignedIn.Answer;
import tv.zaltato.android.start.HostAccountManager;

/**
 * The ZaltatoMe SDK against the stub server (stubs/server), reached by the app's own network code
 * through the hosts file and trust store of the test JVM (surefire argLine). The sign-in runs the
 * way the app's AccountFragment calls it: ZaltatoMeSdk.LogInZaltato → AccountManager.addAccount →
 * the app's authenticator → MeWaitActivity (ZaltatoMeAuthLoader) → the SDK's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ZaltatoMeSdkTest {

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
        assertEquals(ANNA, login.ok);

        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);
        assertTrue(sdk.isLogged(ANNA));
        assertEquals("1001", sdk.getValueFromAccount(ANNA, ZaltatoMeAccount.KEY_USER_ID));
        // After adding the account the wait screen reads the profile: the cabinet asks for a
        // sign-in (3001), which the SDK does by a key challenge signed with the stored private key.
        assertEquals(ZaltatoMeProfile.makeAvatarUrl("av-1001"), sdk.getValueFromAccount(ANNA, "Avatar_url"));

        Answer token = new Answer();
        sdk.getToken(ANNA, ZaltatoMeAccount.APP_OTT, token, false);
        token.await("the token");
        assertNull(token.error);
        assertFalse(token.ok.isEmpty());
    }

    @Test
    public void wrongPasswordReturnsTheServersErrorAndAddsNoAccount() throws Exception {
        Answer login = signIn("anna", "not-annas-password");
        assertNull(login.ok);
        // The loader words code 1004 (InvalidCredentials) itself and appends the server's code.
        assertEquals(app.getString(tv.zaltato.android.R.string.me_login_passwor_invalid) + ", Code: 1004", login.error);
        assertEquals(0, ZaltatoMeSdk.getInstance(app).getAccounts().length);
    }

    @Test
    public void signingInAgainAnswersTheAccountAlreadyOnTheDevice() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").ok);
        // the same user by e-mail: no second account, no "already exists" error
        Answer again = signIn("anna@stub.example", "anna-pass-1");
        assertNull(again.error);
        assertEquals(ANNA, again.ok);
        assertEquals(1, ZaltatoMeSdk.getInstance(app).getAccounts().length);
    }

    @Test
    public void tvCabinetCallsSignInOnDemandAndPassOnTheCallsResultOrError() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").ok);
        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);

        // No TV-cabinet session yet: 3001, sign-in by an app token, then the call again.
        Answer accounts = new Answer();
        sdk.cabinetTvMethod(ANNA, "Account/AccountSwitch", "getAvailableAccounts", null, accounts);
        waitFor("getAvailableAccounts", () -> accounts.ok != null || accounts.coded != null);
        assertNull(String.valueOf(accounts.coded), accounts.coded);
        JSONArray list = new JSONArray(accounts.ok);
        assertEquals(2, list.length());
        assertEquals("acc-1001-home", list.getJSONObject(0).getString("account_id"));

        // A failed call: status false, result {code, type, message}.
        Answer gift = new Answer();
        sdk.cabinetTvMethod(ANNA, "Purse/PromoGiftActivator", "activateGift", new Object[] {"NO-SUCH-CODE"}, gift);
        waitFor("activateGift", () -> gift.ok != null || gift.coded != null);
        assertNull(gift.ok);
        assertEquals(5301, gift.coded.code);
        assertEquals("PromoNotFound: No promo code 'NO-SUCH-CODE', code: 5301", gift.coded.error);
    }

    @Test
    public void sessionCookiesAreKeptOnTheAccountPerUrl() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").ok);
        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);
        Answer first = new Answer();
        sdk.cabinetTvMethod(ANNA, "Purse/PurseViewer", "getPurseStatus", null, first);
        waitFor("the first getPurseStatus", () -> first.ok != null || first.coded != null);
        assertNotNull(String.valueOf(first.coded), first.ok);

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
        waitFor("the second getPurseStatus", () -> second.ok != null || second.coded != null);
        assertEquals(first.ok, second.ok);
    }

    @Test
    public void removingAnAccountAnswersOnceWhenItIsGone() throws Exception {
        assertEquals(ANNA, signIn("anna", "anna-pass-1").ok);
        ZaltatoMeSdk sdk = ZaltatoMeSdk.getInstance(app);
        List<Integer> accountsAtSuccess = new CopyOnWriteArrayList<>();
        Answer removed = new Answer() {
            @Override public void onSuccess(String data) {
                accountsAtSuccess.add(sdk.getAccounts().length);
                super.onSuccess(data);
            }
        };
        // as AccountFragment's long press does
        sdk.removeAccount(Robolectric.buildActivity(Activity.class).setup().get(), 0, ANNA, removed);
        removed.await("the removal");
        waitFor("the account removed", () -> sdk.getAccounts().length == 0);
        SignedIn.idle(200);
        assertEquals(Collections.singletonList(0), accountsAtSuccess);
        assertNull(sdk.getCookieCabinet(ANNA));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Signs in the way AccountFragment does and drives the wait screen that the app's
     * authenticator starts, until the SDK's callback answers.
     */
    private Answer signIn(String login, String password) throws Exception {
        Answer answer = new Answer();
        ActivityController<MeWaitActivity> screen = SignedIn.meSignIn(login, password, answer);
        answer.await("the sign-in");
        assertTrue(screen.get().isFinishing());
        return answer;
    }

}
