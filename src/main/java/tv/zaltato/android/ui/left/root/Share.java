/*
 * Root menu entry with no sub-items. A title click builds a plain-text share message and opens the
 * system chooser for it.
 */
package tv.zaltato.android.ui.left.root;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.UiSelector;

class Share extends RootSection {
    Share(ViewGroup v, Callback _callback, int _index, int _interface) {
        super(v, R.drawable.share, R.drawable.share, R.string.root_item_title_share, _callback, _index, _interface);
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
        return "share";
    }

    @Override
    protected void ClickItem(Context context, int index) {
        OttApplication.getInstance().sendEvent("rootMenu", "share", "title");

        // Switches UiSelector's active element to R.id.ui before the chooser opens.
        UiSelector.getInstance().setActive(R.id.ui);

        Channel channel = Data.getInstance().getActiveChannel();

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        // The message starts with a fixed app link that carries the current user's id.
        String text = "https://play.google.com/store/apps/details?id=tv.zaltato.android&referrer=utm_source=shared&utm_medium=social&utm_term=rootmenu&utm_content="
                + AuthTv.getInstance().mUserId + "&utm_campaign=AndroidZaltatoTV_17092503";
        if (channel != null) {
            // A positive start time is taken as a known current programme. Its title is wrapped in
            // double quotes unless it already contains one.
            if (channel.now.start > 0) {
                String title = channel.now.title;
                if (!title.contains("\"")) title = "\"" + title + "\"";
                text += String.format(context.getResources().getString(R.string.share_app_channel_now), title, channel.title);
            } else {
                text += String.format(context.getResources().getString(R.string.share_app_channel), channel.title);
            }
        } else {
            // Without an active channel only the generic share text is added.
            text += context.getResources().getString(R.string.share_app);
        }
        i.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share_choose)));
    }
}
