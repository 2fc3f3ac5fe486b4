/*
 * Keeps the signed-in account, the app state and the setup wizard step in one singleton, and
 * bridges Android's AccountManager with the API request layer. Account selection runs
 * selectAccountInternal, which resolves profile, key and token step by step; on success
 * selectAccount hands the key to native code, ChildLock and ProgressProvider and moves to WAIT.
 * Every state change goes through setState, which cancels the previous state coroutine so only the
 * newest transition runs. Channel loads from Playlist decide between READY and WIZARD, and the
 * activity lifecycle callbacks track which StateListener activity receives state changes.
 */
package tv.zaltato.android.internal

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import appcore.AccountRemovedCallback
import appcore.AppConfig
import appcore.AppState
import appcore.FavoriteTarget
import appcore.ProgressProvider
import appcore.SettingsObserver
import appcore.StateListener
import rpc.ApiRequest
import account.ZaltatoAccount
import player.ChildLock

object Auth : Application.ActivityLifecycleCallbacks, Playlist.PlaylistListener {
    /**
     * A step of -1 with no data means there is no wizard to show; onChannelsChanged only considers
     * the wizard when the step is 0 or more.
     */
    data class Wizard(val step: Int = -1, val data: WizardStep? = null)
    data class IpEnter(val ip: String, val name: String?, val avatar: String)

    sealed class WizardStep {
        data class WizardStep1(
            val json: JSONObject,
            val cta: String,
            val promo: BtnText,
            val refusing: BtnText,
            var activeRequest: String?,
            val cards: Array<Card>
        ) : WizardStep() {
            data class BtnText(val default: String, val selected: String)
            data class Card(val img: String, val video: String, val learn: String, val cta: String, val front: String,
                            val code: String, val url: String)
        }
    }

    external fun nativeUpdateKey(id: String)

    val deviceId : String
    val accountManager : AccountManager

    /**
     * Reads the per-install device id from the private "ZaltatoMe" preferences and generates it
     * only when absent, so the id stays the same across launches.
     */
    init {
        val prefs = App.getAppContext().getSharedPreferences("ZaltatoMe", Context.MODE_PRIVATE)
        var id = prefs.getString("DevId", null)
        if (id == null) {
            // Random device id with the upper 16 bits set, stored once per install
            id = java.lang.Long.toHexString(UUID.randomUUID().leastSignificantBits or 0xffff000000000000uL.toLong())
            prefs.edit().putString("DevId", id).apply()
        }
        deviceId = id
        accountManager = AccountManager.get(App.getAppContext())
    }

    /**
     * Set in onActivityStarted and cleared in onActivityStopped; null while no StateListener
     * activity is in front, in which case messages and busy checks are skipped.
     */
    var currentActivity: StateListener? = null
    private var stateJob: Job? = null

    var wizardState = Wizard()
    /**
     * Written only by selectAccountInternal together with wizardState, so it keeps the step found
     * at account selection even after setWizard replaces wizardState.
     */
    var cachedWizardState = Wizard()
        private set

    /**
     * When true, a StateListener activity that starts is immediately told the current state.
     */
    var activityReady = false

    var authState: AppState = AppState.INIT

    /**
     * Filled by reportInitError and reset to empty on any state change other than to INIT_ERROR.
     */
    var errorMessage: String = ""
        private set

    init {
        Playlist.registerObserver(this)
        App.getPreference().registerOnSharedPreferenceChangeListener(SettingsObserver)
    }

    fun setWizard(step: Int = -1) {
        wizardState = Wizard(step)
        setState(AppState.WIZARD)
    }

    /**
     * Asking for the state that authState already holds does nothing. Cancelling stateJob first
     * means that if setState(WAIT) is followed by setState(READY) before the first job finishes,
     * the WAIT transition is abandoned.
     */
    fun setState(state: AppState) {
        if (authState != state) {
            if (state != AppState.INIT_ERROR) {
                errorMessage = ""
            }

            stateJob?.cancel()
            stateJob = CoroutineScope(Dispatchers.Main).launch {
                tv.zaltato.android.internal.state(state)
            }
        }
    }

    /**
     * Any exception from AccountManager is swallowed, so callers get no sign that the value was
     * not stored.
     */
    fun setUserData(account: ZaltatoAccount?, key: String?, value: String) {
        try {
            accountManager.setUserData(account, key, value)
        } catch (ignore: Exception) {
        }

    }

