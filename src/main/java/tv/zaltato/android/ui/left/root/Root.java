/*
 * A side menu that sits between a closed width and an open width, with the position between them
 * held in mOpenFraction (0 to 1). It stacks a fixed list of RootSection views vertically inside
 * the mContent frame and moves the mFocus highlight over them from D-pad keys. RootTouch feeds it
 * touches: type 1 resizes the menu, type 0 is a tap and type 2 scrolls or flings the content.
 * setWidth turns mOpenFraction into the layout width, the focus alpha and each section's open
 * state, and reports the width to an OnRootChange listener. onFinishInflate must find mFocus and
 * mContent before onAttachedToWindow builds the sections.
 */
package tv.zaltato.android.ui.left.root;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.ActionAnalytics;
import tv.zaltato.android.utils.MethodSelector;

/**
 * Observes input-method changes, receives height, focus and filter events from its sections, and
 * receives gesture events from the RootTouch set as its touch listener.
 */
public class Root extends FrameLayout implements MethodSelector.Observer, RootSection.Callback, RootTouch.Callback {

    /**
     * Pixel widths read from the layout attributes by getAttr; the one-argument constructor skips
     * getAttr, so both stay 0 there.
     */
    private int mCloseWidth;
    private int mOpenWidth;
    /**
     * Kept in 0..1; setWidth maps 0 to mCloseWidth and 1 to mOpenWidth.
     */
    private float mOpenFraction = 0f;

    /**
     * The list index of each section equals the callback index passed to its constructor, which
     * setFocus matches against mCallbackIndex.
     */
    private ArrayList<RootSection> mContentViews;
    private FrameLayout mContent;
    private OnRootChange mOnRootChange;

    private View mFocus;
    /**
     * A single animator is reused by every setFocus call instead of being recreated.
     */
    private ValueAnimator focusAnimator;

    /**
     * 1 when the list-type preference is "normal", otherwise 2; passed to every section's
     * constructor.
     */
    private int mInterfaceType;
    /**
     * Index into mContentViews of the section that holds focus; it starts at 1, the ChannelLists
     * section.
     */
    private int mFocusedPosition = 1;

    public Root(Context context) {
        super(context);
        scroller = new Scroller(context, new LinearInterpolator());
    }

    public Root(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttr(context, attrs);
        scroller = new Scroller(context, new LinearInterpolator());
    }

    public Root(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttr(context, attrs);
        scroller = new Scroller(context, new LinearInterpolator());
    }

    /**
     * Recomputes the content height, then restacks the sections from y 0 if the first one has
     * drifted. mContent is shifted by the same amount so nothing moves on screen: a first section
     * at y 40 becomes y 0, and mContent moves down by 40.
     */
    @Override public void onChangeSectionHeight(int index) {
        setContentHeight();
        float h = mContentViews.get(0).getY();
        if (h != 0) {
            float bot = 0;
            for (RootSection p: mContentViews) {
                p.setY(bot);
                bot+=p.getHeight();
            }
            mContent.setY(mContent.getY() + h);
        }
        setFocus();
    }

    /**
     * Called while section pos animates its height; h is that section's current height, so the
     * sections below it follow the animation.
     */
    @Override public void onChangeSectionNowHeight(float h, int pos)
    {
        int bot = 0;
        for (int i = 0; i < mContentViews.size(); i++) {
            RootSection p = mContentViews.get(i);
            p.setY(bot);
            bot += (i != pos) ? p.getHeight():h;
        }
    }

    /**
     * Moves the highlight opposite to the section's own scroll of dy so it stays over the same
     * item.
     */
    @Override public void onChangeSectionFocus(float dy) {
        mFocus.setY(mFocus.getY() - dy);
    }

    /**
     * Type 1 clears the item in the first Genres section, type 2 in the first Tags section, and
     * type 3 asks the listener to clear the search.
     */
    @Override public void onClearFilter(Context context,  RootSection.RootItem richItem, final int type) {
            switch (type)
            {
                case 1:
                    for (RootSection p : mContentViews) {
                        if (p instanceof Genres) {
                            ((Genres) p).setInActive(richItem);
                            break;
                        }
                    }
                    break;
                case 2:
                    for (RootSection p : mContentViews) {
                        if (p instanceof Tags) {
                            ((Tags) p).setInActive(richItem);
                            break;
                        }
                    }
                    break;
                case 3:
                    mOnRootChange.onClearSearch();
                    break;
            }
    }

