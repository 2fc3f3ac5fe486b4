/*
 * Runs the sign-in and start-up sequence as a state machine. Each accepted assignment to state
 * notifies the AuthObserver list and then runs notifyStateChanged, which starts the work for that
 * state. When that work finishes, usually in a network or SDK callback, it assigns the next state.
 * A normal run goes from init through the version check, profile list, account switch, device id
 * and key update, then data, Me data and devices, and ends at ready. All steps share the account
 * name, profile list and index, Me token, device id and auth key fields, and asynchronous
 * callbacks compare their captured inputs with these fields to drop results that are out of date.
 * Connectivity callbacks restart the sequence or move it to the network-disabled state.
 */
package tv.zaltato.android.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.google.firebase.iid.FirebaseInstanceId
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import kotlin.math.pow
import kotlin.math.sqrt
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.utils.OpenGlInformation
import tv.zaltato.android.utils.StaticHelper
import tv.zaltato.android.v2.cast.CastClass
import tv.zaltato.android.v2.data.AccountData
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.data.Versions
import tv.zaltato.android.v2.data.Votes
import tv.zaltato.android.v2.utils.MyObservable

/**
 * Registers itself in init as the init observer of Data and MeData, and onChangeDataState,
 * onMeInitSuccess and onMeInitError move the sequence past the data and Me steps.
 */
object Auth : MyObservable<AuthObserver>(), Data.DataInitObserver, MeData.InitObserver {
    /**
     * notifyStateChanged starts work only for some states: STATE_ERROR, STATE_WAIT_LOGIN,
     * STATE_WAIT_ME_PROFILE_SELECT, STATE_VERSION_WAIT and STATE_EXIT fall into its empty branch
     * and stay put until an outside call such as login, selectAccount, reinit or callRestart.
     */
    enum class States {
        STATE_INIT,
        STATE_ERROR,
        STATE_WAIT_ME_PROFILE_SELECT,
        STATE_UPDATE_KEY,
        STATE_SWITCH_TO_ACCOUNT,
        STATE_SELECT_DEVICE_ID,
        STATE_INIT_DATA,
        STATE_READY,
        STATE_WAIT_LOGIN,
        STATE_NETWORK_DISABLE,
        STATE_NETWORK_ENABLE,
        STATE_EXIT,
        STATE_INIT_ME,
        STATE_INIT_DEVICES,
        STATE_VERSION_CHECK,
        STATE_VERSION_WAIT,
    }

    /**
     * Null before the first assignment and again after clear.
     */
    private var _state: States? = null
    /**
     * The check and the write happen under the object's lock, but the notification runs after the
     * lock is released. Handlers therefore run on the caller's thread and may assign state again,
     * so a synchronous chain such as STATE_SELECT_DEVICE_ID to STATE_UPDATE_KEY recurses through
     * this setter. Assigning the current value is dropped without notification, so setting
     * STATE_INIT while already in STATE_INIT does not rerun the init logic.
     */
    internal var state: States?
    get() {
        return _state
    }
    set(value) {
        System.currentTimeMillis()
        synchronized(this) {
            if(value == _state) return
            // while the network is down only its return may change the state
            if(_state == States.STATE_NETWORK_DISABLE && value != States.STATE_NETWORK_ENABLE) {
                return
            }
            _state = value
            // Records when the last accepted change happened.
            _lastTime = System.currentTimeMillis()
        }
        // Setting null (only clear does this) changes the state silently.
        if(value != null) {
            notifyStateChanged(value)
        }
    }
    private var _lastTime :Long = System.currentTimeMillis()
    private var _networkState: Boolean = false
    /**
     * Address read by getIP at the last connect, and onChangeNetwork compares it to decide whether
     * a reconnection needs a full restart.
     */
    private var _networkAddress: String = ""
    internal var errorMessage: String = ""
    private var _authKey : String? = null
    private var _meName :String? = null
    private var _zaltatoMeToken: String? = null
    private var _deviceId: String? = null
    /**
     * Profiles returned by getAvailableAccounts for the current account name; an empty array means
     * none are loaded, which makes the init handler call checkAccounts.
     */
    private var _accounts: Array<AccountData?> = arrayOfNulls(0)
    /**
     * Position in _accounts of the chosen profile, with -1 meaning none is chosen; every reader
     * checks the range before indexing.
     */
    private var _accountIndex: Int = -1
    /**
     * Owned by setOttKey, which closes it and opens a new one whenever the auth key changes.
     */
    private var mWebSocket: ZaltatoWebSocket? = null
    private var _mNeedKeyUpdate: Boolean = false

