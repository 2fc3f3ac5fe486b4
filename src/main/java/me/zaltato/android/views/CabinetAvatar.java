/*
 * A FrameLayout that acts as a Picasso Target and shows the loaded bitmap in a child ImageView,
 * cropped to the view's size with only the top-left corner rounded, with an add-photo icon
 * centered on top. Focus changes and touch down/up drive a ValueAnimator over a fraction from 0 to
 * 1, which darkens the image with a translucent black filter and fades the icon in. The original
 * bitmap is kept in mBitmap so the rounded copy can be rebuilt whenever the image child changes
 * size. Before that child has a size, makeCorners returns null and the image stays empty until
 * onLayoutChange rebuilds it.
 */
package me.zaltato.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.zaltato.android.R;

public class CabinetAvatar extends FrameLayout implements Target, View.OnLayoutChangeListener {


    /**
     * Corner radius in pixels, 4dp converted with the display density; makeCorners applies it to
     * the top-left corner only.
     */
    private final float mRadius;

    /**
     * Last bitmap delivered by Picasso, kept at its loaded size so the rounded copy can be rebuilt
     * for a new size; null until the first successful load.
     */
    private Bitmap mBitmap;
    /**
     * Built in a field initializer, which runs after the FrameLayout constructor, so getContext()
     * is already set here.
     */
    private final ImageView mImage = new ImageView(getContext());
    private final ImageView mAddPhoto;
    private ValueAnimator mFocusAnimator;
    /**
     * Current highlight level, 0 when idle and 1 when fully focused or pressed; each animation
     * starts from this value, so reversing part-way continues smoothly.
     */
    private float mFocusFraction = 0;

    public CabinetAvatar(@NonNull Context context) {
        this(context, null);
    }

    public CabinetAvatar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CabinetAvatar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mAddPhoto = new ImageView(getContext());

        mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAddPhoto.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAddPhoto.setImageResource(R.drawable.ic_add_a_photo_white_24px);
        // Starts invisible; setFocusFraction sets its alpha to the focus fraction.
        mAddPhoto.setAlpha(0f);

        // Size changes of the image child reach onLayoutChange, which rebuilds the rounded bitmap
        // at the new size.
        mImage.addOnLayoutChangeListener(this);
        addView(mImage);
        addView(mAddPhoto);
        ((FrameLayout.LayoutParams) mAddPhoto.getLayoutParams()).gravity = Gravity.CENTER;

        this.mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running highlight so it no longer updates a detached view, and resets the
        // overlay to idle.
        if (mFocusAnimator != null) {
            mFocusAnimator.cancel();
            mFocusAnimator = null;
            setFocusFraction(0f);
        }
    }

    /**
     * Takes a fraction from 0 to 1 and returns early when it is unchanged. It lays a black filter
     * of alpha 97 times the fraction over the image (at 0.5 that is alpha 48) and gives the icon
     * the same fraction as its alpha.
     */
    private void setFocusFraction(float focusFraction){
        if (mFocusFraction==focusFraction){
            return;
        }
        mFocusFraction = focusFraction;

        final ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(1-mFocusFraction);
        final ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(saturation);

        mImage.setColorFilter(Color.argb((int)(97*focusFraction), 0, 0, 0));

        mAddPhoto.setAlpha(mFocusFraction);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // If the image child has no size yet, updateImage sets a null bitmap, and the first layout
        // that gives it a size fills the image in.
        mBitmap = bitmap;
        updateImage();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // mBitmap is left unchanged, so a later resize can still redraw an earlier successful
        // image over the error drawable.
        mImage.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mImage.setImageDrawable(placeHolderDrawable);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Keyboard or D-pad focus runs the same highlight animation as a touch.
        animateFocus(gainFocus);
    }

    /**
     * Cancels any running animation, then animates from the current fraction to 1 or 0 using the
     * ValueAnimator's default duration, so a reversal starts from what is on screen instead of
     * jumping.
     */
    private void animateFocus(boolean gain){
        if (mFocusAnimator != null) {
            mFocusAnimator.cancel();
        }
        mFocusAnimator = ValueAnimator.ofFloat(mFocusFraction, gain?1f:0f);
        mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFocusFraction((float)animation.getAnimatedValue());
            }
        });
        mFocusAnimator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch down highlights, and up or cancel removes the highlight; every event is still
        // passed to the children through super afterwards.
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN: {
                animateFocus(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                animateFocus(false);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                break;
            }
            default: {
                // Any other action, such as a second pointer going down, is only logged.
                Log.e("AVA", ""+ev.getAction());
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (mBitmap!=null){
            // Rebuilds only when the width or height changed; a move without a resize keeps the
            // current bitmap.
            if (((right-left)!=(oldRight-oldLeft))||((bottom-top)!=(oldBottom-oldTop))){
                updateImage();
            }
        }
    }

    private void updateImage(){
        mImage.setImageBitmap(makeCorners());
    }

    /**
     * Returns a w by h copy of mBitmap that is scaled to cover the image child, center-cropped and
     * drawn through a path with only the top-left corner rounded. Returns null when there is no
     * bitmap, the child has no size yet, or rounding leaves the scaled bitmap too small.
     */
    private Bitmap makeCorners(){
        if (mBitmap==null||mBitmap.getWidth()<=0||mBitmap.getHeight()<=0){
            return null;
        }
        int w = mImage.getWidth();
        int h = mImage.getHeight();
        if (w<=0||h<=0){
            return null;
        }
        // Uses the larger ratio so both sides cover the view: a 200x100 bitmap in a 100x100 view
        // gives ratios 0.5 and 1.0, so scale 1.0, a 200x100 scaled bitmap and an x offset of 50.
        float scale = Math.max((float)w/(float)mBitmap.getWidth(), (float)h/(float)mBitmap.getHeight());
        // The last argument turns filtering off, so scaling samples the nearest pixel.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (mBitmap.getWidth() * scale), (int) (mBitmap.getHeight() * scale), false);
        if (scaledBitmap.getWidth()<=0||scaledBitmap.getHeight()<=0){
            return null;
        }
        // Offsets that center the crop; integer division drops an odd leftover pixel on the right
        // or bottom.
        int x = (scaledBitmap.getWidth()-w)/2;
        int y = (scaledBitmap.getHeight()-h)/2;
        // Truncating the scaled size to int can leave it short of w or h, and the crop would then
        // run past the right or bottom edge.
        if ((y+h)>scaledBitmap.getHeight()||(x+w)>scaledBitmap.getWidth()){
            return null;
        }
        Bitmap result = Bitmap.createBitmap(scaledBitmap, x, y, w, h);
        // Blank output with the source's size and config; only the area under the path is painted,
        // so the rounded corner stays transparent.
        Bitmap targetBitmap = Bitmap.createBitmap(w, h, mBitmap.getConfig());
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        // The crop is exactly w by h, so the shader maps it one to one onto the output and CLAMP
        // never stretches the edge pixels.
        BitmapShader shader = new BitmapShader(result, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Path path = new Path();
        RectF rectF = new RectF(0,0, w, h);
        // Only the top-left corner is rounded
        path.addRoundRect(rectF, new float[]{mRadius, mRadius, 0, 0, 0, 0, 0, 0}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // createScaledBitmap and createBitmap can return their input when no scaling or cropping
        // is needed, so result may be mBitmap itself; it is not recycled then because later
        // rebuilds still need it.
        if (result != mBitmap) {
            result.recycle();
        }
        return targetBitmap;


    }
}
