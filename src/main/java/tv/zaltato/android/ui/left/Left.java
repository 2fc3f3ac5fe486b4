/*
 * Slides a two-part side panel, a root panel and a channel list, in and out from one open fraction
 * between 0 (hidden) and 1 (fully shown). Drags on the channel list move the fraction directly
 * through changeX, and the finger release goes to endMove, which animates to 0 or 1. Focus changes
 * reported by UiSelector open or close the panel through the same animate path. setX places both
 * views from the fraction and passes it to the pulse view and the registered listeners. Key events
 * go to whichever child held focus at key-down, and a timer started in the constructor builds
 * SpriteUpdater instances until clear cancels it and detaches everything.
 */
package tv.zaltato.android.ui.left;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.SpriteUpdater;
import tv.zaltato.android.ui.OnSidePanelChangeListener;
import tv.zaltato.android.ui.left.list.ChannelList;
import tv.zaltato.android.ui.left.root.Root;
import tv.zaltato.android.ui.left.toolbar.ToolBar;
import tv.zaltato.android.utils.UiSelector;
import tv.zaltato.android.view.PulseView;

/**
 * Receives focus changes from UiSelector, size changes of both panels, and sprite-type updates
 * from SpriteUpdater.
 */
public class Left implements UiSelector.Observer, View.OnLayoutChangeListener, SpriteUpdater.UpdateListener {
    public ChannelList channelList;
    /**
     * Notified of root width changes and of every fraction change that actually moves the panels,
     * in registration order.
     */
    List<OnSidePanelChangeListener> onChangeListeners = new ArrayList<>();

    /**
     * Captured only on the first key-down of a press, so repeats, the long press and the key-up go
     * to the view that got the initial down even if focus moves meanwhile.
     */
    int actView;

    /**
     * Combined width of both panels, used as the drag distance that equals a full 0-to-1 change of
     * the fraction; set by onLayoutChange.
     */
    private int maxWidth;

    private ToolBar toolBar;
    private PulseView pulse;
    private Root root;

    private float fraction = 0f;
    /**
     * The most recently started animation; end callbacks of older animations compare against it
     * and skip the focus changes.
     */
    private ValueAnimator animator;
    private Timer timer;
    /**
     * Default mode that setShowMode falls back to when it gets null.
     */
    private int listShowMode;

