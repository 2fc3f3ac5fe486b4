/*
 * Shows the signed-in user's profile as an editable form and sends each change to the server
 * through named cabinet methods. onCreate fetches the profile, and showCabinet builds the form
 * only once both the profile (mProfile) and the window attachment (mAttached) are present; until
 * then a placeholder view may appear. Phone and email changes are two-step flows that request a
 * code or confirmation and then submit it. Google and Facebook linking start external sign-in
 * screens whose results come back in onActivityResult, and the location button fills the city
 * through the fused location client and a geocoder. Long operations bracket themselves with
 * setWait(true/false), an overlay that blocks touches and pauses focus-driven scrolling, and
 * onStop sends the remaining edited fields in one batched call.
 */
package me.zaltato.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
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
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;
import me.zaltato.android.classes.ZaltatoMeMethod;
import me.zaltato.android.classes.ZaltatoMeProfile;
import me.zaltato.android.classes.ZaltatoMeProfileCallback;
import me.zaltato.android.classes.PhoneNumberFormatter;
import me.zaltato.android.views.ButtonSocialLink;
import me.zaltato.android.views.CabinetAvatar;
import me.zaltato.android.views.CheckboxButton;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.ui.views.BillingNetWorkView;
import tv.zaltato.android.view.CustomCheckBox;
import tv.zaltato.android.view.CustomTextInputLayout;

/**
 * Activity for the profile form. It also serves as the focus listener for every focusable view in
 * the scroll area, so focusing a field scrolls it toward the centre, and as the click handler for
 * the logout button.
 */
