package tv.zaltato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * The README's input start/pip-channel-change.properties: on a TV, Home while a channel plays puts
 * Main in picture-in-picture (its window resized, so Main is created anew); back in the app, the
 * remote's Up switches channels and the new one plays on the recreated Main's video frame.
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
    }
}
