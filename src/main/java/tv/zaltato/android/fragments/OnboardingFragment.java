/*
 * Shows a three-page onboarding overlay that the user pages through by swiping, flinging or
 * pressing D-pad left/right, and closes with its button or Back. One signed fraction,
 * mCurrentFraction, drives every moving part: setFraction moves the wave background, the two text
 * items and the bullet alphas, then setDevices moves the device image and its incoming content.
 * Scrolling sets the fraction directly, while animate runs it to plus or minus 1 and then commits
 * the new page and resets the fraction to 0. Paging waits until the page images are decoded, which
 * happens after the fade-in ends.
 */
package tv.zaltato.android.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;

public class OnboardingFragment extends OttFragment {
    /**
     * Sizes mBullets and mImgs and bounds paging, so mTitles and mDescrs need at least this many
     * entries.
     */
    private static final int PAGES = 3;

    private View mMain;
    private View mDynamicLayout;
    private View mDevice;
    private View mDevices;
    private View mDeviceContent;
    private View mDeviceContentMain;
    private View mDeviceContentReplacer;
    /**
     * Container width taken in onCreateView; it converts scroll pixels to a fraction and sets the
     * off-screen translations.
     */
    private int mWidth;
    private View[] mBullets = new View[PAGES];
    private float mMoveFraction;
    /**
     * Wave shift per page. For example, a width of 1920 gives 960 extra wave width, and 960 / 3 =
     * 320 px per page.
     */
    private int mBackPageBias;
    private View mWave;
    /**
     * Half of the vertical space left around the device, set in setSizes and used to lift the
     * device on the first page.
     */
    private int mDevBias;
    private int[] mTitles = new int[] {
            R.string.onboard_title_1,
            R.string.onboard_title_2,
            R.string.onboard_title_3
    };
    private int[] mDescrs = new int[] {
            R.string.onboard_desc_1,
            R.string.onboard_desc_2,
            R.string.onboard_desc_3,
    };
    /**
     * Stays null until the fade-in ends, and the touch and key handlers treat null as "not ready
     * to page".
     */
    private Bitmap[] mImgs;
    private TextLayout mTextLayout;
    private int mPage;
    /**
     * Signed progress toward a neighbour page: positive means the next page, negative the previous
     * one, and 0 means at rest.
     */
    private float mCurrentFraction;
    /**
     * The page animation in progress; KeyDown checks it so a second animation is not started over
     * a running one.
     */
    private ValueAnimator animator;
    private int mPosition = 0;
    /**
     * Lets the delayed fade-in end action skip decoding resources once the fragment has been
     * detached.
     */
    private boolean attached;

    /**
     * Both onAttach overloads set the flag because older platforms call only the Activity variant.
     */
    @Override
    public void onAttach(Context context) {
        attached = true;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        attached = true;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }

