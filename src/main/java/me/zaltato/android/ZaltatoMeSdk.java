/*
 * Wraps the Android AccountManager for accounts of type "me.zaltato.android" and exposes login,
 * logout, token, profile and cabinet calls. A process-wide singleton keeps the application context
 * and the AccountManager. The static LogIn* methods build an options Bundle and hand it to
 * addAccount. Most network methods move themselves to a fresh Thread when called on the main
 * looper. They then run a one-shot ZaltatoMeNetwork request for the matching Account and device
 * id, and report through callbacks. Per-account values such as "Avatar_url" and "cookies" live in
 * the account's user data, so getAccounts and getCookieCabinet read them without network access.
 */
package me.zaltato.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.UUID;

import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.activity.Cabinet;
import me.zaltato.android.activity.LoginActivity;
import me.zaltato.android.activity.MeWaitActivity;
import me.zaltato.android.activity.SelectAccount;
import me.zaltato.android.activity.WaitActivityAbstract;
import me.zaltato.android.classes.ZaltatoMeCallback;
import me.zaltato.android.classes.ZaltatoMeCallback2;
import me.zaltato.android.classes.ZaltatoMeCallbackSimple;
import me.zaltato.android.classes.ZaltatoMeMethod;
import me.zaltato.android.classes.ZaltatoMeNetResult;
import me.zaltato.android.classes.ZaltatoMeProfile;
import me.zaltato.android.classes.ZaltatoMeProfileCallback;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.utils.UiSelector;

/**
 * Класс для получения токена и работы с аккаунтами
 */
@Keep
public class ZaltatoMeSdk {
    /**
     * Taken from the application context, so it outlives any single Activity passed to the static
     * login helpers.
     */
    private final AccountManager mAccountManager;
    /**
     * The referent can be cleared under memory pressure. In that case mContext.get() returns null,
     * and every getDeviceId(mContext.get()) call below falls back to a fresh random id that is not
     * stored.
     */
    private final SoftReference<Context> mContext;
    /**
     * Shared by getInstance and the static LogIn* helpers; whichever runs first creates it, and
     * later calls reuse it whatever context they pass.
     */
    private static ZaltatoMeSdk mInstance;

    /**
     * Intent extra key used by selectAccount and showCabinet to preselect a login in the launched
     * screen.
     */
    public static final String ACCOUNT_NAME = "account_name";

    /**
     * Both the stored context and the AccountManager come from getApplicationContext(), even when
     * an Activity is passed in.
     */
    private ZaltatoMeSdk(Context context) {
        mContext = new SoftReference<>(context.getApplicationContext());
        mAccountManager = AccountManager.get(context.getApplicationContext());
    }

    /**
     * The context argument is only used on the first call; later calls return the existing
     * instance unchanged.
     */
    public static ZaltatoMeSdk getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * True only while an account of this SDK's type with exactly this name is registered on the
     * device.
     */
    public boolean isLogged(String login) {
        return getAccount(login) != null;
    }

    /**
     * Linear scan with a case-sensitive, exact name match; returns the first match or null. A null
     * login matches nothing, because equals(null) is false.
     */
    private Account getAccount(String login) {
        for (Account account : mAccountManager.getAccountsByType("me.zaltato.android")) {
            if (account.name.equals(login))
                return account;
        }
        return null;
    }

    /**
     * Возвращает аккаунты
     *
     * @return Массив аккаунтов
     */
    public ZaltatoMeAccount[] getAccounts() {
        // Reads the account list once. The avatar lookup below calls getAccount again for each
        // entry, so 3 accounts cost 4 getAccountsByType calls.
        Account[] accounts = mAccountManager.getAccountsByType("me.zaltato.android");
        ZaltatoMeAccount[] zaltatoMeAccounts = new ZaltatoMeAccount[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            zaltatoMeAccounts[i] = new ZaltatoMeAccount(accounts[i].name);
            // Filled from the cached "Avatar_url" user data that getProfile and uploadAvatar
            // write; it stays null until one of them has stored a value.
            zaltatoMeAccounts[i].avatar_url = getValueFromAccount(zaltatoMeAccounts[i].name, "Avatar_url");
        }
        return zaltatoMeAccounts;
    }

    /**
     * Returns null both when the account is missing and when the key was never set, so callers
     * cannot tell these cases apart.
     */
    public String getValueFromAccount(String login, String key) {
        Account account = getAccount(login);
        return account != null ? mAccountManager.getUserData(account, key) : null;
    }

