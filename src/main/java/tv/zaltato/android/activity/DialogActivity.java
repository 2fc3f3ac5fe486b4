/*
 * Shows a two-button confirmation screen whose kind, title, subhead and button labels come from
 * intent extras, and reports the choice when it closes. For TYPE_MOBILE_NETWORK the answer goes to
 * NetworkManager.acceptMobile. That dialog also observes network changes between onStart and
 * onStop, so it finishes on its own once the connection is no longer mobile. In landscape the
 * content and action panels slide in from opposite sides and the buttons are built at runtime,
 * with the button panel shifted so the focused button's keyline meets the title's baseline. In
 * portrait the layout's own buttons are used.
 */
package tv.zaltato.android.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.NetworkManager;
import tv.zaltato.android.view.ButtonDialog;

public class DialogActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnLayoutChangeListener,
        ButtonDialog.OnKeyLineChangeListener, NetworkManager.Observer {

    public final static int TYPE_MOBILE_NETWORK = 1;
    public final static int TYPE_LOGOUT = 2;
    public final static String TYPE = "dialogType";
    public final static String CONTENT_TITLE = "contentTitle";
    public final static String CONTENT_SUBHEAD = "contentSubhead";
    public final static String BTN_YES = "btnYes";
    public final static String BTN_NO = "btnNo";

    /**
     * Display size in pixels, read once in onCreate and used for panel widths and slide distances.
     */
    private Point mSize;
    ViewGroup mContentPanel;

    private TextView cTitle;
    /**
     * Screen Y of the title's baseline; the focused button's keyline is moved to match it.
     */
    private int mKeyline;
    ViewGroup mBtnPanel;
    ViewGroup mActionPanel;
    private ViewGroup mMain;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mobile network dialog observes network changes so it can close itself. The observer
        // is registered in onStart and removed in onStop.
        if (getIntent().getIntExtra(TYPE, -1) == TYPE_MOBILE_NETWORK) {
            // NetworkManager is created only if absent, since onStart registers with its instance
            // for this dialog type.
            if (NetworkManager.getInstance() == null)
                NetworkManager.init(getApplicationContext());
        }
        // OttApplication is initialized here when absent, because setDensity below needs its
        // instance.
        if (OttApplication.getInstance() == null)
            OttApplication.Init(this);
        OttApplication.getInstance().setDensity(true, getResources());

        setContentView(R.layout.activity_dialog);
        mMain = (ViewGroup) findViewById(R.id.main);
        mActionPanel = (ViewGroup) findViewById(R.id.actionPanel);
        mContentPanel = (ViewGroup) findViewById(R.id.contentPanel);
        mBtnPanel = (ViewGroup) findViewById(R.id.btnLayout);

        mSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(mSize);
        // Landscape split: content gets 60% of the width and the action panel gets the rest; on a
        // 1920px display that is 1152 and 768.
        final int contentW = (int) (mSize.x * 0.6);

        final ImageView imageView = (ImageView) findViewById(R.id.userLogo);
        if (imageView != null) {
            if (getIntent().getIntExtra(TYPE, -1) != TYPE_LOGOUT)
                imageView.setVisibility(View.GONE);
        }

        // Starts transparent; onAttachedToWindow fades it in and slides the landscape panels into
        // place.
        mMain.setAlpha(0f);
        final GestureDetectorCompat detector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector keep receiving the gesture, which
                // single-tap confirmation needs. A confirmed tap closes the dialog as a no.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                close(false);
                return true;
            }
        });

        // Landscape panels are sized here and parked off screen, content to the left and actions
        // past the right edge, ready for the slide-in. Only taps on the content panel dismiss.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContentPanel.getLayoutParams().width = contentW;
            mActionPanel.getLayoutParams().width = mSize.x - contentW;
            mActionPanel.setX(mSize.x);
            mContentPanel.setX(-contentW);
            mContentPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        } else {
            // Portrait: taps anywhere on the main view dismiss. The card consumes all of its own
            // touches, so taps inside it never reach that listener.
            mMain.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
            View card = findViewById(R.id.cardView);
            if (card != null)
                card.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
        }

        cTitle = (TextView) findViewById(R.id.contentTitle);
        if (cTitle !=  null) {
            // Layout changes of the title update the keyline that the buttons align to.
            cTitle.addOnLayoutChangeListener(this);
            cTitle.setText(getIntent().getStringExtra(CONTENT_TITLE));
        }

        TextView cSubhead = (TextView) findViewById(R.id.contentSubhead);
        if (cSubhead !=  null) {
            cSubhead.setText(getIntent().getStringExtra(CONTENT_SUBHEAD));
        }

        crateButtons();

    }

    /**
     * Landscape inflates two ButtonDialogs into mBtnPanel with ids btnOn and btnOff, linked for up
     * and down focus, and each reports focus and keyline changes back here; the first asks for
     * focus. Portrait only relabels buttons already in the layout, skipping any that are absent.
     */
    private void crateButtons() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            LayoutInflater inflater = getLayoutInflater();
            ButtonDialog btn = (ButtonDialog) inflater.inflate(R.layout.button_dialog, mBtnPanel, false);
            btn. requestFocus();
            btn.setOnFocusChangeListener(this);
            btn.setOnKeyLineChangeListener(this);
            btn.setText(getIntent().getStringExtra(BTN_YES));
            btn.setId(R.id.btnOn);
            btn.setNextFocusDownId(R.id.btnOff);
            btn.setFocusable(true);
            mBtnPanel.addView(btn);


            ButtonDialog btn1 = (ButtonDialog) inflater.inflate(R.layout.button_dialog, mBtnPanel, false);
            btn1.setOnFocusChangeListener(this);
            btn1.setOnKeyLineChangeListener(this);
            btn1.setText(getIntent().getStringExtra(BTN_NO));
            btn1.setId(R.id.btnOff);
            btn1.setNextFocusUpId(R.id.btnOn);
            btn1.setFocusable(true);
            mBtnPanel.addView(btn1);

        } else {

            Button btn = (Button) findViewById(R.id.btnOn);
            if (btn != null)
                btn.setText(getIntent().getStringExtra(BTN_YES));

            Button btn1 = (Button) findViewById(R.id.btnOff);
            if (btn1 != null)
                btn1.setText(getIntent().getStringExtra(BTN_NO));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is limited to the mobile dialog, matching the unregister in onStop.
        if (getIntent().getIntExtra(TYPE, -1) == TYPE_MOBILE_NETWORK) {
            NetworkManager.getInstance().registerObserver(this, this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once the window exists, so the animations start from the positions set in onCreate.
        mMain.animate().alpha(1f).start();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContentPanel.animate().translationX(0).start();
            mActionPanel.animate().translationX(mContentPanel.getLayoutParams().width).start();
        }
    }

    @Override
    protected void onStop() {
        if (getIntent().getIntExtra(TYPE, -1) == TYPE_MOBILE_NETWORK) {
            NetworkManager.getInstance().unregisterObserver(this);
        }
        super.onStop();
   }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Focus moves realign the button panel with a 150ms animation.
            setFocus(v, 150l);
        }
    }

    /**
     * Button click handler: only btnOn counts as yes.
     */
    public void btnClick(View view) {
        close(view.getId() == R.id.btnOn);
    }

    /**
     * Mobile dialogs slide both panels out to their sides while fading; other types fade the whole
     * view. The end action reports the choice to NetworkManager for the mobile type. It then
     * finishes, and overridePendingTransition(0, 0) suppresses the default exit animation.
     */
    private void close(final boolean on) {
        final int type = getIntent().getIntExtra(TYPE, -1);
        if (getIntent().getIntExtra(TYPE, -1) == TYPE_MOBILE_NETWORK) {
            mContentPanel.animate().alpha(0f).translationX(-mContentPanel.getLayoutParams().width).start();
            mActionPanel.animate().alpha(0f).translationX(mSize.x).withEndAction(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case TYPE_MOBILE_NETWORK:
                            NetworkManager.getInstance().acceptMobile(on);
                            break;
                        case TYPE_LOGOUT:
                            if (on) {

                            }
                            break;
                    }
                    finish();
                    overridePendingTransition(0, 0);
                }
            }).start();
        } else {
            mMain.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case TYPE_MOBILE_NETWORK:
                            NetworkManager.getInstance().acceptMobile(on);
                            break;
                        case TYPE_LOGOUT:
                            if (on) {

                            }
                            break;
                    }
                    finish();
                    overridePendingTransition(0, 0);
                }
            }).start();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Keyline is the title's screen Y plus its baseline; for example, top 200 with baseline 40
        // gives 240.
        if (v.equals(cTitle)) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            setKeyline(location[1] + v.getBaseline());
        }
    }


    /**
     * Falls back from the given view to the current focus, then to the first button. For a
     * ButtonDialog it moves mBtnPanel by the keyline minus (panel Y plus the button's keyline Y).
     * Example: keyline 240, panel Y 300 and button keyline 60 give -120, lifting the panel 120px.
     * A duration animates the move; null jumps straight there.
     */
    private void setFocus(View view, @Nullable Long duration) {
        if (view == null) {
            view = getCurrentFocus();
        }
        if (view == null)
            view = mBtnPanel.getChildAt(0);
        if (view instanceof ButtonDialog) {
            float btnsY = mBtnPanel.getY();
            float viewY = ((ButtonDialog)view).getKeyLineY() + btnsY;
            float delta = mKeyline - viewY;
            if (delta != 0)
                if (duration != null) {
                    mBtnPanel.animate().translationYBy(delta).setDuration(duration).start();
                } else {
                    mBtnPanel.setY(btnsY + delta);
                }
        }
    }

    private void setKeyline(int i) {
        // Only a changed keyline triggers realignment, done immediately around the current focus.
        if (i != mKeyline) {
            mKeyline = i;
            setFocus(null, null);
        }
    }

    @Override
    public void onKeyLineChange(View view, int keyline) {
        // The reporting view is ignored; alignment always uses the current focus, without
        // animation.
        setFocus(null, null);
    }

    @Override
    public void onChangeNetwork(Context context, boolean mobile, boolean isAvailable, boolean changeIp) {
        if ((getIntent().getIntExtra(TYPE, -1) == TYPE_MOBILE_NETWORK)) {
            // Leaving mobile data closes the dialog directly, without calling acceptMobile.
            if (!mobile)
                finish();
        }
    }

    @Override
    public void onMobileRequestResult(boolean value) {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;
        switch (keyCode) {
            // Back closes as a no and is consumed; other keys go to the default handling.
            case KeyEvent.KEYCODE_BACK:
                close(false);
                break;
            default:
                res = super.onKeyUp(keyCode, event);
        }
        return res;
    }
}
