/*
 * Runs a background login as a chain of JSON POST calls and reports the outcome as one Result.
 * loadInBackground picks a login method from the auth type in the options bundle. logIn logs off
 * and logs in, and may register the user on error 1102. sendAuthKey then loads or creates an RSA
 * pair, trades an auth token for a cabinet session, reads session info, builds the account and
 * result bundle, and registers the public key. After each post the chain checks for a null return
 * and the stop flag, post keeps per-URL cookies in mCookies, and progress texts reach a
 * soft-referenced listener on the main thread.
 */
package me.zaltato.android.activity;

import android.accounts.Account;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.classes.ZaltatoMePostBuilder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;

class ZaltatoMeAuthLoader extends AsyncTaskLoader<ZaltatoMeAuthLoader.Result> {
    /**
     * Two hosts: URL_ME serves login, registration, token and session calls; URL_CABINET takes the
     * token login and the public key registration.
     */
    private static final String URL_CABINET = "https://api-cabinet.example";
    private static final String URL_ME = "https://api.example";
    /**
     * Soft reference, so a discarded listener can be collected; onProgress then drops the message.
     */
    private SoftReference<ProgressListener> progressListener;
    /**
     * Maps each URL to one "name=value" cookie, sent back as the Cookie header on later posts to
     * that same URL.
     */
    private HashMap<String, String> mCookies;
    private final Bundle options;
    /**
     * One Result shared by every step; each step overwrites its fields and loadInBackground
     * returns it.
     */
    private final Result mResult;
    /**
     * Set by cancel and reset; each step checks it after a post and stops the chain when it is
     * true.
     */
    private boolean stop;

    /**
     * Loading starts from the constructor through forceLoad. The result begins with status false,
     * so it reports failure unless a later step sets it to true.
     */
    ZaltatoMeAuthLoader(Context context, ProgressListener progressListener, Bundle bundle) {
        super(context);
        this.mCookies = new HashMap<>();
        this.mResult = new Result();
        this.progressListener = new SoftReference<>(progressListener);
        this.options = bundle;
        this.mResult.message = " -> OK";
        this.forceLoad();
    }

