/*
 * Waiting screen that fades its main view in over 200 ms when started, shows progress text through
 * showProgress, and fades out before it actually closes.
 */
package me.zaltato.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.zaltato.android.R;

public class MeWaitActivity extends WaitActivityAbstract {
    View mMain;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        mMain = findViewById(R.id.main);
        mText = findViewById(androidx.media.R.id.text);

        // Starts transparent so the fade in onStart begins from nothing.
        mMain.setAlpha(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMain.animate().alpha(1).setDuration(200).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void showProgress(final String msg) {
        mText.setText(msg);
    }

    @Override
    public void finish() {
        // Posting to the UI thread lets finish be called from any thread; super.finish runs only
        // in the fade's end action, so the activity stays open for those 200 ms.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMain.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        MeWaitActivity.super.finish();
                    }
                }).start();
            }
        });

    }

    private void end() {
        super.finish();
        overridePendingTransition(0, 0);
    }

}
