/*
 * Holds a process-wide singleton that Init creates once from the application context. The
 * constructor builds a shared OkHttp client and sets up Firebase, analytics, typefaces, locale, UI
 * settings and the cast module, then starts push-token registration. Analytics calls go through
 * one lazily created Tracker, and the locale and density helpers rewrite the application Resources
 * configuration. setMain starts four fixed-delay background jobs while a main activity is
 * registered and cancels them when passed null; Sprites downloads per-channel images into the
 * cache directory and notifies that activity. The push token moves through states stored in the
 * "Firebase" preferences until the server answers ok.
 */
package tv.zaltato.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import me.zaltato.android.ZaltatoMeSdk;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.cast.ZaltatoCast;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.Statistics;
import tv.zaltato.android.utils.Typefaces;

public class OttApplication {

	public static final boolean DEVEL = true;

	/**
	 * Passed as the def flag by onConfigurationChanged, so a configuration change reapplies the
	 * scaled density (second of mDensity) rather than the original one.
	 */
	public static final boolean DEFAULT_DENSITY = false;
	/**
	 * Sprites type codes; CHARTS needs a non-empty pack name, THUMBS needs a non-empty image URL
	 * template.
	 */
	public static final int CHARTS = 2;
	public static final int THUMBS = 1;
	/**
	 * Values of mInterfaceType, chosen in readUiSettings from the listType preference.
	 */
	public static final int INTERFACE_NORMAL = 1;
	public static final int INTERFACE_BIG = 2;

    /**
     * States stored under RegistrationTokenState: NEED_SEND marks a token waiting to be posted,
     * TRY_SEND a post in progress, SEND_OK a confirmed post; other values, including the default
     * 0, trigger no resend at startup.
     */
    private static final int REG_TOKEN_TRY_SEND = 1;
    private static final int REG_TOKEN_NEED_SEND = 2;
    private static final int REG_TOKEN_SEND_OK = 3;

	/**
	 * Channel list display code set by readUiSettings: 1 text and graph, 4 graph only, 3 text
	 * only, 2 neither.
	 */
	public int mChannelListMode;

	/**
	 * Package names that getCompetitorsApps matches against the installed packages.
	 */
	public final String[] competitorsApps = {
			"com.revyuk.vivattv",
			"tv.ovva",
			"com.megogo.application",
			"tv.oll.app",
			"divan.tv.DivanTV",
			"ru.ivi.client",
			"ru.cn.tv",
			"com.bozon.bizonn",
			"com.electroncccp.fainotv",
            "com.spb.tv.am",
			"com.nashetelebachennia",
			"tv.vintera.smarttv",
			"com.kyivstar.tv",
			"com.triolan.triolantb",
			"veg.iptv.mediaplayer",
			"com.lazycatsoftware.iptv",
			"ua.com.apec.qsmart.iptv",
			"ua.vodafone.tv",
			"com.chehov.ukrtv",
			"com.typing4me.tvguide.UA",
			"com.sola.winktv.ukraine.tv",
			"com.bbtpjp.tvua",
			"com.animesoft.eventslive",
			"ua.youtv.youtv",
			"com.ukrainetv.app",
			"com.azdio.voliatv"

	};


	//GOOGLE ANALITICS
	private Tracker mTracker;

	//SETTINGS
	private final SharedPreferences mPreferences;
	/**
	 * Set once by Init; getInstance returns null until then.
	 */
	private static OttApplication mInstance;
	/**
	 * first is the original density (densityDpi on API 17+, the display density factor below),
	 * second that value scaled by setDensityDpi's factor.
	 */
	private Pair<Float, Float> mDensity;
    /**
     * When true, setDensity only logs requests to apply the scaled density; requests to restore
     * the original still run.
     */
    private boolean mBlockResize;
    /**
     * isMain and the background jobs treat both a null reference and a cleared referent as no main
     * activity.
     */
    private SoftReference<Activity> mMainActivity;
	/**
	 * One shared client offering HTTP/2 and HTTP/1.1, used by Sprites for all image downloads.
	 */
	private final OkHttpClient OK_HTTP_CLIENT;

    public Locale locale;