    /**
     * Replaces the listener, for example after the activity holding the old one is recreated.
     */
    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = new SoftReference<>(progressListener);
    }

    protected void onReset() {
        this.stop = true;
        super.onReset();
    }

    protected boolean onCancelLoad() {
        this.stop = true;
        return super.onCancelLoad();
    }

    /**
     * Clears stop so a forced reload after a cancel runs the whole chain again.
     */
    protected void onForceLoad() {
        super.onForceLoad();
        this.stop = false;
    }

    /**
     * Off the main thread it re-posts itself to the main looper, so onProgress only calls the
     * listener on the main thread.
     */
    private void onProgress(final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    ZaltatoMeAuthLoader.this.onProgress(message);
                }
            });
        } else {
            ProgressListener _progressListener = this.progressListener.get();
            if (_progressListener != null) {
                _progressListener.onMessage(message);
            }
        }

    }

    public Result loadInBackground() {
        long startTime = System.currentTimeMillis();

        try {
            // An auth type outside GOOGLE to IP makes no call, so the result keeps status false
            // and the message " -> OK"; getInt returns 0 when the key is absent.
            switch (options.getInt(ZaltatoMeAccount.KEY_AUTH_TYPE)) {
                case ZaltatoMeAccount.GOOGLE:
                    logIn("loginByGoogleToken", new String[]{options.getString(ZaltatoMeAccount.SOCIAL_AUTH_TOKEN)}, "registerByAuthorizedGoogleAccount");
                    break;
                case ZaltatoMeAccount.FACEBOOK:
                    logIn("loginByFacebookToken", new String[]{options.getString(ZaltatoMeAccount.SOCIAL_AUTH_TOKEN)}, "registerByAuthorizedFacebookAccount");
                    break;
                case ZaltatoMeAccount.ZALTATO:
                    logIn("loginByCredentials", new String[]{options.getString(ZaltatoMeAccount.ZALTATO_USER_NAME), options.getString(ZaltatoMeAccount.ZALTATO_PASSWORD)}, "");
                    break;
                case ZaltatoMeAccount.VK:
                    logIn("loginByVkToken", new String[]{options.getString(ZaltatoMeAccount.SOCIAL_AUTH_TOKEN), options.getString(ZaltatoMeAccount.SOCIAL_USER_ID)}, "registerByAuthorizedVkAccount");
                    break;
                case ZaltatoMeAccount.IP:
                    logIn("loginByAuthorizedIp", new String[]{}, "registerByAuthorizedVkAccount");
                    break;
            }
        } catch (JSONException e) {
            // Only JSONException, such as a malformed or too short response array, is caught here;
            // it becomes a failure with code 0.
            e.printStackTrace();
            mResult.status = false;
            mResult.message = "JSONException: " + e.getMessage();
            mResult.code = 0;
        }

        // keep the progress screen visible for at least one second
        long elapsed = System.currentTimeMillis() - startTime;
        // Example: if the chain took 300 ms, this sleeps 700 ms; after one second or more it
        // returns at once.
        if (elapsed < 1000L) {
            SystemClock.sleep(1000L - elapsed);
        }

        return mResult;
    }

    /**
     * Logs off and logs in within one batch, then either continues to sendAuthKey or records why
     * login failed; registrationMethod is used only after error 1102 with KEY_AUTO_AUTH set.
     */
    private void logIn(String accessMethod, String[] params, String registrationMethod) throws JSONException {
        onProgress(getContext().getString(R.string.me_login));
        String result = post(new ZaltatoMePostBuilder()
                .addCall("loginService", "logoff", null)
                .addCall("loginService", accessMethod, params)
                .build(), URL_ME);

        // A null result means post has already put its failure into mResult.
        if (result != null && !stop) {
            // The batch holds logoff and then the login call, so index 1 is the login's result.
            JSONObject loginResult = (new JSONArray(result)).getJSONObject(1);
            if (loginResult.getBoolean("status")) {
                sendAuthKey();
            } else {
                JSONObject loginError = loginResult.getJSONObject("result");
                // 1102 is treated as user not found and 1004 gets the invalid password message;
                // any other code goes through setError.
                if (loginError.getInt("code") == 1102) {
                    // With KEY_AUTO_AUTH the user is registered and, on success, authenticated;
                    // without it the 1102 failure is returned as it is.
                    if (options.getBoolean(ZaltatoMeAccount.KEY_AUTO_AUTH)) {
                        onProgress(getContext().getString(R.string.me_create));
                        //User not found, create
                        String creationResult = post(new ZaltatoMePostBuilder()
                                .addCall("registrationService", registrationMethod, null)
                                .build(), URL_ME);

                        if (creationResult == null || stop) {
                            logOut();
                            return;
                        }

                        // The registration event is sent as soon as the call returns, before its
                        // status is checked.
                        AppSingleton.sendEvent("registration", "user", "new_f");
                        // The registration batch has a single call, so its result is at index 0.
                        JSONObject creationErr = (new JSONArray(creationResult)).getJSONObject(0);
                        if (creationErr.getBoolean("status")) {
                            sendAuthKey();
                        } else {
                            setError(creationErr.getJSONObject("result"));
                        }
                    } else {
                        this.mResult.status = false;
                        this.mResult.code = 1102;
                        this.mResult.message = getContext().getString(R.string.me_user_not_found);
                    }
                } else if (loginError.getInt("code") == 1004) {
                    this.mResult.status = false;
                    this.mResult.code = 1004;
                    this.mResult.message = getContext().getString(R.string.me_login_passwor_invalid);
                } else {
                    setError(loginError);
                }
            }
        } else {
            logOut();
        }

    }

    /**
     * Runs the steps that follow a login: load or create the RSA pair, get an auth token for
     * APP_CABINET from URL_ME, log into URL_CABINET with it, read session info from URL_ME, fill
     * the result and register the public key on URL_CABINET. A failure at any step stops the chain
     * with the error in mResult.
     */
    private void sendAuthKey() throws JSONException {
        // auth
        KeyPair keyPair = LoadDefaultKeyPair();
        // Without a key pair the login fails with code 0; the key loaders leave their reason in
        // the message.
        if (keyPair == null) {
            this.mResult.status = false;
            this.mResult.code = 0;
            return;
        }
        onProgress(getContext().getString(R.string.me_login_zaltato));
        String getTokenResult = post(new ZaltatoMePostBuilder()
                .addCall("authTokenService", "getAuthTokenForApplication", new String[]{ZaltatoMeAccount.APP_CABINET})
                .build(), URL_ME);

        if (getTokenResult != null && !stop) {
            JSONObject authResult = (new JSONArray(getTokenResult)).getJSONObject(0);
            if (authResult.getBoolean("status")) {
                // The token string from URL_ME is what carries the login over to URL_CABINET,
                // whose cookies are kept apart.
                getTokenResult = post(new ZaltatoMePostBuilder()
                        .addCall("loginService", "loginByAuthToken", new String[]{authResult.getString("result")})
                        .build(), URL_CABINET);
                if (getTokenResult == null || stop) {
                    logOut();
                    return;
                }

                JSONObject getTokObj = (new JSONArray(getTokenResult)).getJSONObject(0);
                if (getTokObj.getBoolean("status")) {
                    onProgress(getContext().getString(R.string.me_get_info));
                    // get session info
                    getTokenResult = post(new ZaltatoMePostBuilder()
                            .addCall("informationService", "getSessionInfo", null)
                            .build(), URL_ME);

                    if (getTokenResult == null || stop) {
                        logOut();
                        return;
                    }

                    JSONObject sessInfo = (new JSONArray(getTokenResult)).getJSONObject(0);
                    if (sessInfo.getBoolean("status")) {
                        onProgress(getContext().getString(R.string.me_create_system));
                        // create account
                        this.mResult.message = sessInfo.toString();
                        JSONObject user = sessInfo.getJSONObject("result").getJSONObject("user");
                        String userId = user.getString("user_id");
                        this.mResult.bundle = new Bundle();
                        this.mResult.bundle.putString(ZaltatoMeAccount.KEY_USER_ID, userId);
                        this.mResult.bundle.putString(ZaltatoMeAccount.KEY_USER_NAME, user.getString("user_name"));
                        // The private key goes into the result bundle as Base64 of its PKCS#8
                        // bytes.
                        this.mResult.bundle.putString(ZaltatoMeAccount.KEY_PRIVATE, Base64.encodeToString(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()).getEncoded(), Base64.DEFAULT));

                        Set<Map.Entry<String, String>> cookies = mCookies.entrySet();

                        ArrayList<String> cookieStrings = new ArrayList<>();
                        for (Map.Entry<String, String> entry : cookies) {
                            // Each cookie becomes "<url>;<name=value>" and the entries are joined
                            // with ",", so two hosts give "u1;a=1,u2;b=2".
                            cookieStrings.add(entry.getKey() + ";" + entry.getValue());
                        }

                        this.mResult.bundle.putString(ZaltatoMeAccount.KEY_COOKIES, TextUtils.join(",",cookieStrings));

                        String user_name = user.getString("user_name");
                        // getString throws when the field is missing rather than returning null,
                        // so this check in practice replaces an empty name.
                        if (user_name == null || user_name.equals("")) {
                            user_name = "Unknown Name";
                        }

                        // The account name has the form "user (id)", which the account picker
                        // splits into two lines.
                        this.mResult.account = new ZaltatoMeAccount(
                                user_name + " (" + userId + ")");


                        // check double account
                        for (Account myAuthAccount : ZaltatoMeSdk.getInstance(getContext()).getAccounts()) {
                            // An account with the same KEY_USER_ID already exists, so the result
                            // succeeds at once, without registering the public key again.
                            if (userId != null && userId.equals(ZaltatoMeSdk.getInstance(getContext()).getValueFromAccount(myAuthAccount.name, ZaltatoMeAccount.KEY_USER_ID))) {
                                this.mResult.status = true;
                                return;
                            }
                        }

                        // save key
                        onProgress(getContext().getString(R.string.me_save_key));
                        // Base64.DEFAULT wraps lines and ends with a newline, so the PEM footer
                        // starts on its own line.
                        String pu = "-----BEGIN PUBLIC KEY-----\n" + new String(
                                Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT))
                                + "-----END PUBLIC KEY-----\n";

                        // User agent text: the package name, a slash and the device model.
                        String ua = getContext().getPackageName() + "/" + Build.MODEL;

                        // registerPublicKey takes the device id, the PEM public key and the user
                        // agent, in that order.
                        getTokenResult = post(new ZaltatoMePostBuilder()
                                .addCall("myProfileManager", "registerPublicKey", new String[]{
                                        ZaltatoMeSdk.getDeviceId(getContext()),
                                        pu,
                                        ua,
                                })
                                .build(), URL_CABINET);

                        if (getTokenResult == null || stop) {
                            logOut();
                            return;
                        }

                        JSONObject registerKeyResult = (new JSONArray(getTokenResult)).getJSONObject(0);
                        // For a user not yet on the device, only this step sets status true.
                        if (registerKeyResult.getBoolean("status")) {
                            this.mResult.status = true;
                        } else {
                            setError(registerKeyResult.getJSONObject("result"));
                        }
                    } else {
                        setError(sessInfo.getJSONObject("result"));
                    }
                } else {
                    setError(getTokObj.getJSONObject("result"));
                }
            } else {
                JSONObject authKey = authResult.getJSONObject("result");
                setError(authKey);
            }
        } else {
            logOut();
        }
    }

    /**
     * The pair is kept in the "zaltatoMe" preferences under "keys", as JSON {pu, pr}. If that JSON
     * cannot be parsed, a new pair is created and stored. A stored key that fails to decode
     * returns null without regenerating.
     */
    private KeyPair LoadDefaultKeyPair() {
        SharedPreferences prefs = getContext().getSharedPreferences("zaltatoMe", Context.MODE_PRIVATE);
        String keys = prefs.getString("keys", null);
        if (keys != null) {
            try {
                JSONObject keysObj = new JSONObject(keys);
                byte[] pu = Base64.decode(keysObj.getString("pu"), Base64.DEFAULT);
                byte[] pr = Base64.decode(keysObj.getString("pr"), Base64.DEFAULT);

                KeyFactory keyFactory;
                try {
                    keyFactory = KeyFactory.getInstance("RSA");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    this.mResult.message = "Can't create key: NoSuchAlgorithm";
                    return null;
                }

                PublicKey publicKey;
                PrivateKey privateKey;

                try {
                    publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pu));
                    privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pr));
                } catch (InvalidKeySpecException e) {
                    this.mResult.message = "Can't create key: InvalidKeySpec";
                    e.printStackTrace();
                    return null;
                }

                return new KeyPair(publicKey, privateKey);
            } catch (JSONException e) {
                // A missing pu or pr field also throws JSONException and leads to a new pair,
                // which overwrites the stored one.
                return CreateDefaultKeyPair();
            }
        } else {
            return CreateDefaultKeyPair();
        }
    }

    /**
     * Makes a 1024-bit RSA pair and stores both halves Base64 encoded, the public key as X.509 and
     * the private key as PKCS#8, in the same JSON form LoadDefaultKeyPair reads.
     */
    private KeyPair CreateDefaultKeyPair() {
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.mResult.message = "Can't create key: NoSuchAlgorithm";
            return null;
        }
        keyGen.initialize(1024);
        KeyPair keyPair = keyGen.generateKeyPair();
        JSONObject keys = new JSONObject();
        try {
            keys.put("pu", Base64.encodeToString(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()).getEncoded(), Base64.DEFAULT));
            keys.put("pr", Base64.encodeToString(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()).getEncoded(), Base64.DEFAULT));

            SharedPreferences prefs = getContext().getSharedPreferences("zaltatoMe", Context.MODE_PRIVATE);
            // apply writes asynchronously, and the pair is returned at once.
            prefs.edit().putString("keys", keys.toString()).apply();

        } catch (JSONException e) {
            // If the JSON cannot be built, the pair is still returned but not stored, so the next
            // load creates another.
            Log.e(this.getClass().getName(), "JSON DefKeys: " + e.getMessage());
            e.printStackTrace();
        }
        return keyPair;
    }


    /**
     * Turns a server error object into the result, with the code from "code" (0 if absent) and the
     * message as "type: message". Example: code 1004, type "A" and message "bad" give code 1004
     * and "A: bad"; with no type the prefix is dropped.
     */
    private void setError(JSONObject result) {
        this.mResult.status = false;
        try {
            this.mResult.code = result.getInt("code");
        } catch (JSONException e) {
            this.mResult.code = 0;
        }
        try {
            this.mResult.message = result.getString("type") + ": ";
        } catch (JSONException e) {
            this.mResult.message = "";
        }

        try {
            this.mResult.message = this.mResult.message + result.getString("message");
        } catch (JSONException e) {
            this.mResult.message = this.mResult.message + "Err get message (" + e.getMessage() + ")";
        }
    }

    private void logOut() {
    }

    /**
     * Posts one JSON batch and returns the envelope's "result" as a string, which callers parse as
     * a JSON array. On an IO or JSON error, or an envelope with status false, it records the
     * reason in mResult, sets code 0 and status false, and returns null.
     */
    private String post(String json, String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

        String cookies = mCookies.get(url);
        if (cookies != null) {
            builder.addHeader("Cookie", cookies);
        }

        // A new client is built for every call; cookies live only in mCookies, not in the client.
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        OkHttpClient okClient = okClientBuilder.build();

        try {
            Response response = okClient.newCall(builder.build()).execute();
            List<String> mCookieStrings = response.headers().values("Set-Cookie");
            if (mCookieStrings.size() > 0) {
                for (String cookieString : mCookieStrings) {
                    // Only the part before the first ";" is kept, and with several Set-Cookie
                    // headers the last one replaces the others.
                    mCookies.put(url, cookieString.split(";")[0]);
                }
            }

            JSONObject r = new JSONObject(response.body().string());
            if (r.getBoolean("status")) {
                return r.getString("result");
            } else {
                // An envelope with status false is kept whole as the message.
                this.mResult.message = r.toString();
            }
        } catch (IOException e) {
            this.mResult.message = "IOError: " + e.getMessage();
        } catch (JSONException e) {
            this.mResult.message = "JSONError: " + e.getMessage();
        }

        this.mResult.code = 0;
        this.mResult.status = false;
        return null;

    }

    /**
     * Outcome of the chain. account and bundle are set only once session info has been read; code
     * holds the server or local error code, 0 when none is known.
     */
    public class Result {
        public ZaltatoMeAccount account;
        public Bundle bundle;
        public boolean status;
        public String message;
        int code;
    }

    /**
     * Receives progress texts on the main thread.
     */
    interface ProgressListener {
        void onMessage(String message);
    }
}
