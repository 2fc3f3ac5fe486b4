/*
 * Shows a popup card of link buttons taken from the app_bar_like layout and opens the chosen link
 * in another app. The buttons are the holder's existing children. D-pad keys, or prev, next and
 * ok, move a highlighted index over them and activate it, while MethodSelector callbacks turn that
 * highlight on or off. A caller sets the anchor with setPosition before attaching; on attach the
 * card right-aligns to it and grows from its top-right corner, and close shrinks and removes it. A
 * successful or a failed launch both end by asking a PopUpPanel parent to remove itself.
 */
package tv.zaltato.android.ui.top;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.cardview.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.top.PopUpPanel;
import tv.zaltato.android.utils.MethodSelector;

public class LikePanel extends CardView implements MethodSelector.Observer, View.OnClickListener {
    private int mRight, mTop;
    private int mSelected;
    /**
     * Holder children in layout order; mSelected indexes into this array.
     */
    View[] views;

    public LikePanel(Context context) {
        super(context);
        setAlpha(0f);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCardElevation(10);
        inflate(getContext(), R.layout.app_bar_like, this);

        ViewGroup holder = (ViewGroup) findViewById(R.id.holder);
        // Every child of holder becomes a selectable row, so adding a button to the layout also
        // adds it to key navigation.
        int cnt = holder.getChildCount();
        views = new View[cnt];
        for (int i = 0; i < cnt; ++i) {
            views[i] = holder.getChildAt(i);
            views[i].setOnClickListener(this);
        }
        mSelected = 0;
        // The panel observes MethodSelector from construction onward; onDetachedFromWindow removes
        // the observer.
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MethodSelector.getInstance().unregisterObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the same placement as the cast panel: measure at natural size, shift left by the
        // measured width so the right edge meets mRight, then scale up from the top-right pivot
        // over 200 ms.
        measure(0, 0);
        setX(mRight);
        setX(getX() - getMeasuredWidth());
        setY(mTop);
        setPivotX(getMeasuredWidth());
        setPivotY(0);
        setScaleX(0f);
        setScaleY(0f);
        setAlpha(1f);

        animate().scaleY(1).scaleX(1).setDuration(200).start();
    }

    public void setPosition(View v) {
        int[] pos = new int[2];

        v.getLocationOnScreen(pos);
        mRight = pos[0] + v.getWidth();
        mTop = pos[1];
    }

    public void close() {
        // A no-op when detached. The parent is kept for the end action, which removes the panel
        // after the 200 ms shrink.
        if (getParent() != null) {
            final ViewGroup parent = (ViewGroup) getParent();
            animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(LikePanel.this);
                }
            }).start();
        }
    }

    @Override
    public void onChangeInputMethod(int method) {
        // Indexes views without a bounds check, so the holder must have at least one child. Method
        // 2 shows the hover color; any other value clears it.
        if (method == 2)
            views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
        else
            views[mSelected].setBackgroundColor(Color.TRANSPARENT);
    }

    public void prev() {
        if (mSelected > 0) {
            views[mSelected].setBackgroundColor(Color.TRANSPARENT);
            --mSelected;
            views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
        }
    }

    public void next() {
        // Stops at the last row rather than wrapping; prev likewise stops at row 0.
        if (mSelected + 1 < views.length) {
            views[mSelected].setBackgroundColor(Color.TRANSPARENT);
            ++mSelected;
            views[mSelected].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.hover_like));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                prev();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                next();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                ok();
                break;
        }
        // The key is still passed on to CardView after handling, whatever its code.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        String url = null;
        // Only the two known button ids yield a URL; any other view leaves url null and the popup
        // open.
        switch (v.getId()) {
            case R.id.facebook:
                url = "https://www.facebook.com/example.page";
                // getPackageInfo throws when the named package is absent, which keeps the plain
                // web URL; when it is present, the URL is wrapped in that app's deep-link scheme.
                try {
                    // open through the Facebook app when it is installed
                    getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    url = "fb://facewebmodal/f?href=" + url;
                } catch (Exception ignored) {

                }
                break;
            case R.id.google:
                url = "https://plus.google.com/+examplepage";
                break;
        }
        if (url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // A missing handler or a permission refusal is reported in a long toast instead of
            // propagating; for a refusal, the toast also shows the exception message.
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "Cant't opent link " + url, Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Toast.makeText(getContext(), "Cant't opent link " + url + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            ViewParent parent = getParent();
            if (parent instanceof PopUpPanel) {
                ((PopUpPanel) parent).selfRemove();
            }
        }
    }

    public void ok() {
        // Activates the highlighted row as if it had been clicked.
        if (mSelected >= 0 && mSelected < views.length) {
            onClick(views[mSelected]);
        }
    }
}
