/*
 * Binds a row that shows only a channel thumbnail and a progress bar. setInternal passes the
 * channel id and active flag to the thumbnail and sets the progress bar from the current
 * programme, or turns it off when there is none. updateScreen and updateGraph schedule delayed
 * thumbnail refreshes.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.view.View;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.left.list.ListProgress;

public class ListItemHolderLogoThumb extends ListItemHolder {

    private final Thumbs thumbs;

    private final ListProgress progress;

    public ListItemHolderLogoThumb(View v, int type, int[] selectorColor, int[] activeColor) {
        super(v, type, selectorColor, activeColor);
        thumbs = (Thumbs) itemView.findViewById(R.id.thumb);
        progress = (ListProgress) itemView.findViewById(R.id.timeProgress);
    }

    @Override
    protected void setInternal() {
        thumbs.set(channel.id, act);

        // A positive now.start means programme data exists; otherwise progress is disabled.
        if (channel.now.start > 0) {

            progress.set(channel.now.start, channel.now.stop, act);
        } else {

            progress.set(false);
        }
    }

    @Override
    public void onEpgChange() {

    }

    /**
     * The channel id captured now is compared when the post runs, so a refresh for a row since
     * rebound elsewhere is skipped.
     */
    public void updateScreen(int delay) {
        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id)
                    thumbs.updateScreen();
            }
        }, delay);
    }

    public void updateGraph(int delay) {
        final int id = channel.id;
        thumbs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (channel != null && id == channel.id)
                    thumbs.updateGraph();
            }
        }, delay);
    }

}
