/*
 * Application subclass that acts as the process-wide hub. On creation it sets up crash reporting,
 * Google Analytics and Firebase trackers, shared preferences, display scale factors and one shared
 * HTTP client, then exposes them through static methods that read the instance stored in
 * mInstance. Scale factors computed by setScale feed getNewConfiguration, getContext,
 * updateContext and getLogoSize, and are recomputed on configuration changes and by updateScale.
 * Background work goes through one shared scheduled pool via the addThread overloads. Many static
 * accessors dereference mInstance, so they must run only after onCreate, while addThread silently
 * drops work before then.
 */
package tv.zaltato.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.jetbrains.annotations.NotNull;

import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.NetHelper;
import tv.zaltato.android.utils.Typefaces;
import tv.zaltato.android.v2.data.Settings;

public class AppSingleton extends MultiDexApplication {

    /**
     * Public array of Android package names, kept as a constant.
     */
    public static final String[] competitorsApps = {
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


    /**
     * Backing reference for the static helpers. It is set in onCreate and is null before that, so
     * helpers that dereference it throw NullPointerException if called earlier.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppSingleton mInstance;

    /** The running application, as the K3 code names it (App.INSTANCE). */
    @SuppressLint("StaticFieldLeak")
    public static AppSingleton INSTANCE;

    /**
     * Application context captured in onCreate; getAppContext returns null until then.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * UI scale (first) and logo scale (second) from setScale. Both start at 1, so getDensity and
     * getLogoSize give unscaled values, such as a 128x64 logo, before onCreate.
     */
    private static Pair<Float, Float> mDensity = new Pair<>(1F, 1F);

    /**
     * Usable screen area after padding is removed from each side; every setScale call rewrites it.
     */
    private Rect mWindowBounds = new Rect();
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences mPreferences;
    /**
     * Daemon worker pool sized one below the processor count, with a minimum of one: 4 cores give
     * 3 threads, and 1 core gives 1. Because the threads are daemons, they do not keep the process
     * alive.
     */
    private ScheduledExecutorService mExecutorService = Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime().availableProcessors() - 1 : Runtime.getRuntime().availableProcessors(),
            new ThreadFactoryBuilder().setNameFormat("AppSingleton-%d").setDaemon(true).build());
    private OkHttpClient mHttpClient;

    private float mDefaultDensity;
    /**
     * Base dpi that is independent of device density, e.g. 320 / 2.0 = 160. getNewConfiguration
     * multiplies it by a scale factor.
     */
    private float mDefaultDpi;
    private MediaPlayer mMediaPlayer;


    /**
     * Returns the tracker's client id only when it differs from the one stored under
     * analytics_cid, saving the new id first. It returns null when the ids match or there is no
     * tracker, so a second call with an unchanged id yields null.
     */
    public static String getAnalyticsCid() {
        if (mInstance.mTracker != null) {
            String preferenceCid = AppSingleton.getPreference().getString("analytics_cid", "");
            String gaCid = mInstance.mTracker.get("&cid");

            if (preferenceCid == null || !preferenceCid.equals(gaCid)) {
                AppSingleton.getPreference().edit()
                        .putString("analytics_cid", gaCid)
                        .apply();
                return gaCid;
            }
        }
        return null;
    }

    public static void playSound() {
        mInstance.playStartSound();
    }

