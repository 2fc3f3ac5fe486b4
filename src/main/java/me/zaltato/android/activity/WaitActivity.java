/*
 * Supplies the wait screen's layout on creation and shows each progress message from the abstract
 * base in that layout's text view.
 */
package me.zaltato.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import me.zaltato.android.R;

public class WaitActivity extends WaitActivityAbstract {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_wait);
    }

    @Override
    protected void showProgress(String message) {
        ((TextView) findViewById(R.id.text)).setText(message);
    }
}
