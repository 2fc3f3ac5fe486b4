/*
 * Shows the deposit and deficit texts and uses a BalanceStateBackground as its own background. A
 * single setBalance call therefore updates both formatted texts and the drawn bar. Amounts arrive
 * as integer hundredths and are shown with two decimals through an HTML string resource.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.content.Context;
import android.os.Build;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

import tv.zaltato.android.R;

public class BalanceStateView extends ConstraintLayout{
    private final BalanceStateBackground mBack;
    TextView mDeposit;
    TextView mDeficit;

    public BalanceStateView(@NonNull Context context){
        this(context, null);
    }

    public BalanceStateView(@NonNull Context context, @Nullable AttributeSet attrs){
        this(context, attrs, 0);
    }

    public BalanceStateView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr){
        super(context, attrs, defStyleAttr);

        mBack = new BalanceStateBackground(context);
        setBackground(mBack);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();

        mDeficit = (TextView) findViewById(R.id.deficit);
        mDeposit = (TextView) findViewById(R.id.deposit);

        // These are the initial texts shown after inflation; setBalance replaces both of them.
        setValue(mDeficit, "38.20");
        setValue(mDeposit, "12.80");
    }

    private void setValue(TextView textView, String value) {
        textView.setText(fromHtml(getResources().getString(R.string.right_balance_uah, value)));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public void setBalance(int money, int threshold) {
        // Example: money 1280 and threshold 5100 show 12.80 as the deposit and 38.20 as the
        // deficit. The default locale may use a comma as the decimal separator.
        setValue(mDeposit, String.format(Locale.getDefault(), "%.2f", money / 100f));
        setValue(mDeficit, String.format(Locale.getDefault(), "%.2f", (threshold - money) / 100f));

        mBack.setBalance(money, threshold);
    }
}
