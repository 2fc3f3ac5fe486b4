package tv.zaltato.android.v2.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cast without a cast device (and without Play services' cast framework): CastClass, which the
 * player asks before it plays, answers that nothing is available or connected, tells a new observer
 * so at once, and a stream handed to it waits without a receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CastClassTest {

    @Test
    public void withoutACastDeviceNothingIsAvailableAndPlayingStaysLocal() {
        List<String> events = new ArrayList<>();
        CastClass cast = CastClass.INSTANCE;
        cast.registerObserver(new CastClass.CastObserver() {
            @Override public void onCastConnect(int connect) { events.add("connect " + connect); }
            @Override public void onCastAvailable(boolean available) { events.add("available " + available); }
            @Override public void onCastError(String message) { events.add("error " + message); }
        });
        assertEquals(List.of("connect -1"), events);
        assertFalse(cast.isAvailable());
        assertFalse(cast.isConnect());
        assertTrue(cast.getDevices().isEmpty());
        cast.play("https://stream.tvportal.example/101/index.m3u8", "Zaltato News");
        cast.disconnect();
        assertEquals(List.of("connect -1"), events);
    }
}