public class Cabinet extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Used twice: as the permission request code in getLocation and onRequestPermissionsResult,
     * and as a request code in onActivityResult that retries getLocation.
     */
    private static final int REQUEST_LOCATION = 2007;
    /**
     * ARGB colour passed to the Google link button through setColor.
     */
    private static final int COLOR_GOOGLE = 0xFFF44336;
    /**
     * ARGB colour passed to the Facebook link button through setColor.
     */
    private static final int COLOR_FB = 0xFF2A406E;
    /**
     * Request code for the Google sign-in intent. onActivityResult uses it to pick out the sign-in
     * result and send the server auth code to linkGoogleAccount.
     */
    private static final int GOOGLE_REQUEST_CODE = 8778;
    /**
     * Request code for the image chooser started from the avatar. Only a RESULT_OK with data
     * continues to changeAvatar.
     */
    private static final int IMAGE_REQUEST_CODE = 2006;
    /**
     * Id of the view that had focus when setWait(true) ran, so focus can go back to it when the
     * overlay closes; -1 means no overlay is tracked. tryScroll returns early while it is
     * positive. If nothing had focus at the time, it stays -1 and scrolling is not blocked.
     */
    private int mWaitId = -1;
    /**
     * Account name from the "account_name" extra. Most cabinet calls and profile refetches use it,
     * while the unique-name check and setMyCoordinates read the account name from Auth instead.
     */
    private String mAccountName;
    private EditText mEditFirstName;
    private EditText mEditLasttName;
    private EditText mEditMiddleName;
    private EditText mEditNickName;
    /**
     * Last profile copy received from the server. The form fields and buttons compare their
     * contents against it to decide what changed, saveName writes accepted values back into it,
     * and it is replaced whole after linking an account or uploading an avatar.
     */
    private ZaltatoMeProfile mProfile;
    private ScrollView mScrollView;
    /**
     * Created once on the first scroll and reused. Its values and listener are reset on each start
     * in tryScroll.
     */
    private ValueAnimator mRealSmoothScrollAnimation;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. Together with a non-null mProfile
     * it decides when showCabinet may run.
     */
    private boolean mAttached;
    /**
     * Enabled only while the phone field holds at least 12 digits that differ from mProfile.phone.
     * A click either requests an SMS or confirms a code, depending on whether the code field is
     * empty.
     */
    private CheckboxButton mButtonPhone;
    /**
     * Enabled only while the email field holds a syntactically valid address that differs from
     * mProfile.email. The filled icon marks an address that is already stored.
     */
    private CheckboxButton mButtonMail;

    /**
     * Display labels for gender, in index order. The index of the chosen label is both the value
     * stored in mProfile.gender_int and the code sent by setMyGenderCode1, so the order of the two
     * strings must not change.
     */
    private String[] genders;

    /**
     * Debounce handler used only for mUserCheck. That is why afterTextChanged can cancel every
     * pending message on it with removeCallbacksAndMessages(null).
     */
    private Handler mUserHandler = new Handler();

    /**
     * Checks with the server whether the unique name typed into mEditMiddleName is free, and sets
     * or clears that field's error. saveName later skips setMyUniqueName while the error is set.
     */
    private Runnable mUserCheck = new Runnable() {
        @Override
        public void run() {
            if (isFinishing())
                return;
            // An empty field triggers no check, and the error from the previous value is left as
            // it was.
            if (mEditMiddleName == null || mEditMiddleName.getText().length() <= 0)
                return;
            final String val = mEditMiddleName.getText().toString();
            // Typing back the name already stored in the profile clears any error without asking
            // the server.
            if (val.equals(mProfile.user)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || mEditMiddleName == null)
                            return;
                        ((CustomTextInputLayout)mEditMiddleName.getParent()).setError(null);
                    }
                });
                return;
            }
            // Sends isUniqueNameAvailable with the typed value. The reply arrives as a plain
            // string that is parsed below, not as JSON.
            ZaltatoMeSdk.getInstance(Cabinet.this).cabinetMethod(Auth.getInstance().getAccountName(), "userInfo", "isUniqueNameAvailable",
                    new String[]{val}, new ZaltatoMeCallback() {
                        @Override
                        public void onSuccess(String s) {
                            if (s != null) {
                                // The reply is split into comma-separated key:value pairs. For
                                // example, "Code:0,ResultString:false" yields the pairs Code/0 and
                                // ResultString/false, so status is false and the error text is
                                // shown. Pieces that do not split into exactly two parts, such as
                                // a value that contains a colon, are skipped.
                                String[] res = s.split(",");
                                for (String info : res) {
                                    String[] rInfo = info.split(":");
                                    if (rInfo.length != 2)
                                        continue;
                                    if (rInfo[0].trim().equals("ResultString")) {
                                        final boolean status = rInfo[1].trim().equals("true");
                                        if (isFinishing() || mEditMiddleName == null)
                                            continue;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isFinishing() || mEditMiddleName == null)
                                                    return;
                                                // Guards against stale replies. If the user checked
                                                // "anna" and has since typed "annab", the reply for
                                                // "anna" is ignored, because only the current text
                                                // may change the error.
                                                if (val.equals(mEditMiddleName.getText().toString())) {
                                                    CustomTextInputLayout parent = (CustomTextInputLayout) mEditMiddleName.getParent();
                                                    if (status)
                                                        parent.setError(null);
                                                    else
                                                        parent.setError(getString(R.string.user_error));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String s) {
                            // Failures and cancels are only logged, so the field keeps whatever
                            // error state it had before.
                            Log.e("TEST", "E " + s) ;
                        }

                        @Override
                        public void onCancel(String s) {
                            Log.e("TEST", "C") ;
                        }
                    });
        }
    };

    /**
     * Schedules the delayed placeholder view. showCabinet clears every callback on this handler,
     * so if the profile arrives and the window is attached within 500 ms, the placeholder never
     * appears.
     */
    Handler mHandler = new Handler();
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Placeholder content shown while the profile is still loading. showCabinet
                // replaces it by calling setContentView with the real layout.
                setContentView(new BillingNetWorkView(Cabinet.this));
            }
        }, 500L);
        // Without an intent or an "account_name" extra, nothing is fetched, so only the
        // placeholder is ever shown.
        if (intent != null) {
            String username = intent.getStringExtra("account_name");
            if (username != null) {
                mAccountName = username;
                ZaltatoMeSdk.getInstance(getApplicationContext()).getProfile(username, true, new ZaltatoMeProfileCallback() {
                    @Override
                    public void onSuccess(final ZaltatoMeProfile profile) {
                        // The fetch callback can arrive after the user has left. Returning here
                        // avoids touching views of a finishing activity.
                        if (isFinishing())
                            return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProfile = profile;
                                // After recreation, the phone number the user typed (saved in
                                // onSaveInstanceState) replaces the server value, so an
                                // unconfirmed number survives rotation. If the bundle had no
                                // phone, this sets it to null.
                                if (savedInstanceState != null)
                                    mProfile.phone = savedInstanceState.getString("phone");
                                // If the window is not attached yet, onAttachedToWindow calls
                                // showCabinet once it is, because it sees mProfile already set.
                                if (mAttached)
                                    showCabinet();
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        if (isFinishing())
                            return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Concatenating with "" turns a null message into the text "null"
                                // instead of failing in makeText.
                                Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before showCabinet has inflated the form, the phone field does not exist and nothing is
        // saved.
        final EditText editText = findViewById(R.id.input_phone);
        if (editText != null && editText.getText() != null)
            outState.putString("phone", editText.getText().toString());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        if (mProfile != null)
            showCabinet();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onClick(View v) {
        // The logout button calls Auth logout and closes the screen. onStop still runs afterwards
        // and tries to save the name fields.
        if (v.getId() == R.id.fab) {
            Auth.getInstance().logout();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveName();
        AppSingleton.sendEvent("profile", "exit", "");
    }

    /**
     * Inflates the form and binds every field to mProfile and to its handler. It runs only when
     * both mProfile and mAttached are set, so mProfile is non-null throughout.
     */
    private void showCabinet() {
        // Cancels the pending placeholder from onCreate so it cannot replace the form after it is
        // shown.
        mHandler.removeCallbacksAndMessages(null);
        setContentView(R.layout.cabinet);

        // A tap on the root background closes the activity, and onStop then saves. Children with
        // their own click handlers consume their taps before the root sees them.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mButtonPhone = findViewById(R.id.button_phone);
        // The filled icon means a phone number is already stored in the profile.
        mButtonPhone.setFillIcon(mProfile.phone != null && ! mProfile.phone.equals(""));
        mButtonPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button for both phone steps. With an empty code field it requests an SMS
                // through changePhone; after a code has been typed it confirms it through
                // sendCode.
                EditText code = findViewById(R.id.input_phone_code);
                if (code.getText().toString().equals("")) {
                    changePhone();
                } else {
                    sendCode();
                }
            }
        });
        // Starts disabled. The phone formatter callback enables it once a new number of at least
        // 12 digits is typed.
        mButtonPhone.setEnabled(false);

        mButtonMail = findViewById(R.id.button_mail);
        mButtonMail.setFillIcon(mProfile.email != null && ! mProfile.email.equals(""));
        mButtonMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMail();
            }
        });
        // Starts disabled. The mail text watcher decides when it becomes usable.
        mButtonMail.setEnabled(false);

        mScrollView = findViewById(R.id.scrollView);
        mScrollView.setSmoothScrollingEnabled(true);
        // Registers this activity as focus listener on every focusable descendant of the scroll
        // view, so onFocusChange can scroll the focused field into view.
        setFocusListener(mScrollView);

        findViewById(R.id.fab).setOnClickListener(this);

        mEditFirstName = findViewById(R.id.input_first_name);
        mEditFirstName.setText(mProfile.first_name);
        mEditFirstName.setImeOptions(5 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        mEditLasttName = findViewById(R.id.input_last_name);
        mEditLasttName.setText(mProfile.last_name);
        mEditLasttName.setImeOptions(5 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        mEditMiddleName = findViewById(R.id.input_middle_name);
        // The initial text is set before the watcher below is added, so loading the stored name
        // does not start an availability check.
        mEditMiddleName.setText(mProfile.user);
        mEditMiddleName.setImeOptions(5 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        mEditMiddleName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mUserHandler.removeCallbacksAndMessages(null);
                // Debounce: each edit cancels the pending check and schedules a new one 500 ms
                // later. Typing "a", "ab", "abc" in quick succession sends a single check for
                // "abc".
                mUserHandler.postDelayed(mUserCheck, 500L);
            }
        });
        mEditNickName = findViewById(R.id.input_nick);
        mEditNickName.setText(mProfile.name);
        mEditNickName.setImeOptions(5 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);

        CabinetAvatar mImage = findViewById(R.id.userImage);
        // Gives the avatar the initial focus so that no text field starts focused.
        mImage.requestFocus();
        Picasso.get().load(mProfile.avatar_url).into(mImage);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay opened here stays up until the chooser result is handled in
                // onActivityResult or the upload finishes.
                setWait(true);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                Intent chooser = Intent.createChooser(intent, "Choose an image");
                startActivityForResult(chooser, IMAGE_REQUEST_CODE);
            }
        });

        // Labels are loaded here from resources, so their order defines the gender codes: index 0
        // and index 1.
        genders = new String[]{getString(R.string.sex_m), getString(R.string.sex_f)};
        final EditText input_sex = findViewById(R.id.input_sex);
        // A negative gender_int means no gender is set and the field stays empty. Otherwise it is
        // used directly as an index into genders.
        if (mProfile.gender_int >= 0)
            input_sex.setText(genders[mProfile.gender_int]);
        input_sex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        input_sex.setClickable(true);
        // With touch-mode focus disabled, a tap runs the click listener that opens the choice
        // dialog instead of bringing up the keyboard.
        input_sex.setFocusableInTouchMode(false);
        input_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(Cabinet.this);
                // The list dialog writes the chosen label into the field. saveName later maps that
                // label back to its index.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.cabinet_autocmplete_item, genders);

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditText) v).setText(genders[which]);
                    }
                });
                AlertDialog alrt = builderSingle.show();
                // The dialog window is only available after show(), so its background colour is
                // set here.
                if (alrt.getWindow() != null)
                    alrt.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(Cabinet.this, R.color.blue_grey_800)));
            }
        });

        EditText input_place = findViewById(R.id.input_place);
        input_place.setText(mProfile.location);
        CustomTextInputLayout city = findViewById(R.id.input_place_layout);
        city.setIcons(R.drawable.ic_baseline_location, R.drawable.ic_outline_location);
        // The trailing button of the city field starts getLocation, which eventually writes the
        // locality into this field through setLocation.
        city.setButton(R.drawable.ic_baseline_my_location_24px, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });

        CustomTextInputLayout date = findViewById(R.id.input_date_layout);
        date.setIcons(R.drawable.ic_baseline_cake, R.drawable.ic_outline_cake);
        final EditText editText = findViewById(R.id.input_date);
        // The birthday array holds day at [0], a zero-based month at [1] (as Calendar.MONTH
        // expects) and year at [2]. saveName adds 1 to the month when sending it.
        if (mProfile.birthday != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, mProfile.birthday[2]);
            calendar.set(Calendar.MONTH, mProfile.birthday[1]);
            calendar.set(Calendar.DAY_OF_MONTH, mProfile.birthday[0]);
            // Formats the date as day without padding, full month name and four-digit year in the
            // default locale. For example, {5, 0, 1990} shows as "5 January 1990" in an English
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            editText.setText(sdf.format(calendar.getTime()));
        }
        editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        editText.setClickable(true);
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker opens on the stored birthday, or on today when none is stored.
                final Calendar myCalendar = Calendar.getInstance();
                if (mProfile.birthday != null) {
                    myCalendar.set(Calendar.YEAR, mProfile.birthday[2]);
                    myCalendar.set(Calendar.MONTH, mProfile.birthday[1]);
                    myCalendar.set(Calendar.DAY_OF_MONTH, mProfile.birthday[0]);
                }

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                        // Creates the array on the first pick. A day of month is never 0, so any
                        // picked date differs from the fresh zeros and is marked as changed.
                        if (mProfile.birthday == null)
                            mProfile.birthday = new int[3];
                        // The changed flag is set only for a different date. Re-picking the same
                        // day does not make saveName send setMyBirthday.
                        if (mProfile.birthday[0] != dayOfMonth || mProfile.birthday[1] != monthOfYear || mProfile.birthday[2] != year) {
                            mProfile.birthday[0] = dayOfMonth;
                            mProfile.birthday[1] = monthOfYear;
                            mProfile.birthday[2] = year;
                            mProfile.birthday_changed = true;
                        }

                        ((EditText)v).setText(sdf.format(myCalendar.getTime()));
                    }
                };

                // The month passed here is zero-based, matching both Calendar and the value the
                // listener receives back.
                DatePickerDialog dialog = new DatePickerDialog(Cabinet.this, DatePickerDialog.THEME_HOLO_DARK, dateListener,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        CustomTextInputLayout _mail = findViewById(R.id.input_mail_layout);
        _mail.setIcons(R.drawable.ic_email_white_24px, R.drawable.ic_email_outline);

        final EditText mail = findViewById(R.id.input_mail);
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Custom label for the Done action key, which the editor action listener below turns into
        // changeMail.
        mail.setImeActionLabel(getString(R.string.phone_request), EditorInfo.IME_ACTION_DONE);
        mail.setImeOptions(6 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newMail = s.toString();
                if (newMail.length() > 0 && mProfile != null && newMail.equals(mProfile.email)) {
                    mButtonMail.setEnabled(false);
                    mButtonMail.setFillIcon(true);
                } else if (s.length() == 0) {
                    mButtonMail.setEnabled(false);
                    mButtonMail.setFillIcon(false);
                } else
                    mButtonMail.setEnabled(s.length() != 0 && isCorrectMail(s.toString()));
            }
        });
        // The Done key submits the address the same way the mail button does.
        mail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeMail();
                    return true;
                }
                return false;
            }
        });
        // Set after the watcher is attached, so the button state is computed for the stored
        // address, with spaces removed. A result equal to the stored email ends up disabled with a
        // filled icon.
        mail.setText(mProfile.email.replace(" ", ""));

        final EditText code = findViewById(R.id.input_phone_code);
        // The code field starts empty on every build, so the first press of the phone button
        // requests an SMS rather than confirming a code.
        code.setText("");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setImeActionLabel(getString(R.string.code_confirm), EditorInfo.IME_ACTION_DONE);
        code.setImeOptions(6 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendCode();
                    return true;
                }
                return false;
            }
        });

        CustomTextInputLayout _phone = findViewById(R.id.input_phone_layout);
        _phone.setIcons(R.drawable.ic_phone_white_24px, R.drawable.ic_phone_white_24px);

        final EditText phone = findViewById(R.id.input_phone);
        // The formatter reports the digits-only number. With a stored phone "123456789012", typing
        // the same 12 digits fills the icon and keeps the button disabled; any other number of 12
        // or more digits enables it. Fewer than 12 digits leave it disabled and unfilled.
        PhoneNumberFormatter watch = new PhoneNumberFormatter(phone, new PhoneNumberFormatter.OnFormatterChange() {
            @Override
            public void onDigitsString(String digits) {
                mButtonPhone.setFillIcon((digits != null && digits.length() >= 12 && mProfile != null && digits.equals(mProfile.phone)));
                mButtonPhone.setEnabled((digits != null && digits.length() >= 12 && mProfile != null && !digits.equals(mProfile.phone)));
            }
        });
        // The watcher is attached before setText so that the initial stored number goes through
        // the formatter and sets the button state.
        phone.addTextChangedListener(watch);
        phone.setText(mProfile.phone);
        phone.setImeActionLabel(getString(R.string.save), EditorInfo.IME_ACTION_DONE);
        phone.setImeOptions(6 | 268435456/*IME_FLAG_NO_EXTRACT_UI*/);
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive(view))
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    changePhone();
                    return true;
                }
                return false;
            }
        });

        CustomTextInputLayout password = findViewById(R.id.input_password_layout);
        password.setIcons(R.drawable.ic_lock_white_24px, R.drawable.ic_lock_outline);
        password.setPasswordVisibilityToggleEnabledCustom(true);

        // The returned view is the visibility toggle. Its focus neighbours are set for key
        // navigation: the IP checkbox below and the mail field above.
        View toggle = password.setPasswordVisibilityToggleEnabledCustom(true);
        if (toggle != null) {
            toggle.setNextFocusDownId(R.id.login_ip);
            toggle.setNextFocusUpId(R.id.input_mail);
        }
        EditText input_password = findViewById(R.id.input_password);
        input_password.setTransformationMethod(new PasswordTransformationMethod());
        input_password.setText("");
        // Any editor action, not only Done, hides the keyboard and moves focus to the save button.
        // Returning true consumes the action.
        input_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive(view))
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.button_password_save).requestFocus();
                    }
                });
                return true;
            }
        });
        // An empty password shows an error under the field. Otherwise the error is cleared and
        // changeMyPassword is sent with the typed text behind the wait overlay.
        findViewById(R.id.button_password_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText pass = findViewById(R.id.input_password);
                if (pass.length() == 0) {
                    CustomTextInputLayout layout = findViewById(R.id.input_password_layout);
                    layout.setError(getString(R.string.password_empty));
                } else {
                    CustomTextInputLayout layout = findViewById(R.id.input_password_layout);
                    layout.setError(null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWait(true);
                            // The password is read from the field when the request is built, so
                            // edits made after the tap are not sent.
                            ZaltatoMeSdk.getInstance(Cabinet.this).cabinetMethod(mAccountName, "myProfileManager", "changeMyPassword",
                                    new String[]{pass.getText().toString()}, new ZaltatoMeCallbackSimple() {
                                        @Override
                                        public void onSuccess(String s) {
                                            super.onSuccess(s);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isFinishing())
                                                        return;
                                                    CustomTextInputLayout layout = findViewById(R.id.input_password_layout);
                                                    layout.setInfo(getString(R.string.password_ok));
                                                    setWait(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(final ZaltatoMeCallback2.ZaltatoMeCallbackError e) {
                                            // The error callback arrives off the UI thread, so the
                                            // error is shown through runOnUiThread. The server
                                            // text is used unless the code has its own localized
                                            // message.
                                            super.onError(e);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isFinishing())
                                                        return;
                                                    // Starts from the server's error text. Only the
                                                    // listed code is replaced with a localized string.
                                                    String message = e.error;
                                                    switch (e.code) {
                                                        case 3204:
                                                            message = getString(R.string.password_error_3204);
                                                            break;
                                                    }
                                                    CustomTextInputLayout layout = findViewById(R.id.input_password_layout);
                                                    layout.setError(message);
                                                    setWait(false);
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                }
            }
        });

        CustomTextInputLayout login = findViewById(R.id.input_login_layout);
        login.setIcons(R.drawable.person, R.drawable.ic_person_outline_white_24px);

        // The login field is shown only when the profile has a non-empty login. Otherwise it is
        // hidden and the focus chain is rerouted to go from mail directly to password.
        if (mProfile.login != null && ! mProfile.login.equals("")) {
            EditText _login = findViewById(R.id.input_login);
            _login.setText(mProfile.login);
        } else {
            findViewById(R.id.input_login_layout).setVisibility(View.GONE);
            findViewById(R.id.input_mail).setNextFocusDownId(R.id.input_password);
            findViewById(R.id.input_password).setNextFocusLeftId(R.id.input_mail);
        }

        ButtonSocialLink google = findViewById(R.id.google);
        // Without IP entries in the profile, the IP checkbox is hidden and focus is chained
        // password → save → Google button. Otherwise the checkbox shows ip_enter, and saveName
        // reads it to choose between enableIpEnter and disableIpEnter.
        if ((mProfile.ip == null || mProfile.ip.length == 0) ) {
            findViewById(R.id.login_ip).setVisibility(View.GONE);
            google.setNextFocusUpId(R.id.input_password);
            google.setNextFocusLeftId(R.id.input_password);
            View save = findViewById(R.id.button_password_save);
            save.setNextFocusDownId(R.id.google);
            save.setNextFocusRightId(R.id.google);
        } else {
            CustomCheckBox checkBox = findViewById(R.id.login_ip);
            if (mProfile != null)
                checkBox.setChecked(mProfile.ip_enter);
        }
        google.setColor(COLOR_GOOGLE);
        // A linked account shows its name. An unlinked one shows a fixed label with the provider
        // caption.
        if (mProfile.google.exist) {
            google.setLinkedText(mProfile.google.name, getString(R.string.btn_google));
            google.setLinked(true);
        } else
            google.setLinkedText("Не привязано", getString(R.string.btn_google));
        // A linked button sends unlinkGoogleAccount with the stored id. An unlinked one starts
        // Google Sign-In, whose result returns through onActivityResult with GOOGLE_REQUEST_CODE.
        // The overlay is shown first in both cases.
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setWait(true);
                if (((ButtonSocialLink)v).isLinked()) {
                    ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetMethod(mAccountName, "myProfileManager", "unlinkGoogleAccount",
                            new String[]{mProfile.google.id}, new ZaltatoMeCallback() {
                                @Override
                                public void onSuccess(String s) {
                                    // Success only flips the button to unlinked. mProfile is not
                                    // refetched, so mProfile.google keeps its old values.
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ButtonSocialLink)v).setLinked(false);
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            Toast.makeText(getApplicationContext(), ""+s, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel(String s) {

                                }
                            });
                } else {
                    // Asks for email and a server auth code. onActivityResult sends that auth
                    // code, not an ID token, to linkGoogleAccount.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID")
                            .build();
                    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(Cabinet.this)
                            .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                    com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(new GoogleApiClient.Builder(Cabinet.this).build()).setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(@NonNull Status status) {
                                            Log.e(getClass().getName(), "" + status.toString());
                                        }
                                    });
                                    Log.e(getClass().getName(), "CONN S");
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    Log.e(getClass().getName(), "DiscCONN S");
                                }
                            }).build();
                    // The sign-in screen is built from this client's options, and the chosen
                    // account comes back through onActivityResult.
                    Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, GOOGLE_REQUEST_CODE);

                }
            }
        });

        // Same link and unlink pattern as the Google button, using the profile's Facebook data and
        // the Facebook login manager.
        ButtonSocialLink fb = findViewById(R.id.fb);
        fb.setColor(COLOR_FB);
        if (mProfile.fb.exist) {
            fb.setLinkedText(mProfile.fb.name, getString(R.string.btn_fb));
            fb.setLinked(true);
        } else
            fb.setLinkedText("Не привязано", getString(R.string.btn_fb));
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setWait(true);
                if (((ButtonSocialLink)v).isLinked()) {
                    // Sends unlinkFacebookAccount with the stored Facebook id. On success the
                    // button shows unlinked and the overlay closes.
                    ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetMethod(mAccountName, "myProfileManager", "unlinkFacebookAccount",
                            new String[]{mProfile.fb.id}, new ZaltatoMeCallback() {
                                @Override
                                public void onSuccess(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ButtonSocialLink)v).setLinked(false);
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            Toast.makeText(getApplicationContext(), ""+s, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel(String s) {

                                }
                            });
                } else {
                    final LoginManager loginManager;

                    // Chooses the login path: the installed Facebook app when the package check
                    // finds it, otherwise a device-auth login manager with its own redirect URI.
                    // Either way the result arrives in onActivityResult through
                    // isFacebookRequestCode.
                    if (isFacebookInstalled()) {
                        loginManager = LoginManager.getInstance();
                        loginManager.setLoginBehavior(LoginBehavior.KATANA_ONLY);
                    } else {
                        loginManager = new DeviceLoginManager();
                        ((DeviceLoginManager)loginManager).setDeviceRedirectUri(Uri.parse("https://auth.provider.example/callback"));
                        loginManager.setLoginBehavior(LoginBehavior.DEVICE_AUTH);
                    }

                    // Requests only public_profile and email. The resulting access token is what
                    // linkFacebookAccount receives.
                    loginManager.logInWithReadPermissions(Cabinet.this, Arrays.asList("public_profile", "email"));
                }
            }
        });
        // Reports the profile screen after the form is fully bound.
        AppSingleton.setScreen("profile");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode ==  REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            } else {
                setWait(false);
            }
        }
    }

    /**
     * Shows the overlay, then asks for location permission if neither fine nor coarse is granted.
     * In that case the overlay stays until onRequestPermissionsResult. With permission, it uses
     * the last known location, or starts a one-shot update when that is null.
     */
    private void getLocation() {
        setWait(true);
        // запрос разрешения у пользователя
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested in one dialog, coarse first. That order is why
            // onRequestPermissionsResult checks only the first result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation()
        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location == null)
                    startLocationUpdates();
                if (location != null) {
                    setLocation(location);
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(Cabinet.this, "Error get location: " + e.getMessage(), Toast.LENGTH_LONG).show();
                setWait(false);
            }
        }).addOnCanceledListener(this, new OnCanceledListener() {
            @Override
            public void onCanceled() {
                setWait(false);
            }
        });
    }

    /**
     * Set when a location update arrives. It is checked one second after the update registration
     * completes, to detect that no location came.
     */
    private boolean updateLocationRes = false;
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        updateLocationRes = false;
        final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // A default LocationRequest is used. The callback removes itself first, so at most one
        // batch of locations is handled.
        fusedLocationClient.requestLocationUpdates(new LocationRequest(), new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                updateLocationRes = true;
                fusedLocationClient.removeLocationUpdates(this);
                if (locationResult == null) {
                    Toast.makeText(Cabinet.this, "Error update location", Toast.LENGTH_LONG).show();
                    setWait(false);
                    return;
                }
                // Each location in the batch goes through setLocation, which geocodes it, sends
                // the coordinates and closes the overlay.
                for (Location location : locationResult.getLocations()) {
                    setLocation(location);
                }
            }
        }, null).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("TEST", "UPD FAIL " + e.getMessage());
                Toast.makeText(Cabinet.this, "Error update location: " + e.getMessage(), Toast.LENGTH_LONG).show();
                setWait(false);
            }
        }).addOnCanceledListener(this, new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.e("TEST", "UPD CAN ");
            }
        }).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // onComplete reports only that the registration finished, not that a location
                // arrived. One second later, if no update has set the flag, the overlay closes
                // with an error. An update that comes later still calls setLocation.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (! updateLocationRes) {
                            setWait(false);
                            Toast.makeText(Cabinet.this, "Error update location: unknown", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Reverse-geocodes the location to a city and writes it into the city field, then sends the
     * raw coordinates with setMyCoordinates and closes the overlay. saveName later compares the
     * field with mProfile.location and sends setMyLocation if it changed.
     */
    private void setLocation(Location location) {
        String city = null;
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            // Asks for at most one address in the default locale. The call returns synchronously
            // and throws IOException when geocoding fails, which the outer catch turns into a
            // toast.
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // An empty result leaves the field unchanged, skips sending coordinates and only shows
            // an error.
            if (addresses.size() > 0) {
                CustomTextInputLayout layout = findViewById(R.id.input_place_layout);
                // The locality may be null for some addresses, in which case the field text is set
                // to null.
                city = addresses.get(0).getLocality();
                layout.setText(city);

                Geocoder coder = new Geocoder(this, new Locale("uk"));
                coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                try {
                    // The single argument is a JSON object such as
                    // {"latitude":50.4,"longitude":30.5}. The callbacks ignore the reply.
                    JSONObject jLoc = new JSONObject();
                    jLoc.put("latitude", location.getLatitude());
                    jLoc.put("longitude", location.getLongitude());

                    ZaltatoMeSdk.getInstance(this).cabinetMethod(Auth.getInstance().getAccountName(), "myProfileManager", "setMyCoordinates",
                            new Object[]{jLoc}, new ZaltatoMeCallback() {
                                @Override
                                public void onSuccess(String res) {
                                }

                                @Override
                                public void onError(String message) {
                                }

                                @Override
                                public void onCancel(String message) {

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(this, "Error get city from location", Toast.LENGTH_LONG).show();
        } catch (IOException ex) {
            Toast.makeText(this, "Error get city from location: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(getClass().getName(), "LOc " + ex.getMessage());
            ex.printStackTrace();
        }
        // Reached after success and after both handled failures, so the overlay opened in
        // getLocation closes here.
        setWait(false);
    }

    /**
     * Confirms a new phone number with the SMS code. It hides the keyboard, reduces the phone
     * field to digits, rejects anything other than exactly 12 digits, and sends
     * confirmPhoneNumberChange with the number and the typed code.
     */
    private void sendCode() {
        EditText editText = findViewById(R.id.input_phone_code);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(editText))
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // hide

        // Keeps digits only. For example, "+12 (345) 678-90-12" becomes "123456789012", which has
        // 12 digits and passes the check below.
        final String number = ((EditText) findViewById(R.id.input_phone)).getText().toString().replaceAll("[^0-9]+", "");
        final String code = editText.getText().toString();
        // Callers run on the UI thread, where runOnUiThread executes the block immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (number.length() != 12) {
                    CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                    layout.setError(getString(R.string.phone_error_not_12));
                } else {
                    setWait(true);
                    ZaltatoMeSdk.getInstance(Cabinet.this).cabinetMethod(mAccountName, "phoneManager", "confirmPhoneNumberChange",
                            new String[]{number, code}, new ZaltatoMeCallbackSimple() {
                                @Override
                                public void onCancel(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String s) {
                                     if (isFinishing())
                                         return;
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             setWait(false);
                                             CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                                             layout.setInfo(getString(R.string.phone_code_success));

                                             // After a confirmed change, the code field is
                                             // emptied, so the next phone button press requests an
                                             // SMS again. The button shows a filled, disabled
                                             // state.
                                             final EditText code = findViewById(R.id.input_phone_code);
                                             if (code != null) {
                                                 code.requestFocus();
                                                 code.setText("");
                                                 code.clearFocus();
                                                 mButtonPhone.setEnabled(false);
                                                 mButtonPhone.setFillIcon(true);
                                             }
                                             AppSingleton.sendEvent("profile", "phone", "confirm");
                                         }
                                     });
                                }

                                @Override
                                public void onError(final ZaltatoMeCallback2.ZaltatoMeCallbackError e) {
                                    super.onError(e);
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            // Uses the server's error text by default. Only the
                                            // three listed codes are replaced with localized
                                            // strings shown under the phone field.
                                            String message = e.error;
                                            switch (e.code) {
                                                case 3321:
                                                    message = getString(R.string.phone_error_3321);
                                                    break;
                                                case 3324:
                                                    message = getString(R.string.phone_error_3324);
                                                    break;
                                                case 3328:
                                                    message = getString(R.string.phone_error_3328);
                                                    break;
                                            }
                                            CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                                            layout.setError(message);
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    /**
     * First step of a phone change. It returns silently when the digits equal the stored phone,
     * records an event, and rejects lengths other than 12. Otherwise it sends
     * sendSmsWithConfirmationCode with the number and the device language code, such as "en". On
     * success it focuses the code field, so the next button press confirms.
     */
    private void changePhone() {
        final String number = ((EditText) findViewById(R.id.input_phone)).getText().toString().replaceAll("[^0-9]+", "");
        if (number.equals(mProfile.phone))
            return;
        AppSingleton.sendEvent("profile", "phone", "new");
        // Only the language part of the default locale is sent. For a locale of en_US that is
        // "en".
        final String lang = Locale.getDefault().getLanguage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (number.length() != 12) {
                    CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                    layout.setError(getString(R.string.phone_error_not_12));
                } else {
                    setWait(true);
                    ZaltatoMeSdk.getInstance(Cabinet.this).cabinetMethod(mAccountName, "phoneManager", "sendSmsWithConfirmationCode",
                            new String[]{number, lang}, new ZaltatoMeCallbackSimple() {
                                @Override
                                public void onCancel(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                                            // Shows the SMS info under the phone field and moves
                                            // focus to the code field, where the Done key triggers
                                            // sendCode.
                                            layout.setInfo(getString(R.string.phone_sms));
                                            View view = findViewById(R.id.input_phone_code);
                                            if (view != null)
                                                view.requestFocus();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final ZaltatoMeCallback2.ZaltatoMeCallbackError e) {
                                    super.onError(e);
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            // Uses the server's error text unless the code has its
                                            // own localized string.
                                            String message = e.error;
                                            switch (e.code) {
                                                case 3328:
                                                    message = getString(R.string.phone_error_3328);
                                                    break;
                                            }
                                            CustomTextInputLayout layout = findViewById(R.id.input_phone_layout);
                                            layout.setError(message);
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    private boolean isCorrectMail(String value) {
        if (value.length() == 0)
            return false;
        String[] parts = value.split("@");
        if (parts.length != 2 || parts[0].length() == 0)
            return false;
        String[] domain = parts[1].split("\\.");
        return domain.length >= 2;
    }

    /**
     * Submits a new email for confirmation. It hides the keyboard, returns silently for the stored
     * non-empty address, shows an error for an address isCorrectMail rejects, and otherwise sends
     * sendEmailConfirmationRequest behind the overlay. The stored email is not changed here.
     */
    private void changeMail() {
        EditText input_mail = findViewById(R.id.input_mail);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(input_mail))
            imm.hideSoftInputFromWindow(input_mail.getWindowToken(), 0); // hide
        final String mail = input_mail.getText().toString();
        // An empty field is not treated as unchanged even when the stored email is empty. It falls
        // through to the syntax check and gets the error.
        if (mail.length() > 0 && mail.equals(mProfile.email))
            return;
        if (!isCorrectMail(mail)) {
            CustomTextInputLayout layout = findViewById(R.id.input_mail_layout);
            layout.setError(getString(R.string.login_lost_error_mail));
        }
        else {
            AppSingleton.sendEvent("profile", "email", "new");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWait(true);
                    ZaltatoMeSdk.getInstance(Cabinet.this).cabinetMethod(mAccountName, "verificationService", "sendEmailConfirmationRequest",
                            new String[]{mail}, new ZaltatoMeCallbackSimple() {
                                @Override
                                public void onCancel(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String s) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            CustomTextInputLayout layout = findViewById(R.id.input_mail_layout);
                                            layout.setInfo(getString(R.string.mail_confirmation));
                                            // After the request succeeds, focus moves on to the
                                            // phone code field.
                                            findViewById(R.id.input_phone_code).requestFocus();
                                        }
                                    });
                                }

                                @Override
                                public void onError(ZaltatoMeCallback2.ZaltatoMeCallbackError e) {
                                    super.onError(e);
                                    // The message is chosen before the finishing check. Only the
                                    // listed code gets a localized string; other codes show the
                                    // server text.
                                    String message = e.error;
                                    switch (e.code) {
                                        case 3201:
                                            message = getString(R.string.mail_error_3201);
                                            break;
                                    }
                                    if (isFinishing())
                                        return;
                                    final String m = message;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            CustomTextInputLayout layout = findViewById(R.id.input_mail_layout);
                                            layout.setError(m);
                                        }
                                    });
                                }
                            });
                }
            });
        }
    }

    /**
     * Walks the whole view tree depth-first. A focusable ViewGroup gets the listener and is also
     * descended into, so nested fields are covered too.
     */
    private void setFocusListener(View view) {
        if (view.isFocusable())
            view.setOnFocusChangeListener(this);
        if (view instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup)view).getChildCount(); ++i) {
                setFocusListener(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Smoothly scrolls so the focused view sits near the vertical centre of the scroll view. A
     * running scroll is cancelled first, and its cancel listener jumps to that scroll's target
     * before the new one starts.
     */
    private void tryScroll(View view) {
        if (mRealSmoothScrollAnimation != null && mRealSmoothScrollAnimation.isRunning())
            mRealSmoothScrollAnimation.cancel();

        // no scrolling while the wait overlay is shown
        if (mWaitId > 0)
            return;

        // Y of the view within the scroll content, not on screen, so it can be compared directly
        // with scroll positions.
        float targetY = getViewY(view);

        if (mRealSmoothScrollAnimation == null) {
            mRealSmoothScrollAnimation = new ValueAnimator();
            mRealSmoothScrollAnimation.setDuration(200);
            mRealSmoothScrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The animator was given int values, so the animated value is an Integer. The
                    // scroll is posted to the scroll view and runs on its next frame.
                    final int scrollTo = (int) animator.getAnimatedValue();
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, scrollTo);
                        }
                    });
                }
            });
        }

        float h = mScrollView.getHeight();
        // Centres the view. For example, a view at y=900, 100 px tall, in a 600 px high scroll
        // view gives 900 - 300 + 50 = 650. With content 1200 px high, the maximum is 1200 - 600 =
        // 600, so the scroll is clamped to 600.
        int targetScrollY = (int)(targetY - h/2) + view.getHeight()/2;
        if (targetScrollY < 0)
            targetScrollY = 0;
        int maxScrollY = Math.max(0, mScrollView.getChildAt(0).getHeight() - (int) h);
        if (targetScrollY > maxScrollY)
            targetScrollY = maxScrollY;
        // Moves of 20 px or less are skipped, so small focus changes do not start an animation.
        if (Math.abs(targetScrollY - mScrollView.getScrollY()) > 20) {
            mRealSmoothScrollAnimation.setIntValues(mScrollView.getScrollY(), targetScrollY);
            final int finalTargetScrollY = targetScrollY;
            // A fresh listener is added on each start. On cancel it jumps straight to its own
            // target, and on end (which also follows a cancel) it removes all listeners so they do
            // not pile up.
            mRealSmoothScrollAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mRealSmoothScrollAnimation != null)
                        mRealSmoothScrollAnimation.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (mScrollView != null)
                        mScrollView.scrollTo(0, finalTargetScrollY);
                }
            });
            mRealSmoothScrollAnimation.start();
        }
    }

    /**
     * Adds up getY along the parent chain and stops at the child of the ScrollView. For example, a
     * field at y=20 inside a group at y=300 inside content at y=0 gives 320, the position within
     * the scrolled content.
     */
    private float getViewY(View view) {
        if (view == null)
            return 0;
        float y = view.getY();
        if (view.getParent() == null)
            return y;
        if (view.getParent() instanceof ScrollView)
            return y;
        y += getViewY((View) view.getParent());
        return y;
    }

    /**
     * Saves the remaining edited fields in one batched cabinetMethods call. It returns when the
     * form was never built (fields still null). Real name, nickname and the IP-entry switch are
     * always included; gender, birthday, location and unique name only when they changed. On
     * success the accepted values are copied into mProfile.
     */
    private void saveName() {
        if (mEditLasttName == null || mEditNickName == null || mEditMiddleName == null || mEditFirstName == null)
            return;
        final String lName = mEditLasttName.getText().toString();
        final String fName = mEditFirstName.getText().toString();
        final String nickname = mEditNickName.getText().toString();
        EditText input_sex = findViewById(R.id.input_sex);
        // Maps the shown label back to its array index. An empty or unknown text gives -1, which
        // adds no gender call.
        final int gender = Arrays.asList(genders).indexOf(input_sex.getText().toString());

        ArrayList<ZaltatoMeMethod> methods = new ArrayList<>();
        methods.add(new ZaltatoMeMethod("myProfileManager", "changeMyRealName", new String[]{lName, fName, null}));
        methods.add(new ZaltatoMeMethod("myProfileManager", "changeMyName", new String[]{nickname}));
        // The checkbox state picks the method name, enableIpEnter or disableIpEnter, and the call
        // takes no arguments.
        methods.add(new ZaltatoMeMethod("myProfileManager", ((CustomCheckBox)findViewById(R.id.login_ip)).isChecked() ?
                "enableIpEnter" : "disableIpEnter", new String[]{}));

        final String user;

        // Sent only for a valid index that differs from the stored one.
        if (gender >= 0 && mProfile.gender_int != gender) {
            AppSingleton.sendEvent("profile", "sex", "");
            methods.add(new ZaltatoMeMethod("myProfileManager", "setMyGenderCode1", new Object[]{gender}));
        }

        if (mProfile.birthday != null && mProfile.birthday_changed) {
            AppSingleton.sendEvent("profile", "hb", "");
            try {
                // The month is sent one-based. For example, a stored {5, 0, 1990} becomes
                // {"year":1990,"month":1,"day":5}.
                JSONObject date = new JSONObject().put("year", mProfile.birthday[2]).put("month", mProfile.birthday[1]+1).put("day", mProfile.birthday[0]);
                methods.add(new ZaltatoMeMethod("myProfileManager", "setMyBirthday", new Object[]{date}));
            } catch (JSONException e) { e.printStackTrace(); }
        }

        final String location;
        EditText input_place = findViewById(R.id.input_place);
        String _location = input_place.getText().toString();
        // The city text is sent only when it differs from mProfile.location. The local copy lets
        // the success callback update the profile only in that case.
        if (!mProfile.location.equals(_location)) {
            location = _location;
            AppSingleton.sendEvent("profile", "location", "");
            methods.add(new ZaltatoMeMethod("myProfileManager", "setMyLocation", new String[]{input_place.getText().toString()}));
        } else
            location = null;

        // The unique name is sent only when it differs from the stored one and mUserCheck has left
        // no error on its layout. An unchecked or taken name is kept out of the batch.
        if (! mProfile.user.equals(mEditMiddleName.getText().toString())) {
            if (!((CustomTextInputLayout) mEditMiddleName.getParent()).isError()) {
                user = mEditMiddleName.getText().toString();
                methods.add(new ZaltatoMeMethod("myProfileManager", "setMyUniqueName", new String[]{user}));
            } else
                user = null;
        }
        else
            user = null;

        ZaltatoMeMethod[] methodsList = new ZaltatoMeMethod[methods.size()];
        methods.toArray(methodsList);
        // All collected calls go to the server as one request. On success the profile copy takes
        // the sent values, so the next onStop does not resend the conditional ones. The gender
        // code is copied even when it was -1.
        ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetMethods(mAccountName, methodsList, new ZaltatoMeCallback() {
            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProfile.first_name = fName;
                        mProfile.last_name = lName;
                        mProfile.name = nickname;
                        mProfile.gender_int = gender;
                        if (location != null)
                            mProfile.location = location;
                        if (user != null)
                            mProfile.user = user;
                        // No overlay was opened by saveName, so this only closes one left over
                        // from another operation. When none exists, setWait(false) does nothing.
                        setWait(false);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                if (isFinishing())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWait(false);
                        Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancel(String s) {

            }
        });
    }

    /**
     * Shows or hides a blocking overlay on the root view. Showing records the focused view, adds
     * the inflated stub, moves focus onto it, swallows touches and fades it in over 255 ms. Hiding
     * fades the stub out over 195 ms, removes it and gives focus back. Each true call adds its own
     * overlay and each false call removes one, so the calls must be paired.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setWait(boolean wait) {
        final ViewGroup mView = findViewById(R.id.root);
        // The root exists only after showCabinet, so calls made before the form is built do
        // nothing.
        if (mView == null)
            return;
        if (wait) {
            final View currentFocus = getCurrentFocus();
            if (currentFocus != null)
                mWaitId = currentFocus.getId();

            final FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.stub_wait, mView, false);
            layout.setAlpha(0F);
            mView.addView(layout);
            // Moving focus into the overlay takes it off the form fields. The overlay was not
            // registered by setFocusListener, so this focus change does not trigger tryScroll.
            layout.findViewById(R.id.fabWait).requestFocus();
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes every touch, so the form underneath cannot be tapped
                    // while the overlay is visible.
                    return true;
                }
            });
            layout.animate().alpha(1F).setDuration(255L).start();
        } else {
            final View stub = mView.findViewById(R.id.waitStub);
            if (stub != null) {
                stub.animate().alpha(0F).setDuration(195L).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // mWaitId is reset before focus is restored. The resulting focus change
                        // therefore passes the tryScroll check and scrolls to the restored field.
                        View view = mView.findViewById(mWaitId);
                        mWaitId = -1;
                        if (view != null)
                            view.requestFocus();
                        mView.removeView(stub);
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets a cancelled result on every pause, so the caller receives RESULT_CANCELED however
        // the screen is left.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            tryScroll(v);
    }

    /**
     * True when the package manager knows the Facebook app package. A missing package makes
     * getPackageInfo throw, which is caught and turned into false.
     */
    private boolean isFacebookInstalled() {
        PackageManager pm = getPackageManager();
        boolean appInstalled;
        try
        {
            appInstalled = pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES) != null;
        }
        catch (Exception e)
        {
            appInstalled = false;
        }

        return appInstalled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // A new callback manager is created for each result, given the login callback, and
            // then fed this result. Afterwards the Facebook login session is logged out, so the
            // next link attempt starts fresh.
            CallbackManager callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            if (accessToken != null) {
                                // Sends the Facebook access token to linkFacebookAccount. On
                                // success the profile is fetched again, and the button shows the
                                // linked name only if the new profile reports the account exists.
                                ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetMethod(mAccountName, "myProfileManager", "linkFacebookAccount",
                                        new String[]{accessToken.getToken()}, new ZaltatoMeCallback() {
                                            @Override
                                            public void onSuccess(final String s) {
                                                if (isFinishing())
                                                    return;
                                                ZaltatoMeSdk.getInstance(Cabinet.this).getProfile(mAccountName, new ZaltatoMeProfileCallback() {
                                                    @Override
                                                    public void onSuccess(final ZaltatoMeProfile profile) {
                                                        if (isFinishing())
                                                            return;
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mProfile = profile;
                                                                View fa = Cabinet.this.findViewById(R.id.fb);
                                                                if (fa instanceof ButtonSocialLink && profile.fb.exist)
                                                                    ((ButtonSocialLink)fa).setLinked(true, profile.fb.name);
                                                                setWait(false);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(final String message) {
                                                        if (isFinishing())
                                                            return;
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                setWait(false);
                                                                Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }, 500L);
                                            }

                                            @Override
                                            public void onError(final String s) {
                                                if (isFinishing())
                                                    return;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setWait(false);
                                                        Toast.makeText(getApplicationContext(), ""+s, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel(String s) {

                                            }
                                        });
                            }
                            else
                                setWait(false);
                        }

                        @Override
                        public void onCancel() {
                            setWait(false);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // The first failure under a non-device behaviour switches to device
                            // auth and retries the login, so the result comes back through this
                            // method again. A failure under device auth shows the error instead.
                            if (LoginManager.getInstance().getLoginBehavior() != LoginBehavior.DEVICE_AUTH) {
                                LoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH);
                                LoginManager.getInstance().logInWithReadPermissions(Cabinet.this, Arrays.asList("public_profile", "email"));
                            } else {
                                Toast.makeText(Cabinet.this, "FB Auth Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                error.printStackTrace();
                            }
                        }
                    });
            callbackManager.onActivityResult(requestCode, resultCode, data);
            LoginManager.getInstance().logOut();
        } else
        if (requestCode == GOOGLE_REQUEST_CODE) {
            // Reads the sign-in result from the returned intent. Only a successful result with an
            // account continues to linking.
            final GoogleSignInResult googleSignInResult = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (googleSignInResult != null && googleSignInResult.isSuccess()) {
                GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                if (account != null) {
                    // Sends the account's server auth code, requested by requestServerAuthCode in
                    // the click handler, to linkGoogleAccount. On success the profile is refetched
                    // and the button shows the linked name.
                    ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetMethod(mAccountName, "myProfileManager",
                            "linkGoogleAccount", new String[]{account.getServerAuthCode()}, new ZaltatoMeCallback() {
                        @Override
                        public void onSuccess(final String s) {
                            if (isFinishing())
                                return;
                            ZaltatoMeSdk.getInstance(Cabinet.this).getProfile(mAccountName, new ZaltatoMeProfileCallback() {
                                @Override
                                public void onSuccess(final ZaltatoMeProfile profile) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProfile = profile;
                                            View google = Cabinet.this.findViewById(R.id.google);
                                            if (google instanceof ButtonSocialLink && profile.google.exist)
                                                ((ButtonSocialLink)google).setLinked(true, profile.google.name);
                                            setWait(false);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String message) {
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWait(false);
                                            Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }, 500L);
                        }

                        @Override
                        public void onError(final String s) {
                            if (isFinishing())
                                return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setWait(false);
                                    Toast.makeText(getApplicationContext(), ""+s, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onCancel(String s) {

                        }
                    });
                    // After starting the link request, a separate client is built, connected, and
                    // signs the Google account out. It disconnects when the sign-out finishes,
                    // which clears the app's cached Google session for the next link attempt.
                    final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID")
                            .build();
                    final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                            .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    mGoogleApiClient.disconnect();
                                }
                            });
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    });
                    // connect() is asynchronous. The sign-out runs only in onConnected, registered
                    // above.
                    mGoogleApiClient.connect();

                } else if (!isFinishing()) {
                        // Sign-in succeeded but no account came back, so the overlay closes with a
                        // message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWait(false);
                                Toast.makeText(getApplicationContext(), "Auth success, but account is null", Toast.LENGTH_LONG).show();
                            }
                        });
                }
            } else {
                // A failed or cancelled sign-in closes the overlay. A toast appears only when the
                // status carries a message.
                setWait(false);
                if (googleSignInResult != null && googleSignInResult.getStatus().getStatusMessage() != null &&  !isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Auth error: " + googleSignInResult.getStatus().getStatusMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        } else if (requestCode == IMAGE_REQUEST_CODE) {
            // Any result other than RESULT_OK with data ends the wait and returns before super. The
            // wait started at the avatar's tap stays up through the upload.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                // Hands the picked content Uri to changeAvatar, which copies, uploads and closes
                // the overlay on every outcome it handles.
                changeAvatar(uri);
            } else {
                setWait(false);
                return;
            }
        } else if (requestCode == REQUEST_LOCATION) {
            // Result for the location request code: getLocation runs again and repeats its own
            // permission check.
            getLocation();
        }
        // Reached by every branch except a cancelled or empty image pick, which has already
        // returned.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the picked image to a fixed cache file on a background thread, uploads that file,
     * refetches the profile and loads the new avatar URL into the image view. Each failure shows a
     * toast and closes the overlay opened by the avatar tap. Every upload reuses the same file
     * name, so each copy overwrites the previous one.
     */
    private void changeAvatar(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                // Fixed name inside the app cache directory. The content Uri is copied here first
                // because uploadAvatar takes a File.
                File file = new File(getCacheDir(), "cacheFileAppeal.srl");
                try {
                    in = getContentResolver().openInputStream(uri);
                    // openInputStream can return null for some providers. That case is reported
                    // and the thread stops before any file is written.
                    if (in == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Cabinet.this, "Upload Avatar ERROR: input==null", Toast.LENGTH_LONG).show();
                                setWait(false);
                            }
                        });
                        return;
                    }
                    out = new FileOutputStream(file);

                    // Copies in 4 KB chunks until read returns -1. Only the first len bytes of the
                    // buffer are written each time, since the last read is usually shorter.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    out.flush();
                    out.close();

                    in.close();
                } catch (final Exception e) {
                    try { if (in != null) in.close(); } catch (IOException ignore) {}
                    try { if (out != null) out.close(); } catch (IOException ignore) {}
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Cabinet.this, "Upload Avatar ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            setWait(false);
                        }
                    });
                    return;
                }
                // Uploads the copied file for the current account. The success path refetches the
                // profile, because the new avatar URL is known only from it.
                ZaltatoMeSdk.getInstance(getApplicationContext()).uploadAvatar(mAccountName, file,
                        new ZaltatoMeCallback() {
                            @Override
                            public void onSuccess(String message) {
                                if (isFinishing())
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        ZaltatoMeSdk.getInstance(Cabinet.this).getProfile(mAccountName, new ZaltatoMeProfileCallback() {
                                            @Override
                                            public void onSuccess(final ZaltatoMeProfile profile) {
                                                if (isFinishing())
                                                    return;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mProfile = profile;
                                                        CabinetAvatar mImage = findViewById(R.id.userImage);
                                                        try {
                                                            // Image loading problems are ignored, so the overlay
                                                            // still closes even if the new avatar cannot be
                                                            // shown.
                                                            Picasso.get().load(mProfile.avatar_url).into(mImage);
                                                        } catch (Exception ignore) {}
                                                        setWait(false);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(final String message) {
                                                if (isFinishing())
                                                    return;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setWait(false);
                                                        Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });

                            }

                            @Override
                            public void onError(final String message) {
                                if (isFinishing())
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Upload failures are reported with the server message and
                                        // close the overlay opened at the avatar tap.
                                        Toast.makeText(Cabinet.this, "Upload Avatar ERROR: " + message, Toast.LENGTH_LONG).show();
                                        setWait(false);
                                    }
                                });
                            }

                            @Override
                            public void onCancel(String message) {

                            }
                        });
            }
        }).start();
    }
}
