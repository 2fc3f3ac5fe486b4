/*
 * Shows a right-hand sliding panel with a root menu (RightRoot) and three pages, laid out
 * vertically as a ring in which the neighbours of the first and last pages wrap around. The
 * inherited open fraction `mFraction` drives the slide-in through `onFraction`. The root menu's
 * selected position picks the page, and `changeActivePage` scrolls the pages by animating
 * `mPageScrollFraction`, which `setPagesVertical` turns into Y offsets. Key events go first to
 * whichever part holds focus, as set by `mRootActive`. DPAD right and left move focus between the
 * page and the root. Size changes are posted so the pages are resized and repositioned after
 * layout.
 */
package tv.zaltato.android.ui.views.right;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import androidx.annotation.NonNull;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.ui.views.UiView;
import tv.zaltato.android.ui.views.right.balance.BalancePage;
import tv.zaltato.android.ui.views.right.services.ServicesPage;
import tv.zaltato.android.ui.views.right.social.SocialPage;

public class RightView extends UiView implements RightRoot.RightRootInterface {
    /**
     * Index 0 is the social page, 1 the balance page and 2 the services page. Neighbours are found
     * with wrap-around, and entries are nulled on detach, which is why most loops check for null.
     */
    private final RightPage[] mRPages = new RightPage[3];
    /**
     * Top margin in pixels: 72dp when the interface type is 1, otherwise 88dp. `setPagesVertical`
     * adds it to the height so an off-screen page also clears the margin.
     */
    private final int mTopMargin;
    private RightRoot mRoot;
    private int mActivePage = 0;
    /**
     * True when the root menu has key focus; false when the active page has it.
     */
    private boolean mRootActive;
    /**
     * Set to false in compact mode. The root's width is then left out of `getVisibleWidth`, and
     * the view is shifted so the root sits off-screen.
     */
    private boolean mRootShow = true;
    private ValueAnimator mPageScrollAnimator;
    /**
     * Vertical offset of the pages in units of page height. It is 0 at rest and runs toward +1
     * (pages move down, revealing the previous page) or -1 (pages move up, revealing the next one)
     * during a scroll.
     */
    private float mPageScrollFraction;
    private int mActiveChannelId;

    public RightView(@NonNull final Context context) {
        super(context);
        setTag("RIGHT");
        mActiveChannelId = Data.getInstance().getActiveChannelId();

        OttApplication.getInstance().setDensity(false, getResources());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OttApplication.getInstance().getInterfaceType() == 1 ? 72 : 88, getResources().getDisplayMetrics());
        mTopMargin = lp.topMargin;
        setLayoutParams(lp);
        LayoutInflater.from(context).inflate(R.layout.right, this, true);

        mRoot = (RightRoot) findViewById(R.id.rightRoot);
        mRoot.setListener(this);

