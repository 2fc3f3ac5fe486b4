/*
 * Shows one promo or error message as an activity. The title and body are rendered from HTML
 * strings in the intent extras, and the close and action buttons each appear only when their label
 * extra is non-null. Close just finishes the activity; the action button finishes it and then
 * opens ACTION_URL with ACTION_VIEW. If no installed activity can take that URL, or the only match
 * has the stub marker in its package name, it opens this activity again with an error message that
 * names the URL.
 */
package tv.zaltato.android.promo;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class PromoDialogActivity extends AppCompatActivity {

    /**
     * Extra keys shared with Promo, which fills them when launching this activity; error screens
     * built below reuse them.
     */
    static final String TITLE = "title";
    static final String TEXT = "text";
    static final String CLOSE_TEXT = "close_text";
    static final String ACTION_TEXT = "action_text";
    static final String ACTION_URL = "action_url";
    static final String DIALOG_ID = "dialog_id";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OttApplication.getInstance().setDensity(true, getResources());
        setContentView(R.layout.activity_promo_dialog);
        // Uses a fade in place of the default window transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        Bundle bundle = getIntent().getExtras();

        // On API 24 and later FROM_HTML_MODE_LEGACY is passed explicitly; older releases only have
        // the one-argument fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(bundle.getString(PromoDialogActivity.TITLE), Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(bundle.getString(PromoDialogActivity.TITLE)));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(bundle.getString(PromoDialogActivity.TEXT), Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(bundle.getString(PromoDialogActivity.TEXT)));
        }

        // A null label hides the button completely with GONE, so it takes no space.
        if (bundle.getString(PromoDialogActivity.CLOSE_TEXT) != null) {
            Button button = (Button) findViewById(R.id.buttonClose);
            button.setText(bundle.getString(PromoDialogActivity.CLOSE_TEXT));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        } else {
            findViewById(R.id.buttonClose).setVisibility(View.GONE);
        }
        if (bundle.getString(PromoDialogActivity.ACTION_TEXT) != null) {
            Button button = (Button) findViewById(R.id.buttonAction);
            button.setText(bundle.getString(PromoDialogActivity.ACTION_TEXT));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() does not end this handler, so the URL is still read and launched
                    // after the activity starts closing.
                    close();
                    Bundle bundle = getIntent().getExtras();
                    String url = bundle.getString(PromoDialogActivity.ACTION_URL);
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NO_HISTORY keeps the opened activity off the back stack once the user
                        // leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        List<String> packages = new ArrayList<>();
                        // Lists every activity that could take the view intent; only their package
                        // names are kept for the checks below.
                        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            packages.add(resolveInfo.activityInfo.packageName);
                        }
                        // no real handler for the URL: show an error dialog instead
                        if (packages.size() == 0) {
                            intent = new Intent(PromoDialogActivity.this.getApplicationContext(), PromoDialogActivity.class);
                            Bundle b = new Bundle();
                            b.putString(PromoDialogActivity.TITLE, getString(R.string.error_url_open_title));
                            b.putString(PromoDialogActivity.TEXT, String.format(getString(R.string.error_url_open_text), "<br><br><b>" + url + "</b>"));
                            // Only a close label is set, so the error screen has no action button.
                            b.putString(PromoDialogActivity.CLOSE_TEXT, getString(R.string.error_url_open_ok));
                            intent.putExtras(b);
                        } else if (packages.size() == 1 && packages.get(0).contains("frameworkpackagestubs")) {
                            intent = new Intent(PromoDialogActivity.this.getApplicationContext(), PromoDialogActivity.class);
                            Bundle b = new Bundle();
                            b.putString(PromoDialogActivity.TITLE, getString(R.string.error_url_open_title));
                            b.putString(PromoDialogActivity.TEXT, String.format(getString(R.string.error_url_open_text), "<br><br><b>" + url + "</b>"));
                            b.putString(PromoDialogActivity.CLOSE_TEXT, getString(R.string.error_url_open_ok));
                            intent.putExtras(b);
                        }
                        // A SecurityException from a target that refuses the launch is shown as a
                        // long toast instead of crashing.
                        try {
                            startActivity(intent);
                        } catch (SecurityException e) {
                            Toast.makeText(PromoDialogActivity.this, "SecurityException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // Focus starts on the action button, so a D-pad user can confirm it straight away.
            button.requestFocus();
        } else {
            findViewById(R.id.buttonAction).setVisibility(View.GONE);
        }

    }

    private void close() {
        finish();
    }
}
