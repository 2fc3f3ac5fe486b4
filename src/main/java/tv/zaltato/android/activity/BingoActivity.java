/*
 * Shows a one-off code fetched for the name and key passed in the launching intent, beside a QR
 * image of a link and a drawn card background, and lets the user copy the code and open that link.
 * onCreate reads the extras and hooks layout listeners that build the background and QR bitmaps
 * once pixel sizes are known. It also starts a worker whose JSON reply ends in showCode or
 * showError. QR encoding, SVG rendering and the network call run through OttApplication.addThread,
 * and their results are posted back to the main thread. mCode stays null until a code arrives, so
 * onClick copies nothing before then.
 */
package tv.zaltato.android.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.zxing.WriterException;
import com.svgandroid.SVG;
import com.svgandroid.SVGParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.NetHelper;
import tv.zaltato.android.v2.utils.V2Helper;

public class BingoActivity extends AppCompatActivity {
    /**
     * Code from the server reply; null until showCode runs, and onClick skips copying while it is
     * null.
     */
    private String mCode;
    /**
     * Cached SVG pattern rendered at 1.5× the background size. Null means setBackground must first
     * render it off the main thread. It is recycled when the layout listener rebuilds the
     * background.
     */
    private Bitmap pattern;
    /**
     * Link opened by the comment button and tested by useLink; it is also the QR content when
     * mLinkQr is null.
     */
    private String mLink;
    /**
     * Optional separate QR payload; when null the QR encodes mLink instead.
     */
    private String mLinkQr;