    public static void setScreen(String screen) {
        if (screen != null && mInstance.mTracker != null) {
            mInstance.mTracker.setScreenName(screen);
            mInstance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Creates the tracker once and caches it. It is synchronized so concurrent first calls cannot
     * build two trackers. Automatic activity tracking is off, so screen views reach analytics only
     * through setScreen.
     */
    public synchronized Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
            mTracker.setSessionTimeout(-1);
            mTracker.enableAutoActivityTracking(false);
            mTracker.setAppVersion(String.valueOf(19052001));
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    /**
     * Does nothing unless the Google Analytics tracker exists; Firebase logging and the server
     * call are nested under that check. The Firebase event name joins category, action and label
     * with underscores, e.g. player_open_news.
     */
    public static void sendEvent(String category, String action, String label) {
        if (mInstance.mTracker != null) {
            mInstance.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
            if (mInstance.mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putString("label", label);

                mInstance.mFirebaseAnalytics.logEvent(category + "_" + action + "_" + label, bundle);
            }

            // The server event is sent on the background pool, and only when an OTT key is
            // present; both query values are URL-encoded.
            String ottKey = Auth.getInstance().getOttKey();

            if (ottKey != null) {
                addThread("SendEvent", () -> {
                    String url = "https://events.example/event?type=" + Uri.encode(category + "_" + action + "_" + label) + "&key=" + Uri.encode(ottKey);
                    NetHelper.getJSON(url);
                });
            }

        }
    }

    public static void setTrackerUserID(String value) {
        if (mInstance.mTracker != null) {
            mInstance.mTracker.set("&uid", value);
        }
    }

    /**
     * Returns the density-independent base dpi, not the raw device dpi.
     */
    public static float getDefaultDensityDpi() {
        return mInstance.mDefaultDpi;
    }


    /**
     * Stops and frees any player still running, so at most one start sound exists at a time.
     * create returns null on failure, and then nothing plays. The completion listener frees the
     * player once the sound ends.
     */
    private void playStartSound() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.start_sound);
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(mp -> {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            });
            mMediaPlayer.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this,
                new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        // Both static references are set before anything below uses the static helpers.
        mInstance = this;
        INSTANCE = this;
        mContext = getApplicationContext();

        mTracker = getDefaultTracker(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        Typefaces.init(getApplicationContext());

        // mPreferences must be set before setScale runs, because setScale reads padding and target
        // size from it.
        mPreferences = AppSingleton.getAppContext().getSharedPreferences("OttPref", Context.MODE_PRIVATE);
        mDefaultDensity = mContext.getResources().getDisplayMetrics().density;
        // E.g. densityDpi 480 with density 3.0 gives 160.
        mDefaultDpi = mContext.getResources().getDisplayMetrics().densityDpi / mContext.getResources().getDisplayMetrics().density;

        mDensity = setScale(getApplicationContext());

        // HTTP/2 is preferred with HTTP/1.1 as fallback; OkHttp rejects a protocol list that lacks
        // HTTP/1.1.
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.HTTP_1_1);

        ConnectionPool connectionPool = new ConnectionPool();
        mHttpClient = new OkHttpClient.Builder()
                .protocols(protocols)
                .connectionPool(connectionPool)
                .build();
    }

    /**
     * Recomputes the scale pair, e.g. after the padding or target-size preferences change.
     */
    public static void updateScale() {
        mDensity = mInstance.setScale(getAppContext());
    }

    private int mPadding = 0;

    // Масштаб интерфейса (по настройкам) и масштаб логотипов (относительно 1280x720)
    private Pair<Float, Float> setScale(Context context) {
        // Uses the real display size, which includes system bars. Each factor fits the padded
        // screen into a reference size by taking the smaller axis ratio. For 1920x1080 with
        // padding 20, the area is 1880x1040, giving min(1040/720, 1880/1280) = min(1.444, 1.469) =
        // 1.444. The UI factor uses scale_height and scale_width (default 720 and 1280); the logo
        // factor always uses 1280x720.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point windowSize = new Point();
        display.getRealSize(windowSize);

        mPadding = Settings.INSTANCE.padding();
        mPadding = getPreference().getInt("screen_padding", 0);
        // Padding is subtracted twice per axis, once for each side.
        mWindowBounds.set(0, 0, windowSize.x - (mPadding * 2), windowSize.y - (mPadding * 2));

        float scaleVert = ((float) (windowSize.y - (mPadding * 2))) / ((float) getPreference().getInt("scale_height", 720));
        float scaleHor = ((float) (windowSize.x - (mPadding * 2))) / ((float) getPreference().getInt("scale_width", 1280));
        float result = Math.min(scaleVert, scaleHor);
        float logoScale = Math.min(((float) (windowSize.y - (mPadding * 2))) / (float) 720, ((float) (windowSize.x - (mPadding * 2))) / (float) 1280);
        return new Pair<>(result, logoScale);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads secondary dex files at the earliest application hook.
        MultiDex.install(base);
    }

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Определение плотности экрна для скалирования текста и других эелементов
        mDensity = setScale(getApplicationContext());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the UI scale factor, which is 1 before onCreate.
     */
    public static float getDensity() {
        return mDensity.getFirst();
    }

    /**
     * Возвращает контекст для определения текущего размера текста
     *
     * @param context контекс для смены языка текста
     * @return контекст с нужной конфигурацией
     */
    public static Context getContext(Context context) {
        // Defaults to the UI scale. The returned context carries the app language and the scaled
        // dpi.
        Boolean big = true;
        Configuration config = getNewConfiguration(big);
        return context.createConfigurationContext(config);
    }

    /**
     * Возвращает контекст для определения текущего размера текста
     *
     * @param context контекс для смены языка текста
     * @return контекст с нужной конфигурацией
     */
    public static Context getContext(Context context, Boolean big) {
        Configuration config = getNewConfiguration(big);
        return context.createConfigurationContext(config);
    }

    /**
     * Возвращает контекст для определения текущего размера текста
     *
     * @param context контекс для смены языка текста
     * @return контекст с нужной конфигурацией
     */
    public static Context getContext(Context context, Boolean big, Boolean use_dpi) {
        Configuration config = getNewConfiguration(big, use_dpi);
        return context.createConfigurationContext(config);
    }

    public static Configuration getNewConfiguration() {
        Boolean big = true;
        return getNewConfiguration(big);
    }

    public static Configuration getNewConfiguration(Boolean big) {
        // Defaults use_dpi to true, so the dpi is always scaled on this path.
        Boolean use_dpi = true;
        return getNewConfiguration(big, use_dpi);
    }

