package tv.zaltato.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tv.zaltato.android.SignedIn;

/**
 * Auto-off: Data.restartOffTimer on the signed-in program's active channel leads Data's observers
 * (Main, which shows OffTimerView) to onCallOff after three hours, or at the end of the next
 * programme when that is later; the "off" setting (Data.isAutoOff, as SettingsPanel sets it)
 * cancels a pending switch-off.
 */
public class OffTimerTest extends SignedIn.AsAnna {

    private static final long THREE_HOURS = 3 * 60 * 60 * 1000L;
    private static final long MINUTE = 60_000L;

    @Test
    public void theOffEventComesAfterTheTimeAndTheOffSettingCancelsIt() throws Exception {
        Data data = Data.getInstance();
        if (data.getActiveChannel() == null) data.setActiveChannelPosition(0);   // as Main.startUI does
        int[] offs = {0};
        data.registerObserver(new Data.Observer() {
            @Override public void onChangeDataState(int state) { }
            @Override public void onInitProgress(int progress, int max) { }
            @Override public void onSpriteEvent(int type) { }
            @Override public void onChannelListCreate(int[] list, int position, boolean showAtFirst) { }
            @Override public void onChannelActiveChange(Channel ch, int position) { }
            @Override public void onRemoveListPosition(int position) { }
            @Override public void onChannelBlocked(Channel ch, int position) { }
            @Override public void onCallOff() { offs[0]++; }
            @Override public void onDataStop() { }
            @Override public void onUpdatedEntry(int from) { }
            @Override public void onListCreatedStart(boolean value) { }
        });
        assertTrue("auto-off is the default", data.isAutoOff);
        Channel ch = data.getActiveChannel();
        assertNotNull(ch);

        data.restartOffTimer();
        long delay = THREE_HOURS;
        if (ch.next != null) delay = Math.max(delay, ch.next.stop * 1000L - System.currentTimeMillis());
        SignedIn.idle(delay - MINUTE);
        assertEquals("no switch-off before the time", 0, offs[0]);
        SignedIn.idle(2 * MINUTE);
        assertEquals(1, offs[0]);

        data.restartOffTimer();
        data.isAutoOff = false;                 // settings.autooff = off
        data.restartOffTimer();
        SignedIn.idle(2 * delay);
        assertEquals("no switch-off with auto-off off", 1, offs[0]);
    }
}
