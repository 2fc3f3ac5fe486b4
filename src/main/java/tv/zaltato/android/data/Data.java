/*
 * Holds the app's channel data as one process-wide instance whose core state lives in a native
 * library, with Java acting as the bridge to the Android UI. Channels sit in a SparseArray keyed
 * by id and guarded by synchronizing on it. ReInit runs nativeInit off the main thread and moves
 * the state from INIT to COMPLETE, or through ERROR back to START, announcing each change to
 * observers. Filter and list setters are posted to a dedicated "DATA" handler thread. Private
 * callbacks such as onChangeActive and onListCreated re-post themselves to the main looper before
 * notifying any of the four observer sets.
 */
package tv.zaltato.android.data;

import android.content.Context;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.grandcentrix.tray.AppPreferences;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.recommendation.TvUtil;
import tv.zaltato.android.v2.data.ABTests;
import tv.zaltato.android.v2.data.AccountData;
import tv.zaltato.android.v2.data.Devices;
import tv.zaltato.android.v2.utils.MyObservable;

public class Data {

    static {
        // Runs once when the class loads; every native method below depends on this library, so
        // loading must succeed before any instance is used.
        System.loadLibrary("native-data");
    }

    /**
     * Auto-off delay in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, i.e. three hours.
     */
    private static final long OFF_TIMER = 3 * 60 * 60 * 1000;
    /**
     * Lifecycle states kept in mState. ERROR is only reported to observers and is then reset to
     * START inside setState, so getState never returns it afterwards.
     */
    public static final int STATE_INIT = 1;
    public static final int STATE_START = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_WAIT_SELECT_ACCOUNT = 5;

    /**
     * Sprite kinds; Sprites uses them to pick the URL pattern and the cache subfolder.
     */
    public static final int THUMBS = 1;
    public static final int CHARTS = 2;

    /**
     * Created lazily by getInstance and dropped by clear; a later getInstance call then builds a
     * fresh instance.
     */
    private static Data mInstance;
    private final String filesDir;
    private final String mCacheDir;
    /**
     * One client, with one connection pool, is shared by the sprite, JSON and avatar downloads.
     */
    private final OkHttpClient OK_HTTP_CLIENT;

    /**
     * When non-null, onPinEntered marks the pin as entered and re-announces the active channel.
     */
    private BlockData mBlockData;
    public AccountData[] accountData;
    public int version;
    private String mErrorString;
    /**
     * Section name in lowercase mapped to its values; updateSettings swaps in a whole new map, and
     * the field stays null until the first successful call.
     */
    private HashMap<String, SettingSection> mSettings;
    private int deviceId;
    public boolean hasPincode;


    /**
     * Holds a day value and two integer pairs, plus a flag that onPinEntered sets.
     */
    class BlockData {
        private boolean pinEntered = false;
        private final Byte days;
        private final Pair<Integer, Integer> from;
        private final Pair<Integer, Integer> to;
        BlockData(Byte days, Pair<Integer, Integer> from, Pair<Integer, Integer> to){
            this.days = days;
            this.from = from;
            this.to = to;
        }
    }


    /**
     * A string-keyed bag of mixed-type values; get returns null for an absent key.
     */
    class SettingSection {
        private HashMap<String, Object> arr = new HashMap<>();
        void put(String key, Object value){
            arr.put(key, value);
        }

        Object get(String key){
           return arr.get(key);
        }
    }


    public String getError(){
        return mErrorString;
    }

    /**
     * Position is resolved to an id by native code; a negative id means no channel at that
     * position, giving null.
     */
    public Channel getChannelByPosition(int position){
        int id = getChannelIdByPosition(position);
        if(id < 0)return null;
        return getChannelById(id);
    }

    /**
     * Locks on channels because other threads add entries through onChangeChannel; an unknown id
     * returns null.
     */
    public Channel getChannelById(int id){
        synchronized (channels) {
            return channels.get(id);
        }
    }

    /**
     * Runs the native EPG query on the DATA thread and wraps the callback so that both outcomes
     * are re-posted to the caller's handler. The caller therefore receives results on its own
     * thread, never on the worker.
     */
    public void getEpgDay(int id, long day, EpgDayCallback callback, Handler handler) {
        mHandlerThread.handler.post(()->
                getEpgDay(id, day, new EpgDayCallback() {
                    @Override
                    public void onError(int channelId, @NotNull String text) {
                        handler.post(()-> callback.onError(channelId, text));
                    }

                    @Override
                    public void onSuccess(int channelId, @NotNull EpgItem[] items) {
                        handler.post(()-> callback.onSuccess(channelId, items));
                    }
                })
        );
    }