    /**
     * count is the retry number; once it exceeds 3 the activity is shown a message and false is
     * returned with no network call. A null account, or any exception during the IO work, also
     * yields false.
     */
    suspend fun updateKey(callback: ZaltatoAccount?, count: Int): Boolean {
        if (count > 3) {
          currentActivity?.showMessage("UpdateKey counts is $count}")
            return false
        }

        try {
            return withContext(Dispatchers.IO) {
                callback?.let { tv.zaltato.android.internal.updateKey(it, count) } ?: false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val text = "Exception update Key ${e.javaClass.simpleName}: ${e.message}"
            currentActivity?.showMessage(text)
            Log.e("AUTH", text)
        }

        return false
    }

    /**
     * Runs only while not READY. WIZARD is chosen only if an account is selected, does not skip
     * the wizard, has a step of 0 or more, an activity is present and not busy, and the packet is
     * not "all". Step 6 always shows; other steps are suppressed within 3600000 ms of the last
     * show, e.g. 1800000 ms later gives READY.
     */
    override fun onChannelsChanged() {
        if (authState != AppState.READY) {
            setState(
                if (currentAccount != null && !currentAccount!!.skipWizard && wizardState.step >= 0 &&
                    currentActivity?.isBusy() == false && Playlist.packet != "all") {
                    if (wizardState.step != 6) {
                        val reShow = System.currentTimeMillis() - AppConfig.preferences.getLong("last_wizard_show", 0) < 3600000

                        if (reShow) AppState.READY else AppState.WIZARD
                    } else {
                        AppState.WIZARD
                    }
                } else {
                    AppState.READY
                })
        }
    }

    /**
     * A null account does nothing; the profile change runs on the main dispatcher.
     */
    fun refreshAccount(account : ZaltatoAccount?) {
        CoroutineScope(Dispatchers.Main).launch { 
            account?.let { ChangeProfileCoroutine(it).run() }
        }
    }

    /**
     * Of the playlist events, Auth reacts only to channel changes; these overrides are left empty.
     */
    override fun onFilterChanged() {
    }

    override fun onListRebuilt() {

    }

    override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {

    }

    override fun onActiveChanged() {

    }

    override fun onError(message: String) {

    }

    /**
     * A null account or any exception gives false, which selectAccountInternal treats as an
     * invalid key and clears it.
     */
    suspend fun checkKey(account: ZaltatoAccount?): Boolean {
        try {
            return withContext(Dispatchers.IO) {
                account?.let { checkKeyCoroutine(it) } ?: false
            }
        } catch (e: Exception) {
            Log.e("CheckKey", "${e.javaClass.simpleName}: ${e.message}")
        }

        return false
    }

    /**
     * Below API 22 removal is asynchronous and the callback arrives through a Handler on the
     * calling thread's Looper; otherwise the account is removed at once and the callback gets the
     * remaining accounts synchronously.
     */
    fun removeAccount(account: ZaltatoAccount, callback: (Array<ZaltatoAccount>?) -> Unit) {
        if (Build.VERSION.SDK_INT < 22) {
            accountManager.removeAccount(account, AccountRemovedCallback(callback), Handler())
        } else {
            accountManager.removeAccountExplicitly(account)
            callback(getAccounts())
        }
    }

    /**
     * Builds the array directly, so it is empty rather than null when no accounts of this type
     * exist.
     */
    fun getAccounts(): Array<ZaltatoAccount>? {
        val acc = accountManager.getAccountsByType("me.zaltato.android")
        return Array(acc.size) { ZaltatoAccount(acc[it].name) }
    }

    /**
     * Returns the first item's value on success; a failed response, an empty item list or any
     * exception gives null.
     */
    fun getProfileName(): String? {
        return try {
            val request = ApiRequest(2, currentAccount)
            request.call("userInfo", "getMyProfile", null)
            val data = request.execute()
            if (data.success) {
                data.items[0].value
            } else null
        } catch (ignore: java.lang.Exception) {
            null
        }
    }

    fun createRequest(): ApiRequest = ApiRequest(2, currentAccount)

    fun createSecondaryRequest(): ApiRequest = ApiRequest(3, currentAccount)

    /**
     * Returns def both when the key has no value and when AccountManager throws.
     */
    fun getUserData(account: ZaltatoAccount, key: String, def: String = ""): String {
        return try {
            accountManager.getUserData(account, key)
                ?: def
        } catch (ignore: java.lang.Exception) {
            def
        }
    }

    /**
     * WizardIdCoroutine fills iptv, which only step 6 uses to build a full wizard; e.g. step 3
     * gives Wizard(3) without data and -2 gives Wizard().
     */
    suspend fun getWizardStep(account: ZaltatoAccount): Wizard {
        val iptv = Ref.ObjectRef<JSONObject?>()
        val step = withContext(Dispatchers.IO) {
            WizardIdCoroutine(account, iptv).run()
        }

        return if (step != 6) {
           if (step >= 0) Wizard(step) else Wizard() 
        } else {
            withContext(Dispatchers.IO) {
                WizardStepCoroutine(iptv).run()
            }
        }
    }

    /**
     * The message is stored before setState so the INIT_ERROR transition keeps it; if already in
     * INIT_ERROR the text changes but no new transition starts.
     */
    fun reportInitError(message: String) {
        errorMessage = message
        setState(AppState.INIT_ERROR)
    }


    var currentAccount: ZaltatoAccount? = null

    /**
     * The stored name is overwritten with an empty string rather than removed, and the matching
     * account loses its key, profile and token before the playlist and ChildLock key are cleared.
     */
    fun logout() {
        val accountName = AppConfig.preferences.getString("accountName", null)
        if (accountName != null) {
            val account = Auth.getAccounts()?.firstOrNull {
                it.name == accountName
            }

            account?.let {
                it.key = ""
                it.profileId = ""
                it.token = ""
            }
        }

        AppConfig.preferences.edit().putString("accountName", "").apply()
        Playlist.clear()
        ChildLock.key = null
        setState(AppState.LOGOUT)
    }

    /**
     * The progress callback is called first with the login string, then account creation runs on
     * IO with the same scope and mode.
     */
    suspend fun login(mode: Int, params: HashMap<String, String>, account2: CoroutineScope,
                      callback: (CoroutineScope, Int) -> Unit): ZaltatoAccount? {
        callback(account2, R.string.login_state_login_zaltato)
        return withContext(Dispatchers.IO) {
            MakeAccountCoroutine(params, callback, account2, mode).run()
        }
    }

    fun beginWaiting() {
        setState(AppState.WAIT)
        CoroutineScope(Dispatchers.Main).launch {
            ReselectAccountCoroutine().run()
        }
    }

    /**
     * Only an exact true triggers the side effects; false, "DELETE" or a profile array is returned
     * unchanged for the caller to handle. The tracker id is read from the account's "userId" user
     * data, empty if missing.
     */
    suspend fun selectAccount(account: ZaltatoAccount): Any? {
        var r: Any? = selectAccountInternal(account)
        if (r == true) {
            AppConfig.preferences.edit().putString("accountName", account.name).apply()
            nativeUpdateKey(account.key)
            ChildLock.key = account.key
            ProgressProvider.key = account.key
            currentAccount = account
            setState(AppState.WAIT)
            App.setTrackerUserID(getUserData(account, "userId", ""))
            CoroutineScope(Dispatchers.Main).launch {
                tv.zaltato.android.internal.selectAccount(account)
            }
        }

        return r
    }

    // Returns true/false, "DELETE" when the account is gone, or the profiles to choose from
    suspend fun selectAccountInternal(account: ZaltatoAccount): Any? {
        // Each branch either finishes or fills in a missing piece and recurses. For example, a
        // profile with invalid key "abc" and token "t" has its key cleared, recurses, and reaches
        // updateKey(account, 0). Without a profile, a null profile list gives "DELETE" and a
        // single profile is picked automatically.
        if (account.profileId.isNotEmpty()) {
            if (account.key.isNotEmpty()) {
                if (!checkKey(account)) {
                    account.key = ""
                    return selectAccountInternal(account)
                }

                wizardState = getWizardStep(account)
                cachedWizardState = wizardState
                return true
            } else if (account.token.isNotEmpty()) {
                wizardState = getWizardStep(account)
                cachedWizardState = wizardState
                return updateKey(account, 0)
            } else {
                val ok = withContext(Dispatchers.IO) {
                    checkAccount(account)
                }

                if (!ok) {
                    return false
                } else {
                    return selectAccountInternal(account)
                }
            }
        } else {
            val profiles = withContext(Dispatchers.IO) {
                fetchAccounts(account)
            }

            if (profiles == null) {
                return "DELETE"
            } else if (profiles.size == 1) {
                account.profileId = profiles[0].id
                account.profileName = profiles[0].name
                return selectAccountInternal(account)
            } else {
                return profiles
            }
        }
    }

    /**
     * Both arguments must be non-null or the !! throws; the call blocks and the caller owns the
     * returned Response and must close it.
     */
    fun postJson(jsonUrl: String?, innerData: String?): Response {
        val client = App.getHttpClient()
        val request = Request.Builder()
        request.url(jsonUrl!!)

        request.post(innerData!!.toRequestBody("application/json; charset=utf-8".toMediaType()))

        return client.newCall(request.build()).execute()
    }

    /**
     * Fire-and-forget: the favorite event is sent in a new main-dispatcher coroutine and nothing
     * reports its result.
     */
    fun sendEvent(id: Int, watched: Boolean, type: FavoriteTarget.FavoriteType) {
        CoroutineScope(Dispatchers.Main).launch {
            sendFav(id, watched, type)
        }
    }


    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    /**
     * Passing authState as both old and new state replays the current state to a newly started
     * activity.
     */
    override fun onActivityStarted(activity: Activity) {
        if (activity is StateListener) {
            currentActivity = activity
            if (activityReady) {
                activity.onStateChanged(authState, authState)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    /**
     * Clearing only on a match keeps an older activity's late stop from dropping a newer activity
     * that has already started.
     */
    override fun onActivityStopped(activity: Activity) {
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
