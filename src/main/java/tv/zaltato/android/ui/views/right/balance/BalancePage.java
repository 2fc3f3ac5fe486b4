/*
 * Runs the balance top-up page of the right-hand panel: a form plus a row of pay cards inflated
 * from a layout, with key navigation between them and a payment flow started from the form. When
 * the form asks to pay, the selected card's type picks the flow: a direct SDK cabinet call for the
 * IPay card, or a web view overlay loaded from an SDK-built request for the EasyPay card.
 * mFocusedCardIndex (-1 meaning the form) and mSelectedCardIndex drive focus and D-pad moves, and
 * key events reach any open web view first, then the form or focused card, then navigation. The
 * web overlay is added to the activity's uiFrame, revealed and hidden with a circular animation on
 * API 21+, and removed by closeWeb, which also runs on detach.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.ui.views.right.RightPage;

public class BalancePage extends RightPage implements PayCard.PayCardListener {


    /**
     * Filled in the order the layout's direct children appear; a card's index in this list is what
     * the focus and selection indices refer to.
     */
    final ArrayList<PayCard> mPayCards = new ArrayList<>();
    /**
     * -1 means the form holds focus; otherwise the index of the focused card in mPayCards.
     */
    int mFocusedCardIndex = -1;
    /**
     * Set by onPayCardSelect and -1 until then; onPay refuses to pay while it is negative.
     */
    private int mSelectedCardIndex = -1;
    /**
     * Pixel Y that every card is centred on in onPayCardChangeSize; 328dp becomes 656px at density
     * 2.
     */
    final float mPayCardCenerY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 328, getResources().getDisplayMetrics());
    /**
     * Gap between neighbouring cards, used twice over between the form and the nearest card.
     */
    final float mPayCardDivider = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    private final float mPayCardElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    private final float mPayCardElevationFocus = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
    private final BalanceForm mMainForm;
    /**
     * closeWeb animates the overlay away only while this is true and otherwise removes it at once.
     */
    private boolean mAttached;
    /**
     * Reveal origin stored by startWeb so that closeWeb collapses the overlay toward the same
     * point.
     */
    private int mWebX, mWebY;
    /**
     * Non-null exactly while a payment web overlay is open; key handlers and async callbacks check
     * it, and closeWeb clears it.
     */
    private BalanceWebView mWebView;
    private float mOpenFraction;
    /**
     * Width taken by the form plus the unselected cards, measured from the right edge; computed in
     * updatePositions and returned by getVisibleWidth.
     */
    private float mWidth;



    public BalancePage(@NonNull Context context) {
        this(context, null);
    }

    public BalancePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates straight into this view, so the layout's cards and form become direct children,
     * which the scan below depends on.
     */
    public BalancePage(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.right_balance, this);

        for (int i = 0; i < getChildCount(); i ++) {
            View child = getChildAt(i);
            if (child instanceof PayCard) {
                mPayCards.add((PayCard) child);
                ((PayCard) child).setListener(this);
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Card clicks go through onCardClick, which also moves D-pad focus onto
                        // the clicked card.
                        onCardClick((PayCard) view);

                    }
                });
            }
        }
        mMainForm = (BalanceForm) findViewById(R.id.form);
        // Setting a listener, even an empty one, makes the form clickable, so its clicks are
        // consumed here and reach no view behind it.
        mMainForm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mMainForm.setListener(new BalanceForm.BalanceFormListener() {
            @Override
            public void onPay(final String amount, final int x, final int y, final WebCallback callback) {
                // With no card selected there is no payment method, so the user gets a toast and
                // the form's callback receives an error.
                if (mSelectedCardIndex < 0) {
                    Toast.makeText(getContext(), getResources().getString(R.string.right_balance_pay_error_system), Toast.LENGTH_SHORT).show();
                    callback.onError();
                }
                else {
                    PayCard card = mPayCards.get(mSelectedCardIndex);
                    // Dispatch goes by the selected card's concrete type; x and y are the screen
                    // point the web overlay would reveal from.
                    if (card instanceof IPayCard) {
                        IPayPay(amount,x,y, callback);
                    }
                    else if (card instanceof EasyPayCard) {
                        EasyPayPay(amount,x,y, callback);
                    }

                }




            }

            @Override
            public void onTouchDown() {
                // A touch on the form takes D-pad focus away from any card and returns the focus
                // index to the form.
                if (mFocusedCardIndex >= 0) {
                    PayCard card = mPayCards.get(mFocusedCardIndex);
                    card.setFocused(false);
                    mFocusedCardIndex = -1;
                }
            }
        });
        // At construction time the view has not been laid out, so getWidth is 0 here;
        // onSizeChanged repeats this with real sizes.
        updatePositions();



    }

    private void IPayPay(final String amount, int x, int y, final WebCallback callback) {
        String cardName = null;
        // The loop does not stop at the first match, so if several IPay cards exist the last one's
        // active card name is used.
        for (PayCard card: mPayCards) {
            if (card instanceof IPayCard) {
                cardName = ((IPayCard) card).getActiveCardName();
            }
        }
        // Without an active card name no SDK call is made and the form gets an error right away.
        if (cardName == null) {
            callback.onError();
        }
        else {
            String lang = OttApplication.getInstance().getLang();
            // The app's "uk" language code is sent as "ua"; every other code passes through
            // unchanged.
            if (lang.equals("uk")) {
                lang = "ua";
            }
            ZaltatoMeSdk.getInstance(getContext()).cabinetTvMethod(
                    AuthTv.getInstance().getAccountName(),
                    "Purse/IPayPaymentManager",
                    "pay",
                    new String[]{
                            amount,
                            cardName,
                            lang
                    },
                    new ZaltatoMeCallbackSimple() {
                        @Override
                        public void onSuccess(String data) {
                            // The amount is saved as lastPayAmount only after the SDK reports
                            // success, and before the form is told.
                            OttApplication.getInstance().getPreference().edit().putString("lastPayAmount", amount).apply();
                            // View.post runs the form's callback on the UI thread, whichever
                            // thread the SDK calls back on.
                            BalancePage.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                }
                            });

                            super.onSuccess(data);
                        }

                        @Override
                        public void onError(ZaltatoMeCallback2.ZaltatoMeCallbackError error) {
                            Log.e(getClass().getName(), "Err " + error);
                            BalancePage.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError();
                                }
                            });


                            super.onError(error);
                        }
                    });


        }
    }

    /**
     * Opens the EasyPay web flow; the success and error URLs plus amount and language are the
     * request parameters, and the overlay gets a white background.
     */
    private void EasyPayPay(final String amount, int x, int y, final WebCallback callback) {
        String lang = OttApplication.getInstance().getLang();
        if (lang.equals("uk")) {
            lang = "ua";
        }
        startWeb(
                "Purse/EasyPayRequestBuilder",
                "createEasyPayRequest",
                new String[]{
                        "http://success",
                        "http://error",
                        amount,
                        lang
                },
                ContextCompat.getColor(getContext(), R.color.white),
                x,y,
                new WebCallback() {

                    @Override
                    public boolean onError() {
                        return callback.onError();
                    }

                    // Wraps the form's callback to save lastPayAmount first; its return value goes
                    // back to the web client, where false closes the overlay.
                    @Override
                    public boolean onSuccess() {
                        OttApplication.getInstance().getPreference().edit().putString("lastPayAmount", amount).apply();
                        return callback.onSuccess();
                    }
                });
    }

    /**
     * Clicking the card that is already focused and open does nothing; otherwise focus moves to it
     * and it toggles, so a focused but closed card just opens.
     */
    private void onCardClick(PayCard view) {
        int index = mPayCards.indexOf(view);
        if (mFocusedCardIndex != index || !view.isOpen()) {
            changeFocus(index);
            view.toggleOpen();
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void startWeb(final String service, final String method, final String[] params, int color, int x, int y, final WebCallback callback) {
        // Builds a full-screen BalanceWebView over the activity's uiFrame, reveals it, then asks
        // the SDK for the payment request and loads it once the answer arrives.
        mWebX = x;
        mWebY = y;
        // The context must be a MainActivity; the overlay goes into its uiFrame rather than into
        // this page.
        ViewGroup main = (ViewGroup) ((MainActivity) getContext()).findViewById(R.id.uiFrame);
        OttApplication.getInstance().setDensity(false, getResources());
        mWebView = new BalanceWebView(getContext());
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The client reports page load, success and failure; success and failure close the overlay
        // unless the callback returns true.
        mWebView.setWebViewClient(new BalanceWebClient(new BalanceWebClient.BalanceWebClientListener() {

            @Override
            public void onLoadFinish() {
                if (mWebView != null) {
                    mWebView.requestFocus(View.FOCUS_DOWN);
                    // evaluateJavascript exists only from API 19; the script scrolls the active
                    // input into view and hooks every input's focus event to do the same.
                    if (Build.VERSION.SDK_INT >= 19) {
                        // keep the focused input field scrolled into view
                        mWebView.evaluateJavascript("(function() {  var allinputs =  document.querySelectorAll('input');var myLength = allinputs.length;for (var i = 0; i < myLength; ++i) { var elem = allinputs[i];if(elem === document.activeElement) elem.scrollIntoView(true); elem.addEventListener('focus', function(){this.scrollIntoView(true);}, true);  }})();",null);
                    }
                }
            }

            @Override
            public void onError() {
                Toast.makeText(getContext(), "ERROR", Toast.LENGTH_LONG).show();
                // A true return from the callback keeps the overlay open; false closes it.
                if (!callback.onError())
                    closeWeb();

            }

            @Override
            public void onSuccess() {
                Toast.makeText(getContext(), "OK", Toast.LENGTH_LONG).show();
                if (!callback.onSuccess())
                    closeWeb();

            }
        }));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.e(getClass().getName(), "Alert " + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setBackgroundColor(color);
        mWebView.setId(R.id.webView);
        // All four next-focus targets point back to the web view itself, so D-pad moves cannot
        // leave the overlay.
        mWebView.setNextFocusDownId(R.id.webView);
        mWebView.setNextFocusUpId(R.id.webView);
        mWebView.setNextFocusRightId(R.id.webView);
        mWebView.setNextFocusLeftId(R.id.webView);
        mWebView.requestFocus();
        // setElevation takes pixels and needs API 21; it raises the overlay above its siblings in
        // uiFrame.
        if (Build.VERSION.SDK_INT >= 21)
            mWebView.setElevation(20);
        main.addView(mWebView);
        if (Build.VERSION.SDK_INT >= 21) {
            // The reveal grows from radius 0 at (x, y) to the larger side of the frame over 400
            // ms.
            int finalRadius = Math.max(main.getWidth(), main.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(mWebView, x, y, 0, finalRadius);
            anim.setDuration(400);
            anim.start();
        }
        ZaltatoMeSdk.getInstance(getContext()).cabinetTvMethod(AuthTv.getInstance().getAccountName(), service, method, params, new ZaltatoMeCallbackSimple() {
            @Override
            public void onSuccess(final String data) {
                if (mWebView != null) {
                    // Services whose name contains IPayCardManager answer with a plain URL opened
                    // by GET; every other service answers with JSON sent as a form POST.
                    if (service.contains("IPayCardManager")) {
                        // WebView calls have to run on the main thread, so loading is posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because closeWeb may have cleared the field
                                // between the SDK answer and this runnable.
                                if (mWebView != null)
                                    mWebView.loadUrl(data);
                            }
                        });
                    }
                    else {
                        try {
                            // Expects {"action": url, "parameters": {...}}; a missing key makes
                            // getJSONObject or getString throw JSONException.
                            JSONObject json = new JSONObject(data);
                            final JSONObject parameters = json.getJSONObject("parameters");
                            final String url = json.getString("action");
                            // Builds an application/x-www-form-urlencoded body with each value
                            // URL-encoded, so a value such as a b&c is sent as a+b%26c.
                            final String postData = "merchant_id=" + URLEncoder.encode(parameters.getString("merchant_id"), "UTF-8") +
                                    "&order_id=" + URLEncoder.encode(parameters.getString("order_id"), "UTF-8") +
                                    "&lang=" + URLEncoder.encode(parameters.getString("lang"), "UTF-8") +
                                    "&desc=" + URLEncoder.encode(parameters.getString("desc"), "UTF-8") +
                                    "&url_success="  + URLEncoder.encode(parameters.getString("url_success"), "UTF-8") +
                                    "&url_failed="  + URLEncoder.encode(parameters.getString("url_failed"), "UTF-8") +
                                    "&amount="  + URLEncoder.encode(parameters.getString("amount"), "UTF-8") +
                                    "&sign=" + URLEncoder.encode(parameters.getString("sign"), "UTF-8");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mWebView != null)
                                        mWebView.postUrl(url, postData.getBytes());
                                }
                            });
                        } catch (UnsupportedEncodingException | JSONException e) {
                            // A parse failure is only logged and shown in a toast; the overlay is
                            // not closed here.
                            e.printStackTrace();
                            Log.e(getClass().getName(), "JSON " + e.getMessage());


                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "JSON " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onError(final String message) {
                Log.e(getClass().getName(), "E " + message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        closeWeb();
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Each time an overlay opens, a toast shows the background colour's ARGB components and
        // the view's alpha.
        Toast.makeText(getContext(), "WebView Backgroungd color: a=" + Color.alpha(color) + ", r=" + Color.red(color) + ", g=" + Color.green(color) + ", b=" + Color.blue(color) + ";\nAlpha=" + mWebView.getAlpha(), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onAttachedToWindow() {
        // Recorded so that closeWeb knows whether it can animate.
        mAttached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before closeWeb so the overlay is removed at once instead of animating a view
        // that is leaving the window.
        mAttached = false;
        if (mWebView != null) {
            closeWeb();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns at once if no overlay is open, so repeated calls are harmless.
     */
    private void closeWeb() {
        if (mWebView == null)
            return;
        // The view and frame are kept in finals because mWebView is set to null below, before the
        // animation ends.
        final BalanceWebView view = mWebView;
        final ViewGroup main = (ViewGroup) ((MainActivity) getContext()).findViewById(R.id.uiFrame);
        if (mAttached) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Reverse reveal from the stored origin, from the frame width down to 0; the view
                // is removed and destroyed only when it ends.
                Animator anim = ViewAnimationUtils.createCircularReveal(mWebView, mWebX, mWebY, main.getWidth(), 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        main.removeView(view);
                        view.destroy();
                    }
                });

                anim.setDuration(400);
                anim.start();
            }
            else
                mWebView.animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        main.removeView(view);
                        view.destroy();
                    }
                }).start();
        }
        else {
            main.removeView(view);
            view.destroy();
        }
        // Cleared right away so key handling and SDK callbacks treat the overlay as closed even
        // while the exit animation plays.
        mWebView = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePositions();
    }

    /**
     * Lays out from the right edge leftward: form width plus two gaps, then each unselected card
     * plus one gap.
     */
    private void updatePositions() {
        // Example: width 1000, form 300, gap 8 gives x = 684 for the first card; a 200-wide card
        // moves x to 476, so mWidth = 524.
        float x = getWidth();

        if (mMainForm != null) {
            x -= (mMainForm.getLayoutParams().width + mPayCardDivider * 2);

        }



        for (PayCard card: mPayCards) {
            // Selected cards are skipped, so they neither get a position nor count toward mWidth.
            if (!card.isCardSelected()) {
                card.setPosition(-1, x, false);
                x -= (card.getVisibleWidth() + mPayCardDivider);
            }
        }


        mWidth = getWidth() - x;
    }


    @Override
    public int getVisibleWidth() {
        // The float width is truncated toward zero.
        return (int) mWidth;
    }

    @Override
    public void setFocused(boolean state) {
        // Focus goes to whatever mFocusedCardIndex names: the form at -1, otherwise that card.
        if (mFocusedCardIndex < 0) {
            mMainForm.setFocused(state);
        }
        else {
            PayCard card = mPayCards.get(mFocusedCardIndex);
            card.setFocused(state);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // While the overlay is open every key except BACK is swallowed here.
        if (mWebView != null && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // The form or focused card gets the key first; navigation below runs only if it declines.
        if (mFocusedCardIndex < 0) {
            result = mMainForm.onKeyUp(keyCode, event);
        }
        else {
            result = mPayCards.get(mFocusedCardIndex).onKeyUp(keyCode, event);
        }

        if (result)
            return true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // BACK first walks back through the web view's history and closes the overlay when
                // there is none.
                if (mWebView != null) {
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                    else
                        closeWeb();
                    return true;
                }
                break;
            }

            // cards are laid out from right to left, so LEFT moves to the next index
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Example with 3 cards, card 1 selected: from the form LEFT goes to 1, from 1 to
                // 0, and from 0 stops because next equals the selection, so the key falls to
                // super.
                int next = mFocusedCardIndex + 1;
                if (mFocusedCardIndex == -1 && mSelectedCardIndex >= 0) {
                    changeFocus(mSelectedCardIndex);
                }
                else if (mFocusedCardIndex >= 0 && mFocusedCardIndex == mSelectedCardIndex) {
                    // From the selected card LEFT jumps to card 0, or to card 1 when the selected
                    // card is 0 itself.
                    changeFocus(mFocusedCardIndex == 0 ? 1 : 0);
                }
                else if(next != mSelectedCardIndex && next < mPayCards.size()){
                    changeFocus(next);
                }
                else
                    break;
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // From the selected card RIGHT returns to the form.
                if (mFocusedCardIndex >= 0 && mFocusedCardIndex == mSelectedCardIndex) {
                    changeFocus(-1);
                }
                else if (mFocusedCardIndex - 1 == -1 && mSelectedCardIndex >= 0 && mFocusedCardIndex != mSelectedCardIndex) {
                    changeFocus(mSelectedCardIndex);
                }
                else if(mFocusedCardIndex - 1 >= -1){
                    changeFocus(mFocusedCardIndex - 1);
                }
                else
                    break;
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP: {
                // UP returns from the selected card to the form; with both indices at -1 it
                // refocuses the form, and the key is always consumed.
                if (mSelectedCardIndex == mFocusedCardIndex)
                    changeFocus(-1);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Consumed here because the form or card had already declined them.
            case KeyEvent.KEYCODE_ENTER: {
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // DOWN from the form goes to the selected card, or to card 0 if nothing is
                // selected; from a card it does nothing.
                if (mFocusedCardIndex == -1) {
                    if (mSelectedCardIndex >= 0)
                        changeFocus(mSelectedCardIndex);
                    else
                        changeFocus(0);
                }
                return true;
            }


            default:
                break;

        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike onKeyUp, key-down events go to the overlay first and only fall through if it
        // declines them.
        if (mWebView != null) {
            boolean result = mWebView.onKeyDown(keyCode, event);
            if (result)
                return true;
        }
        boolean result = false;
        if (mFocusedCardIndex < 0) {
            result = mMainForm.onKeyDown(keyCode, event);
        }
        else {
            result = mPayCards.get(mFocusedCardIndex).onKeyDown(keyCode, event);
        }
        if (result)
            return true;
        // D-pad and enter keys are always consumed on key-down so that navigation happens only in
        // onKeyUp; other keys go to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                break;
            }
            default:
                return super.onKeyDown(keyCode, event);

        }
        return true;
    }

    /**
     * Order matters: setFocused picks its target from mFocusedCardIndex, so the old holder is
     * cleared before the index changes.
     */
    private void changeFocus(int index) {
        setFocused(false);
        mFocusedCardIndex = index;
        setFocused(true);
    }

    @Override
    public void onOpenFraction(float old, float fraction) {}


    @Override
    public void onRightOpen() {
        super.onRightOpen();
        mOpenFraction = 1;
        float x = getWidth() - mMainForm.getWidth();

        long duration = 50;
        for (PayCard card: mPayCards) {
            card.onOpenPanel(duration, mVisible);
            duration += 100;

        }


    }

    @Override
    public void onRightClose() {
        super.onRightClose();
        mOpenFraction = 0;
        setFocused(false);
        mFocusedCardIndex = -1;
        for (PayCard card: mPayCards) {
            card.onClosePanel();
        }
        updatePositions();

    }

    @Override
    public void onPayCardSelect(PayCard view) {
        mSelectedCardIndex = mPayCards.indexOf(view);
        // Example: form X 700 and gap 8 put the first other card at 684; with width 200 the next
        // goes to 476.
        float x = mMainForm.getX() - mPayCardDivider * 2;
        for (PayCard card: mPayCards) {
            if (!card.equals(view)) {
                card.selectCard(false);
                card.setPosition(-1, x, true);
                x -= (card.getVisibleWidth() + mPayCardDivider);

            }
            else {
                card.setPosition((int) (mMainForm.getX() + mPayCardDivider), -1, true);
            }
        }
    }



    @Override
    public void onPayCardChangeSize(final PayCard view, int w, int h, int oldw, int oldh) {
        // Recentres the card on mPayCardCenerY: a 100px-high card at density 2 gets Y = 656 - 50 =
        // 606.
        view.setY(mPayCardCenerY -  view.getHeight() / 2);
        // An old width of 0 means the first measure, which triggers a full relayout.
        if (oldw == 0)
            updatePositions();
        else {
            if (mPayCards.indexOf(view) != mSelectedCardIndex) {


            }
        }
    }

    @Override
    public void onPaycardWeb(final String service, final String method, final String[] params, int color, int[] location, final WebCallback callback) {
        startWeb(service, method, params, color, location[0], location[1], callback);
    }

    @Override
    public void onCloseWeb() {
        closeWeb();
    }

    /**
     * true means the result was handled and the overlay stays open; false makes startWeb's web
     * client close it.
     */
    protected interface WebCallback {
        boolean onSuccess();
        boolean onError();
    }
}
