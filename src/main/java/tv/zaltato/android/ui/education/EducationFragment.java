/*
 * Runs a looping, scripted onboarding demo over the main screen and tears it down when the user
 * closes it. The view slides its caption panel in from below, then Slide1, Slide2, Slide3 and
 * Slide4 run in turn and Slide4 starts Slide1 again, so the demo repeats until closed. Each slide
 * fades the caption out, swaps its text, fades it back in, then drives a TouchDrawable indicator
 * and calls MainActivity's uiLayout, Data and Player to show the gesture. Every chained animation
 * end action and Handler callback checks the shared isClosed flag first, so once close() sets it,
 * all pending steps do nothing.
 */
package tv.zaltato.android.ui.education;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.fragments.OttFragment;
import tv.zaltato.android.player.Player;

public class EducationFragment extends OttFragment {

    /**
     * Handler() binds to the Looper of the thread that builds the fragment; every delayed step of
     * the slides is posted through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Container size read once in onCreateView; every scripted indicator position is computed from
     * these values, not from the live view size.
     */
    private Point mSize;
    private TextView mText;

    private ImageView mTouch;
    private View mVignette;
    private View mMain;
    private View mTextLayout;
    /**
     * Set only by close() and never cleared; every callback in the slide chains tests it before
     * acting.
     */
    private boolean isClosed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns on the density setting before inflation so the inflated layout picks it up.
        OttApplication.getInstance().setDensity(true, getResources());

        mMain = inflater.inflate(R.layout.fragment_education, container, false);
        mSize = new Point();
        mSize.x = container.getWidth();
        mSize.y = container.getHeight();

