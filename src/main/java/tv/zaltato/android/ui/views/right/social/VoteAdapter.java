/*
 * Supplies RecyclerView rows for a single poll: each row shows an option's title, text, optional
 * logo, a percentage bar and a check control, either a plain RadioButton or a CustomRadioButton
 * drawn from the vote's svg. setList loads the options, the vote, the enabled flag and the total
 * count, then sorts the options by descending count. Selection, focus, hide mode and enabled state
 * are held in fields and read only during binding, so changes to them show after the next rebind.
 * setChecked updates checked flags and per-option counts in place but does not resort or notify.
 */
package tv.zaltato.android.ui.views.right.social;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.Votes;

class VoteAdapter extends RecyclerView.Adapter<VoteAdapter.Holder> {
    /**
     * View types for the rows; every row shares one, chosen from the vote's customChecker flag.
     */
    static final int TYPE_STANDART_CHECKER = 1;
    static final int TYPE_CUSTOM_CHECKER = 2;
    /**
     * Total votes used as the denominator for each row's percentage; zero makes every row show 0%.
     */
    long mVotesCount;
    private ArrayList<Votes.VoteItem> mItemList;
    /**
     * Index of the row under the cursor; only setSelectedPosition changes it, and it checks the
     * list bounds at that moment.
     */
    private int mSelectedPosition;
    private boolean mFocused;
    /**
     * When set, no row is highlighted and the check controls are drawn at 0.15 alpha.
     */
    private boolean mHideMode;
    private Votes.Vote mVote;
    private boolean mVoteEnable;

