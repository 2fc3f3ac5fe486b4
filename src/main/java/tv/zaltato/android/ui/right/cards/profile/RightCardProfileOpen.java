/*
 * Implements the expanded profile view, which fills in the user name and picture once at inflation
 * (skipped in the layout editor). It also reports half the picture's measured size, which the card
 * uses as the target for moving the compact badge.
 */
package tv.zaltato.android.ui.right.cards.profile;

import android.content.Context;
import android.graphics.Point;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;

public class RightCardProfileOpen extends ConstraintLayout {

    public RightCardProfileOpen(Context context) {
        this(context, null);
    }

    public RightCardProfileOpen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardProfileOpen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            TextView name = findViewById(R.id.userName);
            name.setText(AuthTv.getInstance().getUserName(getContext()));

            ImageView v =findViewById(R.id.userPic);
            v.setImageBitmap(Data.getInstance().getUserPic());
        }

    }

    /**
     * Calls measure with spec 0 (UNSPECIFIED) so sizes exist even before layout, as when it is
     * called right after inflation. It returns half the picture's measured width and height (a
     * 160x160 picture gives (80, 80)), or (0, 0) without a picture.
     */
    public Point getCenterUserPic() {
        int x = 0;
        int y =0;
        View v = findViewById(R.id.userPic);
        if (v != null) {
            measure(0, 0);
            x = v.getMeasuredWidth() / 2;
            y = v.getMeasuredHeight() / 2;
        }
        return new Point(x, y);
    }
}
