package me.zaltato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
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
        // the README start to Main, then a tap opens the UI instead of its last step (Left)
        Properties in = new Properties();
        try (InputStream start = getClass().getClassLoader().getResourceAsStream("start/anna.properties")) {
            in.load(start);
        }
        in.setProperty("step.7", "Main tapat ui 0.5 0.5");
        in.setProperty("step.8", "Main tap user");
        in.setProperty("step.9", "Cabinet tap userImage");
        in.setProperty("step.10", "Cabinet wait 5");
        in.setProperty("pick.image", "#4caf50");
        Host host = new Host(in);
        host.start();

        assertEquals(host.faults().toString(), "Cabinet", host.screen());
        assertNull("the wait overlay is gone", host.topActivity().findViewById(R.id.waitStub));
    }
}
