package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.zaltato.android.SignedIn.waitFor;

import java.util.List;

import kotlin.Pair;

import org.junit.Test;

import tv.zaltato.android.SignedIn;
import tv.zaltato.android.SignedIn.Answer;

/**
 * Cabinet: devices. Devices on the key that Auth got for anna's home profile: the list Auth
 * loads at start, what DevicesForm changes (name, pinning) read back, the last channel of each
 * device, and the PIN check that the forms ask before a change.
 */
public class DevicesTest extends SignedIn.AsAnna {

    @Test
    public void deviceListShowsTheAccountsDevicesAndTheFormsChanges() {
        // this app's device is the current one (from the channel list); Auth then loads the others
        waitFor("the device list", () -> Devices.INSTANCE.getDevicesList().size() == 2);
        Devices.Device self = Devices.INSTANCE.getCurrentDevice();
        assertTrue(self.isCurrent());
        assertEquals("android", self.getType());
        List<Devices.Device> others = Devices.INSTANCE.getDevicesList();
        assertEquals(2, others.size());
        Devices.Device tv = others.get(0), tablet = others.get(1);
        assertEquals(7001, tv.getId());
        assertTrue(tv.getPinned());
        assertEquals("Kids tablet", tablet.getName());
        assertTrue(tablet.getChildControl());
        Devices.Device.TimeBlock block = tablet.getTimeBlock();
        assertEquals(31, block.getDays());                 // Monday to Friday
        assertEquals(21 * 4, block.getFrom());             // 21:00 as a quarter-hour slot
        assertEquals(96, block.getTo());                   // 24:00

        // DevicesForm.onEdit and onPinned
        Answer rename = new Answer(), unpin = new Answer();
        Devices.INSTANCE.deviceAction$zaltato("Rename", 7002, new Pair[]{new Pair<>("name", "Tablet")}, rename);
        Devices.INSTANCE.deviceAction$zaltato("UnPin", 7001, (Pair[]) null, unpin);
        assertNull(rename.await("rename").error);
        assertNull(unpin.await("unpin").error);

        Answer list = new Answer(), states = new Answer();
        Devices.INSTANCE.updateDevices(list);
        assertNull(list.await("the device list").error);
        others = Devices.INSTANCE.getDevicesList();
        assertFalse(others.get(0).getPinned());
        assertEquals("Tablet", others.get(1).getName());

        // DevicesPostersAdapter: what each device watched last
        Devices.INSTANCE.updateStates(states);
        assertNull(states.await("the device states").error);
        assertEquals(103, others.get(0).getState().getChId());
        assertEquals("Cinema One", others.get(0).getState().getName());
        assertNull(Devices.INSTANCE.getCurrentDevice().getState());
    }

    /** CheckPinCode answers {"valid"} rather than {"ok"}: a wrong PIN must reach onError. */
    @Test
    public void pinCheckPassesOnlyTheDevicesPin() {
        Answer right = new Answer(), wrong = new Answer();
        Devices.INSTANCE.checkPin$zaltato(7001, "1111", right);
        Devices.INSTANCE.checkPin$zaltato(7001, "2222", wrong);
        assertNull(right.await("the right PIN").error);
        assertTrue(wrong.await("a wrong PIN").error, wrong.error.startsWith("Negative Result for CheckPinCode"));
    }
}
