/*
 * Builds one entry of the right column from two styled attributes: an icon resource at index 0 and
 * a title string at index 1. It inflates a title row showing the icon and the title in upper case.
 * Any exception raised while building the row is logged, and the TypedArray is always recycled.
 */
package tv.zaltato.android.ui.right;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.R;

public class RightRootItem extends FrameLayout {

    public RightRootItem(Context context) {
        this(context, null);
    }

    public RightRootItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightRootItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RightRootItem, 0, 0);
        try {
            // Defaults to -1 when no icon attribute is given.
            int icon = a.getResourceId(0, -1);
            String title = a.getString(1);
            createTitle(icon, title);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: " + e.getMessage());
        } finally {
            a.recycle();
        }
    }

    private void createTitle(int icon, String title) {
        // The row is inflated without attaching and then added in the constructor. This makes it
        // the first child, ahead of any children added from XML later. toUpperCase uses the
        // default locale.
        ViewGroup titleView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.right_root_item_title, this, false);
        ((ImageView) titleView.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) titleView.findViewById(R.id.title)).setText(title.toUpperCase());
        addView(titleView);
    }
}
