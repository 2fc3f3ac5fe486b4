/*
 * Wraps android.media.MediaPlayer behind the PlayerCommon contract. prepare sets the URL and
 * prepares asynchronously, onPrepared then starts playback, and onInfo turns buffering and
 * first-frame events into STATE_* values for the listener held in the inherited soft reference.
 * stop resets the MediaPlayer to its idle state so prepare can run again, while release frees it
 * for good.
 */
package tv.zaltato.android.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.SoftReference;

class PlayerStd extends PlayerCommon implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {
    private final MediaPlayer player;

    PlayerStd(Context context, String url) {
        player = new MediaPlayer();
        // Looping is on, so a finite source that reaches its end restarts instead of completing.
        player.setLooping(true);

        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void seekTo(int time) {

    }

    @Override
    public void stopWithoutClear() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void Pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void Play() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    void setSurfaceImplement(Surface surface) {
        if (player != null) {
            try {
                // A null or no-longer-valid surface detaches video output instead of handing
                // MediaPlayer a dead surface.
                if (surface == null || !surface.isValid()) {
                    player.setSurface(null);
                } else {
                    player.setSurface(surface);
                }
            } catch (IllegalStateException e) {
                // If MediaPlayer refuses the surface in its current state, playback is stopped and
                // the player released. The final field still holds the released object afterwards.
                e.printStackTrace();
                player.stop();
                player.release();
            }
        }
    }

    @Override
    void removeSurfaceImplement(Surface surface) {
        setSurfaceImplement(null);
    }

    @Override
    public void stop() {
        // The listener hears STATE_IDLE before the reset. The soft reference may already have been
        // cleared, hence the null check.
        if (playerListener.get() != null)
            playerListener.get().onStateChanged(STATE_IDLE);
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void prepare(String url) {
        // setDataSource is accepted only in the idle state, so calling prepare twice without stop
        // in between throws IllegalStateException. That exception is printed and no state is
        // reported.
        try {
            player.setDataSource(url);
            player.prepareAsync();
            // STATE_PREPARING is sent only once prepareAsync has been accepted; readiness is
            // reported later by onInfo.
            if (playerListener.get() != null)
                playerListener.get().onStateChanged(STATE_PREPARING);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void PlayPause() {
        if (player != null) {
            if (isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        }
    }



    /**
     * Any exception from MediaPlayer.isPlaying, such as one thrown in an invalid state, is
     * reported as not playing. PlayPause then reads that as a request to start.
     */
    @Override
    public boolean isPlaying() {
        if (player != null) {
            try {
                return player.isPlaying();
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins automatically as soon as preparation finishes, so no separate Play call
        // is needed.
        if (mp == player) {
            player.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning true marks the three handled events as consumed; any other info code returns
        // false.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                if (playerListener.get() != null)
                    playerListener.get().onStateChanged(STATE_READY);
                return true;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                if (playerListener.get() != null)
                    playerListener.get().onStateChanged(STATE_BUFFERING);
                return true;
            }
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                if (playerListener.get() != null)
                    playerListener.get().onStateChanged(STATE_READY);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onAddListener(SoftReference<PlayerListener> sl) {

    }
}
