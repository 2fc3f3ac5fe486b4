/*
 * A FrameLayout that stacks a top, center and bottom panel with a pulse button overlay, and moves
 * them between an open and a compact state and between full and min mode. A compact fraction from
 * 0 (open) to 1 (compact) is set directly or by an animator, clamped, and passed on to each panel,
 * the pulse wrapper, the vertical stacking in setPanelsY and the horizontal shift in setX. Touch
 * drags and D-pad keys drive the same methods; a mode animator toggles min mode, and while either
 * animator runs the other kind of change is ignored. Votes from the Votes singleton pick an active
 * vote for the center panel, whose items land in the top panel. An idle timer restarted by onOpen
 * first switches to min mode and then slides the view down into a minimal state, which a touch or
 * key press undoes.
 */
package tv.zaltato.android.ui.views.right.social;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.appcompat.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.ui.views.right.RightView;
import tv.zaltato.android.utils.ActionAnalytics;
import tv.zaltato.android.utils.MaskTransform;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.Votes;

public class SocialWrapper extends FrameLayout implements View.OnLayoutChangeListener, Votes.Observer, SocialCenter.onChangeVoteListener, SocialTop.OnModeChageListener {

	/**
	 * One Touch instance receives every event from onTouchEvent, so its tracking fields carry over
	 * from ACTION_DOWN to later events of the same gesture.
	 */
	private final Touch mTouch = new Touch();

	private class Touch {
		private float lastX, lastY, downX, downY;
		private int touchSlope;
		/**
		 * Gesture direction: 0 undecided (a tap), 1 finger moved left, 2 right, 3 up, 4 down;
		 * reset on each ACTION_DOWN.
		 */
		private int direction = 0;

		{
			// Runs when mTouch is initialised as a field, after the FrameLayout constructor, so
			// getContext() already returns the context.
			ViewConfiguration vc = ViewConfiguration.get(getContext());
			touchSlope = vc.getScaledTouchSlop();
		}

