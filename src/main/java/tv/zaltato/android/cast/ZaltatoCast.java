/*
 * Keeps one process-wide cast controller that watches the media router for receivers matching
 * CAST_APP_ID, connects to a chosen route through GoogleApiClient, launches the receiver
 * application and loads streams onto it with a RemoteMediaPlayer. Every router event runs
 * checkAvailable, which tells registered observers when availability changes. The launch result
 * and disconnect drive the connect and disconnect notifications. The client, player, session id
 * and last URL are shared by these callbacks. The expected order is getInstance, connect with a
 * route id from getDevices, Play once observers hear onCastConnect, then disconnect, while onStart
 * and onStop follow the host's lifecycle.
 */
package tv.zaltato.android.cast;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.StaticHelper;

public class ZaltatoCast {
	/**
	 * Created lazily by getInstance and replaced by each init call.
	 */
	private static ZaltatoCast mInstance = null;

	/**
	 * Last availability reported to observers, so that checkAvailable notifies only when the value
	 * flips.
	 */
	private boolean mIsAvailable;

	/**
	 * URL of the last load the receiver accepted. Play skips a request for the same URL, and
	 * disconnects reset it to "" so that URL can be loaded again.
	 */
	private String mUrl;
	private String mDeviceName;
	/**
	 * Non-null only from a successful launch until a disconnect, and isConnected is derived from
	 * it.
	 */
	private RemoteMediaPlayer mRemoteMediaPlayer;

	/**
	 * Session id from the launch result, passed back to stopApplication when disconnecting.
	 */
	private String mSessionId;
	private GoogleApiClient mApiClient;

	private boolean mIsRemote;
	private static final String CAST_APP_ID = "2BA5A920";

	private final CastObservable mObservable = new CastObservable();

	/**
	 * Matches only routes that support this receiver application, and is used both to register
	 * discovery and to filter routes.
	 */
	private final MediaRouteSelector mSelector;
	/**
	 * Kept in a field so that onStop removes the same callback that the constructor and onStart
	 * add.
	 */
	private final MediaRouterCallback mCallback;
	private final MediaRouter mRouter;

	/**
	 * Starts active discovery at once, then checks the routes already known so that mIsAvailable
	 * is correct before any router event arrives.
	 */
	private ZaltatoCast(Context ctx) {
		mSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
		mCallback = new MediaRouterCallback();
		mRouter = MediaRouter.getInstance(AppSingleton.getAppContext());
		mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		refreshRoute("");
	}

	/**
	 * Loads the URL onto the receiver with autoplay on. Before a launch succeeds the player is
	 * null, and the resulting exception is caught below and only logged.
	 */
	public void Play(final String url, String title) {
		// A repeat of the loaded URL is ignored. A null URL is not caught here and goes on to the
		// builder.
		if (url != null && url.equals(mUrl)) {
			return;
		}
		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);

