/*
 * Drives a slide-in user panel over the activity. onCreate starts an asynchronous offers check,
 * onCreateView inflates the layout, sizes both panels and parks them off-screen, and onViewCreated
 * animates them into view. The offers callback can arrive on a worker thread, so each branch moves
 * to the main thread before it touches mActionPanel. Taps, keys and button clicks all end in
 * close, which animates out, removes the fragment and only then runs an optional follow-up action.
 */
package tv.zaltato.android.fragments.auth;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.IllegalFormatConversionException;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.fragments.OttFragment;
import tv.zaltato.android.utils.CircleTransform;

/**
 * Full-screen user panel: the content panel slides in from the left and the action panel from the
 * right. A tap on the content, Back or D-pad left closes it. Exit logs out, update reloads data,
 * and the zaltato button (shown only when offers exist) opens the login screen.
 */
public class UserFragment extends OttFragment implements View.OnClickListener
{
    /**
     * Loads the native library once, when the class is first loaded and before any instance is
     * created.
     */
    static
    {
        System.loadLibrary("native-data");
    }

    /**
     * Taken from the activity's layout rather than this fragment's view, so close both fades it
     * and hands vignette control back to the activity's uiLayout.
     */
    private View mVignette;
    private Handler mHandler = new Handler();
    /**
     * Root of the panel: its alpha fades the whole screen, and close uses its width as the
     * off-screen target for the action panel.
     */
    private View mMain;
    private ViewGroup mActionPanel;
    private ViewGroup mContentPanel;
    private ImageView mContentImage;
    private TextView mContentText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Creates the AuthTv singleton from the application context if it does not exist yet;
        // every handler below calls getInstance without a null check.
        if (AuthTv.getInstance() == null)
            AuthTv.init(getActivity().getApplicationContext());
        AuthTv.getInstance().checkOffers(new AuthTv.AuthTVCallback()
        {
            @Override
            public void onSuccess()
            {
                // Offers are read on the callback's thread and captured as final so the UI
                // runnable sees the same object.
                final LoginOffers mOffers = AuthTv.getInstance().getOffers();
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Without offers the zaltato button is left untouched and focus goes to
                        // update instead.
                        if (mOffers != null) {
                            // Only the first offer feeds the description text.
                            LoginOffers.Offer offer = mOffers.getOffer(0);
                            String textSource = getString(R.string.user_zaltato_descr);
                            String text;
                            // The localized format may take its arguments in either order
                            try {
                                text = String.format(textSource, offer.pack, offer.chCount);
                            } catch (IllegalFormatConversionException e) {
                                // If the first order makes a conversion such as %d receive a
                                // non-number, the swapped order is tried. If that fails too, the
                                // raw resource text is shown unformatted.
                                try {
                                    text = String.format(textSource, offer.chCount, offer.pack);
                                } catch (IllegalFormatConversionException e2) {
                                    text = textSource;
                                }
                            }
                            AuthButton zaltato = (AuthButton)mActionPanel.findViewById(R.id.zaltato);
                            zaltato.setOnClickListener(UserFragment.this);
                            ((TextView)zaltato.findViewById(R.id.description)).setText(text);
                            // Once zaltato is visible, D-pad up from update leads to it.
                            mActionPanel.findViewById(R.id.update).setNextFocusUpId(R.id.zaltato);
                            zaltato.setVisibility(View.VISIBLE);
                            zaltato.requestFocus();
                            zaltato.animate().alpha(1.0f).start();
                        } else
                            mActionPanel.findViewById(R.id.update).requestFocus();
                    }
                };
                // A fragment that has lost its activity drops the result, because runOnUiThread
                // needs the activity.
                if (getActivity() != null)
                    getActivity().runOnUiThread(runnable);
            }

