/*
 * Left side panel that slides in from the screen edge. It stacks a Root column, a ChannelList
 * placed directly to the right of the root, and a ToolBar inside the channel list. The inherited
 * fraction drives the slide: the panel is offset by its visible width (root plus list), scaled by
 * how far it is hidden. One part at a time is the active view; key events go to it first, and
 * unhandled key-ups move focus between the parts. Touch drags on the list are forwarded to the
 * UiMain parent, and root width changes are broadcast to the registered side-panel listeners.
 */
package tv.zaltato.android.ui.views.left;

import android.content.Context;
import android.graphics.Rect;
import androidx.annotation.NonNull;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.ui.OnSidePanelChangeListener;
import tv.zaltato.android.ui.UiMain;
import tv.zaltato.android.ui.left.list.ChannelList;
import tv.zaltato.android.ui.left.root.Root;
import tv.zaltato.android.ui.left.toolbar.ToolBar;
import tv.zaltato.android.ui.views.UiView;

public class LeftView extends UiView implements View.OnLayoutChangeListener {

    private final ChannelList mChannelList;
    private final Root mRoot;
    private final ToolBar mToolBar;
    List<OnSidePanelChangeListener> onChangeListeners = new ArrayList<>();

    public LeftView(@NonNull Context context) {
        super(context);
        setTag("LEFT");
        OttApplication.getInstance().setDensity(false,getResources());
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The top margin is 72 dp for interface type 1 and 88 dp otherwise, matching the choice
        // between the left and left_big layouts below.
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                OttApplication
                        .getInstance()
                        .getInterfaceType()==1? 72 : 88,
                getResources().getDisplayMetrics());
        setLayoutParams(lp);
        LayoutInflater.from(context).inflate(OttApplication.getInstance().getInterfaceType()==1?
                R.layout.left:R.layout.left_big,this,true);

        mRoot = (Root) findViewById(R.id.root);
        mChannelList = (ChannelList) findViewById(R.id.channelList);
        mToolBar = (ToolBar) mChannelList.findViewById(R.id.toolBar);

        mRoot.setOnChangeRoot(new Root.OnRootChange() {
            @Override
            public void onChangeWidth(int width, float fraction) {

            }

            @Override
            public void onClearSearch() {
                mToolBar.clearSearch();
            }
        });

        // Broadcasts each root width change, with its fraction, to every listener added through
        // addOnChangeListener, and clears the toolbar search when the root asks for it.
        mRoot.setOnChangeRoot(new Root.OnRootChange() {
            @Override
            public void onChangeWidth(int width, float fraction) {
                for(OnSidePanelChangeListener listener:onChangeListeners){
                    listener.onChangeRootWidth(width, fraction);
                }
            }

            @Override
            public void onClearSearch() {
                mToolBar.clearSearch();
            }
        });

        // Toolbar changes feed back into the list (whether it shows next) and into the root (the
        // current search text).
        mToolBar.setOnTollBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void showNext(boolean show) {
                mChannelList.setShowNext(show);
            }

            @Override
            public void onSetFullShowMode() {

            }

