/*
 * Both tests drive the program through SocialSignInTest's start helper, which writes the taps as
 * numbered step properties, resets SignedIn and starts a Host. NAME_ASCENDING ordering runs the
 * refused Google token before the Facebook sign-in, in the same process.
 */
package tv.zaltato.android;

import static org.junit.Assert.assertEquals;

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
 * The other half of SocialSignInTest: a Google token the server refuses, then Facebook's
 * device login signing bohdan in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialSignIn2Test {
    @Test
    public void a_googleTokenRefused() throws Exception {
        Properties in = new Properties();
        in.setProperty("google.account", "stranger@stub.example");
        in.setProperty("google.code", "google-token-unknown");
        // refused looks for a snackbar naming InvalidSocialToken and code 1005, and checks that
        // the Splash-ACCOUNT screen stays up.
        SocialSignInTest.refused(SocialSignInTest.start("google", in));
    }

    @Test
    public void b_facebookSignsIn() throws Exception {
        Properties in = new Properties();
        in.setProperty("stub.facebook.token", "facebook-token-bohdan");
        // start makes the Facebook tap step 1, so this Play tap becomes step 2, with no Splash
        // entry chosen in between.
        assertEquals("Main", SocialSignInTest.start("facebook", in, "Main tap \"Play\"").screen());
    }
}