    /**
     * When use_dpi is true, the dpi becomes the base dpi times the UI scale if big is true,
     * otherwise times the logo scale: 160 x 1.5 = 240. When use_dpi is false, only the locale is
     * set. Passing null for either flag throws on unboxing wherever that flag is read.
     */
    public static Configuration getNewConfiguration(Boolean big, Boolean use_dpi) {
        Configuration conf = new Configuration();
        conf.setLocale(new Locale(getLang()));
        if (use_dpi) {
            conf.densityDpi = (int) (mInstance.mDefaultDpi * (big ? mDensity.getFirst() : mDensity.getSecond()));
        }
        return conf;
    }

    /**
     * Logo size is 128x64 multiplied by the UI scale (not the logo scale) and truncated: a scale
     * of 1.5 gives 192x96.
     */
    public static @NotNull
    Pair<Integer, Integer> getLogoSize() {
        return new Pair<Integer, Integer>(
                (int) (128 * mDensity.getFirst()),
                (int) (64 * mDensity.getFirst()));
    }

    /**
     * Returns a copy, so callers can change it without affecting the stored bounds.
     */
    public static @NotNull
    Rect getWindowBounds() {
        return new Rect(mInstance.mWindowBounds);
    }

    public static void setThreadName(@NotNull String name) {
        Thread.currentThread().setName(name);
    }

    /**
     * Runs the action on the shared pool under the given thread name, then sets the pool thread's
     * interrupt flag. Unlike the Callable overloads, this one does not catch exceptions from the
     * action.
     */
    public static void addThread(String name, Runnable action) {
        if (mInstance != null) {
            mInstance.mExecutorService.submit(() -> {
                Thread th = Thread.currentThread();
                th.setName(name);
                action.run();
                th.interrupt();
            });
        }
    }

    /**
     * Same as the immediate Runnable variant, but runs after the given delay.
     */
    public static void addThread(String name, Runnable action, long delay, TimeUnit unit) {
        if (mInstance != null) {
            mInstance.mExecutorService.schedule(() -> {
                        Thread th = Thread.currentThread();
                        th.setName(name);
                        action.run();
                        th.interrupt();
                    },
                    delay, unit);
        }
    }

    /**
     * Delayed Callable variant. Exceptions are caught and printed, so the interrupt flag is still
     * set after a failure.
     */
    public static void addThread(String name, Callable runnable, long delay, TimeUnit unit) {
        if (mInstance != null) {
            mInstance.mExecutorService.schedule(() -> {
                        Thread th = Thread.currentThread();
                        th.setName(name);
                        try {
                            runnable.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        th.interrupt();
                    },
                    delay, unit);
        }
    }

    /*
     * Добавление вызова в фоновый поток
     * Устанавливает имя потока и выставляет флаг прерывания после выполнения
     * @param name имя потока
     * @param action вызываемое действие
     */
    public static void addThread(String name, Callable action) {
        if (mInstance != null) {

            mInstance.mExecutorService.submit(() -> {
                Thread th = Thread.currentThread();
                th.setName(name);
                // Exceptions from the call are printed instead of propagating to the pool.
                try {
                    action.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                th.interrupt();
            });
        }
    }

    /**
     * Shared client built in onCreate; reusing it shares one connection pool across callers.
     */
    public static OkHttpClient getHttpClient() {
        return mInstance.mHttpClient;
    }

    /*
     * Возвращает текущий язык приложения
     */
    public static @NotNull
    String getLang() {
        // Falls back to the system language when no language is stored.
        String lang = AppSingleton.getPreference().getString("settings.display.lang", null);
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang;
    }

    /*
        Обновляет языковые контексты на текущем контексте
     */
    public static void updateContext(Context context) {
        // Changes the JVM default locale, then rewrites the given context's resources with the app
        // language and the UI-scaled dpi.
        Locale locale = AppSingleton.getLocale();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        config.densityDpi = (int) (mInstance.mDefaultDpi * mDensity.getFirst());
        context.getResources().updateConfiguration(config, null);
        context = context.createConfigurationContext(config);
    }

    /*
        Возвращает текущий Locale приложения
     */
    public static Locale getLocale() {
        return new Locale(getLang());
    }

    /**
     * Returns the OttPref preferences, which are null before onCreate sets them.
     */
    public static SharedPreferences getPreference() {
        return mInstance.mPreferences;
    }

    /*
        Возвращает значение отступов от краев экрана
     */
    public static int[] getPadding() {
        // Returns the same padding for all four entries, as last read by setScale.
        return new int[]{mInstance.mPadding, mInstance.mPadding, mInstance.mPadding, mInstance.mPadding};
    }

    /**
     * Raw display density captured once in onCreate; scale changes do not update it.
     */
    public static float getDefaultDensity() {
        return mInstance.mDefaultDensity;
    }
}
