/*
 * A WebView subclass that adds no behaviour. Each shorter constructor chains to the three-argument
 * one with a null attribute set and zero style.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BalanceWebView extends WebView{

    public BalanceWebView(Context context) {
        this(context, null);
    }

    public BalanceWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalanceWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