    init {
        errorMessage = ""
        _networkAddress = ""
        // The key and account name are restored before the network check below, so the first
        // STATE_INIT handler can use them.
        _authKey = AppSingleton.getPreference().getString("authKey", null)
        _accounts = arrayOfNulls(0)
        _accountIndex = -1
        Data.getInstance().registerInitObserver(this)
        MeData.registerInitObserver(this)
        // Besides restoring the name, this clears the profile list and loads the device id stored
        // with the account.
        setAccountName(AppSingleton.getPreference().getString("accountName", null))
        val ctx = AppSingleton.getAppContext()
        // At this point _networkState is false, so setNetworkState(true) flips it and emits
        // STATE_NETWORK_ENABLE, which already runs the same branch as STATE_INIT; the later
        // assignment of STATE_INIT is a separate state value and runs that branch again.
        if(isAvailableNetwork(ctx)) {
            setNetworkState(true)
            _networkAddress = getIP()
            state = States.STATE_INIT
        } else setNetworkState(false)

        // API 24 and later get default-network callbacks; older releases fall back to the
        // connectivity broadcast handled by NetReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = AppSingleton.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    onChangeNetwork(true)
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    onChangeNetwork(false)
                }

                override fun onLost(network: Network?) {
                    super.onLost(network)
                    onChangeNetwork(false)
                }
            })
        } else AppSingleton.getAppContext().registerReceiver(NetReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Returns false when there is no active network at all.
     */
    fun isAvailableNetwork(context: Context): Boolean {
        val conMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conMan.activeNetworkInfo
        return netInfo?.isConnected ?: false
    }

    /**
     * Turns every connectivity broadcast into onChangeNetwork with the availability read at that
     * moment.
     */
    private class NetReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null) onChangeNetwork(isAvailableNetwork(context))
        }
    }
    fun callRestart() { this.state = States.STATE_INIT }

    /**
     * On connect, the sequence restarts only if the local address changed. For example, moving
     * from Wi-Fi to Ethernet with a new address forces STATE_INIT, while regaining the same
     * address only flips the network flag. Here oldAddress holds the address just read.
     */
    private fun onChangeNetwork(connect: Boolean) {
        if(connect) {
            val oldAddress: String = getIP()
            setNetworkState(true)
            if(_networkAddress != oldAddress) {
                _networkAddress = oldAddress
                this.state = States.STATE_INIT
            }
        } else {
            // When the flag actually flips, this already emits STATE_NETWORK_DISABLE, so the next
            // line is then dropped by the setter as a repeat.
            setNetworkState(false)
            state = States.STATE_NETWORK_DISABLE
        }
    }

    private fun setNetworkState(value: Boolean) {
        // Emits a state only when the flag really changes, so repeated onAvailable calls for the
        // same connection produce nothing.
        if(value != _networkState) {
            _networkState = value
            this.state = if(value) States.STATE_NETWORK_ENABLE else States.STATE_NETWORK_DISABLE
        }
    }

    /**
     * Returns the last non-link-local address found on the last interface scanned that is up, not
     * loopback and not virtual. It returns an empty string when none qualifies. An exception on
     * one interface is swallowed so that the scan goes on with the next.
     */
    private fun getIP(): String {
        var address:String = ""
        for (i in NetworkInterface.getNetworkInterfaces()) {
            try {
                if (i !== null && i.isUp() && !i.isLoopback() && !i.isVirtual()) {
                    for (addr in i.inetAddresses) {
                        if(!addr.isLinkLocalAddress) address = addr.hostAddress
                        if(i.name.contains("wlan") || i.name.contains("eth")) {

                        }
                    }
                }
            } catch (e: Exception) { }
        }
        return address
    }

    internal val avatar: Bitmap? = null
    public fun getAvatar() : Bitmap? {
        return avatar
    }

    fun getOttKey(): String? {
        return _authKey
    }
    internal val ottKey get() = getOttKey()
    /**
     * A changed key closes the old socket and opens one for the new key, or none when the key is
     * null. The key is persisted, and a null key is written as empty text.
     */
    fun setOttKey(value: String?) {
        if(_authKey != value) {
            _authKey = value
            mWebSocket?.close()
            mWebSocket = if (value != null) ZaltatoWebSocket(value) else null
            AppSingleton.getPreference().edit().putString("authKey", value ?: "").apply()
        } else if(value != null && mWebSocket == null) mWebSocket = ZaltatoWebSocket(value)
    }

    fun getAccountName(): String? {
        return _meName
    }
    internal val accountName get() = getAccountName()

    fun setAccountName(value: String?) {
        // A name that the SDK's checkAccountName rejects is treated as null, although the raw
        // value is still the one written to preferences below.
        val newName = if(ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).checkAccountName(value)) value else null
        // An unchanged name keeps the loaded profile list and index. A new name discards both and
        // reloads the device id stored under DEVICE_ID in the SDK account, or clears it.
        if(newName != _meName) {
            _meName = newName
            AppSingleton.getPreference().edit().putString("accountName",value).apply()
            _accounts = arrayOfNulls(0)
            _accountIndex = -1
            if(_meName != null) setDeviceId(ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).getValueFromAccount(_meName, "DEVICE_ID"))
            else setDeviceId(null)
        }
    }

    public fun getAvailableAccounts(): Array<AccountData?> {
        return _accounts
    }

    public fun setAvailableAccounts(value: Array<AccountData?>) {
        _accounts = value
    }

    /**
     * Does nothing while offline. Calls from the main thread are re-posted to a worker. Both
     * callbacks return early if the account name changed while the request was pending.
     */
    private fun checkAccounts(accName: String?) {
        if(!_networkState) {
            return
        }
        if(Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("", Runnable { this.checkAccounts(accName) })
            return
        }
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethod(accName,
                "Account/AccountSwitch",
                "getAvailableAccounts",
                emptyArray<String>(),
                object : ZaltatoMeCallback {
                    override fun onCancel(info: String?) { }
                    override fun onError(error: String?) {
                        if(_meName != accName) return
                        _accounts = arrayOfNulls(0)
                        setError("getAvailableAccounts result Error: " + error)
                    }
                    override fun onSuccess(s: String?) {
                        if(_meName != accName) return
                        if(s != null) {
                            try {
                                val jarr = JSONArray(s)
                                var state: States? = null
                                synchronized(_accounts) {
                                    // Each array element must be a JSON object; any other element
                                    // throws and lands in the catch below, which empties the list.
                                    _accounts = Array<AccountData?>(jarr.length()) { i -> AccountData(jarr.getJSONObject(i)) }
                                    // With exactly one profile it is chosen automatically. With
                                    // several, the one whose account_id matches the saved
                                    // tv_account_id is chosen; otherwise the user is asked to
                                    // pick. An empty list is an error.
                                    if(_accounts.size == 1) {
                                        state = States.STATE_SWITCH_TO_ACCOUNT
                                        _accountIndex = 0
                                    } else if(_accounts.size > 1) {
                                        val savedAccountId = AppSingleton.getPreference().getString("tv_account_id", null)
                                        if(savedAccountId != null) {
                                            for (account in _accounts) {
                                                if (account != null && savedAccountId == account.account_id) {
                                                    state = States.STATE_SWITCH_TO_ACCOUNT
                                                    _accountIndex = _accounts.indexOf(account)
                                                    break
                                                }
                                            }

                                            if(state == null) {
                                                state = States.STATE_WAIT_ME_PROFILE_SELECT
                                                _accountIndex = -1
                                            }
                                        } else {
                                            state = States.STATE_WAIT_ME_PROFILE_SELECT
                                            _accountIndex = -1
                                        }
                                    } else {
                                        setError("getAvailableAccounts not have accounts")
                                        _accountIndex = -1
                                        // Leaves onSuccess entirely, so no state is assigned on
                                        // this path beyond the error set just above.
                                        return
                                    }
                                }
                                // The local variable state shadows the property, hence the
                                // qualified name; the assignment runs outside the lock so the next
                                // handler does not hold it.
                                if(state != null) this@Auth.state = state
                                else {
                                    _accountIndex = -1
                                    setError("getAvailableAccounts State is null")
                                }
                            } catch (e: Exception) {
                                synchronized(_accounts) {
                                    _accounts = arrayOfNulls(0)
                                }
                                setError("getAvailableAccounts Exception: " + e.message)
                            }
                        } else {
                            _accounts = arrayOfNulls(0)
                            setError("getAvailableAccounts is NULL")
                        }
                    }
                })
    }

    fun setNeedKeyUpdate() {
        // Cleared again only by a successful key update.
        _mNeedKeyUpdate = true
    }
    fun isNeedKeyUpdate(): Boolean {
        return _mNeedKeyUpdate
    }
    interface KeyCallback {
        fun onSuccess()
        fun onError()
    }

    /**
     * Fails at once through the callback when no Me token or device id is known yet, without
     * contacting the server.
     */
    fun updateKey(callback: KeyCallback) {
        val token = _zaltatoMeToken
        val devId = _deviceId
        if(token == null || devId == null) {
            callback.onError()
            return
        }

        updateKey(token, _authKey, devId, callback)
    }

    /**
     * Runs off the main thread and posts the Me token, old key, ids and device model. Each
     * response is first checked against the current token, device id and key. If any of them
     * changed while the request was pending, the response is dropped: onError returns silently and
     * onSuccess reports onError to the callback. With a null callback, success moves the sequence
     * to STATE_INIT_DATA.
     */
    private fun updateKey(token: String?, oldKey: String?, device_id: String?, callback: KeyCallback?) {
        if(Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("UpdateKey", Runnable { this.updateKey(token, oldKey, device_id, callback) })
            return
        }

        val jObj = JSONObject()
        jObj.put("auth_token", token)
        jObj.put("key", oldKey)
        val analyticsCid = AppSingleton.getAnalyticsCid()
        if (analyticsCid != null)
            jObj.put("analytics_cid", analyticsCid)
        jObj.put("google_client_id", AppSingleton.getPreference().getString("uid", null))
        // The same constant is sent as app_version by sendDeviceInfo and compared with
        // Versions.releaseNumber in the version-check handler.
        jObj.put("version", 19052001)
        jObj.put("device_id", device_id)
        jObj.put("device_brand", Build.BRAND)
        jObj.put("device_model", Build.MODEL)
        val keyurl = "https://auth.tvservice.example/app"
        NetHelper.sendPost(jObj.toString(), keyurl, object : NetHelper.Callback {

            override fun onError(message: String?) {
                if(token != _zaltatoMeToken || device_id != _deviceId || oldKey != _authKey) return
                setOttKey(null)
                setError("UpdateKey Error: " + message)
                callback?.onError()
            }

            override fun onSuccess(result: String?) {
                if(token != _zaltatoMeToken || device_id != _deviceId || oldKey != _authKey) {
                    callback?.onError()
                    return
                }

                if(result != null) {
                    try {
                        var jres = JSONObject(result)
                        // A true status carries the new key under result.key, and a false status
                        // carries a message under error; missing fields throw into the catch,
                        // which clears the key.
                        if(jres.getBoolean("status")) {
                            jres = jres.getJSONObject("result")
                            setOttKey(jres.getString("key"))
                            _mNeedKeyUpdate = false
                            if (callback != null) callback.onSuccess()
                            else state = States.STATE_INIT_DATA
                        } else {
                            val error = jres.getString("error")
                            // An error containing expired keeps the current key and goes back to
                            // STATE_SWITCH_TO_ACCOUNT to obtain a fresh Me token, which leads to a
                            // new key update. The callback is not called on this path.
                            if(error.contains("expired")) state = States.STATE_SWITCH_TO_ACCOUNT
                            else {
                                setOttKey(null)
                                setError("UpdateKey result error: " + error)
                                callback?.onError()
                            }
                        }
                    } catch (e: Exception) {
                        setOttKey(null)
                        setError("UpdateKey Exception: " + e.message)
                        callback?.onError()
                    }
                } else {
                    setOttKey(null)
                    setError("UpdateKey result is null")
                    callback?.onError()
                }
            }
        })
    }

    public fun getAccountIndex(): Int {
        return _accountIndex
    }

    public fun setAccountIndex(value: Int) {
        _accountIndex = value
    }

    /**
     * Asks the SDK for a Me token for the given profile. Both callbacks ignore the answer unless
     * the account name is unchanged and the selected profile still has the requested account_id.
     */
    private fun switchToAccount(account_id: String?, accName: String?) {
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethod(accName,
                "Account/AccountSwitch",
                "switchToAccount",
                arrayOf(account_id),
                object : ZaltatoMeCallback {
                    override fun onCancel(info: String?) { }
                    override fun onError(error: String?) {
                        if(accName != _meName || _accounts.isEmpty() || _accountIndex < 0 || _accountIndex >= _accounts.size) return
                        val account = _accounts[_accountIndex]!!
                        if (account.account_id != account_id) return

                        _zaltatoMeToken = null
                        setError("switchToAccount result Error: " + error)
                    }
                    override fun onSuccess(result: String?) {
                        if(accName != _meName || _accounts.isEmpty() || _accountIndex < 0 || _accountIndex >= _accounts.size) return
                        val account = _accounts[_accountIndex]!!
                        if (account.account_id != account_id) return

                        if(result != null) {
                            _zaltatoMeToken = result
                            // The tracker user id comes from the SDK account value userId.
                            AppSingleton.setTrackerUserID(ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).getValueFromAccount(_meName, "userId"))
                            // A device id already known skips straight to the key update;
                            // otherwise STATE_SELECT_DEVICE_ID fills it in first.
                            state = if(_deviceId != null) States.STATE_UPDATE_KEY else States.STATE_SELECT_DEVICE_ID
                        } else {
                            _zaltatoMeToken = null
                            setError("switchToAccount result is null")
                        }
                    }
                })
    }

    public fun getDeviceId(): String? {
        return _deviceId
    }

    public fun setDeviceId(value: String?) {
        if(_deviceId != value) _deviceId = value
    }

    /**
     * The message is stored before the state change so STATE_ERROR observers can read it. If the
     * state is already STATE_ERROR, only the message changes and no notification is sent.
     */
    private fun setError(messege: String) {
        errorMessage = messege
        state = States.STATE_ERROR
    }

    /**
     * Runs off the main thread. If the display metrics cannot be read, nothing is sent. A reply
     * with refresh_fcm true deletes the Firebase instance id.
     */
    private fun sendDeviceInfo(context: Context) {
        if(Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("sendDeviceInfo", Runnable { this.sendDeviceInfo(context) })
            return
        }

        val info: DevInfo
        try {
            info = DevInfo(context)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val jObj = JSONObject()
        jObj.put("key", _authKey)
        jObj.put("device_id", ZaltatoMeSdk.getDeviceId(context))
        jObj.put("brand", Build.BRAND)
        jObj.put("model", Build.MODEL)
        jObj.put("version", Build.VERSION.RELEASE)
        jObj.put("app_version", 19052001)
        // Lists every supported ABI on API 21 and later, and only the primary and secondary ABI
        // before that.
        val cpuArray : JSONArray = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JSONArray(Build.SUPPORTED_ABIS)
        } else {
            val cAr = JSONArray()
            cAr.put(Build.CPU_ABI)
            cAr.put(Build.CPU_ABI2)
            cAr
        }
        jObj.put("abi", cpuArray)
        jObj.put("width", info.width)
        jObj.put("height", info.height)
        val gpu = info.openGLESInformation
        // Only the second entry of the OpenGL ES information is sent, and only when at least two
        // entries exist.
        if(gpu != null && gpu.size >= 2) jObj.put("gpu_model", gpu[1])
        jObj.put("text_density", info.text_density)
        jObj.put("display_density", info.display_density)
        jObj.put("min_side_dp", info.min_side_dp)
        jObj.put("tv_mode", StaticHelper.isGoogleTV(context))
        jObj.put("density_dpi", info.density_dpi)
        jObj.put("xdpi", info.xdpi)
        jObj.put("ydpi", info.ydpi)
        // Goes through the text form of the already rounded value before storing it as a float.
        jObj.put("display_inches", info.screenInches.toString().toFloat())
        val apps = JSONArray()
        val installedApps = getInstalledPackages(context, PackageManager.GET_META_DATA)
        val installedLenet = ArrayList<String>()
        installedApps.forEach {
            installedLenet.add(it.packageName)
        }
        // Reports only the names in AppSingleton.competitorsApps that are installed; a null list
        // leaves apps empty.
        AppSingleton.competitorsApps?.forEach {
            if(installedLenet.contains(it)) apps.put(it)
        }
        jObj.put("apps", apps)
        val keyurl = "https://user.tvservice.example/deviceInfo"
        NetHelper.sendPost(jObj.toString(), keyurl, object: NetHelper.Callback{
            override fun onSuccess(res: String?) {
                if(res != null && JSONObject(res).getBoolean("refresh_fcm")) {
                    Log.e(javaClass.name, "delete ")
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                }
            }

            override fun onError(message: String?) {
                Log.e(javaClass.name, "SEND DEV ERR $message")
            }
        })
    }

    /**
     * Asks the package manager directly. If that throws, it reads the shell's pm list packages
     * output, keeps the part after the first colon of each line (package:a.b becomes a.b) and
     * resolves each name. An exception on any line ends the loop, and the packages collected up to
     * then are returned.
     */
    private fun getInstalledPackages(context: Context, flags: Int): List<ApplicationInfo> {
        val pm = context.packageManager
        try {
            return pm.getInstalledApplications(flags)
        } catch (ex: Exception) {
            // fall back to the package list printed by the shell
            val result = ArrayList<ApplicationInfo>()
            var reader:BufferedReader? = null
            try {
                val process = Runtime.getRuntime().exec("pm list packages")
                reader = BufferedReader(InputStreamReader(process.inputStream))
                var str: String? = reader.readLine()
                while(str != null) {
                    str = str.substring(str.indexOf(':') + 1)
                    val app = pm.getApplicationInfo(str, flags)
                    app?.let { result.add(it) }
                    str = reader.readLine()
                }
                process.waitFor()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return result
        }
    }

    /**
     * Observers hear about the new state before its work starts. The work below may assign further
     * states, which are handled by nested calls before this one returns.
     */
    private fun notifyStateChanged(value: States) {
        notifyObserver {
            for (observer in mObservers) observer.onAuthStateChanged(value)
        }
        when(value) {
            States.STATE_SWITCH_TO_ACCOUNT -> {
                // Both the index range and the chosen entry are checked so that a stale index
                // after a logout or a list reload gives an error instead of an exception.
                if(_accounts.isNotEmpty() && _accountIndex >= 0 && _accountIndex < _accounts.size) {
                    val account = _accounts[_accountIndex]
                    val name = _meName
                    if(account != null && name != null) switchToAccount(account.account_id, name)
                    else setError("SwitchToAccount not possible: " +
                            (if(account == null && name == null) "account and accountName" else if(account == null) "account" else "accountName") +
                            " is null")
                } else setError("SwitchToAccount not possible: availableAccounts = " + _accounts.size + "; accountIndex=" + _accountIndex + ";")
            }
            States.STATE_UPDATE_KEY -> {
                val token = _zaltatoMeToken
                val devId = _deviceId
                if(token != null && devId != null) updateKey(token, _authKey, devId, null)
                else setError("Update key impossible: " +
                        (if(token == null && devId == null) "MeToken and devId" else if(token == null) "MeToken" else "devId") +
                        " is null")
            }
            // The id comes from the SDK's own getDeviceId and is kept, and the chain moves on at
            // once to the key update.
            States.STATE_SELECT_DEVICE_ID -> {
                setDeviceId(ZaltatoMeSdk.getDeviceId(AppSingleton.getAppContext()))
                state = States.STATE_UPDATE_KEY
            }
            States.STATE_INIT_DATA -> {
                val key = _authKey
                // Data reports the outcome back through onChangeDataState.
                if(key != null) Data.getInstance().ReInit(key)
                else setError("Init data impossible: key is null")
            }
            States.STATE_READY -> {
                // Device information is sent each time STATE_READY is entered.
                sendDeviceInfo(AppSingleton.getAppContext())
            }
            States.STATE_VERSION_CHECK -> {
                // While a check is already running, nothing new is started; the running check's
                // callback moves the state on.
                if(!Versions.inProcess) {
                    Versions.check(object : Versions.CheckCallback {
                        override fun onSuccess() {
                            state = States.STATE_INIT
                        }

                        override fun onError() {
                            state = States.STATE_INIT
                        }

                        override fun issetNewVersion() {
                            val preference = AppSingleton.getPreference()
                            // STATE_VERSION_WAIT is chosen when the debug alpha-check preference
                            // is the text true together with the developer setting, or when the
                            // published release number is above the built-in constant. For
                            // example, an equal release number with debug off returns to
                            // STATE_INIT.
                            state = if((preference.getString("settings.debug.alpha.check", "false") == "true" && preference.getBoolean("settings.developer", false))
                                    || Versions.releaseNumber > 19052001) States.STATE_VERSION_WAIT
                            else States.STATE_INIT
                        }
                    })
                }
            }
            // The version is checked before anything else. After that, the first missing piece
            // decides the next step: no valid name means wait for login, no profiles means fetch
            // them, no chosen profile means wait for a pick, no Me token means switch account, and
            // no device id means select one. With all of them present, the key is updated. For
            // example, a restored name with an empty list calls checkAccounts.
            States.STATE_NETWORK_ENABLE, States.STATE_INIT -> {
                if(!Versions.checked) {
                    state = States.STATE_VERSION_CHECK
                    return
                }
                val name = _meName
                if(name != null && ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).checkAccountName(name)) {
                    if(_accounts.isNotEmpty()) {
                        if(_accountIndex >= 0 && _accountIndex < _accounts.size) {
                            state = if(_zaltatoMeToken == null) States.STATE_SWITCH_TO_ACCOUNT
                            else if(_deviceId == null) States.STATE_SELECT_DEVICE_ID
                            else States.STATE_UPDATE_KEY
                        } else state = States.STATE_WAIT_ME_PROFILE_SELECT
                    } else checkAccounts(name)
                } else state = States.STATE_WAIT_LOGIN
            }
            States.STATE_INIT_ME -> {
                val name = _meName
                // MeData answers through onMeInitSuccess or onMeInitError.
                if(name != null) MeData.init(name)
                else {
                    errorMessage = "Call ME and account is NULL"
                    state = States.STATE_ERROR
                }
            }
            States.STATE_INIT_DEVICES -> {
                // On the first pass the device list must load before ready. Later passes set ready
                // at once, which already sends device info, and then refresh votes, devices and
                // the programme guide.
                if(Devices.currentDevice == null) {
                    Devices.updateDevices(object : Devices.UpdateCallback {
                        override fun onError(message: String) {
                            setError(message)
                        }

                        override fun onSuccess() {
                            state = States.STATE_READY
                        }
                    })
                } else {
                    state = States.STATE_READY
                    Votes.reinit()
                    Devices.updateDevices()
                    updateEPG()
                }
            }
            States.STATE_NETWORK_DISABLE -> {
                // The setter refuses to leave STATE_NETWORK_DISABLE for anything but
                // STATE_NETWORK_ENABLE, so this only records the message and the state stays
                // network-disabled.
                setError("NETWORK DISABLED")
            }
            else -> { }
        }
    }

    /**
     * Collects display and GPU details for sendDeviceInfo. Width and height are the real display
     * size from getRealSize.
     */
    internal class DevInfo(context:Context) {
        var width:Int = 0
        var height:Int = 0
        var openGLESInformation : ArrayList<String>? = null
        var text_density:Float = 0.0f
        var display_density:Float = 0.0f
        var density_dpi:Int = 0
        var xdpi:Float = 0.0f
        var ydpi:Float = 0.0f
        var screenInches:Float = 0.0f
        var min_side_dp:Int = 0

        init {
            val rsize = Point()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getRealSize(rsize)
            val resources = context.resources
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            width = rsize.x
            height = rsize.y
            openGLESInformation = OpenGlInformation.getOpenGLESInformation()
            text_density = displayMetrics.scaledDensity
            display_density = displayMetrics.density
            xdpi = displayMetrics.xdpi
            ydpi = displayMetrics.ydpi
            // The diagonal in inches uses each axis's own dpi. For example, 1920x1080 at 160 dpi
            // on both axes gives sqrt(12² + 6.75²) ≈ 13.768, rounded to 13.77.
            screenInches = sqrt((width.toDouble() / displayMetrics.xdpi).pow(2.0) + (height.toDouble() / displayMetrics.ydpi).pow(2.0)).toFloat().round(2)
            min_side_dp = resources.configuration.smallestScreenWidthDp
            // Before API 17, density_dpi stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                density_dpi = resources.configuration.densityDpi
            }
        }

        override fun toString(): String {
            return height.toString() +  " " + width + " " + min_side_dp + " " + text_density + " " + display_density + " " + density_dpi + " " + xdpi + " " + ydpi + " " + screenInches + " - " + openGLESInformation
        }

        /**
         * The multiplier is 10 raised to decimals, with 10 as the minimum. Rounding is half-up on
         * the scaled value: 13.768 becomes 1376.8, the fraction 0.8 adds 1, and 1377/100 gives
         * 13.77.
         */
        private fun Float.round(decimals: Int): Float {
            var multiplier = 10
            repeat(decimals - 1) { multiplier *= 10 }
            return (this * multiplier + if(this * multiplier - ( this * multiplier).toInt() >= 0.5f) 1 else 0).toInt() / multiplier.toFloat()
        }
    }

    /**
     * If the state is already STATE_INIT, the setter drops this assignment and the sequence does
     * not restart.
     */
    fun login(name: String?) {
        setAccountName(name)
        this.state = States.STATE_INIT
    }

    private val TAG: String = this::class.java.simpleName

    fun logout() {
        // Forgets the saved profile, so a later sign-in with several profiles asks the user again
        // instead of picking the old one.
        AppSingleton.getPreference().edit().putString("tv_account_id", null).apply()
        // Passing null clears the name and the device id, so the init handler ends in
        // STATE_WAIT_LOGIN.
        login(null)
    }

    /**
     * Keeps the profile list but drops the choice, so the init handler, once the version check is
     * done, ends in STATE_WAIT_ME_PROFILE_SELECT.
     */
    fun logoutProfile() {
        AppSingleton.getPreference().edit().putString("tv_account_id", null).apply()
        _accountIndex = -1
        this.state = States.STATE_INIT
    }

    fun reinit() {
        this.state = States.STATE_INIT
    }

    /**
     * The parameter state shadows the property, so the property is written as this.state below.
     */
    override fun onChangeDataState(state: Int) {
        when(state) {
            // data initialisation failed
            4 -> {
                val dataInst = Data.getInstance()
                val error = dataInst.getError()
                setError("DataInitError " + error)
            }
            // data initialisation complete
            3 -> {
                CastClass.refresh()
                this.state = States.STATE_INIT_ME
            }
        }
    }

    override fun onMeInitSuccess() {
        this.state = States.STATE_INIT_DEVICES
    }

    override fun onMeInitError(message: String?) {
        setError("MeInitError: " + message)
    }

    public fun selectAccount(accInd: Int) {
        // Accepted only while waiting for a pick and only for an existing non-null entry; any
        // other call is an error. The saved account_id lets checkAccounts choose this profile
        // automatically next time.
        if(_state == States.STATE_WAIT_ME_PROFILE_SELECT && accInd >= 0 && _accounts.size > accInd && _accounts[accInd] != null) {
            _accountIndex = accInd
            AppSingleton.getPreference().edit().putString("tv_account_id", _accounts[accInd]!!.account_id).apply()
            state = States.STATE_SWITCH_TO_ACCOUNT
        } else setError("Select account with index " + accInd + " impossible")
    }

    /**
     * Resets the state to null without notifying, so the next assignment of any state is accepted
     * even while the network is down.
     */
    fun clear() {
        Devices.clear()
        MeData.clear()
        _accounts = arrayOfNulls(0)
        _accountIndex = -1
        this.state = null
    }

    fun isReady(): Boolean {
        return _state != null && _state == States.STATE_READY && isActualAccount()
    }

    /**
     * True only when the current name passes the SDK check, matches the name saved in preferences,
     * and points to an existing profile entry.
     */
    private fun isActualAccount(): Boolean {
        if(!ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).checkAccountName(_meName)) return false
        if(_meName != AppSingleton.getPreference().getString("accountName", null)) return false
        if(_accounts.isEmpty()) return false
        if(_accountIndex < 0 || _accountIndex >= _accounts.size || _accounts[_accountIndex] == null) return false
        // a saved profile id that differs from the selected one is tolerated
        if(_accounts[_accountIndex]?.account_id != AppSingleton.getPreference().getString("tv_account_id", null)) { }
        return true
    }

    /**
     * Lets Java callers reach the singleton through a static method.
     */
    @JvmStatic fun getInstance(): Auth {
        return this
    }

    /**
     * Refreshes the guide now and schedules itself again in one hour (3600000 ms) with the key
     * current at this call. When it runs again and the key has changed, it does nothing and the
     * hourly chain ends. A call without a key always proceeds.
     */
    private fun updateEPG(key: String? = null) {
        if(key == null || key == _authKey) {
            val saveKey = _authKey
            AppSingleton.addThread("UpdEpg", Runnable { Data.getInstance().updateEpg() })
            AppSingleton.addThread("ScheduleEpg", Runnable { updateEPG(saveKey) }, 3600000, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Data init progress is not used here.
     */
    override fun onInitProgress(value: Int, max: Int) {
    }
}