            @Override
            public void onError(String error)
            {
                // onError may come on any thread, so the focus change is posted to the main looper
                // unless it is already running there.
                if (Looper.getMainLooper() != Looper.myLooper())
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mActionPanel.findViewById(R.id.update).requestFocus();
                        }
                    });
                else
                    mActionPanel.findViewById(R.id.update).requestFocus();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        OttApplication.getInstance().setDensity(true, getResources());
        View container2 = inflater.inflate(R.layout.fragment_user, container, false);
        mVignette = getActivity().findViewById(R.id.vignette);
        mMain = container2.findViewById(R.id.main);
        mActionPanel = (ViewGroup)container2.findViewById(R.id.actionPanel);
        mContentPanel = (ViewGroup)container2.findViewById(R.id.contentPanel);
        mContentImage = (ImageView)container2.findViewById(R.id.contentImage);

        Picasso picasso = Picasso.get();
        // The avatar is fetched by the current user's id, cropped to a circle, and replaced by the
        // account_app drawable if loading fails.
        picasso.load("https://auth.ott-provider.example/avatar/" + AuthTv.getInstance().getMeUserId(getActivity()) + ".png").transform(new CircleTransform()).error(R.drawable.account_app).into(mContentImage);

        mContentText = (TextView)container2.findViewById(R.id.contentTitle);
        if (mContentText!=null)
            mContentText.setText(AuthTv.getInstance().getUserName(getActivity()));

        final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(),
                  new GestureDetector.SimpleOnGestureListener()
                  {
                      // Returning true from onDown is what makes GestureDetector keep tracking the
                      // gesture; otherwise onSingleTapConfirmed would never fire.
                      @Override
                      public boolean onDown(MotionEvent e)
                      {
                          return true;
                      }
                      @Override
                      public boolean onSingleTapConfirmed(MotionEvent event)
                      {
                          close(null);
                          return true;
                      }
                  });
        mContentPanel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return detector.onTouchEvent(event);
            }
        });
        // Consumes every touch that reaches the action panel itself, so taps on its background
        // neither pass to views beneath nor close the panel. Its buttons still get their own
        // clicks.
        mActionPanel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        mMain.setAlpha(0);
        Point displaySize = new Point();
        // The container must already be laid out. Example: a 1920-px width gives a content panel
        // of 1152 and an action panel of 768, placed at x = -1152 and x = 1920, both off-screen.
        displaySize.x = container.getWidth();
        displaySize.y = container.getHeight();
        int contentPanelWidth = (int)(displaySize.x * 0.6);
        mContentPanel.getLayoutParams().width = contentPanelWidth;
        mActionPanel.getLayoutParams().width = displaySize.x - contentPanelWidth;
        mContentPanel.setX(-contentPanelWidth);
        mActionPanel.setX(displaySize.x);

        View exit = container2.findViewById(R.id.exit);
        exit.setOnClickListener(this);
        AuthButton update = (AuthButton)container2.findViewById(R.id.update);
        update.setOnClickListener(this);
        // Default focus; a successful offers check moves it to zaltato.
        mActionPanel.findViewById(R.id.update).requestFocus();
        return container2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The fade-in and slide-in start only after onCreateView has positioned the panels
        // off-screen.
        mMain.animate().alpha(1).start();
        mVignette.animate().alpha(1).start();
        mContentPanel.animate().translationX(0).start();
        // The action panel's translation becomes the content width, 1152 in the example above, so
        // it lands just right of the content panel when both are laid out from the left edge.
        mActionPanel.animate().translationX(mContentPanel.getLayoutParams().width).start();
    }

    @Override
    public boolean KeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Swallows the press so focus does not move left; the close happens on key release in
            // KeyUp.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return true;
        }
        return super.KeyDown(keyCode, event);
    }

    @Override
    public boolean KeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                close(null);
                return true;
        }
        return super.KeyUp(keyCode, event);
    }

    private void close(final Runnable postClose)
    {
        // Data callbacks and others may call close off the main thread, so it reposts itself
        // there, because view animations must run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    close(postClose);
                }
            });
        else
        {
            // The vignette fades out over 250 ms, then is set to GONE and the activity is told to
            // use its own vignette again.
            mVignette.animate()
                      .setDuration(250)
                      .alpha(0)
                      .withEndAction(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              if (mVignette != null)
                                  mVignette.setVisibility(View.GONE);
                              if (getActivity() != null)
                                  ((MainActivity)getActivity()).uiLayout.setUseVignette(true);
                          }
                      }
                      ).start();

            // Each panel slides out the way it came in: the content panel by its own width to the
            // left, and the action panel past the main view's right edge.
            mContentPanel.animate().translationX(-mContentPanel.getWidth()).start();
            mActionPanel.animate().translationX(mMain.getWidth()).start();
            // The fragment is removed only after the fade ends, so the exit animation is never cut
            // short.
            mMain.animate()
                      .alpha(0)
                      .withEndAction(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                            if (getActivity() != null)
                            {
                                ((MainActivity)getActivity()).hideSystemUi(true);
                                getActivity().getFragmentManager().beginTransaction().remove(UserFragment.this).commit();
                            }
                            // postClose runs even when the activity is gone; the zaltato runnable
                            // checks getActivity again for that reason.
                            if (postClose != null)
                                postClose.run();
                          }
                      })
                      .start();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.exit:
                // Logs out before starting the close animation.
                AuthTv.getInstance().LogOut();
                close(null);
                break;
            case R.id.zaltato:
                // Opening the login screen is deferred until this panel has been removed. The new
                // LoginFragment gets a "zaltato" flag set to true and replaces fragmentContainer
                // under the tag "Login".
                close(new Runnable() {
                    @Override
                    public void run() {
                        Fragment authFragment = new LoginFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("zaltato", true);
                        authFragment.setArguments(args);
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).getFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, authFragment, "Login")
                                    .commit();
                    }
                });
                break;
            case R.id.update:
                // Reloads data with the current AuthTv key. The panel closes on success and on
                // error alike, and closes at once if no activity is attached.
                if (getActivity()!=null)
                    Data.getInstance().ReInit(AuthTv.getInstance().getKey(), new Data.InitCallback()
                    {
                        @Override
                        public void Ok()
                        {
                            close(null);
                        }

                        @Override
                        public void Error(String message)
                        {
                            close(null);
                        }
                    });
                else
                    close(null);
                break;
        }
    }
}
