package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import tv.zaltato.android.SignedIn;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.v2.ui.common.PinEnter;

/**
 * Parental PIN: the device list from the devices API (Devices.updateDevices), then the PIN typed on
 * PinEnter's keypad (by touch, then by the remote's keys) and checked the way DevicesForm checks it (Devices.checkPin → CheckPinCode on
 * the stub server, whose "Living room TV" 7001 has PIN 1111).
 */
public class PinTest extends SignedIn.AsAnna {

    @Test
    public void theKeypadsPinIsCheckedByTheServerRightAcceptedWrongRefused() throws Exception {
        String[] list = new String[1];
        Devices.INSTANCE.updateDevices(new Devices.UpdateCallback() {
            @Override public void onError(String message) { list[0] = message; }
            @Override public void onSuccess() { list[0] = "ok"; }
        });
        SignedIn.waitFor("the device list", () -> list[0] != null);
        assertEquals("ok", list[0]);
        Devices.Device tv = null;
        for (Devices.Device d : Devices.INSTANCE.getDevicesList()) if (d.getId() == 7001) tv = d;
        assertNotNull("device 7001 in " + Devices.INSTANCE.getDevicesList(), tv);
        assertTrue(tv.getHasPin());
        assertNotNull("the app's own device", Devices.INSTANCE.getCurrentDevice());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PinEnter enter = new PinEnter(activity);
        String[] answer = new String[1];
        int id = tv.getId();
        enter.setListener(new PinEnter.Listener() {
            @Override public void checkPinCode(String pin) {
                Devices.INSTANCE.checkPin$zaltato(id, pin, new Devices.DeviceActionCallback() {
                    @Override public void onSuccess() { answer[0] = "accepted"; }
                    @Override public void onError(String message) { answer[0] = message; }
                });
            }
            @Override public void setPinCode(String pin) { answer[0] = "set " + pin; }
        });

        type(enter, "12345");          // a fifth digit is dropped: 1234 goes to the server
        SignedIn.waitFor("the check of 1234", () -> answer[0] != null);
        assertEquals("Negative Result for CheckPinCode : {\"valid\":false}", answer[0]);
        enter.setError(null);          // what DevicesForm does; the next key brings the keypad back empty
        SignedIn.idle(700);            // the keypad has gone while the server was asked
        MethodSelector.getInstance().setKeys();   // what Main does on a key of the remote
        enter.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null);
        SignedIn.idle(400);

        // by the remote: "5" has the focus; Up to "2", Left to "1", four presses, then the check key
        assertEquals(4, enter.getFocusedKey());
        answer[0] = null;
        for (int k : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_CENTER}) enter.onKeyUp(k, null);
        SignedIn.waitFor("the check of 1111", () -> answer[0] != null);
        assertEquals("accepted", answer[0]);
    }

    /** Presses the digit keys and then the check key (keys: 1..9 at 0..8, check 9, 0 at 10). */
    private static void type(PinEnter enter, String digits) {
        PinEnter.Key[] keys = enter.getKeys();
        for (char c : digits.toCharArray()) keys[c == '0' ? 10 : c - '1'].onClick();
        keys[9].onClick();
    }
}
