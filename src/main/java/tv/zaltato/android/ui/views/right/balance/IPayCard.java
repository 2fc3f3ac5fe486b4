/*
 * Shows a payment-card slot on the balance page that loads the user's saved cards from the server
 * and draws them as a fanned stack of card views, with a main button plus add and remove buttons.
 * updateStatus calls the remote getUserStatus method, parses the reply and posts makeCards or a
 * button-text change to the main looper; mWait stays true while that work is pending and blocks
 * key actions and the open animation. Index 0 of mCards is the active, front card: changeCard
 * rotates the rear card to the front, and removeCard drops index 0 and asks the server to delete
 * it. mFocusIndex 0, 1 and 2 picks the main, add or remove button for remote-control focus, moved
 * by D-pad keys. Each card stores its own horizontal offset, and update scales it by mOpenFraction
 * so the stack spreads out as the slot opens.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;
import me.zaltato.android.classes.ZaltatoMeProfile;
import me.zaltato.android.classes.ZaltatoMeProfileCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.utils.MethodSelector;

public class IPayCard extends PayCard implements View.OnLayoutChangeListener {

    /**
     * Icon buttons looked up in onFinishInflate; they are made visible only while the slot is open
     * and has cards.
     */
    private BalanceCardButtonImage mAddBtn;
    private BalanceCardButtonImage mRemoveBtn;
    /**
     * Index 0 is the active card whose alias getActiveCardName returns; makeCards replaces the
     * whole list, and changeCard and removeCard reorder or shrink it in place.
     */
    private ArrayList<Card> mCards = new ArrayList<>();
    /**
     * 0 is the main button, 1 the add button, 2 the remove button; the highlight is drawn only in
     * remote-control mode.
     */
    private int mFocusIndex;
    /**
     * Set by startProgress(0) and cleared once a status reply has been applied; while set, the
     * progress icon keeps spinning and D-pad and enter actions are ignored.
     */
    private boolean mWait;
    /**
     * Last value given to setFocused; the progress end action reads it to open the slot once
     * loading ends.
     */
    private boolean mFocused;
    /**
     * Guards the delayed retries and repeated spins so they stop after the view leaves the window.
     */
    private boolean mAttached;
    @StringRes
    private int mButtonText = R.string.pay_card_btn_select;
    /**
     * Set when the user has no saved cards and the profile has no phone, so the main button opens
     * the account screen instead of the card registration page.
     */
    private boolean mNeedPhone;

    public IPayCard(@NonNull Context context) {
        this(context, null);
    }

    public IPayCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The status request starts only for a logged-in account; otherwise no request is made and
     * mWait stays false.
     */
    public IPayCard(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(AuthTv.getInstance().isLogged(context)) {
            updateStatus(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering on mButton lets onLayoutChange reposition the add and remove buttons
        // whenever the main button is laid out.
        super.onAttachedToWindow();
        mAttached = true;
        mButton.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing mAttached after detach makes pending retries and spins stop instead of
        // restarting.
        mButton.removeOnLayoutChangeListener(this);
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAddBtn = (BalanceCardButtonImage) findViewById(R.id.add);
        mAddBtn.setOnClickListener(this);
        mRemoveBtn = (BalanceCardButtonImage) findViewById(R.id.remove);
        mRemoveBtn.setOnClickListener(this);
        // Initial placement until onLayoutChange runs: for mOpenWDefault 400, mIconSize 48 and
        // mIconMargin 16, x is 400 - 48 - 48 = 304 for the remove button and the add button sits
        // 40 further left at 264.
        float x = mOpenWDefault - mIconSize - mIconMargin * 3;
        mAddBtn.setBaselineY(mButton.getBaselineY());
        mRemoveBtn.setBaselineX(x);
        mRemoveBtn.setBaselineY(mButton.getBaselineY());
        mAddBtn.setBaselineX(x - mIconMargin * 2.5f);
    }

    /**
     * The refresh flag is sent to the server as the string "true" or "false", and on a reply with
     * cards it also makes the listener close the web page, which is how a finished registration or
     * add-card page is dismissed.
     */
    private void updateStatus(final boolean refresh) {
        // Delay 0 marks a new wait, so mWait is true until one of the posted runnables below
        // clears it.
        startProgress(0);
        ZaltatoMeSdk.getInstance(getContext()).cabinetTvMethod(AuthTv.getInstance().getAccountName(), "Purse/IPayCardManager",
                "getUserStatus", new String[]{refresh ? "true" : "false"},
                new ZaltatoMeCallbackSimple() {
                @Override
                public void onSuccess(final String message) {
                    super.onSuccess(message);
                    try {
                        // View changes are posted to the main looper so they run on the UI thread
                        // whatever thread delivers this callback.
                        JSONObject json = new JSONObject(message);
                        // Any status other than "exists" means no saved cards, so the profile is
                        // fetched to decide between the add-phone and add-card button texts.
                        if(json.getString("status").equals("exists")) {
                            ArrayList<Card> cards = new ArrayList<>();
                            JSONArray array = json.getJSONArray("cards");
                            // Each entry must carry card_alias and mask; a missing key throws
                            // JSONException, which the catch below only logs, with no retry.
                            for(int i=0;i<array.length();i++) {
                                JSONObject card = array.getJSONObject(i);
                                cards.add(new Card(card.getString("card_alias"), card.getString("mask")));
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    makeCards(cards);
                                    mWait = false;
                                    if (refresh) {
                                        mListener.onCloseWeb();
                                    }
                                }
                            });
                        } else {
                            if(AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
                                ZaltatoMeSdk.getInstance(getContext()).getProfile(AuthTv.getInstance().getAccountName(), true, new ZaltatoMeProfileCallback() {
                                    @Override
                                    public void onSuccess(ZaltatoMeProfile profile) {
                                        // A null or empty phone switches the button to the
                                        // add-phone text and sets mNeedPhone, which changes what
                                        // onClick does.
                                        if(profile.phone == null || profile.phone.equals("")) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mButtonText = R.string.pay_card_btn_add_phone;
                                                    mButton.setText(getContext().getString(mButtonText));
                                                    mNeedPhone = true;
                                                    mWait = false;
                                                }
                                            });
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mButtonText = R.string.pay_card_btn_add;
                                                    mButton.setText(getContext().getString(mButtonText));
                                                    mWait = false;
                                                }
                                            });
                                        }
                                    }
                                    @Override
                                    public void onError(String message) {
                                        // A failed profile request retries the whole status call
                                        // after one second, but only while still attached.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(mAttached) {
                                                    updateStatus(false);
                                                }
                                            }
                                        }, 1000);
                                    }
                                });
                            }
                        }
                    } catch(final JSONException e) {
                        e.printStackTrace();
                        Log.e(getClass().getName(), "update JSON Err: " + e.getMessage());
                    }
                }
                @Override
                public void onError(ZaltatoMeCallback2.ZaltatoMeCallbackError error) {
                    super.onError(error);
                    // A failed status request retries after one second using the view's own
                    // postDelayed; the error code, message and result are logged.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateStatus(false);
                        }
                    }, 1000);
                    Log.e(getClass().getName(), "Er " + error.code + "\n" + error.error + "\n" + error.result);
                }
        });
    }

    /**
     * Spins the slot icon one full turn in 400 ms. Its end action spins again after a 100 ms pause
     * while mWait is set and the view is attached; once waiting ends it opens the slot if it is
     * focused, so an open requested during loading happens after loading.
     */
    private void startProgress(long delay) {
        // Only the first call (delay 0) sets mWait; repeated spins pass 100 and leave it
        // unchanged, so another part of the code must clear it.
        if(delay == 0) {
            mWait = true;
        }
        mIcon.setRotation(0);
        mIcon.animate().rotation(360).withEndAction(new Runnable() {
            @Override
            public void run() {
                if(mWait) {
                    if(mAttached) {
                        startProgress(100);
                    }
                } else if(mFocused) {
                    animateOpen(true);
                }
            }
        }).setDuration(400).setStartDelay(delay).start();
    }

    /**
     * Removes the old card views and builds the stack from the new list, widening the layout by
     * each card's offset.
     */
    private void makeCards(final ArrayList<Card> cards) {
        OttApplication.getInstance().setDensity(false, getResources());
        if(mCards != null) {
            for (Card card : mCards) {
                removeView(card.view);
            }
        }
        mCards = cards;
        mOpenW = mOpenWDefault;
        // With cards, the slot background and title are removed because each card view draws its
        // own background and title.
        if (mCards.size() > 0) {
            setBackground(null);
            removeView(mTitle);
            Card card = mCards.get(0);
            View cardView = card.view;
            // The front card gets the highest elevation factor, the card count; each card behind
            // gets count minus its index, so depth falls off toward the back.
            card.setElevationFactor(mCards.size());
            card.setBrightness(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Zeroing the elevation of existing children leaves the card elevation factors to
                // decide the drawing order.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setElevation(0);
                }
            }
            // Each card view is inserted at child index 0, so every later card lies behind the
            // ones already added.
            addView(cardView, 0);
            card.updateState();
            // Offsets start at a quarter of the open width and grow by half each step. For
            // mOpenWDefault 400 and three cards, card 1 sits at 100 and card 2 at 150, and mOpenW
            // becomes 400 + 100 + 150 = 650.
            int x = mOpenWDefault / 4;
            for (int i = 1; i < mCards.size(); i++) {
                mOpenW += x;
                Card c = mCards.get(i);
                c.setBrightness(i);
                cardView = c.view;
                addView(cardView, 0);
                c.updateState();
                // c.setX stores the offset that updateState later scales by mOpenFraction;
                // cardView.setX places the view at the full offset right away.
                c.setX(x);
                cardView.setX(x);
                c.setElevationFactor(mCards.size() - i);
                x = x + (x / 2);
            }
            // Resizes the slot to fit the fanned stack; the card views keep their own width of
            // mOpenWDefault.
            getLayoutParams().width = mOpenW;
            requestLayout();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(!mWait && mCards != null && mCards.size() > 0 && mFocusIndex > 0) {
                    setFocus(mFocusIndex - 1);
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
            break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(!mWait && mCards != null && mCards.size() > 0 && mFocusIndex < 2) {
                    setFocus(mFocusIndex + 1);
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
            break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                if(!mWait) {
                    if (mFocusIndex == 0) {
                        // On the main button, enter shows the next card when one is already
                        // selected, and otherwise behaves like a click.
                        if (mSelected) {
                            changeCard();
                        } else {
                            onClick(mButton);
                        }
                    } else if (mFocusIndex == 1) {
                        onClick(mAddBtn);
                    } else if (mFocusIndex == 2) {
                        removeCard();
                    }
                }
            break;
            default: handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Drops the front card, slides the remaining cards to their new offsets and sends the delete
     * request to the server without waiting for its reply.
     */
    private void removeCard() {
        final Card card = mCards.get(0);
        mCards.remove(0);
        int x = 0;
        int w = mOpenWDefault;
        if (mCards.size() > 0) {
            // Recomputes offsets with the makeCards pattern, starting at 0 for the new front card.
            // For mOpenWDefault 400 and two remaining cards, the offsets are 0 and 100 and w ends
            // at 500.
            for (int i = 0; i < mCards.size(); i++) {
                w = w + x;
                Card c = mCards.get(i);
                c.setX(x);
                c.setBrightness(i);
                c.view.animate().x(x).start();
                x = i == 0 ? mOpenWDefault / 4 : x + (x / 2);
            }
            int offset = 0;
            // When no card is selected, the slot moves right by the width it loses, keeping its
            // right edge in place: an old mOpenW of 650 and a new w of 500 give an offset of 150.
            if (!mSelected) {
                offset = mOpenW - w;
            }
            mOpenW = w;
            // The removed card slides left past the slot's left edge, and the view is only taken
            // out and the width reduced when the slot's own move ends.
            card.view.animate().x(-(getX() + card.view.getWidth() + offset)).start();
            animate().x(getX() + offset).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView(card.view);
                    getLayoutParams().width = mOpenW;
                    IPayCard.this.requestLayout();
                }
            }
            ).start();
        } else {
            // Last card removed: the title, background and outline come back, the button reverts
            // to add-card text, the add and remove buttons hide, and focus returns to the main
            // button.
            mTitle = makeTitle();
            addView(mTitle, 0);
            setBackground(mBackground);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(mOutlineProvider);
            }
            mButtonText = R.string.pay_card_btn_add;
            mButton.setText(getContext().getString(mButtonText));
            mAddBtn.setVisibility(GONE);
            mRemoveBtn.setVisibility(GONE);
            mIcon.setAlpha(0.7f);
            super.update();
            setFocus(0);
            card.view.animate().x(-(getX() + card.view.getWidth())).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView(card.view);
                }
            }
            ).start();
        }
        // The server is told by card alias; the local list has already dropped the card whatever
        // the reply.
        ZaltatoMeSdk.getInstance(getContext()).cabinetTvMethod(AuthTv.getInstance().getAccountName(), "Purse/IPayCardManager",
                "deleteCard", new String[]{card.name}, new ZaltatoMeCallbackSimple());
    }

    /**
     * With two or more cards, slides the rear card out to the right edge of the card then at the
     * back in 200 ms, moves it to the front of mCards, recomputes offsets, elevation factors and
     * brightness for the others, then slides it back to offset 0. With fewer than two cards it
     * does nothing.
     */
    private void changeCard() {
        if (mCards.size() >= 2) {
            final Card card = mCards.get(mCards.size() - 1);
            mCards.remove(card);
            // Below Lollipop there is no view elevation, so the moving card uses a hardware layer
            // and children are left unclipped while it slides outside the slot.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                card.view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                setClipChildren(false);
            }
            card.view.animate().withLayer().setDuration(200).x(mCards.get(mCards.size() - 1).getRight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mCards.add(0, card);
                    card.setElevationFactor(mCards.size());
                    int x = mOpenWDefault / 4;
                    for (int i = 1; i < mCards.size(); i++) {
                        Card c = mCards.get(i);
                        c.setElevationFactor(mCards.size() - i);
                        c.setX(x);
                        c.view.animate().x(x).start();
                        x = x + (x / 2);
                        c.setBrightness(i);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Below Lollipop, draw order follows child order, so the card is re-added
                        // just after the other card views to draw above them.
                        removeView(card.view);
                        addView(card.view, mCards.size());
                    }
                    card.setBrightness(0);
                    card.setX(0);
                    card.view.animate().withLayer().x(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT < 21) {
                                        card.view.setLayerType(View.LAYER_TYPE_NONE, null);
                                        setClipChildren(true);
                                    }
                                }
                            }
                    ).start();
                }
            }
            ).start();
        }
    }

    @Override
    public void setFocused(boolean focus) {
        super.setFocused(focus);
        // The open animation is skipped while loading and focused; startProgress opens the slot
        // when loading ends.
        if(!mWait || !focus) {
            animateOpen(focus);
        }
        mFocused = focus;
        if(focus) {
            // Gaining focus always starts on the main button.
            setFocus(0);
        } else {
            setFocus(false);
        }
    }

    private void setFocus(int index) {
        // Clears the old control's highlight before moving the index, so only one control is
        // highlighted.
        setFocus(false);
        mFocusIndex = index;
        setFocus(true);
    }

    private void setFocus(boolean focus) {
        // Focus highlight is shown only in remote-control mode; any index other than 0, 1 or 2
        // highlights nothing.
        if(MethodSelector.getInstance().isRemote()) {
            switch (mFocusIndex) {
                case 0:
                    mButton.setFocused(focus);
                break;
                case 1:
                    mAddBtn.setFocused(focus);
                break;
                case 2:
                    mRemoveBtn.setFocused(focus);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Main button: with cards it shows the next card if one is selected, or selects one when
        // not loading. With no cards and no phone it closes the UI and opens account selection or
        // the account screen. Otherwise it opens the registration page anchored at the button's
        // screen position.
        if(v.equals(mButton)) {
            if(mCards.size() > 0) {
                if(isCardSelected()) {
                    changeCard();
                } else if(!mWait) {
                    selectCard(true);
                }
            } else if(mNeedPhone) {
                ((MainActivity)getContext()).uiLayout.closeUi(false, new Runnable() {
                    @Override
                    public void run() {
                        OttApplication.getInstance().setDensity(true, getContext().getApplicationContext().getResources());
                        OttApplication.getInstance().setBlockResize(true);
                        if(!AuthTv.getInstance().isLogged(getContext())) {
                            ZaltatoMeSdk.getInstance(getContext()).selectAccount((Activity) getContext(), 2005, AuthTv.getInstance().getAccountName());
                        } else {
                            ZaltatoMeSdk.getInstance(getContext()).showCabinet((Activity) getContext(), 2005, AuthTv.getInstance().getAccountName());
                        }
                    }
                });
            } else if(mListener != null) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                mListener.onPaycardWeb("Purse/IPayCardManager", "getRegisterUrl",
                        new String[]{"http://success", "http://error", lang},
                        ContextCompat.getColor(getContext(), R.color.blue_grey_700), location,
                        new BalancePage.WebCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }
                    @Override
                    public boolean onSuccess() {
                        // A successful page reloads the status with refresh true, which closes the
                        // page once cards come back.
                        updateStatus(true);
                        return true;
                    }
                });
            }
        } else if(v.equals(mAddBtn)) {
            // Opens the add-card page at the add button's screen position; unlike the main button
            // path, mListener is used without a null check.
            int[] location = new int[2];
            mAddBtn.getLocationOnScreen(location);
            mListener.onPaycardWeb("Purse/IPayCardManager", "getAddCardUrl",
                    new String[]{"http://success", "http://error", lang},
                    ContextCompat.getColor(getContext(), R.color.blue_grey_700), location,
                    new BalancePage.WebCallback() {
                        @Override
                        public boolean onError() {
                            return false;
                        }
                        @Override
                        public boolean onSuccess() {
                            updateStatus(true);
                            return true;
                        }
                    }
            );
        } else if(v.equals(mRemoveBtn)) {
            removeCard();
        }
    }

    @Override
    protected void selectCard(final boolean select) {
        super.selectCard(select);
        if (mCards.size() == 1) {
            mButton.setEnabled(!select);
            mButton.setText(select ? getResources().getString(R.string.pay_card_btn_selected)
                    : getResources().getString(mButtonText));
            // In remote mode, a selected single card's button keeps the highlight only while the
            // slot is focused.
            if(MethodSelector.getInstance().isRemote()) {
                if(!select) {
                    mButton.setFocused(false);
                } else if(mFocused) {
                    mButton.setFocused(true);
                }
            }
        } else {
            mButton.setText(select ? getResources().getString(R.string.pay_card_btn_change)
                                   : getResources().getString(mButtonText));
        }
        if (mCards.size() == 0) {
            mBackground.setColor(select ? ContextCompat.getColor(getContext(), R.color.cyan_800) : mCardColor);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(select ? null : mOutlineProvider);
            }
            for (Card card : mCards) {
                card.setColor(select ? ContextCompat.getColor(getContext(), R.color.cyan_800) : mCardColor);
            }
        }
    }

    @Override
    protected void onOpen() {
        super.onOpen();
        if (mCards.size() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mButton.bringToFront();
                mAddBtn.bringToFront();
                mRemoveBtn.bringToFront();
            } else {
                float elevation = mCards.size() > 0 ? mCards.get(0).view.getElevation() : 0;
                mButton.setElevation(elevation);
                mAddBtn.setElevation(elevation);
                mRemoveBtn.setElevation(elevation);
            }
            mAddBtn.setAlpha(0);
            mAddBtn.setVisibility(VISIBLE);
            mRemoveBtn.setAlpha(0);
            mRemoveBtn.setVisibility(VISIBLE);
            mAddBtn.animate().alpha(1).setDuration(200).start();
            mRemoveBtn.animate().alpha(1).setDuration(200).start();
            for (Card card : mCards) {
                card.onOpen();
            }
        }
    }

    @Override
    protected void setBaseline(float baselineY) {
        super.setBaseline(baselineY);
        if(mAddBtn != null) {
            mAddBtn.setBaselineY(baselineY);
        }
        if(mRemoveBtn != null) {
            mRemoveBtn.setBaselineY(baselineY);
        }
    }

    @Override
    protected void onClose() {
        super.onClose();
        if (mCards.size() > 0) {
            mAddBtn.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mAddBtn.setVisibility(GONE);
                }
            }).start();
            mRemoveBtn.animate().alpha(0).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mRemoveBtn.setVisibility(GONE);
                }
            }).start();
            for (Card card : mCards) {
                card.onClose();
            }
        }
    }

    @Override
    protected void setElevationCompat(final float elevation) {
        super.setElevationCompat(elevation);
        if (mCards.size() > 0) {
            for (Card c : mCards) {
                c.setElevation(elevation - ELEVATION);
            }
        }
    }

    @Override
    protected void update() {
        super.update();
        for (Card card : mCards) {
            card.updateState();
        }
        // The slot icon hides only when fully open with cards, since each card view shows its own
        // icon.
        mIcon.setAlpha(mOpenFraction == 1 && mCards.size() > 0 ? 0 : 0.7f);
    }

    @Override
    protected View getIcon() {
        Card card = getActiveCard();
        return card != null ? card.icon : null;
    }

    private Card getActiveCard() {
        return mCards.size() > 0 ? mCards.get(0) : null;
    }

    /**
     * One saved card: a FrameLayout with title, grouped number, alias text and icon. It keeps its
     * own offset, elevation factor and value, and the rect its background and outline are drawn
     * into.
     */
    private class Card implements View.OnLayoutChangeListener {
        private float elevationFactor;
        private float elevationValue;
        private final Rect rect = new Rect();
        private int x;
        final String name;
        final FrameLayout view;
        final TextView cardTitle;
        final CardBackground background;
        final ImageView icon;
        final TextView numView;
        final TextView nameView;

        private Card(String name, String num) {
            OttApplication.getInstance().setDensity(false, getResources());
            this.name = name;
            view = new FrameLayout(getContext());
            cardTitle = makeTitle();
            view.addView(cardTitle);
            // Every card view has the slot's full open width; updateState narrows the drawn rect
            // instead.
            view.setLayoutParams(new ViewGroup.LayoutParams(mOpenWDefault, ViewGroup.LayoutParams.MATCH_PARENT));
            background = new CardBackground(ContextCompat.getColor(getContext(), R.color.blue_grey_800), mRadius, view);
            view.setBackground(background);
            view.addOnLayoutChangeListener(this);
            numView = new TextView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            numView.setLayoutParams(params);
            numView.setAllCaps(true);
            numView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            numView.setTypeface(Typeface.MONOSPACE);
            numView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            view.addView(numView);
            nameView = new TextView(getContext());
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameView.setLayoutParams(nameParams);
            nameView.setText(name);
            nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.white_70));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            nameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            nameView.setAlpha(0);
            view.addView(nameView);
            icon = new ImageView(getContext());
            icon.setAlpha(0.7f);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(mIconSize, mIconSize);
            iconParams.setMargins(0, 0, mIconMargin, mIconMargin);
            iconParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.pay_card_masterpass_logo));
            icon.setLayoutParams(iconParams);
            view.addView(icon);
            // The mask is split into four space-separated groups of four characters; a mask
            // shorter than 16 characters throws StringIndexOutOfBoundsException.
            numView.setText(num.substring(0,4) + " " + num.substring(4,8) + " " + num.substring(8,12) + " " + num.substring(12,16));
            numView.setAlpha(0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Uses the rect kept current by updateState, so the shadow follows the
                            // drawn card shape.
                            outline.setRoundRect(rect, mRadius);
                        }
                    }
                });
            }
        }

        /**
         * Sizes and positions the card from the slot's open fraction. The width goes from mCloseW
         * to mOpenWDefault: with 200 and 400 at fraction 0.5 it is 300. The offset is scaled the
         * same way, so a closed slot stacks every card at 0.
         */
        void updateState() {
            int left = mRect.left;
            int w = (int) (mCloseW + (mOpenWDefault - mCloseW) * mOpenFraction);
            rect.set(left, mRect.top, left + w, mRect.bottom);
            background.setPosition(rect);
            view.setX(x * mOpenFraction);
            icon.setX(rect.right - mIconMargin - mIconSize);
            icon.setY(mIcon.getY());
            cardTitle.setY(mRect.top + mIconMargin);
            nameView.setX(rect.right - mIconMargin - nameView.getWidth());
            nameView.setY(mTitle.getY() + mTitle.getHeight() / 2 - nameView.getHeight() / 2);
        }

        public void setColor(int color) {
            background.setColor(color);
        }

        public void setX(int x) {
            this.x = x;
        }

        public float getRight() {
            // The right edge in the slot's coordinates, view position plus drawn rect; changeCard
            // uses it as a slide target.
            return view.getX() + rect.right;
        }

        void onOpen() {
            nameView.animate().alpha(1).setDuration(200).start();
            numView.animate().alpha(1).setDuration(200).start();
        }

        void onClose() {
            nameView.animate().alpha(0).setDuration(100).start();
            numView.animate().alpha(0).setDuration(100).start();
        }

        /**
         * Elevation is the factor times the value; each setter stores its part and recomputes with
         * the other, so they can be called in either order.
         */
        public void setElevation(float elevation) {
            elevationValue = elevation;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(elevationFactor * elevation);
            } else {
                background.setElevation(elevationFactor * elevation);
            }
        }

        void setElevationFactor(int factor) {
            elevationFactor = factor;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(elevationValue * elevationFactor);
            } else {
                background.setElevation(elevationValue * elevationFactor);
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Re-running updateState after each layout keeps the text and icon aligned with the
            // new view size.
            updateState();
        }

        void setBrightness(int factor) {
            background.setBrightness(factor);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Once the main button is laid out, the add button is placed half its width plus two radii
        // right of the button's right edge, and the remove button one width plus two radii
        // further.
        if(v.equals(mButton)) {
            mAddBtn.setBaselineX(v.getX() + v.getWidth() + mAddBtn.getLayoutParams().width / 2 + mRadius * 2);
            mRemoveBtn.setBaselineX(mAddBtn.getBaselineX() + mRemoveBtn.getLayoutParams().width + mRadius * 2);
        }
    }

    public String getActiveCardName() {
        // Null when the list is null or empty.
        return mCards != null && mCards.size() > 0 ? mCards.get(0).name : null;
    }
}