        // Lets the user tap anywhere to see the indicator; returning true consumes every touch, so
        // nothing behind this view receives it.
        mMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offsets by half the indicator size so its centre, not its top-left
                        // corner, sits under the finger.
                        mTouch.setX(event.getX() - mTouch.getWidth() / 2);
                        mTouch.setY(event.getY() - mTouch.getHeight() / 2);
                        press();
                        break;
                    case MotionEvent.ACTION_UP:
                        unpress();
                        break;
                }
                return true;
            }
        });

        mTextLayout = mMain.findViewById(R.id.textLayout);
        // Starts the caption panel one container height down, off screen, so onViewCreated can
        // animate translationY to 0 and slide it up.
        mTextLayout.setY(mSize.y);
        mText = (TextView) mMain.findViewById(R.id.text);

        mTouch = (ImageView) mMain.findViewById(R.id.touch);
        // Each fragment builds its own TouchDrawable, whose pressed/empty state changes drive its
        // ring animation.
        mTouch.setImageDrawable(new TouchDrawable(getActivity()));

        // The close image is one of two ways out; the back key in KeyUp is the other.
        mMain.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        return mMain;
    }

    /**
     * Puts MainActivity into education mode while this fragment is attached; onDetach turns it off
     * again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).setEducationMode(true);
    }

    /**
     * Relies on getActivity() still returning the MainActivity right after super.onDetach().
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).setEducationMode(false);
    }

    /**
     * Activity-based attach callback; it sets the same education mode as the Context version.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setEducationMode(true);
    }

    /**
     * Setting state_pressed makes TouchDrawable animate its ring open.
     */
    private void press() {
        mTouch.getDrawable().setState(new int[]{android.R.attr.state_pressed});
    }

    /**
     * Setting state_empty makes TouchDrawable animate its ring closed.
     */
    private void unpress() {
        mTouch.getDrawable().setState(new int[]{android.R.attr.state_empty});
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Slide1 runs only after the caption panel has finished sliding up, which starts the demo
        // loop.
        mTextLayout.animate().translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                Slide1();
            }
        }).start();
    }

    /**
     * Листаем канал
     */
    private void Slide2() {
        // Shows swiping between channels: swipe up moves to the next channel, then swipe down
        // moves back.
        if (getActivity() != null && Data.getInstance() != null) {
            // Every slide opens with this 200 ms fade-out, text swap and fade-in of the caption.
            mText.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Stops the chain if the fragment closed or lost its activity during the fade,
                    // since getString needs an attached fragment.
                    if (!isClosed && getActivity() != null) {
                        mText.setText(getString(R.string.education_2));
                    } else {
                        return;
                    }
                    mText.animate().alpha(1).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!isClosed) {
                                // Centres the indicator in the container; with a 1920x1080
                                // container and a 100 px indicator it sits at (910, 490).
                                mTouch.setX((mSize.x - mTouch.getWidth()) / 2);
                                mTouch.setY((mSize.y - mTouch.getHeight()) / 2);
                                press();
                                // Moves the indicator 200 px up over 500 ms while pressed, acting
                                // out a swipe up.
                                mTouch.animate().y(mTouch.getY() - 200).setDuration(500).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isClosed) {
                                            unpress();
                                            // Moves to the next channel with wrap-around: with
                                            // count 5 and active position 4, pos becomes 5 and
                                            // position 0 is set.
                                            int count = Data.getInstance().getChannelsCount();
                                            int pos = Data.getInstance().getActivePosition() + 1;
                                            Data.getInstance().setActiveChannelPosition(pos >= count ? 0 : pos);
                                            // Waits one second so the channel change shows before
                                            // the opposite swipe.
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isClosed) {
                                                        // Recentres the indicator because the previous swipe
                                                        // left it 200 px higher.
                                                        mTouch.setX((mSize.x - mTouch.getWidth()) / 2);
                                                        mTouch.setY((mSize.y - mTouch.getHeight()) / 2);
                                                        press();
                                                        // Swipe down: the indicator moves 200 px down over
                                                        // 500 ms.
                                                        mTouch.animate().y(mTouch.getY() + 200).setDuration(500).withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isClosed) {
                                                                    unpress();
                                                                    // Moves to the previous channel with wrap-around:
                                                                    // from position 0, pos becomes -1 and count - 1 is
                                                                    // set.
                                                                    int count = Data.getInstance().getChannelsCount();
                                                                    int pos = Data.getInstance().getActivePosition() - 1;
                                                                    Data.getInstance().setActiveChannelPosition(pos < 0 ? count - 1 : pos);
                                                                    // After another second the demo moves on to the zoom
                                                                    // slide.
                                                                    mHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (!isClosed) {
                                                                                Slide3();
                                                                            }
                                                                        }
                                                                    }, 1000);
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }).start();
                }
            }).start();
        }
    }

    /**
     * увеличение формы
     */
    private void Slide3() {
        // Shows changing the picture zoom by double tap, three times in a row, then moves on to
        // Slide4.
        if (getActivity() != null && Data.getInstance() != null) {
            mText.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!isClosed && getActivity() != null) {
                        mText.setText(getString(R.string.education_3));
                    } else {
                        return;
                    }
                    mText.animate().alpha(1).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!isClosed) {
                                // doubleTap runs the zoom step only after its full press/release
                                // pattern finishes, about 650 ms later.
                                doubleTap(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isClosed && getActivity() != null && Data.getInstance() != null) {
                                            // The first double tap calls ChangeZoom twice; the
                                            // later two call it once each, four calls in all.
                                            Player.getInstance().ChangeZoom(getActivity().getResources());
                                            Player.getInstance().ChangeZoom(getActivity().getResources());
                                            // Each zoom step waits 800 ms before the next double
                                            // tap, so the change can be seen.
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isClosed) {
                                                        // Second double tap, run only if the fragment is
                                                        // still open after the pause.
                                                        doubleTap(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isClosed && getActivity() != null && Data.getInstance() != null) {
                                                                    Player.getInstance().ChangeZoom(getActivity().getResources());
                                                                    mHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (!isClosed) {
                                                                                // Third double tap; once it ends and 800 ms pass,
                                                                                // Slide4 starts.
                                                                                doubleTap(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (!isClosed && getActivity() != null && Data.getInstance() != null) {
                                                                                            Player.getInstance().ChangeZoom(getActivity().getResources());
                                                                                            // Last pause of the zoom slide before the menu
                                                                                            // slide.
                                                                                            mHandler.postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    if (!isClosed) {
                                                                                                        Slide4();
                                                                                                    }
                                                                                                }
                                                                                            }, 800);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }, 800);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }, 800);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }).start();
        }
    }

    /**
     * Plays a double tap with the indicator at the centre: press, release after 150 ms, press
     * after 200 ms, release after 300 ms, then runs the given step; if the fragment closes in
     * between, the chain stops and the step never runs.
     */
    private void doubleTap(final Runnable runnable) {
        mTouch.setX((mSize.x - mTouch.getWidth()) / 2);
        mTouch.setY((mSize.y - mTouch.getHeight()) / 2);
        press();
        // First press lasts 150 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isClosed) {
                    unpress();
                    // 200 ms gap between the two taps.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isClosed) {
                                press();
                                // Second press lasts 300 ms before the final release.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isClosed) {
                                            unpress();
                                            // Runs the caller's step on the Handler thread right
                                            // after the second release.
                                            runnable.run();
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }, 200);
                }
            }
        }, 150);
    }


    /**
     * Меню
     */
    private void Slide4() {
        // Shows opening and closing the on-screen menu with two single taps, then starts Slide1
        // again, so the demo repeats.
        if (getActivity() != null && Data.getInstance() != null) {
            mText.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!isClosed && getActivity() != null) {
                        mText.setText(getString(R.string.education_4));
                    } else {
                        return;
                    }
                    mText.animate().alpha(1).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!isClosed) {
                                // Recentres the indicator, since the zoom slide may have left it
                                // elsewhere.
                                mTouch.setX((mSize.x - mTouch.getWidth()) / 2);
                                mTouch.setY((mSize.y - mTouch.getHeight()) / 2);
                                press();
                                // 300 ms press, then release and the first screen click that opens
                                // the UI.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isClosed) {
                                            unpress();
                                            // getActivity() can turn null while waiting; the click
                                            // is then skipped, but the chain goes on.
                                            if (getActivity() != null)
                                                ((MainActivity) getActivity()).uiLayout.onScreenClick();
                                            // Two nested waits, 1000 ms and then 500 ms, keep the
                                            // menu on screen for 1.5 s before the second tap.
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isClosed) {
                                                        mHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isClosed) {
                                                                    press();
                                                                    // Second tap is held for 400 ms, then the second
                                                                    // onScreenClick call follows.
                                                                    mHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (!isClosed) {
                                                                                unpress();
                                                                                if (getActivity() != null)
                                                                                    ((MainActivity) getActivity()).uiLayout.onScreenClick();
                                                                                // After 500 ms the loop starts again at Slide1.
                                                                                mHandler.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (!isClosed) {
                                                                                            Slide1();
                                                                                        }
                                                                                    }
                                                                                }, 500);
                                                                            }
                                                                        }
                                                                    }, 400);
                                                                }
                                                            }
                                                        }, 500);
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }).start();
                }
            }).start();
        }
    }

    /**
     * Заходим в меню
     */
    private void Slide1() {
        // Shows opening the side menu by dragging from the left edge, then tapping beside it to
        // close it, then moves on to Slide2.
        if (getActivity() != null && Data.getInstance() != null) {
            mText.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!isClosed && getActivity() != null) {
                        mText.setText(getString(R.string.education_1));
                    } else {
                        return;
                    }

                    mText.animate().alpha(1).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!isClosed && getActivity() != null) {

                                // Vertically centred, with half the indicator left of the screen
                                // edge so its centre sits on the edge where the drag starts.
                                mTouch.setY((mSize.y - mTouch.getHeight()) / 2);
                                mTouch.setX(-mTouch.getWidth() / 2);

                                ((MainActivity) getActivity()).uiLayout.onTouchStartMove(R.id.ui, 1, false, false);
                                // onTouchStartMove has already been called for the ui view with
                                // touch id 1; the indicator shows it as pressed.
                                press();
                                // Holds the press 500 ms before the drag begins.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isClosed) {
                                            // Drives a 1000 px drag over 500 ms; each frame sends
                                            // only the change since the last frame.
                                            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1000);
                                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                // Last animated value, kept across frames so each
                                                // update can send a delta.
                                                float prev = 0;

                                                @Override
                                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                    // Cancelling stops the drag mid-way once closed;
                                                    // onAnimationCancel is empty, and onAnimationEnd
                                                    // checks the flag again before acting.
                                                    if (isClosed || getActivity() == null) {
                                                        animator.cancel();
                                                    } else {
                                                        // (prev - value) * -1 equals value - prev: if the
                                                        // last frame was 120 and this one is 180, a 60 px
                                                        // move to the right is sent.
                                                        float value = (float) valueAnimator.getAnimatedValue();
                                                        ((MainActivity) getActivity()).uiLayout.onTouchMove(R.id.ui, 1, (prev - value) * -1, 0, false, false);
                                                        prev = value;
                                                        // Keeps the indicator's centre at the current drag
                                                        // distance from the left edge.
                                                        mTouch.setX(value - mTouch.getWidth() / 2);
                                                    }
                                                }
                                            });
                                            // Runs for 500 ms; with no interpolator set,
                                            // ValueAnimator uses its default accelerate-decelerate
                                            // curve.
                                            animator.setDuration(500);
                                            animator.addListener(new ValueAnimator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    // Ends the simulated drag, then after a second taps
                                                    // in the screen area to the right of the opened
                                                    // menu.
                                                    if (!isClosed && getActivity() != null) {
                                                        unpress();
                                                        ((MainActivity) getActivity()).uiLayout.onTouchEndMove(R.id.ui, 1, true, false);
                                                        // Waits one second with the menu open before the
                                                        // tap.
                                                        mHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isClosed && getActivity() != null) {
                                                                    // The opened menu's width, used to place the tap to
                                                                    // its right.
                                                                    float r = ((MainActivity) getActivity()).uiLayout.getWidth();
                                                                    // With a 1920 px container, r = 600 and a 100 px
                                                                    // indicator: (1920 - 600 - 100) / 2 = 610, plus 600
                                                                    // is 1210, minus 50 gives x = 1160.
                                                                    mTouch.setX((mSize.x - r - mTouch.getWidth()) / 2 + r - mTouch.getWidth() / 2);
                                                                    press();
                                                                    // Holds the tap 400 ms, then releases and closes the
                                                                    // menu without animation.
                                                                    mHandler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (!isClosed && getActivity() != null) {
                                                                                unpress();
                                                                                ((MainActivity) getActivity()).uiLayout.closeUi(false, null);

                                                                                // Waits 500 ms after the menu closes before the
                                                                                // channel slide.
                                                                                mHandler.postDelayed(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (!isClosed) {
                                                                                            Slide2();
                                                                                        }
                                                                                    }
                                                                                }, 500);
                                                                            }
                                                                        }
                                                                    }, 400);
                                                                }
                                                            }
                                                        }, 1000);
                                                    }
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {

                                                }
                                            });
                                            animator.start();
                                        }
                                    }
                                }, 500);
                            }
                        }
                    }).start();
                }
            }).start();
        }
    }

    /**
     * Stops the demo, records that onboarding was shown, reports a close event and hides any open
     * UI, then fades out and removes the fragment.
     */
    private void close() {
        // Set first, so every pending slide callback becomes a no-op even though none is removed
        // from the Handler.
        isClosed = true;
        if (getActivity() != null) {
            // Persisted with apply(), which writes asynchronously.
            OttApplication.getInstance().getPreference().edit().putBoolean("showOnboarding", true).apply();
            OttApplication.getInstance().sendEvent("Education", "close", "");
            ((MainActivity) getActivity()).uiLayout.closeUi(false, null);
        }
        // 350 ms fade-out of the whole view before removal.
        mMain.animate().setDuration(350).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // commitAllowingStateLoss lets the removal go ahead even after the activity
                    // has saved its state, then the activity's data observer is registered again.
                    getActivity().getFragmentManager().beginTransaction().remove(EducationFragment.this).commitAllowingStateLoss();
                    ((MainActivity) getActivity()).registerDataObserver();
                }
            }
        }).start();
    }

    /**
     * Back closes the demo and consumes the key; every other key goes to the OttFragment handler.
     */
    @Override
    public boolean KeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back closes the demo in the same way as the close image.
            case KeyEvent.KEYCODE_BACK:
                close();
                result = true;
                break;
            // All other keys keep the default OttFragment handling.
            default:
                result = super.KeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Adds nothing: every key goes to the OttFragment handler.
     */
    @Override
    public boolean KeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            default:
                result = super.KeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
