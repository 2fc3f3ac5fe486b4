/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayerFactory of ExoPlayer <= 2.11, which ExoPlayer
 * 2.14.2 (the only 2.x version served here) no longer has. A thin adapter onto
 * SimpleExoPlayer.Builder of 2.14.2.
 * (Nullable parameters carry the Checker Framework annotation: the build tells Kotlin to ignore
 * androidx.annotation nullability, and ExoPlayer's packages are non-null by default.)
 */
package com.google.android.exoplayer2;

import android.content.Context;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }

    /**
     * Since ExoPlayer 2.12 a DRM session manager belongs to the media sources, not to the player,
     * so drmSessionManager is not handed to the player here (the app's callers pass null).
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, @Nullable DrmSessionManager drmSessionManager) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .build();
    }
}