		public boolean onTouch(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Raw screen coordinates track drag deltas because this view itself moves
					// (setX, setY) while being dragged.
					lastX = event.getRawX();
					lastY = event.getRawY();
					// View-local coordinates, used on release to hit-test the tap against the
					// center panel's Y.
					downX = event.getX();
					downY = event.getY();
					direction = 0;
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					float x = event.getRawX();
					float y = event.getRawY();

					float diffX = lastX - x;
					float diffY = lastY - y;

					if (direction == 0) {
						// Below the touch slop nothing is decided and lastX/lastY stay at the down
						// point, so the first delta that decides the direction is measured from
						// ACTION_DOWN.
						if ((Math.abs(diffX) > touchSlope) || (Math.abs(diffY) > touchSlope)) {
							lastX = event.getRawX();
							lastY = event.getRawY();

							if (Math.abs(diffX) > Math.abs(diffY)) {
								direction = (diffX > 0) ? 1 : 2;
							} else {
								// A vertical drag that starts fully compact leaves min mode first,
								// so the expanding layout uses the full panels.
								if (mCompactFraction == 1) {
									setMinMode(false);
								}
								direction = (diffY > 0) ? 3 : 4;
							}
						}
					} else {
						// Once a direction is fixed, lastX/lastY follow each event and diffY
						// becomes a per-event delta.
						lastX = event.getRawX();
						lastY = event.getRawY();
					}

					if (!mMinimal) {
						switch (direction) {
							case 1:
							case 2:
								break;

							case 3:
							case 4: {
								// An upward move gives positive diffY and pushes toward compact;
								// e.g. with mOpenH - mCloseH = 800 px, a 40 px upward move adds
								// 0.05 to the fraction.
								float fraction = (diffY) / (mOpenH - mCloseH);
								setCompactFraction(mCompactFraction + fraction);
							}
							break;
						}
						break;
					}
				}
				// while minimized, a move is handled like a release
				case MotionEvent.ACTION_UP: {
					// Direction 0 means the slop was never exceeded, so the gesture counts as a
					// tap.
					if (direction == 0) {
						if (mCompact) {

							// In compact state the tap zone decides: above the center panel
							// expands into min mode, inside its visible height fires the pulse,
							// below it expands into full mode.
							float centerTop = mCenter.getY();
							float centerBottom = centerTop + mCenter.getVisibleHeight();
							if (downY < centerTop) {
								setMinMode(true);
								setCompact(false, true);

							} else if (downY < centerBottom) {
								onPulseClick();

							} else {
								setMinMode(false);
								setCompact(false, true);
							}

						} else {
							// When open, a tap first wakes the view from minimal; otherwise a tap
							// above the center panel toggles min/full mode.
							if (mMinimal) {
								goToMinimal(false);
								onOpen(true);
							} else {
								float centerTop = mCenter.getY();
								if (downY < centerTop) {
									onCallChangeMode();
								}
							}

						}
					} else {
						if (!mMinimal) {
							switch (direction) {
								case 1:
								case 2:
									break;
								case 3:
								case 4: {
									// A vertical drag snaps on release: a fraction of 0.7 animates
									// to compact, 0.5 animates back to open.
									setCompact(mCompactFraction > 0.6f, true);
								}
								break;
							}
						}
					}
				}
				break;
			}
			// Every event is consumed, so this view keeps getting the rest of the gesture.
			return true;
		}
	}

	/**
	 * Resolved in onFinishInflate; several methods use them without null checks, so they are
	 * expected to exist after inflation.
	 */
	private SocialTop mTop;
	private SocialCenter mCenter;
	private SocialBottom mBottom;

	/**
	 * Votes for the active channel, replaced by each updateVoveList; mVoteActive indexes into it
	 * and is -1 when the list is empty.
	 */
	private ArrayList<Votes.Vote> mVotes;
	private int mVoteActive = 0;
	private int mActiveChannelId;

	/**
	 * Left shift in px at full compaction, scaled by mCompactFraction in setX.
	 */
	private final float mXCompact;
	private final float mOpenW;
	private final float mCloseW;
	/**
	 * Open height comes from setParentSize and stays 0 until it is called; the other sizes are
	 * fixed dp values converted to px.
	 */
	private int mOpenH;
	private final float mCloseH;
	/**
	 * 1 is full mode, 0 is min mode; mModetAnimator moves it between the two.
	 */
	private float mModeFraction = 1;
	/**
	 * 0 is fully open, 1 fully compact; setCompactFraction clamps it to that range.
	 */
	private float mCompactFraction;

	private View mPulseWrapper;
	private View mPulseButton;
	/**
	 * True for 10 s after a pulse request; it blocks repeated pulses and keeps the pulse animation
	 * looping.
	 */
	private boolean mPulseWaiting;

	/**
	 * Target compact state, set at once by setCompact, while mCompactFraction follows the
	 * animation.
	 */
	private boolean mCompact;
	private boolean mMinMode;

	/**
	 * Slid-down state; it changes only in goToMinimal's end action, so it keeps its old value
	 * during the slide.
	 */
	private boolean mMinimal;
	private boolean mFocused;
	/**
	 * Panel that gets key events first; mLastFocused keeps it while the wrapper is unfocused, so
	 * focus can return to it.
	 */
	private SocialPanel mFocusedPanel;
	private SocialPanel mLastFocused;

	/**
	 * While false, the idle timer is not started and goToMinimal does nothing.
	 */
	private boolean mVisible;

	private ValueAnimator mCompactAnimator;
	private ValueAnimator mModetAnimator;

	private ImageView mAvatar;

	/**
	 * Set on the first key down; when that press woke the view from minimal, its repeats and its
	 * key up are all consumed.
	 */
	private boolean mKeyUpTrue;

	/**
	 * Logical X as callers set and read it; the view's real X is this minus the compact shift.
	 */
	private float mX;

	public SocialWrapper(@NonNull Context context) {
		this(context, null);
	}

	public SocialWrapper(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SocialWrapper(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// dp to px conversions for the current display density.
		mXCompact = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		mOpenW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 448, context.getResources().getDisplayMetrics());
		mCloseW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, context.getResources().getDisplayMetrics());
		mCloseH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 216, context.getResources().getDisplayMetrics());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTop = (SocialTop) findViewById(R.id.topPanel);
		mTop.addOnLayoutChangeListener(this);
		mTop.setOnModeChageListener(this);

		mCenter = (SocialCenter) findViewById(R.id.centerPanel);
		mCenter.addOnLayoutChangeListener(this);
		mCenter.setChangeListener(this);
		mBottom = (SocialBottom) findViewById(R.id.bottomPanel);
		mBottom.addOnLayoutChangeListener(this);
		// mPulseWrapper is still null here, so setPanelsY and the pulse-wrapper part are skipped;
		// the setPanelsY call at the end repeats that step once all views are found.
		setCompactFraction(mCompactFraction);  // setPanelsY()
		mPulseWrapper = findViewById(R.id.pulseWrapper);

		mAvatar = (ImageView) findViewById(R.id.userPic);
		// Placeholder image, replaced by the masked bitmap in setUserLogo below.
		mAvatar.setImageResource(R.drawable.ic_pulse_mask);

		mPulseButton = findViewById(R.id.pulseButton);
		setUserLogo();
		setPanelsY();
	}

	/**
	 * Masks the signed-in avatar, or the account_app drawable when there is none, to the avatar's
	 * layout width and height with a tint colour, then lets the center panel refresh its own logo.
	 */
	protected void setUserLogo() {
		if (mAvatar != null) {
			Bitmap bitmap = null;
			if (AuthTv.getInstance() != null) {
				bitmap = AuthTv.getInstance().getAvatar();
			}
			MaskTransform mMaskTransform = new MaskTransform(getContext(), mAvatar.getLayoutParams().width, mAvatar.getLayoutParams().height, ContextCompat.getColor(getContext(), R.color.blue_grey_700));
			if (bitmap != null) {
				mAvatar.setImageBitmap(mMaskTransform.transform(bitmap));
			} else {
				mAvatar.setImageBitmap(mMaskTransform.transform(drawableToBitmap(AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.account_app))));
			}
			mCenter.setUserLogo();
		}

	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap at its intrinsic size, which must be positive because createBitmap rejects zero or
	 * negative sizes.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Ignored while the mode animator runs. Without animation, leaving compact also leaves min
	 * mode and the fraction jumps to 0 or 1; with animation one animator is reused and restarted
	 * from the current fraction.
	 */
	public void setCompact(boolean state, boolean animated) {
		if ((mModetAnimator == null) || ((mModetAnimator != null) && !mModetAnimator.isRunning())) {
			mCompact = state;
			if (!animated) {
				if (!state) {
					setMinMode(false);
				}
				setCompactFraction(state ? 1 : 0);
			} else {
				if ((mCompactAnimator != null) && mCompactAnimator.isRunning()) {
					mCompactAnimator.cancel();
				}
				if (mCompactAnimator == null) {
					mCompactAnimator = new ValueAnimator();
					mCompactAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							setCompactFraction((float) animation.getAnimatedValue());
						}
					});
					mCompactAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// A cancel also ends the animator, so only a fraction of exactly 0 or
							// 1 is reported to the RightView two levels up.
							if ((mCompactFraction == 1) || (mCompactFraction == 0)) {
								ViewParent parent = getParent();
								if (parent instanceof ViewGroup) {
									parent = parent.getParent();
									if (parent instanceof RightView) {
										((RightView) parent).setCompactInternal(mCompactFraction == 1);
									}
								}
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					});
				}
				// E.g. released at 0.7 with state true, this animates 0.7 to 1.
				mCompactAnimator.setFloatValues(mCompactFraction, (state) ? 1 : 0);
				mCompactAnimator.start();
			}
		}

	}

	/**
	 * Ignored while the mode animator runs, which keeps the panel layout fixed during a mode
	 * switch.
	 */
	private void setCompactFraction(float val) {
		if ((mModetAnimator == null) || ((mModetAnimator != null) && !mModetAnimator.isRunning())) {

			if (val > 1) {
				val = 1;
			} else if (val < 0) {
				val = 0;
			}

			float pState = mCompactFraction;
			mCompactFraction = val;

			// The view is resized only at the edges: reaching 1 shrinks it to the closed size and
			// stops the idle timer, and leaving 1 or reaching 0 restores the open size and
			// restarts the timer; moving from 0 to 0.3 changes neither.
			if ((val == 1) && (pState != 1)) {
				updateSize();
				onOpen(false);
			} else if ((val == 0) && (pState > 0)) {
				updateSize();
				onOpen(true);
			} else if ((val != 1) && (pState == 1)) {
				updateSize();
				onOpen(true);
			}

			// Only for remote-control input
			if (MethodSelector.getInstance().isRemote()) {
				if ((val == 1) && (pState < 1)) {
					setPulseFocused(true);
					setFocused(null);
				} else if ((val == 0) && (pState > 0)) {
					setPulseFocused(false);
					setFocused(mCenter);
				}
			}

			float offcet;

			// Shift passed to the panels, growing with the fraction; e.g. with widths 448 dp and
			// 160 dp, 0.5 gives 144 dp. At exactly 1 it drops to 0 because the view has already
			// been resized to the closed width.
			offcet = (mCompactFraction == 1) ? 0 : ((mOpenW - mCloseW) * mCompactFraction);
			if (mTop != null) {
				mTop.setFraction(val, offcet);
			}
			if (mCenter != null) {
				mCenter.setFraction(val, offcet);
			}
			if (mBottom != null) {
				mBottom.setFraction(val, offcet);
			}
			if (mPulseWrapper != null) {
				int w = (mCenter != null) ? (int) mCenter.getLogoW() : 0;
				// W goes from the wrapper's layout width at 0 to the logo width at 1, so scale = w
				// / W; e.g. layout width 200, logo 100, val 0.5 gives W = 150 and scale 0.67. A
				// pivot of 0 keeps the left edge in place.
				float W = mPulseWrapper.getLayoutParams().width - ((mPulseWrapper.getLayoutParams().width - w) * val);
				mPulseWrapper.setPivotX(0);

				float scale = w / W;
				mPulseWrapper.setScaleX(scale);
				mPulseWrapper.setScaleY(scale);

				// Despite its name this is an X position: the logo X when open, moving to the
				// shift offset when compact.
				float Y = offcet + ((mCenter != null) ? (mCenter.getLogoX() * (1 - val)) : 0);
				mPulseWrapper.setX(Y);

				// Fades out on arriving at 0, stays hidden while at 0, and fades back in as the
				// fraction leaves 0.
				if ((mCompactFraction == 0) && (pState > 0)) {
					mPulseWrapper.animate().alpha(0).start();
				} else if (mCompactFraction == 0) {
					mPulseWrapper.setAlpha(0);
				} else if ((pState == 0) && (mCompactFraction > 0)) {
					mPulseWrapper.animate().alpha(1).start();
				}
			}
			// Re-applies the compact-dependent shift with the same logical X.
			setPanelsY();
			setX(mX);
		}
	}

	/**
	 * Only one panel holds focus at a time; null clears it.
	 */
	private void setFocused(SocialPanel panel) {
		if (mFocusedPanel != null) {
			mFocusedPanel.setFocused(false);
		}
		mFocusedPanel = panel;
		if (mFocusedPanel != null) {
			mFocusedPanel.setFocused(true);
		}
	}

	/**
	 * Stacks panels upward from the current height; e.g. mOpenH 1000, mCloseH 200, fraction 0.5
	 * gives a bottom edge at 600; with visible heights bottom 100 and center 150, bottom sits at
	 * 500 and center at 350, and a 250-high pulse wrapper is centered on it at 300.
	 */
	private void setPanelsY() {
		if ((mBottom != null) && (mTop != null) && (mCenter != null) && (mPulseWrapper != null)) {
			float y = mOpenH - (mOpenH - mCloseH) * mCompactFraction;
			y -= mBottom.getVisibleHeight();
			mBottom.setY(y);

			y -= mCenter.getVisibleHeight();
			mPulseWrapper.setY(y - (mPulseWrapper.getLayoutParams().height - mCenter.getVisibleHeight()) / 2);
			mCenter.setY(y);

			y -= mTop.getVisibleHeight();
			mTop.setY(y);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Balanced by unregisterObserver in onDetachedFromWindow.
		Votes.getInstance().registerObserver(this);
		updateSize();
		onOpen(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		Votes.getInstance().unregisterObserver(this);
		// Drops any pending idle callback so it cannot fire after detach.
		mStateHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	/**
	 * Closed size only at a fraction of exactly 1; a layout pass is requested only when the size
	 * changes. Expects layout params to be set already.
	 */
	private void updateSize() {
		int h = (int) ((mCompactFraction == 1) ? mCloseH : mOpenH);
		int w = (mCompactFraction == 1) ? (int) mCloseW : (int) mOpenW;

		ViewGroup.LayoutParams lp = getLayoutParams();
		if ((lp.width != w) || (lp.height != h)) {
			lp.width = w;
			lp.height = h;
			requestLayout();
		}
	}

	/**
	 * The open height is the parent height, and the top panel gets what is left after the bottom
	 * and center maxima; e.g. 1000 - 200 - 300 leaves 500. Without the panels h is unchanged and
	 * the top panel is left alone.
	 */
	public void setParentSize(int w, int parentH) {
		int h = parentH;
		mOpenH = h;
		updateSize();
		if ((mCenter != null) && (mTop != null) && (mBottom != null)) {
			h -= mBottom.getMaxHeight();
			h -= mCenter.getMaxHeight();

		}
		if (h != parentH) {
			mTop.setMaxHeight(h);
		}
	}

	/**
	 * Registered on each panel in onFinishInflate, but does nothing.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

	}

	/**
	 * The top list is cleared at once; votes reload after 1 s only if no other channel was set in
	 * the meantime, so quick switching loads only the last channel.
	 */
	public void setActiveChannel(final int activeChannelId) {
		mActiveChannelId = activeChannelId;
		mTop.setList(null, null, 0, 0);
		mCenter.setActiveChannel(activeChannelId);

		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activeChannelId == mActiveChannelId) {
					updateVoveList();
				}
			}
		}, 1000);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouch.onTouch(event);
	}

	/**
	 * Jumps the mode fraction without animation and re-runs the layout through setCompactFraction;
	 * entering min mode moves focus from the bottom panel to the center panel.
	 */
	public void setMinMode(boolean minMode) {
		mModeFraction = minMode ? 0 : 1;
		mMinMode = minMode;
		mTop.setMinimum(minMode);
		mBottom.setMinimum(minMode);
		setCompactFraction(mCompactFraction); // setPanelsY()

		if (mMinMode) {
			if (mFocusedPanel instanceof SocialBottom) {
				setFocused(mCenter);
			}
		}
	}

	@Override
	public void onUpdateVotesList() {
		updateVoveList();
	}

	@Override
	public void onUpdateItemList(String code, final ArrayList<Votes.VoteItem> items, final int expire, final long votesCount) {
		if ((mVoteActive >= 0) && (mVoteActive <= mVotes.size()) && (mVotes.size() != 0) && (code != null) && code.equals(mVotes.get(mVoteActive).code)) {
			if (items != null) {
				mTop.setList(items, mVotes.get(mVoteActive), expire, votesCount);
			} else {
				Toast.makeText(getContext(), "Error Received items", Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Picks the active vote by time in seconds: a single running vote wins; among several, the
	 * highest order wins, the first on ties; if none is running, the first vote not yet started,
	 * else the last one. An empty list disables the top panel and clears the center.
	 */
	private void updateVoveList() {

		ArrayList<Votes.Vote> votes = Votes.getInstance().getActualVotes(mActiveChannelId);
		mVotes = votes;
		if (votes.size() > 0) {

			mTop.setDisable(false, mCenter.getY());

			long timeNow = System.currentTimeMillis() / 1000;
			ArrayList<Integer> indexesNow = new ArrayList<>();

			for (int t = 0; t < votes.size(); t++) {
				Votes.Vote v = votes.get(t);
				if ((v.start <= timeNow) && (v.stop >= timeNow)) {
					indexesNow.add(t);
				}
			}

			if (indexesNow.size() == 1) {
				setActiveVote(indexesNow.get(0));

			} else if (indexesNow.size() > 1) {
				int iMax = 0;
				for (int t = 1; t < indexesNow.size(); t++) {
					if (votes.get(indexesNow.get(t)).order > votes.get(indexesNow.get(iMax)).order) {
						iMax = t;

					}
				}
				setActiveVote(indexesNow.get(iMax));

			} else {
				for (int t = 0; t < votes.size(); t++) {
					Votes.Vote v = votes.get(t);
					if (v.start >= timeNow) {
						setActiveVote(t);
						return;
					}
				}
				setActiveVote(votes.size() - 1);
			}

		} else {
			mTop.setList(null, null, 0, 0);
			mTop.setDisable(true, mCenter.getY());

			mCenter.setVotes(null, null, null);
			mVoteActive = -1;
		}
	}

	/**
	 * The center gets the vote and its neighbours, null at either end; items are requested only
	 * when the top panel is not showing this vote, and they arrive later through onUpdateItemList.
	 */
	private void setActiveVote(int index) {
		Votes.Vote currVote = mVotes.get(index);
		mCenter.setVotes(currVote, (index > 0) ? mVotes.get(index - 1) : null, (index < (mVotes.size() - 1)) ? mVotes.get(index + 1) : null);
		mVoteActive = index;

		if (!mTop.isCurrentVote(currVote)) {
			mTop.setList(null, null, 0, 0);
			Votes.getInstance().getItemList(currVote.code);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key wakes the view from minimal and restarts the idle timer.
		goToMinimal(false);
		onOpen(true);

		if (event.getRepeatCount() == 0) {
			// mMinimal is still true until the slide back finishes, so a press that woke the view
			// is consumed here and mKeyUpTrue makes its repeats and key up consumed too.
			if (mMinimal) {
				mKeyUpTrue = true;
				return true;
			} else {
				mKeyUpTrue = false;
			}
		}


		if (!mKeyUpTrue) {
			// The focused panel gets first chance; unhandled keys go to the FrameLayout.
			if ((mFocusedPanel == null) || !mFocusedPanel.onKeyDown(keyCode, event)) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!mKeyUpTrue) {
			if ((mFocusedPanel == null) || !mFocusedPanel.onKeyUp(keyCode, event)) {
				// D-pad moves focus between panels: up from center to top only when top is
				// enabled, up from bottom to center, down from an enabled top to center, and down
				// from center to bottom, leaving min mode first. Enter or center fires the pulse
				// only when compact.
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP: {
						if (mFocusedPanel instanceof SocialCenter) {
							if (mTop.isEnabled()) {
								setFocused(mTop);
								return true;
							}
						} else if (mFocusedPanel instanceof SocialBottom) {
							setFocused(mCenter);
							return true;
						}
					}
					break;
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						if (mFocusedPanel instanceof SocialTop) {
							if (mTop.isEnabled()) {
								setFocused(mCenter);
								return true;
							}
						} else if (mFocusedPanel instanceof SocialCenter) {
							if (mMinMode) {
								onCallChangeMode();
							}
							setFocused(mBottom);
							return true;
						}
					}
					break;

					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER: {
						if (mCompact) {
							onPulseClick();
						}
					}
					break;

				}
				return super.onKeyUp(keyCode, event);
			} else {
				return true;
			}

		} else {
			return true;
		}
	}


	/**
	 * Analytics are recorded for every click made while not waiting; the request and animation
	 * also need an AuthTv instance and a positive channel id.
	 */
	private void onPulseClick() {

		if (!mPulseWaiting) {
			ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.PULSE_CLICK, null);

			if ((AuthTv.getInstance() != null) && (mActiveChannelId > 0)) {

				if ((!mPulseWaiting)) {

					AnimatorSet mAnimatorSet = new AnimatorSet();
					ObjectAnimator mScaleDown = ObjectAnimator.ofPropertyValuesHolder(mPulseButton,
							PropertyValuesHolder.ofFloat("scaleX", 0.75f),
							PropertyValuesHolder.ofFloat("scaleY", 0.75f));
					mScaleDown.setDuration(900);
					mScaleDown.setInterpolator(PathInterpolatorCompat.create(0.075f, 0.82f, 0.165f, 1f));

					ObjectAnimator mScaleUp = ObjectAnimator.ofPropertyValuesHolder(mPulseButton,
							PropertyValuesHolder.ofFloat("scaleX", 1f),
							PropertyValuesHolder.ofFloat("scaleY", 1f));
					mScaleUp.setDuration(100);
					mScaleUp.setInterpolator(PathInterpolatorCompat.create(0.175f, 0.885f, 0.32f, 1.275f));

					// Scales down over 900 ms then up over 100 ms; while waiting, each end
					// restarts it, at most 10 more times per click, since a new set and counter
					// are made for each click.
					mAnimatorSet.play(mScaleDown).before(mScaleUp);

					mAnimatorSet.addListener(new Animator.AnimatorListener() {
						private int counter = 0;

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (mPulseWaiting) {
								if (counter < 10) {
									counter++;
									mAnimatorSet.start();
								}
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					});
					mAnimatorSet.start();

					final String url = "https://user.ott-service.example/action?type=1&key=" + AuthTv.getInstance().getKey() + "&channel=" + mActiveChannelId;
					// The request runnable goes to OttApplication.addThread; the call is
					// synchronous inside it, the response is closed, and an IOException is only
					// printed without touching mPulseWaiting.
					OttApplication.getInstance().addThread(new Runnable() {
						@Override
						public void run() {

							try {
								OkHttpClient client = new OkHttpClient();
								Request request = new Request.Builder()
										.url(url).build();
								Response response = client.newCall(request).execute();
								response.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});

					// Set right after the animation starts, so its first end sees it true; cleared
					// 10 s later whatever the request result.
					mPulseWaiting = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mPulseWaiting) {
								mPulseWaiting = false;
							}
						}
					}, 10000);
				}
			}
		}
	}

	/**
	 * Losing focus remembers the focused panel; gaining it restores that panel, or top when there
	 * is none, when open, or highlights the pulse when compact. The idle timer starts or stops
	 * with the state.
	 */
	public void setFocused(boolean state) {
		mFocused = state;
		if (!state) {
			mLastFocused = mFocusedPanel;
		}
		if (!mCompact) {
			setFocused((state) ? ((mLastFocused == null) ? mTop : mLastFocused) : null);
		} else {
			setPulseFocused(state);
		}
		onOpen(state);
	}

	private void setPulseFocused(boolean state) {
		// Focused shows the vignette fully and the button opaque; unfocused hides the vignette and
		// dims the button to 0.7.
		mPulseWrapper.findViewById(R.id.userVignette).animate().alpha(state ? 1 : 0).start();
		mPulseButton.animate().alpha(state ? 1 : 0.7f).start();
	}

	@Override
	public void setPrevVote() {
		// Out of range, the list is reloaded, which picks the active vote again by time.
		int index = mVoteActive - 1;
		if ((index >= 0) && (index < mVotes.size())) {
			setActiveVote(index);
		} else {
			updateVoveList();
		}
	}

	@Override
	public void setNextVote() {
		int index = mVoteActive + 1;
		if ((index >= 0) && (index < mVotes.size())) {
			setActiveVote(index);
		} else {
			updateVoveList();
		}
	}

	@Override
	public void onCallChangeMode() {

		// Ignored while the compact animator runs; the mode animator is reused and restarted from
		// the current mode fraction.
		if ((mCompactAnimator == null) || ((mCompactAnimator != null) && !mCompactAnimator.isRunning())) {

			if ((mModetAnimator != null) && mModetAnimator.isRunning()) {
				mModetAnimator.cancel();
			}
			if (mModetAnimator == null) {
				mModetAnimator = new ValueAnimator();
				mModetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float val = (float) animation.getAnimatedValue();
						// Panels get the new and previous fraction on each frame before
						// mModeFraction is updated.
						mTop.setModeFraction(val, mModeFraction);
						mBottom.setModeFraction(val, mModeFraction);
						mModeFraction = val;
						setPanelsY();
					}
				});
				mModetAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						// A cancel also ends here with an in-between fraction; then neither branch
						// runs and only the timer restarts.
						if ((mModeFraction == 1)) {
							setMinMode(false);
						} else if (mModeFraction == 0) {
							setMinMode(true);
						}
						onOpen(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
			}
			// E.g. in full mode the fraction animates 1 to 0, ending in setMinMode(true).
			mModetAnimator.setFloatValues(mModeFraction, (mMinMode) ? 1 : 0);
			mModetAnimator.start();
		}
	}

	/**
	 * Always clears the pending timer; it is restarted only for true, when open and visible, with
	 * 10 s in min mode and 60 s in full mode.
	 */
	public void onOpen(boolean state) {
		mStateHandler.removeCallbacksAndMessages(null);
		if (state) {
			if (!mCompact) {
				if (mVisible) {
					mStateHandler.postDelayed(mStateRunnable, (mMinMode ? 10000 : 60000) / 1);
				}
			}
		}
	}

	private Handler mStateHandler = new Handler();
	/**
	 * The first timeout in full mode starts the mode change, whose end calls onOpen and schedules
	 * 10 s; the next timeout, now in min mode, slides to minimal.
	 */
	private Runnable mStateRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mMinMode) {
				onCallChangeMode();
			} else {
				goToMinimal(true);
			}
		}
	};

	private void goToMinimal(final boolean state) {

		if (mMinimal != state) {
			// Does nothing when already in that state or not visible, and with remote input does
			// nothing unless focused.
			if (!MethodSelector.getInstance().isRemote() || mFocused) {
				if (mVisible) {
					ViewParent parent = getParent();
					if (parent instanceof ViewGroup) {
						parent = parent.getParent();
						if (parent instanceof RightView) {
							((RightView) parent).hideRoot(state);
						}
					}
					// Slides down by height minus the center's Y; e.g. height 800 with center at
					// 500 moves 300 px, so the center's top lands on the old bottom edge. The end
					// action expects the context to be MainActivity.
					animate().y((state) ? (getHeight() - mCenter.getY()) : 0).withEndAction(new Runnable() {
						@Override
						public void run() {
							mMinimal = state;
							if (!state) {
								onOpen(true);
							}

							((MainActivity) getContext()).uiLayout.findViewById(R.id.vignette).animate().alpha((state) ? 0 : 1).start();
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Returns true when the view was minimal, since mMinimal changes only after the slide back
	 * ends.
	 */
	public boolean onTouchDown() {
		goToMinimal(false);
		onOpen(true);
		return mMinimal;
	}


	/**
	 * Each event passing through wakes the view and restarts the timer; interception is left to
	 * FrameLayout.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		goToMinimal(false);
		onOpen(true);
		return super.onInterceptTouchEvent(ev);
	}

	public void setVisible(boolean state) {

		// Hiding cancels the idle timer; showing starts it through onOpen.
		if (!state) {
			mStateHandler.removeCallbacksAndMessages(null);
		}
		mVisible = state;

		if (state) {
			onOpen(true);
		}
	}

	/**
	 * E.g. x 100, fraction 0.5 and a 32 px shift place the view at 84; getX still returns 100, so
	 * reading and writing X back does not add up the shift.
	 */
	@Override
	public void setX(float x) {
		mX = x;
		super.setX(x - (mXCompact * mCompactFraction));
	}

	@Override
	public float getX() {
		return mX;
	}
}
