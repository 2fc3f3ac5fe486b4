/*
 * A plain LinearLayout subclass that adds no behaviour of its own; each constructor passes the
 * context, attributes and default style straight to LinearLayout, so it can be inflated from XML.
 */
package tv.zaltato.android.ui.views.right.root;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RootItem extends LinearLayout {

    public RootItem(Context context) {
        super(context);
    }

    public RootItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RootItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
