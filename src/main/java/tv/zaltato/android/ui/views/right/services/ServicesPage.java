/*
 * A RightPage that inflates the services layout into itself and forwards each focus change to the
 * ServicesForm found there by id, after the superclass has handled the change.
 */
package tv.zaltato.android.ui.views.right.services;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.right.RightPage;

public class ServicesPage extends RightPage {

    private final ServicesForm mMainForm;

    public ServicesPage(@NonNull Context context) {
        this(context, null);
    }

    public ServicesPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServicesPage(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as root attaches the layout's children here, which is why the
        // form lookup below can find it.
        LayoutInflater.from(context).inflate(R.layout.right_services, this);

        mMainForm = findViewById(R.id.form);
    }

    @Override
    public void setFocused(boolean state) {
        super.setFocused(state);

        // Relies on the form found in the constructor, so the services layout must contain a view
        // with the form id.
        mMainForm.setFocused(state);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
