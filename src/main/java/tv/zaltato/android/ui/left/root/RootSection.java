/*
 * Builds one collapsible section of the left root menu: a title row and, when isCanOpen allows, a
 * content holder of item rows whose height animates open and shut on a title click. The
 * constructor calls makeContent, so subclasses fill the items through addItem while the section is
 * being built. Focus is an index where 0 is the title and k is item k-1. setPrevPosition and
 * setNextPosition move it, and getFocusedPosition turns it into a y and a height. Height changes,
 * live animated heights and animation start and end go out through Callback, tagged with the
 * section's index.
 */
package tv.zaltato.android.ui.left.root;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

abstract class RootSection {
    ArrayList<RootItem> mItems;
    /**
     * -1 means the section holds no focus, 0 the title row, and any k from 1 to mItems.size() the
     * item at list index k-1.
     */
    int mFocusedPosition = -1;

    /**
     * A value of 1 picks the compact title layout; any other value picks the big one.
     */
    final int mInterfaceType;

    /**
     * Passed back on each height callback so the owner knows which section changed.
     */
    final int mCallbackIndex;
    Callback mCallback;
    ImageView mTitleIco;
    ImageView mTitleIcoActive;
    FrameLayout mHolder, mContentHolder;
    ViewGroup mTitle;
    View mChevron;
    TextView mTitleText;
    boolean mOpen;
    /**
     * Holds the running open or close animation; it is cancelled before another one starts.
     */
    private ValueAnimator mAnimator;
    /**
     * Current drawn height. It starts at the title height, is updated on each animation frame and
     * is reset to the title height by close.
     */
    float mHeightNow;
    /**
     * mHeightContent is the sum of all item heights, built up by addItem.
     */
    int mHeightTitle, mHeightContent, mIco, mIcoActive;

    RootSection(ViewGroup v, final int _ico, final int _ico_active, final int titleRes, Callback _callback, int _index, int _interface) {
        mInterfaceType = _interface;
        mCallbackIndex = _index;
        mCallback = _callback;
        mIco = _ico;
        mIcoActive = _ico_active;
        OttApplication.getInstance().setDensity(false, v.getResources());
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        // Inflated without attaching to v; getView hands out the title or its holder for the
        // caller to place.
        mTitle = (ViewGroup) inflater.inflate(mInterfaceType == 1 ? R.layout.left_root_title : R.layout.left_root_title_big, v, false);
        mTitleIco = (ImageView) mTitle.findViewById(R.id.icon);
        mTitleIco.setImageResource(mIco);
        mTitleIcoActive = (ImageView) mTitle.findViewById(R.id.iconActive);
        mTitleIcoActive.setImageResource(mIcoActive);
        mTitleText = (TextView) mTitle.findViewById(R.id.title);
        mTitleText.setText(titleRes);
        mChevron = mTitle.findViewById(R.id.chevron);
        mChevron.setVisibility(isCanOpen() ? View.VISIBLE : View.INVISIBLE);

        // Measuring with zero specs (UNSPECIFIED) gives the natural title height before any layout
        // pass.
        mTitle.measure(0, 0);
        mHeightNow = mHeightTitle = mTitle.getMeasuredHeight();
        // The list and content holder must exist before makeContent, because addItem writes to
        // both.
        if (isCanOpen()) {
            mItems = new ArrayList<>();
            createContentHolder(v);
            makeContent();
            // A section that can open but got no items hides its chevron, yet a title click still
            // toggles it.
            if (mItems.size() == 0) mChevron.setVisibility(View.INVISIBLE);
            // Once makeContent has summed the item heights, the content holder is sized to that
            // total.
            mContentHolder.getLayoutParams().height = mHeightContent;
            mContentHolder.requestLayout();
        }
    }

    private float mViewY;

    /**
     * The stored y, not the view's own y, is what getY, getFocusedPosition and ClickByCoord use.
     */
    public void setY(float y) {
        mViewY = y;
        getView().setY(mViewY);
    }

