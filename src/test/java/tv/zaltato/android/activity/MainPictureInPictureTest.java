package tv.zaltato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.start.Host;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostActivityResult;
import tv.zaltato.android.start.HostInstrumentation;
import tv.zaltato.android.start.HostSurfaceView;
import tv.zaltato.android.v2.ui.left.ChannelListAdapter;
import tv.zaltato.android.v2.ui.top.TopRecyclerView;

/**
 * The README's input start/pip-channel-change.properties: on a TV, Home while a channel plays puts
 * Main in picture-in-picture (its window resized, so Main is created anew); back in the app, the
 * remote's Up switches channels and the new one plays on the recreated Main's video frame. The
 * Mains before leave no channel list or top row among Data's observers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPictureInPictureTest {
    @Test
    public void backFromPictureInPictureAChannelChangePlays() throws Exception {
        Host host = Host.load("start/pip-channel-change.properties");
        host.start();

        assertEquals("Main", host.screen());
        assertEquals("the channel after 001 (Up wraps to the last)", 108, Data.getInstance().getActiveChannelId());
        assertTrue("the new channel is playing", Player.getInstance().isPlaying());
        assertEquals("channel lists observing Data", 1, observersOf("mObservable", ChannelListAdapter.class));
        assertTrue("top rows observing Data's channel", observersOf("mChannelObservable", TopRecyclerView.class) <= 1);
    }

    private static int observersOf(String observable, Class<?> type) throws Exception {
        Field field = Data.class.getDeclaredField(observable);
        field.setAccessible(true);
        Field observers = android.database.Observable.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        int count = 0;
        for (Object o : (List<?>) observers.get(field.get(Data.getInstance()))) if (type.isInstance(o)) count++;
        return count;
    }
}
