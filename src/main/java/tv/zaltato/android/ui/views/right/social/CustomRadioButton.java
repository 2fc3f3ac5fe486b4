/*
 * A frame layout that stacks two full-size images and shows its checked state by setting the
 * checked image's alpha to 0 or 1. The checked image is added first, so it is drawn beneath the
 * main image. SVGs given to setSVG are rendered to pictures at once if the view already has a
 * size; otherwise they are rendered on the next size change.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

public class CustomRadioButton extends FrameLayout {

    private ImageView mMainImage;
    private ImageView mCheckedImage;
    /**
     * Index 0 holds the main picture and index 1 the checked picture; a null entry is skipped and
     * leaves that image unchanged.
     */
    private SVG[] svg;
    private boolean mChecked;


    public CustomRadioButton(Context context) {
        this(context, null);
    }

    public CustomRadioButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRadioButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mMainImage = new ImageView(context);
        mMainImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The software layer type makes this image render through a software canvas, which the
        // PictureDrawable contents are drawn into.
        mMainImage.setLayerType(LAYER_TYPE_SOFTWARE, null);

        mCheckedImage = new ImageView(context);
        mCheckedImage.setAlpha(0f);
        mCheckedImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCheckedImage.setLayerType(LAYER_TYPE_SOFTWARE, null);

        addView(mCheckedImage);
        addView(mMainImage);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rendering waits for a non-zero size, so SVGs set earlier are rendered here, and each
        // size change renders them again.
        if (svg != null) {
            if (svg[0] != null) {
                mMainImage.setImageDrawable(new PictureDrawable(svg[0].renderToPicture()));
            }
            if (svg[1] != null) {
                mCheckedImage.setImageDrawable(new PictureDrawable(svg[1].renderToPicture()));
            }
        }
    }

    public void setSVG(SVG[] svg) {
        this.svg = svg;

        int w = getWidth();
        int h = getHeight();

        // With no size yet, nothing is rendered here and onSizeChanged picks up the stored array
        // later.
        if (w > 0 && h > 0) {
            if (svg[0] != null) {
                mMainImage.setImageDrawable(new PictureDrawable(svg[0].renderToPicture()));
            }
            if (svg[1] != null) {
                mCheckedImage.setImageDrawable(new PictureDrawable(svg[1].renderToPicture()));
            }
        }
    }

    public void setChecked(boolean checked) {
        // A call with the current state does nothing, leaving the alpha as it is.
        if (mChecked != checked) {
            mChecked = checked;

            mCheckedImage.setAlpha(checked?1f:0f);
        }
    }

    public void setCheckedAnimated(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;

            // The animator uses its default duration; setChecked instead jumps straight to the
            // final alpha.
            mCheckedImage.animate()
                    .alpha(checked?1f:0f)
                    .start();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }
}
