/*
 * Robolectric tests of the cabinet jobs that MeData and Auth carry, run against the stub server.
 * The @Before method signs anna in and keeps the list of Auth states it records. Each test first
 * calls ready(states, index) to finish Auth on one TV profile: 0 is the home profile and 1 the
 * dacha profile. A cabinet change is then sent through sdk().cabinetTvMethod or a MeData method,
 * and MeData is reloaded and read back. Each answer arrives in an Answer object that the test
 * awaits. Money is given in hundredths, e.g. 15250 for a purse of 152.50. The stub server is
 * stopped once, after the last test of the class.
 */
package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.zaltato.android.SignedIn.ANNA;
import static tv.zaltato.android.SignedIn.ready;
import static tv.zaltato.android.SignedIn.sdk;
import static tv.zaltato.android.SignedIn.waitFor;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import me.zaltato.android.activity.Cabinet;
import me.zaltato.android.classes.ZaltatoMeProfile;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.SignedIn.Answer;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.start.HostAccountManager;

/**
 * The cabinet jobs that MeData and Auth carry, on the stub server's account anna (TV profiles
 * acc-1001-home: Optimal + Sport, purse 152.50 + 30 bonus, a card; acc-1001-dacha: partner
 * KyivNet). Each test signs in and runs Auth to ready the way the program does, so MeData is
 * initialised by Auth (STATE_INIT_ME) before the job is done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class MeDataTest {

    /**
     * Seconds in a day; the tests treat period bounds as seconds, so 14 * DAY = 1209600 is a
     * two-week span.
     */
    private static final long DAY = 86400;
    /**
     * Used for the promo calls and to resolve the message strings that the tests expect.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The states Auth went through since sign-in, as SignedIn.signIn records them; tests wait on
     * this list and clear it.
     */
    private List<Auth.States> states;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test starts from a fresh sign-in with anna's password.
        states = SignedIn.signIn("anna", "anna-pass-1");
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Pick account / profile: ProfileFragment's list and Auth.selectAccount. */
    @Test
    public void choosingTheSecondTvProfileRunsTheProgramOnItsPartnerService() {
        // The account has two TV profiles, so Auth stops and waits for a choice.
        waitFor("the profile choice", () -> states.contains(Auth.States.STATE_WAIT_ME_PROFILE_SELECT));
        // The accounts come in the server's order: home at index 0, the dacha partner profile at
        // index 1.
        AccountData[] accounts = Auth.getInstance().getAvailableAccounts();
        assertEquals(2, accounts.length);
        assertEquals("Home, Kyiv", accounts[0].getAccount_description());
        assertFalse(accounts[0].getPartner());
        assertEquals("acc-1001-dacha", accounts[1].getAccount_id());
        assertTrue(accounts[1].getPartner());
        assertNotNull("the provider's SVG logo, drawn", accounts[1].getProvider_bitmap());

        // Choosing index 1 stores the dacha profile's id under tv_account_id, which the restart
        // below relies on.
        ready(states, 1);
        assertEquals("acc-1001-dacha", AppSingleton.getPreference().getString("tv_account_id", null));
        // the key is the partner profile's: its service and its (only) device
        assertTrue(MeData.INSTANCE.isPartnerMode());
        assertEquals("kyivnet", MeData.INSTANCE.getPartnerInfo().getCode());
        assertEquals("KyivNet TV", MeData.mPeriodNow.getPrimaryPacket().getChannelKit().getName());
        assertNotNull(Devices.INSTANCE.getCurrentDevice());
        assertTrue(Devices.INSTANCE.getDevicesList().isEmpty());

        // a new start (profiles not loaded yet) takes the saved choice without asking
        states.clear();
        // The list is cleared first so that only the states of the new start are checked; clear
        // then callRestart starts Auth again with no profiles loaded.
        Auth.getInstance().clear();
        Auth.getInstance().callRestart();
        waitFor("Auth ready again", () -> Auth.getInstance().isReady());
        assertFalse(String.valueOf(states), states.contains(Auth.States.STATE_WAIT_ME_PROFILE_SELECT));
        // The saved id alone picks index 1, with no select state recorded.
        assertEquals(1, Auth.getInstance().getAccountIndex());
        assertTrue(MeData.INSTANCE.isPartnerMode());
    }

    /** Cabinet: profile. The nickname typed in Cabinet is saved on leaving; Main then reloads MeData. */
    @Test
    public void nicknameChangedInTheCabinetIsReadBackByMeData() {
        ready(states, 0);
        List<ZaltatoMeProfile> changed = new ArrayList<>();
        // Records every profile MeData reports; the last one recorded must be the renamed profile.
        MeData.INSTANCE.registerObserver(new MeData.Observer() {
            @Override public void onMeProfileChanged(ZaltatoMeProfile profile) { changed.add(profile); }
        });
        assertEquals("Anna", MeData.INSTANCE.meProfile().name);

        // The count before the cabinet opens, so that any later toast reads as a failed save.
        int toasts = ShadowToast.shownToastCount();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 100 starts the cabinet from a plain activity; the intent it started is
        // taken from the shadow and used to build Cabinet.
        sdk().showCabinet(host, 100, Auth.getInstance().getAccountName());
        ActivityController<Cabinet> cabinet = Robolectric.buildActivity(Cabinet.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        // The form appears only once the cabinet has its profile, so the test waits for the
        // nickname field.
        waitFor("the cabinet form", () -> cabinet.get().findViewById(R.id.input_nick) != null);
        EditText nick = cabinet.get().findViewById(R.id.input_nick);
        assertEquals("Anna", nick.getText().toString());
        nick.setText("Annushka");
        // Leaving the cabinet (pause, then stop) is what triggers the save.
        cabinet.pause().stop();
        ZaltatoMeProfile kept = ReflectionHelpers.getField(cabinet.get(), "mProfile");
        // The wait ends on either a saved name or a new toast; the next assertion fails if a toast
        // came.
        waitFor("the cabinet's save", () -> "Annushka".equals(kept.name) || ShadowToast.shownToastCount() > toasts);
        assertEquals("error shown: " + ShadowToast.getTextOfLatestToast(), toasts, ShadowToast.shownToastCount());

        Answer reload = new Answer();
        // Reloads the profile, which should both update meProfile and notify the observer.
        MeData.INSTANCE.getProfile(reload);     // Main.onActivityResult(REQUEST_CODE_CABINET)
        reload.await("the profile");
        assertNull(reload.error);
        assertEquals("Annushka", MeData.INSTANCE.meProfile().name);
        assertEquals("Annushka", changed.get(changed.size() - 1).name);
    }

    /** Cabinet: services. A suspension (ServicesCardSuspense) shows in the periods, then is aborted. */
    @Test
    public void suspendingAndResumingTheServiceMovesItsEnd() {
        ready(states, 0);
        MeData.Period now = MeData.mPeriodNow;
        assertEquals("Optimal", now.getPrimaryPacket().getChannelKit().getName());
        assertArrayEquals(new MeData.MeId[]{new MeData.MeId("00000000000000b1")}, now.getMiniPackets());
        assertNull(MeData.INSTANCE.getMPeriodSuspend$zaltato());
        // The current period's end before the suspension, kept to measure the shift against.
        long end = now.getActual().getTo();

        suspense("suspend");
        MeData.Period suspended = MeData.INSTANCE.getMPeriodSuspend$zaltato();
        assertNotNull(suspended);
        // The suspension lasts 14 days, and the current period's end moves out by the same 14
        // days.
        assertEquals(14 * DAY, suspended.getActual().getTo() - suspended.getActual().getFrom());
        assertEquals(end + 14 * DAY, MeData.mPeriodNow.getActual().getTo());

        suspense("abortCurrentSuspense");
        assertNull(MeData.INSTANCE.getMPeriodSuspend$zaltato());
        // Aborting restores the old end, allowing a tolerance of 5 seconds.
        assertEquals(end, MeData.mPeriodNow.getActual().getTo(), 5);
    }

    /** Cabinet: balance / payment. The purse and card as loaded at start; a card payment stays unpaid. */
    @Test
    public void cardPaymentIsRequestedButLeavesThePurseUnpaid() throws Exception {
        ready(states, 0);
        // Money, bonus, threshold, lack. The numbers fit threshold minus purse: 19800 - 15250 -
        // 3000 = 1550.
        assertBill(15250, 3000, 19800, 1550);
        MeData.PayData pay = MeData.INSTANCE.getPayData();
        assertTrue(pay.getBonusPay());
        assertEquals("exists", pay.getIPayStatus());
        assertEquals("4149 **** **** 1234", pay.getCards()[0].getMask());
        assertEquals("Stub Bank", pay.getCards()[0].getBank().getName());
        assertEquals("card-anna-1", pay.getAutoPay().getCard());

        // BalanceForm.pay: slider value * 100, the selected card, the language
        Answer paid = new Answer();
        // 50 * 100 = 5000, a slider value of 50 in hundredths, then the card id and the language.
        sdk().cabinetTvMethod(Auth.getInstance().getAccountName(), "Purse/IPayPaymentManager", "pay",
                new Object[]{50 * 100, "card-anna-1", "en"}, paid);
        assertNull(paid.await("the payment").error);
        Answer refresh = new Answer();
        MeData.INSTANCE.getBalance(refresh);
        assertNull(refresh.await("the balance").error);
        // The refreshed bill is unchanged, because the stub leaves the payment unpaid.
        assertBill(15250, 3000, 19800, 1550);

        Answer status = new Answer();
        // The ok answer of the pay call is passed as the argument to getPaymentStatus.
        sdk().cabinetTvMethod(ANNA, "Purse/IPayPaymentManager", "getPaymentStatus", new Object[]{paid.ok}, status);
        assertEquals("unpaid", new JSONObject(status.await("the payment status").ok).getString("status"));
    }

    /** Promo codes: a code's info, its activation (the balance follows), and only once. */
    @Test
    public void promoCodeIsActivatedOnceAndCredited() {
        ready(states, 0);
        Answer first = new Answer();
        // The call both looks the code up and activates it; 2000 money and 2000 bonus are added,
        // giving 17250 and 5000, and the lack drops to 0 because 19800 - 17250 - 5000 is negative.
        MeData.INSTANCE.getPromoCodeInfo$zaltato(app, "1111222233334444", first);
        first.await("the activation");
        assertNull(first.error);
        assertEquals(2000, first.money);
        assertEquals(2000, first.bonus);
        assertBill(17250, 5000, 19800, 0);

        Answer again = new Answer();
        // The same code a second time gets the 5208 message, and the bill stays as it was after
        // the first activation.
        MeData.INSTANCE.getPromoCodeInfo$zaltato(app, "1111222233334444", again);
        assertEquals(app.getString(R.string.right_balance_bonus_error_activate_5208), again.await("the second activation").error);
        assertBill(17250, 5000, 19800, 0);
    }

    /** PromoCodeInfoCallback words the lookup's failures: no such code, an expired code (5309). */
    @Test
    public void promoLookupFailuresGetTheirOwnMessages() {
        ready(states, 0);
        Answer unknown = new Answer(), expired = new Answer();
        MeData.INSTANCE.getPromoCodeInfo$zaltato(app, "NO-SUCH-CODE", unknown);
        MeData.INSTANCE.getPromoCodeInfo$zaltato(app, "2019201920192019", expired);
        assertEquals(app.getString(R.string.right_balance_bonus_error_not_found), unknown.await("unknown code").error);
        assertEquals(app.getString(R.string.right_balance_bonus_error_5309), expired.await("expired code").error);
        // Failed lookups leave the bill exactly as it was loaded at start.
        assertBill(15250, 3000, 19800, 1550);
    }

    /**
     * Calls a SuspenseManager method with no arguments, then reloads the periods so that
     * mPeriodNow and the suspend period show the change; both calls must succeed.
     */
    private void suspense(String method) {
        Answer call = new Answer(), periods = new Answer();
        sdk().cabinetTvMethod(Auth.getInstance().getAccountName(), "Service/SuspenseManager", method, null, call);
        assertNull(call.await(method).error);
        MeData.INSTANCE.getPeriods$zaltato(periods);
        assertNull(periods.await("the periods").error);
    }

    /**
     * Compares MeData's bill account as it was last loaded, with all amounts in hundredths.
     */
    private static void assertBill(int money, int bonus, int threshold, int lack) {
        MeData.BillAccount b = MeData.INSTANCE.getBillAccount();
        assertEquals(money, b.getBalance().getMoney());
        assertEquals(bonus, b.getBalance().getBonus());
        assertEquals(threshold, b.getThreshold());
        assertEquals(lack, b.getMoneyLack());
    }
}
