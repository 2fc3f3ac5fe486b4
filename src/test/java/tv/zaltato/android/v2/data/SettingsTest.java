/*
 * Robolectric tests of the Settings singleton, which turns R.xml.settings into a tree of
 * SettingsItem. The tests count the rows SettingsAdapter builds from that tree and click items
 * through SettingsPanel.onClick, which writes the preferences. After each click the tree is read
 * again, or the same item objects are checked, to see the stored value, the checked radio, the
 * description and the enabled state. The second test reads the items before toggleDevel, so that
 * developer mode starts from its stored value.
 */
package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.v2.data.Settings.SettingsItem;
import tv.zaltato.android.v2.ui.settings.SettingsAdapter;
import tv.zaltato.android.v2.ui.settings.SettingsPanel;

/**
 * Settings: R.xml.settings parsed by v2/data/Settings into the tree the SettingsPanel shows, and a
 * choice made through the panel's own click handler landing in the preferences the program reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theXmlGivesThePanelItsSectionsAndAChoiceLandsInThePrefs() {
        // The root item; its children are section headers and setting items, in the XML's order.
        SettingsItem root = Settings.INSTANCE.getItems();
        assertEquals(R.string.settings_title, root.getTitle());
        List<Integer> headers = new ArrayList<>();
        for (SettingsItem it : root.getChildrenItems()) if (it.isHeader()) headers.add(it.getTitle());
        // The debug header is in the tree, but the adapter hides it: 4 visible sections + 15 items
        // = 19 rows.
        assertEquals(Arrays.asList(R.string.settings_header_display, R.string.settings_header_play,
                R.string.settings_header_system, R.string.settings_header_app, R.string.settings_header_debug), headers);
        // the panel's list: 4 sections and 15 items; the debug section stays hidden
        assertEquals(19, new SettingsAdapter().getItemCount());

        // find looks only at the root's direct children, so the settings items sit beside the
        // headers rather than under them.
        SettingsItem backPlay = find(root, "settings.display.backPlay");
        assertEquals("no", backPlay.getValue());
        assertEquals(R.string.settings_display_back_play_no, backPlay.getDescription());
        // Child 1 is the "status" radio; child 0 is the option checked by default, which matches
        // the stored "no".
        SettingsItem status = backPlay.getChildrenItems().get(1);
        assertEquals("RadioItem", status.getType());
        assertEquals("status", status.getValue());
        assertTrue(backPlay.getChildrenItems().get(0).getChecked());
        assertFalse(status.getChecked());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clicking a radio through the panel stores its value under its parent's name.
        new SettingsPanel(activity).onClick(status);
        // what Main.onUserLeaveHint reads to pick the background player
        assertEquals("status", AppSingleton.getPreference().getString("settings.display.backPlay", "no"));
        // Read again from Settings to see the new value, the moved check and the matching
        // description.
        SettingsItem again = find(Settings.INSTANCE.getItems(), "settings.display.backPlay");
        assertEquals("status", again.getValue());
        assertTrue(again.getChildrenItems().get(1).getChecked());
        assertEquals(R.string.settings_display_back_play_status, again.getDescription());
    }

    @Test
    public void developerModeShowsTheDebugRowsAndAnItemFollowsTheItemItDependsOn() {
        // Reading the items first loads the stored debug flag (off), so toggleDevel turns
        // developer mode on and returns true.
        Settings.INSTANCE.getItems();                      // isDebug as stored: off
        assertTrue(Settings.INSTANCE.toggleDevel());
        // 23 rows, the 19 rows from before plus 4 debug rows.
        assertEquals(23, new SettingsAdapter().getItemCount());

        SettingsItem root = Settings.INSTANCE.getItems();
        SettingsItem check = find(root, "settings.debug.alpha.check");
        SettingsItem update = find(root, "settings.debug.alpha.update");
        assertTrue(update.getDebug());
        // update stays disabled until check is on; the click on check's "on" child enables the
        // same update object and stores "true".
        assertFalse("enabled only while alpha checks are on", update.getEnabled());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SettingsPanel(activity).onClick(check.getChildrenItems().get(0));   // "on"
        assertTrue(update.getEnabled());
        assertEquals("true", AppSingleton.getPreference().getString("settings.debug.alpha.check", null));
    }

    /**
     * Searches direct children only, and fails the test with the item's name when nothing matches.
     */
    private static SettingsItem find(SettingsItem parent, String name) {
        for (SettingsItem it : parent.getChildrenItems()) if (name.equals(it.getName())) return it;
        throw new AssertionError("no settings item " + name);
    }
}
