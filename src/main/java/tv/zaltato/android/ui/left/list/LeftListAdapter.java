/*
 * Feeds a RecyclerView with channel ids, binding each id to a ListItemHolder (created as
 * ListItemHolderN) with channel data looked up from Data, or showing a single EmptyHolder row with
 * an error text when the list is empty. setList rereads the list-size preference and swaps the id
 * array on the main looper. getItemViewType packs list size, the active row and showMode into one
 * view type, which onCreateViewHolder decodes to pick a layout. Two highlights are tracked:
 * activePosition marks the active programme and selectedPosition the current channel. The attached
 * RecyclerView is kept in mRecyclerView so updates can stop its scrolling first.
 */
package tv.zaltato.android.ui.left.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.ui.left.list.holders.ListItemHolder;
import tv.zaltato.android.ui.left.list.holders.ListItemHolderN;
import tv.zaltato.android.utils.UiSelector;

public class LeftListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_EMPTY = 0;
    public static final int NOW = 0;
    public static final int NEXT = 1;
    private static final int LIST_SIZE_NORMAL = 0;
    private static final int LIST_SIZE_BIG = 1;

    private RecyclerView mRecyclerView;
    /**
     * Channel ids in display order; an empty array still yields one row, the empty placeholder.
     */
    private int[] mList;
    /**
     * Passed unchanged to every created and bound holder; the adapter only stores it.
     */
    private int type = 0;
    /**
     * Set in setList from the settings.display.listType preference: "normal" gives
     * LIST_SIZE_NORMAL and any other value gives LIST_SIZE_BIG.
     */
    private int listSize = LIST_SIZE_NORMAL;
    // выделяет активную передачу
    private int activePosition = -1;
    // выделяет текущий канал в списке
    private int selectedPosition = -1;
    /**
     * ARGB components handed to each ListItemHolderN: index 0 is alpha, then red, green and blue.
     */
    private int[] selectorColor = new int[4];
    private int[] activeColor = new int[4];
    /**
     * Carried in the low bits of every item view type, so a new mode through setShowMode makes
     * rows rebind under view types for that mode.
     */
    private int showMode = 1;

    LeftListAdapter(Context context) {
        super();
        mList = new int[0];
        // The selector color is fully transparent, split into its components.
        int color = Color.TRANSPARENT;
        selectorColor[0] = Color.alpha(color);
        selectorColor[1] = Color.red(color);
        selectorColor[2] = Color.green(color);
        selectorColor[3] = Color.blue(color);

        color = ContextCompat.getColor(context, R.color.accent_10);
        // The active color keeps the accent's RGB but uses a fixed alpha of 200 out of 255.
        activeColor[0] = 200;
        activeColor[1] = Color.red(color);
        activeColor[2] = Color.green(color);
        activeColor[3] = Color.blue(color);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Moves the current-channel highlight from selectedPosition to position and does nothing if it
     * is already there. A row whose holder is on screen is toggled in place through select(). A
     * row without a found holder is refreshed later with a posted notifyItemChanged, after
     * scrolling is stopped, so it picks up the new state when bound. Positions outside
     * 0..getItemCount()-1, or a null recyclerView, only update the field.
     */
    void setSelectedPosition(int position, RecyclerView recyclerView) {
        if (selectedPosition != position) {
            // убираем с предыдушей позиции
            if ((selectedPosition >= 0 && selectedPosition < getItemCount()) && recyclerView != null) {
                RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                if (v instanceof ListItemHolder) {
                    ((ListItemHolder) v).select(false);
                } else {
                    // стопим скролинг
                    recyclerView.stopScroll();
                    // Captured now because selectedPosition is overwritten below, before this
                    // runnable runs.
                    final int oldPosition = selectedPosition;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(oldPosition);
                        }
                    });
                }
            }
            // на новую позицию
            selectedPosition = position;
            if ((position >= 0 && position < getItemCount()) && recyclerView != null) {
                RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                if (v instanceof ListItemHolder) {
                    ((ListItemHolder) v).select(true);
                } else {
                    // This runnable reads selectedPosition when it runs, so a later call made
                    // before it executes redirects the refresh to the newest position. An
                    // IllegalStateException from notifying while RecyclerView is computing a
                    // layout or scroll is printed and dropped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // стопим скролинг
                                if (mRecyclerView != null)
                                    mRecyclerView.stopScroll();
                                notifyItemChanged(selectedPosition);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ListItemHolder)
            ((ListItemHolder) holder).clear();
    }

    /**
     * High bits mark big lists and the active row, and low bits hold showMode. In a normal list
     * only the active row gets the 0xf0000000 prefix; in a big list the active row gets 0xff000000
     * and the others 0xfff00000. Example: a big list with showMode 3 gives a non-active row
     * 0xfff00003. An empty list returns TYPE_EMPTY for its single placeholder row.
     */
    @Override
    public int getItemViewType(int position) {
        // старшие биты - размер списка и активная позиция, младшие - режим показа
        int ret;
        if (mList.length == 0)
            ret = TYPE_EMPTY;
        else {
            if (listSize == LIST_SIZE_NORMAL)
                ret = position == activePosition ?
                        0xf0000000 | showMode
                        : showMode;
            else
                ret = position == activePosition ?
                        0xff000000 | showMode
                        : 0xfff00000 | showMode;
        }
        return ret;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OttApplication.getInstance().setDensity(false, parent.getResources());
        RecyclerView.ViewHolder holder;
        // Placeholder row, created when getItemViewType reported an empty list.
        if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(listSize == LIST_SIZE_NORMAL ?
                                    R.layout.left_list_empty
                                    : R.layout.left_list_empty_big,
                            parent, false);
            holder = new EmptyHolder(v);
        } else {
            View v;
            // Each case group covers one showMode, both bare and under each of the three prefixes.
            // Modes 1, 3 and 4 get their own layouts and any other value falls to the default;
            // each comes in a normal or big variant chosen by listSize.
            switch (viewType) {
                case 1:
                case 0xff000001:
                case 0xfff00001:
                case 0xf0000001:
                    v = LayoutInflater.from(parent.getContext()).inflate(listSize == LIST_SIZE_NORMAL ? R.layout.left_list_item_full_n : R.layout.left_list_item_full_n_big, parent, false);
                    break;
                case 3:
                case 0xff000003:
                case 0xfff00003:
                case 0xf0000003:
                    v = LayoutInflater.from(parent.getContext()).inflate(listSize == LIST_SIZE_NORMAL ? R.layout.left_list_item_logo_text : R.layout.left_list_item_logo_text_big, parent, false);
                    break;
                case 4:
                case 0xff000004:
                case 0xfff00004:
                case 0xf0000004:
                    v = LayoutInflater.from(parent.getContext()).inflate(listSize == LIST_SIZE_NORMAL ? R.layout.left_list_item_thumb_n : R.layout.left_list_item_thumb_n_big, parent, false);
                    break;
                default:
                    v = LayoutInflater.from(parent.getContext()).inflate(listSize == LIST_SIZE_NORMAL ? R.layout.left_list_item_n : R.layout.left_list_item_n_big, parent, false);
            }
            // Masking with 0x0000FFFF strips the prefix, so the holder receives the bare showMode;
            // for example, 0xff000004 becomes 4.
            holder = new ListItemHolderN(v, 0x0000FFFF & viewType, type, selectorColor, activeColor);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The channel is looked up by id from Data at bind time, and the holder is told whether
        // this row is the active programme and whether it is the selected channel.
        if (holder instanceof ListItemHolder)
            ((ListItemHolder) holder).set(
                    Data.getInstance().getChannelById(mList[position]),
                    position == activePosition, position == selectedPosition, type);
        else {
            // The only non-item holder is the empty placeholder, which shows the list-empty error
            // string.
            if (holder instanceof EmptyHolder)
                ((EmptyHolder) holder).text.setText(((EmptyHolder) holder).text.getResources().getString(R.string.error_list_empty));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row so that the placeholder is displayed.
        int cnt = mList.length;
        if (cnt == 0) cnt = 1;
        return cnt;
    }

    /**
     * Writes the favourite flag directly onto the channel object returned by Data, then rebinds
     * that row; out-of-range positions are ignored.
     */
    void SetFav(int position, boolean state) {
        if (position >= 0 && position < mList.length) {
            Data.getInstance().getChannelById(mList[position]).fav = state;
            notifyItemChanged(position);
        }
    }

    /**
     * Only stores the index and refreshes no row; because the active row's view type differs from
     * the others, the change shows once rows are rebound.
     */
    void setActivePosition(int position) {
        activePosition = position;
    }

    int getActivePosition() {
        return activePosition;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so that posted updates can stop scrolling first; it is cleared on detach and in
        // stop().
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * The list-size preference and activePosition take effect at once, while the array swap and
     * notifyDataSetChanged wait for the main looper. A null list becomes an empty array, which
     * gives the single placeholder row.
     */
    void setList(final int[] list, final int activePosition, OttApplication application) {
        // делаем перерисовку в UI - потоке
        listSize = application.getPreference().getString("settings.display.listType", "normal").equals("normal") ? LIST_SIZE_NORMAL : LIST_SIZE_BIG;
        this.activePosition = activePosition;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // стопим скролинг
                    if (mRecyclerView != null)
                        mRecyclerView.stopScroll();
                    if (list != null)
                        mList = list;
                    else {
                        mList = new int[0];
                    }
                    notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setShowMode(int showMode) {
        // Off the main looper it logs the stack trace and, if attached, shows a toast, but it
        // still applies the mode.
        if (!(Looper.getMainLooper() == Looper.myLooper())) {
            Log.e(getClass().getName(), "NO UI THREAD!!!!!!!!!!!!!\n" + UiSelector.getStackTrace());
            if (mRecyclerView != null)
                Toast.makeText(mRecyclerView.getContext(), "NO UI THREAD!!!!!!!!!!!!!\nОбязательно скажи последовательность действий перед этим :)", Toast.LENGTH_LONG).show();
        }
        this.showMode = showMode;
        if (mRecyclerView != null)
            mRecyclerView.stopScroll();
        notifyDataSetChanged();
    }

    /**
     * Drops both the RecyclerView reference and the list; getChannelId then returns -1.
     */
    public void stop() {
        mRecyclerView = null;
        mList = null;
    }

    /**
     * Returns the channel id at focusPosition, or -1 when the position is out of range or the list
     * is null.
     */
    int getChannelId(int focusPosition) {
        if (mList != null && focusPosition >= 0 && focusPosition < mList.length)
            return mList[focusPosition];
        return -1;
    }

    /**
     * Linear search for the first row holding channelId, returning -1 if none does; with duplicate
     * ids the lowest position wins.
     */
    int getPosition(int channelId) {
        for (int i = 0; i < mList.length; i++)
            if (mList[i] == channelId)
                return i;
        return -1;
    }

    /**
     * Holder for the single row shown when the list is empty; text is the view with id text in
     * either empty layout.
     */
    private class EmptyHolder extends RecyclerView.ViewHolder {
        TextView text;

        EmptyHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

}
