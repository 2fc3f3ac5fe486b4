/*
 * Keeps one process-wide authentication state: the account name, an auth key and whether the
 * server has confirmed it, plus the user's profile, avatar and login offers. init builds the
 * instance and registers it for network events. If the account SDK reports a login, init runs
 * updateKey, whose callbacks either re-initialise Data with the confirmed key or schedule retries
 * and logouts on the main thread. updateKey gets a profile and an app token from the SDK, posts
 * the token and the stored key to the auth server, and saves any new key before reporting success.
 * It then registers the push token. All plain HTTP goes through sendPost, which moves itself off
 * the main thread.
 */
package tv.zaltato.android.authtv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.classes.ZaltatoMeCallback;
import me.zaltato.android.classes.ZaltatoMeProfile;
import me.zaltato.android.classes.ZaltatoMeProfileCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.NetworkManager;
import tv.zaltato.android.fragments.auth.LoginOffers;
import tv.zaltato.android.utils.Votes;

/**
 * Network availability changes arrive through the Observer callbacks. The constructor registers
 * each instance, and clearAll unregisters the old one before init replaces it, so only the current
 * instance reacts.
 */
public class AuthTv implements NetworkManager.Observer{

    /**
     * onChangeNetwork removes every pending callback and message on this handler first, so an
     * error toast queued by an earlier change is dropped when a newer change arrives.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until init first runs, then replaced by each call to init, including the retries that
     * init schedules.
     */
    private static AuthTv mInstance;
    /**
     * Set only after the server accepts the key in updateKey; getKey hides mKey while this is
     * false. LogOut and the failed server-response paths clear it.
     */
    private boolean mKeyActual;
    /**
     * Loaded from the "authKey" preference, falling back to the device id, and replaced whenever
     * the server returns a different key.
     */
    private String mKey;
    /**
     * Raised when updateKey starts its network work and lowered when a token error or a server
     * result has been handled.
     */
    private boolean mUpdateProgress;

    /**
     * Updated from the boolean "zaltato" field of a successful address-check response; it stays
     * false until one arrives.
     */
    private boolean isZaltato = false;
    /**
     * An empty string means no account is chosen. Every SDK query here passes this name, and
     * setAccountName persists it so the constructor can restore it.
     */
    private String accountName = "";

    /**
     * Static so that it survives the new instances created by init. It counts consecutive
     * key-update failures: the first three each schedule a retry (counter 1, 2, 3), and the fourth
     * logs out and starts over. Any success resets it to 0.
     */
    private static int mErrorCounter = 0;


    /**
     * Read once from the "uid" preference at construction and sent as "google_client_id"; a
     * changed preference only takes effect after init builds a new instance.
     */
    public final String mUserId;

    /**
     * Written by the background avatar download; callers receive copies from getAvatar.
     */
    private Bitmap mAvatar;
    /**
     * Null whenever no offers need to be shown; rebuilt by each successful address check.
     */
    private LoginOffers mLoginOffers;

    public boolean isZaltato(){
        return isZaltato;
    }

    /**
     * Also saved to preferences, so the next instance starts with the same account; LogOut clears
     * it by passing "".
     */
    public void setAccountName(String name) {
        accountName = name;
        OttApplication.getInstance().getPreference().edit().putString("accountName", name).apply();
    }

    public String getAccountName(){
        return accountName;
    }

    private String mIpAddr;

    /**
     * Falls back to the bundled account drawable until an avatar has been downloaded.
     */
    public void setAvatar(ImageView imageView){
        if (mAvatar != null){
            imageView.setImageBitmap(Bitmap.createBitmap(mAvatar));
        } else {
            imageView.setImageResource(R.drawable.account_app);
        }
    }

    /**
     * Returns a mutable copy so callers can edit or recycle it without touching the cached avatar,
     * or null when there is none or it was recycled.
     */
    public Bitmap getAvatar(){
        if (mAvatar != null && !mAvatar.isRecycled()) return mAvatar.copy(mAvatar.getConfig(), true);
        return null;
    }

    private ZaltatoMeProfile mProfile;
    /**
     * Null until the profile request started by updateKey succeeds, and it may still be null when
     * updateKey reports success, because that request is not awaited.
     */
    public ZaltatoMeProfile getMeProfile(){
        return mProfile;
    }

