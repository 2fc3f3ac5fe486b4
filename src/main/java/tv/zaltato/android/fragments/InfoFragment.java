/*
 * Shows a short-lived info overlay that fades in over half a second and displays the current pack
 * name. It removes itself after four seconds, on any key release, or on a touch-down. close is the
 * one exit path. It cancels the pending auto-hide and fades out both this view and the activity's
 * vignette. It then hides the vignette, re-enables it in the activity layout, hides the system UI
 * and removes the fragment. The hosting activity must be a MainActivity that has a vignette view.
 */
package tv.zaltato.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.data.Data;

public class InfoFragment extends OttFragment {
    private View mMain;
    private View mVignette;
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OttApplication.getInstance().setDensity(true, getResources());

        mVignette = getActivity().findViewById(R.id.vignette);
        mMain = inflater.inflate(R.layout.fragment_info, container, false);
        // The view starts fully transparent so onViewCreated can fade it in.
        mMain.setAlpha(0f);
        mMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN closes, so the move and up events of the same gesture do not
                // call close again. Returning true consumes the whole gesture.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    close();
                return true;
            }
        });

        placeInfo(mMain);

        return mMain;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMain.animate().setDuration(500).alpha(1f).start();
    }

    @Override
    public boolean KeyUp(int key, KeyEvent e) {
        close();
        return true;
    }

    public void close(){
        // Clears the queued auto-hide so it cannot run close a second time after a manual close.
        handler.removeCallbacksAndMessages(null);
        mVignette.animate().setDuration(250).alpha(0f).withEndAction(
                new Runnable() {
                    @Override
                    public void run() {
                        // The end action can fire after the fragment has left its activity.
                        // getActivity is then null and the step is skipped.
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
                                    .remove(InfoFragment.this)
                                    .commit();
                        }
                    }
                }
        ).start();
    }

    private void placeInfo(View view) {
        final TextView pack = (TextView) view.findViewById(R.id.pack);
        if(pack!=null) {
            // Without Data there is no pack to show, so the overlay closes at once and no
            // auto-hide is queued.
            if(Data.getInstance()==null){
                close();
                return;
            }
            // A pack named sport is shown as /SPORT.
            String pStr = "/" + Data.getInstance().getPackName().toUpperCase();
            pack.setText(pStr);
        }
        final TextView name = (TextView) view.findViewById(R.id.name);
        final ImageView image = (ImageView) view.findViewById(R.id.image);

        // auto-hide after a few seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                close();
            }
        }, 4000);
    }
}
