/*
 * Builds a social button from an attribute set naming the btn_google string. It checks that the
 * text is btn_add filled with that string, both right after construction and after
 * setLinked(false, null).
 */
package me.zaltato.android.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zaltato.android.R;

/** The sign-in screen's social buttons (me_activity_login): an unlinked one offers to link its layout text. */
@RunWith(RobolectricTestRunner.class)
public class ButtonSocialLinkTest {
    @Test
    public void anUnlinkedButtonOffersToLinkItsLayoutTextOnce() {
        // Wrapping the application in AppTheme lets the view resolve its themed attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ButtonSocialLink google = new ButtonSocialLink(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@string/btn_google").build());
        String link = context.getString(R.string.btn_add, context.getString(R.string.btn_google));
        assertEquals(link, google.getText().toString());

        // Marking it unlinked again must not wrap the label a second time.
        google.setLinked(false, null);
        assertEquals(link, google.getText().toString());
    }
}