    public native void getEpg(int id, EpgItem[] epgItems);

    /**
     * The native toggle returns the new favourite state. Only a channel with a positive id is
     * updated locally, reported to the server and, when list type is 0, has its list rebuilt.
     * Example: index 3 maps to id 42 and native returns true, so ch.fav becomes true and
     * sendFav(42, key, true) runs. With no channel at the index, id is -1 and only the native
     * result is returned.
     */
    public boolean toggleFavorite(int index) {
        boolean res = nativeToggleFavorite(index);
        Channel ch = getChannelByPosition(index);
        int ch_id = ch != null ? ch.id : -1;
        if(ch_id > 0) {
            ch.fav = res;
            sendFav(ch_id, Auth.getInstance().getOttKey(), res);
            if(getListType() == 0) {
                onNeedMakeList(false);
            }
        }
        return res;
    }

    /**
     * Runs on a pool thread and does nothing when there is no key. When the reply's "status" is
     * true on API 26 or later, it schedules a channel sync. A null reply is skipped, and JSON
     * errors are only printed.
     */
    private void sendFav(int ch_id, String key, boolean res) {
        AppSingleton.addThread("sendFav", ()-> {
            if(key != null){
                String fav = NetHelper.getJSON("https://user.tvportal.example/fav?key=" + key + "&channel=" + ch_id + "&action=" + (res ? "add" : "remove"));
                if(fav != null){
                    try {
                        JSONObject obj = new JSONObject(fav);
                        if(obj.getBoolean("status") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            TvUtil.scheduleSyncingChannel(AppSingleton.getAppContext());
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public native int getListType();

    public native boolean isActiveTags();

    public native int getTagsCount();

    public native String getTagName(int i);

    public native Tag getTag(int i);

    public native int getGenresCount();

    public native String getGenreName(int genre);

    public native Genre getGenre(int genre);

    public native String getFormatName(int v);

    public native String getSearchString();

    public native int[] getTagIndexes();

    public native void getEpgDay(int id, long ts, EpgDayCallback callback);

    public native int getActiveChannelId();

    public native int getActivePosition();

    public native void setActiveChannelPosition(int position);

    public int getState(){
        return mState;
    }

    /**
     * The text is stored before setState, so observers woken by the ERROR state can already read
     * it through getError.
     */
    public void setError(String errorText) {
        mErrorString = errorText;
        Log.e(this.getClass().getName(), "SET ERR " + errorText);
        setState(STATE_ERROR);
    }

    /**
     * Case-insensitive substring match, first on the channel title and then on the current
     * programme's title or text; the else-if adds each channel at most once. Example: "news"
     * matches a title "World NEWS". An empty search string matches every channel.
     */
    public ArrayList<Channel> getSearchChannels(String searchTxt) {
        ArrayList<Channel> result = new ArrayList<>();
        searchTxt = searchTxt.toLowerCase();
        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                Channel ch = channels.get(channels.keyAt(i));
                if (ch.title.toLowerCase().contains(searchTxt)) {
                    result.add(ch);
                }else if(ch.now != null && (ch.now.title.toLowerCase().contains(searchTxt) || ch.now.text.toLowerCase().contains(searchTxt))) {
                    result.add(ch);
                }
            }
        }
        return result;
    }

    /**
     * These three setters queue the native call on the DATA thread, so calls run in posting order
     * and off the caller's thread.
     */
    public void setListTypeHandled(int value){
        mHandlerThread.handler.post(()-> setListType(value));
    }

    public void setGenreHandled(int genre, boolean val){
        mHandlerThread.handler.post(()-> setGenre(genre, val));
    }

    public void setTagHandled(int tag, boolean val){
        mHandlerThread.handler.post(()-> setTag(tag, val));
    }

    /**
     * Unlike the setters above, this updates native state synchronously on the calling thread and
     * then tells filter observers.
     */
    public void setSearchString(String str){
        setSearchStringNative(str);
        mFiltersObservable.notifySearchChanged(str);
    }

    public native void setListType(int value);

    public native void clearFilters();

    public native void setSearchStringNative(String str);


    /**
     * Set by updateUserPic after a 200 response; it stays null until then.
     */
    private Bitmap mUserPic;
    public Bitmap getUserPic(){
        return mUserPic;
    }

    /**
     * The thread is started in the constructor so its looper exists when the handler is built.
     */
    private class MyHandlerThread extends HandlerThread {
        Handler handler;
        MyHandlerThread(String name) {
            super(name);
            start();
            // getLooper() waits until the worker thread's looper is prepared.
            handler = new Handler(getLooper()){};
        }
    }

    /**
     * Both updateEpg variants hand the updater to the shared pool; the second one waits delay
     * milliseconds before running it.
     */
    public void updateEpg(Channel.EpgUpdater epgUpdater) {
        AppSingleton.addThread("epgUpdater", epgUpdater);
    }

    public void addThread(Runnable epgUpdater) {
        AppSingleton.addThread("DataRunnable", epgUpdater);
    }

    public void updateEpg(Channel.EpgUpdater epgUpdater, long delay) {
        AppSingleton.addThread("epgUpdater", epgUpdater, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Downloads one image per channel into mCacheDir/THUMBS or mCacheDir/CHARTS, saving each as
     * <id>.png. It works only while the state is COMPLETE, and a non-200 response just skips that
     * channel. The catch block around the whole loop means the first exception ends the remaining
     * downloads.
     */
    private class Sprites implements Runnable {
        int type;
        Sprites(int SPRITE_TYPE){
            type = SPRITE_TYPE;
        }
        @Override
        public void run() {
            if(getState() != STATE_COMPLETE)return;
            if(type == CHARTS){
                // Charts are addressed by pack name, so an empty pack name leaves nothing to
                // fetch.
                if(getPackName().equals(""))return;
            }

            try {
                if(getState() != STATE_COMPLETE)return;
                String url = "";
                if(type == THUMBS) {
                    url = Data.getInstance().getImagesUrl();
                    // Thumbnails are built on a base URL from native code; an empty base means
                    // there is nothing to fetch.
                    if (url.equals("")) return;
                }
                // Example for THUMBS: base "u" and channel id 42 give "u_42.jpg", stored as
                // THUMBS/42.png.
                for(int i=0; i<channels.size(); i++) {
                    int ch_id = channels.keyAt(i);
                    String ch_url;
                    if(type == CHARTS){
                        ch_url = "http://api.tvportal.example/chart/" + getPackName() + "/"+ch_id+".png";
                    } else{
                        ch_url = url + "_" + ch_id + ".jpg";
                    }

                        // Tags this thread's sockets with 0 for Android's per-tag traffic
                        // accounting.
                        TrafficStats.setThreadStatsTag(0);
                        Response response = null;
                        response = OK_HTTP_CLIENT.newCall(new Request.Builder().url(ch_url).build()).execute();

                        try {
                            if (response.code() == 200) {
                                // The state is checked again after the network wait, because a
                                // re-init may have started during the call.
                                if (getState() != STATE_COMPLETE) return;
                                File sdir = new File(mCacheDir, (type == THUMBS ? "THUMBS" : "CHARTS"));
                                if (!sdir.exists() && !sdir.mkdirs()) return;
                                // The sink is closed in the inner finally and the response in the
                                // outer one, so both are released even when writing fails.
                                BufferedSink sink = Okio.buffer(Okio.sink(new File(sdir, ch_id + ".png")));
                                try {
                                    sink.writeAll(response.body().source());
                                } finally {
                                    sink.close();
                                }
                            }
                        } finally {
                            response.close();
                        }
                }
            }catch (Exception ignored){
            }
        }
    }

    public SparseArray<Channel> getChannels(){
        return channels;
    }

    /**
     * Stores the accounts first so observers woken by STATE_WAIT_SELECT_ACCOUNT can read them.
     */
    public void setWaitSelectAccount(AccountData[] data){
        accountData = data;
        setState(STATE_WAIT_SELECT_ACCOUNT);
    }

    /**
     * Re-announcing the active channel lets observers re-check it once the pin is entered; it also
     * restarts the off timer.
     */
    public void onPinEntered() {
        if(mBlockData != null){
            mBlockData.pinEntered = true;
            mObservable.notifyChangeActiveChannel(getActiveChannel(), getActivePosition());
        }
    }

    /**
     * Re-sending the current active channel goes through notifyChangeActiveChannel, which restarts
     * the auto-off timer.
     */
    public void resetAutoOff() {
        onChangeActive(getActiveChannelId(), getActivePosition());
    }

    /**
     * Broadcasts to the general Observer list held by android.database.Observable in mObservers.
     */
    private class DataObservable extends Observable<Observer> {

        /**
         * Init observers receive the same state right after the general observers.
         */
        void notifyChangeState(){
            for(int i=0; i< mObservers.size(); i++){
                mObservers.get(i).onChangeDataState(mState);
            }
            mInitObservable.notifyState(mState);
        }

        /**
         * Progress can come from worker threads, so the call re-posts itself to the main looper
         * and observers are only called there.
         */
        void notifyInitProgress(final int val, final int max){

            if(Looper.getMainLooper() != Looper.myLooper()){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyInitProgress(val, max);
                    }
                });
                return;
            }

            for(int i=0; i< mObservers.size(); i++){
                mObservers.get(i).onInitProgress(val, max);
            }
            mInitObservable.notifyProgress(val, max);
        }

        void notifySpriteEvent(int type){
            for(Observer obs: mObservers){
                obs.onSpriteEvent(type);
            }
        }

        void notifyListCreated(int[] list, int selectedPosition, boolean fromCurrent){
            for(Observer obs: mObservers){
                obs.onChannelListCreate(list, selectedPosition, fromCurrent);
            }
        }

        /**
         * The timer is restarted before observers run, so the three-hour window always counts from
         * the latest channel change.
         */
        void notifyChangeActiveChannel(Channel ch, int position){
            restartOffTimer();
            for(Observer obs: mObservers){
                obs.onChannelActiveChange(ch, position);
            }
            mChannelObservable.notifyChangeChannel(ch, position);
        }

        void notifyOff(){
            for(Observer obs: mObservers){
                obs.onCallOff();
            }
        }

        void notifyRemoveListPosition(int position){
            for(Observer obs: mObservers){
                obs.onRemoveListPosition(position);
            }
        }

        void notifyStop() {
            for(Observer obs: mObservers){
                obs.onDataStop();
            }
        }

        void notifyUpdatedEntry(int id) {
            for(Observer obs: mObservers){
                obs.onUpdatedEntry(id);
            }
        }

        void notifyListCreatedStart(boolean b) {
            for(Observer obs: mObservers){
                obs.onListCreatedStart(b);
            }
        }
    }

    /**
     * Each notify wraps its observer loop in a Function0 handed to MyObservable.notifyObserver;
     * returning null satisfies the Unit return type.
     */
    private class DataFilterObservable extends MyObservable<DataFilterObserver> {

        void notifyGenresUpdated() {
            notifyObserver(new kotlin.jvm.functions.Function0<Unit>() {
                @Override public kotlin.Unit invoke() {
                    for (DataFilterObserver o : mObservers) {
                        o.onDataGenresUpdated();
                    }
                    return null;
                }
            });
        }

        void notifyTagsUpdated() {
            notifyObserver(new kotlin.jvm.functions.Function0<Unit>() {
                @Override public kotlin.Unit invoke() {
                    for (DataFilterObserver o : mObservers) {
                        o.onDataTagsUpdated();
                    }
                    return null;
                }
            });
        }

        void notifySearchChanged(String str) {
            notifyObserver(new kotlin.jvm.functions.Function0<Unit>() {
                @Override public kotlin.Unit invoke() {
                    for (DataFilterObserver o : mObservers) {
                        o.onDataSearchChaged(str);
                    }
                    return null;
                }
            });
        }
    }

    private class DataChannelObservable extends MyObservable<DataChannelObserver> {
        void notifyChangeChannel(Channel ch, int position){
            this.notifyObserver(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                        for (DataChannelObserver o : mObservers) {
                            o.onDataChannelChangeActive(ch, position);
                        }
                    return null;
                }
            });
        }
    }

    /**
     * Mirrors state and progress to DataInitObserver listeners; it is driven from
     * notifyChangeState and notifyInitProgress.
     */
    private class DataInitObservable extends MyObservable<DataInitObserver> {

        void notifyState(int state) {
            this.notifyObserver(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    for (DataInitObserver o : mObservers) {
                        o.onChangeDataState(state);
                    }
                    return null;
                }
            });
        }

        void notifyProgress(int val, int max) {
            this.notifyObserver(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    for (DataInitObserver o : mObservers) {
                        o.onInitProgress(val, max);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Keyed by channel id. Every access that has to be consistent with writers synchronizes on
     * this object.
     */
    private final SparseArray<Channel> channels;
    private final DataObservable mObservable;
    private final DataInitObservable mInitObservable;
    private final DataChannelObservable mChannelObservable;
    private final DataFilterObservable mFiltersObservable;
    private int mState = STATE_START;
    private long time_offset = 0;
    /**
     * Main-looper handler used to move callbacks from worker threads onto the UI thread.
     */
    private Handler mHandler;
    /**
     * Holds only the pending auto-off runnable, so removeCallbacksAndMessages(null) cancels just
     * that one.
     */
    private Handler offHandler = new Handler(Looper.getMainLooper());
    private Handler mBlockHandler = new Handler(Looper.getMainLooper());
    public boolean isAutoOff;
    final String userAgent;
    /**
     * Worker that runs the native filter and EPG calls posted by the *Handled methods and
     * getEpgDay.
     */
    private MyHandlerThread mHandlerThread;


    public native String getListName(int i);
    public native int getListCount();
    public native int getChannelsCount();
    public native int getFullListChannelsCount();
    public native int getChannelIdByPosition(int position);

    public native int[] getSort(String name);
    public native void updateSorts();
    public native String getSortType();
    public native void setSortType(String value);
    public native String getPackName();

    public native void updateEpg();
    public native void setGenre(int genre, boolean value);
    public native void setTag(int tag, boolean remove);


    /**
     * Cancels any pending off event first, so at most one is queued. It then re-arms only when
     * auto-off is on and a channel is active. The fire time is the later of now + 3 h and the end
     * of the next programme; stop is in seconds, hence * 1000. Example: if the next programme ends
     * 4 h from now, the off event fires at 4 h rather than 3 h.
     */
    public void restartOffTimer(){
        offHandler.removeCallbacksAndMessages(null);
        Channel ch = getActiveChannel();
        if(isAutoOff && ch != null) {
            // switch off after the timer, or at the end of the next programme if that is later
            long time = System.currentTimeMillis() + OFF_TIMER;
            if (ch.next != null && ch.next.stop * 1000L > time) {
                time = ch.next.stop * 1000L;
            }
            offHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyOff();
                }
            }, time - System.currentTimeMillis());
        }
    }

    /**
     * Lazily creates the instance and discards it when either directory path is null, so callers
     * can receive null.
     */
    public static Data getInstance(){
        if(mInstance == null){
            mInstance = new Data();
            if(mInstance.mCacheDir == null || mInstance.filesDir == null) mInstance = null;
        }
        return mInstance;
    }

    /**
     * Starts the DATA thread, builds the observer sets and an HTTP client that prefers HTTP/2 with
     * HTTP/1.1 as fallback, then derives the user agent and the auto-off flag.
     */
    public Data(){
        mHandlerThread = new MyHandlerThread("DATA");
        mHandler = new Handler(Looper.getMainLooper());
        mObservable = new DataObservable();
        mInitObservable = new DataInitObservable();
        mChannelObservable = new DataChannelObservable();
        mFiltersObservable = new DataFilterObservable();

        channels = new SparseArray<>();
        hasPincode = false;
        Context context = AppSingleton.getAppContext();
        filesDir = context.getFilesDir().getAbsolutePath();
        mCacheDir = context.getCacheDir().getAbsolutePath();
        ArrayList<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.HTTP_1_1);
        ConnectionPool connectionPool = new ConnectionPool();
        OK_HTTP_CLIENT = new OkHttpClient.Builder().protocols(protocols).connectionPool(connectionPool).build();


        // Any char at or below U+001F or at or above U+007F becomes '?', so the agent holds only
        // printable ASCII. For example, a tab or an accented letter turns into '?'. A null
        // property yields an empty string.
        String agent = System.getProperty("http.agent");
        StringBuilder builder = new StringBuilder();
        for (int i = 0, length = agent != null ? agent.length() : 0; i < length; i++) {
            char c = agent.charAt(i);
            builder.append((c <= '\u001f') || (c >= '\u007f') ? '?' : c);
        }
        userAgent = builder.toString();
        // Auto-off is on unless the stored preference is something other than "auto"; a missing
        // key counts as "auto".
        isAutoOff = "auto".equals(AppSingleton.getPreference().getString("settings.autooff", "auto"));
    }