    /**
     * Both flags are set in onKeyDown and read in onKeyUp to decide whether the key release is
     * consumed.
     */
    private boolean isTopPosition;
    private boolean mLeftKeyUp;

    /**
     * The first switch filters keys and returns false for any key it does not handle. LEFT pressed
     * on the first item of the first section, without a repeat, is consumed with no movement and
     * leaves mLeftKeyUp false, so its release goes on to the parent. The second switch does the
     * movement, and UP and DOWN are ignored while a section animates.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mFocusedPosition == 0 && mContentViews.get(0).mFocusedPosition == 0 && event.getRepeatCount() == 0) {
                    mLeftKeyUp = false;
                }
                else {
                    mLeftKeyUp = true;
                    break;
                }
                return true;
            default:
                return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!mAnimateSection) {
                    if (event.getRepeatCount() == 0) {
                        // Recorded only on the first press, so a held UP key that reaches the top
                        // keeps the release consumed.
                        isTopPosition = mFocusedPosition == 0;
                    }
                    setPrevPosition(event.getRepeatCount());
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!mAnimateSection) {
                    setNextPosition();
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setPrevTitlePosition(event.getRepeatCount());
                break;
        }
        return true;
    }

    /**
     * ENTER and CENTER click the focused section on release, and only for a non-repeated event.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return mLeftKeyUp;
            case KeyEvent.KEYCODE_DPAD_UP:
                // A release that began with focus already on the top section is not consumed.
                return !isTopPosition;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getRepeatCount() == 0) {
                    mContentViews.get(mFocusedPosition).Click(getContext());
                }
            return true;
        }
        return false;
    }

    /**
     * Set and cleared by the sections' animation start and end callbacks; blocks UP and DOWN
     * handling in between.
     */
    private boolean mAnimateSection;
    @Override  public void onSectionAnimateEnd() { mAnimateSection = false; }
    @Override  public void onSectionAnimateStart() { mAnimateSection = true; }

    /**
     * Asks the focused section to move down. If it cannot, focus moves to the next section and
     * that section is asked instead. Example: section 1 at its end returns false, mFocusedPosition
     * becomes 2, and section 2's setNextPosition is tried. At the last section with nothing left,
     * setPositionLast is called and the highlight is not moved.
     */
    private void setNextPosition() {
        if (mFocusedPosition >= 0 && mFocusedPosition < mContentViews.size()) {
            for (boolean close = true; close; ) {
                RootSection root = mContentViews.get(mFocusedPosition);
                if (root.setNextPosition()) {
                    setFocus();
                    return;
                }
                else if (mFocusedPosition < mContentViews.size() - 1) mFocusedPosition++;
                else {
                    root.setPositionLast();
                    close = false;
                }
            }
        }
    }

    /**
     * Inside a section past its first item, LEFT jumps to that section's first item and clicks it.
     * On the first item of any section except the first, it clears the current section's position
     * and puts focus on the previous section's first item.
     */
    private void setPrevTitlePosition(int repeatCount) {
        if (mFocusedPosition >= 0 && mFocusedPosition < mContentViews.size())
        {
            if (mContentViews.get(mFocusedPosition).mFocusedPosition > 0) {
                mContentViews.get(mFocusedPosition).setPositionFirst();
                setFocus();
                mContentViews.get(mFocusedPosition).Click(getContext());
            } else if (mFocusedPosition > 0) {
                mContentViews.get(mFocusedPosition).removePosition();
                mFocusedPosition--;
                mContentViews.get(mFocusedPosition).setPositionFirst();
                setFocus();
            }
        }
    }
    /**
     * Mirrors setNextPosition upward. At the top of the first section, only a held key
     * (repeatCount above 0) resets that section to its first item.
     */
    private void setPrevPosition(int repeatCount) {
        if (mFocusedPosition >= 0 && mFocusedPosition < mContentViews.size()) {
            for (boolean close = true; close; ) {
                RootSection root = mContentViews.get(mFocusedPosition);
                if (root.setPrevPosition()) {
                    setFocus();
                    return;
                }
                else if (mFocusedPosition > 0) mFocusedPosition--;
                else {
                    if (repeatCount > 0) {
                        root.setPositionFirst();
                    }
                    close = false;
                }
            }
        }
    }