    public void clear() {

    }

    public float getY() {
        return mViewY;
    }

    protected abstract void makeContent();

    protected abstract boolean isCanOpen();

    protected abstract String getName();

    protected abstract void ClickItem(Context context, int position);

    /**
     * Returns null when unfocused. On the title it returns the section y and the title height. On
     * an item it adds the title height and the item view's y. Example: section y 100, title 60,
     * focused item at view y 40 gives (200, that item's height).
     */
    Pair<Float, Integer> getFocusedPosition() {
        if (mFocusedPosition < 0 || mItems != null && mFocusedPosition > mItems.size())
            return null;
        float _y = mViewY;
        int _h = mHeightTitle;
        if (mFocusedPosition > 0 && mItems != null) {
            RootItem __item = mItems.get(mFocusedPosition - 1);
            _y += __item.getView().getY() + mHeightTitle;
            _h = __item.getHeight();
        }
        return new Pair<>(_y, _h);
    }

    /**
     * From no focus it jumps to the last row: the item count if open, else the title. Stepping
     * onto the title clicks it, which toggles an openable section. It returns false once focus
     * drops below the title to -1.
     */
    boolean setPrevPosition() {
        boolean result = true;
        int max = mOpen ? mItems.size() : 0;
        if (mFocusedPosition < 0) mFocusedPosition = max;
        else {
            mFocusedPosition--;
            if (mFocusedPosition == 0) {
                Click(getView().getContext());
            }
            result = mFocusedPosition >= 0;
        }
        return result;
    }

    /**
     * From -1 focus lands on the title. Going past the last row resets to -1 and returns false;
     * with 3 items open, focus 3 becomes 4, then -1.
     */
    boolean setNextPosition() {
        boolean result = true;
        int max = mOpen ? mItems.size() : 0;
        mFocusedPosition++;
        if (mFocusedPosition > max) {
            mFocusedPosition = -1;
            result = false;
        }
        return result;
    }

    void setPositionFirst() {
        mFocusedPosition = 0;
    }

    void setPositionLast() {
        mFocusedPosition = mOpen ? mItems.size() : 0;
    }

    void removePosition() {
        mFocusedPosition = -1;
    }

    /**
     * Fades the content only while the section is open.
     */
    void setOpenFraction(float fraction) {
        if (mOpen)
            mContentHolder.setAlpha(fraction);
    }

    /**
     * Closes at once without animation. mOpen is cleared first so getHeight returns the title
     * height for the holder. A chevron rotation of 180 marks the closed state.
     */
    public void close() {
        if (isCanOpen()) {
            mOpen = false;
            mHolder.getLayoutParams().height = getHeight();
            mCallback.onChangeSectionHeight(mCallbackIndex);

            mContentHolder.setVisibility(View.GONE);
            mContentHolder.setAlpha(1);
            mChevron.setRotation(180);
            mHeightNow = mHeightTitle;

            onClose();
        }
    }

    int getCloseHeight() {
        return mHeightTitle;
    }

    /**
     * When open, this reads the last item, so it needs at least one item.
     */
    int getLastHeight() {
        return mOpen ? mItems.get(mItems.size() - 1).getHeight() : mHeightTitle;
    }

    /**
     * Sections without an item list count as always on their last row.
     */
    boolean isLastFocused() {
        return mItems == null || mFocusedPosition == mItems.size();
    }

    /**
     * Number of focusable rows: the title plus the items when open.
     */
    public int getCount() {
        return mOpen ? mItems.size() + 1 : 1;
    }

    void addItem(RootItem item) {
        addItem(item, null);
    }

    void addItem(RootItem item, Integer index) {
        // Each item grows the content height, whether it is appended or inserted at index.
        mHeightContent += item.getHeight();

        if (index != null)
            mItems.add(index, item);
        else
            mItems.add(item);

        View v = item.getView();
        if (index != null)
            mContentHolder.addView(v, index);
        else
            mContentHolder.addView(v);
        if (mItems.size() > 1) {
            float y = mItems.get(index == null ? mItems.size() - 1 : index).getHeight();
            v.setY(y);
        } else v.setY(0);
    }