            @Override
            public void onChangeSearch(String string) {

                mRoot.setSearch(string);
            }
        });
    }

    public void addOnChangeListener(OnSidePanelChangeListener listener) {
        onChangeListeners.add(listener);
    }

    public void removeOnChangeListener(OnSidePanelChangeListener listener) {
        onChangeListeners.remove(listener);
    }

    @Override
    public void setFocused(boolean focused) {
        // Applies focus only to whichever part is active; with nothing active, before attach or
        // after detach, the call does nothing.
        if (mActiveView != null) {
            if (mActiveView.equals(mChannelList)) {
                mChannelList.setItemFocused(focused);
            } else if (mActiveView.equals(mToolBar)) {
                mToolBar.showFocus(focused);
            } else if (mActiveView.equals(mRoot)) {
                // For the root, losing focus runs openAnimation(0); gaining focus resets its focus
                // to position 0 and runs openAnimation(1).
                if (!focused) {
                    mRoot.openAnimation(0);
                } else {
                    mRoot.preAnimateFocus(0);
                    mRoot.openAnimation(1);
                }
            }
        }
    }

    public void setFocusedToRoot(){
        // Makes the root active without clearing the list or toolbar focus highlights, unlike the
        // DPAD_LEFT path in onKeyUp.
        mActiveView=mRoot;
        mRoot.preAnimateFocus(0);
        mRoot.openAnimation(1);
    }

    @Override
    public Rect getVisibleRect() {
        // The top edge is shifted down by the top margin, and the right edge lies the visible
        // width past the current x. For example, x = -100 with a root of 200 and a list of 400
        // gives left -100 and right 500.
        FrameLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
        int x = (int) getX();
        int y = (int) (getY() + lp.topMargin);
        return new Rect(x, y,
                mRoot.getWidth() + x + mChannelList.getWidthList(),
                (int) (getY() + getHeight()));
    }

    @Override
    public int getVisibleWidth() {
        return mRoot.getWidth() + mChannelList.getWidthList();
    }

    private boolean mCompact;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRoot.addOnLayoutChangeListener(this);
        // Drag callbacks from the list are handed to the UiMain parent under R.id.left, so the
        // parent handles drags that start on the list.
        mChannelList.setOnTouch(new ChannelList.OnTouch() {
            @Override
            public void onMove(float dx) {
                ViewParent parent = getParent();
                if (parent instanceof UiMain) {
                    ((UiMain) parent).onTouchMove(R.id.left, 2, dx, 0, false, false);
                }
            }

            @Override
            public void onUp(Float velocityX) {
                ViewParent parent = getParent();
                if (parent instanceof UiMain) {
                    ((UiMain) parent).onTouchEndMove(R.id.left, 2, velocityX != null && velocityX < -1, false);
                }
            }

            @Override
            public void onNext() {
                mToolBar.clickNext();
            }
        });
        // Each attach starts with the channel list active.
        mActiveView = mChannelList;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unhooks the callbacks registered on attach, so the root and the list stop calling into a
        // detached panel.
        mRoot.removeOnLayoutChangeListener(this);
        mChannelList.setOnTouch(null);
        mActiveView = null;
    }

    @Override
    protected void onFraction(float lastFraction) {
        // Slides by the visible width using x = -w + fraction * w. With w = 600, a fraction of 0.5
        // puts x at -300 and a fraction of 1 puts it at 0.
        if (mFraction > 0) {
            float w = mRoot.getWidth() + mChannelList.getWidthList();
            setX(-w + mFraction * w);
        } else {
            // At zero the panel is moved fully off by its own width, and the root and list are
            // closed and unfocused, so the next show starts from a clean state.
            setX(-getWidth());
            mRoot.close();
            mChannelList.close();
            mActiveView = mChannelList;  // фокус на список каналов при закрытии боковой панельки
            mChannelList.hideFocus(false);
            mToolBar.showFocus(false);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v instanceof Root) {
            // Keeps the channel list starting exactly at the root's right edge; a root 200 px wide
            // puts the list at x = 200.
            mChannelList.setX(right - left);
        }
    }

    @Override
    public void setCompact(boolean state) {
        mCompact = state;
        // Compact forces mode 2 on both the list and the toolbar; leaving compact restores the
        // application's mChannelListMode.
        if (state) {
            mChannelList.setMode(2, null);
            mToolBar.setShowMode(2);
        } else {
            mChannelList.setMode(OttApplication.getInstance().mChannelListMode, null);
            mToolBar.setShowMode(OttApplication.getInstance().mChannelListMode);
        }
    }

    public void changeActivePosition(int position) {
        mChannelList.changeActivePosition(position);
    }

    private View mActiveView;
    private boolean mMyKeyEvent;
    private boolean needUpdateList;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            mMyKeyEvent = true;
        }
        // The active part gets the key first; FrameLayout handles it only if that part does not
        // consume it.
        return (mActiveView != null && mActiveView.onKeyDown(keyCode, event)) ||
                super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mActiveView != null) {
            if (mActiveView.onKeyUp(keyCode, event)) {
                return true;
            }
        }
        // Keys the active part did not consume move focus between parts. Each handled move returns
        // true, and everything else falls through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (mActiveView instanceof Root) {
                    // From the root, a focused position above 0 returns to the list item, while
                    // position 0 goes to the toolbar's first item.
                    if (mRoot.getFocusedPosition() > 0) {
                        mRoot.openAnimation(0);
                        mActiveView = mChannelList;
                        mChannelList.hideFocus(false);
                        mChannelList.setItemFocused(true);
                    } else {
                        mRoot.openAnimation(0);
                        mActiveView = mToolBar;
                        mToolBar.setFocused(0);
                        mToolBar.showFocus(true);
                    }
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Up from the list enters the toolbar and hides the list focus.
                if (mActiveView instanceof ChannelList) {
                    mActiveView = mToolBar;
                    mToolBar.showFocus(true);
                    mChannelList.hideFocus(true);
                    mChannelList.setItemFocused(false);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (mActiveView instanceof ToolBar) {
                    mToolBar.showFocus(false);
                    mActiveView = mChannelList;
                    mChannelList.hideFocus(false);
                    mChannelList.setItemFocused(true);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Left opens the root from either the list or the toolbar. From the toolbar the
                // root focus starts at 0; from the list, preAnimateFocus gets null.
                if (mActiveView instanceof ChannelList) {
                    mRoot.preAnimateFocus(null);
                    mRoot.openAnimation(1);
                    mActiveView = mRoot;
                    mChannelList.hideFocus(true);
                    mChannelList.setItemFocused(false);
                    return true;
                } else if (mActiveView instanceof ToolBar) {
                    mToolBar.showFocus(false);
                    mRoot.preAnimateFocus(0);
                    mRoot.openAnimation(1);
                    mActiveView = mRoot;
                    return true;
                }
                break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return (mActiveView != null && mActiveView.onKeyLongPress(keyCode, event)) ||
                super.onKeyLongPress(keyCode, event);

    }

    public void onListCreatedStart(boolean isIptv) {
        // While the panel is open with the IPTV list active, the list is not restarted, so the
        // visible content stays put.
        if (mFraction > 0 && isIptv && mActiveView == mChannelList) {
        } else {
            mChannelList.onListCreatedStart();
        }
    }

    public void onChannelListCreate(int[] table, int channelID, boolean isIptv) {
        // The same condition defers the rebuild: the list is flagged to update after closing
        // instead of taking the new table now.
        if (mFraction > 0 && isIptv && mActiveView == mChannelList) {
            mChannelList.needUpdateListAfterClose = true;
        } else {
            // Otherwise the new table and channel id go to the list, and the root is told the list
            // is ready.
            mChannelList.onListCreateFinish(table, channelID);
            mRoot.onListCreated();
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    public boolean isCompact() {
        return mCompact;
    }

    public void onTouchDown() {
        mToolBar.onTouchDown();
    }

    public void onDispatchTouchDown(float rawX, float rawY) {
        if (mToolBar != null) {
            mToolBar.onDispatchTouchDown(rawX, rawY);
        }
    }

    public void onThumbsUpdated(int ch) {
        // Forwards thumbnail updates for channel ch to the list.
        mChannelList.onThumbsUpdated(ch);
    }
}
