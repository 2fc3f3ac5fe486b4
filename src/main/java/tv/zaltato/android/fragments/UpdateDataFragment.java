/*
 * Shows a blocking message overlay that fades in, swallows every touch and stays until close is
 * called or Back finishes the activity. Text may be set before or after the view exists. setText
 * keeps it in mText until onCreateView applies it, and writes straight to the TextView once that
 * exists. close may be called from any thread. It moves to the main looper, then fades out the
 * overlay and the activity's vignette before removing the fragment.
 */
package tv.zaltato.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;

public class UpdateDataFragment extends OttFragment {
    private View mMain;
    private View mVignette;
    /**
     * Holds text given before the view is inflated. onCreateView applies it once.
     */
    private String mText;
    private TextView message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OttApplication.getInstance().setDensity(true, getResources());

        mVignette = getActivity().findViewById(R.id.vignette);
        mMain = inflater.inflate(R.layout.fragment_data_update, container, false);
        message = (TextView) mMain.findViewById(R.id.messageText);
        if(mText!=null)
            message.setText(mText);
        mMain.setAlpha(0f);
        mMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swallow touches so the view below doesn't get them
                return true;
            }
        });
        return mMain;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMain.animate().setDuration(250).alpha(1f).start();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean KeyUp(int key, KeyEvent e) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes the whole activity rather than just dismissing the overlay. The
                // key is consumed even when no activity is attached.
                if(getActivity()!=null)
                    getActivity().finish();
                return true;
        }
        return super.KeyUp(key, e);
    }


    public void close(){
        // animations must run on the main thread
        if(Looper.getMainLooper() != Looper.myLooper()) {
            // Reposts close itself to the main looper. The rerun passes this check and continues
            // below.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
            return;
        }
        mVignette.animate().setDuration(250).alpha(0f).withEndAction(
                new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the fragment is no longer attached by the time the 250 ms
                        // fade ends.
                        if (getActivity() != null) {
                            mVignette.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).uiLayout.setUseVignette(true);
                        }
                    }
                }
        ).start();
        mMain.animate().setDuration(250).alpha(0f).withEndAction(
                new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideSystemUi(true);
                            getActivity().getFragmentManager()
                                    .beginTransaction()
                                    .remove(UpdateDataFragment.this)
                                    .commit();
                        }
                    }
                }
        ).start();
    }

    /**
     * Returns this so calls can be chained, for example new UpdateDataFragment().setText(msg).
     */
    public Fragment setText(String string) {
        if(message==null)
            mText = string;
        else
            message.setText(string);
        return this;
    }
}