    /**
     * Builds the avatar address from the SDK user id, adding "?reload=1" when clear is true. The
     * download must not run on the main thread, so from there it is handed to the application's
     * worker runner; either way the callback runs on the downloading thread.
     */
    public void updateAvatar(Context context, boolean clear, final UpdateAvatarCallback callback){
        final String urlStr = new StringBuilder().append("https://user.ottservice.example/avatar/").append(getMeUserId(context)).append(".png").append(clear ? "?reload=1" : "").toString();
        if (Looper.getMainLooper() == Looper.myLooper()){
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    updateAvatar(urlStr, callback);
                }
            });
        } else {
            updateAvatar(urlStr, callback);
        }
    }

    /**
     * A null result from BitmapFactory, meaning the data could not be decoded, is reported as
     * "load null". An IOException passes its message to onError, and mAvatar keeps its old value
     * in both cases.
     */
    private void updateAvatar(String urlStr, UpdateAvatarCallback callback){
        try {
            URL url = new URL(urlStr);
            // Tags this thread's socket traffic for TrafficStats accounting before the connection
            // opens.
            TrafficStats.setThreadStatsTag(0);
            InputStream is = url.openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap != null){
                mAvatar = Bitmap.createBitmap(bitmap);
                callback.onUpdate();
            } else {
                callback.onError("load null");
            }
        } catch (IOException e){
            callback.onError(e.getMessage());
        }
    }

    /**
     * Acts only when the network is available. A logged-in user gets a key refresh when the
     * address changes; without a login, Data is re-initialised with no key if it reports state 2.
     */
    @Override
    public void onChangeNetwork(final Context context, boolean mobile, boolean isAvailable, boolean changeIp) {
        mHandler.removeCallbacksAndMessages(null);
        if (isAvailable){
            if (isLogged(context)){
                final String ipAdd = NetworkManager.getInstance().getIpAddr();
                if (ipAdd != null && (mIpAddr == null || !mIpAddr.equals(ipAdd))){
                    updateKey(context, new UpdateKeyCallback() {
                        @Override
                        public void onSuccess() {
                            // The address is recorded only if it is still current when the refresh
                            // succeeds. If it changed during the request, the next event compares
                            // against the older value and refreshes again.
                            if (ipAdd.equals(NetworkManager.getInstance().getIpAddr())){
                                mIpAddr = ipAdd;
                            }
                            // Data gets the new key only if it exists and reports state 2; both
                            // result callbacks are empty.
                            if (Data.getInstance() != null && Data.getInstance().getState() == 2 && AuthTv.mInstance != null) Data.getInstance().ReInit(mInstance.getKey(), new Data.InitCallback() {
                                @Override
                                public void Ok() {
                                }
                                @Override
                                public void Error(String info) {
                                }
                            });
                        }

                        @Override
                        public void onError(final String msg) {
                            // The callback may run on a worker thread, so the toast is posted to
                            // the main thread, and it is shown only while the Activity is not
                            // finishing.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (context instanceof Activity && !((Activity)context).isFinishing()) Toast.makeText(context, "Key update Err: " + msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
            else {
                if (Data.getInstance() != null && Data.getInstance().getState() == 2) Data.getInstance().ReInit(null, null);
            }
        }
    }

    @Override
    public void onMobileRequestResult(boolean requested){

    }

    public static void clear() {


    }

    /**
     * Stops a replaced instance from reacting to later network changes alongside the new one.
     */
    private void clearAll() {
        if (NetworkManager.getInstance() != null) NetworkManager.getInstance().unregisterObserver(this);
    }

    /**
     * OttApplication and NetworkManager are created first because the preferences and the IP
     * address below are read from them. setKey runs before any updateKey call can post mKey.
     */
    private AuthTv(Context context){
        if (OttApplication.getInstance() == null) OttApplication.Init(context);
        if (NetworkManager.getInstance() == null) NetworkManager.init(context);
        accountName = OttApplication.getInstance().getPreference().getString("accountName", "");
        mIpAddr = NetworkManager.getInstance().getIpAddr();
        NetworkManager.getInstance().registerObserver(context, this);
        setKey(context);
        mUserId = OttApplication.getInstance().getPreference().getString("uid", null);
        // Votes is created for logged-in users only.
        if (isLogged(context)) Votes.getInstance();

    }

    /**
     * Delegates to the account SDK for the current account name, so it reflects both LogOut and
     * setAccountName.
     */
    public boolean isLogged(Context context){
        return ZaltatoMeSdk.getInstance(context).isLogged(accountName);
    }

    public String getMeUserId(Context context){
        return ZaltatoMeSdk.getInstance(context).getValueFromAccount(accountName, "userId");
    }

    /**
     * A null body makes sendPost issue a GET. The callbacks run on the request's worker thread,
     * not the main thread.
     */
    public void checkOffers(final AuthTVCallback callback){
        sendPost("https://auth.ottservice.example/me/check_addr", null, new PostCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONArray array = result.getJSONArray("offer_packs");
                    // If "offer_packs" is missing, the exception fires before isZaltato is updated,
                    // so the previous value is kept.
                    isZaltato = result.getBoolean("zaltato");
                    checkOffers(array);
                    callback.onSuccess();
                } catch (JSONException e){
                    callback.onError("GET OFFERS JSON Excp: " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
                // The tag is the anonymous callback's class name.
                Log.e(this.getClass().getName(), "ERR " + result);
            }
        });
    }

    /**
     * Offers are kept only when the first entry's "pack" differs from Data's current pack, or no
     * pack is known. For example, current "basic" with a first offer of "premium" builds a
     * LoginOffers holding every entry, while "basic" against "basic" or an empty array sets null.
     * Only the first entry is compared.
     */
    private void checkOffers(JSONArray array) throws JSONException {
        String packName = null;
        if (Data.getInstance() != null) packName = Data.getInstance().getPackName();
        if (array.length() > 0){
            if (packName == null || !packName.equals(array.getJSONObject(0).getString("pack"))){

                mLoginOffers = new LoginOffers();
                for (int i = 0; i < array.length(); ++i) {
                    mLoginOffers.addOffer(array.getJSONObject(i));
                }

            }
            else mLoginOffers = null;
        } else mLoginOffers = null;
    }

    public LoginOffers getOffers(){
        return mLoginOffers;
    }

    /**
     * On a first run with no saved key, the device id is posted as the key until the server
     * returns one.
     */
    private void setKey(Context context){
        mKey = OttApplication.getInstance().getPreference().getString("authKey", null);
        if (mKey == null) mKey = ZaltatoMeSdk.getDeviceId(context);
    }
    /**
     * The instance is built on the application context, but the caller's context is kept for
     * toasts and rescheduled calls. Logged-out users only get Data re-initialised with no key.
     */
    public static void init(final Context context) {
        if (mInstance != null) mInstance.clearAll();
        mInstance = new AuthTv(context.getApplicationContext());

        if (AuthTv.getInstance().isLogged(context)){
            mInstance.updateKey(context, new UpdateKeyCallback() {
                @Override
                public void onSuccess() {
                        mErrorCounter = 0;
                        if (Data.getInstance() != null && AuthTv.getInstance() != null) {

                            Data.getInstance().ReInit(AuthTv.getInstance().getKey(), new Data.InitCallback() {

                                @Override
                                public void Ok() {

                                }

                                @Override
                                public void Error(String info) {
                                    Log.e(this.getClass().getName(), "Init Err " + info);
                                }
                            });

                        } else if (AuthTv.getInstance() == null){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    init(context);
                                }
                            });

                        }

                }

                @Override
                public void onError(final String msg) {
                    Log.e(this.getClass().getName(), "Err key " + msg);
                    // This text must match updateKey's offline message exactly; the error is
                    // handed to Data, and no retry is scheduled.
                    if (msg.equals("Network not available!")){
                        if (Data.getInstance() != null) Data.getInstance().setError(msg);
                    }
                    else if (msg.equals("LOGOUT")){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                init(context);
                            }
                        });
                    }
                    else {
                        // With the counter at 3, the next failure logs out and re-runs init. Below
                        // 3, it counts up, shows a toast and retries after 15 seconds.
                        if (mErrorCounter == 3){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mInstance != null) mInstance.LogOut();
                                    init(context);
                                }
                            });
                        }
                        else {
                            ++mErrorCounter;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the "CrashStart" preference flag if it is still set.
                                    if (OttApplication.getInstance().getPreference().getBoolean("CrashStart", true)) OttApplication.getInstance().getPreference().edit().putBoolean("CrashStart", false).apply();
                                    // The toast appears only for a live Activity, and only when
                                    // this code is running on the main thread.
                                    if (context instanceof Activity && !((Activity)context).isFinishing() && Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(context, "Error keyUpdate: " + msg, Toast.LENGTH_LONG).show();
                                }
                            });
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Each retry builds a brand-new instance through init, which
                                    // unregisters the current one.
                                    init(context);
                                }
                            }, 15000);
                        }
                    }
                }
            });
        }
        else if (Data.getInstance() != null) Data.getInstance().ReInit(null, null);
    }

    public static AuthTv getInstance(){
        return mInstance;
    }

    /**
     * Callers get null until the server has confirmed the key; Data.ReInit then receives null, as
     * in the logged-out path.
     */
    public String getKey(){
        return mKeyActual ? mKey : null;
    }



    public String getUserName(Context context){
        return ZaltatoMeSdk.getInstance(context).getValueFromAccount(accountName, "userName");
    }

    /**
     * Clears the confirmed flag and the persisted account name, then resets Data with no key. Data
     * must exist, because it is not null-checked here.
     */
    public void LogOut(){
        mKeyActual = false;
        setAccountName("");
        Data.getInstance().ReInit(null, null);
    }

    private void showProgress(String message){
    }


    /**
     * The callback must be non-null, because the offline and token-error paths call it unchecked.
     * The profile and token requests start together, and only the token result drives the key
     * update.
     */
    public void updateKey(final Context context, final UpdateKeyCallback callback){
        if (!NetworkManager.getInstance().isAvailable()) callback.onError("Network not available!");
        else {
            mUpdateProgress = true;

            ZaltatoMeSdk.getInstance(context).getProfile(accountName, true, new ZaltatoMeProfileCallback() {
                @Override
                public void onSuccess(ZaltatoMeProfile zaltatoMeProfile) {
                    mProfile = zaltatoMeProfile;
                }

                @Override
                public void onError(String s) {

                }
            });

            ZaltatoMeSdk.getInstance(context).getToken(accountName, ZaltatoMeAccount.APP_OTT, new ZaltatoMeCallback() {
                @Override
                public void onCancel(String s) {

                }

                @Override
                public void onSuccess(String token) {
                    JSONObject post = new JSONObject();
                    try {
                        // Login is checked again once the token arrives, because the account may
                        // have been removed while the token request was running.
                        if (!isLogged(context)) callback.onError("LOGOUT");
                        else {
                            post.put("auth_token", token);
                            post.put("key", mKey);
                            post.put("google_client_id", mUserId);
                            post.put("version", 17092503);

                            // The debug preference "settings.debug.devauth" set to "yes" sends the
                            // request to the "dev" path instead of "me".
                            final boolean devAuth = (OttApplication.getInstance() != null && OttApplication.getInstance().getPreference().getString("settings.debug.devauth", "no").equals("yes"));

                            sendPost("https://auth.ottservice.example/" + (devAuth ? "dev" : "me") + "/app", post.toString(), new PostCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        // When "status" is false, the server's "error" text goes
                                        // to the callback. A missing field ends in the
                                        // JSONException branch instead.
                                        if (result.getBoolean("status")) {

                                            final String key = result.getJSONObject("result").getString("key");
                                            // The key is stored only when it differs, which avoids
                                            // a needless preference write.
                                            if (key != null && !mKey.equals(key)) {
                                                mKey = key;
                                                OttApplication.getInstance().getPreference().edit().putString("authKey", mKey).apply();
                                            }
                                        } else {
                                            mKeyActual = false;
                                            mUpdateProgress = false;
                                            if (callback != null) callback.onError(result.getString("error"));
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mKeyActual = false;
                                        mUpdateProgress = false;
                                        if (callback != null) callback.onError("UpdateKey Exception: " + e.getMessage());
                                        return;
                                    }

                                    // mKeyActual is set before onSuccess so that getKey inside the
                                    // callback already returns the key; push registration follows
                                    // afterwards.
                                    mKeyActual = true;
                                    mUpdateProgress = false;
                                    if (callback != null) callback.onSuccess();
                                    sendFirebaseId(context, mKey);
                                }

                                @Override
                                public void onError(String error) {
                                    mKeyActual = false;
                                    Log.e(this.getClass().getName(), "E " + error);
                                    mUpdateProgress = false;
                                    if (callback != null) callback.onError(error);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (context instanceof Activity && !((Activity)context).isFinishing()) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        mUpdateProgress = false;
                        if (callback != null) callback.onError("UpdateKey Exception: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(this.getClass().getName(), "Error get Token: " + error);
                    OttApplication.getInstance().setDensity(true, context.getResources());
                    mUpdateProgress = false;
                    callback.onError(error);
                }
            }, false);
        }
    }

    /**
     * Registers the push token once. The "FirebaseTokenSended" flag is set only when the server
     * answers status "ok", so until then every successful key update tries again, and nothing is
     * sent while the token is null.
     */
    private void sendFirebaseId(final Context context, final String key){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("FirebaseTokenSended", false)){
            if(FirebaseInstanceId.getInstance() != null) {
                final String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    Map<String, String> param = new HashMap<>();
                    param.put("key", key);
                    param.put("device_id", ZaltatoMeSdk.getDeviceId(context));
                    param.put("token", token);
                    JSONObject pp = new JSONObject(param);
                    RequestBody body = RequestBody.create(JSON, pp.toString());
                    Request request = new Request.Builder()
                            .url("https://user.ottservice.example/appRegID")
                            .post(body)
                            .addHeader("content-type", "application/json; charset=utf-8")
                            .build();
                    // enqueue runs the request on OkHttp's threads, so neither callback touches
                    // the main thread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("responseFId", "Excp: " + e.getMessage() + "\n" + call.request().body().toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // Unparseable JSON leaves the flag unset, so registration is
                                // retried after the next key update.
                                String status = new JSONObject(response.body().string()).getString("status");
                                if (status != null && status.equals("ok")) preferences.edit().putBoolean("FirebaseTokenSended", true).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }
            }

        }
    }


    /**
     * On the main thread the method re-enters itself from an AsyncTask, and the second pass takes
     * the blocking branch. A null body means a GET. Only HTTP 200 is parsed; any other code fails
     * as, for example, "Response code 401". Callbacks run on the worker thread.
     */
    private void sendPost(final String urlString, final String post, final PostCallback callback){
        // requests from the main thread are re-sent from a background task
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    sendPost(urlString, post, callback);
                    return null;
                }
            }.execute();
        } else {
            HttpsURLConnection conn = null;
            try {
                TrafficStats.setThreadStatsTag(0);
                URL url = new URL(urlString);
                conn = (HttpsURLConnection) url.openConnection();
                // A 3-second read timeout and a 5-second connect timeout; a timeout arrives as an
                // IOException and is reported with the "Exception: " prefix.
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(5000);

                if (post != null){
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setFixedLengthStreamingMode(post.length());
                    conn.setRequestProperty("Content-Language", "en-US");
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(post);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {


                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sbuilder = new StringBuilder();
                    String line;
                    // Lines are joined with "\n" and parsed as one JSONObject, so a body that is a
                    // top-level array fails with JSONException.
                    while ((line = br.readLine()) != null) {
                        sbuilder.append(line).append("\n");
                    }
                    br.close();
                    conn.disconnect();
                    JSONObject result = new JSONObject(sbuilder.toString());

                    callback.onSuccess(result);

                }
                else {
                    callback.onError("Response code " + responseCode);
                }
                conn.disconnect();
            } catch (IOException|JSONException e) {
                e.printStackTrace();
                callback.onError("Exception: " + e.getMessage());
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * sendPost reports a request's outcome through one of these, on the thread that ran the
     * request.
     */
    private interface PostCallback{

        void onSuccess(JSONObject result);
        void onError(String error);

    }

    /**
     * Used by checkOffers; onSuccess follows the update of the offers and the isZaltato flag.
     */
    public interface AuthTVCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Error strings include "Network not available!", "LOGOUT", the server's "error" text and
     * exception messages, and init handles each of these differently.
     */
    public interface UpdateKeyCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Both methods run on the thread that downloaded the avatar, so UI work must be posted to the
     * main thread.
     */
    public interface UpdateAvatarCallback {
        void onUpdate();

        void onError(String error);
    }
}
