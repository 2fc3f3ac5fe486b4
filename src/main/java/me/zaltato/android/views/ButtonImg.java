/*
 * Button that reads four side images from its own styleable attributes and sets them as compound
 * drawables at their intrinsic size. Both XML constructors read the attributes; the code-only
 * constructor sets no images.
 */
package me.zaltato.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import tv.zaltato.android.R;

/**
 * Button with images at its sides, taken from the attributes drawableImgLeft, drawableImgTop,
 * drawableImgRight and drawableImgBottom (styleable ButtonImg); unlike android:drawableLeft these
 * also load vector drawables on old Android versions.
 */
public class ButtonImg extends AppCompatButton {

	public ButtonImg(Context context) {
		super(context);
	}

	public ButtonImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public ButtonImg(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttrs(context, attrs);
	}

	@SuppressLint({"RestrictedApi", "ResourceType"})
	void initAttrs(Context context, AttributeSet attrs) {
		// Without XML attributes there is nothing to read, and the button keeps no side images.
		if (attrs == null)
			return;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ButtonImg);

		Drawable left;
		Drawable right;
		Drawable top;
		Drawable bottom;

		// From Lollipop on, the TypedArray resolves the drawables itself. On older versions each
		// one is looked up by resource id through AppCompatResources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			left = ta.getDrawable(R.styleable.ButtonImg_drawableImgLeft);
			right = ta.getDrawable(R.styleable.ButtonImg_drawableImgRight);
			top = ta.getDrawable(R.styleable.ButtonImg_drawableImgTop);
			bottom = ta.getDrawable(R.styleable.ButtonImg_drawableImgBottom);
		} else {
			// -1 marks an attribute that was not set. It gives a null drawable, so that side shows
			// no image.
			int idLeft = ta.getResourceId(R.styleable.ButtonImg_drawableImgLeft, -1);
			int idRight = ta.getResourceId(R.styleable.ButtonImg_drawableImgRight, -1);
			int idTop = ta.getResourceId(R.styleable.ButtonImg_drawableImgTop, -1);
			int idBottom = ta.getResourceId(R.styleable.ButtonImg_drawableImgBottom, -1);

			left = (idLeft != -1) ? AppCompatResources.getDrawable(context, idLeft) : null;
			right = (idRight != -1) ? AppCompatResources.getDrawable(context, idRight) : null;
			top = (idTop != -1) ? AppCompatResources.getDrawable(context, idTop) : null;
			bottom = (idBottom != -1) ? AppCompatResources.getDrawable(context, idBottom) : null;
		}

		// The argument order is left, top, right, bottom, not the order the variables were read in
		// above.
		setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

		// Returns the TypedArray to the framework; it must not be read after this.
		ta.recycle();
	}
}
