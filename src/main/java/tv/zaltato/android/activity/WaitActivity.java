/*
 * Concrete WaitActivityAbstract that sets the activity_wait layout and shows each progress message
 * in its text view.
 */
package tv.zaltato.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import me.zaltato.android.activity.WaitActivityAbstract;

import tv.zaltato.android.R;

public class WaitActivity extends WaitActivityAbstract {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_wait);
    }

    /**
     * Replaces the text view's content with the latest message.
     */
    @Override
    protected void showProgress(final String message) {
        ((TextView)findViewById(R.id.text)).setText(message);
    }
}