    VoteAdapter(Context context) {
        super();
        // Stable ids come from each item's id, so items need distinct ids; this lets RecyclerView
        // track rows when sort reorders them before notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 while no vote has been set.
        return mVote != null ? (mVote.customChecker ? TYPE_CUSTOM_CHECKER : TYPE_STANDART_CHECKER) : -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        OttApplication.getInstance().setDensity(false, parent.getResources());
        return viewType == TYPE_STANDART_CHECKER ?
                new StandartHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.social_vote_item, parent, false)) :
                new CustomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.social_vote_item_custom, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A row is highlighted only while the list has focus, the row is the selected one and hide
        // mode is off; Holder.setSelected ignores repeated calls with the same state.
        holder.setSelected(mFocused && mSelectedPosition == position && !mHideMode);
        Votes.VoteItem item = mItemList.get(position);

        holder.title.setText(item.title);
        holder.text.setText(item.text);

        if (item.logo != null && !item.logo.equals("")) {
            holder.image.setVisibility(View.VISIBLE);
            // Clearing the bitmap first keeps a recycled holder from showing the previous item's
            // logo until Picasso delivers the new one.
            holder.image.setImageBitmap(null);
            Picasso.get().load(item.logo).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        int percents;
        // Integer percentage, rounded down: a value of 7 out of a total of 30 gives 700 / 30 = 23,
        // shown as "23%".
        if (mVotesCount != 0) {
            percents = (int) (item.value * 100 / mVotesCount);
        } else percents = 0;

        String progressString = percents + "%";

        holder.progressText.setText(progressString);
        // The second argument is true only for the selected row while the list is focused.
        holder.progress.setProgress(percents, mSelectedPosition == position && mFocused);

        // Check controls fade to 0.15 alpha in hide mode, otherwise 0.87 when voting is enabled
        // and 0.3 when it is not.
        if (holder instanceof StandartHolder) {
            OttApplication.getInstance().setDensity(false, ((StandartHolder) holder).itemView.getResources());
            ((StandartHolder) holder).button.setChecked(item.checked);
            ((StandartHolder) holder).button.setAlpha(mHideMode ? 0.15f : mVoteEnable ? 0.87f : 0.3f);
        } else if (holder instanceof CustomHolder) {
            // The svg is set again from the current vote on each bind, since a reused holder may
            // have been created for an earlier vote.
            OttApplication.getInstance().setDensity(false, ((CustomHolder) holder).itemView.getResources());
            ((CustomHolder) holder).button.setSVG(mVote.svg);
            ((CustomHolder) holder).button.setChecked(item.checked);
            ((CustomHolder) holder).button.setAlpha(mHideMode ? 0.15f : mVoteEnable ? 0.87f : 0.3f);
        }
    }

    /**
     * Formats the vote's start and stop times, given in seconds since the epoch, as a range in the
     * app locale. When both share day of month and month (the year is not compared), the result is
     * one date with two times, in the pattern dd.MMM.yy HH:mm followed by " - HH:mm"; otherwise
     * each end gets its own day and full month name.
     */
    private String getVoteTime(Votes.Vote vote) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(vote.start * 1000L);
        c2.setTimeInMillis(vote.stop * 1000L);
        String timeString = "";

        if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM.yy HH:mm", OttApplication.getInstance().locale);
            timeString += sdf.format(new Date(vote.start * 1000L));
            sdf = new SimpleDateFormat(" - HH:mm", OttApplication.getInstance().locale);
            timeString += sdf.format(new Date(vote.stop * 1000L));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm", OttApplication.getInstance().locale);
            timeString += sdf.format(new Date(vote.start * 1000L));
            sdf = new SimpleDateFormat(" - dd MMMM HH:mm", OttApplication.getInstance().locale);
            timeString += sdf.format(new Date(vote.stop * 1000L));
        }

        return timeString;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when no list is loaded.
        return mItemList != null ? mItemList.get(position).id : 0;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Replaces the list, vote, enabled flag and vote total; the caller's list is kept, not copied,
     * and sort reorders it in place. sort already notifies, and the notify here repeats it.
     */
    void setList(ArrayList<Votes.VoteItem> voteItemList, Votes.Vote vote, boolean enableVote, long valueCount) {
        mVoteEnable = enableVote;
        mVote = vote;
        mVotesCount = valueCount;
        mItemList = voteItemList;
        sort();
        notifyDataSetChanged();
    }

    /**
     * Marks an option checked or unchecked and changes its count by one. For a single-choice vote,
     * checking first clears the first item found checked and decrements its count, returning that
     * item's index; otherwise the result is -1. Example: checking row 2 while row 0 is checked
     * sets row 0 false, lowers its count by one, raises row 2's by one and returns 0. The count
     * moves by state alone, not by the item's previous flag, and mVotesCount, the order and the
     * views stay as they were.
     */
    int setChecked(int position, boolean state) {
        int res = -1;
        if (state && !mVote.multi) {
            for (int i = 0; i < mItemList.size(); i++) {
                Votes.VoteItem item = mItemList.get(i);
                if (item.checked) {
                    item.checked = false;
                    item.value--;
                    res = i;
                    break;
                }
            }
        }
        Votes.VoteItem item = mItemList.get(position);
        item.checked = state;

        if (state) {
            item.value++;
        } else {
            item.value--;
        }

        return res;
    }

    boolean isItemCheck(int position) {
        return mItemList.get(position).checked;
    }

    /**
     * Orders options by descending count; Collections.sort is stable, so options with equal counts
     * keep their relative order. Does nothing when no list is loaded.
     */
    public void sort() {
        if (mItemList != null) {
            Collections.sort(mItemList, new VoteComparator());
            notifyDataSetChanged();
        }
    }

    /**
     * Out-of-range positions, including every position when the list is empty, are rejected and
     * leave the current selection unchanged.
     */
    boolean setSelectedPosition(int position) {
        if (position >= 0 && position < getItemCount()) {
            mSelectedPosition = position;
            return true;
        }
        return false;
    }

    int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Returns the adapter's own list object, so changes made through it affect the rows directly.
     */
    public ArrayList<Votes.VoteItem> getList() {
        return mItemList;
    }

    /**
     * The focus, enabled and hide flags are read only in onBindViewHolder, so a rebind is needed
     * before changes to them show.
     */
    public void setFocused(boolean state) {
        mFocused = state;
    }

    void setEnableVotes(boolean state) {
        mVoteEnable = state;
    }

    boolean isEnableVote() {
        return mVoteEnable;
    }

    /**
     * Linear search by item id; returns -1 when no item matches. Positions shift after each sort.
     */
    int getPosition(int id) {
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i).id == id)
                return i;
        }
        return -1;
    }

    void setHideMode(boolean hide) {
        mHideMode = hide;
    }

    /**
     * Base row holder: finds the shared child views and animates the row background between
     * transparent and the hover_light colour as the selection changes.
     */
    class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final TextView progressText;
        final ImageView image;
        final ProgressView progress;
        /**
         * ARGB components of hover_light, split once so the animation can scale only the alpha and
         * keep the colour.
         */
        private final int[] mColor = new int[4];
        /**
         * Current background opacity factor from 0 to 1; each new animation starts from it, so
         * reversing mid-fade does not jump.
         */
        private float mAlpha;
        private ValueAnimator mBackgroundAnimator;
        private boolean mSelected;

        Holder(View itemView) {
            super(itemView);
            int color = ContextCompat.getColor(itemView.getContext(), R.color.hover_light);
            mColor[0] = Color.alpha(color);
            mColor[1] = Color.red(color);
            mColor[2] = Color.green(color);
            mColor[3] = Color.blue(color);
            title = (TextView) itemView.findViewById(R.id.title);
            text = (TextView) itemView.findViewById(R.id.text);
            progressText = (TextView) itemView.findViewById(R.id.progressText);
            image = (ImageView) itemView.findViewById(R.id.image);
            progress = (ProgressView) itemView.findViewById(R.id.progressBar);
        }

        public void setSelected(final boolean state) {
            if (mSelected != state) {
                mSelected = state;
                progress.setActive(state);
                // Listeners are removed before cancel because cancelling an Android animator also
                // calls onAnimationEnd, which would otherwise snap the background to the old
                // target.
                if (mBackgroundAnimator != null) {
                    mBackgroundAnimator.removeAllListeners();
                    mBackgroundAnimator.cancel();
                }
                int mInputMethod = MethodSelector.getInstance().getType();
                // Input method 1: no animated highlight, background stays transparent
                if (mInputMethod == 1) {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Fades from the current factor to 1 when selected or 0 when deselected over
                    // 400 ms; with a hover alpha of 200 and a factor of 0.5, the background alpha
                    // is 100.
                    mBackgroundAnimator = ValueAnimator.ofFloat(mAlpha, state ? 1f : 0f);
                    mBackgroundAnimator.setDuration(400);
                    mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mAlpha = (float) animation.getAnimatedValue();
                            itemView.setBackgroundColor(Color.argb((int) (mColor[0] * mAlpha), mColor[1], mColor[2], mColor[3]));
                        }
                    });
                    mBackgroundAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // On normal completion the background is set to the exact final
                            // opacity and the listeners are dropped.
                            mBackgroundAnimator.removeAllUpdateListeners();
                            mBackgroundAnimator.removeAllListeners();
                            mAlpha = state ? 1f : 0f;
                            itemView.setBackgroundColor(Color.argb((int) (mColor[0] * mAlpha), mColor[1], mColor[2], mColor[3]));
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    mBackgroundAnimator.start();
                }
            }

        }
    }

    /**
     * Row holder for the plain RadioButton layout.
     */
    class StandartHolder extends Holder {
        final RadioButton button;

        StandartHolder(View itemView) {
            super(itemView);
            button = (RadioButton) itemView.findViewById(R.id.button);
        }
    }

    /**
     * Row holder for the custom check layout; as an inner class it reads the adapter's mVote,
     * which must be set before such a holder is created.
     */
    class CustomHolder extends Holder {
        final CustomRadioButton button;

        CustomHolder(View itemView) {
            super(itemView);
            button = (CustomRadioButton) itemView.findViewById(R.id.button);
            button.setSVG(mVote.svg);
        }
    }

    /**
     * Sorts by count in descending order: counts 5, 9, 2 become 9, 5, 2.
     */
    private class VoteComparator implements Comparator<Votes.VoteItem> {

        @Override
        public int compare(Votes.VoteItem o1, Votes.VoteItem o2) {
            return o1.value > o2.value ? -1 : (o1.value < o2.value ? 1 : 0);
        }
    }
}
