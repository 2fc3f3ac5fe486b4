/*
 * Shows a popup card listing the media routes that ZaltatoCast reports, one row per route with an
 * icon and a name, and starts casting to the row that is clicked or confirmed. A caller sets the
 * anchor with setPosition before adding the panel. On attach, the panel right-aligns itself to
 * that anchor's top-right corner and grows out from there. While attached it observes
 * MethodSelector, which turns the selected row's highlight on or off, and prev, next and ok move
 * and activate that selection. Choosing a row connects, then asks a PopUpPanel parent to remove
 * itself.
 */
package tv.zaltato.android.ui.top;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaRouter;
import androidx.cardview.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.cast.ZaltatoCast;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.ui.views.top.PopUpPanel;
import tv.zaltato.android.utils.ImageLoader;
import tv.zaltato.android.utils.MethodSelector;

public class CastPanel extends CardView implements MethodSelector.Observer, View.OnClickListener {
    /**
     * Right edge and top of the anchor view in screen pixels, set by setPosition and read when the
     * panel is attached.
     */
    private int mRight, mTop;
    /**
     * Index into views of the highlighted row; it starts at 0 and prev and next keep it inside the
     * array.
     */
    private int mSelected;
    View[] views;

    public CastPanel(Context context) {
        super(context);
        // Kept invisible until onAttachedToWindow has positioned and scaled it, so it never shows
        // at its default spot.
        setAlpha(0f);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCardElevation(10);
        OttApplication.getInstance().setDensity(false, getResources());

        inflate(getContext(), R.layout.app_bar_cast, this);

        ViewGroup holder = (ViewGroup) findViewById(R.id.holder);
        // Rows are built once from this list; routes that appear later are not shown until a new
        // panel is created.
        List<MediaRouter.RouteInfo> castDevices = ZaltatoCast.getInstance().getDevices();
        int cnt = castDevices.size();
        views = new View[cnt];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < cnt; ++i) {
            MediaRouter.RouteInfo info = castDevices.get(i);
            views[i] = inflater.inflate(R.layout.app_bar_cast_item, holder, false);
            ImageView img = (ImageView) views[i].findViewById(R.id.image);
            // A route's own icon URI takes precedence. Otherwise the device type picks a built-in
            // drawable, and other types get no image.
            if (info.getIconUri() != null) {
                img.setImageBitmap(null);
                new ImageLoader(img, info.getIconUri().toString());
            } else {
                switch (info.getDeviceType()) {
                    case MediaRouter.RouteInfo.DEVICE_TYPE_TV:
                        img.setImageResource(R.drawable.ic_tv_light);
                        break;
                    case MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER:
                        img.setImageResource(R.drawable.ic_speaker_light);
                        break;
                    default:
                        img.setImageBitmap(null);
                        break;
                }
            }
            TextView text = (TextView) views[i].findViewById(R.id.text);
            text.setText(info.getName());
            views[i].setOnClickListener(this);
            // This route id tag is what onClick reads to know which route to connect to.
            views[i].setTag(info.getId());//only for start
            holder.addView(views[i]);
        }
        // With no routes, views is empty, and the guards in onChangeInputMethod, prev, next and ok
        // turn every navigation call into a no-op.
        mSelected = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MethodSelector.getInstance().unregisterObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MethodSelector.getInstance().registerObserver(this);

        // measure(0, 0) measures with unspecified specs, so the card's natural width is known
        // before layout. Example: an anchor at x 900 that is 48 wide gives mRight 948, and a
        // 300-pixel-wide card is placed at x 648, its right edge flush with the anchor's.
        measure(0, 0);
        setX(mRight);
        setX(getX() - getMeasuredWidth());
        setY(mTop);
        // The pivot sits at the top-right corner, so the 200 ms scale-up appears to grow out of
        // the anchor.
        setPivotX(getMeasuredWidth());
        setPivotY(0);
        setScaleX(0f);
        setScaleY(0f);
        setAlpha(1f);

        animate().scaleY(1).scaleX(1).setDuration(200).start();
    }

    /**
     * Must be called before the panel is attached, because onAttachedToWindow reads the stored
     * values; the screen coordinates are applied as the panel's X/Y within its parent.
     */
    public void setPosition(View v) {
        int[] pos = new int[2];

        v.getLocationOnScreen(pos);
        mRight = pos[0] + v.getWidth();
        mTop = pos[1];
    }

    public void close() {
        // Does nothing when not attached. The parent is captured now because the removal only runs
        // after the 200 ms shrink finishes.
        if (getParent() != null) {
            final ViewGroup parent = (ViewGroup) getParent();
            animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(CastPanel.this);
                }
            }).start();
        }
    }

    @Override
    public void onChangeInputMethod(int method) {
        if (mSelected >= 0 && views.length > mSelected) {
            // Method 2 paints the current row with the hover color; any other value clears it.
            if (method == 2)
                views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
            else
                views[mSelected].setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void prev() {
        if (mSelected > 0) {
            views[mSelected].setBackgroundColor(Color.TRANSPARENT);
            --mSelected;
            views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
        }
    }

    public void next() {
        if (mSelected + 1 < views.length) {
            views[mSelected].setBackgroundColor(Color.TRANSPARENT);
            ++mSelected;
            views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
        }
    }

    @Override
    public void onClick(View v) {
        playSoundEffect(SoundEffectConstants.CLICK);
        Object obj = v.getTag();
        // Rows built here always carry a String route id; a view without one only closes the
        // popup.
        if (obj instanceof String) {
            startCast((String) obj);
        }
        ViewParent parent = getParent();
        // Only a PopUpPanel parent is asked to remove itself; with any other parent the panel
        // stays open.
        if (parent instanceof PopUpPanel) {
            ((PopUpPanel) parent).selfRemove();
        }
    }

    public void ok() {
        // Logs the selected index at error level before activating it; an out-of-range index does
        // nothing.
        Log.e(getClass().getName(), "OK " + mSelected);
        if (mSelected >= 0 && mSelected < views.length) {
            onClick(views[mSelected]);
        }
    }

    private void startCast(String routeId) {
        // Player is told to switch to casting only when the connect call reports success.
        if (ZaltatoCast.getInstance().connect(getContext(), routeId))
            Player.getInstance().castConnect();
    }
}