    public Left(PulseView pulse, Root root, ChannelList channelList, int showMode) {
        // The timer tasks use only the cache path and this instance, so it can start before the
        // fields below are assigned.
        startSpriteTimer(pulse.getContext().getCacheDir().getAbsolutePath());
        this.pulse = pulse;
        pulse.setMode(showMode);
        this.channelList = channelList;
        listShowMode = showMode;
        toolBar = channelList.findViewById(R.id.toolBar);
        channelList.setMode(showMode, null);
        toolBar.setShowMode(showMode);
        toolBar.setOnTollBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onChangeSearch(String s) {
                root.setSearch(s);
            }

            @Override
            public void onSetFullShowMode() {
                setShowMode(1, null);
            }

            @Override
            public void showNext(boolean next) {
                channelList.setShowNext(next);
            }
        });
        channelList.setOnTouch(new ChannelList.OnTouch() {
            @Override
            public void onMove(float dX) {
                // changeX negates its argument again, so a drag of dX pixels adds dX / maxWidth to
                // the fraction: with maxWidth 800, a 200-pixel move adds 0.25.
                changeX(-dX);
            }

            @Override
            public void onUp(Float endSpeed) {
                endMove(endSpeed);
            }

            @Override
            public void onNext() {
                toolBar.clickNext();
            }

        });

        this.root = root;
        root.setOnChangeRoot(new Root.OnRootChange() {
            @Override
            public void onChangeWidth(int width, float fraction) {
                for (OnSidePanelChangeListener onChangeListener : onChangeListeners) {
                    onChangeListener.onChangeRootWidth(width, fraction);
                }

            }

            @Override
            public void onClearSearch() {
                toolBar.clearSearch();
            }
        });
        channelList.addOnLayoutChangeListener(this);
        root.addOnLayoutChangeListener(this);
        UiSelector.getInstance().registerObserver(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int w = right - left;
        // Only width changes matter. The changed view's new width is added to the other panel's
        // requested layout width, and setX then keeps both panels aligned with the current
        // fraction.
        if (w != oldRight - oldLeft) {
            if (v instanceof ChannelList) {
                maxWidth = right - left + root.getLayoutParams().width;
                setX();

            } else if (v instanceof Root) {
                maxWidth = right - left + channelList.getLayoutParams().width;
                setX();
            }
        }
    }

    private void setX() {
        if (channelList != null) {
            // The channel list moves across the sum of both widths while the root covers only its
            // own. With a list 600 wide and a root 300 wide, fraction 0 gives list -600 and root
            // -300, and fraction 1 gives list 300 and root 0, so the list ends to the right of the
            // root.
            float chX = -channelList.getWidth() + ((channelList.getWidth() + root.getWidth()) * fraction);
            float rootX = -root.getWidth() * (1 - fraction);
            // Skips the position writes and the listener calls when neither panel would move.
            if (rootX != root.getX() || chX != channelList.getX()) {
                root.setX(rootX);
                channelList.setX(chX);
                pulse.setFraction(fraction);
                for (OnSidePanelChangeListener onChangeListener : onChangeListeners) {
                    onChangeListener.onXChange(fraction);
                }
            }
        }
    }

    public void changeX(float dX) {
        float old = this.fraction;
        float add = (-dX) / maxWidth;
        fraction += add;
        // Clamps to the range 0 to 1, and setX runs only if clamping left a real change.
        if (fraction < 0) {
            fraction = 0;
        } else if (fraction > 1) {
            fraction = 1;
        }
        if (old != fraction) {
            setX();
        }
    }

    public void endMove(Float endSpeed) {
        float end = 0;
        Long time = null;
        // Without a release speed, the panel snaps to the nearer end, and exactly 0.5 closes it.
        if (endSpeed == null) {
            if (fraction > 0.5) {
                end = 1;
            } else {
                end = 0;
            }
        } else {
            if (endSpeed > 0) {
                end = 1;
            } else {
                end = 0;
            }
            // With a speed, its sign picks the end and the duration is the remaining pixels
            // divided by the speed: fraction 0.25 with maxWidth 800 and a positive speed of 2
            // leaves 600 px, so 300 ms.
            float moveLength = maxWidth * (end > 0 ? 1 - fraction : fraction);
            time = (long) (moveLength / Math.abs(endSpeed));
        }
        animate(end, time, null);
    }

    private void animate(final float end, Long time, final Runnable runnable) {
        // The default duration comes from the requested widths, not maxWidth. Opening from 0
        // across 900 px takes 900 / 4 = 225 ms in modes 1 and 3, and 300 ms otherwise.
        if (time == null && channelList != null && root != null) {
            float max = root.getLayoutParams().width + channelList.getLayoutParams().width;
            float moveLength = max * (end > 0 ? 1 - fraction : fraction);

            if (channelList.getMode() == 1 || channelList.getMode() == 3) {
                time = (long) (moveLength / 4);
            } else {
                time = (long) (moveLength / 3);
            }
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(fraction, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value back into the shared fraction and
                // repositions the panels.
                fraction = (float) animation.getAnimatedValue();
                setX();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs even for a superseded animation, so a close callback still
                // fires when a newer animation replaces it.
                if (runnable != null) {
                    runnable.run();
                }
                // Cancelling an animator also delivers its end callback, so an animation that is
                // no longer current returns here before touching focus.
                if (animation != animator) {
                    return;
                }
                // Fully closed: focus returns to the main UI unless the pulse view holds it or the
                // right panel is involved. Both panels are then closed and a close event is
                // logged.
                if (fraction == 0) {
                    if (UiSelector.getInstance().getActive() != R.id.pulseView && !UiSelector.getInstance().isRightPanel()) {
                        UiSelector.getInstance().setActive(R.id.ui);
                    }
                    if (root != null) {
                        root.close();
                    }
                    if (channelList != null) {
                        channelList.close();
                        OttApplication.getInstance().sendEvent("ui", "channelList", "close");

                    }
                } else {
                    int act = UiSelector.getInstance().getActive();
                    // Opened: focus moves to the channel list only if it is not already inside the
                    // root, the list or the app bar.
                    if (end != 0 && act != R.id.root && act != R.id.channelList && act != R.id.appBar) {
                        UiSelector.getInstance().setActive(R.id.channelList);
                        OttApplication.getInstance().sendEvent("ui", "channelList", "open");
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
        valueAnimator.setDuration(time);
        // The new animator is stored before the old one is cancelled, so the old one's synchronous
        // end callback already sees it is no longer current.
        ValueAnimator previous = animator;
        animator = valueAnimator;
        if (previous != null) {
            previous.cancel();
        }
        valueAnimator.start();
    }

    public void changeActivePosition(int position, int chId) {
        channelList.changeActivePosition(position, chId);
        pulse.setChId(chId);
    }

    public float getOpenFraction() {
        return fraction;
    }

    @Override
    public void onChangeActive(int oldActive, int active) {
        // Focus moving from the main UI to the list opens the panel, and leaving the panel for the
        // main UI or the pulse view closes it. Moving from the main UI to the app bar opens the
        // panel in mode 2 with the list focus hidden.
        if (active == R.id.channelList && oldActive == R.id.ui) {
            channelList.hideFocus(false);
            animate(1, null, null);
        } else if ((active == R.id.ui || active == R.id.pulseView) && (oldActive == R.id.channelList || oldActive == R.id.root || oldActive == R.id.toolBar || oldActive == R.id.appBar)) {
            animate(0, null, null);
        } else if (active == R.id.appBar && oldActive == R.id.ui) {
            channelList.hideFocus(true);
            setShowMode(2, null);
            animate(1, null, null);
        }
        // Runs after the branches above, so the list highlight follows whether the list itself
        // holds focus, whatever the panel does.
        if (oldActive == R.id.channelList) {
            channelList.hideFocus(true);
        } else if (active == R.id.channelList) {
            channelList.hideFocus(false);
        }
    }

    public boolean keyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (actView) {
            case R.id.root:
                result = root.onKeyUp(keyCode, event);
                break;
            case R.id.channelList:
                result = channelList.keyUp(keyCode, event);
                break;
            case R.id.pulseView:
                result = pulse.keyUp(keyCode, event);
                break;
            case R.id.toolBar:
                result = toolBar.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    public boolean keyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // A repeat count of 0 marks the first event of a press; later repeats keep the earlier
        // target.
        if (event.getRepeatCount() == 0) {
            actView = UiSelector.getInstance().getActive();
        }
        switch (actView) {
            case R.id.root:
                result = root.onKeyDown(keyCode, event);
                break;
            case R.id.channelList:
                result = channelList.keyDown(keyCode, event);
                break;
            case R.id.pulseView:
                result = pulse.keyDown(keyCode, event);
                break;
            case R.id.toolBar:
                result = toolBar.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Only the channel list handles long presses; every other target returns false.
     */
    public boolean keyLongPress(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (actView) {
            case R.id.root:
                break;
            case R.id.channelList:
                result = channelList.keyLongPress(keyCode, event);
                break;
            case R.id.pulseView:
                break;
            case R.id.toolBar:
                break;
        }
        return result;
    }

    public void onListCreateFinish(ArrayList<Channel> channel, int position) {
        if (channelList != null) channelList.onListCreateFinish(channel, position);
        // Once the list is built, both sprite kinds are refreshed from a separate thread rather
        // than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Left.this.onSpriteUpdate(1);
                Left.this.onSpriteUpdate(2);
            }
        }).start();
    }

    public void onListCreateStart() {
        channelList.onListCreateStart();
    }

    public void setShowMode(Integer showMode, Runnable run) {
        // Null means the stored default mode. The list, toolbar and pulse view all get the same
        // mode, and the runnable runs afterwards.
        if (showMode == null) {
            showMode = listShowMode;
        }
        if (channelList != null) channelList.setMode(showMode, null);
        if (toolBar != null) toolBar.setShowMode(showMode);
        if (pulse != null) pulse.setMode(showMode);
        if (run != null) {
            run.run();
        }
    }

    public void onSpriteUpdated(int position) {
        channelList.onSpriteUpdated(position);
    }

    /**
     * Stores the new default and applies it at once.
     */
    public void setShowDefaultMode(int mode) {
        listShowMode = mode;
        setShowMode(null, null);
    }


    public int getShowMode() {
        return channelList.getMode();
    }


    /**
     * Animates the panel shut and runs onClose from the animation's end callback, including when a
     * newer animation supersedes it.
     */
    public void close(Runnable onClose) {
        animate(0, null, onClose);
    }

    public void spriteUpdated(final int position) {
        if (channelList != null) {
            // Posts to the main looper. The inner null check is repeated because clear may null
            // the list before the post runs.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {
                    if (channelList != null) {
                        channelList.spriteUpdated(position);

                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    public void refresh() {
        root.refresh();
        toolBar.refresh();
        channelList.refresh();
    }

    public void onRemoveListPosition(int position) {
        if (channelList != null) channelList.onRemoveListPosition(position);
    }

    public void onEpgChange(int chID) {
        if (channelList != null) channelList.onEpgChange(chID);
    }

    @Override
    public void onSpriteUpdate(int type) {
        if (channelList != null) {
            if (type == 1) {
                channelList.screenUpdated();
            } else {
                channelList.chartUpdated();
            }
        }
    }

    public void addOnChangeListener(OnSidePanelChangeListener onChangeListener) {
        onChangeListeners.add(onChangeListener);
    }

    public void removeOnChangeListener(OnSidePanelChangeListener onChangeListener) {
        onChangeListeners.remove(onChangeListener);
    }

    /**
     * Cancels the sprite timer, then unhooks every listener this instance installed, nulls the
     * views, and finally unregisters from UiSelector.
     */
    public void clear() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        onChangeListeners.clear();
        if (toolBar != null) {
            toolBar.setOnTollBarListener(null);
            toolBar = null;
        }
        if (channelList != null) {
            channelList.setOnTouch(null);
            channelList.removeOnLayoutChangeListener(this);
            channelList = null;
        }
        if (root != null) {
            root.setOnChangeRoot(null);
            root.removeOnLayoutChangeListener(this);
            root = null;
        }
        UiSelector.getInstance().unregisterObserver(this);
    }

    // Periodically refreshes sprite type 1 every 10 s and type 2 every 60 s.
    private void startSpriteTimer(final String cacheDir) {
        // Restarting cancels any earlier timer so its tasks do not keep running alongside the new
        // ones.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Each tick builds a new SpriteUpdater that reports back to this instance. The 200 ms
        // delay on the second task staggers the first runs of the two kinds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new SpriteUpdater(1, cacheDir, Left.this);
            }
        }, 0, 10 * 1000);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new SpriteUpdater(2, cacheDir, Left.this);
            }
        }, 200, 60 * 1000);
    }
}
