/*
 * Watches navigation in a WebView and turns links to hosts containing "error" or "success" into
 * listener callbacks, loading a blank page instead of following them. Other URLs get the default
 * handling. Both overloads apply the same rules: the request-based one from Lollipop on, and the
 * URL-string one on older systems.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.net.Uri;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BalanceWebClient extends WebViewClient{

    interface BalanceWebClientListener {
        void onSuccess();
        void onError();

        void onLoadFinish();
    }

    BalanceWebClientListener mListener;

    BalanceWebClient(BalanceWebClientListener listener){
        super();
        mListener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean result=true;

        // String.valueOf turns a missing host into the text "null", so the contains checks never
        // receive null.
        String host = String.valueOf(request.getUrl().getHost());
        if(host.contains("error")){
            view.loadUrl("about:blank");
            mListener.onError();
        }else if(host.contains("success")){
            view.loadUrl("about:blank");
            mListener.onSuccess();
        }else{
            result = super.shouldOverrideUrlLoading(view, request);
        }
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result=true;

        String host = String.valueOf(Uri.parse(url).getHost());
        if(host.contains("error")){
            view.loadUrl("about:blank");
            mListener.onError();
        }else if(host.contains("success")){
            view.loadUrl("about:blank");
            mListener.onSuccess();
        }else{
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // This runs for every finished page, including the about:blank page loaded after a result,
        // so onLoadFinish can follow onError or onSuccess.
        mListener.onLoadFinish();
    }
}
