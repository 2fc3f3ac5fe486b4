/*
 * Publishes the active channel to the system as a MediaSession: title, programme, duration,
 * artwork and a playing state. The constructor creates and activates the session, then publishes
 * metadata with the channel logo. That logo path also starts a timer that fetches a channel
 * screenshot over HTTP every ten seconds. Each fetched image is republished as artwork through the
 * same setMetadata. stop() cancels the timer, sets released and releases the session, and released
 * keeps downloads that finish late from touching it. Transport callbacks and audio focus changes
 * are only logged.
 */
package tv.zaltato.android.background;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import androidx.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.StaticHelper;

public class PlayNow implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Created once in the constructor, which needs API 21.
     */
    private final MediaSession mSession;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayNow(final Context applicationContext) {
        mSession = new MediaSession(applicationContext, "OttService");
        mSession.setCallback(new PlayCallback());
        // Asks the system to route transport controls and media buttons to this session.
        mSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // A null screenshot selects the logo artwork and starts the refresh timer.
        setMetadata(null);
        if (!mSession.isActive())
            mSession.setActive(true);
    }

    private void setMetadata(Bitmap screenShot) {
        // Does nothing below API 21 or when there is no active channel.
        if (mSession != null && Build.VERSION.SDK_INT >= 21) {
            Channel channel = Data.getInstance().getActiveChannel();
            if (channel != null) {
                MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, channel.title);
                // start > 0 marks known programme times, given in seconds and converted to ms.
                // Example: start 1000, stop 4600 gives 3,600,000 ms.
                if (channel.now.start > 0) {
                    metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, (channel.now.stop - channel.now.start) * 1000);
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, channel.now.title);
                } else {
                    metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, channel.title);
                }
                if (screenShot != null) {
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, screenShot);
                } else {
                    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, StaticHelper.getLogoCard(channel.logo));
                    // Cancelling the previous timer keeps a single refresh loop running.
                    if (timer != null) {
                        timer.cancel();
                    }
                    // periodically refresh the artwork with a fresh channel screenshot
                    timer = new Timer();
                    // The first run is immediate, then every 10000 ms, on the Timer's own thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateCardScreenshot();
                        }
                    }, 0, 10000);
                }
                mSession.setMetadata(metadataBuilder.build());
                // The position is the current wall-clock time in ms minus the programme start
                // converted from seconds to ms, at speed 1; it is reported only when times are
                // known.
                if (channel.now.start > 0) {
                    PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE);
                    stateBuilder.setState(PlaybackState.STATE_PLAYING, System.currentTimeMillis()-channel.now.start*1000, 1);
                    mSession.setPlaybackState(stateBuilder.build());
                }
            }
        }
    }

    private Timer timer;

    /**
     * Set by stop and checked in onPostExecute, so a screenshot arriving afterwards is dropped
     * instead of being written to a released session.
     */
    private volatile boolean released;

    /**
     * Each override defers to MediaSession.Callback and only logs; no playback is controlled here.
     */
    private static class PlayCallback extends MediaSession.Callback {

        @Override
        public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
            Log.e(getClass().getName(), "Callback butEv ");
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onCommand(@NonNull String command, Bundle args, ResultReceiver cb) {
            super.onCommand(command, args, cb);
            Log.e(getClass().getName(), "Callback command " + command);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.e(getClass().getName(), "Callback onPlay");
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Log.e(getClass().getName(), "Callback OnPlayFromMID");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            Log.e(getClass().getName(), "Callback OnPlayFromSearch");

        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
            Log.e(getClass().getName(), "Callback OnPlayFromURI");
        }

        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            Log.e(getClass().getName(), "Callback SkipToQ");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.e(getClass().getName(), "Callback OnPause");
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.e(getClass().getName(), "Callback SkipToNext");
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.e(getClass().getName(), "Callback SkipToPrev");

        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            Log.e(getClass().getName(), "Callback Fast");
        }

        @Override
        public void onRewind() {
            super.onRewind();
            Log.e(getClass().getName(), "Callback Revind");
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.e(getClass().getName(), "Callback onSTtop");
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
        }

        @Override
        public void onSetRating(@NonNull Rating rating) {
            super.onSetRating(rating);
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            super.onCustomAction(action, extras);
            Log.e(getClass().getName(), "Callback Custom " + action);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.e(getClass().getName(), "AudioFocus " + focusChange);
    }

    /**
     * The session cannot be used after release; publishing again needs a new PlayNow.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stop() {
        // The timer is cancelled and the session marked released before it is released, so no
        // later refresh writes to a released session.
        if (timer != null)
            timer.cancel();
        released = true;
        mSession.setActive(false);
        mSession.release();
    }

    /**
     * Each call starts a new AsyncTask that downloads the JPEG for the active channel's id and
     * republishes metadata on the main thread.
     */
    private void updateCardScreenshot() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap card = null;
                Channel channel = Data.getInstance().getActiveChannel();
                // mSession is final and set in the constructor, so in practice only the channel
                // check decides.
                if (channel != null && mSession != null) {
                    int id = channel.id;
                    HttpURLConnection connection = null;
                    try {
                        URL urlHttp = new URL("http://cdn1.example/img/" + id + ".jpg");
                        connection = (HttpURLConnection) urlHttp.openConnection();
                        connection.setUseCaches(false);
                        // Three-second connect and read timeouts make a slow host fail fast; any
                        // IOException yields null and leaves the artwork unchanged.
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);
                        connection.connect();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Values of 1 or less are treated as 1, so the image decodes at full
                            // resolution.
                            options.inSampleSize = 0;
                            card = BitmapFactory.decodeStream(inputStream, null, options);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Disconnects in finally so the connection is dropped on success and on
                        // failure.
                        if (connection != null)
                            connection.disconnect();
                    }
                }
                return card;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result, from a non-200 reply or an error, keeps the current artwork.
                if (result != null && !released) {
                    setMetadata(result);
                }
            }
        }.execute();
    }
}