    /**
     * Styleable index 0 is read as the open width and index 1 as the closed width; the TypedArray
     * is recycled even if reading fails.
     */
    private void getAttr(Context context, AttributeSet attrs) {
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Root, 0, 0);
        try {
            mOpenWidth = (int) array.getDimension(0, 0);
            mCloseWidth =(int) array.getDimension(1, 0);
        }
        finally {
            array.recycle();
        }
    }

    private float mDownX, mDownY;
    private int mMoveDirection;

    /**
     *  RootTouch.Callback
     */
    private final Scroller scroller;

    /**
     * While a fling started in onTouchUp is running, each frame copies the scroller's Y to
     * mContent and requests another frame.
     */
    @Override public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            mContent.setY(scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * A new touch stops any running fling at its current position.
     */
    @Override public void onTouchDown() {
        scroller.forceFinished(true);
    }

    /**
     * Type 1 ends a resize drag and snaps the menu open when more than half open, closed
     * otherwise. Type 0 is a tap: when fully open, sections hit-test the y converted into content
     * coordinates and the first that accepts stops the loop; otherwise the section whose vertical
     * range contains y either opens the menu or is clicked. Type 2 starts a fling.
     */
    @Override public void onTouchUp(int type, float x, float y, float velocityX, float velocityY) {
        if (type == 1) {
            openAnimation(mOpenFraction > 0.5 ? 1: 0);
        }
        else if (type == 0) {
            //open root
            if (mOpenFraction == 1f) {
                //click content
                for (RootSection p: mContentViews) {
                    if (p.ClickByCoord(getContext(), y - mContent.getY())) return;
                }
            }
            else {
                //click title
                for (RootSection p: mContentViews) {
                    float top = p.getY();
                    float bottom = top + p.getHeight();
                    if (y >= top && y <= bottom) {
                        if (p.isCanOpen()) openAnimation(1);
                        else p.Click(getContext(), 0);
                        return;
                    }
                }
            }
        }
        else if (type == 2) {
            // Friction is four times the platform default, so flings stop sooner.
            scroller.setFriction(ViewConfiguration.getScrollFriction() * 4);
            int parentHeight = getHeight();
            int childHeight = mContent.getLayoutParams().height;
            int diff = parentHeight - childHeight;

            // Flings happen only when the content is taller than this view. Example: height 800
            // and content 1200 give diff -400, so Y is kept between -400 and 0.
            if (diff < 0) {
                scroller.fling(0, (int) mContent.getY(),
                        0, (int) velocityY,
                        0, 0,
                        diff, 0);
                postInvalidate();
            }
        }
    }

    @Override public void onTouchMove(int type, float dy) {

        if (type == 1) {
            // Converts the drag to a change in fraction of about -dy / (mOpenWidth - mCloseWidth).
            // Example: open 400, closed 100 gives an integer 3; dy -30 gives k 10, and the
            // fraction rises by 0.1 before clamping to 0..1.
            float k = -dy / ((mOpenWidth - mCloseWidth) / 100);
            float next = mOpenFraction + k / 100;
            if (next > 1) next = 1;
            else if (next < 0) next = 0;
            // setWidth runs only when the clamped value changed, so a drag past either end does no
            // relayout.
            if (mOpenFraction != next) {
                mOpenFraction = next;
                setWidth();
            }
        }
        else if (type == 2) {
            scroll(dy);
        }
    }

    /**
     * mContent Y is 0 at the top and goes negative as it scrolls. A positive dy moves the content
     * up, but only when it is taller than this view, and stops at -maxScroll. A zero or negative
     * dy moves it down and stops at 0. Example: content 1200, view 800, Y -380, dy 30: -380 + 400
     * - 30 is not above 0, so Y becomes -400.
     */
    private void scroll(float dy) {

        int childHeight = mContent.getLayoutParams().height;
        int parentHeight = getHeight();
        float next = mContent.getY() - dy;

        if (dy > 0) {

            float maxScroll = childHeight - parentHeight;
            if (maxScroll > 0) {

                if (mContent.getY() + maxScroll - dy > 0) mContent.setY(next);
                else mContent.setY(-maxScroll);
            }
        }
        else mContent.setY(Math.min(next, 0));
    }


    /**
     *  end RootTouch.Callback
     */
    public void openAnimation(float end) {
        // Animates mOpenFraction from its current value to end with the default duration and calls
        // setWidth on every frame. Analytics are sent as soon as the animation starts: close for
        // end 0, open for any other end.
        ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                mOpenFraction = (float)animation.getAnimatedValue();
                setWidth();
            }
        });
        animator.start();
        if (end == 0) {
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_CLOSE, null);
            OttApplication.getInstance().sendEvent("ui","rootMenu", "close");
        }
        else  {
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.ROOT_OPEN, null);
            OttApplication.getInstance().sendEvent("ui","rootMenu", "open");
        }
    }

    /**
     * A search index is used as given. Otherwise an index outside 1..size-1, including 0, is reset
     * to 1. The chosen section then goes to its first item and the highlight moves there.
     */
    public void preAnimateFocus(Integer fromSearch) {

        if (fromSearch != null) {
            mFocusedPosition = fromSearch;
        } else {
            if (mFocusedPosition < 1 || mFocusedPosition >= mContentViews.size()) {
                mFocusedPosition = 1;
            }
        }

        mContentViews.get(mFocusedPosition).setPositionFirst();
        setFocus();
    }

    /**
     * Computes where the highlight goes (y, in this view's coordinates) and how far mContent must
     * scroll, then animates scale, highlight y and content y over 100 ms. focus.first is the
     * item's y inside the content, and focus.second its height. Content that fits never scrolls.
     * The very first item pins to the top, and the last item of the last section scrolls fully to
     * the bottom. Any other item is placed in proportion to its index among all items.
     */
    private void setFocus() {
        if (mFocusedPosition >= 0 && mFocusedPosition < mContentViews.size())
        {
            RootSection item = mContentViews.get(mFocusedPosition);

            Pair<Float, Integer> focus = item.getFocusedPosition();

            if (focus != null) {

                int childHeight = mContent.getLayoutParams().height;
                int parentHeight = getHeight();

                float y;
                float scroll;

                if (childHeight <= parentHeight) {

                    y = focus.first;
                    scroll = 0;
                }
                else {
                    if (mFocusedPosition == 0 && mContentViews.get(0).mFocusedPosition == 0) {
                        y = 0;
                        scroll = 0;
                    }
                    else if (mFocusedPosition == mContentViews.size() - 1 && mContentViews.get(mContentViews.size() - 1).isLastFocused()) {
                        scroll = childHeight - parentHeight;
                        y = focus.first - scroll;
                    }
                    else {
                        // Keeps the highlight below the first section's closed height and above
                        // the last section's last height.
                        int prevHeight = mContentViews.get(0).getCloseHeight();
                        int lastHeight = mContentViews.get(mContentViews.size() - 1).getLastHeight();
                        int viewItemCount = -1;
                        int itemCount = 0;
                        // index of the focused item counted across all sections
                        for (RootSection p: mContentViews) {
                            if (p.mCallbackIndex == mFocusedPosition) viewItemCount = itemCount + p.mFocusedPosition;
                            itemCount += p.getCount();
                        }

                        // Example: 23 items and focused global index 11 give item_k = 10 / 20 =
                        // 0.5. With height 800, prevHeight 60, lastHeight 60 and item height 40,
                        // tmp_h is 640 and k is 380. An item at content y 500 gets highlight y 380
                        // and scroll 120; an item above k gets no scroll.
                        float item_k = ((float)viewItemCount - 1) / (itemCount - 3);
                        float tmp_h = parentHeight - prevHeight - lastHeight - focus.second;
                        int k = (int) (tmp_h * item_k) + prevHeight;

                        if (focus.first - k < 0) {
                            y = focus.first;
                            scroll = 0;
                        }
                        else  {
                            y = k;
                            scroll = focus.first - k;
                        }
                    }

                }

                final float kScale = mFocus.getScaleY();
                // The highlight is scaled vertically so its layout height matches the focused
                // item's height.
                final float kScaleTo = (float)focus.second / mFocus.getLayoutParams().height;

                final float yFocus = mFocus.getY();

                final float yContent = mContent.getY();

                // end() is called before the listeners are removed, so the previous run's end
                // listener snaps everything to its final values first. The next animation then
                // starts from settled positions.
                if (focusAnimator != null) {
                     focusAnimator.end();
                     focusAnimator.removeAllUpdateListeners();
                     focusAnimator.removeAllListeners();
                }
                else  {
                    focusAnimator = ValueAnimator.ofFloat(0, 1);
                    focusAnimator.setDuration(100);
                }
                final float yFocusTo = y;
                final float scrollTarget = scroll;
                focusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float v = animation.getAnimatedFraction();
                        mFocus.setScaleY(kScale + (kScaleTo - kScale) * v);
                        mFocus.setY(yFocus + (yFocusTo - yFocus) * v);
                        // Interpolates from the values captured before the animation toward
                        // content y -scroll.
                        mContent.setY(yContent +  (-scrollTarget - yContent) * v);
                    }
                });
                focusAnimator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Sets exact final values, both on normal completion and when the next
                        // setFocus calls end().
                        mFocus.setScaleY(kScaleTo);
                        mFocus.setY(yFocusTo);
                        mContent.setY(-scrollTarget);
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                focusAnimator.start();
            }
        }
    }

    /**
     * Reads "settings.display.listType", defaulting to "normal", from the application preferences.
     */
    private void setInterfaceType() {
        String type =  OttApplication.getInstance().getPreference().getString("settings.display.listType", "normal");

        mInterfaceType =  type.equals("normal") ?  1: 2;
    }


    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        setInterfaceType();
        // Installs RootTouch with this view as its callback, so gestures come back through
        // onTouchDown, onTouchMove and onTouchUp.
        setOnTouchListener(new RootTouch(getContext(), this));
        mFocus = findViewById(R.id.focus);
        mContent = findViewById(R.id.root_content);
    }

    /**
     * The sections are rebuilt on every attach, and the view registers for input-method changes;
     * detaching unregisters it if the selector still exists.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createContent();
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (MethodSelector.getInstance() != null) MethodSelector.getInstance().unregisterObserver(this);
    }

    /**
     * Builds the sections in a fixed order, each given its list index. If AuthTv is uninitialised
     * and there is no context, it returns before adding the views, leaving the new list set but
     * mContent unchanged. Otherwise it replaces mContent's children and stacks each section below
     * the previous one.
     */
    private void createContent() {

        mContentViews = new ArrayList<>();
        mContentViews.add(new MyChoice(mContent, this, 0, mInterfaceType));
        mContentViews.add(new ChannelLists(mContent, this, 1, mInterfaceType));
        mContentViews.add(new Genres(mContent, this, 2, mInterfaceType));
        mContentViews.add(new Tags(mContent, this, 3, mInterfaceType));

        // canShare returns false, so Share is never added.
        if (canShare()) mContentViews.add(new Share(mContent, this, mContentViews.size(), mInterfaceType));

        if (AuthTv.getInstance() == null) {
            if  (getContext() == null) {
                return;
            }
            AuthTv.init(getContext().getApplicationContext());
        }

        setContentHeight();

        float bot = 0;
        mContent.removeAllViews();
        for (RootSection p: mContentViews) {
            mContent.addView(p.getView());
            p.setY(bot);
            bot +=p.getHeight();
        }
    }

    private boolean canShare(){
        return false;
    }

    /**
     * The content height is the sum of the section heights; scroll, fling and setFocus compare it
     * against this view's height.
     */
    private void setContentHeight() {
        int h =0;
        for (RootSection p: mContentViews) h+=p.getHeight();

        mContent.getLayoutParams().height= h;
        mContent.requestLayout();
    }

    @Override
    public void onChangeInputMethod(int method) {
        // Method 1 makes the highlight transparent; any other method uses the hover colour.
        if(method == 1)
            mFocus.setBackgroundColor(0);
        else
            mFocus.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_light));
    }

    public void setOnChangeRoot(OnRootChange listening) {
        this.mOnRootChange = listening;
    }

    public void setSearch(String query) {
        // createContent always puts MyChoice at index 0, which this cast relies on.
        MyChoice choice = ( MyChoice) mContentViews.get(0);
        choice.setSearch(query);
    }

    /**
     * Re-reads the list-type preference and rebuilds every section.
     */
    public void refresh() {
        setInterfaceType();
        createContent();
    }

    /**
     * Jumps to closed with no width animation, though setWidth still animates the sections back to
     * their closed positions.
     */
    public void close() {
        mOpenFraction = 0;
        setWidth();
    }

    /**
     * Reports the width only on the first layout, when the old width is 0.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (ow == 0) {
            if (mOnRootChange != null) mOnRootChange.onChangeWidth(w, mOpenFraction);
        }
    }

    /**
     * The highlight's alpha follows the fraction, so it is invisible when closed. Width example:
     * open 400, closed 100, fraction 0.5 gives 250. On fraction 0, each section's target y is the
     * sum of the closed heights above it. Sections are marked closed at once, while their
     * positions and the scroll animate back to the targets and to 0.
     */
    private void setWidth() {

        if (mFocus != null) {
            mFocus.setAlpha(mOpenFraction);
        }

        getLayoutParams().width = (int) ((mOpenWidth - mCloseWidth) * mOpenFraction) + mCloseWidth;
        this.requestLayout();

        if (mOnRootChange != null) {
            mOnRootChange.onChangeWidth(getLayoutParams().width, mOpenFraction);
        }

        if (mContentViews !=  null) {
            if (mOpenFraction == 0) {

                final int count = mContentViews.size();
                final float[] oldy = new float[count];
                final float[] toy = new float[count];

                final float scroll = mContent.getY();

                for (int i = 0; i < count; i++ ) {
                    float y = 0;
                    for (int j = 0; j < i; j++) {
                        y += mContentViews.get(j).getCloseHeight();
                    }

                    RootSection s = mContentViews.get(i);
                    oldy[i] = s.getY();
                    toy[i] = y;
                    s.mOpen = false;
                }

                // Runs from 1 to 0, so v 1 is each section's current position and v 0 is its
                // closed target.
                ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float v = (float)animation.getAnimatedValue();
                        mContent.setY(v * scroll);
                        for (int i = 0; i < count; i++) {
                            RootSection s = mContentViews.get(i);
                            s.setY(toy[i] + (oldy[i] - toy[i]) * v);
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {

                    @Override public void onAnimationStart(Animator animation) {}

                    @Override public void onAnimationEnd(Animator animation) {
                        // close() is applied only after the positions have reached their targets.
                        for (RootSection p: mContentViews) p.close();
                    }

                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                animator.start();
            }
            else {
                // For any fraction above 0, every section gets the new fraction.
                for (RootSection p : mContentViews) p.setOpenFraction(mOpenFraction);
            }
        }

    }

    /**
     * Type 0 refreshes the first Tags section and type 1 the first Genres section. The work is
     * posted to run later on this view's thread.
     */
    public void onUpdatedEntry(int type) {
        if (mContentViews != null) {
            for (RootSection p: mContentViews) {
                if (type == 0 && p instanceof Tags) {
                    final Tags section = (Tags) p;
                    post(new Runnable() {
                        @Override public void run() {
                            section.onUpdatedTags();
                        }
                    });
                    break;
                }
                else if (type == 1 && p instanceof Genres) {
                    final Genres section = (Genres) p;
                    post(new Runnable() {
                        @Override public void run() {
                            section.onUpdatedGenres();
                        }
                    });
                    break;
                }
            }
        }
    }

    public int getFocusedPosition() {
        return  mFocusedPosition;
    }

    /**
     * Filter additions and removals are forwarded to the first MyChoice section only.
     */
    @Override public void onFilterItemAdd(RootSection.RootItem item, int type) {
        for (RootSection p: mContentViews) {
             if (p instanceof MyChoice) {
                 ((MyChoice) p).ItemAdd(item, type);
                 break;
             }
        }
    }

    @Override public void onFilterItemRemove(RootSection.RootItem item, int type) {
        for (RootSection p: mContentViews) {
            if (p instanceof MyChoice) {
                ((MyChoice) p).ItemRemove(item, type);
                break;
            }
        }
    }

    /**
     * Clears every section, the search through the listener, and the shared filters. It relies on
     * setOnChangeRoot having been called, as does clear type 3.
     */
    @Override public void onClearAllFilters() {
        for (RootSection p: mContentViews) p.clear();
        mOnRootChange.onClearSearch();
        Data.getInstance().clearFilters();
    }

    /**
     * Unlike onUpdatedEntry, this posts an update for every Tags section in the list.
     */
    public void onListCreated() {
        if (mContentViews != null) {
            for (RootSection p: mContentViews) {
                if (p instanceof Tags) {
                    final Tags tagList = (Tags) p;
                    post(new Runnable() {
                        @Override public void run() {
                            tagList.onUpdatedList();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the current width with its fraction, and requests to clear the search.
     */
    public interface OnRootChange {
        void onChangeWidth(int w, float fraction);
        void onClearSearch();
    }

}
