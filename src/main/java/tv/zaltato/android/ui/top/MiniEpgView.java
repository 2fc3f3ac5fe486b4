/*
 * Shows one channel's logo, zero-padded number and title, its current programme and, in landscape,
 * the next programme with its start text. fillData redraws the content when setChannel switches
 * channels, when the channel's observer callbacks fire, when setScreenOrientation is called, and
 * once a minute from a timer aligned to minute boundaries. The channel registration and the timer
 * live only while the view is attached. Detaching cancels the timer and drops the channel, so the
 * view stays blank after reattaching until setChannel is called again.
 */
package tv.zaltato.android.ui.top;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.utils.StaticHelper;
import tv.zaltato.android.view.SVGImageView2;

public class MiniEpgView extends LinearLayout implements Channel.Observer {
    private Channel channel;
    private SVGImageView2 channelLogo;
    private TextView number;
    private TextView title;
    private TextView now;
    private TextView next;
    private TextView startNext;
    /**
     * Background timer for the per-minute refresh; it is non-null only while the view is attached.
     */
    private Timer timer;

    public MiniEpgView(Context context) {
        super(context);
    }

    public MiniEpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniEpgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True between attach and detach. setChannel registers as observer only while this is set, and
     * onAttachedToWindow registers for a channel set earlier.
     */
    private boolean mAttached;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (channel != null) {
            channel.unregisterObserver(this);
            channel = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups must happen here, before attach, because fillData writes to these views.
        channelLogo = (SVGImageView2) findViewById(R.id.channelLogo);
        number = (TextView) findViewById(R.id.channelNumber);
        title = (TextView) findViewById(R.id.channelTitle);
        now = (TextView) findViewById(R.id.epgNow);
        next = (TextView) findViewById(R.id.epgNext);
        startNext = (TextView) findViewById(R.id.nextTime);

        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A leftover timer is cancelled so that two refresh loops never run at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // first refresh at the start of the next minute, then every minute
        Calendar cal = Calendar.getInstance();
        // Delay to the next whole minute. Example: at 45 s and 250 ms past the minute, 60000 -
        // (250 + 45000) gives 14750 ms, and the period after that is 60000 ms.
        long interval = (long) (60 * 1000 - (cal.get(Calendar.MILLISECOND) + 1000 * cal.get(Calendar.SECOND)));
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so the refresh is posted to the view's UI
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        fillData();
                    }
                });
            }
        }, interval, 60 * 1000L);
        if (channel != null) {
            channel.registerObserver(this);
            fillData();
        }
        mAttached = true;
    }

    private void fillData() {
        if (channel != null) {
            channelLogo.setImageBitmap(channel.logo);
            // Numbers are padded to three digits: 7 shows as 007, while 1234 stays 1234.
            number.setText(String.format(Locale.getDefault(), "%03d", channel.number));
            title.setText(channel.title);
            // A start of 0 is treated as having no current programme, so the line is left blank.
            if (channel.now.start != 0)
                now.setText(channel.now.title);
            else
                now.setText("");
            // The next start is compared in seconds since the epoch. A start that has already
            // passed, or portrait orientation, blanks both next-programme fields. The start text
            // is built from that start plus 60 seconds.
            if (channel.next.start > System.currentTimeMillis() / 1000) {
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    next.setText(channel.next.title);
                    startNext.setText(StaticHelper.getAfterString(channel.next.start + 60, getContext(), false));
                } else {
                    next.setText("");
                    startNext.setText("");
                }
            } else {
                next.setText("");
                startNext.setText("");
            }
        } else {
            channelLogo.setImageBitmap(null);
            number.setText("");
            title.setText("");
            now.setText("");
            next.setText("");
            startNext.setText("");
        }
    }

    public boolean setChannel(Channel channel) {
        boolean isNew = false;
        // A null on either side always counts as a change. setChannel(null) unregisters and
        // returns true, and fillData then clears the view.
        if (this.channel == null || channel == null) {
            isNew = true;
        } else
            isNew = channel.id != this.channel.id;
        if (isNew) {
            if (this.channel != null)
                this.channel.unregisterObserver(this);
            this.channel = channel;
            // When detached, the channel is stored but not observed; onAttachedToWindow registers
            // it later.
            if (channel != null && mAttached)
                this.channel.registerObserver(this);
            fillData();
        }
        return isNew;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onChangeLogo() {
        // The channel is read when the posted task runs, so the logo loaded is for whichever
        // channel is current then. A URL built from its id is loaded into the logo view, with a
        // fallback drawable on error.
        post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    Picasso.get()
                            .load("http://static.media.example/tv/logo/" + channel.id + ".png")
                            .error(R.drawable.account_app)
                            .into(channelLogo);
                }
            }
        });
    }

    @Override
    public void onEpgChange() {
        if (channel != null) {
            fillData();
        }
    }

    /**
     * The argument is unused; fillData reads the current orientation from the resources
     * configuration.
     */
    public void setScreenOrientation(int orientation) {
        fillData();
    }
}