    /**
     * Only height changes resize the device views; a change of width alone is ignored.
     */
    private View.OnLayoutChangeListener imgLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            final int oldH = oldBottom - oldTop;
            final int h = bottom - top;
            if (h != oldH) {
                setSizes(h, oldH);
            }
        }
    };

    /**
     * Runs in a posted Runnable so the new sizes are applied after the current layout pass. For
     * example, h=1000 gives a device height of 800, mDevBias=100 and a width of 800/9*16=1408,
     * since the integer division comes first.
     */
    private void setSizes(final int h, final int oldH) {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    int hDev = (int) (h * 0.8f);
                    mDevBias = (h - hDev) / 2;
                    mDevice.getLayoutParams().height = hDev;
                    mDevice.getLayoutParams().width = hDev / 9 * 16;
                    mDevice.requestLayout();
                    int border = (int) (mDevice.getLayoutParams().width * 0.05f);
                    ((FrameLayout.LayoutParams) mDeviceContent.getLayoutParams()).setMargins(border, border, border, border);
                    mDeviceContent.requestLayout();
                    mDevices.getLayoutParams().height = (int) (hDev * 0.7f);
                    mDevices.getLayoutParams().width = (int) (mDevice.getLayoutParams().width * 1.2f);
                    mDevices.requestLayout();
                    // A top-centre pivot makes the scaling in setDevices shrink the device toward
                    // its top edge.
                    mDevice.setPivotY(0);
                    mDevice.setPivotX(mDevice.getLayoutParams().width / 2);
                    mDevices.requestLayout();
                    setDevices();
                    if (getView() != null) {
                        getView().requestLayout();
                        getView().invalidate();
                    }
                    // On the first layout (old height 0) the devices stay off-screen to the right
                    // until the intro animation brings them in.
                    if (oldH == 0) {
                        mDevices.setTranslationX(mWidth);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OttApplication.getInstance().setDensity(true, getResources());
        mPage = 0;
        mMain = inflater.inflate(R.layout.fragment_onboarding, container, false);
        // The container must already be measured, since this width is the unit for all paging
        // maths.
        mWidth = container.getWidth();
        mMain.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mWave = mMain.findViewById(R.id._wave);
        // The wave is 1.5 times the width, and the extra half is split into one step per page.
        mBackPageBias = (int) (mWidth * 0.5f);
        mWave.getLayoutParams().width = mWidth + mBackPageBias;
        mBackPageBias = mBackPageBias / PAGES;

        mBullets[0] = mMain.findViewById(R.id.bullet1);
        mBullets[1] = mMain.findViewById(R.id.bullet2);
        mBullets[2] = mMain.findViewById(R.id.bullet3);

        mDynamicLayout = mMain.findViewById(R.id.dynamicLayout);

        View imgLay = mDynamicLayout.findViewById(R.id.imgLayout);
        imgLay.addOnLayoutChangeListener(imgLayoutChangeListener);

        mDevice = imgLay.findViewById(R.id.device);
        mDevices = imgLay.findViewById(R.id.devices);
        mDeviceContent = imgLay.findViewById(R.id.device_content);
        mDeviceContentMain = imgLay.findViewById(R.id.device_content_main);
        mDeviceContentReplacer = imgLay.findViewById(R.id.device_content_replacer);
        mDevice.setTranslationX(mWidth);
        mDevices.setTranslationX(mWidth);

        mTextLayout = new TextLayout((ViewGroup)mDynamicLayout.findViewById(R.id.textLayout), inflater);

        // Starts transparent; onViewCreated fades it in.
        mMain.setAlpha(0);

        GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            int direction = 0;
            // Target page prepared during the current scroll, or -1 when there is none; a fling
            // commits to it.
            int next = -1;
            @Override
            public boolean onDown(MotionEvent e) {
                direction = 0;
                next = -1;
                // Per the Android animator contract, cancel also fires onAnimationEnd, so a touch
                // during an animation completes that page switch at once.
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mImgs == null) {
                    return true;
                }

                // distanceX is positive when the finger moves left, so dragging left moves toward
                // the next page; on a 1000 px width, 100 px gives 0.1.
                float fract = mCurrentFraction + distanceX/mWidth;
                int sign = fract > 0.f ? 1: -1;
                // Page 0 has no previous page and the last page has no next one, so the fraction
                // is clamped to 0 there.
                if (mPage == 0 && sign < 0) {
                    sign = 1;
                    fract = 0.f;
                } else if (mPage == PAGES - 1 && sign > 0) {
                    sign = -1;
                    fract = 0.f;
                }
                // When the fraction crosses zero, the target page's text and image are loaded into
                // the replacer views on the side they slide in from.
                if ( fract > 0.f && mCurrentFraction <= 0.f) {
                    if (mPage < PAGES - 1) {
                        next = mPage + 1;
                        mTextLayout.setNext(next);
                        ((ImageView) mDeviceContentReplacer).setImageBitmap(mImgs[next]);
                        mDeviceContentReplacer.setX(mDeviceContentMain.getWidth());
                    }
                } else if (fract < 0.f && mCurrentFraction >= 0.f && mPage > 0) {
                    next = mPage - 1;
                    mTextLayout.setNext(next);
                    ((ImageView) mDeviceContentReplacer).setImageBitmap(mImgs[next]);
                    mDeviceContentReplacer.setX(-mDeviceContentMain.getWidth());
                }
                setFraction(Math.abs(fract), sign);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (next >= 0) {
                    animate(next);
                }
                return true;
            }
        });
        mMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release without a fling, any partial drag animates on to the page it points
                // toward; even 0.2 commits to mPage+1.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!detector.onTouchEvent(event)) {
                        if (mCurrentFraction != 0) {
                            animate(mCurrentFraction > 0 ? mPage + 1 : mPage - 1);
                        }
                    }
                } else {
                    detector.onTouchEvent(event);
                }
                return true;
            }
        });
        return mMain;
    }

    /**
     * Animates the fraction from its current value to plus or minus 1 over 600 ms, with the sign
     * set by the target's side of mPage.
     */
    private void animate(final int next) {
        final int sign = next > mPage ? 1 : -1;
        animator = ValueAnimator.ofFloat(mCurrentFraction, sign);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fract = (float)valueAnimator.getAnimatedValue();
                setFraction(Math.abs(fract), sign);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Swaps the text items, commits the page, resets the fraction and shows the new
                // image in the main view, then hides the replacer.
                mTextLayout.replace();
                mPage = next;
                mCurrentFraction = 0;
                ((ImageView)mDeviceContentMain).setImageBitmap(mImgs[mPage]);
                mDeviceContentReplacer.setAlpha(0.f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.setDuration(600);
        animator.start();
    }

    @Override
    public void onDestroyView() {
        mDynamicLayout.findViewById(R.id.imgLayout).removeOnLayoutChangeListener(imgLayoutChangeListener);
        super.onDestroyView();
    }

    /**
     * Takes a magnitude in 0..1 and a sign. For example, a bias of 320, page 1 and forward 0.5 put
     * the wave at x = -(320 + 160) = -480.
     */
    private void setFraction(final float fraction, int sign) {
        mCurrentFraction = fraction * sign;
        float signFract = fraction * sign;
        mTextLayout.setPlace(fraction);
        mWave.setX(-(mBackPageBias * mPage + mBackPageBias * signFract));

        // The current bullet fades from 1.0 to 0.3 while the target bullet rises from 0.3 to 1.0;
        // the index needs a valid neighbour, which the clamping in onScroll provides.
        float aplha = 0.7f * fraction;
        mBullets[mPage].setAlpha(1.0f - aplha);
        mBullets[sign > 0 ? mPage + 1 : mPage - 1].setAlpha(0.3f + aplha);
        setDevices();
    }

    private void setDevices() {
        // The replacer slides from one content width away toward 0: with w=1000 it sits at 750 for
        // 0.25 and at -750 for -0.25.
        int w = mDeviceContentReplacer.getWidth();
        mDeviceContentReplacer.setX((mCurrentFraction >= 0 ? w : -w) - mDeviceContentReplacer.getWidth() * mCurrentFraction);
        // the device itself only moves between the first and the second page
        if (mPage == 0 || mPage == 1 && mCurrentFraction < 0) {
            float bias = mDevBias / 2;
            // On page 0 the device rests raised by half of mDevBias at scale 0.8, and at 0.5 it is
            // at -bias/2 with scale 0.9; it reaches 0 and 1.0 on page 1.
            mDevice.setTranslationY(mCurrentFraction >= 0 ? -bias + mCurrentFraction*bias : bias * mCurrentFraction);
            float scale = mCurrentFraction >= 0 ? 0.8f : 1.f;
            scale += 0.2f * mCurrentFraction;
            mDevice.setScaleX(scale);
            mDevice.setScaleY(scale);

            // The devices slide from 0 on page 0 to -mWidth on page 1; at -0.5 from page 1 they
            // sit at -mWidth/2.
            mDevices.setTranslationX(mCurrentFraction >= 0 ? -mWidth * mCurrentFraction : -mWidth - mWidth * mCurrentFraction);
            // The replacer fades in only on this transition; other transitions show it fully
            // opaque.
            mDeviceContentReplacer.setAlpha(Math.abs(mCurrentFraction));
        } else {
            mDeviceContentReplacer.setAlpha(1.0f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDevices.setTranslationX(mWidth);

        if (getActivity() != null) {
            // mPosition is never changed from 0, so this always reports "OnBoard 1".
            OttApplication.getInstance().setScreen("OnBoard " + (mPosition + 1));
        }

        // The wave starts two steps left and slides back to 0 in the intro.
        mWave.setTranslationX(-mBackPageBias * 2);

        mMain.findViewById(R.id.button).requestFocus();
        // Fades in over 400 ms, then decodes the page images and slides in the device (300 ms),
        // the wave (500 ms) and the devices (700 ms).
        mMain.animate().alpha(1.f).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    mImgs = new Bitmap[PAGES];
                    mImgs[0] = BitmapFactory.decodeResource(getResources(), R.drawable.onboard_n_1);
                    mImgs[1] = BitmapFactory.decodeResource(getResources(), R.drawable.onboard_n_2);
                    mImgs[2] = BitmapFactory.decodeResource(getResources(), R.drawable.onboard_n_3);
                    DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);
                    mDevice.animate().setDuration(300).translationX(0).setInterpolator(interpolator).start();
                    mWave.animate().setDuration(500).translationX(0).setInterpolator(interpolator).start();
                    mDevices.animate().setDuration(700).translationX(0).setInterpolator(interpolator).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mMain.findViewById(R.id.button).requestFocus();
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * Stores the "showOnboarding" flag and logs an event, fades out for 350 ms, then removes the
     * fragment and, in MainActivity, registers its data observer.
     */
    private void close() {
        if (getActivity() != null) {
            OttApplication.getInstance().getPreference().edit().putBoolean("showOnboarding", true).apply();
            OttApplication.getInstance().sendEvent("OnBoard", "close", "");
        }
        mMain.animate().setDuration(350).alpha(0.0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // commitAllowingStateLoss lets the removal go through even if the activity has
                    // already saved its state by the time the fade ends.
                    getActivity().getFragmentManager().beginTransaction().remove(OnboardingFragment.this).commitAllowingStateLoss();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).registerDataObserver();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean KeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;

            default:
                return super.KeyUp(keyCode, event);
        }
    }

    /**
     * Left and right prepare the replacer views as onScroll does, then animate. Left always
     * consumes the key, while right passes it to super until the images are loaded.
     */
    @Override
    public boolean KeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (animator == null || !animator.isRunning()) {
                    if (mImgs != null) {
                        int next = mPage - 1;
                        if (next >= 0) {
                            mTextLayout.setNext(next);
                            ((ImageView) mDeviceContentReplacer).setImageBitmap(mImgs[next]);
                            mDeviceContentReplacer.setX(-mDeviceContentMain.getWidth());
                            animate(next);
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (animator == null || !animator.isRunning()) {
                    if (mImgs != null) {
                        int next = mPage + 1;
                        if (next < PAGES) {
                            mTextLayout.setNext(next);
                            ((ImageView) mDeviceContentReplacer).setImageBitmap(mImgs[next]);
                            mDeviceContentReplacer.setX(mDeviceContentMain.getWidth());
                            animate(next);
                        }
                        return true;
                    }
                }
                return super.KeyDown(keyCode, event);
            default:
                return super.KeyDown(keyCode, event);
        }
    }


    /**
     * Holds two text views: main shows the current page and replacer the incoming one. setNext
     * places the replacer one width away, setPlace slides both, and replace swaps their roles once
     * a switch is committed.
     */
    private class TextLayout{
        private TextItem main;
        private TextItem replacer;
        private int signDirection;

        TextLayout(ViewGroup layout, LayoutInflater inflater) {
            main = new TextItem(inflater.inflate(R.layout.onboarding_item, layout, false));
            replacer = new TextItem(inflater.inflate(R.layout.onboarding_item, layout, false));
            main.title.setText(mTitles[mPage]);
            main.descr.setText(mDescrs[mPage]);
            layout.addView(main.view);
            layout.addView(replacer.view);
        }

        public void setNext(int next) {
            replacer.title.setText(mTitles[next]);
            replacer.descr.setText(mDescrs[next]);
            // This reads mPage before the switch is committed, and setPlace reuses the stored
            // direction.
            signDirection = next > mPage ? 1 : -1;
            replacer.view.setX(mWidth * signDirection);
        }

        void setPlace(float fraction) {
            // For example, width 1000, fraction 0.3 and direction 1 put main at -300 and replacer
            // at 700.
            float x = mWidth * Math.abs(fraction);
            main.view.setX(x * -1 * signDirection);
            replacer.view.setX((mWidth - x) * signDirection);
        }

        /**
         * The previous main stays off-screen until the next setNext refills it.
         */
        private void replace() {
            TextItem temp = main;
            main = replacer;
            replacer = temp;
        }

        private class TextItem {
            private final View view;
            private final TextView title;
            private final TextView descr;

            TextItem(View view) {
                this.view = view;
                title = (TextView) view.findViewById(R.id.title);
                descr = (TextView) view.findViewById(R.id.descr);
            }
        }
    }
}