    private final ScheduledExecutorService mThreadService;
	/**
	 * Handles to the periodic jobs started by setMain, cancelled together when setMain gets null.
	 */
	private ScheduledFuture<?> resultThumbs, resultCharts, resultEpg, resultSort;
    /**
     * Absolute cache path; Sprites writes into its THUMBS and CHARTS subfolders.
     */
    private String mCacheDir;
	private int mInterfaceType;
    private HashMap<String,String> mLangArray = new HashMap<>();
    /**
     * The "system" language setting resolves to this locale.
     */
    private Locale defLocale;


    /**
     * Order matters: mPreferences must be assigned before setLang, the uid lookup and
     * readUiSettings, which all read it, and getDefaultTracker runs first so setUserId finds a
     * tracker.
     */
    public OttApplication(Context ctx) {
		final Context context = ctx.getApplicationContext();
		mCacheDir = context.getCacheDir().getAbsolutePath();
		ArrayList<Protocol> protocols = new ArrayList<>();
		protocols.add(Protocol.HTTP_2);
		protocols.add(Protocol.HTTP_1_1);
		ConnectionPool connectionPool = new ConnectionPool();
		OK_HTTP_CLIENT = new OkHttpClient.Builder()
				.protocols(protocols)
				.connectionPool(connectionPool)
				.build();
		// Captured before setLang calls Locale.setDefault, so it keeps the device's own locale.
		defLocale = Locale.getDefault();

		// Initialises Firebase from resource options only when no app exists yet, so a second
		// construction does not register another default app.
		if (FirebaseApp.getApps(context).isEmpty()) {
			FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
		}
		Typefaces.init(context);
		getDefaultTracker(context);

		//SETTINGS
		mPreferences = context.getSharedPreferences("OttPref", 0);

		setLang(context);

		// A stored uid is attached to later analytics hits through setUserId.
		String uid = mPreferences.getString("uid", null);
		if (uid != null) {
			setUserId(uid);
		}

		readUiSettings();

		// ZaltatoCast.init always runs on the main thread, posted there when the constructor runs
		// elsewhere.
		if(Looper.getMainLooper() != Looper.myLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ZaltatoCast.init(context);
				}
			});
		}else{
			ZaltatoCast.init(context);
		}

		//Notifications
		SharedPreferences mFirebasePreferences = context.getSharedPreferences("Firebase",0);
		// With no stored token yet, the token is fetched off the main thread and handed to
		// sendRegistrationTokenToServer, which stores it and posts it.
		if(mFirebasePreferences.getString("RegistrationToken",null) == null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					String refreshedToken = FirebaseInstanceId.getInstance().getToken();

					if (refreshedToken != null) {
						sendRegistrationTokenToServer(context, refreshedToken);
					}
					return null;
				}
			}.execute();
		}

		// A state left at TRY_SEND means an earlier post did not finish, so both TRY_SEND and
		// NEED_SEND are reset to NEED_SEND and the post is retried; FirebaseRegTokenSend only
		// posts from NEED_SEND.
		int regTokenState = mFirebasePreferences.getInt("RegistrationTokenState",0);
		if(regTokenState == REG_TOKEN_NEED_SEND || regTokenState == REG_TOKEN_TRY_SEND){
			mFirebasePreferences.edit().putInt("RegistrationTokenState", REG_TOKEN_NEED_SEND).apply();
			new FirebaseRegTokenSend(mFirebasePreferences,ZaltatoMeSdk.getDeviceId(context)).execute();
		}
		Statistics.init(context.getSharedPreferences("OttStats",0));
        // Pool sized to the processor count, shared by setMain's periodic jobs and addThread.
        mThreadService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Derives mInterfaceType and mChannelListMode from preferences; any listType other than
	 * "normal" maps to INTERFACE_BIG, and text on with graph off gives mode 3.
	 */
	public void readUiSettings(){
		SharedPreferences pref = getPreference();
		mInterfaceType =  pref.getString("settings.display.listType","normal").equals("normal")?INTERFACE_NORMAL:INTERFACE_BIG;
		boolean listText = pref.getBoolean("setting.chList.text", true);
		boolean listGraph = pref.getBoolean("setting.chList.graph", true);
		if(listGraph && listText){
			mChannelListMode = 1;
		} else {
			if(listGraph){
				mChannelListMode = 4;
			} else {
				if(listText){
					mChannelListMode = 3;
				} else {
					mChannelListMode = 2;
				}
			}
		}
	}

    /**
     * newConfig is not read; the language comes from getLang and is pushed into the application
     * resources along with the scaled density.
     */
    public void onConfigurationChanged(Configuration newConfig, Context context){
        Context appCon = context.getApplicationContext();
        String language = getLang();
        locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.setLocale(locale);
        appCon.getResources().updateConfiguration(conf, null);
        appCon.createConfigurationContext(conf);

        setDensity(DEFAULT_DENSITY, appCon.getResources());
    }
	/**
	 * Synchronized so concurrent callers share one Tracker built from global_tracker on the first
	 * call; the timeout and disabled auto tracking leave session boundaries and screens to
	 * startSession, stopSession and setScreen.
	 */
	synchronized public Tracker getDefaultTracker(Context context) {
		// Obtain the shared Tracker instance.

		if (mTracker == null) {
			Tracker analytic = GoogleAnalytics.getInstance(context)
					.newTracker(R.xml.global_tracker);
			mTracker = analytic;
			mTracker.setSessionTimeout(-1);
			mTracker.enableAutoActivityTracking(false);
			mTracker.setAppVersion(String.valueOf(17092503));
			mTracker.enableAdvertisingIdCollection(true);
		}

		return mTracker;
	}


	public SharedPreferences getPreference() {
		return mPreferences;
	}

    /**
     * Stores the original and scaled density: on API 17+ densityDpi 480 with par 0.75 gives (480,
     * 360), the product truncated to an int; below API 17 the float factor is scaled without
     * truncation, so 2.0 and 0.75 give 1.5.
     */
    public void setDensityDpi(Context ctx,float par){
        float orgDp;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Context con = ctx.getApplicationContext();
            orgDp = con.getResources().getConfiguration().densityDpi;
            mDensity = new Pair<>(orgDp, (float) ((int) (orgDp * par)));
        } else {
            Context appCon = ctx.getApplicationContext();
            orgDp = appCon.getResources().getDisplayMetrics().density;
            mDensity = new Pair<>(orgDp, orgDp * par);
        }
    }

	/**
	 * Reads the original value from the pair stored by setDensityDpi.
	 */
	public float getDefDensity(){
		return mDensity.first;
	}

    /**
     * def true restores the original density, false applies the scaled one, and nothing happens
     * until setDensityDpi has stored a pair. On API 17+ the value goes through a fresh
     * Configuration's densityDpi; below that the DisplayMetrics density is written directly before
     * updateConfiguration.
     */
    public void setDensity(boolean def,Resources res){
        if(mDensity!=null) {
            if(mBlockResize && !def) {
                Log.e("RESIZE", "Try setDensity " + def + " when blocking\n" + getStackTrace());
            } else {
                Configuration conf = new Configuration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.densityDpi = def ? mDensity.first.intValue() : mDensity.second.intValue();
                } else {
                    res.getDisplayMetrics().density = def ? mDensity.first : mDensity.second;
                    res.getDisplayMetrics().density = def ? mDensity.first : mDensity.second;
                }
                res.updateConfiguration(conf, null);
            }
        }
    }
	/**
	 * Returns the current call stack as text by printing a new Throwable; used by the
	 * blocked-resize log.
	 */
	public static String getStackTrace(){
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		new Throwable().printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}

    public void setBlockResize(boolean value){
        mBlockResize = value;
    }

	/**
	 * Null names and a missing tracker are ignored; otherwise the screen is set and one
	 * screen-view hit is sent.
	 */
	public void setScreen(String name){
		if(name != null && mTracker != null){
			mTracker.setScreenName(name);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			Bundle customDimens = new Bundle();
		}
	}

    /**
     * Maps the "system" setting to the device locale captured in the constructor, then makes the
     * result the JVM default and pushes it into the application resources.
     */
    public void setLang(Context context){
        Context appCon = context.getApplicationContext();
        String lang = getPreference().getString("settings.display.lang","system");
        if(lang.equals("system")) lang = defLocale.getLanguage();

        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.setLocale(locale);
        appCon.getResources().updateConfiguration(conf, null);
        appCon.createConfigurationContext(conf);
    }

	/**
	 * &sc start and end mark session boundaries explicitly; relies on the tracker the constructor
	 * creates.
	 */
	public void startSession() {
		mTracker.send(new HitBuilders.ScreenViewBuilder().set("&sc", "start").build());
	}

	public void stopSession() {
		mTracker.send(new HitBuilders.ScreenViewBuilder().set("&sc", "end").build());
	}


	/**
	 * Sets the user id on all later hits and sends one screen view carrying it as custom dimension
	 * 1.
	 */
	private void setUserId(String value) {
		if (mTracker != null) {
			mTracker.set("&uid", value);
			mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(1, value)
					.build());
		}
	}

	public void sendEvent(String category, String action,
						  String label) {
		if (mTracker != null)
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());
	}

    /**
     * Persists the token with state NEED_SEND before posting, so a failed or interrupted post is
     * retried on the next construction.
     */
    private void sendRegistrationTokenToServer(Context context, final String refreshedToken) {
        SharedPreferences pref = context.getSharedPreferences("Firebase",0);
        pref.edit().putString("RegistrationToken", refreshedToken)
                   .putInt("RegistrationTokenState", REG_TOKEN_NEED_SEND).apply();


		new FirebaseRegTokenSend(pref,ZaltatoMeSdk.getDeviceId(context)).execute();
    }

	/**
	 * Posts the stored token with the device id as JSON and records the outcome in
	 * RegistrationTokenState.
	 */
	private class FirebaseRegTokenSend extends  AsyncTask<Void,Void,Void>{
		private final String devId;
		private final SharedPreferences preferences;
		FirebaseRegTokenSend(SharedPreferences pref,String id){
			preferences = pref;
			devId = id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String token;
			try {
				token = preferences.getString("RegistrationToken", null);
				// Only posts from NEED_SEND with a token present; marking TRY_SEND first lets the
				// next start detect an interrupted post.
				if(preferences.getInt("RegistrationTokenState", 0) == REG_TOKEN_NEED_SEND && token != null){
					preferences.edit().putInt("RegistrationTokenState", REG_TOKEN_TRY_SEND).apply();
					JSONObject jObj = new JSONObject();
					jObj.put("reg_id", token);
					jObj.put("device_id", devId);
					String query = jObj.toString();
					URL url = new URL("https://user.ott-provider.example/appRegID");
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setFixedLengthStreamingMode(query.length());
					conn.setRequestProperty("Content-Language", "en-US");

					try {
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();
					if(conn.getResponseCode() == 200) {
						BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line;
						StringBuilder sbuilder = new StringBuilder();
						try {
							while((line=br.readLine())!=null)
							{
								sbuilder.append(line).append("\n");
							}
						} finally {
							br.close();
						}
						JSONObject obj = new JSONObject(sbuilder.toString());
						// Success counts only when status is ok and the stored token is unchanged,
						// so a token replaced during the post is not marked as sent.
						if("ok".equals(obj.getString("status")) && token.equals(preferences.getString("RegistrationToken", ""))) {
							preferences.edit().putInt("RegistrationTokenState", REG_TOKEN_SEND_OK).apply();
						} else {
							preferences.edit().putInt("RegistrationTokenState", REG_TOKEN_NEED_SEND).apply();
						}
					}else{
						preferences.edit().putInt("RegistrationTokenState", REG_TOKEN_NEED_SEND).apply();
					}
					} finally {
						conn.disconnect();
					}
				}
			} catch (JSONException | IOException e ) {
				preferences.edit().putInt("RegistrationTokenState", REG_TOKEN_NEED_SEND).apply();
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Later calls keep the first instance and ignore their context.
	 */
	public static void Init(Context ctx){
		if(mInstance == null){
			mInstance = new OttApplication(ctx.getApplicationContext());
		}
	}
	public static OttApplication getInstance(){
        return mInstance;
	}

	/**
	 * Same resolution as setLang, re-reading the device locale if defLocale is null.
	 */
	public String getLang(){
		String lang = getPreference().getString("settings.display.lang", "system");
		if (lang.equals("system")) {
			if(defLocale == null){
				defLocale = Locale.getDefault();
			}
			lang = defLocale.getLanguage();
		}
        return lang;
	}

	/**
	 * Returns the entries of competitorsApps found among the given packages, in the list's order;
	 * if two listed names are installed, the array has two elements.
	 */
	public JSONArray getCompetitorsApps(List<ApplicationInfo> packages){
		JSONArray out = new JSONArray();

        List<String> packs = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            packs.add(packageInfo.packageName);
        }
		if(competitorsApps != null) for (String s :competitorsApps){
			if(packs.contains(s)) out.put(s) ;
		}
		return out;
	}

    public int getInterfaceType(){
        return mInterfaceType;
    }

    /**
     * A non-null activity schedules a fresh set of jobs: thumbnails after 100 ms then every 10 s,
     * charts after 100 ms then every minute, EPG after 90 s then hourly, sorts after 60 s then
     * every minute. Null clears the reference and cancels all four with interruption.
     */
    public void setMain(final Activity activity){
        if(activity != null){
			mMainActivity = new SoftReference<>(activity);
			resultThumbs = mThreadService.scheduleWithFixedDelay(new Sprites(THUMBS),100, 10000, TimeUnit.MILLISECONDS);
			resultCharts = mThreadService.scheduleWithFixedDelay(new Sprites(CHARTS), 100,1000*60, TimeUnit.MILLISECONDS);
			resultEpg = mThreadService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					Data.getInstance().updateEpg();
				}
			},90000, 1000*60*60, TimeUnit.MILLISECONDS);
			resultSort = mThreadService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					Data.getInstance().updateSorts();
				}
			},60000, 1000*60, TimeUnit.MILLISECONDS);

        } else {
			mMainActivity = null;
			resultSort.cancel(true);
			resultEpg.cancel(true);
			resultCharts.cancel(true);
			resultThumbs.cancel(true);
        }
    }

    /**
     * Finishes the main activity only if it is still reachable.
     */
    public void finishMain(){
        if(mMainActivity != null && mMainActivity.get() != null)
            mMainActivity.get().finish();
    }

    public boolean isMain(){
        return mMainActivity != null && mMainActivity.get() != null;
    }

	/**
	 * Periodic job that downloads one image per channel into the cache, then tells MainActivity
	 * which type was updated.
	 */
	private class Sprites implements Runnable {
		int type;

		Sprites(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			// isMain is checked again before each file write and before the callback, so once
			// setMain(null) clears the activity, files stop being written and no callback is made.
			if(!isMain())
				return;
			String packName = Data.getInstance().getPackName();
			// An empty pack name ends a chart run, and an empty image URL template ends a
			// thumbnail run.
			if(type == CHARTS && packName.equals("")) {
				return;
			}
			try {
				if(isMain()) {
					String urlTempl="";
					if(type == THUMBS){
						urlTempl = Data.getInstance().getImagesUrl();
						if (urlTempl.equals("")) return;
					}
					SparseArray<Channel> arr = Data.getInstance().getChannels();
					// Iterates SparseArray positions; keyAt gives the channel id used in the URL
					// and file name, so id 42 fetches "<template>_42.jpg" and saves it as 42.png.
					for (int localId = 0; localId < arr.size(); localId++) {
						int id = arr.keyAt(localId);
						String url;
						if (type == CHARTS) {
							url = "http://api.ott-provider.example/chart/" + packName + "/" + id + ".png";
						} else {
							url = urlTempl + "_" + id + ".jpg";
						}
						int statusCode = 0;
						// Tags this thread's traffic with 0 for TrafficStats accounting.
						TrafficStats.setThreadStatsTag(0);
						Request request = new Request.Builder().url(url).build();
						Response response = OK_HTTP_CLIENT.newCall(request).execute();
						try {
						statusCode = response.code();
						if (statusCode == 200 && isMain()) {
							File file = new File(mCacheDir, (type == THUMBS ? "THUMBS" : "CHARTS"));
							// If the folder cannot be created, the whole run ends without the
							// callback.
							if (!file.exists() && !file.mkdirs()) return;
							file = new File(file, id + ".png");
							BufferedSink sink = Okio.buffer(Okio.sink(file));
							try {
								sink.writeAll(response.body().source());
							} finally {
								sink.close();
							}
						}
						response.body().close();
						} finally {
							// The response is closed even when writing fails; any exception aborts
							// the remaining channels and is only logged.
							response.close();
						}
					}
					if(isMain())
						((MainActivity)mMainActivity.get()).onThumbsUpdated(type);
				}
			} catch (Exception e) {
				Log.e("THUMBS", "Exception: " + e.getMessage());
			}
		}

	}

    /**
     * Runs r on the shared pool at once; the returned Future is dropped.
     */
    public void addThread(Runnable r){
        mThreadService.submit(r);
    }

    public void addThread(Callable r){
        mThreadService.submit(r);
    }

    /**
     * Runs once after the given delay on the shared pool.
     */
    public void addThread(Callable r , long delay, TimeUnit unit){
        mThreadService.schedule(r, delay, unit);
    }

    public void addThread(Runnable r , long delay,TimeUnit unit){
        mThreadService.schedule(r, delay, unit);
    }

}
