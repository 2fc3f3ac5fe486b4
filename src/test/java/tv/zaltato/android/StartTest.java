package tv.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.zaltato.android.data.Data;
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
 * then the right one, the profile, Main with a channel playing, the remote's Up to the next
 * channel (which plays), and the channel list.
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
        in.setProperty("step.8", "Main key DPAD_UP");      // the next channel
        in.setProperty("step.9", "Main key DPAD_LEFT");
        in.setProperty("settle", "5");
        // a wired network, as on a TV: on mobile data the program asks before it plays a channel
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        Host host = new Host(in);
        host.start();

        // the wrong password: the server's error was shown while the sign-in screen came back (the
        // message names what was shown, any step not reached and the last screen)
        assertTrue(host.messages() + " " + host.faults() + " on " + host.screen(), host.messages().stream().anyMatch(m -> m.startsWith("snackbar:") && m.contains("1004")));
        // the right one: Main, its channel list on screen with the stub's channels, a channel playing
        assertEquals("Main", host.screen());
        RecyclerView list = host.topActivity().findViewById(R.id.channelsList);
        assertTrue(list.isShown() && list.getGlobalVisibleRect(new Rect()));
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals("the channel after 001 (Up wraps to the last)", 108, Data.getInstance().getActiveChannelId());
        assertTrue("the new channel is playing", Player.getInstance().isPlaying());
    }
}