    /**
     * The holder stacks the title and a content frame shifted down by the title height. The
     * content frame starts hidden at height 0 until the constructor sizes it.
     */
    private void createContentHolder(ViewGroup v) {
        mHolder = new FrameLayout(v.getContext());
        mHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight()));
        mHolder.addView(mTitle);

        mContentHolder = new FrameLayout(v.getContext());
        mContentHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mHolder.addView(mContentHolder);
        mContentHolder.setY(mHeightTitle);

        mContentHolder.setVisibility(View.GONE);
    }

    public View getView() {
        return isCanOpen() ? mHolder : mTitle;
    }

    /**
     * Example: title 60 and three items of 60 give 240 when open, 60 when closed.
     */
    public int getHeight() {
        return mOpen ? mHeightTitle + mHeightContent : mHeightTitle;
    }

    void Click(Context context) {
        Click(context, mFocusedPosition);
    }

    /**
     * y is in the parent's coordinates and must fall strictly below the section top. The title
     * band maps to position 0, then item heights are subtracted in turn. Example: section at 100,
     * title 60, items of 50, y 215 gives 115, then 55 after the title, then 5 inside the second
     * item, so position 2. A y on a row's lower edge counts for that row.
     */
    boolean ClickByCoord(Context context, float y) {
        if (mViewY < y && y - mViewY < getHeight()) {
            y -= mViewY;
            if (y <= mHeightTitle) {
                Click(context, 0);
                return true;
            } else {
                y -= mHeightTitle;
                for (int i = 0; i < mItems.size(); i++) {
                    RootItem item = mItems.get(i);
                    if (y <= item.getHeight()) {
                        Click(context, i + 1);
                        return true;
                    } else {
                        y -= item.getHeight();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Position 0 toggles openable sections and forwards to ClickItem(0) for the rest. Any other
     * position goes to ClickItem(position - 1). Opening enlarges the holder before animating so
     * the content has room. Closing shrinks it only in the end runnable, after the animation.
     */
    void Click(final Context context, final int position) {
        if (position == 0) {
            if (isCanOpen()) {
                if (mAnimator != null) {
                    mAnimator.cancel();
                    mAnimator = null;
                }
                mOpen = !mOpen;
                OttApplication.getInstance().sendEvent("rootMenu", getName(), "title " + (mOpen ? "open" : "close"));
                if (mOpen) {
                    mContentHolder.setVisibility(View.VISIBLE);
                    mHolder.getLayoutParams().height = getHeight();
                    mCallback.onChangeSectionHeight(mCallbackIndex);
                    animateOpen(getHeight(), null);
                } else {
                    animateOpen(getHeight(), new Runnable() {
                        @Override
                        public void run() {
                            onClose();
                            mHolder.getLayoutParams().height = getHeight();
                            mCallback.onChangeSectionHeight(mCallbackIndex);
                            mContentHolder.setVisibility(View.GONE);
                        }
                    });
                }
                mChevron.animate().rotation(mOpen ? 0 : 180).start();
            } else {
                OttApplication.getInstance().sendEvent("rootMenu", getName(), "title");
                ClickItem(context, 0);
            }
        } else ClickItem(context, position - 1);
    }

    protected void onClose() {

    }

    private void animateOpen(final int to, final Runnable postRunnable) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from mHeightNow lets a toggle made mid-animation continue from the current
        // height instead of jumping.
        mAnimator = ValueAnimator.ofInt((int) mHeightNow, to);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (mContentHolder.getVisibility() != View.VISIBLE)
                    mContentHolder.setVisibility(View.VISIBLE);
                // Each frame stores the height, lays the items out in the visible part and reports
                // the live height to the owner.
                mHeightNow = (Integer) valueAnimator.getAnimatedValue();
                showContent(mHeightNow - mHeightTitle);
                mCallback.onChangeSectionNowHeight(mHeightNow, mCallbackIndex);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancel;

            @Override
            public void onAnimationStart(Animator animator) {
                mCallback.onSectionAnimateStart();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mCallback.onSectionAnimateEnd();
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancel = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // 250 ms plus 2 ms per item, so 10 items take 270 ms.
        mAnimator.setDuration((long) (250 + mItems.size() * 2f));
        mAnimator.start();
    }

    // Stacks the items upwards from the visible content height and fades them in proportionally
    private void showContent(float height) {
        // progress is the visible share of the full content. Items are placed bottom-up from the
        // visible edge. Example: content 120 with two 60-high items and height 90 gives alpha
        // 0.75, the last item at y 30 and the first at y -30.
        float progress = Math.abs(height / (float) mHeightContent);
        int s = 0;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            RootItem item = mItems.get(i);
            s += item.getHeight();
            View v = item.getView();
            v.setY(height - s);
            v.setAlpha(progress);
        }
    }

    private boolean mActive;

    void setActive(boolean active) {
        mActive = active;
        // Crossfades the plain and active icons over 250 ms, with 0.7 as the shown alpha.
        mTitleIco.animate().setDuration(250).alpha(active ? 0 : 0.7f).start();
        mTitleIcoActive.animate().setDuration(250).alpha(!active ? 0 : 0.7f).start();
    }

    boolean isActive() {
        return mActive;
    }

    interface Callback {
        void onChangeSectionHeight(int index);

        void onChangeSectionNowHeight(float f, int index);

        void onChangeSectionFocus(float y);

        void onFilterItemAdd(RootItem item, int index);

        void onFilterItemRemove(RootItem item, int index);

        void onClearFilter(Context context, RootItem item, int index);

        void onClearAllFilters();

        void onSectionAnimateStart();

        void onSectionAnimateEnd();
    }

    /**
     * One content row. Its height is measured once in setView and used for all stacking and hit
     * tests.
     */
    class RootItem {
        private View view;
        private ImageView mIcon;
        private TextView mText;
        private boolean mActive, mDisabled;
        private int mHeightView;
        private int type;
        private int value;
        private Runnable mClick;

        public void setView(View _view) {
            view = _view;
            view.measure(0, 0);
            mHeightView = view.getMeasuredHeight();
        }

        public View getView() {
            return view;
        }

        public int getHeight() {
            return mHeightView;
        }

        public void setIcon(ImageView icon) {
            mIcon = icon;
        }

        public ImageView getIcon() {
            return mIcon;
        }

        public void setText(TextView text) {
            this.mText = text;
        }

        public TextView getText() {
            return mText;
        }

        public void setActive(boolean b) {
            setActive(b, true);
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public boolean isActive() {
            return mActive;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setActive(boolean b, boolean animated) {
            mActive = b;
            setAlpha(animated);
        }

        public void setDisabled(boolean b, boolean animated) {
            mDisabled = b;
            setAlpha(animated);
        }

        /**
         * Active rows show the icon and text at 1, or 0.6 when disabled, fading in over 250 ms.
         * Inactive rows hide the icon and show the text at 0.7, or 0.3 when disabled, over 100 ms.
         * mText must be set before this is called.
         */
        private void setAlpha(final boolean b) {
            if (b) {
                if (mIcon != null)
                    mIcon.animate().alpha(mActive ? mDisabled ? 0.6f : 1 : 0).setDuration(mActive ? 250 : 100).start();
                mText.animate().alpha(mActive ? mDisabled ? 0.6f : 1 : mDisabled ? 0.3f : 0.7f).setDuration(mActive ? 250 : 100).start();
            } else {
                if (mIcon != null)
                    mIcon.setAlpha(mActive ? mDisabled ? 0.6f : 1 : 0);
                mText.setAlpha(mActive ? mDisabled ? 0.6f : 1 : mDisabled ? 0.3f : 0.7f);
            }
        }
    }
}
