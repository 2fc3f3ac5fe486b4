/*
 * Shows the current vote's title and text, with the previous and next votes set up beside it, and
 * lets the user slide between them by tapping the left or right edge or releasing D-pad
 * left/right. setVotes stores the three votes, snaps the slide offset back to 0 and fills the
 * views. changeAnimate animates mChangeFraction towards -1 or 1, and setChageFraction clamps it
 * and shifts the three text blocks by the frame width. When a slide ends uncancelled at exactly -1
 * or 1, the registered listener is asked to step to the previous or next vote. The parent drives
 * size and alpha through setFraction. A hover-coloured overlay fades in for focus only in remote
 * mode.
 */
package tv.zaltato.android.ui.views.right.social;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.Votes;

public class SocialCenter extends SocialPanel implements View.OnLayoutChangeListener {

    private TextView mTextView;
    private TextView mTitleView;

    /**
     * Current interpolated height in pixels, written by setFraction and reported by
     * getVisibleHeight.
     */
    private int mHeight;
    /**
     * 0 means fully expanded and 1 fully compact; only setFraction writes it, and touch handling
     * and getMaxHeight branch on its exact end values.
     */
    private float mCompactFraction;
    private ImageView mChannelLogo;
    private Votes.Vote mVote;

    /**
     * Size limits converted from dp to pixels at construction; setFraction interpolates the
     * background between the min and max values.
     */
    private final int mMinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
    private final int mMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
    private final int mMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152, getResources().getDisplayMetrics());
    private final int mMaxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 448, getResources().getDisplayMetrics());
    private final int mMinPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    private TextView mTitleViewNext;
    private TextView mTextViewNext;
    private TextView mTitleViewPrev;
    private TextView mTextViewPrev;
    private View mVotePrevView;
    private View mVoteNextView;

    /**
     * Target visibility of the previous/next arrows, kept apart from the View's visibility so
     * repeated show or hide calls don't restart a fade already heading the same way.
     */
    private boolean mVotePrevViewShow;
    private boolean mVoteNextViewShow;
    private Votes.Vote mVoteNext;
    private Votes.Vote mVotePrev;
    private View mTextFrame;
    private View mTextNext;
    private View mTextPrev;
    private View mTextNow;

    private ValueAnimator mFocusAnimator;
    /**
     * Current overlay alpha from 0 to 1, kept so a new focus animation starts from wherever the
     * last one stopped.
     */
    private float mFocusFraction;
    private int mFocusColor;
    private View mFocusView;
    private final GestureDetectorCompat mGestureDetector;
    /**
     * Slide offset clamped to -1..1: 0 centres the current vote, 1 brings the next vote fully into
     * place and -1 the previous one.
     */
    private float mChangeFraction;
    private onChangeVoteListener mChangeListener;

    public SocialCenter(@NonNull final Context context) {
        this(context, null);
    }

    public SocialCenter(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialCenter(@NonNull final Context context, @Nullable final AttributeSet attrs, @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.blue_grey_700)));

        mFocusColor = ContextCompat.getColor(getContext(), R.color.hover);


        // Width of the tap zones at the left and right edges, 48dp.
        final float slope = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the down event so the detector goes on to receive the matching tap-up.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only reached while fully expanded (see onTouchEvent), when setFraction has made
                // the background mMaxWidth wide, so the right zone is measured back from that
                // width.
                if (e.getX() < slope) {
                    if (mVotePrev != null) {
                        setPrevVote();
                    }
                } else if (e.getX() > mMaxWidth - slope) {
                    if (mVoteNext != null) {
                        setNextVote();
                    }
                } else {
                    // A tap in the middle band falls to the default listener, which returns false
                    // and leaves it unconsumed.
                    return super.onSingleTapUp(e);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Edge-tap paging works only in the fully expanded state; at any compact fraction above 0
        // the touch gets ordinary view handling.
        if (mCompactFraction == 0) {
            return mGestureDetector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    void setFraction(final float compactFraction, final float widthDiff) {
        // The arrows show only at exactly 0 and only for neighbours that exist; any compaction
        // hides both.
        if (compactFraction == 0) {
            if (mVoteNext != null) showNext(true);
            if (mVotePrev != null) showPrev(true);
        } else {
            showNext(false);
            showPrev(false);
        }

        setX(widthDiff);
        mCompactFraction = compactFraction;
        final float fraction = 1 - mCompactFraction;
        // Linear interpolation, e.g. compactFraction 0.25 gives fraction 0.75 and height 72 + 24 *
        // 0.75 = 90dp (in pixels).
        mHeight = (int) ((mMinHeight) + (mMaxHeight - mMinHeight) * fraction);
        setBackgroundSize((int) ((mMinWidth) + (mMaxWidth - mMinWidth) * fraction),
                mHeight,
                (int) (mMinPadding * mCompactFraction),
                0);
        // Title and text fade out as the panel compacts and are invisible at compactFraction 1.
        mTextView.setAlpha(fraction);
        mTitleView.setAlpha(fraction);
    }

    @Override
    public int getMaxHeight() {
        // Reports the small height only when fully compact; every partial state reports the full
        // height.
        return mCompactFraction == 1 ? mMinHeight : mMaxHeight;
    }

    @Override
    public float getVisibleHeight() {
        return mHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitleView = (TextView) findViewById(R.id.voteTitle);
        mTextView = (TextView) findViewById(R.id.voteText);
        mTitleViewNext = (TextView) findViewById(R.id.voteTitleNext);
        mTextViewNext = (TextView) findViewById(R.id.voteTextNext);
        mTitleViewPrev = (TextView) findViewById(R.id.voteTitlePrev);
        mTextViewPrev = (TextView) findViewById(R.id.voteTextPrev);


        mVotePrevView = findViewById(R.id.prevVote);
        // The arrows start hidden; showPrev/showNext fade them in once neighbouring votes arrive.
        mVotePrevView.setVisibility(View.GONE);

        mVoteNextView = findViewById(R.id.nextVote);
        mVoteNextView.setVisibility(View.GONE);

        mTextFrame = findViewById(R.id.textFrame);
        mTextNow = findViewById(R.id.textNow);
        mTextPrev = findViewById(R.id.textPrev);
        mTextNext = findViewById(R.id.textNext);
        mChannelLogo = (ImageView) findViewById(R.id.logo);
        mChannelLogo.addOnLayoutChangeListener(this);
        // Text positions depend on the frame's width, so every relayout of the frame recomputes
        // them through onLayoutChange.
        mTextFrame.addOnLayoutChangeListener(this);
        Data.getInstance().getChannelById(mChannelId);
        setUserLogo();


        // The focus overlay goes in at child index 0 so it draws beneath the content. It stays
        // transparent until setFocused animates it.
        mFocusView = new View(getContext());
        mFocusView.setBackgroundColor(mFocusColor);
        mFocusView.setAlpha(0f);
        addView(mFocusView, 0);
    }

    /**
     * Uses the signed-in user's avatar when one is available, otherwise the bundled account image;
     * also used by fillContent when a vote has no cover.
     */
    void setUserLogo() {
        if (AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
            final Bitmap bitmap = AuthTv.getInstance().getAvatar();
            if (bitmap != null) {
                mChannelLogo.setImageBitmap(bitmap);
            } else {
                mChannelLogo.setImageResource(R.drawable.account_app);
            }
        } else {
            mChannelLogo.setImageResource(R.drawable.account_app);
        }
    }

    @Override
    public void setActiveChannel(int activeChannelId) {
        // Only a changed id is stored and passed to the data lookup; repeated calls with the same
        // id do nothing.
        if (mChannelId != activeChannelId) {
            mChannelId = activeChannelId;
            Data.getInstance().getChannelById(mChannelId);
        }
    }

    @Override
    public void setModeFraction(float modeFraction, float oldFraction) {

    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        switch (view.getId()) {
            case R.id.textFrame:
                setTextPosition();
                break;
        }
    }

    /**
     * Lays out previous, current and next side by side one frame-width apart, all shifted left by
     * the slide offset. E.g. w = 300 and mChangeFraction = 0.5 give diff = 150, so prev sits at
     * -450, now at -150 and next at 150: halfway through sliding in.
     */
    private void setTextPosition()  {
        final int w = mTextFrame.getWidth();
        final float diff = w * mChangeFraction;
        mTextPrev.setX(-w - diff);
        mTextNext.setX(w - diff);
        mTextNow.setX(0 - diff);
    }

    public float getLogoX() {
        return mChannelLogo != null ? mChannelLogo.getX() : 0;
    }

    public float getLogoW() {
        // Returns the declared layout width, not the measured one, so a match or wrap layout param
        // comes back as its negative constant.
        return mChannelLogo.getLayoutParams().width;
    }

    /**
     * Any of the three votes may be null; a null neighbour hides its arrow, and a null current
     * vote shows the empty-vote title.
     */
    public void setVotes(@Nullable final Votes.Vote vote, @Nullable final Votes.Vote votePrev, @Nullable final Votes.Vote voteNext) {
        mVote = vote;
        mVoteNext = voteNext;
        mVotePrev = votePrev;

        // Cancelling marks the slide as cancelled, so its end callback does not notify the
        // listener for the votes being replaced. The offset is then snapped back to 0.
        if (mVoteChageAnimator != null && mVoteChageAnimator.isRunning()) {
            mVoteChageAnimator.cancel();
        }
        setChageFraction(0);
        fillContent(vote);

        if (votePrev == null) {
            showPrev(false);
        } else {
            showPrev(true);
        }
        if (voteNext == null) {
            showNext(false);
        } else {
            showNext(true);
        }
    }

    /**
     * Fades the previous arrow in or out over 150ms. Alpha is reset to 0 only when the view is not
     * visible, so a fade-in during a fade-out continues from the current alpha.
     */
    private void showPrev(final boolean state) {
        if (state) {
            if(!mVotePrevViewShow) {
                mVotePrevViewShow = true;
                // Cancelling the pending fade-out also drops its end action, so the view is not
                // set to GONE after being shown again.
                mVotePrevView.animate().cancel();
                if(mVotePrevView.getVisibility() != View.VISIBLE) {
                    mVotePrevView.setAlpha(0);
                    mVotePrevView.setVisibility(View.VISIBLE);
                }
                mVotePrevView.animate().alpha(1).setDuration(150).start();
            }
        } else {
            if(mVotePrevViewShow) {
                mVotePrevViewShow = false;
                // The end action runs only when the fade finishes normally, so the arrow leaves
                // layout only after it is fully transparent.
                mVotePrevView.animate().alpha(0).setDuration(150).withEndAction(new Runnable() {
                    @Override public void run() {
                        mVotePrevView.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
    }

    /**
     * Same fade logic as showPrev, for the next arrow; a fade-out here also cancels any running
     * fade first.
     */
    private void showNext(final boolean state) {
        if (state) {
            if(!mVoteNextViewShow) {
                mVoteNextViewShow = true;
                mVoteNextView.animate().cancel();
                if (mVoteNextView.getVisibility() != View.VISIBLE) {
                    mVoteNextView.setAlpha(0);
                    mVoteNextView.setVisibility(View.VISIBLE);
                }
                mVoteNextView.animate().alpha(1).setDuration(150).start();
            }
        } else {
            if(mVoteNextViewShow) {
                mVoteNextViewShow = false;
                mVoteNextView.animate().cancel();
                mVoteNextView.animate().alpha(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mVoteNextView.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
    }

    private void fillContent(@Nullable final Votes.Vote vote) {
        if (vote != null) {
            // A non-empty cover URL is loaded asynchronously into the logo view.
            if (vote.cover != null && !vote.cover.equals("")) {
                Picasso.get().load(vote.cover).into(mChannelLogo);
            } else {
                // With no cover, any pending load is cancelled so it cannot later overwrite the
                // user logo set here.
                Picasso.get().cancelRequest(mChannelLogo);
                setUserLogo();
            }
            fillText();
        } else {
            // For a null vote only the main title and text change; the neighbour text views keep
            // their previous contents.
            mTitleView.setText(R.string.vote_empty);
            mTextView.setText("");
        }
    }

    /**
     * Fills all six text views from the stored votes, using empty strings for missing ones so
     * stale text from earlier votes is cleared.
     */
    private void fillText() {
        mTitleView.setText(mVote != null ? mVote.title : "");
        mTextView.setText(mVote != null ? mVote.text : "");
        mTitleViewNext.setText(mVoteNext != null ? mVoteNext.title : "");
        mTextViewNext.setText(mVoteNext != null ? mVoteNext.text : "");
        mTitleViewPrev.setText(mVotePrev != null ? mVotePrev.title : "");
        mTextViewPrev.setText(mVotePrev != null ? mVotePrev.text : "");
    }



    @Override
    public void setFocused(boolean state) {
        super.setFocused(state);
        // Cancelling first means the new animation starts from the exact alpha the old one
        // reached.
        if (mFocusAnimator != null && mFocusAnimator.isRunning()) {
            mFocusAnimator.cancel();
        }
        // The overlay is animated only in remote-control mode; in other modes the focus state is
        // only recorded by the superclass.
        if (MethodSelector.getInstance().isRemote()){
            // Created lazily once and reused; each call only resets its start and end values.
            if(mFocusAnimator == null) {
                mFocusAnimator = new ValueAnimator();
                mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        mFocusFraction = (float) valueAnimator.getAnimatedValue();
                        mFocusView.setAlpha(mFocusFraction);
                    }
                });
                mFocusAnimator.setDuration(300);
            }
            mFocusAnimator.setFloatValues(mFocusFraction, state ? 1 : 0);
            mFocusAnimator.start();
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mVotePrev != null) {
                    setPrevVote();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(mVoteNext != null) {
                    setNextVote();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setNextVote() {
        changeAnimate(1);
    }

    private void setPrevVote() {
        changeAnimate(-1);
    }

    public void setChangeListener(onChangeVoteListener listener) {
      mChangeListener = listener;
    }

    /**
     * Told when a slide has fully completed, so the owner can supply the new set of votes through
     * setVotes.
     */
    interface onChangeVoteListener {
        void setNextVote();
        void setPrevVote();
    }


    private ValueAnimator mVoteChageAnimator;

    /**
     * Starts from the current offset, so reversing mid-slide continues smoothly from where the
     * text is. A slide that is still running is cancelled first and does not notify the listener.
     */
    private void changeAnimate(final float endFraction) {
        if (mVoteChageAnimator != null && mVoteChageAnimator.isRunning()) {
            mVoteChageAnimator.cancel();
        }
        if (mVoteChageAnimator == null) {
            mVoteChageAnimator = new ValueAnimator();
            mVoteChageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    setChageFraction((float) valueAnimator.getAnimatedValue());
                }
            });
            mVoteChageAnimator.addListener(new Animator.AnimatorListener() {
                // Reset at each start and set on cancel. Because Android still calls
                // onAnimationEnd after a cancel, this flag keeps a cancelled slide from notifying.
                boolean cancel;
                @Override public void onAnimationStart(final Animator animator) {
                    cancel = false;
                }

                @Override public void onAnimationEnd(final Animator animator) {
                    if (!cancel && mChangeListener != null) {
                        // The animator ends exactly on its end value, so an uncancelled slide
                        // lands on exactly -1 or 1.
                        if (mChangeFraction == -1) {
                            mChangeListener.setPrevVote();
                        } else if (mChangeFraction == 1) {
                            mChangeListener.setNextVote();
                        }
                    }
                }
                @Override public void onAnimationCancel(final Animator animator) {
                    cancel = true;
                }
                @Override public void onAnimationRepeat(final Animator animator) {

                }
            });
        }
        mVoteChageAnimator.setFloatValues(mChangeFraction, endFraction);
        mVoteChageAnimator.start();
    }

    /**
     * Clamps to -1..1 and repositions the text only when the value actually changes.
     */
    private void setChageFraction(float fraction) {
        if (fraction < -1) {
            fraction = -1;
        } else if (fraction > 1) {
            fraction = 1;
        }
        if (mChangeFraction != fraction) {
            mChangeFraction = fraction;
            setTextPosition();
        }
    }
}
