package tv.zaltato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.start.HostSurfaceView;

/**
 * The onboarding screen: Wizard asks the TV cabinet for anna's achievements (her first-row
 * achievements are reached, no bill one is), shows the first step not reached — 2, the bill step —
 * with its picture and label, and its button opens Main on the bill menu.
 */
@Config(shadows = {HostAccountManager.class, HostSurfaceView.class})
public class WizardTest extends SignedIn.AsAnna {

    @Test
    public void showsTheFirstStepNotReachedAndItsButtonOpensMainThere() {
        Wizard wizard = Robolectric.buildActivity(Wizard.class).setup().get();
        SharedPreferences prefs = AppSingleton.getPreference();
        SignedIn.waitFor("the wizard's step", () -> prefs.contains("last_wizard_step"));
        assertEquals(2, prefs.getInt("last_wizard_step", 0));
        assertNotNull(((ImageView) wizard.findViewById(R.id.image)).getDrawable());
        assertEquals(wizard.getString(R.string.wizard_button_2), ((Button) wizard.findViewById(R.id.button)).getText().toString());

        wizard.findViewById(R.id.button).performClick();
        Intent main = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("tvapp://tv.example/?zone=right&menu=bill", main.getDataString());
        assertTrue(wizard.isFinishing());
    }
}