    /**
     * With state true, applies the fullscreen flags now and installs a listener that reapplies
     * them whenever the FULLSCREEN bit is cleared, for example after a swipe reveals the bars.
     * With false, it removes the listener and clears every visibility flag.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi(boolean state) {
        final View decorView = getWindow().getDecorView();
        if (state) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        decorView.setSystemUiVisibility(getSystemVisibility(false));
                    }
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(getSystemVisibility(false));
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(null);
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Builds the flag set from the "setting.system.navbar" preference, which defaults to "hide".
     * "hide" hides the navigation bar, "dark" only dims it with LOW_PROFILE, and any other value,
     * or a device without a nav bar, yields 0. leaveNavBar true keeps the bar but still lays
     * content out behind it.
     */
    private int getSystemVisibility(boolean leaveNavBar) {
        int res = 0;
        String setting = OttApplication.getInstance().getPreference().getString("setting.system.navbar", "hide");

        // Example: "dark" maps to 2, so with leaveNavBar false the result is the base flags plus
        // LOW_PROFILE.
        int set = setting.equals("hide") ? 1 : (setting.equals("dark") ? 2 : 0);

        if (set != 0 && V2Helper.Companion.hasNavBar(this)) {
            // IMMERSIVE_STICKY exists only from API 19, so older releases get the same set without
            // it.
            res = Build.VERSION.SDK_INT >= 19 ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) :
                       (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Each else binds to the nearest open if: the first pairs with set == 1, the second
            // with !leaveNavBar.
            if (!leaveNavBar)
                if (set == 1)
                    res = res | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                else
                    res = res | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else
                res = res | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags and density are applied before setContentView, so inflation happens
        // after both.
        hideSystemUi(true);
        OttApplication.getInstance().setDensity(false, getResources());
        setContentView(R.layout.activity_bingo);
        Intent intent = getIntent();
        // Without an intent there are no extras to work with, so the activity closes at once.
        if (intent == null) {
            finish();
        } else {
            final String name = intent.getStringExtra("name");
            final String key = intent.getStringExtra("key");
            String mText = intent.getStringExtra("text");
            mLink = intent.getStringExtra("link");
            mLinkQr = intent.getStringExtra("link_qr");
            // The background bitmap depends on the view's pixel size, so it is built in a layout
            // listener. Passes with zero width or height are ignored. A rebuild discards the
            // cached pattern so it is rerendered at the new scale.
            findViewById(R.id.background_image_view).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int w = right - left;
                    int h = bottom - top;
                    if (w > 0 && h > 0) {
                        if ((w != (oldLeft - oldRight)) && (h != (oldBottom - oldTop))) {
                            if (pattern != null) {
                                pattern.recycle();
                                pattern = null;
                            }
                            setBackground((ImageView) v, w, h);
                        }
                    }
                }
            });
            // Both name and key are needed for the server request; without either of them the
            // activity finishes.
            if (key != null && name != null) {
                findViewById(R.id.qrImg).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        final int w = right - left;
                        final int h = bottom - top;
                        if (w > 0 && h > 0) {
                            if ((w != (oldLeft - oldRight)) && (h != (oldBottom - oldTop))) {
                                // QR encoding runs on a worker, with the bitmap sized from the
                                // view width w. The result goes back through a main-looper Handler
                                // because views may only be touched on the main thread. Encoding
                                // failures are only logged, which leaves the image empty.
                                OttApplication.getInstance().addThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        QRGEncoder qrgEncoder = new QRGEncoder(mLinkQr != null ? mLinkQr : mLink, null, "TEXT_TYPE", w);
                                        try {
                                            final Bitmap bitmap = qrgEncoder.encodeAsBitmap();
                                            if (bitmap != null) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ImageView) v).setImageBitmap(bitmap);
                                                    }
                                                });
                                            }
                                        } catch (WriterException e) {
                                            Log.e("BingoApp", e.toString());
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(mText));
                // Reply handling: a "code" field goes to showCode, otherwise an "error" field goes
                // to showError. A JSON object with neither shows "Unknown: " plus the raw body. A
                // body that is not JSON shows the parser message, and a null reply shows "Response
                // null".
                OttApplication.getInstance().addThread(new Runnable() {
                    @Override
                    public void run() {
                        String res = NetHelper.getJSON("https://user.portal.example/api/egg/code?name=" + Uri.encode(name) + "&key=" + Uri.encode(key));
                        if (res == null)
                            showError("Response null");
                        else {
                            try {
                                JSONObject json = new JSONObject(res);
                                try {
                                    showCode(json.getString("code"));
                                } catch (JSONException e) {
                                    try {
                                        showError(json.getString("error"));
                                    } catch (JSONException e1) {
                                        showError("Unknown: " + res);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showError(e.getMessage());
                            }
                        }
                    }
                });
                // If nothing on the device can open mLink, the button that opens it is hidden.
                if (!useLink()) {
                    findViewById(R.id.comment).setVisibility(View.GONE);
                }
            } else
                finish();
        }
    }

    // True if some real app can open the link; the framework stub alone doesn't count
    private boolean useLink() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mLink));

        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        // Cases: no matches gives false, and exactly one match that is the stub gives false. One
        // real match, or the stub plus any other match, gives true.
        return (infos.size() == 1 && infos.get(0) != null && (infos.get(0).activityInfo != null && infos.get(0).activityInfo.name != null)
                && infos.get(0).activityInfo.name.contains("frameworkpackagestubs")) ? false : infos.size() > 0;
    }

    /**
     * Draws the card into a fresh w×h bitmap: a slate rounded rectangle, the pattern if cached,
     * then a darker triangle along the bottom. When the pattern is missing, it still shows the
     * bitmap without it and schedules rendering. The posted callback stores the pattern and calls
     * setBackground again, which then takes the cached branch.
     */
    private void setBackground(final ImageView v, final float w, final float h) {
        Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        GradientDrawable shape = new GradientDrawable();
        OttApplication.getInstance().setDensity(false, getResources());
        // Corner radius is 4dp converted to pixels, for example 12px at a density of 3.
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        shape.setColor(Color.parseColor("#455a64"));
        shape.setBounds(0, 0, (int) w, (int) h);
        shape.draw(canvas);

        if (pattern != null) {
            final Paint bPaint = new Paint();
            // The pattern is offset left by 13% of the width and down by 38% of the height.
            // Because it is 1.5× the size, it overflows right and bottom and is clipped. Example:
            // w=1000, h=600 gives a 1500×900 pattern drawn at (-130, 228).
            canvas.drawBitmap(pattern, -w * 0.13f, 0.38f * h, bPaint);
        } else {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    // The 1.5× size leaves enough pattern to still cover the card after the left
                    // and downward offset.
                    int wPattern = (int) (w * 1.5f);
                    int hPattern = (int) (h * 1.5f);
                    SVG svg = SVGParser.getSVGFromResourceWhithSize(getResources(), R.raw.right_bill_pattern_bonus, wPattern, hPattern, 0XFFFEFEFE, 0XFF607D8B);
                    Picture svgPicture = svg.getPicture();
                    final Bitmap rendered = Bitmap.createBitmap(wPattern, hPattern, Bitmap.Config.ARGB_8888);
                    Canvas svgCanvas = new Canvas(rendered);
                    svgPicture.draw(svgCanvas);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the main thread, where the layout listener may also
                            // recycle it, before the redraw.
                            pattern = rendered;
                            setBackground(v, w, h);
                        }
                    });
                }
            });
        }

        // Triangle with corners (0, 0.75h), (w, h) and (0, h); for h=600 its left edge runs from
        // y=450 to the bottom.
        Path path = new Path();
        path.reset();
        path.moveTo(0, 0.75f * h);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.lineTo(0, 0.75f * h);
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#263238"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
        v.setImageBitmap(bitmap);
    }

    /**
     * Called from the fetch worker. mCode is stored right away, while the text update is posted to
     * the TextView so it runs on the main thread. The bingo_code format string receives the code,
     * and the spinner is hidden.
     */
    private void showCode(final String code) {
        mCode = code;
        final TextView text = (TextView) findViewById(R.id.text);
        text.post(new Runnable() {
            @Override
            public void run() {
                text.setText(String.format(getString(R.string.bingo_code), code));
                findViewById(R.id.progress).setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same path as showCode for failures: the message fills the bingo_error format, the spinner
     * hides and the text shows. mCode stays null.
     */
    private void showError(final String message) {
        final TextView text = (TextView) findViewById(R.id.text);
        text.post(new Runnable() {
            @Override
            public void run() {
                text.setText(String.format(getString(R.string.bingo_error), message));
                findViewById(R.id.progress).setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Click handler for the two buttons. The comment button copies any received code to the
     * clipboard with a toast, opens mLink, and then always finishes, even when opening fails.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.comment) {
            if (mCode != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("code", mCode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, String.format(getString(R.string.bingo_copy_toast), mCode), Toast.LENGTH_SHORT).show();
            }
            // Any exception from startActivity, not only a missing handler, becomes a toast naming
            // the link and the error.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(mLink));
            try {
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(this, String.format(getString(R.string.bingo_error_link), mLink, e.getMessage()), Toast.LENGTH_LONG).show();
            }
            finish();
        } else if (view.getId() == R.id.copy) {
            // The copy button opens this app's store listing by package name. NO_HISTORY and
            // MULTIPLE_TASK are set on this first try only.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // Retries over plain http when no activity handles the https URI. A failure here
                // only shows a toast, which reports the https URI.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (Exception e1) {
                    Toast.makeText(this, String.format(getString(R.string.bingo_error_link), uri.toString(), e1.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
