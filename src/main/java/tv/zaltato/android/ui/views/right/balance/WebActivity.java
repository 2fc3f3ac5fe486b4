/*
 * Opens a payment web page for the "type" intent extra. It picks a remote service and method for
 * "ipay" or "easy" and calls it through the SDK for the current account. On success the WebView
 * loads the reply as a URL for "ipay", or posts a form built from the JSON reply for "easy".
 * Errors are logged and shown as a toast, and a missing or unknown type closes the activity.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;

public class WebActivity extends AppCompatActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        mWebView = (WebView) findViewById(R.id.webView);
        super.onCreate(savedInstanceState);
        String lang = OttApplication.getInstance().getLang();
        final String type = getIntent().getStringExtra("type");
        String service, method;
        String[] params;
        // A null type becomes "" so the switch cannot throw and falls to default.
        switch (type == null ? "" : type) {
            case "ipay":
                service = "Purse/IPayCardManager";
                method = "getRegisterUrl";
                // Success URL, error URL and language; the "easy" call puts "1" before the
                // language.
                params = new String[]{"http://success", "http://error", lang};
                break;
            case "easy":
                service = "Purse/EasyPayRequestBuilder";
                method = "createEasyPayRequest";
                params = new String[]{"http://success", "http://error", "1", lang};
                break;
            default:
                Log.e(getClass().getName(), "NEED TYPE!!!!");
                finish();
                return;
        }
        if (lang.equals("uk")) {
        }
        // WebView calls below go through runOnUiThread, which runs them at once on the UI thread
        // and posts them from any other thread.
        ZaltatoMeSdk.getInstance(getApplicationContext()).cabinetTvMethod(AuthTv.getInstance().getAccountName(), service, method, params, new ZaltatoMeCallbackSimple() {
            @Override
            public void onSuccess(final String response) {
                // type cannot be null here, because a null type took the default branch and
                // returned.
                if (type.equals("ipay")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(response);
                        }
                    });
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONObject parameters = json.getJSONObject("parameters");
                        final String action = json.getString("action");

                        // Each parameter is URL-encoded as UTF-8 and joined into a form body; a
                        // missing key makes getString throw JSONException, which closes the
                        // activity.
                        final String data =
                                "merchant_id=" + URLEncoder.encode(parameters.getString("merchant_id"), "UTF-8") +
                                        "&order_id=" + URLEncoder.encode(parameters.getString("order_id"), "UTF-8") +
                                        "&lang=" + URLEncoder.encode(parameters.getString("lang"), "UTF-8") +
                                        "&desc=" + URLEncoder.encode(parameters.getString("desc"), "UTF-8") +
                                        "&url_success=" + URLEncoder.encode(parameters.getString("url_success"), "UTF-8") +
                                        "&url_failed=" + URLEncoder.encode(parameters.getString("url_failed"), "UTF-8") +
                                        "&amount=" + URLEncoder.encode(parameters.getString("amount"), "UTF-8") +
                                        "&sign=" + URLEncoder.encode(parameters.getString("sign"), "UTF-8");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After URL-encoding the body is plain ASCII, so getBytes gives
                                // the same bytes in any default charset.
                                mWebView.postUrl(action, data.getBytes());
                            }
                        });
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                        Log.e(getClass().getName(), "JSON " + e.getMessage());
                        finish();
                    }
                }
                // The raw reply is logged for both types once handling is done.
                Log.e(getClass().getName(), response);
            }

            @Override
            public void onError(final String message) {
                Log.e(getClass().getName(), "E " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity stays open after the error toast.
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
