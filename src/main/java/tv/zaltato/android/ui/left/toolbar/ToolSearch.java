/*
 * Collapsible search field in the toolbar. While closed, the label and icon sit side by side and
 * the edit box is parked off to the right. Ok opens it by sliding the box in and showing the
 * keyboard, and closes it by hiding the keyboard. Typed text is debounced for 300 ms and then
 * written to Data, reported to analytics and passed to the OnSearchListener. Key, IME and
 * outside-touch handlers all route through Ok, and showMode records the last mode so Ok can ask
 * the listener to change it first.
 */
package tv.zaltato.android.ui.left.toolbar;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.ActionAnalytics;

public class ToolSearch extends ToolView implements View.OnLayoutChangeListener, TextWatcher {
    /**
     * Receives debounced queries and show-mode requests. It is cleared on detach, so every call
     * site checks it for null.
     */
    private OnSearchListener onSearchListener;
    private EditText edit;
    /**
     * Holds the pending debounced publish, so a new keystroke can cancel it.
     */
    private Handler handler = new Handler();
    /**
     * The last mode given to setShowMode. Ok reads it to decide whether to call changeShowMode.
     */
    private int showMode;

    public ToolSearch(Context context) {
        super(context);
    }

    public ToolSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops ancestor views from intercepting the rest of this gesture, so touches stay with
        // the search field.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    @Override
    public void setShowMode(int show) {
        showMode = show;
        switch (show) {
            // Modes 1 and 3 show the whole view and modes 2 and 4 hide it. Other values only
            // update showMode.
            case 1:
            case 3:
                setVisibility(VISIBLE);
                break;
            case 2:
            case 4:
                setVisibility(GONE);
                break;
        }
    }