    /**
     * Cancels pending main-looper callbacks before dropping the instance, so no block or off event
     * fires for it afterwards.
     */
    public static void clear(){
        if(mInstance != null){
            mInstance.mBlockHandler.removeCallbacksAndMessages(null);
            mInstance.offHandler.removeCallbacksAndMessages(null);
            mInstance = null;
        }
    }

    /**
     * Reports init progress from the URL: epg meta gives 1/3, and auth gives 2/3 and also
     * refreshes settings and A/B tests synchronously before its own request. Sort gives 3/3. The
     * auth URL is then rewritten to getList and "lang" is appended. I/O or JSON errors return
     * null.
     */
    private String getJSON(String addr) {
        System.currentTimeMillis();
        if(addr.contains("https://cache.tvportal.example/epg/meta")){
            mObservable.notifyInitProgress(1, 3);
        }else if(addr.contains("https://play.tvportal.example/auth")){
            mObservable.notifyInitProgress(2, 3);
            updateSettings(NetHelper.getJSON("https://get.tvportal.example/settings"));
            ABTests.getInstance().update();
        }else if(addr.contains("https://get.tvportal.example/sort")){
            mObservable.notifyInitProgress(3, 3);
        }


        // After this rewrite the "getList" test below matches, which is where the device object is
        // split off.
        if(addr.contains("https://play.tvportal.example/auth")){
            addr = addr.replace("https://play.tvportal.example/auth", "https://play.tvportal.example/getList");
        }

        TrafficStats.setThreadStatsTag(0);
        Uri.Builder b = Uri.parse(addr).buildUpon();

        String lang = AppSingleton.getLang();
        // appendQueryParameter adds the pair even when the URL already has a lang parameter.
        b.appendQueryParameter("lang", lang);
        Request request = new Request.Builder().url(b.toString()).build();

        Response response = null;
        try {
            response = OK_HTTP_CLIENT.newCall(request).execute();

            String json = response.body().string();
            if(addr.contains("getList")){
                // the list response carries the current device, which is passed on separately
                JSONObject js = new JSONObject(json);
                if(!js.isNull("device")) {
                    JSONObject presentDevice = js.getJSONObject("device");
                    js.remove("device");
                    json = js.toString();
                    Devices.INSTANCE.setCurrentDevice(presentDevice);
                }
            }
            return json;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the section name is lowercased; the key must match exactly. The result is null when
     * settings are unloaded, or when the section or key is absent.
     */
    public Object getSetting(@NotNull String section, @NotNull String name) {
        Object obj = null;
        if(mSettings != null){
            SettingSection settingSection = mSettings.get(section.toLowerCase());
            if(settingSection != null){
                obj = settingSection.get(name);
            }
        }
        return obj;
    }

    /**
     * Each section is parsed on its own, so a missing or malformed one is logged and left out
     * while the others are kept. The finished map replaces mSettings in a single assignment.
     * Example: data holding only "pays":{"min":1,"max":5} yields a map with just "pays". The gift
     * times are stored as Long and the other numbers as Integer.
     */
    public void updateSettings(String jsonData) {
        if(jsonData == null) return;
        HashMap<String, SettingSection> arrayList = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(jsonData).getJSONObject("pays");
            SettingSection section = new SettingSection();
            section.put("min", obj.getInt("min"));
            section.put("max", obj.getInt("max"));
            arrayList.put("pays", section);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("APP_SETTINGS", "Exc: "+e.getMessage());
        }
        try {
            JSONObject obj = new JSONObject(jsonData).getJSONObject("onboarding");
            SettingSection section = new SettingSection();
            section.put("version", obj.getInt("version"));
            section.put("link", obj.getString("link"));
            arrayList.put("onboarding", section);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("APP_SETTINGS", "Exc: "+e.getMessage());
        }
        try {
            JSONObject obj = new JSONObject(jsonData).getJSONObject("rightzone");
            SettingSection section = new SettingSection();
            section.put("default", obj.getInt("default"));
            arrayList.put("rightzone", section);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("APP_SETTINGS", "Exc: "+e.getMessage());
        }
        try {
            JSONObject obj = new JSONObject(jsonData).getJSONObject("devices");
            SettingSection section = new SettingSection();
            section.put("image_path", obj.getString("image_path"));
            section.put("images", obj.getString("images"));
            arrayList.put("devices", section);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("APP_SETTINGS", "Exc: "+e.getMessage());
        }
        try {
            JSONObject obj = new JSONObject(jsonData).getJSONObject("gift_button");
            SettingSection section = new SettingSection();
            section.put("link", obj.getString("link"));
            section.put("time_from", obj.getLong("time_from"));
            section.put("time_to", obj.getLong("time_to"));
            arrayList.put("gift_button", section);
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("APP_SETTINGS", "Exc: "+e.getMessage());
        }
        mSettings = arrayList;
    }

    /**
     * A non-fatal error is only logged; a fatal one goes through setError and so moves the state
     * to ERROR.
     */
    private void onNataveError(boolean fatal, String text) {
        Log.e(fatal ? "NATIVE FATAL":"NATIVE ERROR", text);
        if(fatal){
            setError(text);
        }
    }

    /**
     * Re-posts to the main looper when called elsewhere; the channel lookup there can give null
     * for an unknown id, and observers receive that null.
     */
    private void onChangeActive(final int id, final int index){
        if(Looper.getMainLooper() != Looper.myLooper()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Data.this.onChangeActive(id, index);
                }
            });
            return;
        }

        Channel channel = channels.get(id);
        mObservable.notifyChangeActiveChannel(channel, index);
    }

    /**
     * The active list is read from native code when the main-thread dispatch runs, not when the
     * callback was first made.
     */
    private void onListCreated(final int position, final boolean fromCurrent) {
        if(Looper.getMainLooper() != Looper.myLooper()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onListCreated(position, fromCurrent);
                }
            });
            return;
        }
        mObservable.notifyListCreated(getActiveList(), position, fromCurrent);
    }

    public native int[] getActiveList();


    /**
     * The start notification is queued on the main looper before the native rebuild is submitted
     * to the pool. If the pool rejects the task, the list is not rebuilt although the start
     * notification has already been queued.
     */
    private void onNeedMakeList(final boolean resetScroll) {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyListCreatedStart(resetScroll);
                }
            });
            AppSingleton.addThread("makeList", ()-> makeList(resetScroll));
        }catch (RejectedExecutionException ignored){}
    }

    private native void makeList(boolean resetScroll);


    /**
     * Adds a channel only when its id is absent, so the first object stored for an id stays in
     * place.
     */
    private void onChangeChannel(Channel channel) {
        synchronized (channels) {
            Channel old = channels.get(channel.id);
            if(old == null){
                channels.put(channel.id, channel);
            }
        }
    }

    /**
     * An entry of 1 signals a genres update; any other value signals a tags update.
     */
    private void onUpdatedEntry(int position) {
        mObservable.notifyUpdatedEntry(position);
        if(position == 1) {
            mFiltersObservable.notifyGenresUpdated();
        }else{
            mFiltersObservable.notifyTagsUpdated();
        }
    }

    /**
     * Updates for ids not in the map are ignored.
     */
    private void onEpgUpdated(int channel_id){
        Channel channel = channels.get(channel_id);
        if(channel != null){
            channel.onEpgUpdate();
        }
    }

    public native boolean nativeToggleFavorite(int position);

    public native String getImagesUrl();

    public native void updateEntry(int from, int[] map, int[] mapIndex, int map_rev, int target);

    /**
     * Runs synchronously on the calling thread, since pool is false, with no callback; returns
     * whether init completed.
     */
    public boolean ReInit(String init){
        return ReInit(init, null, false);
    }

    /**
     * Blocking download; mUserPic changes only on a 200 response whose body decodes.
     */
    private void updateUserPic(){
        Request request = new Request.Builder().url("https://auth.tvportal.example/avatar/.png+?update").build();
        try {
            Response response = OK_HTTP_CLIENT.newCall(request).execute();
            try {
            if(response.code() == 200){
                InputStream inputStream = response.body().byteStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory treats any inSampleSize of 1 or less as 1, so the image is decoded
                // at full size.
                options.inSampleSize = 0;
                mUserPic = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                response.body().close();
            }
            } finally {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With pool true, a call from the main thread is moved to a pool thread and reported only
     * through initCallback.
     */
    public void ReInit(final String init, final InitCallback initCallback){
        ReInit(init, initCallback, true);
    }

    private String mInitKey;
    /**
     * Channels are cleared first. During an ongoing INIT, a call with the same key fails with
     * Error(""), while a different key replaces mInitKey and init restarts. Example: a running
     * init with "a" rejects "a" but proceeds with "b". A null key is passed to native code as "".
     * On success the pack name and language are stored and the state becomes COMPLETE; on failure
     * the callback gets the last stored error text.
     */
    private boolean ReInit(final String init, final InitCallback ini, boolean pool){
        if(pool && Looper.getMainLooper() == Looper.myLooper()){
            // The re-posted call runs on a pool thread, so the check above lets it through on the
            // second pass.
            AppSingleton.addThread("DataReinit", ()-> ReInit(init, ini));
            return false;
        }
        synchronized (channels){
            channels.clear();
        }
        if(getState() == STATE_INIT) {
            // an init already in progress is only restarted for a different key
            if(mInitKey != null || init == null){
                if(mInitKey != null) {
                    if (!mInitKey.equals(init)) {
                        mInitKey = init;
                    } else {
                        if (ini != null) {
                            ini.Error("");
                        }
                        return false;
                    }
                }else{
                    if (ini != null) {
                        ini.Error("");
                    }
                    return false;
                }
            } else{
               mInitKey = init;
            }
        }else {
            setState(Data.STATE_INIT);
            mInitKey = init;
        }
        // Progress starts at 0 of 3; getJSON advances it to 1, 2 and 3 as the matching requests
        // are made.
        mObservable.notifyInitProgress(0, 3);

        String key = init;
        if(key == null){
            key = "";
        }
        if(nativeInit(filesDir, key)) {

            AppPreferences settings = new AppPreferences(AppSingleton.getAppContext());
            settings.put("RecommendationPacket", getPackName());
            settings.put("RecommendationLang", AppSingleton.getLang());
            setState(STATE_COMPLETE);
            if(ini != null){
                ini.Ok();
            }
            return true;
        }else{
            if(ini != null){
                ini.Error(mErrorString);
            }
            return false;
        }

    }

    /**
     * Setting the same state does nothing. ERROR is announced and then reset to START, so a later
     * error is again a change that gets reported. COMPLETE also announces the active channel,
     * which arms the auto-off timer.
     */
    private void setState(int state){

        if(mState != state){
            mState = state;
            mObservable.notifyChangeState();
            if(mState == STATE_ERROR) {
                mState = STATE_START;
            }else if(mState == STATE_COMPLETE){
                try {
                    Channel ch = getActiveChannel();
                    if (ch != null) {
                        mObservable.notifyChangeActiveChannel(ch, getActivePosition());
                    }
                } catch (RejectedExecutionException ignored){}
            }
        }

    }

    /**
     * A negative native id means no active channel, which gives null.
     */
    public Channel getActiveChannel() {
        int id = getActiveChannelId();
        if(id < 0) return null;
        return getChannelById(id);
    }

    private native boolean nativeInit(String path, String key);

    public native boolean setActiveChannel(int channelId);

    public native void setChannelZoom(int id, int zoom);


    public interface DataInitObserver{
        void onChangeDataState(int state);
        void onInitProgress(int value, int max);
    }

    public interface DataChannelObserver{
        void onDataChannelChangeActive(Channel ch, int position);
    }

    /**
     * Default no-op methods let implementers override only the events they care about.
     */
    public interface DataFilterObserver{

        default void onDataTagsUpdated(){};
        default void onDataGenresUpdated(){};
        default void onDataSearchChaged(String str){};
    }

    /**
     * Receives every event from DataObservable; the method names match the notify methods.
     */
    public interface Observer{
        void onChangeDataState(int state);
        void onInitProgress(int progress, int max);
        void onSpriteEvent(int type);
        void onChannelListCreate(int[] list, int position, boolean showAtFirst);
        void onChannelActiveChange(Channel ch, int position);
        void onRemoveListPosition(int position);

        void onChannelBlocked(Channel ch, int position);

        void onCallOff();

        void onDataStop();

        void onUpdatedEntry(int from);

        void onListCreatedStart(boolean value);
    }

    /**
     * Reports the outcome of a ReInit call made with a callback.
     */
    public interface InitCallback{
        void Error(String error);
        void Ok();
    }

    /**
     * The register and unregister pairs below add and remove listeners on the matching observer
     * sets.
     */
    public void registerInitObserver(DataInitObserver stateObserver){
        mInitObservable.registerObserver(stateObserver);
    }

    public void unregisterInitObserver(DataInitObserver stateObserver){
        mInitObservable.unregisterObserver(stateObserver);
    }

    public void registerChannelObserver(DataChannelObserver channelObserver){
        mChannelObservable.registerObserver(channelObserver);
    }

    public void unregisterChannelObserver(DataChannelObserver channelObserver){
        mChannelObservable.unregisterObserver(channelObserver);
    }

    public void registerFilterObserver(DataFilterObserver filtersObserver){
        mFiltersObservable.registerObserver(filtersObserver);
    }

    public void unregisterFilterObserver(DataFilterObserver filtersObserver){
        mFiltersObservable.unregisterObserver(filtersObserver);
    }

    /**
     * Replays the current state at once and, only when COMPLETE, the active channel, which can be
     * null. android.database.Observable throws IllegalStateException for an observer that is
     * already registered; catching it makes a duplicate call a no-op with no replay.
     */
    public void registerObserver(Data.Observer observer){
        try {
            mObservable.registerObserver(observer);
            observer.onChangeDataState(mState);
            Channel ch = getActiveChannel();
            if (mState == STATE_COMPLETE) {
                observer.onChannelActiveChange(ch, getActivePosition());
            }
        }catch (IllegalStateException ignored){}
    }

    /**
     * Does nothing when no instance exists, so it is usable after clear.
     */
    public static void unregisterObserver(Data.Observer observer){
        if(mInstance != null) {
            mInstance.unregObserver(observer);
        }
    }

    /**
     * android.database.Observable throws IllegalStateException for an observer that is not
     * registered; the catch makes a repeated unregister harmless.
     */
    private void unregObserver(Data.Observer observer){
        try {
            mObservable.unregisterObserver(observer);
        }catch (IllegalStateException ignored){

        }
    }

}
