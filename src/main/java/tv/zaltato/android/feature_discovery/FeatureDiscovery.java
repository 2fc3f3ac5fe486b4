/*
 * Shows a full-screen overlay on top of the current activity. It highlights a point with an
 * animated circle drawn by FeatureDiscoveryDrawable and places a title and a hint below that
 * point. The constructor does all the work: it builds the overlay and its text block, sizes the
 * circle so it reaches the text block, starts the opening animation and installs key and touch
 * handlers. The first key release or tap plays the closing animation. Once
 * FeatureDiscoveryDrawable.DURATION has passed, it removes the overlay and may then call the
 * supplied runnable.
 */
package tv.zaltato.android.feature_discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.Typefaces;

public class FeatureDiscovery {
    /**
     * `context` must be an Activity, because it is cast to reach the window's decor view.
     * `centerX`/`centerY` are the highlight center and are compared with window positions. `width`
     * is the span the text block is right-aligned within, and `runnable` runs only when the
     * overlay is confirmed. A null bitmap shows nothing at all.
     */
    @SuppressLint("RtlHardcoded")
    public FeatureDiscovery(final Context context, int centerX, int centerY, Bitmap bitmap, int width, final Runnable runnable) {
        if (bitmap == null) return;
        OttApplication.getInstance().setDensity(true, context.getResources());
        // The overlay goes straight onto the decor view, so it covers the whole window whatever
        // the activity's layout is.
        final ViewGroup viewGroup = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
        final FrameLayout frameLayout = new FrameLayout(context);
        // It must be focusable so that requestFocus below can give it the D-pad key events the key
        // listener handles.
        frameLayout.setFocusable(true);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The drawable is the overlay's background, so its circles are painted behind the text
        // block child.
        final FeatureDiscoveryDrawable fDrawable = new FeatureDiscoveryDrawable(context);
        frameLayout.setBackground(fDrawable);
        fDrawable.setBitmap(bitmap);
        viewGroup.addView(frameLayout);

        final LinearLayout llText = new LinearLayout(context);
        llText.setOrientation(LinearLayout.VERTICAL);

        final TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTypeface(Typefaces.getTypefase(false, Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white_tv));
        textView.setText(context.getString(R.string.hint_auth_title));
        textView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        // The title is measured on its own to get its natural width, and that width plus one
        // margin sets the block width. The hint is full-width, right-aligned and right-padded by
        // the margin, so its text ends under the title's right edge.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int blockWidth = textView.getMeasuredWidth() + margin;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(blockWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, 0, margin, 0);
        llText.setLayoutParams(layoutParams);
        llText.addView(textView);

        final TextView hintView = new TextView(context);
        hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hintView.setTypeface(Typefaces.getTypefase(false, Typeface.NORMAL));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        hintView.setGravity(Gravity.RIGHT);
        hintView.setTextColor(ContextCompat.getColor(context, R.color.white_tv));
        hintView.setText(context.getString(R.string.hint_auth));
        hintView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()), margin, 0);
        llText.addView(hintView);

        // The block starts invisible. The drawable fades it in on open and, on close, fades and
        // shrinks it about this pivot, which is its top edge at x = blockWidth, i.e. its top-right
        // corner.
        llText.setAlpha(0);
        final int menuLeft = blockWidth;
        llText.setPivotY(0);
        llText.setPivotX(menuLeft);
        frameLayout.addView(llText);

        // The block is placed 108 dp below the highlight center, so the circle sits above the
        // text.
        llText.setY(centerY + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, context.getResources().getDisplayMetrics()));
        // Puts the block's right edge one margin in from `width`. With width 1920, a 300 px title
        // and a 40 px margin: blockWidth = 340, x = 1920 - 380 = 1540, right edge 1880.
        llText.setX(width - (menuLeft + margin));

        // This finds the block's bottom-left corner: its position in the window plus its measured
        // height.
        int[] location = new int[2];
        llText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        llText.getLocationInWindow(location);
        location[1] += llText.getMeasuredHeight();
        float dx = centerX - location[0];
        float dy = centerY - location[1];
        // The distance from the highlight center to that corner becomes the accent circle's
        // radius, so the circle just reaches the text block. For example, center (1700, 200) and
        // corner (1540, 320) give dx 160, dy -120 and radius 200.
        float radius = (float) Math.sqrt(dx * dx + dy * dy);
        fDrawable.setRadius(Math.sqrt(dx * dx + dy * dy));
        fDrawable.setXY(centerX, centerY);
        fDrawable.setTextLayout(llText);
        // Setting the pressed state makes the drawable start its opening animation and fade the
        // text in, so the center, radius and text view must all be set before this line.
        fDrawable.setState(new int[]{android.R.attr.state_pressed});

        frameLayout.requestFocus();
        frameLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, final int keyCode, KeyEvent event) {
                // Only a key release counts, although the key-down is still consumed by returning
                // true. Both listeners are cleared first, so a second key or tap during the
                // closing animation cannot start another close or reach the runnable again.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    frameLayout.setOnKeyListener(null);
                    frameLayout.setOnTouchListener(null);
                    fDrawable.setState(new int[]{android.R.attr.state_empty});
                    // Removal waits DURATION so the closing animation, which also lasts DURATION,
                    // can play out. Only DPAD_CENTER confirms; any other key just dismisses.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.removeView(frameLayout);
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                runnable.run();
                            }
                        }
                    }, FeatureDiscoveryDrawable.DURATION);
                }
                return true;
            }
        });
        // A single tap closes the overlay in the same way. It confirms only if the tap lies inside
        // the accent circle, as checked against the drawable's center and radius.
        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                frameLayout.setOnTouchListener(null);
                frameLayout.setOnKeyListener(null);
                fDrawable.setState(new int[]{android.R.attr.state_empty});
                // The coordinates are copied now because the framework may recycle the MotionEvent
                // before the delayed check runs.
                final float x = e.getX();
                final float y = e.getY();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewGroup.removeView(frameLayout);
                        if (fDrawable.isCyanBounds(x, y)) {
                            runnable.run();
                        }
                    }
                }, FeatureDiscoveryDrawable.DURATION);
                return super.onSingleTapUp(e);
            }
        });
        // This feeds every touch to the detector above. Returning true consumes the touch, so
        // views under the overlay receive none while it is shown.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorCompat.onTouchEvent(event);
                return true;
            }
        });
    }
}
