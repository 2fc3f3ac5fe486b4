/*
 * A button that shows whether a social account is linked. Unlinked, it shows the btn_add string
 * built around the default text with a tinted plus icon. Linked, it shows the linked text with a
 * close icon, keeping the left drawable from the layout in both states. setColors rebuilds text
 * and icons from mLinked, mText and mDefaulText, then reapplies the background tint. Focus changes
 * animate mAnimateValue between 0 and 1, darkening the background toward black by up to 30%.
 */
package me.zaltato.android.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import tv.zaltato.android.R;

public class ButtonSocialLink extends AppCompatButton {
	/**
	 * Tint for the text and icons in both the linked and the unlinked state.
	 */
	private static final int UNLINK_COLOR = Color.WHITE;

	/**
	 * Base background color for the multiply filter; with the default black, r, g and b stay 0 at
	 * any animation value.
	 */
	private int mColor = Color.BLACK;
	/**
	 * Animation progress, 0 unfocused and 1 focused; it is kept so a new animation starts from
	 * wherever the last one stopped.
	 */
	private float mAnimateValue;
	/**
	 * Created on the first focus change of an enabled button and reused after that.
	 */
	private ValueAnimator mAnimator;

	private boolean mLinked = false;
	/**
	 * mText is shown while linked; mDefaulText is the argument formatted into btn_add while
	 * unlinked.
	 */
	private CharSequence mText, mDefaulText;

	/**
	 * This constructor skips initAttrs, so no state is applied until setColor, setLinked or
	 * setLinkedText is called.
	 */
	public ButtonSocialLink(Context context) {
		super(context);
	}

	public ButtonSocialLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public ButtonSocialLink(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttrs(context, attrs);
	}

