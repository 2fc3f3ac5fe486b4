/*
 * Lays out and drives a strip of five child tool views: three sort tools (rating, trend, pulse), a
 * search tool and a next tool. setShowMode picks the visible tools and their order in toolList and
 * sets the bar's width. placeTools then positions the children by hand for that mode, and it
 * re-runs whenever the bar or a non-search tool changes width. focused indexes toolList: key
 * handling moves it left and right and Enter calls Ok on that tool, while in mode 2 an active next
 * tool slides over the sort tools. Sort choice is kept exclusive, and search, next and full-mode
 * requests reach the owner through OnToolBarListener.
 */
package tv.zaltato.android.ui.left.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class ToolBar extends FrameLayout implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {

    /**
     * Fixed slots filled in onFinishInflate: 0 rating, 1 trend, 2 pulse, 3 search, 4 next;
     * toolList values and the direct tools[3] and tools[4] lookups rely on this order.
     */
    private ToolView[] tools=new ToolView[5];
    private OnToolBarListener onToolBarListener;

    /**
     * Starts at 0, so the first setShowMode(1) is not skipped by its no-change check.
     */
    private int showMode;
    private int activeTool;
    /**
     * Position in toolList, not in tools, of the tool holding key focus; it is reset to 0 or
     * clamped when out of range.
     */
    private int focused;
    /**
     * Indices into tools of the visible tools, in on-screen and focus order; empty until
     * setShowMode runs.
     */
    private int[] toolList = new int[]{};
    private Handler handler=new Handler();
    /**
     * Mirrors the next tool's active flag; in mode 2 it sends focus and Enter to that tool instead
     * of the sort tools.
     */
    private boolean isNext;

    public void clearSearch() {
        if (tools[3] instanceof ToolSearch) {
            ((ToolSearch) tools[3]).clearSearch();
        }
    }

    /**
     * Runs the next tool's Ok and copies its resulting active flag. In mode 2 the listed tools
     * animate one bar height up while next slides to the top padding, and the reverse happens when
     * it is off; other modes leave positions to placeTools.
     */
    public void clickNext() {
        for (ToolView tool : tools) {
            if (tool instanceof ToolNext) {
                tool.Ok();
                isNext = tool.active;
                if (showMode == 2) {
                    for (int index = 0; index < toolList.length; index++) {
                        tools[toolList[index]].animate()
                                .y(tool.active ? -getHeight() : getPaddingTop())
                                .start();
                    }
                    tool.animate()
                            .y(tool.active ? getPaddingTop() : getHeight())
                            .start();
                }
                break;
            }
        }
    }

    public void refresh() {
        for (ToolView tool : tools) {
            tool.refresh();
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Called for the tool that left the window; the bar stops listening to it.
        v.removeOnLayoutChangeListener(this);
        v.removeOnAttachStateChangeListener(this);
    }

    /**
     * In mode 2 with next active, the focus highlight goes only to the next tool. Otherwise
     * showing resets an out-of-range index to 0 first, while hiding checks the range and leaves
     * the index unchanged.
     */
    public void showFocus(boolean show){
        if(show){
            if(showMode == 2 && isNext){
                for (ToolView tool : tools) {
                    if (tool instanceof ToolNext) {
                        tool.setFocused(true);
                        break;
                    }
                }
              return;
            }
            if (focused >= 0 && focused < toolList.length) ;
            else focused = 0;
            tools[toolList[focused]].setFocused(true);
        }
        else{
            if (showMode == 2 && isNext) {
                for (ToolView tool : tools) {
                    if (tool instanceof ToolNext) {
                        tool.setFocused(false);
                        break;
                    }
                }
                return;
            }
            if (focused >= 0 && focused < toolList.length && toolList.length>0) {
                int index=toolList[focused];
                if (tools != null && index < tools.length && index >= 0)
                    tools[index].setFocused(false);
            }
        }
    }

    public void setFocused(int index){
        focused=index;
    }

    public void onTouchDown() {

    }

    public void onDispatchTouchDown(float x, float y) {
        for (ToolView tool : tools) {
            if (tool instanceof ToolSearch) {
                ((ToolSearch) tool).onDispatchTouchDown(x, y);
                break;
            }
        }
    }

    public interface OnToolBarListener {
        void showNext(boolean show);
        void onSetFullShowMode();
        void onChangeSearch(String search);
    }

    public ToolBar(Context context) {
        this(context, null);
    }

    public ToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every reference the bar holds: the search listener, the listeners on each tool,
        // the tools array, the owner listener and the handler are all left null.
        super.onDetachedFromWindow();
        if(tools != null) {
            ((ToolSearch) tools[3]).setSearchListener(null);
            for(int i=0; i < tools.length; i++) {
                if(tools[i] != null) {
                    tools[i].removeOnLayoutChangeListener(this);
                    tools[i].removeOnAttachStateChangeListener(this);
                    tools[i].setOnActiveListener(null);
                }
                tools[i] = null;
            }

            tools = null;
        }

        onToolBarListener = null;

        removeAllViews();

        handler = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tools[0] = findViewById(R.id.sortRating);
        tools[1] = findViewById(R.id.sortTrend);
        tools[2] = findViewById(R.id.sortPulse);
        tools[3] = findViewById(R.id.toolSearch);
        tools[4] = findViewById(R.id.toolNext);
        // The bar listens to every tool's layout changes and attach state.
        for(ToolView t : tools) {
            t.addOnLayoutChangeListener(this);
            t.addOnAttachStateChangeListener(this);
        }
        // The three sort tools are exclusive: turning one on switches the other two off.
        tools[0].setOnActiveListener(new ToolView.OnActiveListener(){
            @Override
            public void onActive() {
                tools[1].setActive(false);
                tools[2].setActive(false);
            }

            @Override
            public void onInActive() {

            }
        });
        tools[1].setOnActiveListener(new ToolView.OnActiveListener(){
            @Override
            public void onActive() {
                tools[0].setActive(false);
                tools[2].setActive(false);
            }

            @Override
            public void onInActive() {

            }
        });
        tools[2].setOnActiveListener(new ToolView.OnActiveListener(){
            @Override
            public void onActive() {
                tools[0].setActive(false);
                tools[1].setActive(false);
            }

            @Override
            public void onInActive() {

            }
        });
        // Turning next on only records it and tells the owner. Turning it off in mode 2 also
        // slides the sort tools back, hides next below the bar and drops its focus.
        tools[4].setOnActiveListener(new ToolView.OnActiveListener(){
            @Override
            public void onActive() {
                isNext = true;
                if(onToolBarListener != null)
                    onToolBarListener.showNext(true);
            }

            @Override
            public void onInActive() {
                isNext = false;
                if(showMode == 2) {
                    for (int index = 0; index < toolList.length; index++) {
                        tools[toolList[index]].animate().y(getPaddingTop()).start();
                    }
                    tools[4].animate().y(getHeight()).start();
                    tools[4].setFocused(false);
                    if (focused >= 0 && focused < toolList.length) ;
                    else focused = 0;
                }
                if(onToolBarListener != null)
                    onToolBarListener.showNext(false);
            }
        });
        ((ToolSearch) tools[3]).setSearchListener(new ToolSearch.OnSearchListener() {
            @Override
            public void onSearch(String search) {
                if (onToolBarListener != null)
                    onToolBarListener.onChangeSearch(search);
            }

            @Override
            public void changeShowMode() {
                if (onToolBarListener != null)
                    onToolBarListener.onSetFullShowMode();
            }

        });
        // showMode is still 0 here, so this call builds toolList and places the tools.
        setShowMode(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if( w != oldw )
            placeTools(w);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The search tool's width is assigned by placeTools itself, so its own width changes are
        // ignored rather than re-running layout. A width change of any other tool re-places
        // everything.
        if( !(v instanceof ToolSearch) && right-left != oldRight-oldLeft )
            placeTools(getWidth());
    }

    /**
     * Positions tools with setX and setY rather than FrameLayout gravity; a width of 0 or less, as
     * before the first measure, is skipped.
     */
    private void placeTools(final int w) {
        if(w <= 0)
            return;

        // The middle tools (all but the first and last in toolList) are centred as a group. The
        // first tool, search, stretches from the left padding to the group, and next sits against
        // the right padding. For example, w 1000 with three 100 px sorts gives wAll 300 and x0
        // 350, putting the sorts at 350, 450 and 550 and making search 350 minus the left padding
        // wide.
        if( showMode==1 || showMode==3 ) {
            int wAll=0;
            for (int t = 1; t < toolList.length - 1; t++) {
                ToolView tool = tools[toolList[t]];
                tool.measure(0, 0);
                wAll += tool.getMeasuredWidth();
            }
            int x0 = (w - wAll) / 2;
            final ToolView firstTool = tools[toolList[0]];
            firstTool.getLayoutParams().width = x0 - getPaddingLeft();
            firstTool.setX(getPaddingLeft());
            // The new width takes effect through a requestLayout posted to the handler, run later
            // rather than inside this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    firstTool.requestLayout();
                }
            });
            // tools[toolList.length - 1] is slot 4, the next tool, because toolList has five
            // entries in these modes.
            ToolView lastTool = tools[toolList.length - 1];
            lastTool.measure(0, 0);
            lastTool.setX(w - lastTool.getMeasuredWidth() - getPaddingRight());
            lastTool.setY(getPaddingTop());
            for (int t = 1; t < toolList.length - 1; t++) {
                ToolView tool = tools[toolList[t]];
                tool.setX(x0);
                tool.setY(getPaddingTop());
                x0 += tool.getMeasuredWidth();
            }
            return;
        }
        // Tools are packed left to right from the left padding; a search tool in the list, if any,
        // gets whatever width the others leave.
        if(showMode == 4){
            int wAll = w - (getPaddingLeft() + getPaddingRight());
            int wNosearch = 0;
            for (int t = 0; t < toolList.length; t++) {
                ToolView tool = tools[toolList[t]];
                if (!(tool instanceof ToolSearch))
                    wNosearch += tool.getWidth();
            }
            wAll-=wNosearch;
            for (int t = 0; t < toolList.length; t++) {
                ToolView tool = tools[toolList[t]];
                if (tool instanceof ToolSearch) {
                    tool.getLayoutParams().width = wAll;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tool.requestLayout();
                        }
                    });
                    break;
                }
            }
            int x = getPaddingLeft();
            for (int i = 0; i < toolList.length; i++) {
                ToolView tool = tools[toolList[i]];
                tool.setX(x);
                tool.setY(getPaddingTop());
                x += tool instanceof ToolSearch ? wAll : tool.getWidth();
            }
            return;
        }
        // Each listed tool gets an equal slot of the inner width and is centred in it, using the
        // rating tool's width as the common width. For example, an inner width of 300 with three
        // tools and part 80 gives slots of 100 and offset 10, so x is the padding plus 10, 110 and
        // 210.
        int part = tools[0].getWidth();
        for (int t = 0; t < toolList.length; t++) {
            ToolView tool = tools[toolList[t]];
            if (tool instanceof ToolSearch) {
                tool.getLayoutParams().width = part;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tool.requestLayout();
                    }
                });
                break;
            }
        }
        // next is centred horizontally, at the top padding when active and one bar height down
        // otherwise; the listed tools sit one bar height up while it is active.
        boolean next = false;
        for (ToolView tool : tools) {
            if (tool instanceof ToolNext) {
                next = tool.active;
                tool.setY(next? getPaddingTop() : getHeight());
                tool.setX((getWidth() - tool.getWidth()) / 2); 
                break;
            }
        }
        if(toolList.length>0) {
            float wAll = (getWidth() - (getPaddingLeft() + getPaddingRight())) / toolList.length;
            float x = (wAll - part) / 2;
            for (int i = 0; i < toolList.length; i++) {
                ToolView tool = tools[toolList[i]];
                tool.setX(getPaddingLeft() + (wAll * i + x));
                tool.setY(next ? -getHeight() : getPaddingTop());
            }
        }
    }

    public void setShowMode(final int showMode){

        // Re-posts itself to the main thread when called from another one, so view changes happen
        // on the UI thread.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setShowMode(showMode);
                }
            });
            return;

        }

        if(this.showMode == showMode)
            return;

        this.showMode = showMode;

        OttApplication.getInstance().setDensity(false, getResources());
        // Remembers which tool slot had focus, so it can be unfocused if the index falls outside
        // the new list.
        int oldFocusedTool = focused >= 0 && focused < toolList.length ? toolList[focused] : -1;
        // Widths are in dp: 928 for mode 1, 736 for mode 3, 192 for mode 2 and 400 for mode 4. Any
        // other mode keeps the current width and shows rating, trend and search.
        switch( showMode ) {
            case 1:
            case 3: {
                toolList = new int[]{3, 0, 1, 2, 4};
                getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, showMode == 3 ? 736 : 928, getResources().getDisplayMetrics());
                break;
            }
            case 2: {
                toolList = new int[]{0, 1, 2};
                getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192, getResources().getDisplayMetrics());
                break;
            }
            case 4:
                toolList = new int[]{ 0, 1, 2 };
                getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                break;
            default: {
                toolList = new int[]{0, 1, 3};
                break;
            }
        }
        requestLayout();

        if(tools != null) {
            for (ToolView tool : tools) {
                if (tool == null)
                    continue;

                tool.setShowMode(showMode);
            }
            // A shorter list clamps focus to its last entry; focus 4 in mode 1 becomes 2 in mode
            // 2.
            if(focused >= toolList.length) {
                if (oldFocusedTool >= 0 && tools[oldFocusedTool] != null)
                    tools[oldFocusedTool].setFocused(false);
                focused = toolList.length-1;
            }
            placeTools( getWidth() );
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Enter and centre act on release, once per press, since repeats are ignored; in mode
            // 2 with next active they go to the next tool.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                if(showMode == 2 && isNext) {
                    for (ToolView tool : tools) {
                        if (tool instanceof ToolNext) {
                            tool.Ok();
                            break;
                        }
                    }
                    return true;
                }
                if (event.getRepeatCount() == 0) {
                    if (focused >= 0 && focused < toolList.length && toolList[focused] < tools.length)
                        tools[toolList[focused]].Ok();
                }
                return true;
            }
            // An active search tool keeps left and right for itself. At the first or last entry,
            // false is returned so the key can move focus out of the bar; otherwise focus steps
            // one entry.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if(tools[toolList[focused]] instanceof ToolSearch && tools[toolList[focused]].active){
                    return true;
                }
                if (focused == 0) return false;
                if(focused>0 && focused<toolList.length) {
                    tools[toolList[focused]].setFocused(false);
                    focused--;
                    tools[toolList[focused]].setFocused(true);
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if(tools[toolList[focused]] instanceof ToolSearch && tools[toolList[focused]].active){
                    return true;
                }
                if (focused == toolList.length-1) return false;
                if (focused < toolList.length -1) {
                    tools[toolList[focused]].setFocused(false);
                    focused++;
                    tools[toolList[focused]].setFocused(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, centre, up and down presses are reported as handled here with no action; Enter is
        // acted on in onKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (event.getRepeatCount() == 0) {

                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if(event.getRepeatCount() == 0) {

                }
                return true;
            }
        }
        return false;
    }

    public void setOnTollBarListener(OnToolBarListener listener){
        onToolBarListener = listener;
    }
}
