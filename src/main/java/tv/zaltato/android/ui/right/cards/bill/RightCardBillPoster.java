/*
 * Builds a poster from an inflated layout with three name and value rows and a title strip, and
 * draws its background into a bitmap shown by the poster ImageView. updateBackground paints either
 * a rounded colour block or the cached pattern, then two dark diagonal bands. When a pattern
 * resource is set but none is cached, it renders the SVG on a background thread and posts the
 * result back, which runs updateBackground again. The parent card feeds focus and open fractions
 * that shift the top inset, title alpha and horizontal position. Any size change drops the cached
 * pattern so it is re-rendered.
 */
package tv.zaltato.android.ui.right.cards.bill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.svgandroid.SVG;
import com.svgandroid.SVGParser;

import java.util.Currency;
import java.util.Locale;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class RightCardBillPoster extends FrameLayout implements View.OnLayoutChangeListener {
    private final View mTextName1, mTextValue1, mTitle, mTitleImg;
    /**
     * Background for the title strip whose alpha follows focus.
     */
    private final GradientDrawable mTitleShape;
    /**
     * 8dp in pixels; used as the horizontal slide when open, the top inset when unfocused and the
     * total side margin of the pattern.
     */
    private final float mOpenValue;
    private ImageView mPoster;
    private float mOpenFraction, mOpenFocusFraction,
            mPatternBiasX, mPatternBiasY, mPatternScale;
    private int mPosterColor, mPatternSvg = 0;
    /**
     * Pattern rendered for the current poster size; null until the render finishes and again after
     * any size change.
     */
    private Bitmap pattern;
    /**
     * mFocusTop starts at the unfocused inset; mAlphaTitle runs from 178 unfocused to 178 + 77 =
     * 255 focused.
     */
    private int mFocusTop, mAlphaTitle;
    private float mPatternAlpha = 1f;

    public RightCardBillPoster(Context context) {
        this(context, null);
    }

    public RightCardBillPoster(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardBillPoster(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        OttApplication.getInstance().setDensity(false, getResources());

        mAlphaTitle = 178;
        mOpenValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mFocusTop = (int) mOpenValue;

        LayoutInflater.from(context).inflate(R.layout.right_list_bill_poster, this, true);

        mTextName1 = findViewById(R.id.text_name_1);
        mTextValue1 = findViewById(R.id.text_value_1);

        mTitle = findViewById(R.id.titleLayout);
        mTitleImg = findViewById(R.id.titleImg);

        int colorBackgroundTitle = 0;

        Drawable de = mTitle.getBackground();
        if (de instanceof ColorDrawable) {
            colorBackgroundTitle = ((ColorDrawable) de).getColor();
        }

        mTitleShape = new GradientDrawable();
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // bottom corners are rounded.
        mTitleShape.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 8f, 8f, 8f, 8f});
        mTitleShape.setColor(colorBackgroundTitle);
        mTitleShape.setAlpha(mAlphaTitle);
        mTitle.setBackground(mTitleShape);

        mPoster = findViewById(R.id.poster);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w != oldw || h != oldh)) {
            // Drop the cached pattern so it is rendered again at the new size.
            pattern = null;
            updateBackground();
        }
    }

    public void setNames(int nameRight1, int nameRight2, int nameRight3, int titleText, int titleImg) {
        ((TextView) findViewById(R.id.text_name_1)).setText(nameRight1);
        ((TextView) findViewById(R.id.text_name_2)).setText(nameRight2);
        ((TextView) findViewById(R.id.text_name_3)).setText(nameRight3);

        ((TextView) findViewById(R.id.titleText)).setText(titleText);

        ((ImageView) findViewById(R.id.titleImg)).setImageResource(titleImg);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener lives only while attached; height changes of the poster also invalidate the
        // pattern.
        mPoster.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mPoster.removeOnLayoutChangeListener(this);
        super.onDetachedFromWindow();
    }

    public void setValuesFloat(Float mValue_1, Float mValue_2, Float mValue_3) {
        String currency = Currency.getInstance("UAH").getSymbol();
        // Two decimals followed by the currency symbol, with a span that shrinks only the final
        // character to 60%.
        Spannable spannable = new SpannableString(String.format(Locale.getDefault(), "%.02f%s", mValue_1, currency));
        spannable.setSpan(new RelativeSizeSpan(.6f), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.text_value_1)).setText(spannable);

        spannable = new SpannableString(String.format(Locale.getDefault(), "%.02f%s", mValue_2, currency));
        spannable.setSpan(new RelativeSizeSpan(.6f), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.text_value_2)).setText(spannable);

        spannable = new SpannableString(String.format(Locale.getDefault(), "%.02f%s", mValue_3, currency));
        spannable.setSpan(new RelativeSizeSpan(.6f), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.text_value_3)).setText(spannable);
    }

    public void setValuesInt(Integer mValue_1, Integer mValue_2, Integer mValue_3) {
        ((TextView) findViewById(R.id.text_value_1)).setText((mValue_1 != null) ? String.valueOf(mValue_1) : "");
        ((TextView) findViewById(R.id.text_value_2)).setText((mValue_2 != null) ? String.valueOf(mValue_2) : "");
        ((TextView) findViewById(R.id.text_value_3)).setText((mValue_3 != null) ? String.valueOf(mValue_3) : "");
    }

    public void setColors(int mColor_1, int mColor_2, int mColor_3) {
        ((TextView) findViewById(R.id.text_value_1)).setTextColor(mColor_1);
        ((TextView) findViewById(R.id.text_name_1)).setTextColor(mColor_1);

        ((TextView) findViewById(R.id.text_value_2)).setTextColor(mColor_2);
        ((TextView) findViewById(R.id.text_name_2)).setTextColor(mColor_2);

        ((TextView) findViewById(R.id.text_value_3)).setTextColor(mColor_3);
        ((TextView) findViewById(R.id.text_name_3)).setTextColor(mColor_3);
    }

    public void setBackgroundValues(int color, int pattern) {
        // Defaults are scale 1, no offset and a fully opaque pattern.
        setBackgroundValues(color, pattern, 1f, 0f, 0f, 1f);
    }

    public void setBackgroundValues(int color, int pattern, float scale, float x, float y, float alpha) {
        mPatternAlpha = alpha;
        mPosterColor = color;
        mPatternSvg = pattern;
        mPatternScale = scale;
        mPatternBiasX = x;
        mPatternBiasY = y;

        // A zero scale is treated as 1 so the pattern bitmap never gets zero size.
        if (mPatternScale == 0f) mPatternScale = 1f;

        updateBackground();
    }

    private void updateBackground() {
        mTitleShape.setAlpha(mAlphaTitle);
        // Before layout the poster measures 0 and nothing is drawn; onSizeChanged and
        // onLayoutChange call this again later.
        final int h = mPoster.getHeight();
        final int w = mPoster.getWidth();
        if (h > 0 && w > 0) {
            // s is 30% of the height and spaces the rows and bands: h=200 gives s=60, putting rows
            // 2 and 3 at y 60 and 120.
            final int s = (int) (h * 0.3f);
            final int offsetTop = mFocusTop;

            // Rows are repositioned only while no pattern is cached, which is after a size change
            // or before the first render.
            if (pattern == null) {
                findViewById(R.id.text_name_2).setY(s);
                findViewById(R.id.text_name_3).setY(s * 2);

                findViewById(R.id.text_value_2).setY(s);
                findViewById(R.id.text_value_3).setY(s * 2);
            }

            mTextName1.setY(offsetTop);
            mTextValue1.setY(offsetTop);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            if (pattern != null) {
                // The cached pattern is w - mOpenValue wide and drawn at mOpenValue / 2, leaving
                // equal margins: w=300 and 16px give 284px at x=8.
                canvas.drawBitmap(pattern, mOpenValue / 2, offsetTop, new Paint());
            } else {
                GradientDrawable mShape = new GradientDrawable();
                mShape.setCornerRadius(8f);
                mShape.setColor(mPosterColor);
                mShape.setBounds(0, offsetTop, w, h);

                mShape.draw(canvas);
            }

            Path path = new Path();
            path.reset();
            // First band runs from (0, s) to (w, h - 2s) and down to the bottom edge. With h=200
            // it slopes from y 60 to y 80, and the darker second band slopes from 120 to 140.
            path.moveTo(0, s);
            path.lineTo(w, h - (2 * s));
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.lineTo(0, s);
            path.close();

            Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
            color.setColor(Color.parseColor("#37474f"));
            color.setStyle(Paint.Style.FILL);
            color.setAntiAlias(true);
            canvas.drawPath(path, color);

            path.reset();
            path.moveTo(0, 2 * s);
            path.lineTo(w, h - s);
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.close();

            color.setColor(Color.parseColor("#263238"));
            canvas.drawPath(path, color);

            if (mPatternSvg != 0 && pattern == null) {
                // Render the SVG pattern off the UI thread, then redraw with it
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // w and h are the final values captured now, so the thread renders for
                        // this size. The pattern is scale times the poster, so 1.6 and w=300 give
                        // 480.
                        int patternW = (int) (w * mPatternScale), patternH = (int) (h * mPatternScale);

                        SVG svg = SVGParser.getSVGFromResourceWhithSize(getResources(), mPatternSvg, patternW, patternH);
                        Bitmap bitmap = Bitmap.createBitmap(patternW, patternH, Bitmap.Config.ARGB_8888);
                        Bitmap bigger = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas svgCanvas = new Canvas(bitmap);
                        Canvas canvas = new Canvas(bigger);
                        Picture svgPicture = svg.getPicture();
                        svgPicture.draw(svgCanvas);

                        GradientDrawable mShape = new GradientDrawable();
                        mShape.setCornerRadius(8f);
                        mShape.setColor(mPosterColor);
                        mShape.setBounds(0, 0, w, h);

                        mShape.draw(canvas);
                        Paint paint = new Paint();
                        paint.setAlpha((int) (mPatternAlpha * 255));

                        int left = 0, top = 0;
                        // Bias is a fraction of the pattern size: -0.123 * 480 truncates to -59,
                        // shifting the pattern left.
                        if (mPatternBiasX != 0f) left = (int) (patternW * mPatternBiasX);
                        if (mPatternBiasY != 0f) top = (int) (patternH * mPatternBiasY);
                        canvas.drawBitmap(bitmap, left, top, paint);
                        // Each intermediate bitmap is recycled once it has been drawn onto the
                        // next.
                        bitmap.recycle();

                        // Narrowed by mOpenValue to match the side margins used when the cached
                        // pattern is drawn.
                        final Bitmap scaled = Bitmap.createScaledBitmap(bigger, (int) (w - mOpenValue), h, false);

                        bigger.recycle();

                        RightCardBillPoster.this.post(new Runnable() {
                            @Override
                            public void run() {
                                // A result rendered for an old size is discarded when the poster
                                // has since changed size.
                                if (mPoster.getWidth() != w || mPoster.getHeight() != h) return;
                                pattern = scaled;
                                updateBackground();
                            }
                        });
                    }
                }).start();
            }

            mPoster.setImageBitmap(bitmap);
        }
    }

    public void setFocusFraction(float newFocusFraction) {
        mOpenFocusFraction = newFocusFraction;
        // Only a closed card moves its inset and title alpha with focus: fraction 0.5 with 16px
        // gives top 8 and alpha (int) 216.5 = 216.
        if (mOpenFraction == 0f) {
            mFocusTop = (int) (mOpenValue * (1f - newFocusFraction));
            mAlphaTitle = (int) (178 + (77 * newFocusFraction));
        }
        // The redraw is posted to the UI queue rather than run inline.
        post(new Runnable() {
            @Override
            public void run() {
                updateBackground();
            }
        });
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in the poster's height invalidates the pattern here.
        int level = bottom - top;
        int oldLevel = oldBottom - oldTop;
        if (oldLevel != level) {
            pattern = null;
            updateBackground();
        }
    }

    public void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        // The poster slides right by up to mOpenValue as the card opens, while the title icon
        // fades out.
        RightCardBillPoster.this.setX(mOpenValue * fraction);
        // While focused, the inset grows with openness. Back at 0, the focus values are reapplied
        // so the closed inset and alpha come back.
        if (mOpenFocusFraction > 0) {
            if (fraction > 0) mFocusTop = (int) ((int) mOpenValue * fraction);
            else setFocusFraction(mOpenFocusFraction);
            updateBackground();
        }
        mTitleImg.setAlpha(1f - fraction);
    }
}
