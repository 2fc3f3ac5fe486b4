/*
 * A PayCard that is selected by a click or by a remote-control confirm key. Once selected, its
 * button is disabled and relabelled, and the background turns cyan. Card focus opens or closes the
 * card through animateOpen. In remote mode, the button's focus follows the card's focus only while
 * the card is unselected.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;

public class EasyPayCard extends PayCard {

    private boolean mFocused;

    public EasyPayCard(@NonNull Context context) {
        this(context, null);
    }

    public EasyPayCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyPayCard(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean result = true;

        switch (keyCode){
            // Enter and D-pad center act as a click and are consumed; all other keys go to the
            // parent class.
            case KeyEvent.KEYCODE_ENTER://66
            case KeyEvent.KEYCODE_DPAD_CENTER://23
                onClick(this);
                break;
            default:
                result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // Clicking an already selected card does nothing, because this path only selects.
        if(!mSelected) {
            selectCard(true);
        }
    }

    @Override
    protected void selectCard(boolean selected) {
        super.selectCard(selected);

        mButton.setEnabled(!selected);
        mButton.setText(selected ? getResources().getString(R.string.pay_card_btn_selected) : getResources().getString(R.string.pay_card_btn_select));

        // In remote mode, deselecting removes the button's focus. Selecting gives focus back only
        // if setFocused last recorded the card as focused.
        if(MethodSelector.getInstance().isRemote()){
            if(!selected){
                mButton.setFocused(false);
            }else if(mFocused){
                mButton.setFocused(true);
            }
        }

        mBackground.setColor(selected ? ContextCompat.getColor(getContext(), R.color.cyan_800) : mCardColor);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);

        animateOpen(focused);

        // selectCard reads this value to decide whether the button regains focus.
        mFocused = focused;

        if(MethodSelector.getInstance().isRemote() && !mSelected) {
            mButton.setFocused(focused);
        }
    }

    @Override
    protected void onOpen() {
        super.onOpen();
    }

    @Override
    protected void onClose() {
        super.onClose();
    }
}
