/*
 * Runs the main TV playback screen. On create it schedules a background update check, sizes the
 * window and posts a device report. On each start it binds the player, cast link and home-key
 * watcher, then shows a version alert or onboarding, or registers with the channel data source.
 * Data-state callbacks drive the screen: state 3 starts the active channel and attaches a fresh
 * UiMain, and channel changes go to the cast device or the local player depending on
 * mUseZaltatoCast. On stop, a Home press during playback leads to eco playback with a
 * notification, picture-in-picture or a floating overlay window, according to a preference.
 */
package tv.zaltato.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import dmax.dialog.SpotsDialog;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.classes.ZaltatoMeCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.background.BackgroundFloatView;
import tv.zaltato.android.background.PlayNow;
import tv.zaltato.android.cast.ZaltatoCast;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.NetHelper;
import tv.zaltato.android.fragments.OnboardingFragment;
import tv.zaltato.android.fragments.OttFragment;
import tv.zaltato.android.fragments.auth.LoginFragment;
import tv.zaltato.android.fragments.auth.UserFragment;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.promo.Promo;
import tv.zaltato.android.promo.PromoZaltatoLogin;
import tv.zaltato.android.ui.UiMain;
import tv.zaltato.android.ui.education.EducationFragment;
import tv.zaltato.android.ui.settings.SettingsView;
import tv.zaltato.android.utils.HomeWatcher;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.OpenGlInformation;
import tv.zaltato.android.utils.StaticHelper;
import tv.zaltato.android.v2.utils.V2Helper;
import tv.zaltato.android.utils.UiSelector;

/**
 * Acts as observer for five sources: channel data, the home-key watcher, audio focus, the cast
 * link, and the floating window's attach state. The data and cast registrations are made on start
 * and dropped in onStop, so callbacks arrive only while the activity is started.
 */
