/*
 * Provides a login screen with email/password, network-address recognition, Google, Facebook and
 * password-reset paths, each ending in a ZaltatoMeSdk call whose callback leads to success,
 * showError or cancel. onCreate wires the views and starts checkIpEnter, which asks the SDK about
 * the current address and reveals a one-tap panel when a user comes back in the JSON. Clicks and
 * keyboard actions funnel into onClick. Google and Facebook hand their results back through
 * onActivityResult before the SDK call is made. A focus listener on every focusable view scrolls
 * the focused one towards the middle of the ScrollView with a reusable 200 ms animator.
 */
package me.zaltato.android.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DeviceLoginManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;
import me.zaltato.android.views.ButtonImg;
import me.zaltato.android.views.CabinetAvatar;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.R;
import tv.zaltato.android.v2.utils.V2Helper;
import tv.zaltato.android.view.CustomTextInputLayout;

/**
 * The activity is its own editor-action, click and focus listener, so both fields, all buttons and
 * every focusable view under the scroll view share the three handlers below.
 */
public class LoginActivity extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Matched first in onActivityResult to route the Google chooser result; anything else falls
     * through to the Facebook request-code check.
     */
    private static final int GOOGLE_REQUEST_CODE = 8778;
    private EditText mLogin;
    private EditText mPassword;
    /**
     * These flags record the last known emptiness so setZaltatoButtonState runs only when a field
     * switches between empty and non-empty, not on every keystroke; both start true to match the
     * empty fields at creation.
     */
    private boolean mLoginEmpty = true;
    private boolean mPasswordEmpty = true;
    private CustomTextInputLayout mLoginLayout;
    private CustomTextInputLayout mPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.me_activity_login);

        // The panel is hidden before the asynchronous check, and only a successful checkIpEnter
        // callback can show it later.
        showIpEnter(false);
        checkIpEnter();

        mLoginLayout = findViewById(R.id.input_login_layout);
        mPasswordLayout = findViewById(R.id.input_password_layout);
        mPasswordLayout.setPasswordVisibilityToggleEnabledCustom(true);
        mScrollView = findViewById(R.id.scrollView);
        // mScrollView must be assigned before this walk, because focus changes call tryScroll,
        // which reads it.
        setFocusListener(mScrollView);

        // Taps on the root background close the screen; child views that have their own click
        // listeners consume their taps, so those never reach here.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button vGoogle = findViewById(R.id.google);
        // The layout text of the button is passed as the argument of the log_in_via format string.
        vGoogle.setText(getString(R.string.log_in_via, vGoogle.getText().toString()));
        vGoogle.setOnClickListener(this);

        Button vFB = findViewById(R.id.fb);
        vFB.setText(getString(R.string.log_in_via, vFB.getText().toString()));
        vFB.setOnClickListener(this);

        findViewById(R.id.button_password_save).setOnClickListener(this);

        findViewById(R.id.ip_enter_button).setOnClickListener(this);

        findViewById(R.id.button_password_lost).setOnClickListener(this);

        mLogin = findViewById(R.id.input_login);
        mPassword = findViewById(R.id.input_password);
        mLogin.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mLogin.setOnEditorActionListener(this);
        // Any edit clears the error shown under the login field, and the button state is
        // recomputed only on empty/non-empty transitions.
        mLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mLoginLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && mLoginEmpty) {
                    mLoginEmpty = false;
                    setZaltatoButtonState();
                } else if (s.length() == 0 && !mLoginEmpty) {
                    mLoginEmpty = true;
                    setZaltatoButtonState();
                }
            }
        });

        // Masks the typed characters; the visibility toggle enabled above lets the user reveal
        // them.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && mPasswordEmpty) {
                    mPasswordEmpty = false;
                    setZaltatoButtonState();
                } else if (s.length() == 0 && !mPasswordEmpty) {
                    mPasswordEmpty = true;
                    setZaltatoButtonState();
                }
            }
        });

        mPassword.setOnEditorActionListener(this);
        // With both flags still true this disables the save button until both fields hold text.
        setZaltatoButtonState();

        mLoginLayout.setIcons(R.drawable.person, R.drawable.person);
        mPasswordLayout.setIcons(R.drawable.ic_lock_white_24px, R.drawable.ic_lock_white_24px);
    }

    /**
     * Depth-first walk over the tree as it stands at call time, registering the activity as focus
     * listener on each focusable view so that focusing it triggers tryScroll.
     */
    private void setFocusListener(View view) {
        if (view.isFocusable()) {
            view.setOnFocusChangeListener(this);
        }

        if (view instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup)view).getChildCount(); i++) {
                setFocusListener(((ViewGroup)view).getChildAt(i));
            }
        }
    }

    /**
     * The JSON is expected to hold "ip" and a "user" object with "user_real_name", "user_id" and
     * "user_name"; a missing key throws JSONException, which keeps the panel hidden, just as
     * cancel and error do.
     */
    private void checkIpEnter() {
        ZaltatoMeSdk.getInstance(this).getIpInfo(new ZaltatoMeCallbackSimple() {

            @Override
            public void onCancel(String message) {
                showIpEnter(false);
            }

            @Override
            public void onSuccess(final String value) {
                Log.e(getClass().getName(), "IP " + value);
                try {
                    JSONObject o = new JSONObject(value);
                    String t_ip = o.getString("ip");
                    JSONObject user = o.getJSONObject("user");
                    JSONObject name = user.getJSONObject("user_real_name");

                    // With first_name present, the non-null middle and last names are appended
                    // with single spaces, so first "Ann", middle null and last "Lee" give "Ann
                    // Lee"; with first_name null the account's user_name is shown instead.
                    String t_name;
                    if (!name.isNull("first_name")) {
                        t_name = name.getString("first_name") +
                                (name.isNull("middle_name") ? "" : " " + name.getString("middle_name")) +
                                (name.isNull("last_name") ? "" : " " + name.getString("last_name"));
                    } else {
                        t_name = user.getString("user_name");

                    }

                    // The avatar address is formed by appending user_id as a query parameter.
                    String avatar = "https://api.provider.example/avatar.php?user_id=" + user.getString("user_id");

                    // Final copies let the anonymous Runnable capture the parsed values; the
                    // callback may arrive off the main thread, so the views are touched only
                    // inside runOnUiThread.
                    final String displayName = t_name;
                    final String ip = t_ip;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.ip_enter_name)).setText(displayName);
                            ((TextView) findViewById(R.id.ip_enter_ip)).setText(ip);
                            Picasso.get().load(avatar).into((CabinetAvatar) findViewById(R.id.userImage));

                            showIpEnter(true);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    showIpEnter(false);
                }
            }

            @Override
            public void onError(String value) {
                showIpEnter(false);
            }
        });
    }

    /**
     * Callable from any thread: the work is posted to the UI thread, and isFinishing is checked
     * again there because the activity may finish between posting and running.
     */
    private void showIpEnter(final boolean value) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isFinishing()) {
                    return;
                }
                View vLayout = findViewById(R.id.ipEnterLayout);
                // The lookup is null-checked, so a layout without this panel is left unchanged.
                if (vLayout != null) {
                    vLayout.setVisibility(value ? View.VISIBLE : View.GONE);
                    // Posting the focus request lets it run after the visibility change has been
                    // laid out; gaining focus also fires onFocusChange and so tryScroll.
                    vLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.ip_enter_button).requestFocus();
                        }
                    });
                }
            }
        });
    }

    /**
     * The save button is enabled only when both fields are non-empty.
     */
    private void setZaltatoButtonState() {
        findViewById(R.id.button_password_save).setEnabled(!mLoginEmpty && !mPasswordEmpty);
    }

    /**
     * With nothing focused, the decor root view supplies the window token that
     * hideSoftInputFromWindow needs.
     */
    private void closeIme() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            View focusView = getCurrentFocus() == null ? getWindow().getDecorView().getRootView() : getCurrentFocus();
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * actionId is not inspected, so every editor action on these fields is handled the same way;
     * true consumes the action, and any other view returns false for default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int id = v.getId();
        if (id == R.id.input_login) {
            if (v.getText().length() > 0) {
                mPassword.requestFocus();
            } else {
                mLoginLayout.setError(getString(R.string.login_error_name));
            }
            return true;
        }
        if (id == R.id.input_password) {
            if (v.getText().length() > 0) {
                // The password field itself is passed in, and onClick matches input_password in
                // the same branch as the save button.
                onClick(v);
            } else {
                mPasswordLayout.setError(getString(R.string.login_error_name));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        // The keyboard is hidden on every click before any branch runs.
        closeIme();

        if(v instanceof ButtonImg) {
            // Move focus back onto the clicked image button
            v.clearFocus();
            v.requestFocus();
        }
        int id = v.getId();
        if (id == R.id.ip_enter_button) {
            // The SDK receives MeWaitActivity as the screen class; the callbacks map to cancel, to
            // success (result and finish) and to showError, which moves itself to the main thread.
            ZaltatoMeSdk.LogInIp(this, MeWaitActivity.class, new ZaltatoMeCallback() {
                @Override
                public void onCancel(String message) {
                    cancel();
                }

                @Override
                public void onSuccess(String value) {
                    success(value);
                }

                @Override
                public void onError(String message) {
                    showError(message);
                }
            });
        } else if (id == R.id.google) {

            // Options ask for the email scope and a server auth code for the given client id;
            // after the chooser returns, that code is what onActivityResult sends to LogInGoogle.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(Scopes.EMAIL))
                    .requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID")
                    .build();
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {

                            Auth.GoogleSignInApi.signOut(new GoogleApiClient.Builder(LoginActivity.this).build()).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(@NonNull Status status) {
                                            Log.e(getClass().getName(), "" + status.toString());
                                        }
                                    });
                            Log.e(getClass().getName(), "CONN S");
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            Log.e(getClass().getName(), "DiscCONN S");
                        }
                    })
                    .build();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // The chooser result comes back to onActivityResult under GOOGLE_REQUEST_CODE.
            startActivityForResult(signInIntent, GOOGLE_REQUEST_CODE);
        } else if (id == R.id.fb) {
            try {
                LoginManager m;
                // When the native app package is installed, the shared LoginManager is limited to
                // that app; otherwise a DeviceLoginManager with a redirect URI and device auth is
                // used. Any exception here is shown as a long toast with its message.
                if (isFacebookInstalled()) {
                    m = LoginManager.getInstance();
                    m.setLoginBehavior(LoginBehavior.KATANA_ONLY);
                } else {
                    m = new DeviceLoginManager();
                    ((DeviceLoginManager)m).setDeviceRedirectUri(Uri.parse("https://auth.provider.example/callback"));
                    m.setLoginBehavior(LoginBehavior.DEVICE_AUTH);
                }
                m.logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.button_password_lost) {
            String mail = mLogin.getText().toString();
            if (mail.length() == 0) {
                mLoginLayout.setError(getString(R.string.login_lost_error_mail));
                mLogin.requestFocus();
                // Each rejection keeps the button enabled so the user can correct the address and
                // try again.
                v.setEnabled(true);
                return;
            }

            String[] split = mail.split("@");
            if (split.length != 2) {
                mLoginLayout.setError(getString(R.string.login_lost_error_mail));
                mLogin.requestFocus();
                v.setEnabled(true);
                return;
            } else if (split[0].length() == 0) {
                mLoginLayout.setError(getString(R.string.login_lost_error_mail));
                mLogin.requestFocus();
                v.setEnabled(true);
                return;
            }
            String[] sl = split[1].split("\\.");
            if (sl.length < 2) {
                mLoginLayout.setError(getString(R.string.login_lost_error_mail));
                mLogin.requestFocus();
                v.setEnabled(true);
                return;
            }

            // The button stays disabled while the request is in flight; both callbacks re-enable
            // it on the UI thread.
            v.setEnabled(false);
            ZaltatoMeSdk.getInstance(this).sendPasswordRestoring(mail, new ZaltatoMeCallbackSimple() {
                @Override
                public void onSuccess(String value) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, R.string.login_lost_send, Toast.LENGTH_LONG).show();
                            // The confirmation shows both as a toast and as info text under the
                            // login field.
                            mLoginLayout.setInfo(getString(R.string.login_lost_send));
                            v.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onError(final ZaltatoMeCallback2.ZaltatoMeCallbackError error) {
                    // SDK error code 1102 maps to a localized string; any other code shows the
                    // error text returned in the callback.
                    final String message = error.code == 1102 ? getString(R.string.login_lost_error_1102) : error.error;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                            mLoginLayout.setError(message);
                        }
                    });
                }
            });
        } else if (id == R.id.button_password_save || id == R.id.input_password) {
            // Both fields are checked independently so both errors can show at once. From the
            // password editor action the login may still be empty, which this catches before the
            // SDK call.
            boolean ok = true;
            if (mLogin.getText().length() == 0) {
                mLoginLayout.setError(getString(R.string.login_error_name));
                ok = false;
            }
            if (mPassword.getText().length() == 0) {
                mPasswordLayout.setError(getString(R.string.login_error_name));
                ok = false;
            }
            if (!ok) {
                return;
            }

            ZaltatoMeSdk.LogInZaltato(this, MeWaitActivity.class, mLogin.getText().toString(), mPassword.getText().toString(), new ZaltatoMeCallback() {
                @Override
                public void onCancel(String message) {
                    cancel();
                }

                @Override
                public void onSuccess(String value) {
                    success(value);
                }

                @Override
                public void onError(String message) {
                    showError(message);

                }
            });
        }
    }

    /**
     * A NameNotFoundException from the lookup means the package is absent, so the method returns
     * false.
     */
    private boolean isFacebookInstalled() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return false;
    }

    /**
     * Callbacks may arrive off the main thread, so the call reposts itself to the UI thread and
     * returns; only the main-thread pass builds the Snackbar.
     */
    private void showError(final String message) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(message);
                }
            });
            return;
        }

        final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();

        // Background uses the theme accent from fetchAccentColor and text uses me_color_text.
        sbView.setBackgroundColor(fetchAccentColor());
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.me_color_text));

        // From API 21 the alert icon is added left of the text with 16 dp padding, converted with
        // the display density, so a density of 2.0 gives 32 px.
        if (Build.VERSION.SDK_INT >= 21) {
            textView.setCompoundDrawablesWithIntrinsicBounds(V2Helper.Companion.getDrawable(getApplicationContext(), R.drawable.ic_alert), null, null, null);
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        }
        snackbar.show();
    }

    /**
     * Reads colorAccent from the styled attributes, falling back to 0 when unresolved; recycle
     * returns the TypedArray to its pool, so it must not be used after that.
     */
    private int fetchAccentColor() {
        TypedValue typedValue = new TypedValue();

        TypedArray a = obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    /**
     * Cancellations leave the screen as it is.
     */
    private void cancel() {
    }

    /**
     * Google results are matched by GOOGLE_REQUEST_CODE, Facebook results by the SDK's
     * request-code check. Any exception becomes a snackbar, and super is called afterwards in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == GOOGLE_REQUEST_CODE) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A failed result is shown only when its status carries a message; otherwise
                // nothing is displayed.
                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        ZaltatoMeSdk.LogInGoogle(this, MeWaitActivity.class, acct.getServerAuthCode(), new ZaltatoMeCallback() {
                            @Override
                            public void onCancel(String message) {
                                cancel();
                            }

                            @Override
                            public void onSuccess(String value) {
                                success(value);
                            }

                            @Override
                            public void onError(String message) {
                                showError(message);
                            }
                        }, true);

                        // After the auth code is handed to the SDK, a separate client on the
                        // application context signs the Google account out once it connects, and
                        // then disconnects.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID")
                        .build();
                        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                                .build();

                        // Callbacks are registered before connect() so onConnected is not missed.
                        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(@Nullable Bundle bundle) {
                                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                                        new ResultCallback<Status>() {
                                            @Override
                                            public void onResult(@NonNull Status status) {
                                                mGoogleApiClient.disconnect();
                                            }
                                        });
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }
                        });
                        mGoogleApiClient.connect();
                    } else {
                        showError("Auth success, bun account is null");
                    }
                } else if (result != null && result.getStatus().getStatusMessage() != null) {
                    showError("Auth error: " + result.getStatus().getStatusMessage());
                }
            } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                // A fresh callback manager is registered on the shared LoginManager and given this
                // result; afterwards logOut clears the Facebook session.
                final CallbackManager callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only the access token string is sent to the SDK; a null token and a
                        // cancellation both leave the screen unchanged.
                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken != null) {
                            ZaltatoMeSdk.LogInFacebook(LoginActivity.this, MeWaitActivity.class, accessToken.getToken(), new ZaltatoMeCallback() {
                                @Override
                                public void onSuccess(String value) {
                                    success(value);
                                }

                                @Override
                                public void onError(String message) {
                                    showError(message);
                                }

                                @Override
                                public void onCancel(String message) {
                                }
                            }, true);

                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // On the first error the shared manager switches to device auth and
                        // retries without user_friends; an error in device-auth mode is shown in a
                        // snackbar.
                        if (LoginManager.getInstance().getLoginBehavior() != LoginBehavior.DEVICE_AUTH) {
                            LoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH);
                            LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
                        } else {
                            showError("FB Auth Error: " + error.getMessage());
                            error.printStackTrace();
                        }
                    }
                });
                callbackManager.onActivityResult(requestCode, resultCode, data);
                LoginManager.getInstance().logOut();
            }
        } catch (Exception e) {
            showError(e.getMessage());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The caller gets RESULT_OK with the SDK's value under "account_name", and the screen closes.
     */
    private void success(String value) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("account_name", value));
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus scrolls; losing focus does nothing.
        if (hasFocus) {
            tryScroll(v);
        }
    }

    /**
     * Adds getY of the view and each ancestor, stopping at the child of the ScrollView, which
     * gives the offset within the scroll content. A field at y 40 in a layout at y 300 inside the
     * content child at y 0 gives 340; a null view gives 0.
     */
    private float getViewY(View vView) {
        if (vView == null) {
            return 0;
        }
        float y = vView.getY();
        if (vView.getParent() == null) {
            return y;
        }
        if (vView.getParent() instanceof ScrollView) {
            return y;
        }
        if (vView.getParent() instanceof View) {
            return y + getViewY((View) vView.getParent());
        }
        return y;
    }

    private ScrollView mScrollView;
    /**
     * Created lazily on the first scroll and reused; only its value range and listener change per
     * run.
     */
    private ValueAnimator mRealSmoothScrollAnimation;
    private void tryScroll(View vView) {

        // Cancelling a running scroll fires its cancel listener, which jumps to the old target,
        // and then its end listener, which removes all listeners before a new run is set up.
        if (mRealSmoothScrollAnimation != null && mRealSmoothScrollAnimation.isRunning()) {
            mRealSmoothScrollAnimation.cancel();
        }

        float mMeY = getViewY(vView);

        if (mRealSmoothScrollAnimation == null) {
            mRealSmoothScrollAnimation = new ValueAnimator();
            mRealSmoothScrollAnimation.setDuration(200);
            mRealSmoothScrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is an Integer because setIntValues is used; each step is
                    // posted to the scroll view's queue.
                    final int scrollTo = (Integer) animation.getAnimatedValue();
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, scrollTo);
                        }
                    });
                }
            });
        }
        float height = mScrollView.getHeight();
        // Centres the view: its y minus half the scroll view height plus half its own height.
        // Example: y 900, scroll view height 600, view height 100 gives 900 - 300 + 50 = 650,
        // which the next checks clamp to the scrollable range.
        int targetY = ((int) (mMeY - (height / 2f))) + (vView.getHeight() / 2);
        if (targetY < 0) {
            targetY = 0;
        }
        // Largest scroll offset: content child height minus the inner height (view height minus
        // vertical padding), never below 0, and 0 with no child. Content 1500 in an unpadded 600
        // view gives 900, so the 650 above stays 650.
        int maxScrollY = mScrollView.getChildCount() > 0 ? Math.max(0, mScrollView.getChildAt(0).getHeight() - ((int) height - mScrollView.getPaddingTop() - mScrollView.getPaddingBottom())) : 0;
        if (targetY > maxScrollY) {
            targetY = maxScrollY;
        }
        // Moves of 20 px or less are skipped; current 640 and target 650 differ by 10, so no
        // animation starts.
        if (Math.abs(targetY - mScrollView.getScrollY()) > 20) {
            mRealSmoothScrollAnimation.setIntValues(mScrollView.getScrollY(), targetY);
            final int finalTargetScrollY = targetY;
            mRealSmoothScrollAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removing all listeners at the end keeps each run's listener from adding to
                    // the next run's.
                    if (mRealSmoothScrollAnimation != null) {
                        mRealSmoothScrollAnimation.removeAllListeners();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // An interrupted scroll jumps straight to the target this run was heading for.
                    if (mScrollView != null) {
                        mScrollView.scrollTo(0, finalTargetScrollY);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mRealSmoothScrollAnimation.start();
        }
    }
}