	@SuppressLint({"RestrictedApi", "ResourceType"})
	void initAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ButtonImg);

			Drawable left;
			Drawable right;
			Drawable top;
			Drawable bottom;

			// From Lollipop on, the TypedArray returns drawables directly. Older versions resolve
			// the resource id through AppCompatResources, and -1 (attribute absent) gives null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				left = ta.getDrawable(R.styleable.ButtonImg_drawableImgLeft);
				right = ta.getDrawable(R.styleable.ButtonImg_drawableImgRight);
				top = ta.getDrawable(R.styleable.ButtonImg_drawableImgTop);
				bottom = ta.getDrawable(R.styleable.ButtonImg_drawableImgBottom);
			} else {
				int idLeft = ta.getResourceId(R.styleable.ButtonImg_drawableImgLeft, -1);
				int idRight = ta.getResourceId(R.styleable.ButtonImg_drawableImgRight, -1);
				int idTop = ta.getResourceId(R.styleable.ButtonImg_drawableImgTop, -1);
				int idBottom = ta.getResourceId(R.styleable.ButtonImg_drawableImgBottom, -1);

				left = (idLeft != -1) ? AppCompatResources.getDrawable(context, idLeft) : null;
				right = (idRight != -1) ? AppCompatResources.getDrawable(context, idRight) : null;
				top = (idTop != -1) ? AppCompatResources.getDrawable(context, idTop) : null;
				bottom = (idBottom != -1) ? AppCompatResources.getDrawable(context, idBottom) : null;
			}

			// Each drawable is sized to its own intrinsic bounds.
			setCompoundDrawablesWithIntrinsicBounds(
					(left == null) ? null : left,
					top,
					(right == null) ? null : right,
					(((bottom == null) ? bottom : bottom))
			);

			// The TypedArray goes back to the pool only after all four reads.
			ta.recycle();
		}
		// setColors reads the left drawable set just above, so the attributes must be applied
		// first. It also wraps the layout's text, so that is saved as the default before.
		mDefaulText= getText();
		setColors();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Elevation goes to 6dp when focused and 2dp when not, only on Lollipop or later and only
		// while enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isEnabled()) {
			animate().z(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (focused ? 6 : 2), getResources().getDisplayMetrics())).start();
		}

		// Если кнопка активна,
		// нужно запустить анимацию цвета кнопки
		if(isEnabled()) {
			// A running animation is cancelled so the new one starts from the current
			// mAnimateValue; reversing focus mid-way continues from that point.
			if(mAnimator != null && mAnimator.isRunning()) {
				mAnimator.cancel();
			}
			if(mAnimator == null) {
				mAnimator = new ValueAnimator();
				mAnimator.setInterpolator(new LinearInterpolator());
				mAnimator.setDuration(200);
				mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						ButtonSocialLink.this.setAnimatedValue((Float) animator.getAnimatedValue());
					}
				});
			}
			// For example, losing focus at 0.4 animates 0.4 to 0 over the full 200 ms.
			mAnimator.setFloatValues(mAnimateValue, focused ? 1f : 0f);
			mAnimator.start();
		}
	}


	/** Используется при анимации для изменения цвета фона кнопки */
	private void setAnimatedValue(float value) {
		mAnimateValue = value;
		// Blends mColor toward black with weight 0.30 × value; with a red of 200 at value 1 this
		// gives 200 × 0.7 = 140, and at value 0 the color is unchanged.
		int color = mColor;
		float colorFactor = .30f;
		int end = 0;
		int r = (int) ((Color.red(color) * (1f - colorFactor * value))
				+ (Color.red(end) * (colorFactor * value)));
		int g = (int) ((Color.green(color) * (1f - colorFactor * value))
				+ (Color.green(end) * (colorFactor * value)));
		int b = (int) ((Color.blue(color) * (1f - colorFactor * value))
				+ (Color.blue(end) * (colorFactor * value)));
		// colorFactor is reused here as a fully opaque alpha of 255.
		colorFactor = 255;
		getBackground().setColorFilter(Color.argb((int) colorFactor, r, g, b), PorterDuff.Mode.MULTIPLY);
	}


	@Override
	public void setEnabled(boolean enabled) {
		// The alpha fade to 0.5 for disabled or 1 for enabled starts before the state changes;
		// onFocusChanged skips its animations while disabled.
		animate().alpha(enabled ? 1 : 0.5f).start();
		super.setEnabled(enabled);
	}


	/**
	 * Задает цвет кнопки
	 * @param color - цвет кнопки
	 */
	public void setColor(int color) {
		// The new color is applied at once through setColors, which reapplies the tint at the
		// current animation value.
		mColor = color;
		setColors();
	}

	/**
	 * Задает новое состояние кнопки
	 * @param linked - состояние
	 */
	public void setLinked(boolean linked) {
		// The rebuild is skipped when the state does not change.
		if (mLinked != linked) {
			mLinked = linked;
			setColors();
		}
	}

	/**
	 * Задает новое состояние кнопки
	 * @param linked - состояние
	 * @param linkedText - текст, если привязан
	 */
	public void setLinked(boolean linked, CharSequence linkedText) {
		// The rebuild always runs here, even for an unchanged state, because the linked text may
		// be new.
		mText = linkedText;
		mLinked = linked;
		setColors();
	}

	public void setLinkedText(CharSequence linked, CharSequence unlinked) {
		mText = linked;
		mDefaulText = unlinked;
		setColors();
	}


	public boolean isLinked() {
		return mLinked;
	}


	/*
	Задает цвета для статусов и собственно, текущее состояние

	 */
	private void setColors() {
		// Index 0 is the left drawable; it is carried into both branches, while the right icon is
		// replaced.
		Drawable selectionDrawable = getCompoundDrawables()[0];

		if (mLinked) {
			setTextColor(UNLINK_COLOR);

			if (selectionDrawable != null) {
				selectionDrawable.setColorFilter(UNLINK_COLOR, PorterDuff.Mode.MULTIPLY);
			}

			Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_close_white_24px);

			setCompoundDrawablesWithIntrinsicBounds(selectionDrawable, null, drawable, null);

			setText(mText);
		} else {
			// btn_add is formatted with mDefaulText as its argument.
			setText(getContext().getString(R.string.btn_add, mDefaulText));

			setTextColor(UNLINK_COLOR);

			if (selectionDrawable != null) {
				selectionDrawable.setColorFilter(UNLINK_COLOR, PorterDuff.Mode.MULTIPLY);
			}

			Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_plus);

			if (drawable != null) {
				drawable.setColorFilter(UNLINK_COLOR, PorterDuff.Mode.MULTIPLY);
			}

			setCompoundDrawablesWithIntrinsicBounds(selectionDrawable, null, drawable, null);
		}

		// Reapplies the background tint at the current focus progress, so color changes show
		// without waiting for a focus change.
		setAnimatedValue(mAnimateValue);
	}
}
