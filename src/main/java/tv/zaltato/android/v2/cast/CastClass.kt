/*
 * Keeps one app-wide Cast state. A MediaRouter callback tracks whether a matching Cast device is
 * reachable, Cast framework listeners track the session, and observers hear about availability,
 * connection state and errors. When a session starts or resumes, its RemoteMediaClient goes into
 * mClient. That setter moves the status callback onto the new client and loads any pending media.
 * play builds a MediaInfo and stores it in mMediaInfo, whose setter loads it on the current
 * client; with no session, the media waits in the field until one arrives.
 */
package tv.zaltato.android.v2.cast

import android.annotation.SuppressLint
import android.util.Log

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

import java.util.ArrayList

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.v2.utils.MyObservable

object CastClass : MyObservable<CastClass.CastObserver>(), CastStateListener, SessionManagerListener<CastSession> {
    const val TAG = "Cast"
    val DEBUG = false
    /**
     * Its only effect is logging the player state when DEBUG is on, so with DEBUG false it does
     * nothing.
     */
    private val mClientCallBack = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            if (DEBUG) when (mClient?.mediaStatus?.playerState) {
                MediaStatus.PLAYER_STATE_BUFFERING -> Log.e(TAG, "Client Buffering")
                MediaStatus.PLAYER_STATE_PLAYING -> Log.e(TAG, "Client Playing")
                MediaStatus.PLAYER_STATE_IDLE -> Log.e(TAG, "Client Idle")
                MediaStatus.PLAYER_STATE_PAUSED -> Log.e(TAG, "Client Paused")
                MediaStatus.PLAYER_STATE_UNKNOWN -> Log.e(TAG, "Client Unknown")
            }
        }
    }
    @SuppressLint("StaticFieldLeak")
    private val mCastContext: CastContext?
    private val mCallback = MRCallback()

    @SuppressLint("StaticFieldLeak")
    private val mRouter: MediaRouter

    private val mSelector: MediaRouteSelector

    /**
     * The setter unregisters the callback from the old client before registering it on the new
     * one, so status updates come only from the current session. If the new client is not playing,
     * the stored media is loaded with autoplay, so a play call made before connecting starts once
     * a session appears. Setting null only detaches.
     */
    private var mClient: RemoteMediaClient? = null
        set(value) {
            field?.unregisterCallback(mClientCallBack)
            field = value
            value?.apply {
                registerCallback(mClientCallBack)
                if (!isPlaying)
                    mMediaInfo?.let { load(it, MediaLoadOptions.Builder().setAutoplay(true).build()) }

            }
        }

    init {
        val context = AppSingleton.getAppContext()
        // Passed unchanged to categoryForCast, so only routes that can run this receiver
        // application match mSelector.
        val applicationId = "2BA5A920"
        mSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
            .build()
        mRouter = MediaRouter.getInstance(context)
        mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        // Any exception leaves mCastContext null. Every later use goes through ?., so without a
        // CastContext isConnect is false, disconnect does nothing and new observers get -1 as
        // their state.
        mCastContext = try {
            CastContext.getSharedInstance(AppSingleton.getAppContext())
        } catch (e: Exception) {
            null
        }
        mCastContext?.addCastStateListener(this)
        mCastContext?.sessionManager?.addSessionManagerListener(
            this, CastSession::class.java
        )
    }

    /**
     * Assigning reloads on the current client, if there is one, with autoplay. With no client the
     * value is only stored for the mClient setter to load later.
     */
    private var mMediaInfo: MediaInfo? = null
        set(value) {
            field = value
            mClient?.load(value, MediaLoadOptions.Builder().setAutoplay(true).build())
        }

    override fun onSessionStarted(session: CastSession?, sessionId: String?) {
        mClient = session?.remoteMediaClient
        if (DEBUG) Log.e(TAG, "onSessionStarted ${sessionId} ${session} ")
    }

    override fun onSessionStarting(session: CastSession?) {
        if (DEBUG) Log.e(TAG, "onSessionStarting ")
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        mClient = session.remoteMediaClient
        if (DEBUG) Log.e(TAG, "onSessionResume ${wasSuspended}")
    }

    override fun onSessionResuming(session: CastSession?, sessionId: String?) {
        mClient = session?.remoteMediaClient
        if (DEBUG) Log.e(TAG, "onSessionResuming ${sessionId} ")
    }

    override fun onSessionResumeFailed(session: CastSession?, error: Int) {
        // Falls back to the default route and ends the session with stop-casting true before
        // reporting the failure. Observers get the status code string for the error.
        mRouter?.selectRoute(mRouter.defaultRoute)
        mCastContext?.sessionManager?.endCurrentSession(true)
        mObservers.forEach { it.onCastError("SessionResumeFailed ${CastStatusCodes.getStatusCodeString(error)}") }
        if (DEBUG) Log.e(
            TAG,
            "onSessionResumeFailed ${CastStatusCodes.getStatusCodeString(error)} ${error} ${session}"
        )
    }


    override fun onSessionEnding(session: CastSession?) {

    }

    override fun onSessionEnded(session: CastSession?, error: Int) {
        // Clears the client so later play calls only store media until a new session starts.
        mClient = null
        if (DEBUG) Log.e(
            TAG,
            "onSessionEnded ${CastStatusCodes.getStatusCodeString(error)} ${error} ${session}"
        )
    }

    override fun onSessionSuspended(session: CastSession?, reason: Int) {
    }


    /**
     * Sends the current cast state straight to the new observer, so it need not wait for the next
     * change. It gets -1 when there is no CastContext.
     */
    override fun registerObserver(observer: CastObserver?) {
        super.registerObserver(observer)
        observer?.onCastConnect(mCastContext?.castState ?: -1)
    }

    override fun onSessionStartFailed(session: CastSession?, error: Int) {
        mObservers.forEach { it.onCastError("SessionStartFailed ${CastStatusCodes.getStatusCodeString(error)}") }
        if (DEBUG) Log.e(
            TAG,
            "onSessionStartFailed ${CastStatusCodes.getStatusCodeString(error)} ${error} ${session}"
        )
    }

    fun onPause() {

    }

    fun onResume() {

    }

    /**
     * Every router event rescans the routes, so availability follows devices appearing, changing,
     * disappearing or being selected.
     */
    class MRCallback : MediaRouter.Callback() {
        override fun onProviderAdded(router: MediaRouter?, provider: MediaRouter.ProviderInfo?) {
            checkAvailable()
        }

        override fun onProviderChanged(router: MediaRouter?, provider: MediaRouter.ProviderInfo?) {
            checkAvailable()
        }

        override fun onProviderRemoved(router: MediaRouter?, provider: MediaRouter.ProviderInfo?) {
            checkAvailable()
        }

        override fun onRouteAdded(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            checkAvailable()
        }

        override fun onRouteChanged(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            checkAvailable()
        }

        override fun onRouteRemoved(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            checkAvailable()
        }

        override fun onRouteSelected(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            checkAvailable()
        }

        override fun onRouteUnselected(router: MediaRouter?, route: MediaRouter.RouteInfo?) {
            checkAvailable()
        }

        override fun onRouteUnselected(
            router: MediaRouter?,
            route: MediaRouter.RouteInfo?,
            reason: Int
        ) {
            checkAvailable()
        }
    }

    override fun onCastStateChanged(state: Int) {
        if (DEBUG) {
            when (state) {
                CastState.CONNECTING -> Log.e(TAG, "CONNECTING.. ")
                CastState.CONNECTED -> Log.e(TAG, "CONNECTED ")
                CastState.NO_DEVICES_AVAILABLE -> Log.e(TAG, "NO DEVICES ")
                CastState.NOT_CONNECTED -> Log.e(TAG, "NOT CONNECTED ")
            }
        }
        // Forwards each state change to all observers through notifyObserver.
        notifyObserver { mObservers.forEach { it.onCastConnect(state) } }
    }

    /**
     * Registers the same callback and selector on the router again, asking MediaRouter for another
     * active scan.
     */
    fun refresh() {
        val context = AppSingleton.getAppContext()!!
        MediaRouter.getInstance(context)
            .addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
    }

    /**
     * The setter notifies observers only when the value actually flips. Repeated scans with the
     * same result stay silent.
     */
    private var mAvailable = false
        set(value) {
            if (field != value) {
                field = value
                notifyObserver { mObservers.forEach { it.onCastAvailable(value) } }
            }
        }

    /**
     * Runs after mAvailable's initializer, because Kotlin runs initializers and init blocks in
     * source order. The first scan therefore is not reset to false.
     */
    init {
        checkAvailable()
    }

    val isAvailable
        get() = mAvailable

    val isConnect
        get() = mCastContext?.castState == CastState.CONNECTED || mCastContext?.castState == CastState.CONNECTING

    /**
     * Sets available on the first route that is not default, not Bluetooth, enabled and matching
     * the selector. For example, the phone speaker plus one enabled Cast TV gives true. If routes
     * is null, it returns without changing the flag. Otherwise no match gives false.
     */
    private fun checkAvailable() {
        mRouter?.routes?.apply {
            forEach {
                if (!it.isDefault && !it.isBluetooth && it.isEnabled && it.matchesSelector(
                        mSelector
                    )
                ) {
                    mAvailable = true
                    return
                }
            }
        } ?: return
        mAvailable = false
    }

    /**
     * Returns a fresh copy of the matching routes. It walks backward so that removeAt does not
     * shift indices still to be checked. Unlike checkAvailable, it keeps disabled routes.
     */
    val devices: ArrayList<MediaRouter.RouteInfo>
        get() {
            val res = ArrayList<MediaRouter.RouteInfo>()
            mRouter!!.routes?.let { res.addAll(it) }
            for (i in res.indices.reversed())
                if (res[i].isBluetooth || res[i].isDefault || !res[i].matchesSelector(mSelector))
                    res.removeAt(i)

            return res
        }

    /**
     * Selecting the route is the only step here; the session that results arrives through the
     * session listener methods above.
     */
    fun connect(routeInfo: MediaRouter.RouteInfo) {
        mRouter?.selectRoute(routeInfo)
    }

    /**
     * Every method has an empty default, so an observer overrides only what it needs.
     */
    interface CastObserver {
        fun onCastError(message: String) {}
        fun onCastConnect(connect: Int) {}
        fun onCastAvailable(available: Boolean) {}
    }

    fun play(stream: String, title: String) {
        // Returns early when the same stream URL is already stored, so repeated calls do not
        // restart playback.
        if (mMediaInfo?.contentId == stream) return
        val mediaInfoB = MediaInfo.Builder(stream)
            .setContentType("video/mp4")
            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title)
        mMediaInfo =
            mediaInfoB.setMetadata(mediaMetadata)
                .build()
    }

    fun disconnect() {
        // Passing true asks the receiver to stop casting as the session ends. onSessionEnded then
        // clears mClient.
        mCastContext?.sessionManager?.endCurrentSession(true)
    }
}