		final MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();
		try {
			// mUrl is set only when the load succeeds, so a failed or still pending load does not
			// block a retry of the same URL.
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(final @NonNull RemoteMediaPlayer.MediaChannelResult result) {
					if (result.getStatus().isSuccess()) {
						mUrl = url;
						Log.e(getClass().getName(), "Media loaded successfully");
					} else
						Log.e(getClass().getName(), "Media loaded false " + result.getStatus().toString());
				}
			});
		} catch (IllegalStateException e) {
			Log.e(getClass().getName(), "Problem occurred with media during loading", e);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Problem opening media during loading", e);
		}
	}

	/**
	 * Stops the receiver application, detaches the media channel and drops the client. Observers
	 * always hear onCastDisconnect, even when there was no client.
	 */
	public void disconnect(Context ctx) {
		if (mApiClient != null) {
			if (mApiClient.isConnected() || mApiClient.isConnecting()) {
				try {
					Cast.CastApi.stopApplication(mApiClient, mSessionId);
					if (mRemoteMediaPlayer != null) {
						Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
						mRemoteMediaPlayer = null;
						// Reset together with the player so that a later session can load the same
						// URL again.
						mUrl = "";
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Exception while removing channel", e);
				}
				// Outside the try, so the client is disconnected even if stopApplication or
				// callback removal threw.
				mApiClient.disconnect();
			}
			// Cleared even when the client was neither connected nor connecting. A late
			// onConnected then sees null and skips the launch.
			mApiClient = null;
		}
		mObservable.notyfyDisconnect();
	}

	@SuppressLint("RestrictedApi")
	public boolean checkAvailable() {
		List<RouteInfo> routes = mRouter.getRoutes();
		for (RouteInfo route : routes) {
			if (!route.isDefaultOrBluetooth() && route.isEnabled() && route.matchesSelector(mSelector)) {
				if (!mIsAvailable) {
					mIsAvailable = true;
					mObservable.notyfyAvailableDevice(true);
				}
				return true;
			}
		}
		if (mIsAvailable) {
			mIsAvailable = false;
			mObservable.notyfyAvailableDevice(false);
		}
		return false;
	}

	@SuppressLint("RestrictedApi")
	public List<RouteInfo> getDevices() {
		// Filters a copy so the router's own list is untouched. Unlike checkAvailable, disabled
		// matching routes are kept.
		List<RouteInfo> routes = new ArrayList<>(mRouter.getRoutes());
		int i = routes.size();
		// Walking backwards means removing index i never shifts an element that has not been
		// visited yet.
		while (--i >= 0) {
			RouteInfo route = routes.get(i);
			if (route.isDefaultOrBluetooth() || !route.matchesSelector(mSelector)) {
				routes.remove(i);
			}
		}
		return routes;
	}

	/**
	 * Returns true as soon as the connection to the route with this id has started, not when the
	 * receiver is ready. Returns false when no route has the id or its extras hold no CastDevice.
	 */
	public boolean connect(final Context ctx, final String id) {
		List<RouteInfo> info = mRouter.getRoutes();
		for (RouteInfo route : info) {
			if (route.getId().equals(id)) {
				CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
				if (castDevice == null) return false;
				// Used later in the title of the notification built by onStop.
				mDeviceName = castDevice.getFriendlyName();

				// Only onApplicationDisconnected changes state here. The other overrides only log.
				Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(castDevice, new Cast.Listener() {
					@Override
					public void onActiveInputStateChanged(int activeInputState) {
						super.onActiveInputStateChanged(activeInputState);
						Log.e(getClass().getName(), "onActiveInputStateChanged " + activeInputState);
					}

					@Override
					public void onApplicationDisconnected(int statusCode) {
						super.onApplicationDisconnected(statusCode);
						// Clears the player so isConnected turns false and the next Play loads
						// again. The client itself is left in place.
						mRemoteMediaPlayer = null;
						mUrl = "";
						mObservable.notyfyDisconnect();
					}

					@Override
					public void onApplicationMetadataChanged(ApplicationMetadata aplicationMetadata) {
						super.onApplicationMetadataChanged(aplicationMetadata);
						Log.e(getClass().getName(), "onApplicationMetadataChanged ");
					}

					@Override
					public void onApplicationStatusChanged() {
						super.onApplicationStatusChanged();
						Log.e(getClass().getName(), "onApplicationStatusChanged ");
					}

					@Override
					public void onStandbyStateChanged(int standbyState) {
						super.onStandbyStateChanged(standbyState);
						Log.e(getClass().getName(), "onStandbyStateChanged " + standbyState);
					}

					@Override
					public void onVolumeChanged() {
						super.onVolumeChanged();
						Log.e(getClass().getName(), "onVolumeChanged");
					}
				});
				// Connection happens in stages: connect, then onConnected launches the receiver
				// application, then its result creates the player.
				mApiClient = new GoogleApiClient.Builder(ctx).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle paramBundle) {
						// Guards against a disconnect that ran before the connection callback
						// arrived.
						if (mApiClient == null) return;
						try {
							Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID)
							.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
								@Override
								public void onResult(final Cast.ApplicationConnectionResult result) {
									Status status = result.getStatus();
									
									if (status.isSuccess()) {
										ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
										
										// Stored for stopApplication in disconnect.
										mSessionId = result.getSessionId();
										String applicationStatus = result.getApplicationStatus();
										boolean wasLaunched = result.getWasLaunched();
										Log.e(getClass().getName(), "isOK " + applicationMetadata.toString() + "\n" + mSessionId + " " + applicationStatus + " " + wasLaunched);
										// A new player is made for each successful launch, and its
										// listeners read this field.
										mRemoteMediaPlayer = new RemoteMediaPlayer();
										mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
											@Override
											public void onStatusUpdated() {
												MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
												
												if (mediaStatus != null) {
													mediaStatus.getPlayerState();
												}
											}
										});

										mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
											@Override
											public void onMetadataUpdated() {
												MediaInfo info = mRemoteMediaPlayer.getMediaInfo();
												if (info != null) {
													MediaMetadata metadata = info.getMetadata();
													Log.e(getClass().getName(), "PLAYER onMetadataUpdated " + metadata.toString());
												} else {
													Log.e(getClass().getName(), "PLAYER onMetadataUpdated null MediaInfo");
												}
											}
										});
										try {
											// Sends the receiver's messages on the player's
											// namespace to the player. A failure here is only
											// logged, and observers are still told of the
											// connection.
											Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
										} catch (final Exception e) {
											Log.e(getClass().getName(), "Exception while creating media channel", e);
										}
										// Fired after the player field is set, so isConnected is
										// already true when observers react.
										mObservable.notyfyConnected();
									} else {
										// On a failed launch the client stays connected, no player
										// exists, and observers are not told.
										Log.e(getClass().getName(), "isERR " + status.toString());
									}
								}
							});
						} catch (final Exception e) {
						}
					}

					@Override
					public void onConnectionSuspended(int paramInt) {
						Log.e(getClass().getName(), "onConnectionSuspended " + paramInt);
					}

				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(@NonNull ConnectionResult result) {
						Log.e(getClass().getName(), "onConnectionFailed " + result.toString());
					}
				}).build();
				// Returns before the connection exists, and the results arrive in the callbacks
				// above.
				mApiClient.connect();
				return true;
			}
		}
		return false;
	}

	private void refreshRoute(String from) {
		// Every router and provider event comes here to reassess availability.
		checkAvailable();
	}

	/**
	 * True from a successful launch until a disconnect or an application disconnect clears the
	 * player.
	 */
	public boolean isConnected() {
		return mRemoteMediaPlayer != null;
	}

	/**
	 * Each call builds a new instance, and its constructor registers its own router callback.
	 */
	public static void init(Context ctx) {
		mInstance = new ZaltatoCast(ctx);
	}

	/**
	 * Never returns null, since the first call builds the instance from the application context.
	 */
	public static ZaltatoCast getInstance() {
		if (mInstance == null) {
			mInstance = new ZaltatoCast(AppSingleton.getAppContext());
		}
		return mInstance;
	}

	/**
	 * Every route and provider event, whether added, removed, changed or selected, triggers the
	 * same availability check.
	 */
	private final class MediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			refreshRoute("onRouteAdded");
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			refreshRoute("onRouteRemoved");
		}

		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo route) {
			refreshRoute("onRouteChanged " + router.getRoutes().size() + " " + route.getName() + " " + route.isSelected() + " " + route.isConnecting());
		}

		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			refreshRoute("onRouteSelected");
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
			refreshRoute("onRouteUnselected");
		}

		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			refreshRoute("onProviderAdded ");
		}

		@Override
		public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
			refreshRoute("onProviderRemoved");
		}

		@Override
		public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			refreshRoute("onProviderChanged " + provider.getPackageName());
		}
	}

	/**
	 * Loops over the observer list inherited from android.database.Observable and calls the
	 * matching Observer method on each observer.
	 */
	private class CastObservable extends Observable<Observer> {
		/**
		 * Notify observers when a cast device becomes available or unavailable
		 */
		public void notyfyAvailableDevice(boolean newstate) {
			for (Observer obj : mObservers)
				obj.onCastDeviceAvailable(newstate);
		}

		public void notyfyDisconnect() {
			for (Observer obj : mObservers)
				obj.onCastDisconnect();
		}

		public void notyfyConnected() {
			for (Observer obj : mObservers)
				obj.onCastConnect();
		}

		public void notyfyRemoveDevice() {
			for (Observer obj : mObservers) {

			}
		}
	}

	/**
	 * While casting, leaves a notification whose tap or dismissal broadcasts CAST_STOP to
	 * ZaltatoCastReceiver; otherwise stops route discovery.
	 */
	public void onStop(Context ctx) {
		if (isConnected()) {
			// Return value is unused; notification flow continues below.
			Intent sIntent = new Intent(ctx, ZaltatoCastService.class);

			sIntent.setAction("CLOSE");

			// Without data or an active channel, no notification is posted, and discovery is not
			// stopped either.
			if (Data.getInstance() == null) return;
			Channel channel = Data.getInstance().getActiveChannel();
			if (channel == null) return;
		
			Notification notification;
			if (channel.logo != null) { // с логотипом
				// Square canvas, width by width, filled with the background colour. The logo is
				// drawn at a vertical offset of (width - height) / 2. Example: a 200×100 logo gets
				// a 200×200 canvas and sits 50 pixels down. A 100×200 logo gets offset -50, and
				// its top and bottom are cut off.
				Bitmap overlay = Bitmap.createBitmap(channel.logo.getWidth(), channel.logo.getWidth(), channel.logo.getConfig());
				
				Canvas canvas = new Canvas(overlay);
				canvas.drawColor(ContextCompat.getColor(ctx, R.color.blue_grey_800_87));

				canvas.drawBitmap(channel.logo, 0, (channel.logo.getWidth() - channel.logo.getHeight()) / 2.0f, null);
				
				// Both tapping and dismissing the notification broadcast CAST_STOP, which ends the
				// session through the receiver. Both pending intents use request code 0 and flags
				// 0.
				notification = new NotificationCompat.Builder(ctx).setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.logo_atv : R.drawable.logotvbtn).setLargeIcon(StaticHelper.getCroppedBitmap(overlay, overlay.getHeight()))
					.setContentTitle(channel.title + " (" + mDeviceName + ")").setContentText("Тапни для остановки.")
					.setDeleteIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("tv.zaltato.android.CAST_STOP"), 0)).setContentIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("tv.zaltato.android.CAST_STOP"), 0)).setAutoCancel(true)
					.build();
			} else {// без логотипа
				notification = new NotificationCompat.Builder(ctx).setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.logo_atv : R.drawable.logotvbtn)
					.setContentTitle(channel.title + " (" + mDeviceName + ")").setContentText("Тапни для остановки.")
					.setDeleteIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("tv.zaltato.android.CAST_STOP"), 0)).setContentIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("tv.zaltato.android.CAST_STOP"), 0)).setAutoCancel(true)
					.build();
			}
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 1 is the same id that onStart cancels when the host comes back.
			nm.notify(1, notification);
		}else {
			// When not casting, discovery stops. onStart adds the callback back.
			mRouter.removeCallback(mCallback);
		}
	}

	/**
	 * When not casting, restarts active discovery and rechecks availability. When casting, removes
	 * the stop notification that onStop posted.
	 */
	public void onStart(Context ctx) {
		if (!isConnected()) {
			// Start media router discovery
			mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
			refreshRoute("");
		} else {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
		}
	}

	/**
	 * android.database.Observable throws IllegalStateException if the same observer is registered
	 * twice, and that exception is not caught here.
	 */
	public void registerObserver(ZaltatoCast.Observer o) {
		mObservable.registerObserver(o);
	}

	/**
	 * Removing an observer that is not registered throws IllegalStateException, which is swallowed
	 * so repeated unregistering is harmless.
	 */
	public void unregisterObserver(ZaltatoCast.Observer o) {
		try {
			mObservable.unregisterObserver(o);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * onCastDeviceAvailable fires only when availability changes. onCastConnect fires once the
	 * player exists, and onCastDisconnect fires on any disconnect path.
	 */
	public interface Observer {
		void onCastDeviceAvailable(boolean newstate);

		void onCastConnect();

		void onCastDisconnect();

	}

	/**
	 * Of its callbacks, only onSessionStarted reaches observers. The rest only log.
	 */
	private class SessionManagerListenerImpl implements SessionManagerListener {

		@Override
		public void onSessionStarting(Session session) {
			Log.e(getClass().getName(), "onSessionStarting");

		}

		@Override
		public void onSessionStarted(Session session, String sessionId) {
			mObservable.notyfyConnected();
			Log.e(getClass().getName(), "onSessionStarted");
		}

		@Override
		public void onSessionStartFailed(Session session, int error) {
			Log.e(getClass().getName(), "onSessionStartFailed");
		}

		@Override
		public void onSessionEnding(Session session) {
			Log.e(getClass().getName(), "onSessionEnding");
		}

		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {
			Log.e(getClass().getName(), "onSessionResumed");
		}

		@Override
		public void onSessionResumeFailed(Session session, int error) {
			Log.e(getClass().getName(), "onSessionResumeFailed");
		}

		@Override
		public void onSessionSuspended(Session session, int reason) {
			Log.e(getClass().getName(), "onSessionSuspended");
		}

		@Override
		public void onSessionEnded(Session session, int error) {
			Log.e(getClass().getName(), "onSessionEnded");
		}

		@Override
		public void onSessionResuming(Session session, String sessionId) {
			Log.e(getClass().getName(), "onSessionResuming");
		}
	}
}
