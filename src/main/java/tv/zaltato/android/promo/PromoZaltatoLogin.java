/*
 * Shows a login promotion button sliding up from the bottom of the given container, sixty seconds
 * after construction, but only if the user is not typing and none of the Login, User, Education or
 * Onboarding fragments is present. The constructor schedules that check on the handler. The check
 * asks AuthTv for offers, and a successful reply leads to showZaltatoButton, which inflates and
 * fills the promo, slides it in, takes focus and schedules its own removal after ten seconds.
 * close puts focus back on the previous view, slides the promo down and removes it. Detaching the
 * container cancels all pending handler work and clears mAttached and mViewGroup, and later steps
 * check these before touching views.
 */
package tv.zaltato.android.promo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.textfield.TextInputEditText;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.IllegalFormatConversionException;

import me.zaltato.android.ZaltatoMeSdk;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.fragments.auth.AuthButton;
import tv.zaltato.android.fragments.auth.LoginOffers;

public class PromoZaltatoLogin implements View.OnClickListener {

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. Every
     * delayed task goes through it, so a single removeCallbacksAndMessages(null) cancels them all.
     */
    private Handler handler = new Handler();
    /**
     * Starts true and is set to false once, on detach. It is never set back, so a detached
     * instance never shows the promo again.
     */
    private boolean mAttached = true;

    /**
     * Stays null when the promo view is not a ViewGroup. In that case the constructor schedules
     * nothing.
     */
    private ViewGroup mViewGroup;

