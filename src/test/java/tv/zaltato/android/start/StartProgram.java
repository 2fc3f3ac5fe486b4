package tv.zaltato.android.start;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.zaltato.android.player.Player;

/**
 * The start command (README "Start"): the program started the way its host starts it.
 * Robolectric creates the manifest's application; {@link Host} does the rest of the host's part.
 *
 *   mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input=start/anna.properties
 *
 * Not run by the plain `mvn -B test` (surefire excludes it); StartTest walks the same start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN, shadows = {HostAccountManager.class, HostSurfaceView.class, HostInstrumentation.class, HostActivityResult.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Host host = Host.load(System.getProperty("start.input", "start/anna.properties"));
        host.start();
        // what the program's player reports (read only, once the program is on its main screen)
        if (host.screen().equals("Main")) System.out.println("[start] player: " + (Player.getInstance().isPlaying() ? "playing" : "not playing"));
        String expect = host.input.getProperty("expect");
        if (expect != null) assertEquals("the screen the start ends on", expect, host.screen());
    }
}