        // Each page gets its tag and the current channel before being added as a child.
        for(int i = 0; i < mRPages.length; i++){
            RightPage page;
            if (i == 0){
                page = new SocialPage(context);
            } else if(i == 1){
                page = new BalancePage(context);
            } else {
                page = new ServicesPage(getContext());
            }
            mRPages[i] = page;
            page.setTag("p " + i);
            page.setActiveChannel(mActiveChannelId);
            addView(page);
        }
    }

    @Override
    public void setFocused(boolean state) {
        if (mRootActive) {
            mRoot.setFocused(state);
        } else {
            getActivePage().setFocused(state);
        }
    }

    private RightPage getActivePage() {
        return mRPages[mActivePage];
    }

    @Override
    public Rect getVisibleRect() {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // The rectangle spans the root plus page width, measured from the right edge. For example,
        // width 1920, root 100 and page 500 give a left edge of 1320, with the height taken from
        // the active page.
        final int w = mRoot.getVisibleWidth() + getActivePage().getVisibleWidth();
        final int y = (int) getY();
        return new Rect(getWidth() - w, y, getWidth(), (int) (getY() + getActivePage().getVisibleHeight()));
    }

    public boolean isContains(float xPoint, float yPoint) {
        // Points over the root strip count down the whole height below the view's top. Points over
        // the page strip must also lie within the page's visible height.
        final int w = getWidth() - mRoot.getVisibleWidth();
        if (xPoint > w && yPoint > getY()) {
            return true;
        } else if (xPoint > w - getActivePage().getVisibleWidth()) {
            final int y = (int) getY();
            return yPoint > y && yPoint < getActivePage().getVisibleHeight() + y;
        }
        return false;
    }

    @Override
    public int getVisibleWidth() {
        return (mRootShow ? mRoot.getVisibleWidth() : 0) + getActivePage().getVisibleWidth();
    }

    public void setCompactInternal(boolean state) {
        mRootShow = !state;
        // The view is moved only when fully open, where x is 0 normally or the root width so the
        // root slides off the right edge. At other fractions, `onFraction` positions it from
        // `getVisibleWidth`.
        if (mFraction == 1) {
            animate().x(mRootShow ? 0 : mRoot.getVisibleWidth()).start();
        }
    }

    public void hideRoot(boolean state) {
        animate().x(state ? mRoot.getVisibleWidth() : 0).start();
    }

    @Override
    public void setCompact(boolean state) {
        if (state) {
            // Entering compact mode jumps to page 0 without animation.
            setActivePage(0, false);
        }
        for(RightPage p : mRPages) {
            if (p != null) {
                p.setCompact(state);
            }
        }
    }

    /**
     * The animated path passes the signed step count (`mActivePage - index`) and leaves
     * `mActivePage` to be advanced one step at a time by the animator. For example, going from 0
     * to 2 gives -2, that is two forward steps, 0→1→2. The immediate path hides the old page,
     * switches, resets the offset and restores visibility.
     */
    private void setActivePage(int index, boolean animate) {
        if (mActivePage != index) {
            if (mPageScrollAnimator != null && mPageScrollAnimator.isRunning()) {
                mPageScrollAnimator.cancel();
            }
            if (animate) {
                changeActivePage(mActivePage - index);
            } else {
                boolean isVisible = getActivePage().getVisible();
                getActivePage().setVisible(false);
                mActivePage = index;
                mPageScrollFraction = 0;
                setPagesVertical();
                if (isVisible) {
                    getActivePage().setVisible(true);
                }
            }
            // The root is told the new index at once, even while an animated scroll is still
            // catching up.
            mRoot.setActivePage(index);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh || w != oldw) {
            // The update is deferred to a later message so it runs after the current layout pass,
            // when the new size is in place.
            post(new Runnable() {
                @Override
                public void run() {
                    updatePagesSize();
                }
            });
        }
    }

    private void updatePagesSize() {
        // Pages fill the width left of the root and the full height.
        final int w = getWidth() - mRoot.getVisibleWidth();
        final int h = getHeight();
        for(RightPage p : mRPages) {
            if (p != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) p.getLayoutParams();
                lp.height = h;
                lp.width = w;
            }
        }
        requestLayout();
        setPagesVertical();
        setPagesHorizontal();
    }

    private void setPagesVertical() {
        // Places the previous page, the active page and the next page at -h, 0 and +h, each
        // shifted by `h` times the fraction. For example, with `h` = 1000 and fraction -0.5, the
        // active page sits at -500 and the next at 500.
        final int h = getHeight() + mTopMargin;
        if (mActivePage > 0) {
            if (mRPages[mActivePage - 1] != null) {
                mRPages[mActivePage - 1].setY(-h + h * mPageScrollFraction);
            }
        } else {
            if (mRPages[mRPages.length - 1] != null) {
                mRPages[mRPages.length - 1].setY(-h + h * mPageScrollFraction);
            }
        }
        if (mRPages[mActivePage] != null) {
            mRPages[mActivePage].setY(h * mPageScrollFraction);
        }
        if (mActivePage < mRPages.length - 1) {
            if (mRPages[mActivePage + 1] != null) {
                mRPages[mActivePage + 1].setY(h + h * mPageScrollFraction);
            }
        } else {
            if (mRPages[0] != null) {
                mRPages[0].setY(h + h * mPageScrollFraction);
            }
        }
    }

    private void setPagesHorizontal() {
        // Puts each page's right edge against the root's left edge. It is called again whenever
        // the root's open fraction changes, so the pages follow the root's width.
        final float x = getWidth() - ((getActivePage() != null ? getActivePage().getLayoutParams().width : 0) + mRoot.getVisibleWidth());
        for (RightPage p : mRPages) {
            if (p != null) {
                p.setX(x);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the array holds only nulls, so later calls need null checks.
        for(int i = 0; i < mRPages.length; i++){
            mRPages[i] = null;
        }
    }

    @Override
    protected void onFraction(float old) {
        if (AuthTv.getInstance() != null && getActivePage() != null) {
            // While opening, x goes from the visible width down to 0. For example, a visible width
            // of 600 at fraction 0.25 gives x = 450. This happens only when logged in.
            if (mFraction > 0) {
                if (AuthTv.getInstance().isLogged(getContext())) {
                    getActivePage().setVisible(true);
                    setX(getVisibleWidth() * (1 - mFraction));
                }
            } else {
                // When fully closed, the view is pushed right by its own width, the root is closed
                // and focus returns to the page side.
                getActivePage().setVisible(false);
                setX(getWidth());
                mRoot.setOpen(false, false);
                mRootActive = false;
            }

            // Open and close callbacks fire once, on the update that reaches 1 or 0.
            if (mFraction == 1 && old < 1) {
                for (RightPage p : mRPages) {
                    if (p != null) {
                        p.onRightOpen();
                    }
                }
            } else if (mFraction == 0 && old > 0) {
                for (RightPage p : mRPages) {
                    if (p != null) {
                        p.onRightClose();
                    }
                }
            }
            getActivePage().onOpenFraction(old, mFraction);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the focused part (root menu or active page) gets the key first
        if (mRootActive ? mRoot.onKeyUp(keyCode, event) : getActivePage().onKeyUp(keyCode, event)) {
            return true;
        } else if (!mRootActive) {
            // The page did not consume the key. DPAD right hands focus to the root when the root
            // is shown, and DPAD down is swallowed so it never reaches the superclass.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mRootShow) {
                        mRoot.setOpen(true);
                        mRootActive = true;
                        getActivePage().setFocused(false);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
            }
        } else {
            // The root did not consume the key. DPAD left closes it and gives focus back to the
            // page.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mRoot.setOpen(false);
                    mRootActive = false;
                    getActivePage().setFocused(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mRootActive ? mRoot.onKeyDown(keyCode, event) : getActivePage().onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onAvatarChange() {
        for (RightPage p : mRPages) {
            p.onAvatarChange();
        }
    }

    public boolean onTouchDown() {
        return getActivePage().onTouchDown();
    }

    @Override
    public void onRootChangeOpenFraction(float fraction) {
        setPagesHorizontal();
    }

    @Override
    public void onChangeRootPosition(int index) {
        setActivePage(index, true);
    }

    /**
     * Takes a signed step count. Each animator pass moves one page, and the animator is created
     * once and reused. Repeats and the end both call `setPage`, which advances the index by one in
     * the scroll direction and resets the offset. The page is hidden for the scroll and shown
     * again only on `onAnimationEnd`.
     */
    private void changeActivePage(final int fraction) {
        if (mPageScrollAnimator != null && mPageScrollAnimator.isRunning()){
            mPageScrollAnimator.cancel();
        }
        getActivePage().setVisible(false);
        if (mPageScrollAnimator == null) {
            mPageScrollAnimator = new ValueAnimator();
            mPageScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float fraction = (float) valueAnimator.getAnimatedValue();
                    mPageScrollFraction = fraction;
                    setPagesVertical();
                }
            });
            mPageScrollAnimator.addListener(new Animator.AnimatorListener() {
                boolean cancel;
                @Override
                public void onAnimationStart(Animator animator) {
                    cancel = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    setPage();
                    getActivePage().setVisible(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancel = true;

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    setPage();
                }

                private void setPage(){
                    // A negative offset means the pages moved up, so the next page becomes active,
                    // wrapping from the last to 0. A positive offset steps back, wrapping from 0
                    // to the last.
                    if (mPageScrollFraction < 0) {
                        if (mActivePage < mRPages.length - 1) {
                            mActivePage ++;
                        } else {
                            mActivePage = 0;
                        }
                    } else if (mPageScrollFraction > 0){
                        if (mActivePage > 0) {
                            mActivePage --;
                        } else {
                            mActivePage = mRPages.length - 1;
                        }
                    }
                    mPageScrollFraction = 0;
                    setPagesVertical();
                }
            });
        }

        // Each extra page step halves the duration of one scroll
        long duration = 250;
        // One step takes 250 ms; each extra step halves the time per pass. For example, 3 steps
        // give 250 → 125 → 62 ms per pass, since the product is truncated to long.
        for (int i = Math.abs(fraction) - 1; i > 0; i--) {
            duration *= 0.5f;
        }
        mPageScrollAnimator.setDuration(duration);
        // Positive steps scroll toward +1 (the previous page), others toward -1.
        mPageScrollAnimator.setFloatValues(mPageScrollFraction, fraction > 0 ? 1 : -1);
        // Repeat count is steps - 1, so the number of passes equals the number of steps.
        mPageScrollAnimator.setRepeatCount(Math.abs(fraction) - 1);
        mPageScrollAnimator.start();
    }

    public void setFocusedToRoot() {
        // Focus goes to the root only when the root is shown; otherwise it stays on the active
        // page.
        if (mRootShow) {
            getActivePage().setFocused(false);
            mRootActive = true;
            setFocused(true);
        } else {
            mRootActive = false;
            setFocused(true);
        }
    }

    public void changeActivePosition(int id) {
        // Stores the channel id and pushes it to every non-null page.
        mActiveChannelId = id;
        setPagesChannelId();
    }

    private void setPagesChannelId() {
        if (mRPages != null) {
            for (RightPage p : mRPages) {
                if (p != null) {
                    p.setActiveChannel(mActiveChannelId);
                }
            }
        }
    }
}
