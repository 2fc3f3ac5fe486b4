/*
 * Shows one account as a focusable card: its name as text and its avatar loaded by Picasso from a
 * URL and redrawn as a circle, or a default drawable when the URL is null, empty or fails to load.
 * The child views are looked up once inflation finishes, and onFinishInflate does not call
 * setContent, so setAccount changes the screen only when called afterwards. Focus changes and
 * touches both go through setFocus, which shrinks the avatar toward its top and fades in the back
 * view.
 */
package me.zaltato.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import me.zaltato.android.R;
import me.zaltato.android.account.ZaltatoMeAccount;

public class ExistsAccountView extends FrameLayout {
    /**
     * Values copied from the last account given to setAccount; a null or empty avatar URL selects
     * the default drawable.
     */
    private String mName;
    private String mAvatar;
    /**
     * Child views found by id after inflation; each stays null if the layout lacks that id, and
     * every use checks for null.
     */
    private View mBackView;
    private TextView mNameView;
    private ImageView mAvatarView;

    public ExistsAccountView(@NonNull Context context) {
        this(context, null);
    }

    public ExistsAccountView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExistsAccountView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Lets the card take focus, which is what drives onFocusChanged and the focused look.
        setFocusable(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackView = findViewById(R.id.back);
        mNameView = findViewById(R.id.name);
        mAvatarView = findViewById(R.id.image);
    }

    /**
     * The account must not be null; its fields are read directly and the views refreshed at once.
     */
    public void setAccount(ZaltatoMeAccount account) {
        mName = account.name;
        mAvatar = account.avatar_url;
        setContent();
    }

    private void setContent() {
        if (mNameView != null) {
            mNameView.setText(mName);
        }
        if (mAvatarView != null) {
            if (mAvatar != null && mAvatar.length() > 0) {
                // The load is asynchronous; the callback runs later and checks mAvatarView again
                // before touching it.
                Picasso.get()
                        .load(mAvatar)
                        .into((ImageView) findViewById(R.id.image), new Callback() {
                            @Override
                            public void onSuccess() {
                                if (mAvatarView != null) {
                                    // Runs after Picasso has set the image; it is rewrapped as a
                                    // circle, e.g. a 120x80 bitmap gets radius 40.
                                    Bitmap imageBitmap = ((BitmapDrawable) mAvatarView.getDrawable()).getBitmap();
                                    RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
                                    imageDrawable.setCornerRadius(
                                            Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                                    imageDrawable.setCircular(true);
                                    mAvatarView.setImageDrawable(imageDrawable);
                                }

                            }

                            @Override
                            public void onError(Exception e) {
                                if (mAvatarView != null) {
                                    mAvatarView.setImageResource(R.drawable.account_me);
                                }
                            }
                        });
            } else {
                mAvatarView.setImageResource(R.drawable.account_me);
            }

        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setFocus(gainFocus);
    }

    private void setFocus(boolean gainFocus) {
        if (mAvatarView != null) {
            // Pivot at the horizontal middle of the layout width and at the top edge, so the
            // avatar shrinks toward its top centre; a width of 120 gives pivot 60 by integer
            // division.
            mAvatarView.setPivotX(mAvatarView.getLayoutParams().width / 2);
            mAvatarView.setPivotY(0);
            mAvatarView.animate()
                    .scaleX(gainFocus ? .5f : 1f)
                    .scaleY(gainFocus ? .5f : 1f)
                    .setDuration(200)
                    .start();
        }
        if (mBackView != null) {
            // The back view becomes fully visible on focus and invisible otherwise, a little
            // slower than the avatar scaling.
            mBackView.animate()
                    .alpha(gainFocus ? 1f : 0f)
                    .setDuration(300)
                    .start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressing shows the focused look and releasing or cancelling restores it; other actions
        // change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setFocus(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setFocus(false);
                break;
        }
        // Returning true even for ACTION_DOWN keeps the later UP or CANCEL of the gesture coming
        // here, so the focused look gets undone.
        super.onTouchEvent(event);
        return true;
    }
}
