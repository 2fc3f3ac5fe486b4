package tv.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.start.Host;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostActivityResult;
import tv.zaltato.android.start.HostInstrumentation;
import tv.zaltato.android.start.HostSurfaceView;

/**
 * The start on a phone of 360 x 740 dp, by touch alone: the sign-in dialog, the profile, the
 * mobile-data question, the UI opened by a tap, the left root's full mode, a section, a channel,
 * the devices panel, the cabinet and back (the player asks about mobile data again). Every view a
 * step names must have a size, lie whole on the screen and take the touch itself (Host's faults).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PhoneWalkTest.PHONE, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneWalkTest {
    static final String PHONE = "w360dp-h740dp-port-xxhdpi";

    @Test
    public void everyControlOnTheWayIsReachedByTouch() throws Exception {
        String[] steps = {
                "Splash tap password",
                "LoginPasswordDialog type login anna",
                "LoginPasswordDialog type password anna-pass-1",
                "LoginPasswordDialog tap loginButton",
                "Splash tap \"Home, Kyiv\"",
                "Main tap \"Play\"",
                "Main tapat ui 0.5 0.5",
                "Main tap logo",
                "Main tap RootItemTitle",
                "Main tap ChannelListItem",
                "Main tapat ui 0.5 0.5",
                "Main tap devices",
                "Main tap user",
                "Cabinet key BACK",
                "Main tap \"Play\"",
        };
        Properties in = new Properties();
        for (int i = 0; i < steps.length; i++) in.setProperty("step." + (i + 1), steps[i]);
        in.setProperty("settle", "3");
        in.setProperty("timeout", "90");
        Host host = new Host(in);
        host.start();

        assertTrue(host.faults().toString(), host.faults().isEmpty());
        assertEquals("Main", host.screen());
    }
}
