/*
 * A bill card variant that, once inflated, fills its poster with a fixed colour and SVG pattern
 * (scale 1.6, offset, 0.3 alpha), three row names, a title and icon, two integer values and three
 * row colours.
 */
package tv.zaltato.android.ui.right.cards.bill;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import tv.zaltato.android.R;

public class RightCardBillBonus extends RightCardBillChild {
    public RightCardBillBonus(Context context) {
        this(context, null);
    }

    public RightCardBillBonus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardBillBonus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The parent locates mPoster during inflation, so it must run before the poster is
        // configured.
        super.onFinishInflate();

        mPoster.setBackgroundValues(Color.parseColor("#1976d2"), R.raw.right_bill_pattern_bonus, 1.6f,-0.123f, -0.28f, 0.3f);
        mPoster.setNames(R.string.right_card_bill_poster_promos, R.string.right_card_bill_poster_bonuses, R.string.right_card_bill_poster_prizes, R.string.right_card_bill_bonus, R.drawable.right_bill_bonus_icon);
        // Null for the first value leaves that row's value text empty.
        mPoster.setValuesInt(null, 149, 250);
        mPoster.setColors(Color.parseColor("#ffffff"),Color.parseColor("#1976d2"),Color.parseColor("#849139"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }
}