    /**
     * Returns false without writing anything when no account has this login; otherwise it stores
     * the value and returns true.
     */
    public boolean setValueToAccount(String login, String key, String value) {
        Account account = getAccount(login);
        if (account != null) {
            mAccountManager.setUserData(account, key, value);
            return true;
        }
        else return false;
    }


    /**
     * Вход через Google
     *  @param activity       Активность - родитель
     * @param waitActivity   класс - наследник WaitActivityAbstract
     * @param tokenFromGoogle Токен от Google
     * @param callback       Коллбэк с результатом
     * @param autoAuth       Флаг автоматического входа
     */
    public static void LogInGoogle(final Activity activity, Class<?> waitActivity, String tokenFromGoogle, ZaltatoMeCallback callback, boolean autoAuth) {
        // Creates the singleton from the Activity if needed; the constructor narrows it to the
        // application context before storing it.
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(activity);
        }
        mInstance.byGoogle(activity, waitActivity, tokenFromGoogle, callback, autoAuth);
    }

    /**
     * Вход через Facebook
     *  @param activity       Активность - родитель
     * @param waitActivity   класс - наследник WaitActivityAbstract
     * @param tokenFromFacebook Токен от Facebook
     * @param callback       Коллбэк с результатом
     * @param autoAuth       Флаг автоматического входа
     */
    public static void LogInFacebook(final Activity activity, Class<?> waitActivity, String tokenFromFacebook, ZaltatoMeCallback callback, boolean autoAuth) {
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(activity);
        }
        mInstance.byFacebook(activity, waitActivity, tokenFromFacebook, callback, autoAuth);
    }

    /**
     * Вход через VK
     * @param activity       Активность - родитель
     * @param waitActivity   класс - наследник WaitActivityAbstract
     * @param tokenFromVk    Токен от VK
     * @param userId         Идентификатор пользователя VK
     * @param callback       Коллбэк с результатом
     * @param autoAuth       Флаг автоматического входа
     */
    public static void LogInVk(final Activity activity, Class<?> waitActivity, String tokenFromVk, String userId, ZaltatoMeCallback callback, boolean autoAuth) {
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(activity);
        }
        // Unlike the by* helpers, this path uses the key constants from ZaltatoMeAccount instead
        // of the literal "authType"/"autoAuth"/"authToken" keys. It also adds the social user id
        // and does no superclass check on waitActivity.
        Bundle intentOptions = new Bundle();
        intentOptions.putInt(ZaltatoMeAccount.KEY_AUTH_TYPE, ZaltatoMeAccount.VK);
        intentOptions.putBoolean(ZaltatoMeAccount.KEY_AUTO_AUTH, autoAuth);
        intentOptions.putString(ZaltatoMeAccount.SOCIAL_AUTH_TOKEN, tokenFromVk);
        intentOptions.putString(ZaltatoMeAccount.SOCIAL_USER_ID, userId);
        // The wait screen Intent travels inside the options Bundle under
        // AccountManager.KEY_INTENT, next to the login data.
        intentOptions.putParcelable(AccountManager.KEY_INTENT, new Intent(activity, waitActivity));
        mInstance.LogIn(activity, intentOptions, callback);
    }

    /**
     * Вход c помощью логина и пароля
     *
     * @param activity       Активность - родитель
     * @param waitActivity          Класс активности - ожидание (может быть null)
     * @param userName       Пользователь
     * @param password       Пароль
     * @param callback       Коллбэк результата
     */
    public static void LogInZaltato(final Activity activity, Class<?> waitActivity, String userName, String password, ZaltatoMeCallback callback) {
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(activity);
        }
        mInstance.byZaltato(activity, waitActivity, userName, password, callback);
    }

    /**
     * Вход по Ip
     *
     * @param activity       Активность - родитель
     * @param waitActivity   Активность - ожидание
     * @param callback       коллбэк с результатом
     */
    public static void LogInIp(final Activity activity, Class<?> waitActivity, ZaltatoMeCallback callback) {
        if (mInstance == null) {
            mInstance = new ZaltatoMeSdk(activity);
        }
        mInstance.byIp(activity, waitActivity, callback);
    }

    private void byGoogle(final Activity activity, Class<?> waitActivity, String tokenFromGoogle, ZaltatoMeCallback callback, boolean autoAuth) {
        // Only a direct subclass passes, because getSuperclass() returns the immediate parent; a
        // class two levels below WaitActivityAbstract is rejected with this RuntimeException.
        if (!waitActivity.getSuperclass().equals(WaitActivityAbstract.class))
            throw new RuntimeException("class must be extends classWaitActivityAbstract");

        Bundle intentOptions = new Bundle();
        // Numeric auth types in this file: 1 here, 2 in byFacebook, 3 in byZaltato and 5 in byIp.
        // LogInVk instead uses the ZaltatoMeAccount.VK constant.
        intentOptions.putInt("authType", 1);
        intentOptions.putBoolean("autoAuth", autoAuth);
        intentOptions.putString("authToken", tokenFromGoogle);

        Intent intent = new Intent(activity, waitActivity);
        // Only this path asks for the wait screen to open without a transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intentOptions.putParcelable(AccountManager.KEY_INTENT, intent);
        LogIn(activity, intentOptions, callback);
    }

    private void byFacebook(final Activity activity, Class<?> waitActivity, String tokenFromFacebook, ZaltatoMeCallback callback, boolean autoAuth) {
        if (!waitActivity.getSuperclass().equals(WaitActivityAbstract.class))
            throw new RuntimeException("class must be extends classWaitActivityAbstract");

        Bundle intentOptions = new Bundle();
        intentOptions.putInt("authType", 2);
        intentOptions.putBoolean("autoAuth", autoAuth);
        intentOptions.putString("authToken", tokenFromFacebook);
        Intent intent = new Intent(activity, waitActivity);
        intentOptions.putParcelable(AccountManager.KEY_INTENT, intent);
        LogIn(activity, intentOptions, callback);
    }

    private void byZaltato(final Activity activity, Class<?> waitActivity, String userName, String password, ZaltatoMeCallback callback) {
        // Unlike the other by* methods, a null class is accepted here and replaced by
        // MeWaitActivity on the next lines.
        if (waitActivity != null && !waitActivity.getSuperclass().equals(WaitActivityAbstract.class))
            throw new RuntimeException("class must be extends classWaitActivityAbstract");
        Bundle intentOptions = new Bundle();
        intentOptions.putInt("authType", 3);
        intentOptions.putBoolean("autoAuth", false);
        intentOptions.putString("userName", userName);
        intentOptions.putString("password", password);
        // The user name and password ride in the options Bundle, alongside autoAuth fixed to
        // false.
        Intent i = new Intent(activity, waitActivity == null ? MeWaitActivity.class : waitActivity);
        intentOptions.putParcelable(AccountManager.KEY_INTENT, i);
        LogIn(activity, intentOptions, callback);
    }

    /**
     * No token or credentials are added; only the auth type 5 and autoAuth=false go with the wait
     * screen Intent.
     */
    private void byIp(final Activity activity, Class<?> waitActivity, ZaltatoMeCallback callback) {
        if (!waitActivity.getSuperclass().equals(WaitActivityAbstract.class))
            throw new RuntimeException("class must be extends classWaitActivityAbstract");
        Bundle intentOptions = new Bundle();
        intentOptions.putInt("authType", 5);
        intentOptions.putBoolean("autoAuth", false);
        Intent i = new Intent(activity, waitActivity);
        intentOptions.putParcelable(AccountManager.KEY_INTENT, i);
        LogIn(activity, intentOptions, callback);
    }


    /**
     * Starts the account manager's add-account flow for type "me.zaltato.android" with the prepared
     * options. An empty string is passed as the auth token type.
     */
    private void LogIn(final Activity activity, Bundle intentOptions, final ZaltatoMeCallback callback)
    {
        // The Activity is passed to addAccount, so the account manager can start any Intent the
        // authenticator returns. The null Handler at the end means the callback below runs on the
        // main thread.
        AccountManager.get(activity).addAccount(
                "me.zaltato.android", "", null, intentOptions, activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult() throws the three exceptions handled below when the flow
                            // is cancelled, the transport fails or the authenticator fails.
                            Bundle bnd = future.getResult();
                            // A result that carries KEY_ERROR_MESSAGE counts as a failure even
                            // though no exception was thrown.
                            String eMsg=bnd.getString(AccountManager.KEY_ERROR_MESSAGE,null);
                            if(eMsg!=null){
                                callback.onError(eMsg);
                                return;
                            }
                            // On success the callback gets the new account name, or an empty
                            // string if the result has no KEY_ACCOUNT_NAME.
                            callback.onSuccess(bnd.getString(AccountManager.KEY_ACCOUNT_NAME, ""));
                        } catch (OperationCanceledException e) {
                            // Cancellation is reported as onCancel with a null argument, separate
                            // from onError.
                            callback.onCancel(null);
                            e.printStackTrace();
                        } catch (IOException e) {
                            callback.onError("IOException: "+e.getMessage());
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            callback.onError("AuthenticatorException onLogIn: "+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        if (context == null) {
            // With no context, a new id is made on each call and not stored. The top 16 bits are
            // forced on, so the hex text is always 16 digits starting with "ffff". For example,
            // low bits 0x0123456789abcdef become "ffff456789abcdef".
            return Long.toHexString(0xFFFF000000000000L | UUID.randomUUID().getLeastSignificantBits());
        }
        else {
            SharedPreferences sp = context.getSharedPreferences("ZaltatoMe", Context.MODE_PRIVATE);
            // Once stored under "DevId" in the "ZaltatoMe" preferences, the same id is returned on
            // every later call.
            String deviceId = sp.getString("DevId", null);
            if (deviceId == null) {
                // Same construction as the no-context branch, but saved with apply(), which writes
                // to disk asynchronously while later reads in this process already see the value.
                deviceId = Long.toHexString(0xFFFF000000000000L | UUID.randomUUID().getLeastSignificantBits());
                sp.edit().putString("DevId", deviceId).apply();
            }
            return deviceId;
        }
    }

    /**
     * Выход
     *
     * @param activity Активность
     * @param callback Коллбэк при успешном или неуспешном выходе
     * @param login    Логин, по которому выполнять выход
     */
    public void LogOut(final Activity activity, final int delay, final String login, final ZaltatoMeCallback callback) {
        // On the main looper, it re-invokes itself on a new Thread and returns at once. From there
        // on, callbacks run on that worker thread.
        if(Looper.getMainLooper()==Looper.myLooper())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogOut(activity, delay, login, callback);
                }
            }).start();
            return;
        }
        // A missing account is reported before the delay is spent.
        Account account = getAccount(login);
        if(account==null){
            callback.onError("Account is null");
            return;
        }
        // The delay is in milliseconds. After it, success is reported with no AccountManager call,
        // so the account stays registered; removeAccount is the method that deletes it.
        SystemClock.sleep(delay);
        callback.onSuccess(null);
    }

    public void removeAccount(final Activity activity, final int delay, final String login, final ZaltatoMeCallback callback) {
        // Same main-thread hop as LogOut, so the sleep and the removal request never block the UI
        // thread.
        if(Looper.getMainLooper()==Looper.myLooper())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    removeAccount(activity, delay, login, callback);
                }
            }).start();
            return;
        }
        Account account = getAccount(login);
        if(account==null){
            callback.onError("Account is null");
            return;
        }
        // The wait of delay milliseconds happens before the removal request is issued.
        SystemClock.sleep(delay);
        // API 22 and later use the Bundle-returning removeAccount that accepts an Activity. Older
        // releases only have the Boolean-returning form in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mAccountManager.removeAccount(account, activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle bnd = future.getResult();
                        // A false KEY_BOOLEAN_RESULT is reported with the whole Bundle printed as
                        // the error text.
                        if (bnd.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(bnd.toString());
                        }
                    } catch (OperationCanceledException e) {
                        callback.onCancel(null);
                        e.printStackTrace();
                    } catch (IOException e) {
                        callback.onError("IOException " + e.getMessage());
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        callback.onError("AuthenticatorException onLogOut >5 " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, null);
        } else {
            // This pre-API-22 form takes no Activity, so the activity argument is unused on these
            // devices.
            mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        // A null or false result counts as declined; only Boolean.TRUE reports
                        // success.
                        if (Boolean.TRUE.equals(future.getResult()))
                            callback.onSuccess(null);
                        else
                            callback.onError("Account removal declined");
                    } catch (OperationCanceledException e) {
                        callback.onCancel(null);
                        e.printStackTrace();
                    } catch (IOException e) {
                        callback.onError("IOException " + e.getMessage());
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        callback.onError("AuthenticatorException onLogOut <5" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, null);
        }
    }

    /**
     * Получение токена для сервиса (блокирующий вызов, только не в главном потоке)
     *
     * @param login     -   Логин
     * @param serviceId -   Сервис
     * @param debug     -   Режим дебага
     * @return Токен или null при ошибке
     */
    public String getTokenBlocking(String login, String serviceId, boolean debug) {
        // Throws instead of hopping threads, because the caller waits for the returned value.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("getTokenBlocking ONLY non Main Thread");
        // getAccount may return null here; that value is handed to ZaltatoMeNetwork unchanged. Any
        // failed status turns into a plain null return, and the error text is dropped.
        ZaltatoMeNetResult res = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).getToken(serviceId, debug);
        if (res.getStatus()) return res.getResult();
        else return null;
    }

    /**
     * Получение токена для сервиса
     *
     * @param login     -   Логин
     * @param serviceId -   Сервис
     * @param debug     -   Режим дебага
     * @param callback  -   Коллбэк <code>onSuccess</code> - при успешно выданном токене
     *                  <code>onError</code> - при невыданном
     */
    public void getToken(final String login, final String serviceId, final ZaltatoMeCallback callback, final boolean debug) {
        // Called from the main thread, it reruns itself on a new Thread; the account lookup, the
        // request and both callbacks then happen off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getToken(login, serviceId, callback, debug);
                }
            }).start();
            return;
        }
        Account account = getAccount(login);
        if (account == null) {
            callback.onError("Not found account " + login);
            return;
        }
        ZaltatoMeNetResult res = new ZaltatoMeNetwork(account, mAccountManager, getDeviceId(mContext.get())).getToken(serviceId, debug);
        // Logs at error level so the line shows up under default log filters. When debug is on and
        // the request fails, the result is logged twice.
        if (debug) Log.e(this.getClass().getName(), "Res  " + res);
        if (res.getStatus()) callback.onSuccess(res.getResult());
        else {
            // Failures are always logged, whether or not debug is on.
            Log.e(this.getClass().getName(), "Res  " + res);
            callback.onError(res.getError());
        }
    }

    /**
     * Получить профиль пользователя
     *
     * @param login    Логин аккаунта
     * @param callback Коллбэк с результатом запроса
     */
    public void getProfile(String login, ZaltatoMeProfileCallback callback) {
        getProfile(login, false, callback);
    }

    /**
     * Same as the three-argument form but waits ms milliseconds before the request; avatar data is
     * always requested.
     */
    public void getProfile(String login, ZaltatoMeProfileCallback callback, long ms) {
        getProfile(login, false, callback, ms);
    }

    public void getIpInfo(final ZaltatoMeCallback2 callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getIpInfo(callback);
                }
            }).start();
            return;
        }
        ZaltatoMeNetResult result = new ZaltatoMeNetwork(null, mAccountManager, getDeviceId(mContext.get())).getIpInfo();
        if (result.getStatus()) {
            // A literal "null" body is treated as no data and reported as an error with code 0,
            // before any JSON parsing is tried.
            if (result.getResult().equals("null")) {
                callback.onError("IpInfo is null");
                callback.onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError("IpInfo is null", result.getResult(), 0));
                return;
            }
            try {
                // Success requires "enter_enabled" to be true. A missing key or non-JSON text
                // throws and ends in the catch below, which reports the network code instead of 0.
                if (new JSONObject(result.getResult()).getBoolean("enter_enabled"))
                    callback.onSuccess(result.getResult());
                else {
                    callback.onError("Ip Enter Disabled");
                    callback.onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError("Ip Enter Disabled", result.getResult(), 0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Each failure path calls both onError overloads, so a ZaltatoMeCallback2 sees two
                // onError calls for one failed request.
                callback.onError("JSON Exception on parse ip enter: " + e.getMessage() + "\n" + result.getResult());
                callback.onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError("JSON Exception on ip enter: " + e.getMessage() + "\n" + result.getResult()
                        , result.getResult(), result.getCode()));
            }
        } else {
            // The network failure goes out in text form and in structured form, with the error,
            // the raw body and the status code.
            callback.onError(result.getError());
            callback.onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError(result.getError(), result.getResult(), result.getCode()));
        }
    }


    public void sendPasswordRestoring(final String mail, final ZaltatoMeCallback2 callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendPasswordRestoring(mail, callback);
                }
            }).start();
            return;
        }
        // No account is involved; only the device id goes with the request.
        ZaltatoMeNetResult result = new ZaltatoMeNetwork(null, mAccountManager, getDeviceId(mContext.get())).sendPasswordRestoring(mail);
        if (result.getStatus()) {
            callback.onSuccess(result.getResult());
        } else {
            callback.onError(result.getError());
            callback.onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError(result.getError(), result.getResult(), result.getCode()));
        }
    }

    /**
     * Получить профиль пользователя
     *
     * @param login         Логин аккаунта
     * @param withoutAvatar Без аватара
     * @param callback      Коллбэк с результатом запроса
     */
    public void getProfile(final String login, final boolean withoutAvatar, final ZaltatoMeProfileCallback callback) {
        getProfile(login, withoutAvatar, callback, 0);
    }

    public void getProfile(final String login, final boolean withoutAvatar, final ZaltatoMeProfileCallback callback, long ms) {
        // Checked before the thread hop, so a missing account is reported at once on the calling
        // thread, possibly the main thread.
        if (login == null || getAccount(login) == null) {
            callback.onError("Set exist account");
            return;
        }
        // The hop passes ms along, so the sleep happens on the worker thread, not on the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getProfile(login, withoutAvatar, callback, ms);
                }
            }).start();
            return;
        }
        // A zero or negative ms skips the wait; the three-argument overload passes 0.
        if (ms > 0) SystemClock.sleep(ms);
        ZaltatoMeNetResult r = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).getProfile();
        if (r.getStatus()) {
            try {
                ZaltatoMeProfile profile = new ZaltatoMeProfile(r.getResult(), withoutAvatar);
                // The avatar URL from the profile is cached in the account's "Avatar_url" user
                // data only when it differs from the stored one, which lets getAccounts show it
                // offline.
                String exist = getValueFromAccount(login, "Avatar_url");
                if (exist == null || !exist.equals(profile.avatar_url))
                    setValueToAccount(login, "Avatar_url", profile.avatar_url);
                callback.onSuccess(profile);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError("JSON Exception on parse profile: " + e.getMessage() + "\n" + r.getResult());
            }
        } else
            callback.onError(r.getError());

    }

    /**
     * Изменить имя
     *
     * @param login         Логин аккаунта
     * @param callback      Коллбек с результатом
     * @param newName       Новое имя
     */
    public void changeMyName(final String login, final String newName, final ZaltatoMeCallback callback) {
        // Runs off the main thread like the other network calls. There is no account existence
        // check, so a missing login reaches ZaltatoMeNetwork as a null Account.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    changeMyName(login, newName, callback);
                }
            }).start();
            return;
        }
        // Success carries no payload; the callback gets null.
        ZaltatoMeNetResult r = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).changeMyName(newName);
        if (r.getStatus())
            callback.onSuccess(null);
        else
            callback.onError(r.getError());
    }

    public void sendEmailConfirmationRequest(final String login, final String mail, final ZaltatoMeCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendEmailConfirmationRequest(login, mail, callback);
                }
            }).start();
            return;
        }
        // Same shape as changeMyName: the result body is dropped on success, and only the error
        // text is passed on failure.
        ZaltatoMeNetResult r = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).sendEmailConfirmationRequest(mail);
        if (r.getStatus())
            callback.onSuccess(null);
        else
            callback.onError(r.getError());
    }

    /**
     * Загрузка аватара
     *
     * @param login    Логин аккаунта
     * @param avatar   Аватар (File)
     * @param callback Коллбек с результатом
     */
    public void uploadAvatar(final String login, final File avatar, final ZaltatoMeCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAvatar(login, avatar, callback);
                }
            }).start();
            return;
        }
        // The request result is the server's answer for the upload. It is turned into a full URL
        // only when the status is true.
        ZaltatoMeNetResult r = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).uploadAvatar(avatar);
        if (r.getStatus()) {
            // Updates the cached "Avatar_url" right away, so getAccounts shows the new picture
            // without a fresh getProfile.
            setValueToAccount(login, "Avatar_url", ZaltatoMeProfile.makeAvatarUrl(r.getResult()));
            callback.onSuccess(null);
        }
        else
            callback.onError(r.getError());
    }

    /**
     * Получение кук сервиса cabinet
     *
     * @param login      Логин аккаунта
     */
    public String getCookieCabinet (String login) {
        // The stored value is a comma-separated list of "address;cookie" entries, read from this
        // account's user data.
        String cookies = getValueFromAccount(login, "cookies");
        if (cookies != null) {
            for(String coockie : cookies.split(",")) {
                // Only the part after the first ";" is returned. For example, an entry "<cabinet
                // address>;a=1;b=2" yields "a=1", and entries without ";" are skipped.
                String[] pair = coockie.split(";");
                // Compares against the fixed cabinet API address exactly; the first matching entry
                // wins. The method returns null when nothing matches or no cookies are stored.
                if (pair.length > 1 && pair[0].equals("https://api-cabinet.zaltato.me"))
                    return pair[1];
            }
        }
        return null;
    }

    /**
     * Отправка метода на cabinet
     *
     * @param login      Логин аккаунта
     * @param className  Сервис
     * @param methodName Метод
     * @param args       Параметры метода
     * @param callback   Коллбек с результатом
     */
    public void cabinetMethod(final String login, final String className, final String methodName, final Object[] args, final ZaltatoMeCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cabinetMethod(login, className, methodName, args, callback);
                }
            }).start();
            return;
        }
        // On success the callback gets result.toString(), the whole result object as text, and not
        // result.getResult(). cabinetTvMethod differs in this.
        ZaltatoMeNetResult result = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).cabinetMethod(className, methodName, args);
        if (result.getStatus())
            callback.onSuccess(result.toString());
        else {
            callback.onError(result.toString());
            // Callers implementing ZaltatoMeCallback2 also get the structured error with its code
            // and raw body.
            if (callback instanceof ZaltatoMeCallback2) {
                ((ZaltatoMeCallback2) callback).onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError(result.getError(), result.getResult(), result.getCode()));
            }
        }
    }

    /**
     * Delegates with debug set to false.
     */
    public void cabinetTvMethod(final String login, final String className, final String methodName, final Object[] args, final ZaltatoMeCallback callback) {
        cabinetTvMethod(login, className, methodName, args, callback, false);
    }

    public void cabinetTvMethod(final String login, final String className, final String methodName, final Object[] args, final ZaltatoMeCallback callback, boolean debug) {
        // The account is checked on the calling thread before any thread hop, so this error can
        // arrive on the main thread.
        if(login == null || getAccount(login) == null) {
            callback.onError("Account is null");
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cabinetTvMethod(login, className, methodName, args, callback, debug);
                }
            }).start();
            return;
        }
        ZaltatoMeNetResult result = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).cabinetTvMethod(className, methodName, args, debug);
        // Debug output goes out at error level under the fixed tag "ZaltatoMeDebug".
        if (debug) Log.e("ZaltatoMeDebug", "RESULT: " + result.toString());
        // Success passes only the result body; failure passes the whole result text and, for
        // ZaltatoMeCallback2, the structured error as well.
        if (result.getStatus())
            callback.onSuccess(result.getResult());
        else {
            callback.onError(result.toString());
            if (callback instanceof ZaltatoMeCallback2) {
                ((ZaltatoMeCallback2) callback).onError(new ZaltatoMeCallback2.ZaltatoMeCallbackError(result.getError(), result.getResult(), result.getCode()));
            }
        }
    }

    /**
     * Отправка списка методов на cabinet
     *
     * @param login       Логин аккаунта
     * @param zaltatoMeMethods Массив методов
     * @param callback Коллбек с результатом
     */
    public void cabinetMethods(final String login, final ZaltatoMeMethod[] zaltatoMeMethods, final ZaltatoMeCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cabinetMethods(login, zaltatoMeMethods, callback);
                }
            }).start();
            return;
        }
        // Like cabinetMethod, but failures only reach the plain onError(String); no structured
        // error is sent even to a ZaltatoMeCallback2.
        ZaltatoMeNetResult result = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).cabinetMethods(zaltatoMeMethods);
        if (result.getStatus())
            callback.onSuccess(result.toString());
        else
            callback.onError(result.toString());
    }

    /**
     * Delegates with debug set to false.
     */
    public void cabinetTvMethods(String login, final ZaltatoMeMethod[] zaltatoMeMethods, final ZaltatoMeCallbackSimple callback) {
        cabinetTvMethods(login, zaltatoMeMethods, callback, false);
    }

    public void cabinetTvMethods(final String login, final ZaltatoMeMethod[] zaltatoMeMethods, final ZaltatoMeCallbackSimple callback, final boolean debug) {
        // Runs before the thread hop, so the first trace shows the original caller. When called on
        // the main thread with debug on, the worker repeats this log once more.
        if (debug) Log.e(this.getClass().getName(), UiSelector.getStackTrace());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cabinetTvMethods(login, zaltatoMeMethods, callback, debug);
                }
            }).start();
            return;
        }
        // The network layer returns one result per method, or null for the whole batch.
        ZaltatoMeNetResult[] res = new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).cabinetTvMethods(zaltatoMeMethods, debug);
        if(debug) Log.e(this.getClass().getName(), "RESULT " +(res !=null ? res : "null"));
        // Only a null array is an error. An empty array still reaches onSuccess, with an empty
        // String[], an empty result array and the text "[]".
        if(res != null) {
            String[] re = new String[res.length];
            for( int i =0 ;i < res.length; i++){
                if(debug && res[i] != null) Log.e(this.getClass().getName(), "result "+i+" -> "+res[i].getStatus() +"\nCode: "+ res[i].getCode() + "\nError: "+res[i].getError());
                // A null entry in the batch stays null in the string array instead of being
                // skipped, so indexes keep lining up with zaltatoMeMethods.
                re[i] = res[i] == null ? null : res[i].getResult();
            }
            // The callback receives three onSuccess calls in this order: the String[] of bodies,
            // the raw ZaltatoMeNetResult[] and the Arrays.toString text of the bodies.
            callback.onSuccess(re);
            callback.onSuccess(res);
            callback.onSuccess(Arrays.toString(re));
        }
        else callback.onError("emptyRes");
    }



    /**
     * Sends a batch of methods and waits for the answers (blocking, only off the main thread):
     * kind 1 to the ZaltatoMe API, 2 to the cabinet, 3 to the TV cabinet. The K3 requests
     * (rpc.ApiRequest) go through here. Null when the answer could not be read.
     */
    public ZaltatoMeNetResult[] methodsBlocking(String login, int kind, ZaltatoMeMethod[] methods) {
        // Throws on the main thread instead of hopping, since the caller blocks on the return
        // value.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new RuntimeException("methodsBlocking ONLY non Main Thread");
        // Any kind other than 1 or 2 selects URL_CABINET_TV; for example, 0 or 7 behave like 3.
        return new ZaltatoMeNetwork(getAccount(login), mAccountManager, getDeviceId(mContext.get())).tryMethods(methods,
                kind == 1 ? ZaltatoMeNetwork.URL_ME : kind == 2 ? ZaltatoMeNetwork.URL_CABINET : ZaltatoMeNetwork.URL_CABINET_TV);
    }

    /**************************************************************************************
     * UI                                                                                 *
     **************************************************************************************/


    /**
     * Выбор аккаунта (открывается только если есть аккаунты)
     *
     * @param act      Активность
     * @param code     requestCode
     * @param selected Логин аккаунта (передается в ZaltatoMeSdk.ACCOUNT_NAME)
     */
    public void selectAccount(@NonNull Activity act, final int code, String selected) {
        // With no registered accounts nothing is launched, so the calling Activity gets no
        // onActivityResult for this request code.
        if(getAccounts().length > 0) {
            Intent i = new Intent(act, SelectAccount.class);
            if (selected != null) {
                i.putExtra(ACCOUNT_NAME, selected);
            }
            act.startActivityForResult(i, code);
        }
    }

    /**
     * Показать экран логина
     *
     * @param act  Активность
     * @param code requestCode
     */
    public void showLogin(@NonNull Activity act, final int code) {
        Intent i = new Intent(act, LoginActivity.class);
        act.startActivityForResult(i, code);
    }

    /**
     * Показать "Кабинет"
     *
     * @param act      Активность
     * @param code     requestCode
     * @param selected Аккаунт, который надо подставить
     */
    public void showCabinet(@NonNull Activity act, final int code, String selected) {
        // With at least one account the cabinet opens directly. The optional preselected login
        // goes in the ACCOUNT_NAME extra.
        if(getAccounts().length > 0) {
            Intent i = new Intent(act, Cabinet.class);
            if (selected != null) {
                i.putExtra(ACCOUNT_NAME, selected);
            }
            act.startActivityForResult(i, code);
        }
        else {
            // With no accounts the request goes to selectAccount, which launches only if an
            // account exists by then.
            selectAccount(act, code, selected);
        }
    }

    /**
     * Выбор аккаунта
     *
     * @param act      Активность
     * @param code     requestCode
     */
    public void selectAccount(@NonNull Activity act, final int code) {
        selectAccount(act, code, null);
    }

    /**
     * Проверка имени аккаунта
     *
     * @param name      Проверяемое имя аккаунта
     */
    public boolean checkAccountName (@Nullable String name) {
        // A null name yields false, because getAccount compares each account name with
        // equals(null).
        return getAccount(name) != null;
    }
}
