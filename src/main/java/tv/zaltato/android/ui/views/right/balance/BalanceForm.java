/*
 * Builds a top-up form made of an amount field, a pay button, a progress indicator and a balance
 * state view, all found after inflation. The amount text is reduced to digits into mSum whenever
 * the field loses focus or is refilled, and amounts under 1000 show an error and block payment. A
 * click or Enter on the focused button passes the amount and the button's screen centre to the
 * listener, and the form stays locked until the WebCallback reports back. On attach and after a
 * successful payment it fetches the purse status through the SDK. It then prefills the field with
 * the shortfall or the stored last amount, never below 1000, while D-pad keys move focus between
 * button and field.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.ui.views.right.CardButton;
import tv.zaltato.android.view.TextInputEditTextRoboto;

public class BalanceForm extends ConstraintLayout {
    private CardButton mButton;
    /**
     * Requested focus state, remembered so onFinishInflate can apply it to a button that did not
     * exist yet.
     */
    private boolean mFocused;
    private TextInputEditTextRoboto mEdit;
    private BalandeTextEditLayout mEditLayout;
    /**
     * Parsed amount; only setSumm writes it, and payment requires at least 1000.
     */
    private int mSum;
    private BalanceStateView mState;
    private View mPayProgress;

    /**
     * Must be set before any touch or payment, since onInterceptTouchEvent and buttonClick call it
     * without a null check.
     */
    BalanceFormListener mListener;


    public BalanceForm(Context context) {
        this(context, null);
    }

    public BalanceForm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalanceForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    void setListener(BalanceFormListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mButton = findViewById(R.id.button);
        mPayProgress = findViewById(R.id.payProgress);
        // Applies any setFocused call made before inflation finished.
        mButton.setFocused(mFocused);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a payment is in progress, because the button is
                // disabled then.
                if (view.isEnabled())
                    buttonClick();
            }
        });


        mEditLayout = findViewById(R.id.balanceEditLayout);
        mEdit = findViewById(R.id.balanceEdit);

        mEdit.addTextChangedListener(new BalanceSummFormatter());
        mEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Parsing happens on focus loss rather than on each keystroke, so mSum can lag the
                // text until the field is left.
                if (!b) {
                    closeIme(view);
                    setSumm(mEdit.getText());
                }
            }
        });
        mState = findViewById(R.id.state);
    }


    /**
     * Parses the field into mSum, ignoring non-digits, e.g. "1 500" gives 1500. An empty result
     * gives 0 and shows the error. A digit run beyond int range also gives 0 and shows the error.
     */
    private void setSumm(Editable edit) {

        // Works on a copy so the visible text keeps its formatting.
        Editable editable = Editable.Factory.getInstance().newEditable(edit);

        // Keep digits only
        for (int i = 0; i < editable.length(); ) {
            char c = editable.charAt(i);
            if (!Character.isDigit(c)) {
                editable.delete(i, i + 1);
            } else {
                i++;
            }
        }

        try {
            mSum = editable.length() > 0 ? Integer.valueOf(editable.toString()) : 0;
        } catch (NumberFormatException e) {
            mSum = 0;
        }
        // Anything under 1000 shows the error, e.g. "999" or an empty field; 1000 and above clears
        // it.
        mEditLayout.setError(mSum < 1000 ? getResources().getString(R.string.right_balance_pay_error_sum) : null);
    }

    private void closeIme(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when this view is the one it is serving.
        if (imm != null && imm.isActive(view)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void buttonClick() {

        // Clearing focus fires the field's focus listener, which reparses the text into mSum
        // before the amount check below.
        if (mEdit.isFocused()) {
            mEdit.clearFocus();
            closeIme(mEdit);
        }
        // Below 1000 the click does nothing beyond the error already shown by setSumm.
        if (mSum >= 1000) {

            int[] loc = new int[2];
            // Button and field stay disabled until one of the callbacks turns them back on, so a
            // second payment cannot start meanwhile.
            mButton.setEnabled(false);
            mPayProgress.setVisibility(VISIBLE);
            mButton.getLocationOnScreen(loc);
            mEdit.setEnabled(false);
            // Passes the amount as text and the button's centre in screen coordinates, e.g. left
            // edge 100 and width 200 give x = 200.
            mListener.onPay(String.valueOf(mSum), loc[0] + mButton.getWidth() / 2, loc[1] + mButton.getHeight() / 2, new BalancePage.WebCallback() {
                @Override
                public boolean onError() {
                    Toast.makeText(getContext(), "Pay Error", Toast.LENGTH_LONG).show();
                    mButton.setEnabled(true);
                    mPayProgress.setVisibility(GONE);
                    mEdit.setEnabled(true);
                    return false;
                }

                @Override
                public boolean onSuccess() {
                    // Refreshes the balance, which may also refill the field with a new amount.
                    updateBalance();
                    mEdit.setEnabled(true);
                    mButton.setEnabled(true);
                    mPayProgress.setVisibility(GONE);
                    return false;
                }
            });
        }
    }

    /**
     * Before inflation only mFocused is stored for the button. When focus is lost, the button is
     * unfocused only if it holds focus, and a focused field is cleared with its keyboard hidden.
     */
    public void setFocused(boolean focused) {
        mFocused = focused;
        if (mButton != null) {
            if (focused) {
                mButton.setFocused(true);
            } else {
                if (mButton.isFocused())
                    mButton.setFocused(false);
            }
        }
        if (!focused && mEdit.isFocused()) {
            mEdit.clearFocus();
            closeIme(mEdit);
        }

    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {

        boolean handled = true;

        switch (i) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mEdit.isFocused()) {
                    // When isChangeSelection returns true, the key is consumed without moving
                    // focus; otherwise Up moves focus from the field to the button.
                    if (!mEdit.isChangeSelection()) {
                        mEdit.clearFocus();
                        mButton.setFocused(true);
                    }
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                // Down from the button moves focus into the field.
                if (mButton.isFocused()) {
                    mButton.setFocused(false);
                    mEdit.requestFocus();
                    return true;
                } else if (mEdit.isFocused() && mEdit.isChangeSelection()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mEdit.isFocused() && mEdit.isChangeSelection()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mEdit.isFocused() && mEdit.isChangeSelection()) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter and centre are always consumed here, but they pay only when the button is
                // focused and enabled.
                if (mButton.isFocused() && mButton.isEnabled()) {
                    buttonClick();
                }
                return true;
        }

        // Keys not consumed above fall through to the default handling.
        handled = super.onKeyUp(i, keyEvent);

        return handled;
    }


    private boolean isIme(View view) {
        return view.isFocused();
    }

    @Override
    protected void onAttachedToWindow() {
        // Fetches the balance each time the form is attached, so the field is prefilled on every
        // attach.
        updateBalance();
        super.onAttachedToWindow();
    }

    private void updateBalance() {
        if (AuthTv.getInstance().isLogged(getContext())) {

            // Runs only for a logged-in account; otherwise the state view and field keep their
            // current values.
            ZaltatoMeSdk.getInstance(getContext()).cabinetTvMethod(AuthTv.getInstance().getAccountName(),
                    "Purse/PurseViewer", "getPurseStatus", new String[]{}, new ZaltatoMeCallbackSimple() {
                        @Override
                        public void onSuccess(String data) {
                            super.onSuccess(data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // One-element arrays hold the parsed values for the posted
                                // Runnable.
                                final int[] money = new int[]{jsonObject.getJSONObject("balance").getInt("money")};
                                final int[] threshold = new int[]{jsonObject.getInt("threshold")};

                                // View updates are posted to the main thread rather than run on
                                // the callback's thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mState != null)
                                            mState.setBalance(money[0], threshold[0]);
                                        if (mEdit != null) {
                                            // Shortfall needed to reach the threshold, e.g.
                                            // threshold 1500 and money 300 give 1200.
                                            int sum = threshold[0] - money[0];


                                            // A shortfall under 1000, including a negative one
                                            // when money exceeds the threshold, falls back to the
                                            // stored last pay amount if one exists.
                                            if (sum < 1000) {
                                                String lastAmount = OttApplication.getInstance().getPreference().getString("lastPayAmount", null);
                                                if (lastAmount != null) {
                                                    sum = Integer.valueOf(lastAmount);
                                                }
                                            }
                                            // Whatever the source, the prefill is raised to at
                                            // least 1000.
                                            if (sum < 1000) {
                                                sum = 1000;
                                            }
                                            mEdit.setText(String.valueOf(sum < 1000 ? 1000 : sum));
                                            // Reparses right away, because the focus listener only
                                            // parses on focus loss.
                                            setSumm(mEdit.getText());
                                        } else
                                            Log.e(getClass().getName(), "NULL");
                                    }
                                });
                            } catch (JSONException e) {
                                // A malformed response leaves the form unchanged.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ZaltatoMeCallback2.ZaltatoMeCallbackError error) {
                            super.onError(error);
                            // The message joins a fixed prefix with the SDK error text; it is
                            // logged here and then shown as a toast through post.
                            String s = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0431\u0430\u043b\u0430\u043d\u0441\u0430:\n" + error.error;
                            Log.e(getClass().getName(), s);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each new touch gesture hides the keyboard and notifies the listener; returning the super
        // result leaves normal touch handling to the children.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            closeIme(mEdit);
            mListener.onTouchDown();
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Implemented by the form's owner. onPay must eventually call onError or onSuccess on the
     * callback, or the button and field stay disabled.
     */
    interface BalanceFormListener {
        void onTouchDown();

        void onPay(String summ, int x, int y, BalancePage.WebCallback callback);
    }
}
