package tv.zaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.start.Host;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostActivityResult;
import tv.zaltato.android.start.HostInstrumentation;
import tv.zaltato.android.start.HostSurfaceView;

/**
 * Google and Facebook sign-in from the account screen (AccountFragment), started as the start
 * command starts the program: the SDKs hand over to their sign-in services (the host's Play
 * services, the stub's Facebook device login), the program sends the token with
 * loginByGoogleToken / loginByFacebookToken and signs in, or shows the server's refusal. Each
 * SDK signs in once a process: its static state keeps the first test's application (the Facebook
 * SDK's context), so SocialSignInTest signs in with Google after a refused Facebook token and
 * SocialSignIn2Test with Facebook after a refused Google token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialSignInTest {
    @Test
    public void a_facebookTokenRefused() throws Exception {
        Properties in = new Properties();
        in.setProperty("stub.facebook.token", "facebook-token-unknown");
        refused(start("facebook", in));
    }

    @Test
    public void b_googleSignsIn() throws Exception {
        Properties in = new Properties();
        in.setProperty("google.account", "anna@stub.example");
        in.setProperty("google.code", "google-token-anna");
        assertEquals("Main", start("google", in, "Splash tap \"Home, Kyiv\"", "Main tap \"Play\"").screen());
    }

    /** Starts the program and taps the account screen's button (google or facebook), then the steps. */
    static Host start(String button, Properties in, String... steps) throws Exception {
        in.setProperty("step.1", "Splash tap " + button);
        for (int i = 0; i < steps.length; i++) in.setProperty("step." + (i + 2), steps[i]);
        in.setProperty("settle", "3");
        SignedIn.reset();   // the program's state as in a new process (the test before left its own)
        Host host = new Host(in);
        host.start();
        return host;
    }

    /** The program's error on the account screen: the server's refusal of the token. */
    static void refused(Host host) {
        assertTrue(host.messages().toString(), host.messages().stream().anyMatch(m -> m.startsWith("snackbar:") && m.contains("InvalidSocialToken") && m.contains("1005")));
        assertEquals("Splash-ACCOUNT", host.screen());
    }
}
