/*
 * A vote panel that shows poll options in a RecyclerView, stretches its background between a
 * compact and an expanded size, and lets a remote or touch user cast votes. setList loads the
 * options into VoteAdapter and, from the poll's start and stop times, schedules a Timer that
 * enables voting and/or refreshes results every ten seconds. A row click or Enter goes through
 * onClickPosition, which updates the checked state and calls sendPush. The push response's expire
 * seconds feed startEnableVoteTimer, which locks voting for that cooldown. Network work is moved
 * off the main thread, results are posted back to the main looper, and every timer is cancelled on
 * detach.
 */
package tv.zaltato.android.ui.views.right.social;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.NetHelper;
import tv.zaltato.android.ui.left.RecyclerItemClickListener;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.Votes;

@SuppressWarnings("WeakerAccess")
public class SocialTop extends SocialPanel implements View.OnLayoutChangeListener {
    /**
     * Sizes are converted from dp to pixels once, with the display metrics of this view's
     * resources.
     */
    private final int mProgressPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
    private final int mMinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    /**
     * Panel height in minimum mode, and (next line) the height when fully compact, that is when
     * mFraction is 1.
     */
    private final int mMinModeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
    private final int mCloseHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
    /**
     * Width is interpolated between these two bounds by setFraction.
     */
    private final int mMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152, getResources().getDisplayMetrics());
    private final int mMaxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 448, getResources().getDisplayMetrics());
    private final int mMinPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    /**
     * Pending task that turns voting back on when a cooldown ends; it is replaced by each
     * startEnableVoteTimer call.
     */
    private Timer timerVoteEnable;
    private RecyclerView mRecycler;
    private View mProgress, mChevron;
    private boolean mMinMode, mDisable;
    /**
     * True while D-pad focus is on the highlighted top strip rather than on a list row.
     */
    private boolean mTopButtonSelected;
    /**
     * Result of the last up or down onKeyDown, returned again by onKeyUp so that the press and the
     * release of one key are both consumed or both passed on.
     */
    private boolean mKeyUpResult;

    private final VoteAdapter mAdapter;
    private Votes.Vote mCurrentVote;
    /**
     * Created in onAttachedToWindow and set to null in onDetachedFromWindow, so they are non-null
     * only while the view is attached.
     */
    private Handler mPushHandler, mProgressHandler;
    private ValueAnimator mSizeAnimator;
    private int mNowWidth, mNowHeight;
    /**
     * Compact fraction: 0 means fully expanded and 1 means fully closed.
     */
    private float mFraction;
    private int mMaxHeight;
    private OnModeChageListener onModeChageListener;
    /**
     * Timer that drives result polling and, for a poll not yet started, its start; cancelled
     * whenever a new list is set or the panel is disabled.
     */
    private Timer mTimerState;
    /**
     * Absolute time in milliseconds when the current vote cooldown ends; onClickPosition uses it
     * to report the remaining seconds.
     */
    private long mExpire;

    /**
     * Notified on Enter or center release while the top strip is selected.
     */
    interface OnModeChageListener {
        void onCallChangeMode();
    }

    void setOnModeChageListener(OnModeChageListener onModeChageListener) {
        this.onModeChageListener = onModeChageListener;
    }

    public SocialTop(@NonNull Context context) {
        this(context, null);
    }

    public SocialTop(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The adapter is created here so that it already exists when onFinishInflate attaches it to
     * the recycler.
     */
    public SocialTop(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDrawable(ContextCompat.getDrawable(context, R.drawable.social_balck_38_corner_top));
        setColor(ContextCompat.getColor(context, R.color.black_38));
        mAdapter = new VoteAdapter(getContext());
    }

    @Override
    protected void onFinishInflate() {
        // Child views are looked up by id, so this has to run after the layout has been inflated.
        super.onFinishInflate();
        mChevron = findViewById(R.id.chevron);
        mProgress = findViewById(R.id.progress);
        mRecycler = findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecycler.setAdapter(mAdapter);
        mRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position, int x, int y) {
                RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(position);
                // only a tap inside the check button area counts as a vote click
                int wChecker = 0;
                if (holder instanceof VoteAdapter.CustomHolder) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((VoteAdapter.CustomHolder) holder).button.getLayoutParams();
                    wChecker = lp.leftMargin + lp.rightMargin + ((VoteAdapter.CustomHolder) holder).button.getWidth();
                } else if (holder instanceof VoteAdapter.StandartHolder) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((VoteAdapter.StandartHolder) holder).button.getLayoutParams();
                    wChecker = lp.leftMargin + lp.rightMargin + ((VoteAdapter.StandartHolder) holder).button.getWidth();
                }
                // x is relative to the row, so only a tap left of the button's right margin votes.
                // For example, a 40px button with 8px margins on each side gives wChecker 56, and
                // a tap at x 50 counts. For other holder types wChecker stays 0 and no tap counts.
                if (x < (wChecker)) {
                    onClickPosition(position);
                }
            }

            public void onLong() {
            }

            public void onItemDown(int position) {
            }

            public void onItemUp(int position) {
            }
        }));
        // setViewPositions reads the chevron and progress sizes, which are zero until they are
        // laid out, so both are recomputed each time either one changes layout.
        mChevron.addOnLayoutChangeListener(this);
        mProgress.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Handlers are bound to the looper of the thread that attaches the view.
        mPushHandler = new Handler();
        mProgressHandler = new Handler();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending progress callbacks and both timers are cleared so that nothing posts to the view
        // after it leaves the window.
        mProgressHandler.removeCallbacksAndMessages(null);
        mPushHandler = null;
        mProgressHandler = null;
        if (timerVoteEnable != null) {
            timerVoteEnable.cancel();
            timerVoteEnable.purge();
            timerVoteEnable = null;
        }
        if (mTimerState != null) {
            mTimerState.cancel();
            mTimerState.purge();
            mTimerState = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Resizes the view itself, then reapplies the current compact fraction with a zero x offset so
     * that the background and children follow the new height.
     */
    public void setMaxHeight(int height) {
        mMaxHeight = height;
        getLayoutParams().height = mMaxHeight;
        requestLayout();
        setFraction(mFraction, 0);
    }

    /**
     * Interpolates size from the compact fraction. With close 72, max 400 and compactFraction 0.5,
     * the inverse fraction 0.5 gives a height of 72 - (72 - 400) * 0.5 = 236 and a width of 152 +
     * 296 * 0.5 = 300. The list alpha is 0.5 - 0.25 = 0.25 and reaches 1 only when fully expanded.
     * The background padding grows with compactness, up to mMinPadding.
     */
    @Override
    void setFraction(float compactFraction, float widthDiff) {
        if (mSizeAnimator != null && mSizeAnimator.isRunning()) {
            mSizeAnimator.cancel();
        }
        setX(widthDiff);
        mFraction = compactFraction;
        float fraction = 1 - mFraction;
        mNowHeight = (int) (mCloseHeight - (mCloseHeight - (mMinMode ? mMinModeHeight : mMaxHeight)) * fraction);
        mNowWidth = (int) (mMinWidth + (mMaxWidth - mMinWidth) * fraction);
        setBackgroundSize((mNowWidth), (mNowHeight), (int) (mMinPadding * mFraction), 0);
        setViewPositions();
        mChevron.setRotation(mFraction == 1 || mMinMode ? 0 : 180);
        mRecycler.setVisibility(fraction == 0 ? GONE : VISIBLE);
        mRecycler.setAlpha(fraction - (compactFraction * 0.5f));
    }

    /**
     * Height runs from the min-mode height at modeFraction 0 to mMaxHeight at 1, for example 240 +
     * (400 - 240) * 0.5 = 320. The list height is reset only on the step that leaves 0 and on the
     * step that reaches 1, not on every frame.
     */
    @Override
    public void setModeFraction(float modeFraction, float oldFraction) {
        if (modeFraction > 0 && oldFraction == 0) {
            mRecycler.getLayoutParams().height = mMaxHeight - mMinHeight;
            mRecycler.requestLayout();
        } else if (modeFraction == 1 && oldFraction < 1) {
            mRecycler.getLayoutParams().height = mMinModeHeight - mMinHeight;
            mRecycler.requestLayout();
        }
        mNowHeight = (int) (mMinModeHeight + (mMaxHeight - mMinModeHeight) * modeFraction);
        setBackgroundSize((mNowWidth), (mNowHeight), (int) (mMinPadding * mFraction), 0);
    }

    /**
     * Centres the chevron in the current width, sets the progress indicator's y from the bottom
     * edge of the current height plus mProgressPadding, and starts the list just below the
     * chevron.
     */
    private void setViewPositions() {
        if (mChevron != null) {
            mChevron.setX((mNowWidth - mChevron.getWidth()) / 2);
        }
        if (mProgress != null) {
            mProgress.setY(mNowHeight - mProgress.getHeight() + mProgressPadding);
            setProgress();
        }
        if (mRecycler != null && mChevron != null) {
            mRecycler.setY(mChevron.getHeight());
        }
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * Returns the interpolated height from the last fraction update, not the view's laid-out
     * height.
     */
    @Override
    public float getVisibleHeight() {
        return mNowHeight;
    }

    /**
     * Chevron height is only known after layout, so the list height for the current mode is
     * recomputed here.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        setMinimum(mMinMode);
        setViewPositions();
    }

    /**
     * Votes are compared by code; the result is false when either side is null.
     */
    public boolean isCurrentVote(Votes.Vote vote) {

        return mCurrentVote != null && vote != null && mCurrentVote.code.equals(vote.code);
    }

    /**
     * Vote times are in seconds since the epoch, compared with the current time in seconds. A
     * running poll is votable when there is no cooldown (voteExpire 0) and refreshes results every
     * 10 s, starting 10 s from now. An ended poll stays locked with no timer. A future poll stays
     * locked until its start.
     */
    public void setList(final ArrayList<Votes.VoteItem> voteList, final Votes.Vote vote, final long voteExpire, final long total) {
        // The old timer is stopped first so that a previous poll's refresh never writes into the
        // new list.
        if (mTimerState != null) {
            mTimerState.cancel();
            mTimerState.purge();
            mTimerState = null;
        }
        // A null list or vote clears the adapter. Scroll, selection and cooldown are left
        // untouched, and mCurrentVote becomes null, which can show the progress indicator again.
        if (voteList == null || vote == null) {
            mAdapter.setList(null, null, voteExpire == 0, 0);
        } else {
            mProgressHandler.removeCallbacksAndMessages(null);
            long now = System.currentTimeMillis() / 1000;
            if (vote.start <= now && vote.stop >= now) {
                mAdapter.setList(voteList, vote, voteExpire == 0, total);
                mTimerState = new Timer();
                mTimerState.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SocialTop.this.updateResults();
                    }
                }, 10000, 10000);
            } else {
                if (vote.stop < now) {
                    mAdapter.setList(voteList, vote, false, total);
                } else {
                    mAdapter.setList(voteList, vote, false, total);
                    mTimerState = new Timer();
                    // A future poll fires at its start: a start 30 s ahead gives a delay of 30000
                    // ms. The task clears any cooldown, enables voting on the main thread, and
                    // then reuses the same Timer to poll results at once and every 10 s.
                    mTimerState.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SocialTop.this.startEnableVoteTimer(0);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    enableVote(true);
                                }
                            });
                            mTimerState.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    SocialTop.this.updateResults();
                                }
                            }, 0, 10000);
                        }
                    }, (vote.start - now) * 1000);
                }
            }
            // Each new list starts scrolled to the top with the first row selected.
            mRecycler.stopScroll();
            mRecycler.scrollToPosition(0);
            mAdapter.setSelectedPosition(0);
            // A remaining cooldown from the server locks voting for that many seconds, even inside
            // an active poll.
            if (voteExpire > 0) {
                startEnableVoteTimer((int) voteExpire);
            }
        }

        // Set last, so that setProgress hides the loading indicator once a vote is present.
        mCurrentVote = vote;
        setProgress();
    }

    /**
     * Takes seconds. With expire 30, votes are disabled now and turned back on 30000 ms later, and
     * mExpire becomes now plus 30000. With 0, any pending re-enable is cancelled and the enabled
     * state is left as it is. UI changes are posted to the main looper because callers include
     * timer and worker threads.
     */
    private void startEnableVoteTimer(int expire) {
        if (timerVoteEnable != null) {
            timerVoteEnable.cancel();
            timerVoteEnable.purge();
        }
        expire *= 1000;
        if (expire > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    enableVote(false);
                }
            });
        }
        mExpire = expire + System.currentTimeMillis();
        if (expire > 0) {
            timerVoteEnable = new Timer();
            timerVoteEnable.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            enableVote(true);
                        }
                    });
                }
            }, expire);
        }
    }

    /**
     * A full rebind makes every row, visible or not, reflect the new flag.
     */
    private void enableVote(boolean enable) {
        mAdapter.setEnableVotes(enable);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled() {
        return !mDisable;
    }

    /**
     * Disabling also stops result polling; enabling again does not restart it, and the next
     * setList does.
     */
    public void setDisable(boolean disable, float fraction) {
        if (mDisable != disable) {
            mDisable = disable;
            setProgress();
        }
        if (disable && mTimerState != null) {
            mTimerState.cancel();
            mTimerState.purge();
            mTimerState = null;
        }
    }

    /**
     * The indicator shows only while the panel is fully expanded, no vote is loaded and the panel
     * is not disabled.
     */
    private void setProgress() {
        mProgress.setAlpha(mFraction == 0 && mCurrentVote == null && !mDisable ? 1 : 0);
    }

    /**
     * When called on the main thread, it hands itself to a worker thread and returns, so the
     * request never blocks the UI. A null response skips the update, and a malformed one is logged
     * and ignored.
     */
    private void updateResults() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    updateResults();
                }
            });
            return;
        }

        if (mCurrentVote != null) {
            String json = NetHelper.getJSON("https://api.example/api/vote/results?code=" + mCurrentVote.code + "&lang=" + OttApplication.getInstance().getLang());
            if (json != null) {
                try {
                    // Results are an array of objects with id and value, keyed here by item id.
                    final SparseArrayCompat<Integer> res = new SparseArrayCompat<>();
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        res.append(entry.getInt("id"), entry.getInt("value"));
                    }
                    // Values, count and sort are applied on the main thread because the adapter's
                    // items are read and reordered there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Items missing from the results get 0, and the sum becomes the total.
                            // For example, results for id 3 = 5 and id 7 = 2 over items 3, 7 and 9
                            // give 5, 2, 0 and a count of 7.
                            long count = 0;
                            ArrayList<Votes.VoteItem> items = mAdapter.getList();
                            if (items != null) {
                                for (Votes.VoteItem item : items) {
                                    Integer value = res.get(item.id);
                                    item.value = value != null ? value : 0;
                                    count += item.value;
                                }
                                mAdapter.mVotesCount = count;
                                mAdapter.sort();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * List height is the panel height for the mode minus the chevron height.
     */
    public void setMinimum(boolean min) {
        mMinMode = min;
        if (mRecycler != null) {
            int height = min ? mMinModeHeight - mChevron.getHeight() : mMaxHeight - mChevron.getHeight();
            // Skipping requestLayout when nothing changed stops onLayoutChange, which calls this
            // method, from scheduling layout passes over and over.
            if (mRecycler.getLayoutParams().height != height) {
                mRecycler.getLayoutParams().height = height;
                mRecycler.requestLayout();
            }
        }
        if (mChevron != null) {
            mChevron.setRotation(min ? 0 : 180);
        }
    }

    /**
     * On gaining focus, the top strip is chosen only when the list is empty. On losing focus, the
     * last selection decides whether the strip or the list is cleared.
     */
    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused) {
            mTopButtonSelected = (mAdapter.getItemCount() == 0);
        }
        if (mTopButtonSelected) {
            setTopFocus(focused);
        } else {
            setListFocused(focused);
        }
    }

    /**
     * The visible holder is updated directly; rows off screen take the state from the adapter when
     * they are bound.
     */
    private void setListFocused(boolean focused) {
        mAdapter.setFocused(focused);
        RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(mAdapter.getSelectedPosition());
        if (holder instanceof VoteAdapter.Holder) {
            ((VoteAdapter.Holder) holder).setSelected(focused);
        }
    }

    /**
     * Enter and center are consumed here and acted on in onKeyUp. Up past the first row moves to
     * the top strip on a fresh press. Held keys at either end are still consumed, so holding a key
     * does not move focus out of the panel. A fresh Up while already on the strip returns false
     * and goes to the parent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mKeyUpResult = res = setSelectedPosition(mAdapter.getSelectedPosition() - 1);
                if (!res && event.getRepeatCount() == 0 & !mTopButtonSelected) {
                    mKeyUpResult = res = mTopButtonSelected = true;
                    setTopFocus(true);
                    setListFocused(false);
                }
                if (!res && event.getRepeatCount() > 0) {
                    mKeyUpResult = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down from the strip returns focus to the selected row without moving the
                // selection.
                if (mTopButtonSelected) {
                    mTopButtonSelected = false;
                    setTopFocus(false);
                    setListFocused(true);
                } else {
                    mKeyUpResult = res = setSelectedPosition(mAdapter.getSelectedPosition() + 1);
                    if (!res && event.getRepeatCount() > 0) {
                        mKeyUpResult = true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }

        return res;
    }

    /**
     * Up and down fall through to super only when onKeyDown did not consume them, because the
     * missing break is deliberate.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // On the strip, Enter asks the listener to switch modes; otherwise the selected
                // row is clicked, as a tap on its button would be.
                if (mTopButtonSelected) {
                    if (onModeChageListener != null) {
                        onModeChageListener.onCallChangeMode();
                    }
                } else if (mAdapter.getItemCount() > 0) {
                    onClickPosition(mAdapter.getSelectedPosition());
                }
                res = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                res = mKeyUpResult;
                if (res) {
                    break;
                }
            default:
                res = super.onKeyUp(keyCode, event);
                break;
        }
        return res;
    }

    /**
     * The overlay is found by its tag, so focusing again does not add a second one. It spans the
     * width at mMinHeight, takes the top-corner drawable recoloured with the hover colour, and
     * fades in. Losing focus fades it out and removes it when the fade ends.
     */
    private void setTopFocus(boolean focus) {
        View view = findViewWithTag("topFocus");
        if (focus) {
            OttApplication.getInstance().setDensity(false, getResources());
            if (view == null) {
                view = new View(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMinHeight));
                view.setTag("topFocus");
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.social_balck_38_corner_top);
                ((GradientDrawable) drawable).setColor(ContextCompat.getColor(getContext(), R.color.hover_light));
                view.setBackground(drawable);
                view.setAlpha(0);
                addView(view);
                view.animate().alpha(1).start();
            }
        } else if (view != null) {
            final View overlay = view;
            view.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView(overlay);
                }
            }).start();
        }
    }

    /**
     * The adapter rejects positions outside the list, for example -1 when row 0 is selected, and
     * then nothing changes. Visible holders are toggled directly; rows off screen are notified so
     * that they rebind with the new state.
     */
    private boolean setSelectedPosition(int position) {
        int oldPos = mAdapter.getSelectedPosition();
        boolean res;
        if (res = mAdapter.setSelectedPosition(position)) {

            RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(position);
            if (holder instanceof VoteAdapter.Holder) {
                ((VoteAdapter.Holder) holder).setSelected(true);
            } else if (holder == null) {
                mAdapter.notifyItemChanged(position);
            }

            holder = mRecycler.findViewHolderForAdapterPosition(oldPos);
            if (holder instanceof VoteAdapter.Holder) {
                ((VoteAdapter.Holder) holder).setSelected(false);
            } else if (holder == null) {
                mAdapter.notifyItemChanged(oldPos);
            }

            scrollToPosition(position, true);

        }
        return res;
    }

    /**
     * Scrolling is proportional to the position. The first two rows map to the top and the last
     * two to the bottom, so the middle branch needs at least five items and the divisor is at
     * least 2. With 10 items, 900px of scrollable range and position 4, the target is 900 / 7 * 3,
     * which is 385. The view scrolls by the difference from the current offset.
     */
    private void scrollToPosition(int position, boolean anim) {
        int offset = mRecycler.computeVerticalScrollOffset();
        int extansion = mRecycler.computeVerticalScrollExtent();
        int range = mRecycler.computeVerticalScrollRange();
        float otnScroll = range - extansion;
        int otn = 0;
        int lastIndex = mAdapter.getItemCount() - 1;
        if (position < 2) {
            otn = 0;
        } else if (position > lastIndex - 2) {
            otn = (int) (otnScroll);
        } else {
            otn = (int) ((otnScroll / (mAdapter.getItemCount() - 3) * (position - 1)));
        }
        if (anim) {
            mRecycler.smoothScrollBy(0, otn - offset);
        } else {
            mRecycler.stopScroll();
            mRecycler.scrollBy(0, otn - offset);
        }
    }

    private void onClickPosition(int position) {
        // When voting is locked, a toast explains why: the poll has ended, it has not started, or
        // the cooldown is still running. For example, mExpire at now plus 25000 ms shows 25
        // seconds.
        if (!mAdapter.isEnableVote()) {
            String tost;
            long now = System.currentTimeMillis() / 1000;
            if (mCurrentVote.stop < now) {
                tost = getResources().getString(R.string.poll_ended, new SimpleDateFormat("dd MMM yyyy HH:mm", OttApplication.getInstance().locale).format(new Date(mCurrentVote.stop * 1000L)));
            } else {
                if (mCurrentVote.start > now) {
                    try {
                        tost = getResources().getString(R.string.poll_future, new SimpleDateFormat("dd MMM yyyy HH:mm", OttApplication.getInstance().locale).format(new Date(mCurrentVote.start * 1000L)));
                    }catch (IllegalArgumentException e){
                        // Falls back to an English short-year format when the locale-based format
                        // raises IllegalArgumentException.
                        tost = getResources().getString(R.string.poll_future, new SimpleDateFormat("dd MMM yy HH:mm", Locale.ENGLISH).format(new Date(mCurrentVote.start * 1000L)));
                    }
                } else {
                    tost = getResources().getString(R.string.poll_expire, String.valueOf(mExpire / 1000 - now));
                }
            }
            OttApplication.getInstance().setDensity(false, getResources());
            Toast.makeText(getContext(), tost, Toast.LENGTH_SHORT).show();
        } else {
            RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(position);
            final int unCheckPos;
            final ArrayList<Integer> items;

            boolean checked = mAdapter.isItemCheck(position);
            // In a single-choice poll a tap on the checked row does nothing; in a multi-choice
            // poll it unchecks the row.
            if (mCurrentVote.multi || !checked) {
                if (holder instanceof VoteAdapter.CustomHolder) {
                    ((VoteAdapter.CustomHolder) holder).button.setCheckedAnimated(!checked);
                } else if (holder instanceof VoteAdapter.StandartHolder) {
                    ((VoteAdapter.StandartHolder) holder).button.setChecked(!checked);
                } else if (holder == null) {
                    mAdapter.notifyItemChanged(position);
                }
                // The returned position, when 0 or greater, is a row that has to be unchecked,
                // such as the previous choice in a single-choice poll.
                unCheckPos = mAdapter.setChecked(position, !checked);
                if (unCheckPos >= 0) {
                    holder = mRecycler.findViewHolderForAdapterPosition(unCheckPos);
                    if (holder instanceof VoteAdapter.CustomHolder) {
                        ((VoteAdapter.CustomHolder) holder).button.setCheckedAnimated(false);
                    } else if (holder instanceof VoteAdapter.StandartHolder) {
                        ((VoteAdapter.StandartHolder) holder).button.setChecked(false);
                    } else if (holder == null) {
                        mAdapter.notifyItemChanged(unCheckPos);
                    }
                }
                items = new ArrayList<>();
                // Multi-choice pushes are debounced: each tap cancels the pending push and starts
                // a new 10 s wait, so only the final set of checked ids is sent, joined by commas.
                if (mCurrentVote.multi) {
                    mPushHandler.removeCallbacksAndMessages(null);
                    ArrayList<Votes.VoteItem> list = mAdapter.getList();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).checked) {
                            items.add(list.get(i).id);
                        }
                    }

                    mPushHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPush(TextUtils.join(",", items.toArray()));
                        }
                    }, 10000);
                } else {
                    // The selected row's id is read before sorting so that the selection can
                    // follow the same item to its new position after the reorder.
                    int id = (int) mAdapter.getItemId(mAdapter.getSelectedPosition());
                    sendPush(String.valueOf(mAdapter.getItemId(position)));
                    // The total goes up only when no earlier choice was replaced, so changing a
                    // vote does not count it twice.
                    if (unCheckPos < 0) {
                        mAdapter.mVotesCount += 1;
                    }

                    mAdapter.sort();
                    // Remote control moves the selection highlight to the item; touch only scrolls
                    // to it.
                    if (MethodSelector.getInstance().isRemote()) {
                        setSelectedPosition(mAdapter.getPosition(id));
                    } else {
                        mRecycler.scrollToPosition(mAdapter.getPosition(id));
                    }
                }
            }
        }

    }

    /**
     * Runs on a worker thread and re-dispatches itself when called on the main one. The request
     * carries the auth key, vote code, comma-joined item ids and mChannelId. On status 200 the
     * response's expire seconds start the cooldown.
     */
    private void sendPush(final String items) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    sendPush(items);
                }
            });
            return;
        }
        Response response = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.example/api/vote/push" +
                            "?key=" + AuthTv.getInstance().getKey() +
                            "&code=" + mCurrentVote.code +
                            "&items=" + items +
                            "&channel_id=" + mChannelId)
                    .build();
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                String json = response.body().string();
                int expire = new JSONObject(json).getInt("expire");
                startEnableVoteTimer(expire);
                response.close();
                return;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Any other status, an I/O failure or a body without expire closes the response and ends
        // with a zero cooldown. That cancels a pending re-enable but does not lock voting.
        if (response != null) {
            response.close();
        }
        startEnableVoteTimer(0);
    }
}