    public PromoZaltatoLogin(View promo) {
        if (promo instanceof ViewGroup) {
            mViewGroup = (ViewGroup) promo;

            promo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Order matters: the flag and the cancelled callbacks stop any further show or
                    // close, and mViewGroup is cleared only after that, so stale runnables find
                    // null instead of a detached container.
                    mAttached = false;
                    handler.removeCallbacksAndMessages(null);
                    v.removeOnAttachStateChangeListener(this);
                    mViewGroup = null;
                }
            });

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Detach may have run before this delayed task fires.
                    if (mViewGroup != null) {

                        Context context = mViewGroup.getContext();

                        if (context instanceof Activity) {
                            if (((MainActivity) context).getCurrentFocus() instanceof TextInputEditText) {
                                //возможно идет ввод логина или пароля
                                return;
                            }
                            if (((Activity) context).getFragmentManager().findFragmentByTag("Login") != null ||
                                    ((Activity) context).getFragmentManager().findFragmentByTag("User") != null ||
                                    ((Activity) context).getFragmentManager().findFragmentByTag("Education") != null ||
                                    ((Activity) context).getFragmentManager().findFragmentByTag("Onboarding") != null) {
                                //не будем отображать это предложение
                                return;
                            }
                        }

                        // AuthTv is initialised lazily with the application context, so the
                        // singleton does not keep the activity alive.
                        if (AuthTv.getInstance() == null) {
                            if (mViewGroup == null) {
                                return;
                            }
                            AuthTv.init(mViewGroup.getContext().getApplicationContext());
                        }

                        AuthTv.getInstance().checkOffers(new AuthTv.AuthTVCallback() {
                            @Override
                            public void onSuccess() {
                                if (AuthTv.getInstance() != null) {
                                    final LoginOffers loginOffers = AuthTv.getInstance().getOffers();
                                    if (loginOffers != null) {
                                        // Only the first offer is shown. This callback may arrive
                                        // off the main thread; showZaltatoButton re-posts itself
                                        // when it does.
                                        showZaltatoButton(mViewGroup, loginOffers.getOffer(0));
                                    }
                                }
                            }

                            // Errors are ignored and the check is not scheduled again, so a failed
                            // offer request means no promo for this instance.
                            @Override
                            public void onError(String error) {

                            }
                        });
                    }
                }
            };
            // A single attempt, 60000 ms (one minute) after construction.
            handler.postDelayed(runnable, 60000);
        }
    }

    private void showZaltatoButton(final ViewGroup viewGroup, final LoginOffers.Offer offer) {
        // The re-post reaches the main thread only if this object was built on the main thread,
        // because the handler uses the looper of the thread that built it.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showZaltatoButton(viewGroup, offer);
                }
            });
            return;
        }

        // Checked after the thread hop, because the container may have been detached in the
        // meantime.
        if (!mAttached) {
            return;
        }

        final Context context = viewGroup.getContext();
        OttApplication.getInstance().setDensity(true, context.getResources());
        final View v = LayoutInflater.from(context).inflate(R.layout.promo_zaltato_button, viewGroup, false);
        String text = context.getString(R.string.user_zaltato_descr);
        try {
            // The first try passes pack then chCount. If the resource's format specifiers do not
            // match those types, the retry swaps the order and keeps only the part of pack before
            // its first underscore, e.g. "premium_hd" becomes "premium". If both fail, the
            // unformatted resource text is shown.
            text = String.format(text, offer.pack, offer.chCount);
        } catch (IllegalFormatConversionException e) {
            try {
                text = String.format(text, offer.chCount, offer.pack.split("_")[0]);
            } catch (IllegalFormatConversionException ignored) {
            }
        }
        ((TextView) v.findViewById(R.id.description)).setText(text);

        FrameLayout shadow = new FrameLayout(viewGroup.getContext());

        // measure(0, 0) means UNSPECIFIED in both dimensions, which gives the view's natural
        // height. The view has not been laid out yet, so its top is 0 and setY turns into a
        // translationY equal to that height, which pushes it down by its own height. The animation
        // to 0 below slides it up into place.
        v.measure(0, 0);
        v.setY(v.getMeasuredHeight());
        shadow.setBackgroundColor(0xff00ffff);

        viewGroup.addView(v);
        View btn = v.findViewById(R.id.zaltato);
        // Key handling and focus are set up only when the zaltato child is an AuthButton.
        // Otherwise only the click listener and the auto-close apply.
        if (btn instanceof AuthButton) {
            ((AuthButton) btn).setAuthButtonChangesListener(new AuthButton.AuthButtonChanges() {
                @Override
                public void onFocusChange(boolean hasFocus) {

                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Center or Enter acts as a click, and any other key dismisses the promo. Both
                    // key handlers return true, so every key is consumed while the button has
                    // focus.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        onClick(v);
                    } else {
                        close(v);
                    }
                    return true;
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    return true;
                }
            });
            // The current focus is saved here so that close can give it back after the button
            // takes focus.
            mFocusedView = ((MainActivity) context).getCurrentFocus();
            btn.requestFocus();
        }
        v.setOnClickListener(this);
        v.animate().translationY(0).start();
        // Auto-closes after 10000 ms. close cancels this timer when the user acts first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAttached) {
                    close(v);
                }
            }
        }, 10000);
    }

    private View mFocusedView;

    /**
     * Clears every pending handler task, including the auto-close timer, so each promo is closed
     * only once.
     */
    private void close(final View v) {
        handler.removeCallbacksAndMessages(null);
        if (mFocusedView != null) {
            mFocusedView.requestFocus();
            mFocusedView = null;
        }
        // Slides down by the laid-out height and then removes the view. Removal is skipped after
        // detach because mViewGroup is null by then.
        v.animate().translationY(v.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (mAttached) {
                    mViewGroup.removeView(v);
                }
            }
        }).start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Called both by a tap on the promo root and by the Center/Enter key handler. The current
     * AuthTv account name is passed when AuthTv exists, and null otherwise.
     */
    @Override
    public void onClick(final View v) {
        Activity activity = (Activity) mViewGroup.getContext();
        ZaltatoMeSdk.getInstance(mViewGroup.getContext()).selectAccount(activity, 2005, AuthTv.getInstance() != null ? AuthTv.getInstance().getAccountName() : null);
        close(v);
    }
}