    @Override
    public void refresh() {
        // clearSearch empties the text, which triggers afterTextChanged. About 300 ms later the
        // empty query is published to Data and the listener.
        clearSearch();
        ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.list_bar_search));
    }

    /**
     * The base onFinishInflate calls this before this class assigns edit, so it must not touch
     * edit. All setup happens in onFinishInflate instead.
     */
    @Override
    protected void init() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cancels a running slide so it cannot overwrite the position set next. An inactive, empty
        // query puts the image at the label's end, otherwise at the right edge.
        img.animate().cancel();
        img.setX(!active && edit.getText().length() == 0 ? text.getWidth() : w - img.getWidth());
    }

    @Override
    protected void onFinishInflate() {
        // The super call sets text and img and runs init. Only after it returns can edit be looked
        // up and wired.
        super.onFinishInflate();
        edit = (EditText) findViewById(R.id.edit);
        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                OttApplication.getInstance().sendEvent("toolbar",
                        "search",
                        "click");
                // A click on the parked box opens the search. A click while it is already open
                // does nothing beyond the event.
                if (!active) {
                    Ok();
                }
            }
        });
        edit.setBackgroundResource(R.drawable.edit_text_line);
        // Not focusable while closed, so directional focus does not stop inside the box until Ok
        // opens it.
        edit.setFocusable(false);
        edit.setAlpha(0.3f);
        edit.addOnLayoutChangeListener(this);
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View keyView, int keyCode, KeyEvent keyEvent) {
                boolean res = true;
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                switch (keyCode) {
                    // Up and down close an open search but return false, so the key still goes on
                    // to move focus.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (active) {
                            Ok();
                        }
                        res = false;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (active) {
                            Ok();
                        }
                        res = false;
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Only the first key-down of a press toggles. Holding the key does not
                        // flip the state repeatedly, and the key is consumed.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                            OttApplication.getInstance().sendEvent("toolbar",
                                    "search",
                                    "ok " + edit.getText());
                            Ok();
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // Back acts on key-up and is consumed either way. A non-empty query is
                        // cleared first. Only a back with empty text closes the search.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            OttApplication.getInstance().sendEvent("toolbar", "search", "back key");
                            if (edit.getText().length() > 0) {
                                // setText also starts the debounce, so the empty query is
                                // published now and once more about 300 ms later.
                                edit.setText("");
                                Data.getInstance().setSearchString("");
                                ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_SEARCH, "");
                                if (onSearchListener != null) onSearchListener.onSearch("");
                            } else if (active) {
                                Ok();
                            }
                        }
                        break;
                    default:
                        res = false;
                }
                return res;
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent event) {
                // The keyboard's search action toggles the field like Enter does. Other actions
                // are left to the default handling.
                if (actionid == EditorInfo.IME_ACTION_SEARCH) {
                    OttApplication.getInstance().sendEvent("toolbar", "search", "ok " + edit.getText());
                    Ok();
                    return true;
                }
                return false;
            }
        });

        edit.addTextChangedListener(this);
        // A query kept in Data is restored into the box. That also restarts the debounce, so the
        // query is published again after 300 ms.
        if (Data.getInstance() != null) {
            String searchString = Data.getInstance().getSearchString();
            if (searchString != null && !searchString.equals("")) {
                edit.setText(searchString);
                text.setAlpha(0f);
                // Before the first layout getWidth may be 0. onSizeChanged later repositions the
                // icon to w minus the icon width once the real size is known.
                img.setX(getWidth() - img.getWidth());
            }
        } else {
            img.setX(edit.getText().length() == 0 ? text.getWidth() : (getWidth() - img.getWidth()));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        ((FrameLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // Gravity is set before attaching, so the first layout puts the icon at the left edge.
        // From there the translationX values below position it.
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base class clears text and img and calls internalDestroy before the listener is
        // dropped here.
        super.onDetachedFromWindow();
        onSearchListener = null;
    }

    @Override
    void internalDestroy() {
        // Removes every listener this class added to edit. Animation end actions that run after
        // this see edit as null and skip their work.
        if (edit != null) {
            edit.setOnClickListener(null);
            edit.setOnEditorActionListener(null);
            edit.setOnKeyListener(null);
            edit.removeOnLayoutChangeListener(this);
            edit.removeTextChangedListener(this);
            edit = null;
        }
    }

    @Override
    public void setActive(boolean active) {
        // Overrides without calling super, so OnActiveListener is not notified for this view.
        // Nothing happens when the state is unchanged.
        if (this.active != active) {
            this.active = active;
            if (this.active) {
                // Opening moves the icon to the right edge. The label fades out only when the
                // query is empty, since a restored query already hid it.
                img.animate().translationX(getWidth() - img.getWidth()).alpha(1f).withLayer().start();
                if (edit.getText().length() == 0) {
                    text.animate().alpha(0f).withLayer().start();
                }
            } else {
                // While focused, setFocused keeps the icon at the right edge, so closing only dims
                // it. Otherwise the icon returns to the label's end, unless a query remains.
                if (!focused) {
                    img.animate().translationX(edit.getText().length() > 0 ? (getWidth() - img.getWidth()) : text.getWidth()).alpha(0.3f).withLayer().start();
                } else {
                    img.animate().alpha(0.3f).withLayer().start();
                }
                if (edit.getText().length() == 0) {
                    text.animate().alpha(0.3f).withLayer().start();
                }
            }
        }
    }

    @Override
    public void setFocused(boolean focused_) {
        super.setFocused(focused_);
        // Only a closed field moves its icon. With width 300, icon 40 and label 120, focus gives
        // translationX 260, and losing focus with no text gives 120.
        if (!active) {
            img.animate().translationX(focused_ ? (getWidth() - img.getWidth()) : (edit.getText().length() > 0 ? (getWidth() - img.getWidth()) : text.getWidth() )).withLayer().start();
        }
    }

    @Override
    public void Ok() {
        // In modes 2 and 4 this view is hidden, so the listener is asked to change the mode before
        // the toggle goes ahead.
        if (showMode == 2 || showMode == 4) {
            if (onSearchListener != null) onSearchListener.changeShowMode();
        }
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (active) {
            OttApplication.getInstance().sendEvent("toolbar",
                    "search",
                    "close " + edit.getText());
            setActive(false);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            // An empty query slides the box back off by its width. A non-empty one stays visible
            // but dimmed. In both cases it stops being focusable after 200 ms.
            if (edit.getText().toString().equals("")) {
                edit.animate().setDuration(200).translationX(edit.getWidth()).alpha(0.3f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (edit != null) {
                            edit.setFocusable(false);
                            edit.clearFocus();
                        }
                    }
                }).start();
            } else {
                edit.animate().setDuration(200).alpha(0.3f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (edit != null) {
                            edit.setFocusable(false);
                            edit.clearFocus();
                        }
                    }
                }).start();
            }
        } else {
            setActive(true);
            OttApplication.getInstance().sendEvent("toolbar",
                    "search",
                    "open " + edit.getText());
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_SEARCH_OPEN, null);
            // The box becomes focusable before requestFocus, because focus cannot land on it
            // otherwise. The keyboard is shown only after the 200 ms slide ends.
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
            edit.requestFocus();
            edit.animate().setDuration(200).translationX(0).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (edit != null) {
                        imm.showSoftInput(edit, 0);
                    }
                }
            }).start();
        }
    }

    /**
     * Empties the query and parks the box without changing the active flag. The label dims back to
     * 0.3.
     */
    void clearSearch() {
        edit.setText("");
        text.animate().alpha(0.3f).withLayer().start();
        edit.animate().setDuration(200).translationX(edit.getWidth()).start();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Keeps an empty, closed box parked off by its own width on every relayout. For example, a
        // box 200 pixels wide gets translationX 200.
        if (!active && edit.getText().toString().equals("")) {
            edit.setTranslationX(right - left);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Drops any pending publish, so typing "a" then "ab" within 300 ms publishes only "ab".
        handler.removeCallbacksAndMessages(null);

        // Debounce: publish the search string only after typing pauses
        final String search = editable.toString();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Data.getInstance().setSearchString(search);
                ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_SEARCH, search);
                if (onSearchListener != null) onSearchListener.onSearch(search);
            }
        }, 300);
    }

    // Closes the active search when a touch lands outside this view
    public void onDispatchTouchDown(float x, float y) {
        // Coordinates are on screen, and the edges count as inside. At location (100, 50) with
        // width 200, x = 300 stays open and x = 301 closes.
        if (active) {
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            if (loc[0] > x || loc[0] + getWidth() < x || loc[1] > y || loc[1] + getHeight() < y) {
                Ok();
            }
        }
    }

    void setSearchListener(OnSearchListener listener){
        onSearchListener = listener;
    }

    /**
     * Implemented by the owner of this view. onSearch gets the debounced or cleared query, and
     * changeShowMode is called when Ok runs in mode 2 or 4.
     */
    interface OnSearchListener {
        void changeShowMode();

        void onSearch(String searchString);
    }
}
