/*
 * Root menu entry with no sub-items. A title click sends a rootMenu event and asks MainActivity to
 * open settings.
 */
package tv.zaltato.android.ui.left.root;

import android.content.Context;
import android.view.ViewGroup;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;

class Settings extends RootSection {

    Settings(ViewGroup v, Callback _callback, int _index, int _iterface) {
        super(v, R.drawable.settings, R.drawable.settings, R.string.root_item_title_settings, _callback, _index, _iterface);
    }

    @Override
    protected void makeContent() {

    }

    @Override
    protected boolean isCanOpen() {
        return false;
    }

    @Override
    protected String getName() {
        return "settings";
    }

    @Override
    protected void ClickItem(Context context, int position) {
        // The context passed in must be a MainActivity, or the cast throws.
        OttApplication.getInstance().sendEvent("rootMenu", "settings", "title");
        ((MainActivity) context).startSettings();
    }
}