public class MainActivity extends AppCompatActivity implements Data.Observer, HomeWatcher.OnHomePressedListener,
		AudioManager.OnAudioFocusChangeListener, ZaltatoCast.Observer, View.OnAttachStateChangeListener {

	/**
	 * Tags given to the fragments placed with replace() into fragmentContainer, so they can later
	 * be found by tag.
	 */
	public static final String FRAGMENT_TAG_ONBOARDING = "Onboarding";
	public static final String FRAGMENT_TAG_EDUCATION = "Education";
	public static final String FRAGMENT_TAG_USER = "User";
	public static final String FRAGMENT_TAG_LOGIN = "Login";
	private static final String FRAGMENT_TAG_UPDATE = "UpdateData";
	private static final String FRAGMENT_TAG_SETTINGS = "Settings";

	/**
	 * Holds the on-screen controls layout. It is null until data reaches state 3 or
	 * picture-in-picture ends, and again after onStop; most callers check it for null before use.
	 */
	public UiMain uiLayout;

	/**
	 * The overlay view added to the WindowManager by startWindowMode; onViewDetachedFromWindow
	 * sets it back to null.
	 */
	private ViewGroup mBackgroundViewView;

	/**
	 * Request codes that select a branch in onActivityResult; a code with no branch there is
	 * logged and passed to super.
	 */
	private static final int SETTINGS_RESULT = 1001;

	private static final int INFO_RESULT = 1003;
	public static final int OVERLAY_RESULT = 1004;
	public static final int GOOGLE_REQUEST_CODE = 1005;
	public static final int PACKET_INSTALL_REQUEST_CODE = 1006;
	public static final int IMAGE_REQUEST_CODE = 2006;
	public static final int ME_REQUEST_CODE = 2005;

	/**
	 * Non-null only while the data-loading dialog is shown; showProgressDialog(true) creates one
	 * only when this is null.
	 */
	SpotsDialog progressDialog;
	private static final int RESULT_PLAY_SERVICES = 9000;

	/**
	 * Set by onHomePressed and cleared in onStart; onStop reads it to decide whether playback
	 * continues in the background.
	 */
	private boolean homeButton;
	private HomeWatcher mHomeWatcher;
	/**
	 * Time in milliseconds of the Back press that showed the exit toast; a second Back within 1000
	 * ms finishes the activity.
	 */
	private long doubleExitPress;
	private Toast doubleBackExitTost;

	/**
	 * True from onCastConnect until onCastDisconnect. While true, channel changes are sent to the
	 * cast device and onStop starts no background playback.
	 */
	private boolean mUseZaltatoCast;
	/**
	 * Stopped and released in onStop when present.
	 */
	private PlayNow playNow;

	private boolean onStart = true;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// On the main thread checkUpdate only queues itself on the application's thread pool with
		// a 3000 ms delay, so the network request never blocks onCreate.
		checkUpdate(3000);
		// Window flags, the display-size probe and the device report run before the content view
		// is set.
		setWindow();
		// Passing null instead of savedInstanceState means fragments are not restored after
		// recreation; the screen is always built fresh from onStart.
		super.onCreate(null);

		// Crash reporting is set up with a default core and registered through Fabric before any
		// user tagging.
		CrashlyticsCore core = new CrashlyticsCore.Builder().build();
		Crashlytics crashlyticsKit = new Crashlytics.Builder()
				.core(core)
				.build();
		Fabric.with(this, crashlyticsKit);

		// Reports are tagged with the user name and key only when someone is signed in.
		if (AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(this)) {
			Crashlytics.setUserName(AuthTv.getInstance().getUserName(this));
			Crashlytics.setUserIdentifier(AuthTv.getInstance().getKey());
		}

		// The code passes false to setDensity before showing its own layouts, and true before
		// dialogs, toasts, the floating window, and pause.
		OttApplication.getInstance().setBlockResize(false);
		OttApplication.getInstance().setDensity(false, getResources());
		OttApplication.getInstance().setLang(this);
		setContentView(R.layout.activity_main);

		// Registers this activity with the application singleton so other components can reach it.
		OttApplication.getInstance().setMain(this);

		// The message overlay returns true for every touch, so taps never reach the views beneath
		// it.
		View v = findViewById(R.id.messageFrame);
		if (v != null) {
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	/**
	 * Builds a new UiMain each call and replaces everything in uiFrame. If a layout already
	 * exists, the call only logs; the old reference is overwritten and its view removed by
	 * removeAllViews.
	 */
	private void addUi() {
		if (uiLayout != null) {
			Log.e(getClass().getName(), "Add UI? but UiLayout is not null");
		}

		OttApplication.getInstance().setDensity(false, getResources());
		ViewGroup uiFrame = findViewById(R.id.uiFrame);

		uiLayout = new UiMain(this);
		uiFrame.removeAllViews();
		uiFrame.addView(uiLayout);
	}

	/**
	 * Removes only the view held in uiLayout and clears the field; when uiLayout is already null
	 * nothing happens.
	 */
	private void removeUi() {
		if (uiLayout != null) {
			ViewGroup uiFrame = findViewById(R.id.uiFrame);

			uiFrame.removeView(uiLayout);
			uiLayout = null;
		}
	}

	/**
	 * Shown on devices below API 18 until the "showAlertVersion" flag is set. Continue takes the
	 * same branch onStart would: onboarding if it has not been seen yet, otherwise registering for
	 * data.
	 */
	private void showVersionAlert() {
		OttApplication.getInstance().setDensity(true, getResources());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View viewDialog = View.inflate(this, R.layout.android_alert_title, null);
		builder.setView(viewDialog);
		final AlertDialog dialog = builder.create();
		// Cancel and outside touches are disabled, so the user must pick one of the two buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		((TextView) viewDialog.findViewById(R.id.title)).setText(
			String.format(getString(R.string.android_alert_title), android.os.Build.VERSION.RELEASE));
		((TextView) viewDialog.findViewById(R.id.text)).setText(getString(R.string.android_alert_text_17));

		viewDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dismissal and the next step wait until the fade-out animation has finished.
				viewDialog.animate().alpha(0).withEndAction(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (!OttApplication.getInstance().getPreference().getBoolean("showOnboarding", false)) {
							showOnboarding();
						} else {
							registerDataObserver();
						}
					}
				}).start();
			}
		});
		// The settings button dismisses without showing onboarding or registering for data. The
		// flow continues on the next onStart, which then skips this alert because the flag is
		// already stored.
		viewDialog.findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent ccall = new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
				// When no activity handles the device-info settings, the exception is ignored and
				// the dialog is still dismissed.
				try {
					startActivity(ccall);
				} catch (ActivityNotFoundException e) {

				}
				dialog.dismiss();
			}
		});

		dialog.show();
		viewDialog.findViewById(R.id.button).requestFocus();
		// The flag is written when the alert appears, not when a button is pressed, so the alert
		// is shown at most once.
		OttApplication.getInstance().getPreference().edit().putBoolean("showAlertVersion", true).apply();
	}

	@Override
	protected void onResume() {
		// Undoes what onPause and startWindowMode set whenever the activity returns to the
		// foreground.
		OttApplication.getInstance().setBlockResize(false);
		OttApplication.getInstance().setDensity(false, getResources());

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		OttApplication.getInstance().setBlockResize(false);

		// AuthTv is created lazily; several callbacks below repeat this null check before use.
		if (AuthTv.getInstance() == null) {
			AuthTv.init(this);
		}
		// Paired with Promo.Stop in onStop.
		Promo.Start(this);
		OttApplication.getInstance().setDensity(false, getResources());

		// Installs a listener that puts fullscreen back whenever the system bars reappear.
		hideSystemUi(true);
		// The player singleton is built with the application context and outlives the activity, so
		// each start rebinds it to this activity's videoFrame.
		if (Player.getInstance() == null) {
			Player.init(getApplicationContext());
		}
		Player.getInstance().setFrame((FrameLayout) findViewById(R.id.videoFrame));

		// If the cast link is already connected, onCastConnect runs at once and playback goes to
		// the cast device; otherwise local playback is selected.
		ZaltatoCast.getInstance().onStart(this);
		if (ZaltatoCast.getInstance().isConnected()) {
			onCastConnect();
		} else {
			mUseZaltatoCast = false;
		}

		ZaltatoCast.getInstance().registerObserver(this);

		// Any earlier watcher is detached and stopped first, so only one instance reports Home.
		// homeButton is cleared so an earlier Home press cannot trigger background playback.
		if (mHomeWatcher != null) {
			mHomeWatcher.setOnHomePressedListener(null);
			mHomeWatcher.stopWatch();
		}
		homeButton = false;
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(this);
		mHomeWatcher.startWatch();

		// Cancels the status-bar notification that onStop may have posted; both use the active
		// channel's id as the notification id.
		if (Data.getInstance() != null && Data.getInstance().getActiveChannel() != null) {
			Channel channel = Data.getInstance().getActiveChannel();
			if (channel != null) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(channel.id);
			}
		}

		// Three cases. An Android version below API 18 with the alert not yet seen gets the alert.
		// Onboarding not yet seen is shown after 500 ms. Otherwise the activity registers for data
		// here; in the alert case, the Continue button does that.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
			!OttApplication.getInstance().getPreference().getBoolean("showAlertVersion", false)) {
			showVersionAlert();
		} else if (!OttApplication.getInstance().getPreference().getBoolean("showOnboarding", false)) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					showOnboarding();
				}
			}, 500);
		} else {
			registerDataObserver();
		}
	}

	@Override
	protected void onPause() {
		// Paired with the setDensity(false) call in onResume.
		OttApplication.getInstance().setDensity(true, getResources());

		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(getClass().getName(), "RESTART");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The application handles the new configuration before super, and density is set again
		// afterwards.
		OttApplication.getInstance().onConfigurationChanged(newConfig, this);
		super.onConfigurationChanged(newConfig);

		OttApplication.getInstance().setDensity(false, getResources());

	}

	@Override
	protected void onStop() {
		// Teardown comes first, so no data or cast callback can touch the UI being removed.
		Data.unregisterObserver(this);
		ZaltatoCast.getInstance().unregisterObserver(this);
		removeUi();
		if (playNow != null) {
			playNow.stop();
			playNow = null;
		}

		if (mHomeWatcher != null) {
			mHomeWatcher.setOnHomePressedListener(null);
			mHomeWatcher.stopWatch();
			mHomeWatcher = null;
		}

		Promo.Stop();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		// Background playback happens only if Home was pressed, nothing is casting, and a channel
		// is active. Then "settings.display.backPlay" (default "no") decides: "no" stops the
		// player; any other value starts eco playback. "status" then adds a notification, and
		// other values try picture-in-picture or the floating window.
		if (homeButton && !mUseZaltatoCast && Data.getInstance() != null && Data.getInstance().getActiveChannel() != null) {
			String mode = OttApplication.getInstance().getPreference().getString("settings.display.backPlay", "no");
			if (!mode.equals("no")) {
				Player.getInstance().playEco(this, true);
				if (mode.equals("status")) {
					Channel channel = Data.getInstance().getActiveChannel();
					if (channel != null) {

						NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

						if (channel.logo != null) {
							// The logo is drawn onto a square canvas as wide as the logo. For
							// example, a 200×100 logo gets a 200×200 canvas filled with the theme
							// colour, with the logo drawn at y = (200−100)/2 = 50, centred
							// vertically.
							Bitmap logoBitmap = Bitmap.createBitmap(channel.logo.getWidth(), channel.logo.getWidth(), channel.logo.getConfig());
							Canvas canvas = new Canvas(logoBitmap);
							canvas.drawColor(ContextCompat.getColor(this, R.color.blue_grey_800_87));
							canvas.drawBitmap(channel.logo, 0, (channel.logo.getWidth() - channel.logo.getHeight()) / 2, null);

							mBuilder.setLargeIcon(StaticHelper.getCroppedBitmap(logoBitmap, logoBitmap.getHeight()));
						}

						mBuilder.setContentTitle(channel.title)
							.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.logo_atv : R.drawable.logotvbtn)
							.setContentText(channel.now.title)
							.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0))
							.setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent("tv.zaltato.android.ACTION_STOP"), 0))
							.setAutoCancel(true);

						// Uses channel.id as the id, matching the cancel call in onStart.
						mNM.notify(channel.id, mBuilder.build());
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						try {
							// Picture-in-picture needs API 24. On API 26 and later, one remote
							// action is attached that broadcasts "ACTION_MEDIA_CONTROL" with
							// control type 1. Any exception falls back to the floating window.
							enterPictureInPictureMode();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								ArrayList<android.app.RemoteAction> actions = new ArrayList<>();
								PendingIntent pi = PendingIntent.getBroadcast(this, 1, new Intent("ACTION_MEDIA_CONTROL")
									.putExtra("EXTRA_CONTROL_TYPE", 1), 0);
								android.graphics.drawable.Icon icon = android.graphics.drawable.Icon.createWithResource(this, R.drawable.logo_atv);
								actions.add(new android.app.RemoteAction(icon, "title", "descr", pi));
								PictureInPictureParams params = new PictureInPictureParams.Builder().setActions(actions).build();
								setPictureInPictureParams(new PictureInPictureParams.Builder()
									.setActions(actions).build());
							}
						} catch (Exception e) {
							startWindowMode();
						}
					} else {
						startWindowMode();
					}
				}
			} else {
				Player.getInstance().stop();
			}
		} else {
			Player.getInstance().stop();
		}
		// super.onStop runs last, after the background mode has been chosen.
		super.onStop();
	}

	/**
	 * Shows the floating player as a non-focusable TYPE_PHONE window. The view is inflated from
	 * the application context, so it does not depend on this activity's window.
	 */
	private void startWindowMode() {
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		OttApplication.getInstance().setDensity(true, getResources());
		// Density and block-resize are set before the overlay is measured; onResume clears
		// block-resize again.
		OttApplication.getInstance().setBlockResize(true);

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		}

		mBackgroundViewView = (ViewGroup) inflater.inflate(R.layout.background_float, null, false);
		// Lets onViewDetachedFromWindow clear mBackgroundViewView when the overlay goes away.
		mBackgroundViewView.addOnAttachStateChangeListener(this);
		if (mBackgroundViewView != null) {
			// measure(0, 0) passes UNSPECIFIED for both axes, giving the layout's natural size,
			// which then becomes the window size.
			mBackgroundViewView.measure(0, 0);
			int params_flags;
			params_flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				mBackgroundViewView.getMeasuredWidth(), mBackgroundViewView.getMeasuredHeight(),
				WindowManager.LayoutParams.TYPE_PHONE,
				params_flags,
				PixelFormat.TRANSLUCENT);
			// With top-left gravity, x and y are offsets from the screen's top-left corner.
			params.gravity = Gravity.TOP | Gravity.LEFT;
			// The saved position (defaults 0 and 100) is clamped into the screen. For example,
			// with a 1920-pixel-wide screen and a 480-pixel-wide view, a saved x of 1700 becomes
			// 1440, and a negative x becomes 0.
			params.x = OttApplication.getInstance().getPreference().getInt("FloatWindowX", 0);
			params.y = OttApplication.getInstance().getPreference().getInt("FloatWindowY", 100);

			if (params.x < 0) params.x = 0;
			if (params.y < 0) params.y = 0;

			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			if (params.x > metrics.widthPixels - mBackgroundViewView.getMeasuredWidth())
				params.x = metrics.widthPixels - mBackgroundViewView.getMeasuredWidth();

			if (params.y > metrics.heightPixels - mBackgroundViewView.getMeasuredHeight())
				params.y = metrics.heightPixels - mBackgroundViewView.getMeasuredHeight();

			try {
				// If the window cannot be added, the error is shown in a toast and playback stops,
				// because nothing would remain on screen.
				wm.addView(mBackgroundViewView, params);
			} catch (Exception ex) {
				Toast.makeText(this, "Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
				Player.getInstance().stop();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	/**
	 * Matches by class name across the services returned by the ActivityManager; returns false
	 * when none match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onVisibleBehindCanceled() {
		Log.e(this.getClass().getSimpleName(), "onVisibleBehindCanceled ");
		// The activity finishes before super handles the cancellation.
		finish();
		super.onVisibleBehindCanceled();
	}

	@Override
	public void onInitProgress(int val, int max) {

	}

	@Override
	public void onChangeDataState(final int state) {
		// Calls from another thread re-post themselves to the UI thread, so the switch always runs
		// there.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onChangeDataState(state);
				}
			});
		} else {
			switch (state) {
				// State 1 shows the loading dialog, which also closes the UI layout.
				case 1:
					showProgressDialog(true);
					break;
				case 2:
					if (AuthTv.getInstance() == null) {
						AuthTv.init(this);
					}
					break;
				case 3:
					// State 3 is posted once more even though it is already on the UI thread, so
					// it runs after the current message and skips the work if the activity is
					// finishing.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								OttApplication.getInstance().setDensity(false, getResources());

								showProgressDialog(false);
								if (AuthTv.getInstance() == null) {
									AuthTv.init(getApplicationContext());
								}
								// When no one is signed in, the selector puts focus on the app
								// bar.
								if (!AuthTv.getInstance().isLogged(getApplicationContext())) {
									UiSelector.getInstance().setActive(R.id.appBar);
								}

								// When not casting, the first channel is chosen if none is active
								// and the list is not empty; then the active channel plays and the
								// promo is attached to the content root.
								if (!mUseZaltatoCast && Player.getInstance() != null && Data.getInstance() != null) {
									if (Data.getInstance().getActiveChannel() == null
										&& Data.getInstance().getChannelsCount() > 0) {
										Data.getInstance().setActiveChannelPosition(0);
									}
									Player.getInstance().play(Data.getInstance().getActiveChannel());
									new PromoZaltatoLogin(findViewById(android.R.id.content));
								}

								// On API 24 and later, no UI is added during picture-in-picture;
								// onPictureInPictureModeChanged adds it when that mode ends.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									if (!isInPictureInPictureMode()) {
										addUi();
									}
								} else {
									addUi();
								}

								if (AuthTv.getInstance().isLogged(getApplicationContext())) {
									// After the avatar refresh, the UI update is posted to the UI
									// thread and skipped if the layout has since been removed.
									AuthTv.getInstance().updateAvatar(getApplicationContext(), false, new AuthTv.UpdateAvatarCallback() {
										@Override
										public void onUpdate() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (uiLayout != null) {
														uiLayout.onAvatarChange();
													}
												}
											});
										}

										@Override
										public void onError(String error) {
											Log.e("ERROR_AVATAR", "" + error);
										}
									});
								}
							}
						}
					});
					break;
				case 4:
					// State 4 shows the data error in a long toast and finishes 5000 ms later. The
					// Handler binds to the main looper because this branch runs on the UI thread.
					OttApplication.getInstance().setDensity(true, getResources());
					Toast.makeText(this, Data.getInstance().getError() + "\nTry later!", Toast.LENGTH_LONG).show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 5000);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Picture-in-picture starts in onStop after removeUi, so leaving it restores density and
	 * rebuilds the controls.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

		if (!isInPictureInPictureMode) {
			OttApplication.getInstance().setBlockResize(false);
			OttApplication.getInstance().setDensity(false, getResources());
			addUi();
		}
	}

	/**
	 * May be called from any thread; the UI update is posted to the UI thread and skipped if no
	 * layout exists.
	 */
	public void onThumbsUpdated(final int type) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (uiLayout != null) {
						uiLayout.onThumbsUpdated(type);
					}
				}
			});
		}
	}

	/**
	 * These list callbacks forward to the layout on the caller's thread, with no thread switch.
	 */
	@Override
	public void onListCreatedStart(boolean withThumbs) {
		if (uiLayout != null) {
			uiLayout.onListCreatedStart(withThumbs);
		}
	}

	@Override
	public void onChannelListCreate(int[] newArray, int channelPosition, boolean showPopup) {
		if (uiLayout != null) {
			uiLayout.onChannelListCreate(newArray, channelPosition, showPopup);
		}
	}

	/**
	 * Both branches do the same work; the off-thread case only re-posts it. When casting, the
	 * channel's URL and title go to the cast device; otherwise the local player switches. The UI
	 * highlight then follows.
	 */
	@Override
	public void onChannelActiveChange(final Channel activeChannel, final int activePosition) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			if (mUseZaltatoCast) {
				ZaltatoCast.getInstance().Play(activeChannel.getUrl(getApplicationContext(), true), activeChannel.title);
			} else {
				Player.getInstance().play(activeChannel);
			}
			if (uiLayout != null) {
				uiLayout.changeActivePosition(activePosition, activeChannel);
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mUseZaltatoCast) {
						ZaltatoCast.getInstance().Play(activeChannel.getUrl(getApplicationContext(), true), activeChannel.title);
					} else {
						Player.getInstance().play(activeChannel);
					}
					if (uiLayout != null) {
						uiLayout.changeActivePosition(activePosition, activeChannel);
					}
				}
			});
		}
	}

	@Override
	public void onSpriteEvent(int state) {
	}

	@Override
	public void onRemoveListPosition(final int position) {
		if (uiLayout != null) {
			uiLayout.onRemoveListPosition(position);
		}
	}

	@Override
	public void onChannelBlocked(Channel ch, int position) {
	}

	/**
	 * The auto-off timer ran out: playback stops and the app closes.
	 */
	@Override
	public void onCallOff() {
		// Posted to the UI thread because this callback can come from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Player.getInstance().stop();
				finish();
			}
		});
	}

	@Override
	public void onDataStop() {
		Log.e(getClass().getName(), "DataStop");
	}

	@Override
	public void onUpdatedEntry(final int position) {
		if (uiLayout != null) {
			uiLayout.onUpdatedEntry(position);
		}
	}

	/**
	 * Keeps the screen on, goes fullscreen, and measures the full physical display. On API 17 and
	 * later it uses getRealSize. Older versions call the hidden getRawWidth and getRawHeight by
	 * reflection, falling back to getSize, which excludes system decorations.
	 */
	private void setWindow() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int currentapiVersion = Build.VERSION.SDK_INT;

		int width = 0;
		int height = 0;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(size);
			height = size.y;
			width = size.x;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
		}

		// The device report is posted without a callback, so its result is ignored.
		sendPost(getDeviceInfo(width,height,getResources().getDisplayMetrics(), OpenGlInformation.getOpenGLESInformation()).toString(), "https://user.ottservice.example/deviceInfo");

		// The longer side is scaled against 1280. For example, 1920×1080 at density 2.0 gives
		// 1920/1280 = 1.5, which is below 2.0, so setDensityDpi gets 0.75. A 1280×720 screen at
		// density 1.0 gives 1.0, so nothing changes; the scale only ever shrinks.
		float test_density;
		if (width > height) {
			test_density = width / 1280f;
		} else {
			test_density = height / 1280f;
		}
		if (test_density < getResources().getDisplayMetrics().density) {
			OttApplication.getInstance().setDensityDpi(this, test_density / getResources().getDisplayMetrics().density);
		}
	}


	/**
	 * Thin wrapper that sends the JSON body through NetHelper with a null callback.
	 */
	private void sendPost(final String json, final String url) {
		NetHelper.sendPost(json, url, null);
	}

	/**
	 * Builds the device report. A JSONException stops filling in fields, and the partly filled
	 * object is still returned.
	 */
	private JSONObject getDeviceInfo(int width, int height, DisplayMetrics metrics, ArrayList<String> info) {
		JSONObject deviceObject = new JSONObject();
		try {
			deviceObject.put("device_id", ZaltatoMeSdk.getDeviceId(this));
			deviceObject.put("serial", Build.SERIAL);
			deviceObject.put("brand", Build.BRAND);
			deviceObject.put("model", Build.MODEL);
			deviceObject.put("product", Build.PRODUCT);
			deviceObject.put("version", Build.VERSION.RELEASE);
			// The same constant that checkUpdate and showUpdateDialog compare against.
			deviceObject.put("app_version", 17092503);
			JSONArray abiArray;
			// API 21 and later list every supported ABI; older builds report only the primary and
			// secondary ABI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				abiArray = new JSONArray(Build.SUPPORTED_ABIS);
			} else {
				abiArray = new JSONArray();
				abiArray.put(Build.CPU_ABI);
				abiArray.put(Build.CPU_ABI2);
			}
			deviceObject.put("abi", abiArray);
			deviceObject.put("width", width);
			deviceObject.put("height", height);
			// GPU fields are added only when the OpenGL probe returned at least two entries.
			if (info.size() >= 2) {
				deviceObject.put("gpu_brand", info.get(0));
				deviceObject.put("gpu_model", info.get(1));
			}
			deviceObject.put("text_density", metrics.scaledDensity);
			deviceObject.put("display_density", metrics.density);
			deviceObject.put("min_side_dp", getResources().getConfiguration().smallestScreenWidthDp);
			deviceObject.put("tv_mode", StaticHelper.isGoogleTV(this));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				deviceObject.put("density_dpi", getResources().getConfiguration().densityDpi);
			}
			// Makes sure the application singleton exists before getCompetitorsApps reads from it.
			if (OttApplication.getInstance() == null) {
				OttApplication.Init(getApplicationContext());
			}
			deviceObject.put("apps", getCompetitorsApps());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceObject;
	}

	/**
	 * Returns the names from the application's competitorsApps list that are installed, in that
	 * list's order; the array is empty when the list is null. A name that appears twice in the
	 * list is reported twice.
	 */
	private JSONArray getCompetitorsApps() {
		JSONArray packages = new JSONArray();
		List<ApplicationInfo> all = getInstalledPackages(this, PackageManager.GET_META_DATA);
		List<String> allStr = new ArrayList<>();

		for (ApplicationInfo ai : all) {
			allStr.add(ai.packageName);
		}

		if (OttApplication.getInstance().competitorsApps != null) {
			for (String it : OttApplication.getInstance().competitorsApps) {
				if (allStr.contains(it)) {
					packages.put(it);
				}
			}
		}
		return packages;
	}

	/**
	 * Returns the installed applications; falls back to parsing "pm list packages"
	 * when getInstalledApplications fails.
	 **/
	public static List<ApplicationInfo> getInstalledPackages(Context context_, int flags_) {

		final PackageManager packageManager_ = context_.getPackageManager();

		List<ApplicationInfo> apps;
		try {
			// get all packages
			apps = packageManager_.getInstalledApplications(flags_);
		} catch (Exception req_info_ex_) {
			// fall back to the shell package list
			apps = new ArrayList<>();
			BufferedReader bufferedReader = null;
			try {
				// set command to execute
				final Process process = Runtime.getRuntime().exec("pm list packages");
				// read result
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				ApplicationInfo pkg;
				// Each line looks like "package:com.example"; the text after the first colon is
				// kept. A line without a colon stays whole, because indexOf returns -1 and the
				// substring starts at 0.
				while ((line = bufferedReader.readLine()) != null) {
					// extract package name
					line = line.substring(line.indexOf(':') + 1);
					// get package information
					pkg = packageManager_.getApplicationInfo(line, flags_);
					// add pkg
					apps.add(pkg);
				}
				// wait process complete
				process.waitFor();
			} catch (final Exception any_ex_) {
				// A failure on any single package, such as a name the package manager cannot
				// resolve, ends the loop, and the packages read so far are returned.
				any_ex_.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return apps;
	}

	/**
	 * With fix true, a listener puts the fullscreen state and flags back whenever the FULLSCREEN
	 * bit drops from the visibility. With fix false, the listener is removed and every flag is
	 * cleared.
	 */
	public void hideSystemUi(boolean fix) {
		final View decorView = getWindow().getDecorView();
		if (fix) {
			View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener =
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							setFullScreenState();
							decorView.setSystemUiVisibility(getSystemVisibility(false));
						}
					}
				};

			decorView.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
			setFullScreenState();
			decorView.setSystemUiVisibility(getSystemVisibility(false));
		} else {
			decorView.setOnSystemUiVisibilityChangeListener(null);
			decorView.setSystemUiVisibility(0);
		}
	}

	/**
	 * FULLSCREEN and FORCE_NOT_FULLSCREEN are set as a pair: one is added and the other cleared,
	 * according to "setting.system.fullscreen".
	 */
	private void setFullScreenState() {
		if (isFullScreenEnable()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	private boolean isFullScreenEnable() {
		return OttApplication.getInstance().getPreference().getString("setting.system.fullscreen", "true").equals("true");
	}

	/**
	 * "setting.system.navbar" maps "hide" to 1, "dark" to 2 and anything else to 0. With 0, or
	 * with no navigation bar, the result is 0. Example: "hide" on KitKat or later with fullscreen
	 * on and fullscreen=false gives IMMERSIVE_STICKY, LAYOUT_STABLE, FULLSCREEN,
	 * LAYOUT_HIDE_NAVIGATION and HIDE_NAVIGATION. "dark" adds LOW_PROFILE instead of the two
	 * hide-navigation flags.
	 */
	private int getSystemVisibility(boolean fullscreen) {
		int flags = 0;
		String navBar = OttApplication.getInstance().getPreference().getString("setting.system.navbar", "hide");
		boolean smartFullScreen = isFullScreenEnable();

		int nav;
		if (navBar.equals("hide")) {
			nav = 1;
		} else if (navBar.equals("dark")) {
			nav = 2;
		} else {
			nav = 0;
		}
		if (nav != 0) {
			if (V2Helper.Companion.hasNavBar(this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (smartFullScreen) {
						flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
					} else {
						flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					}
				} else if (smartFullScreen) {
					flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				}

				if (!fullscreen) {
					if (nav == 1) {
						if (smartFullScreen) {
							flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						} else {
							flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						}
					} else {
						flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
					}
				} else {
					flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				}
			}
		}
		return flags;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Records touch as the latest input method before dispatching. An exception thrown during
		// dispatch is swallowed and the event reported as unhandled.
		MethodSelector.getInstance().setTouch();
		try {
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key other than Back, Home and the volume keys switches the input method to keys.
		if (keyCode != KeyEvent.KEYCODE_BACK
			&& keyCode != KeyEvent.KEYCODE_HOME
			&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
			&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
			) {
			MethodSelector.getInstance().setKeys();
		}
		// Play/pause is consumed on key-down; the toggle happens in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			return true;
		} else {
			// Routing order: an OttFragment in fragmentContainer first, then super while settings
			// are active, then the UI layout followed by super. In that last branch, volume keys
			// return false without reaching super.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
			if (fragment instanceof OttFragment) {
				return ((OttFragment) fragment).KeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
			} else {
				if (UiSelector.getInstance().getActive() == R.id.settings) {
					return super.onKeyDown(keyCode, event);
				} else {
					if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP)
						&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
						) {
						return uiLayout != null && uiLayout.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			// Toggles playback on key-up, matching the press consumed in onKeyDown.
			Player.getInstance().setPlayPause();
			return true;
		} else {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
			if (fragment instanceof OttFragment) {
				return ((OttFragment) fragment).KeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
			} else {
				if (UiSelector.getInstance().getActive() == R.id.settings) {
					return super.onKeyUp(keyCode, event);
				} else {
					if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP)
						&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
						) {
						if (uiLayout != null && uiLayout.onKeyUp(keyCode, event)) {
							return true;
						}
						// Centre presses not used by the UI layout open the account cabinet; its
						// result returns to onActivityResult under ME_REQUEST_CODE.
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							ZaltatoMeSdk.getInstance(this).showCabinet(this, ME_REQUEST_CODE, AuthTv.getInstance().getAccountName());
							return true;
						} if (keyCode == KeyEvent.KEYCODE_BACK) {
							if ((doubleBackExitTost != null && doubleBackExitTost.getView().getWindowVisibility() == View.VISIBLE)
								|| System.currentTimeMillis() - doubleExitPress < 1000) {
								if (doubleBackExitTost != null) {
									doubleBackExitTost.cancel();
								}
								finish();
								return true;
							} else if (doubleBackExitTost == null
								|| doubleBackExitTost.getView().getWindowVisibility() != View.VISIBLE) {
								OttApplication.getInstance().setDensity(true, getResources());

								doubleBackExitTost = Toast.makeText(this, getString(R.string.exit_double), Toast.LENGTH_LONG);
								TextView v = doubleBackExitTost.getView().findViewById(android.R.id.message);
								if (v != null) {
									v.setGravity(Gravity.CENTER);
								}
								doubleBackExitTost.show();
								doubleExitPress = System.currentTimeMillis();
								return true;
							}
						}
						return super.onKeyUp(keyCode, event);
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// While settings are active, long presses skip the UI layout and go straight to super.
		if (UiSelector.getInstance().getActive() == R.id.settings) {
			return super.onKeyLongPress(keyCode, event);
		} else {
			return (uiLayout != null && uiLayout.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event);
		}
	}

	/**
	 * Does nothing without a layout. After the close animation, the settings view is added into
	 * the same layout through the uiLayout field as it is at that moment.
	 */
	public void startSettings() {
		if (uiLayout != null) {
			final SettingsView settings = new SettingsView(this);
			uiLayout.closeUi(true, new Runnable() {
				@Override
				public void run() {
					uiLayout.addView(settings);
				}
			});
		}
	}

	/**
	 * Uses commitAllowingStateLoss, so a commit that arrives after state has been saved, such as
	 * the 500 ms delayed call from onStart, does not throw.
	 */
	public void showOnboarding() {
		if (!isFinishing()) {
			if (uiLayout != null) {
				uiLayout.closeUi(true, new Runnable() {
					@Override
					public void run() {
						getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new OnboardingFragment(), FRAGMENT_TAG_ONBOARDING).commitAllowingStateLoss();
					}
				});
			} else {
				getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new OnboardingFragment(), FRAGMENT_TAG_ONBOARDING).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * The account screen: the user's own when signed in, else the sign-in screen.
	 */
	public void startLogin() {
		if (!isFinishing()) {
			// The sign-in state is read before the close animation, so the screen chosen matches
			// the state at the time of the call.
			final boolean logged = AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(this);
			final Runnable show = new Runnable() {
				@Override
				public void run() {
					getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, logged ? new UserFragment() : new LoginFragment(),
							logged ? FRAGMENT_TAG_USER : FRAGMENT_TAG_LOGIN).commitAllowingStateLoss();
				}
			};
			if (uiLayout != null) uiLayout.closeUi(true, show);
			else show.run();
		}
	}

	public void showEducation() {
		if (!isFinishing()) {
			if (uiLayout != null) {
				uiLayout.closeUi(true, new Runnable() {
					@Override
					public void run() {
						getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new EducationFragment(), FRAGMENT_TAG_EDUCATION).commitAllowingStateLoss();
					}
				});
			} else {
				getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new EducationFragment(), FRAGMENT_TAG_EDUCATION).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Showing first closes the UI layout, with false as the first argument, and creates a
	 * non-cancelable dialog only if none exists. Hiding dismisses the dialog and clears the field,
	 * so the next show creates a new one.
	 */
	public void showProgressDialog(boolean show) {
		if (show) {
			if (uiLayout != null) {
				uiLayout.closeUi(false, null);
			}
			if (progressDialog == null && !isFinishing()) {
				progressDialog = new SpotsDialog(this, R.style.DataUpdateDialog);

				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				if (!isFinishing()) {
					progressDialog.show();
				} else {
					progressDialog = null;
				}
			}

		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// After returning from the unknown-sources settings, on API 26 and later, the update check
		// reruns at once if install permission is now granted; on older versions nothing happens.
		if (requestCode == PACKET_INSTALL_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (getPackageManager().canRequestPackageInstalls())
				{
					checkUpdate(0);
				}
			}
		} else if (requestCode == SETTINGS_RESULT) {
			// After the settings screen, system UI flags and the layout's settings are read again.
			hideSystemUi(true);
			if (uiLayout != null) {
				uiLayout.readSettings();
			}
		} else if (requestCode == IMAGE_REQUEST_CODE) {
			Log.e(getClass().getName(), "Img " + resultCode);
			if (resultCode == Activity.RESULT_OK && data != null) {
				final Uri uri = data.getData();
				// The picked image is copied on the application's thread pool into a cache file,
				// overwritten each time, in 4096-byte chunks, and then uploaded. A null stream or
				// a copy error shows a toast and returns before the upload.
				OttApplication.getInstance().addThread(new Runnable() {
					@Override
					public void run() {
						File file = new File(getCacheDir(), "cacheFileAppeal.srl");
						InputStream is = null;
						OutputStream os = null;
						try {
							is = getContentResolver().openInputStream(uri);
							if (is == null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.this, "Upload Avatar ERROR: input==null", Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							os = new FileOutputStream(file);
							byte[] buffer = new byte[4096];
							int read;
							while ((read = is.read(buffer)) != -1) {
								os.write(buffer, 0, read);
							}
							os.flush();
							os.close();
							is.close();
							Log.e(getClass().getName(), "Img file ok ");
						} catch (final Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, "Upload Avatar ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
							return;
						} finally {
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						// Runs only after a successful copy, because every failure path above
						// returns.
						Log.e(getClass().getName(), "Img file " + AuthTv.getInstance().getAccountName());
						ZaltatoMeSdk.getInstance(getApplicationContext()).uploadAvatar(AuthTv.getInstance().getAccountName(), file,
							new ZaltatoMeCallback() {
								@Override
								public void onSuccess(String s) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A successful upload forces the avatar to refresh
											// (true), then updates the layout on the UI thread if
											// it is still attached.
											AuthTv.getInstance().updateAvatar(getApplicationContext(), true, new AuthTv.UpdateAvatarCallback() {
												@Override
												public void onUpdate() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (uiLayout != null) {
																uiLayout.onAvatarChange();
															}
														}
													});
												}

												@Override
												public void onError(String error) {
													if (!isFinishing()) {
														Toast.makeText(getApplicationContext(), "Error update avatar " + error, Toast.LENGTH_LONG).show();
													}
												}
											});
										}
									});
								}

								@Override
								public void onError(final String errorText) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(MainActivity.this, "Upload Avatar ERROR: " + errorText, Toast.LENGTH_LONG).show();
										}
									});
								}

								@Override
								public void onCancel(String s) {

								}
							});
					}
				});
			}
		} else if (requestCode == INFO_RESULT) {
			if (uiLayout != null) {
				uiLayout.closeUi(false, null);
			}
		} else if (requestCode == ME_REQUEST_CODE) {
			// RESULT_OK with no data logs the user out; with data, the "account_name" extra
			// becomes the new account and its key is refreshed. Other results only reset
			// block-resize.
			OttApplication.getInstance().setBlockResize(false);
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					AuthTv.getInstance().LogOut();
				} else {
					String accountUri = data.getStringExtra("account_name");
					updateKey(accountUri);
				}
			}
		} else {
			Log.e(getClass().getName(), "ActivityResult unknown " + requestCode + " ");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onHomePressed() {
		// Read by onStop to decide whether playback continues after leaving the app.
		homeButton = true;
	}

	@Override
	public void onHomeLongPressed() {
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.e(getClass().getName(), "AUDIO FOCUS CHANGE " + focusChange);
	}

	@Override
	public void onCastDeviceAvailable(boolean available) {

	}

	@Override
	public void onCastConnect() {
		// The flag is set first so that any channel change during the switch goes to the cast
		// device; the active channel is then sent there and local playback stops.
		mUseZaltatoCast = true;
		Channel channel = Data.getInstance().getActiveChannel();
		if (channel != null) {
			ZaltatoCast.getInstance().Play(channel.getUrl(this, true), channel.title);
		}
		Player.getInstance().castConnectOk();
		Player.getInstance().stopPlay();
		if (uiLayout != null) {
		}
	}

	@Override
	public void onCastDisconnect() {
		// Local playback resumes only when a channel is active; castDisConnect is called in that
		// case too.
		mUseZaltatoCast = false;
		Channel channel = Data.getInstance().getActiveChannel();
		if (channel != null) {
			Player.getInstance().play(channel);
			Player.getInstance().castDisConnect();
		}
	}

	@Override
	protected void onDestroy() {
		View v = findViewById(R.id.messageFrame);
		if (v != null) {
			v.setOnTouchListener(null);
		}
		// Paired with the cast onStart call made in onStart; the message frame's touch listener is
		// cleared before super.
		ZaltatoCast.getInstance().onStop(this);
		super.onDestroy();
	}

	/**
	 * Called from onStart, the version alert, and anywhere else that needs it; onStop unregisters
	 * the observer.
	 */
	public void registerDataObserver() {
		Data.getInstance().registerObserver(this);
	}

	@Override
	public void onViewAttachedToWindow(View v) {

	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		// Only the floating player clears mBackgroundViewView and stops listening.
		if (v instanceof BackgroundFloatView) {
			v.removeOnAttachStateChangeListener(this);
			mBackgroundViewView = null;
		}
	}

	public void setEducationMode(boolean enable) {
		uiLayout.setEducationMode(enable);
	}

	/**
	 * Sets the account name and refreshes its key. On success, the data source is re-initialized
	 * with the new key, so state callbacks run again. An error shows a toast through showError,
	 * which posts to the UI thread.
	 */
	private void updateKey(final String accountName) {
		if (AuthTv.getInstance() == null) {
			AuthTv.init(getApplicationContext());
		}
		AuthTv.getInstance().setAccountName(accountName);
		AuthTv.getInstance().updateKey(getApplicationContext(), new AuthTv.UpdateKeyCallback() {
			@Override
			public void onSuccess() {
				if (AuthTv.getInstance() != null) {
					Data.getInstance().ReInit(AuthTv.getInstance().getKey(), null);
				}
			}

			@Override
			public void onError(String error) {
				showError("Error updateKey " + error);
			}
		});
	}

	private void showError(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Error: " + text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * On the main thread, it re-queues itself on the application's thread pool after the timeout;
	 * off it, it fetches the version JSON synchronously. Example: a "production" of 17100101
	 * exceeds 17092503 and opens the release dialog. Otherwise, when "settings.debug.alpha.check"
	 * is "true" and checkAlpha reports a change, the dialog opens with -1. A null response or bad
	 * JSON does nothing.
	 */
	private void checkUpdate(long timeout) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			OttApplication.getInstance().addThread(new Runnable() {
				@Override
				public void run() {
					checkUpdate(0);
				}
			}, timeout, TimeUnit.MILLISECONDS);
		} else {
			String response = NetHelper.getJSON("https://get.ottservice.example/app_versions");
			if (response != null) {
				try {
					JSONObject data = new JSONObject(response);
					int production = data.getInt("production");
					if (17092503 < production) {
						showUpdateDialog(production);
					} else {
						if (OttApplication.getInstance().getPreference().getString("settings.debug.alpha.check", "false").equals("true")) {
							if (checkAlpha()) {
								showUpdateDialog(-1);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes a blocking request, so it is called only from the worker branch of checkUpdate. The
	 * result is true when the file's Last-Modified differs from the stored "alpha_modified"
	 * (default "null"). A non-200 response or an IOException gives false; the body is never read,
	 * and closing the response releases it.
	 */
	private boolean checkAlpha() {
		boolean result = false;
		OkHttpClient httpClient = new OkHttpClient();
		Call call = httpClient.newCall(new Request.Builder()
				.url("https://live-cdn.ottservice.example/apk/app-release.apk")
				.get()
				.build());
		try {
			Response response = call.execute();
			if (response.code() == 200) {
				String on_server = response.header("Last-Modified", "");
				if (!on_server.equals(OttApplication.getInstance().getPreference().getString("alpha_modified", "null"))) {
					result = true;
				} else {
					result = false;
				}
			}
			response.close();
			call.cancel();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * release above 0 names a numbered build; -1 means the alpha file. Positive needs install
	 * permission on API 26 and later; without it, the unknown-sources settings open under
	 * PACKET_INSTALL_REQUEST_CODE, whose result reruns checkUpdate.
	 */
	private void showUpdateDialog(final int release) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUpdateDialog(release);
				}
			});
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								if (getPackageManager().canRequestPackageInstalls()) {
									update(release);
								} else {
									Intent intent = new Intent()
											.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
											.setData(Uri.parse("package:tv.zaltato.android"));
									startActivityForResult(intent, PACKET_INSTALL_REQUEST_CODE);
								}
							} else {
								update(release);
							}
							break;

						// Declines are counted against the current build. If update_ver differs,
						// the count restarts at 1 and update_ver is set to the constant. Otherwise
						// the count increases by one.
						case DialogInterface.BUTTON_NEGATIVE:
							if (OttApplication.getInstance().getPreference().getInt("update_ver", 0) == 17092503) {
								int count = OttApplication.getInstance().getPreference().getInt("update_try_count", 0);
								OttApplication.getInstance().getPreference().edit().putInt("update_try_count", count + 1).apply();
							} else {
								OttApplication.getInstance().getPreference().edit().putInt("update_try_count", 1).putInt("update_ver", 17092503).apply();
							}
							break;

					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(
					getString(
							release > 0 ?
							R.string.update_dialog_title :
							R.string.update_dialog_title_alpha));
			builder.setMessage(getString(R.string.update_dialog_text));
			if (release > 0) {
				builder.setPositiveButton(getString(R.string.update_dialog_btn_positive), dialogClickListener);
			} else {
				builder.setPositiveButton(getString(R.string.update_dialog_btn_positive), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (getPackageManager().canRequestPackageInstalls()) {
								update(-1);
							} else {
								Intent intent = new Intent()
										.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
										.setData(Uri.parse("package:tv.zaltato.android"));
								startActivityForResult(intent, PACKET_INSTALL_REQUEST_CODE);
							}
						} else {
							update(-1);
						}
					}
				});
			}
			// After ten declines of the same build, the negative button is no longer added.
			// Example: update_try_count 10 with update_ver equal to the constant leaves only the
			// positive button, though Back can still cancel.
			if (OttApplication.getInstance().getPreference().getInt("update_ver", 0) != 17092503
					|| OttApplication.getInstance().getPreference().getInt("update_try_count", 0) < 10) {
				if (release > 0) {
					builder.setNegativeButton(getString(R.string.update_dialog_btn_negative), dialogClickListener);
				} else {
					builder.setNegativeButton(getString(R.string.update_dialog_btn_negative), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			}
			// For numbered releases, cancelling with Back counts as a decline under the same
			// ten-try limit.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (release > 0) {
						if (OttApplication.getInstance().getPreference().getInt("update_ver", 0) != 17092503
								|| OttApplication.getInstance().getPreference().getInt("update_try_count", 0) < 10) {
							if (OttApplication.getInstance().getPreference().getInt("update_ver", 0) == 17092503) {
								int count = OttApplication.getInstance().getPreference().getInt("update_try_count", 0);
								OttApplication.getInstance().getPreference().edit().putInt("update_try_count", count + 1).apply();
							} else {
								OttApplication.getInstance().getPreference().edit().putInt("update_try_count", 1).putInt("update_ver", 17092503).apply();
							}
						}
					}
				}
			});
			if (!isFinishing()) {
				builder.show();
			}
		}
	}

	/**
	 * Builds a non-cancelable dialog with a 0–100 progress bar and shows it on the UI thread, then
	 * starts the download, which moves to a new thread if called on the main one.
	 */
	private void update(final int ver) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.update_progress_dialog_title));
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setPadding(40, 40, 40, 40);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		builder.setView(progressBar);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		update(ver, progressBar, dialog);
	}

	private void update(final int ver, final ProgressBar progress, final AlertDialog dialog){
		if (Looper.getMainLooper() == Looper.myLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					update(ver, progress, dialog);
				}
			}).start();
		} else {
			InputStream input = null;
			OutputStream output = null;
			String file_url;
			// A negative ver downloads the latest alpha file; otherwise the path contains the
			// release number.
			if (ver < 0) {
				file_url = "https://live-cdn.ottservice.example/apk/app-release.apk";
			} else {
				file_url = "https://static.ottservice.example/tv/apk/" + ver + ".apk";
			}
			OkHttpClient httpClient = new OkHttpClient();
			Call call = httpClient.newCall(new Request.Builder()
					.url(file_url)
					.get()
					.build());
			try {
				// Without an external cache directory, the dialog closes with a toast before any
				// request is made.
				File cache = getExternalCacheDir();
				if (cache == null || !cache.exists()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), "Not found external cache directory!", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				Response response = call.execute();
				if (response.code() == 200) {
					input = response.body().byteStream();
					output = new FileOutputStream(new File(cache, "update.apk"));
					byte data[] = new byte[4096];
					int count;
					long total = 0;
					long target = response.body().contentLength();
					// Reading stops early if the activity is finishing. Progress is
					// total/target×100; for example, 3,000,000 of 12,000,000 bytes gives 0.25 and
					// a bar at 25. OkHttp reports -1 when the length is unknown.
					while (!isFinishing()) {
						if ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
							total += count;
							final float progr = (float) total / (float) target;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.setProgress((int) (progr * 100));
								}
							});
						} else {
							break;
						}
					}
					output.flush();
					if (!isFinishing()) {
						// Installation starts only when the byte count equals the reported length;
						// otherwise a toast shows the bytes received against the expected total.
						if (total == target) {
							try {
								Uri fileLoc;
								// Below API 24, a plain file URI is used; later versions go
								// through the FileProvider with the package name plus ".provider"
								// as the authority.
								if (Build.VERSION.SDK_INT < 24) {
									fileLoc = Uri.fromFile(new File(cache + "/" + "update.apk"));
								} else {
									fileLoc = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(cache, "update.apk"));
								}
								Intent promptInstall = new Intent(Intent.ACTION_VIEW)
										.setDataAndType(fileLoc, "application/vnd.android.package-archive");
								promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Each activity that can open the installer intent gets read and
								// write access to the file URI.
								List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(promptInstall, PackageManager.MATCH_DEFAULT_ONLY);
								for (ResolveInfo resolveInfo : resInfoList) {
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, fileLoc, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								// For the alpha build, the Last-Modified value is stored so
								// checkAlpha stops reporting this same file.
								if (ver < 0) {
									String on_server = response.header("Last-Modified", "");
									OttApplication.getInstance().getPreference().edit().putString("alpha_modified", on_server).apply();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The installer is started and the activity finishes.
										dialog.dismiss();
										startActivity(promptInstall);
										finish();
									}
								});
							} catch (final Exception e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										Toast.makeText(getApplicationContext(), "Install Exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							final long finalTotal = total;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(getApplicationContext(), "loaded " + finalTotal + " from " + target, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// A non-200 response closes the dialog and shows the status code.
					final String err = "Response " + response.code();
					response.close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (IOException e) {
				final String err = "Exception: " + e.getMessage();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
