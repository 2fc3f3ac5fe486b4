/*
 * Runs the TV sign-in screen: a content panel on the left and an action panel of provider buttons
 * on the right, which slide in when the screen opens and slide out when it closes. The buttons
 * stay hidden until an asynchronous offers check on AuthTv finishes; a click stores the chosen
 * button's view id in id, slides both panels away and, one second later, starts the Google,
 * Facebook, VK or zaltato login. Provider results come back through onActivityResult and go to
 * ZaltatoMeSdk. On success, updateKey refreshes the AuthTv key, reinitialises Data and hands over
 * to MainActivity.startLogin. Any failure goes through showError, which calls back() to restore
 * the panels; id, waitAuth and mHandler carry the state shared by all these steps.
 */
package tv.zaltato.android.fragments.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Arrays;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.activity.WaitActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.fragments.OttFragment;

/**
 * Hosts the sign-in UI and is its own click listener for the provider buttons. It also listens to
 * global layout passes on the activity's content view so it can move the zaltato form above the
 * soft keyboard.
 */
public class LoginFragment extends OttFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private ViewGroup mActionPanel, mContentPanel, mContentHolder, mButtonsPanel, mErrorPanel, mZaltatoPanel;
    private ImageView mProgressImg, mActionImg, mContentImgReplacer, mContentImage;
    private TextView mProgressText, mContentText;
    /**
     * Zero means no provider has been chosen yet. Otherwise it holds the view id of the button
     * that was clicked. The same value is the request code for the Google sign-in activity, and
     * callbacks compare against it to drop results that arrive after the user has moved on.
     */
    private int id = 0;
    /**
     * Carries the delayed login dispatch posted by logIn() and error runnables posted from other
     * threads. back() clears it wholesale.
     */
    private Handler mHandler = new Handler();
    /**
     * mErrorPanelAnimate stops a second hide animation from starting while the error panel is
     * already sliding down. mAttached is checked by the AuthTv callbacks, which can arrive after
     * the fragment has left its activity.
     */
    private boolean mErrorPanelAnimate, mAttached;
    /**
     * Set by startLogIn() as soon as a login begins and cleared by back(). It decides whether
     * back() returns from the zaltato form to the buttons or resets the screen after a login
     * attempt.
     */
    private boolean waitAuth = false;
    private View mVignette, mMain;
    private View mRootView;
    /**
     * Both the root view and the window are taken from the hosting activity in onCreateView and
     * released in onDestroyView.
     */
    private Window mRootWindow;

    @Override
    public void onAttach(Context context) {
        // Either overload may be the one the platform calls, so both mark the fragment as
        // attached.
        super.onAttach(context);
        mAttached = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttached = true;
    }

    @Override
    public void onDetach(){
        // Once this is cleared, the offers callbacks scheduled in onCreate no longer touch the
        // views.
        super.onDetach();
        mAttached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AuthTv is a lazily created singleton. It is built here from the application context if
        // no instance exists yet, so the checkOffers call below has something to run on.
        if (AuthTv.getInstance() == null) AuthTv.init(getActivity().getApplicationContext());
        // The offers check is asynchronous. Each outcome ends by revealing the buttons panel that
        // onCreateView hid, so the user only ever sees the buttons after this returns.
        AuthTv.getInstance().checkOffers(new AuthTv.AuthTVCallback() {
            @Override
            public void onSuccess() {
                // The result can arrive after the fragment has detached. In that case nothing is
                // built and the buttons stay hidden.
                if (mAttached && getActivity() != null) {
                    mOffers = AuthTv.getInstance().getOffers();
                    Runnable runnable;
                    // There are three layouts. With offers, the zaltato button is wrapped in an
                    // offer block. Without offers but with isZaltato(), the button stays in the
                    // panel at index 1 with the same focus wiring. Otherwise the panel is simply
                    // revealed.
                    if (mOffers != null) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    // Only the first offer is used; its pack and chCount fill the
                                    // header of the block.
                                    final LoginOffers.Offer offer = mOffers.getOffer(0);

                                    OttApplication.getInstance().setDensity(true, getActivity().getResources());
                                    ViewGroup btnGroup = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_auth_btn_block, mButtonsPanel, false);
                                    ((TextView)btnGroup.findViewById(R.id.title)).setText(String.format(getString(R.string.login_btns_header), offer.pack, offer.chCount));

                                    // Move the zaltato button into the offer block and rewire focus around it
                                    View zaltato = mButtonsPanel.findViewById(R.id.zaltato);
                                    // A view can have only one parent, so the button must be
                                    // removed from the buttons panel before btnGroup can take it
                                    // at index 1.
                                    mButtonsPanel.removeView(zaltato);
                                    btnGroup.addView(zaltato, 1);
                                    // Focus goes to the offer only when the user has not already
                                    // picked a provider, for example through the zaltato argument
                                    // read in onViewCreated.
                                    if (id == 0) zaltato.requestFocus();
                                    // Pointing up-focus at itself makes the zaltato button a dead
                                    // end when moving up.
                                    zaltato.setNextFocusUpId(R.id.zaltato);

                                    // The D-pad chain is rebuilt around the moved button. If
                                    // zaltato's down-focus pointed at view X, then vk now points
                                    // down to X and X points up to vk. zaltato's down-focus is
                                    // read before it is overwritten with google, so this order
                                    // matters.
                                    mButtonsPanel.findViewById(R.id.google).setNextFocusUpId(R.id.zaltato);
                                    mButtonsPanel.findViewById(R.id.vk).setNextFocusDownId(zaltato.getNextFocusDownId());;
                                    mButtonsPanel.findViewById(zaltato.getNextFocusDownId()).setNextFocusUpId(R.id.vk);

                                    zaltato.setNextFocusDownId(R.id.google);

                                    // Index 0 puts the offer block above everything else already
                                    // in the panel.
                                    mButtonsPanel.addView(btnGroup, 0);

                                    mActionPanel.findViewById(R.id.progress).setVisibility(View.GONE);

                                    // Alpha is set to zero before the panel becomes visible, so it
                                    // fades in over 250 ms instead of flashing at full opacity.
                                    mButtonsPanel.setAlpha(0);
                                    mButtonsPanel.setVisibility(View.VISIBLE);
                                    mButtonsPanel.animate().alpha(1).setDuration(250).start();

                                }
                            }
                        };
                    } else {
                        if (AuthTv.getInstance().isZaltato()) {
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Same focus wiring as the offer branch, but the button stays
                                    // directly in the buttons panel.
                                    View zaltato = mButtonsPanel.findViewById(R.id.zaltato);

                                    mButtonsPanel.findViewById(R.id.google).setNextFocusUpId(R.id.zaltato);
                                    mButtonsPanel.findViewById(R.id.vk).setNextFocusDownId(zaltato.getNextFocusDownId());;
                                    // This reads zaltato's old down-focus target before the next
                                    // line overwrites it, the same ordering the offer branch
                                    // needs.
                                    mButtonsPanel.findViewById(zaltato.getNextFocusDownId()).setNextFocusUpId(R.id.vk);

                                    zaltato.setNextFocusDownId(R.id.google);
                                    zaltato.setNextFocusUpId(R.id.zaltato);

                                    // Removing and re-adding the button moves it to index 1 of the
                                    // panel it already belongs to.
                                    mButtonsPanel.removeView(zaltato);
                                    mButtonsPanel.addView(zaltato, 1);
                                    if (id == 0) zaltato.requestFocus();

                                    mActionPanel.findViewById(R.id.progress).setVisibility(View.GONE);

                                    mButtonsPanel.setAlpha(0);
                                    mButtonsPanel.setVisibility(View.VISIBLE);
                                    mButtonsPanel.animate().alpha(1).setDuration(250).start();
                                }
                            };
                        } else {

                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    mActionPanel.findViewById(R.id.progress).setVisibility(View.GONE);

                                    mButtonsPanel.setAlpha(0);
                                    mButtonsPanel.setVisibility(View.VISIBLE);
                                    mButtonsPanel.animate().alpha(1).setDuration(250).start();
                                }
                            };
                        }
                    }

                    // The callback thread is not assumed to be the UI thread, so all view changes
                    // are posted through runOnUiThread.
                    getActivity().runOnUiThread(runnable);
                }
            }

            @Override
            public void onError(final String message) {
                // A failed offers check still reveals the buttons so the user can sign in.
                // showError then also runs back(), which resets the progress and content
                // animations.
                Log.e(getClass().getName(), "checkOffers err " + message);
                if (mAttached && getActivity() != null) {

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mActionPanel.findViewById(R.id.progress).setVisibility(View.GONE);

                            mButtonsPanel.setAlpha(0);
                            mButtonsPanel.setVisibility(View.VISIBLE);
                            mButtonsPanel.animate().alpha(1).setDuration(250).start();
                            showError(message);
                        }
                    };

                    getActivity().runOnUiThread(runnable);

                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener sits on the activity's content view, which outlives this fragment's view.
        // Without this removal, layout passes would keep calling onGlobalLayout after the
        // fragment's views are gone.
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        mRootView = null;
        mRootWindow = null;
    }

    /**
     * Set from AuthTv when the offers check succeeds; null when there are no offers.
     */
    private LoginOffers mOffers;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // android.R.id.content is the activity's content frame. Its visible frame shrinks when the
        // soft keyboard opens, which is what onGlobalLayout reacts to.
        mRootWindow = getActivity().getWindow();
        mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        OttApplication.getInstance().setDensity(true, getResources());

        final View view = inflater.inflate(R.layout.fragment_auth, container, false);

        // Any touch-down dismisses a visible error panel by sliding it down by its own height and
        // hiding it at the end. The listener returns true for every event, so touches never reach
        // whatever lies behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && mErrorPanel.getVisibility() == View.VISIBLE
                        && getView() != null
                        && !mErrorPanelAnimate)
                {
                    mErrorPanelAnimate = true;
                    mErrorPanel.animate()
                            .translationY(mErrorPanel.getHeight())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mErrorPanelAnimate = false;
                                    mErrorPanel.setVisibility(View.INVISIBLE);
                                }
                            }).start();
                }
                return true;
            }
        });

        // The vignette belongs to the activity layout, not to this fragment's view. close() fades
        // it out and hands it back to MainActivity.
        mVignette = getActivity().findViewById(R.id.vignette);
        mMain = view.findViewById(R.id.main);

        mActionPanel = (ViewGroup)view.findViewById(R.id.actionPanel);
        mContentPanel = (ViewGroup)view.findViewById(R.id.contentPanel);
        mContentHolder = (ViewGroup)view.findViewById(R.id.contentHolder);
        mButtonsPanel = (ViewGroup)view.findViewById(R.id.buttonsPanel);
        mZaltatoPanel = (ViewGroup)view.findViewById(R.id.zaltatoPanel);
        mErrorPanel = (ViewGroup)view.findViewById(R.id.errorLayout);

        mProgressImg = (ImageView)view.findViewById(R.id.progressImg);
        mProgressText = (TextView)view.findViewById(R.id.progressText);
        mActionImg = (ImageView)view.findViewById(R.id.actionImg);
        mContentImgReplacer = (ImageView)view.findViewById(R.id.contentImg);
        mContentImage = (ImageView)view.findViewById(R.id.contentImage);
        mContentText = ((TextView)view.findViewById(R.id.contentTitle));

        // onDown must return true or the detector stops tracking the gesture and never confirms a
        // single tap. A confirmed tap on the content panel closes the screen, but only while no
        // provider is selected.
        final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (id == 0) close();
                return true;
            }
        });

        mContentPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }});

        // The main view starts transparent and fades in from onViewCreated.
        mMain.setAlpha(0);

        // The sizes come from the container's current size, so it must already be laid out.
        // Example: a container 1920 wide gives a content panel of 1152 and an action panel of 768.
        Point mSize = new Point();
        mSize.x = container.getWidth();
        mSize.y = container.getHeight();

        int contentW = (int)((double)mSize.x * 0.6);

        mContentPanel.getLayoutParams().width = contentW;
        mActionPanel.getLayoutParams().width = mSize.x - contentW;

        // Both panels start off screen: content at -1152, fully left, and actions at 1920, past
        // the right edge. onViewCreated slides them to 0 and 1152.
        mContentPanel.setX(-contentW);
        mActionPanel.setX(mSize.x);

        view.findViewById(R.id.google).setOnClickListener(this);
        view.findViewById(R.id.facebook).setOnClickListener(this);
        view.findViewById(R.id.vk).setOnClickListener(this);
        view.findViewById(R.id.zaltato).setOnClickListener(this);
        view.findViewById(R.id.live).setOnClickListener(this);

        // Measuring with unspecified specs gives the panel's natural height before layout, so it
        // can be parked just below its resting place, ready to slide up.
        mErrorPanel.measure(0, 0);
        mErrorPanel.setY(mErrorPanel.getMeasuredHeight());

        // Stays hidden until a checkOffers callback reveals it.
        mButtonsPanel.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // A true "zaltato" argument opens the zaltato form straight away. The progress is hidden,
        // the buttons panel is parked off screen to the left and transparent, the form is shown at
        // x 0, and the login button is wired. Otherwise Google gets the initial focus.
        if (getArguments() != null && getArguments().getBoolean("zaltato")) {
            id = R.id.zaltato;
            mActionPanel.findViewById(R.id.progress).setVisibility(View.GONE);
            prepareZaltato();
            mButtonsPanel.setX(-mActionPanel.getLayoutParams().width);
            mButtonsPanel.setAlpha(0);
            mZaltatoPanel.setX(0);
            mZaltatoPanel.setAlpha(1);
            mZaltatoPanel.findViewById(R.id.input_login).requestFocus();
            mZaltatoPanel.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLogIn();
                }
            });
        } else  view.findViewById(R.id.google).requestFocus();
        // These entry animations mirror the off-screen positions set in onCreateView.
        mMain.animate().alpha(1).start();
        mVignette.animate().alpha(1).start();
        mContentPanel.animate().translationX(0).start();
        mActionPanel.animate().translationX(mContentPanel.getLayoutParams().width).start();
    }

    /**
     * Any key press first dismisses a visible error panel, the same way a touch does, and then
     * handles the key.
     */
    @Override
    public boolean KeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (mErrorPanel.getVisibility() == View.VISIBLE
                && getView() != null
                && !mErrorPanelAnimate)
        {
            mErrorPanelAnimate = true;
            mErrorPanel.animate()
                    .translationY(mErrorPanel.getHeight())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mErrorPanelAnimate = false;
                            mErrorPanel.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        }

        // D-pad left with no provider selected is consumed here without reaching the superclass,
        // leaving result true. With a selection it falls through to the default case.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (id == 0) break;
            }
            default: result = super.KeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Back and D-pad left are always consumed. With nothing selected they close the screen;
     * otherwise back() undoes the current step.
     */
    @Override
    public boolean KeyUp(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (id == 0) close();
                else back();
                result = true;
                break;
            }
            default: result = super.KeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * The vignette fades over 250 ms while both panels slide away and the main view fades out.
     * Only after that fade is the fragment removed through a transaction.
     */
    private void close(){
        mVignette.animate().setDuration(250).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                // End actions can run after the fragment has detached, hence these checks before
                // touching the activity.
                if (mVignette != null) mVignette.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).uiLayout.setUseVignette(true);
                }
            }
        }).start();
        mContentPanel.animate().translationX(-mContentPanel.getWidth()).start();
        mActionPanel.animate().translationX(mMain.getWidth()).start();
        mMain.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).hideSystemUi(true);
                    getActivity().getFragmentManager().beginTransaction().remove(LoginFragment.this).commit();
                }
            }
        }).start();
    }

    /**
     * Clicks count only while no provider is selected, so only one login can be in flight. id
     * stays set until back() resets it.
     */
    @Override
    public void onClick(View view) {
        if (id == 0) {
            id = view.getId();

            // Social providers go straight to the slide-out and delayed login. "live" just closes
            // the screen, and zaltato switches to its form.
            if (id != R.id.zaltato && id != R.id.live) startLogIn();
            else {
                if (id == R.id.live) close();
                else {
                    // Snapshot the current content so it can slide out while the zaltato form slides in
                    mContentPanel.setDrawingCacheEnabled(true);
                    mContentPanel.buildDrawingCache(true);
                    mContentImgReplacer.setImageBitmap(Bitmap.createBitmap(mContentPanel.getDrawingCache()));
                    mContentPanel.setDrawingCacheEnabled(false);
                    prepareZaltato();
                    // The snapshot sits at 0 and slides left while the real content holder enters
                    // from the right edge with the button's text as title. The buttons slide out
                    // and the form slides in, all over 300 ms.
                    mContentImgReplacer.setX(0);
                    mContentImgReplacer.setAlpha(1);
                    mContentHolder.setAlpha(0);
                    mContentHolder.setX(mContentPanel.getWidth());
                    mContentText.setText(((AuthButton) view).getText());
                    mContentImage.setImageResource(R.drawable.zaltato_box);
                    mZaltatoPanel.setX(mContentPanel.getWidth());
                    mContentImgReplacer.animate().alpha(0).translationX(-mContentPanel.getWidth()).setDuration(300).start();
                    mContentHolder.animate().alpha(1).translationX(0).setDuration(300).start();
                    mButtonsPanel.animate().alpha(0).translationX(-mActionPanel.getWidth()).setDuration(300).start();
                    // Focus and the login button's listener are set only once the form has
                    // finished sliding in.
                    mZaltatoPanel.animate().alpha(1).translationX(0).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mZaltatoPanel.findViewById(R.id.input_login).requestFocus();
                            mZaltatoPanel.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startLogIn();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Wires the keyboard actions of the zaltato fields. It runs both when the form is opened by a
     * click and when it is opened from the fragment's arguments.
     */
    private void prepareZaltato() {
        OttApplication.getInstance().getPreference();

        final EditText login = (EditText) mZaltatoPanel.findViewById(R.id.input_login);

        final EditText pass = (EditText) mZaltatoPanel.findViewById(R.id.input_password);

        // On editor action id 5 the login field hides the keyboard and moves focus to the
        // password. Any other action returns false and gets the default handling.
        login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                    pass.requestFocus();
                }

                return handled;
            }
        });


        // The same action id on the password field hides the keyboard and starts the login.
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                    startLogIn();
                }

                return handled;
            }
        });
    }

    /**
     * The credentials are read when the delayed login fires, so edits made during the slide-out
     * are included. Success and error are handled only while id is still zaltato; a cancel always
     * goes back.
     */
    private void logInZaltato () {
        final String login = ((EditText)mZaltatoPanel.findViewById(R.id.input_login)).getText().toString(),
                password = ((EditText)mZaltatoPanel.findViewById(R.id.input_password)).getText().toString();

        ZaltatoMeSdk.LogInZaltato(getActivity(), WaitActivity.class, login, password, new ZaltatoMeCallback() {
            @Override
            public void onCancel(String err) {
                back();
            }

            @Override
            public void onSuccess(String message) {
                if (id == R.id.zaltato) {
                    // The login name is stored under "zaltato_login" only while the fragment is
                    // attached, and the key refresh follows either way.
                    if (getActivity() != null) OttApplication.getInstance().getPreference().edit().putString("zaltato_login", login).apply();
                    updateKey();
                }
            }

            @Override
            public void onError(String error) {
                if (id == R.id.zaltato) {
                    Log.e(getClass().getName(), "ERR " + error);
                    showError(error);
                }
            }
        });

    }

    /**
     * Both panels slide out and logIn() starts only when the content slide ends. waitAuth is set
     * at once, so a back() during the slide resets the screen instead of reopening the form.
     */
    private void startLogIn() {
        mActionPanel.animate().translationX(mMain.getWidth()).start();
        mContentPanel.animate().translationX(-mContentPanel.getWidth()).withEndAction(new Runnable() {
            @Override
            public void run() {
                logIn();
            }
        }).start();
        waitAuth = true;
    }

    private void back(){
        // This drops a pending one-second login dispatch, along with anything else posted to
        // mHandler.
        mHandler.removeCallbacksAndMessages(null);
        // The first branch leaves the zaltato form before any login was started, reversing the
        // click transition. Content enters from the left, buttons slide back, the form exits
        // right, and the selection clears.
        if (id == R.id.zaltato && !waitAuth) {
            // Detached so the hidden form's button can no longer start a login.
            mZaltatoPanel.findViewById(R.id.button_login).setOnClickListener(null);
            mActionPanel.findViewById(R.id.zaltato).requestFocus();
            mContentPanel.setDrawingCacheEnabled(true);
            mContentPanel.buildDrawingCache(true);
            mContentImgReplacer.setImageBitmap(Bitmap.createBitmap(mContentPanel.getDrawingCache()));
            mContentPanel.setDrawingCacheEnabled(false);
            mContentImgReplacer.setX(0);
            mContentImgReplacer.setAlpha(1);
            mContentHolder.setAlpha(0);
            mContentHolder.setX(-mContentHolder.getWidth());
            mContentText.setText(getString(R.string.login_title));
            mContentImage.setImageResource(R.drawable.account_app);
            mContentImgReplacer.animate().alpha(0).translationX(mContentPanel.getWidth()).start();
            mContentHolder.animate().alpha(1).translationX(0).setDuration(300).start();
            mButtonsPanel.animate().alpha(1).translationX(0).setDuration(300).start();
            mZaltatoPanel.animate().alpha(0).translationX(mActionPanel.getWidth()).setDuration(300).start();
            id = 0;
        } else {
            waitAuth = false;
            mProgressText.animate().alpha(0).start();
            // Cancels any view animation on the progress image, such as the rotation from
            // startRotateProgress.
            mProgressImg.clearAnimation();
            mContentHolder.setAlpha(0);
            mContentHolder.setX(-mContentHolder.getWidth());
            mContentText.setText(getString(R.string.login_title));
            mContentImage.setImageResource(R.drawable.account_app);
            mContentHolder.animate().alpha(1).translationX(0).setDuration(500).start();
            mProgressImg.animate().scaleY(0).scaleX(0).alpha(0).setDuration(300).start();
            mActionPanel.animate().translationX(mContentPanel.getWidth()).alpha(1).setDuration(500).start();
            if (id != R.id.zaltato) id = 0;
        }
    }

    /**
     * The pivot is taken from the image's current size, so it must be laid out first. Each turn
     * takes 500 ms, repeats without end, and begins after a 500 ms offset.
     */
    private void startRotateProgress(ImageView image){
        RotateAnimation animation = new RotateAnimation(0f, 360f, image.getWidth() / 2, image.getHeight() / 2);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setStartOffset(500);
        image.startAnimation(animation);
    }

    /**
     * Any earlier dispatch is cleared and a new one is posted for one second later. It picks the
     * provider from id and logs an analytics click for Facebook, Google and VK; zaltato logs none.
     * If the fragment has detached by then, nothing happens.
     */
    private void logIn(){
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (id == R.id.facebook) {
                        OttApplication.getInstance().sendEvent("login", "fb", "click");
                        logInFacebook();
                    } else if (id == R.id.google) {
                        OttApplication.getInstance().sendEvent("login", "g", "click");
                        logInGoogle();
                    } else if (id == R.id.vk) {
                        OttApplication.getInstance().sendEvent("login", "vk", "click");
                        logInVk();
                    } else if (id == R.id.zaltato) {
                        logInZaltato();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Created for each Facebook attempt and set back to null once the attempt resolves.
     * onActivityResult forwards Facebook results only while it is set.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Replaced on every Google attempt, with the previous client disconnected first.
     */
    private GoogleApiClient mGoogleApiClient;

    private static final String ID_FACEBOOK = "YOUR_FACEBOOK_APP_ID";
    // VK application id
    private static final int ID_VK = 0;

    /**
     * Results are routed by the current selection. Google also needs the request code to match
     * R.id.google, the code logInGoogle starts with. A result that matches no branch shows a toast
     * and resets the screen.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (id == R.id.google && requestCode == R.id.google) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    // The server auth code from the account is exchanged through ZaltatoMeSdk.
                    // Success continues in updateKey(), and errors show only while Google is still
                    // the selection.
                    ZaltatoMeSdk.LogInGoogle(getActivity(), WaitActivity.class, acct.getServerAuthCode(), new ZaltatoMeCallback() {
                        @Override
                        public void onCancel(String err) {

                        }

                        @Override
                        public void onSuccess(String message) {
                            updateKey();
                        }

                        @Override
                        public void onError(String error) {
                            if (id == R.id.google) showError(error);
                        }
                    }, true);

                    // Connecting fires the onConnected callback from logInGoogle, which signs out
                    // of Google and disconnects once the account has been handed over.
                    mGoogleApiClient.connect();
                } else {
                    back();
                    showError("Auth success, bun account is null");
                }
            } else {
                // A failed result resets the screen. An error is shown only when the status
                // carries a message.
                back();
                if (result != null && result.getStatus().getStatusMessage() != null)
                    showError("Auth error: " + result.getStatus().getStatusMessage());
            }
        } else if (id == R.id.facebook && facebookCallbackManager != null) {
            // If the Facebook SDK is not initialized, it is initialized first and the result is
            // forwarded from the callback. Either way the callback registered in logInFacebook
            // handles the result before logOut clears the Facebook session.
            if (!FacebookSdk.isInitialized()) {
                if (getActivity() != null) {
                    FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), new FacebookSdk.InitializeCallback() {
                        @Override
                        public void onInitialized() {
                            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                            LoginManager.getInstance().logOut();
                        }
                    });
                }
            } else {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                LoginManager.getInstance().logOut();
            }
        } else if (id == R.id.vk && VKSdk.isCustomInitialize()) {
            VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    // A token without an email is rejected: the screen resets and a fixed error
                    // message is shown.
                    if (res.email == null) {
                        back();
                        showError("Необходимо разрешить поредачу e-mail!");
                    } else {
                        // The access token goes to ZaltatoMeSdk together with ID_VK converted to a
                        // string.
                        ZaltatoMeSdk.LogInVk(getActivity(), WaitActivity.class, res.accessToken, String.valueOf(ID_VK), new ZaltatoMeCallback() {
                            @Override
                            public void onCancel(String err) {

                            }

                            @Override
                            public void onSuccess(String message) {
                                updateKey();
                            }

                            @Override
                            public void onError(String error) {
                                if (id == R.id.vk) showError(error);
                            }
                        }, true);
                    }
                }

                @Override
                public void onError(VKError error) {
                    // The error text joins the VK message and reason when a message exists, and
                    // falls back to a fixed text otherwise.
                    back();
                    if (error != null && error.errorMessage != null)
                        showError("Auth error: " + error.errorMessage + " " + error.errorReason);
                    else showError("Auth error: VK  is null error message");
                }
            });
        } else {
            if (getActivity() != null) Toast.makeText(getActivity(), "UnknownResult", Toast.LENGTH_SHORT).show();
            back();
        }
    }

    /**
     * Runs after a provider login succeeds. AuthTv refreshes the key, Data is reinitialised with
     * it, and MainActivity.startLogin takes over. Nothing happens once the selection has been
     * cleared or the fragment has detached.
     */
    private void updateKey() {
        if (AuthTv.getInstance() == null)
            AuthTv.init(getActivity().getApplicationContext());

        if (id != 0 && getActivity() != null) {
            AuthTv.getInstance().updateKey(getActivity().getApplicationContext(), new AuthTv.UpdateKeyCallback() {
                @Override
                public void onSuccess() {
                    // The fragment may have detached while the key was being refreshed, so the
                    // activity is fetched again here.
                    final Context context = getActivity();
                    if (context != null) {
                        if (AuthTv.getInstance() == null)
                            AuthTv.init(context.getApplicationContext());

                        Data.getInstance().ReInit(AuthTv.getInstance().getKey(), new Data.InitCallback() {
                            @Override
                            public void Ok() {
                                if (getActivity() != null) ((MainActivity) getActivity()).startLogin();
                            }

                            @Override
                            public void Error(String error) {
                                showError(error);
                            }
                        });
                    }
                }

                @Override
                public void onError(String result) {
                    showError("Error updateKey " + result);
                }
            });
        }
    }

    /**
     * Puts the message in the error panel and slides the panel up from the bottom edge if it is
     * not showing yet; a repeated error only replaces the text. It always calls back() to restore
     * the screen. Calls from other threads are posted to mHandler, and the message is dropped if
     * the view no longer exists.
     */
    private void showError(final String message) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    ((TextView) mErrorPanel.findViewById(R.id.errorText)).setText(message);
                    if (mErrorPanel.getVisibility() != View.VISIBLE) {
                        mErrorPanel.setY(getView().getHeight());
                        mErrorPanel.setVisibility(View.VISIBLE);
                        mErrorPanel.animate().translationY(0).start();
                    }
                    back();
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else mHandler.post(run);

    }

    private void logInGoogle(){
        // Requests the email and a server auth code. The code is what onActivityResult passes on
        // to ZaltatoMeSdk.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
                .build();

        // Only one Google client is kept; the previous one is disconnected before it is replaced.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // Signing out and then disconnecting happens only after onActivityResult
                        // calls connect(), so it clears the Google session once the login result
                        // has been handed over.
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(@NonNull Status status) {
                                        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
                                    }
                                });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.e(getClass().getName(), "CONN S");
                    }
                })
                .build();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // R.id.google doubles as the request code, which onActivityResult checks before reading
        // the result.
        startActivityForResult(signInIntent, R.id.google);
    }

    /**
     * Initializes the Facebook SDK with ID_FACEBOOK, creates a fresh callback manager, registers
     * the result callback, and then launches the login. The result arrives through
     * onActivityResult.
     */
    private void logInFacebook() {
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        FacebookSdk.setApplicationId(ID_FACEBOOK);

        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();

                if (accessToken != null) {
                    // The manager is cleared once a token arrives, so onActivityResult stops
                    // forwarding further Facebook results for this attempt.
                    facebookCallbackManager = null;
                    ZaltatoMeSdk.LogInFacebook(getActivity(), WaitActivity.class, accessToken.getToken(), new ZaltatoMeCallback() {
                        @Override
                        public void onCancel(String err) {

                        }

                        @Override
                        public void onSuccess(String message) {
                            updateKey();
                        }

                        @Override
                        public void onError(String error) {
                            if (id == R.id.facebook) {
                                showError(error);
                            }
                        }
                    }, true);
                }
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login only shows a toast.
                if (getActivity() != null) Toast.makeText(getActivity(), "Facebook cancel", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(getClass().getName(), "FB " + exception.getMessage());
                // If a token already exists, the manager is cleared and the Facebook session
                // logged out before the screen resets.
                if (AccessToken.getCurrentAccessToken() != null) {
                    facebookCallbackManager = null;
                    LoginManager.getInstance().logOut();
                }
                back();
                showError("Auth error: " + exception.getMessage());
            }
        });

        // Asks only for the public profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void logInVk(){
        // VK is initialized with ID_VK just before login. That initialization is what lets
        // onActivityResult accept VK results.
        VKSdk.customInitialize(getActivity().getApplicationContext(), ID_VK, null);
        VKSdk.login(this, "email,user");
    }

    // Keeps the zaltato panel visible above the soft keyboard
    @Override
    public void onGlobalLayout() {
        // r is the part of the window that is actually visible. When its bottom is above the
        // form's bottom, the keyboard is covering the form and the form is moved up. Animations
        // start only when the position differs, so repeated layout passes do not restart them.
        if (getActivity() != null) {
            Rect r = new Rect();
            mZaltatoPanel.getWindowVisibleDisplayFrame(r);
            if (r.bottom < mZaltatoPanel.getBottom()) {
                int height = r.height();
                // The form is taller than the visible area. Example: visible height 400 and form
                // height 600 give i = -200. If the focused field's parent sits at y 120, h is
                // -120, which is greater, so the form moves up only 120 and the field's row stays
                // on screen.
                if (height < mZaltatoPanel.getHeight()) {
                    View v = getActivity().getCurrentFocus();
                    float i = height - mZaltatoPanel.getHeight();

                    if (v != null) {
                        float h = -((View) v.getParent()).getY();

                        if (h > i) {
                            i = h;
                        }
                    }

                    if (mZaltatoPanel.getY() != i) mZaltatoPanel.animate().y(i).start();
                } else {
                    // The form fits in the visible area, so its bottom is aligned with it.
                    // Example: visible height 700 and form height 500 put the form at y 200.
                    int y = r.height() - mZaltatoPanel.getHeight();
                    if (mZaltatoPanel.getY() != y) mZaltatoPanel.animate().y(y).start();
                }
            } else if (mZaltatoPanel.getTranslationY() != 0) mZaltatoPanel.animate().translationY(0).start();
        }
    }
}
