package tv.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.player.Player;
import tv.zaltato.android.start.Host;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostActivityResult;
import tv.zaltato.android.start.HostInstrumentation;
import tv.zaltato.android.start.HostSurfaceView;

/**
 * The start command's walk (StartProgram, README "Start") as a test: the real AppSingleton and
 * Splash against the stub server, the user signing in on the program's own views. One process, as
 * on a device: first a wrong password (the sign-in screen comes back with the server's error),
 * then the right one, the profile, and Main with the channel list and a channel playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void wrongPasswordThenSignInToMain() throws Exception {
        Properties in = new Properties();
        in.setProperty("step.1", "Splash tap password");
        in.setProperty("step.2", "LoginPasswordDialog type login anna");
        in.setProperty("step.3", "LoginPasswordDialog type password not-annas-password");
        in.setProperty("step.4", "LoginPasswordDialog tap loginButton");
        in.setProperty("step.5", "LoginPasswordDialog type password anna-pass-1");
        in.setProperty("step.6", "LoginPasswordDialog tap loginButton");
        in.setProperty("step.7", "Splash tap \"Home, Kyiv\"");
        in.setProperty("step.8", "Main key DPAD_LEFT");
        in.setProperty("settle", "5");
        Host host = new Host(in);
        host.start();

        // the wrong password: the server's error was shown while the sign-in screen came back
        assertTrue(host.messages().toString(), host.messages().stream().anyMatch(m -> m.startsWith("snackbar:") && m.contains("1004")));
        // the right one: Main, its channel list on screen with the stub's channels, a channel playing
        assertEquals("Main", host.screen());
        RecyclerView list = host.topActivity().findViewById(R.id.channelsList);
        assertTrue(list.isShown() && list.getGlobalVisibleRect(new Rect()));
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertTrue("a channel is playing", Player.getInstance().isPlaying());
    }
}
