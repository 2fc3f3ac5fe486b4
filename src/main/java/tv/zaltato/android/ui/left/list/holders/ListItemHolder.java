/*
 * Binds one channel row of a RecyclerView list and keeps it in step with its Channel. set detaches
 * the holder from any previous channel, registers it as an observer of the new one, fills the logo
 * and the three-digit number, sets the alphas for the active state and then calls the subclass
 * hook setInternal. The flags act (active row) and sel (focused row) are shared state: setIcons,
 * setActive, setFocused and the animations read them to choose the star icon and the dimming.
 * clear unregisters the holder and drops the channel, after which the callbacks that check for a
 * null channel do nothing.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.view.SVGImageView2;

public abstract class ListItemHolder extends RecyclerView.ViewHolder implements Channel.Observer {
    /**
     * Active marker; it is shown and hidden through alpha 1 or 0, not visibility, so its layout
     * size stays the same.
     */
    final View mActive;
    int type;
    protected Channel channel;
    Handler handler = new Handler();
    private final int bgColor = 0;
    /**
     * Four components in Color.argb order: alpha, red, green, blue.
     */
    private final int[] activeColor;
    boolean act;
    private boolean sel;
    private final TextView chNumber;
    private final SVGImageView2 logoView;
    private final View logoHolder;
    private final ImageView favIco;
    private final int[] selectorColor;

    ListItemHolder(View itemView, int type, int[] selectorColor, int[] activeColor)
    {
        super(itemView);
        this.selectorColor = selectorColor;
        this.activeColor = activeColor;

        mActive = itemView.findViewById(R.id.activeIndicator);
        logoView = (SVGImageView2) itemView.findViewById(R.id.logoView);
        logoHolder = itemView.findViewById(R.id.logoHolder);
        favIco = (ImageView) itemView.findViewById(R.id.favIco);
        chNumber = (TextView) itemView.findViewById(R.id.chNumber);
    }

    void onDetach() {
    }

    public void clear()
    {
        // Safe to call twice, because the second call finds channel already null.
        if (channel != null) {
            channel.unregisterObserver(this);
            channel = null;
        }
    }

    public void edit(boolean state, final Runnable fav) {
        // Acts only when state is true and the row is focused. The star grows to double size from
        // its top-left corner, and fav runs only if the row is still focused when that animation
        // ends.
        if(state && sel) {
            favIco.setPivotX(0);
            favIco.setPivotY(0);
            favIco.animate().scaleX(2).scaleY(2).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if(sel) {
                        fav.run();
                        favIco.animate().scaleX(1).scaleY(1).start();
                    }
                }
            }).start();
        }
    }

    public void set(Channel channel, boolean activeCh, boolean focused, int type) {
        // Unregister from the old channel first, so a recycled holder gets no callbacks for a row
        // it no longer shows.
        if (this.channel != null)
            this.channel.unregisterObserver(this);

        this.channel = channel;

        if (this.channel != null)
            this.channel.registerObserver(this);


        this.type = type;
        this.act = activeCh;
        this.sel = focused;

        // The flags are stored even for a null channel, but the views keep their old content.
        if (this.channel == null)
            return;

            logoView.setImageBitmap(channel.logo);
            // Zero-padded to three digits, so 7 becomes 007 while 1234 stays 1234.
            chNumber.setText(String.format(Locale.getDefault(), "%03d", channel.number));

        setIcons();

        mActive.setAlpha(act ? 1.f : 0.f);
        chNumber.setAlpha(act ? 0.7f : 0.3f);
        logoHolder.setAlpha(act ? 1.f : 0.54f);

        setInternal();
    }

    private void setIcons() {
        if (channel == null)
            return;

        // With remote control the star follows focus (sel); otherwise it follows the active flag
        // (act). Outside that state a favourite shows a white star and a non-favourite shows no
        // icon. Inside it, the star is yellow and filled or outlined according to fav.
        if (MethodSelector.getInstance().isRemote()) {
            if (!sel)
                if (channel.fav)
                    favIco.setImageResource(R.drawable.ic_star_white);
                else
                    favIco.setImageBitmap(null);
            else
                favIco.setImageResource(channel.fav ? R.drawable.ic_star_yellow : R.drawable.ic_star_border_yellow);
        } else {
            if (!act)
                if (channel.fav)
                    favIco.setImageResource(R.drawable.ic_star_white);
                else
                    favIco.setImageBitmap(null);
            else
                favIco.setImageResource(channel.fav ? R.drawable.ic_star_yellow : R.drawable.ic_star_border_yellow);
        }
    }

    protected abstract void setInternal();

    private int getBgColor() {
        return (act ?
                Color.argb(activeColor[0], activeColor[1], activeColor[2], activeColor[3]) : bgColor);
    }

    public void setActive(boolean active) {
        // Does nothing when the flag is unchanged, so setInternal is not rerun for the same state.
        if (act != active) {
            act = active;
            if (!act) {
                chNumber.setAlpha(0.3f);
                logoHolder.setAlpha(0.54f);
            } else {
                chNumber.setAlpha(0.7f);
                logoHolder.setAlpha(1.f);
            }
            mActive.setAlpha(act ? 1.f : 0.f);
            setInternal();
        }
    }

    public void setFocused(boolean focused, long delay) {
        // delay is not used here; ListItemHolderN uses it for its slide animations.
        sel = focused;
        setIcons();
    }

    public void select(boolean sel) {
    }

    private void showSelector() {
        // Drops pending posts on the shared handler, then runs a 250 ms animator that cancels
        // itself once focus is lost. When it ends, the icons are refreshed 500 ms later if the row
        // is still focused.
        handler.removeCallbacksAndMessages(null);
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!sel) {
                    animator.cancel();
                }
            }
        });
        animator.setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sel) {
                            setIcons();
                        }
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public void changeSprite(final int cur, final int pos, final boolean active) {

    }

    public boolean isActive() {
        return act;
    }

    public Rect getLogoRect() {
        Rect r = new Rect();
        ((View) logoView.getParent()).getHitRect(r);
        return r;
    }

    @Override
    public void onChangeLogo() {
        // Posted to the logo view's queue, and channel is checked again when it runs because clear
        // or set may have changed it by then.
        logoView.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null)
                    logoView.setImageBitmap(channel.logo);
            }
        });
    }

    public void getAnimationChangeType(int type) {
    }

    public void setFav(boolean fav) {
        if (channel != null) {
            // Writes the flag into the shared Channel object, so other holders showing that
            // channel pick it up at their next setIcons.
            channel.fav = fav;
            setIcons();
        }
    }
}
