/*
 * Part of the Android host's activity manager: an activity's result is the one it has when it
 * finishes. Android hands it over at finish(), and a later setResult() has no effect (e.g. the
 * Facebook SDK's login screen finishes with its result, then dismisses its dialog, which cancels
 * once more); Robolectric's ShadowActivity would keep the later one.
 */
package tv.zaltato.android.start;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivityResult extends ShadowActivity {
    @Implementation
    @Override
    protected void setResult(int resultCode) {
        if (!isFinishing()) super.setResult(resultCode);
    }

    @Implementation
    @Override
    protected void setResult(int resultCode, Intent data) {
        if (!isFinishing()) super.setResult(resultCode, data);
    }
}
