package me.zaltato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.R;
import tv.zaltato.android.start.Host;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostActivityResult;
import tv.zaltato.android.start.HostInstrumentation;
import tv.zaltato.android.start.HostSurfaceView;

/** From the start, the cabinet's avatar: a picture picked, uploaded to the stub, and the form free again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CabinetAvatarTest {
    @Test
    public void aPickedAvatarIsUploadedAndTheWaitEnds() throws Exception {
        String[] steps = {
                "Splash tap password",
                "LoginPasswordDialog type login anna",
                "LoginPasswordDialog type password anna-pass-1",
                "LoginPasswordDialog tap loginButton",
                "Splash tap \"Home, Kyiv\"",
                "Main tap \"Play\"",
                "Main tapat ui 0.5 0.5",
                "Main tap user",
                "Cabinet tap userImage",
                "Cabinet wait 5",
        };
        Properties in = new Properties();
        for (int i = 0; i < steps.length; i++) in.setProperty("step." + (i + 1), steps[i]);
        in.setProperty("pick.image", "#4caf50");
        in.setProperty("timeout", "120");
        Host host = new Host(in);
        host.start();

        assertEquals(host.faults().toString(), "Cabinet", host.screen());
        assertNull("the wait overlay is gone", host.topActivity().findViewById(R.id.waitStub));
    }
}
