/*
 * Finds or creates the account for a signed-in session. An RSA key pair is loaded from the
 * "zaltatoMe" preferences, or a 1024-bit pair is generated and stored there. Then getSessionInfo
 * supplies the user. An existing account whose "userId" matches only gets the params copied in.
 * Otherwise a new account is built, its public key is registered, its profile is fetched, and it
 * is added as a system account. Every failure is reported through Auth.currentActivity?.onError
 * and yields null.
 */
package tv.zaltato.android.internal

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import rpc.ApiRequest
import account.ZaltatoAccount as Account

/**
 * The params are copied into the account, callback reports progress with a string resource, and
 * loginType is stored as user data on new accounts.
 */
internal class MakeAccountCoroutine constructor(private val params: HashMap<String, String>, private val callback: (CoroutineScope, Int) -> Unit, private val scope: CoroutineScope, private val loginType: Int) {

    suspend fun run(): Account? {
        // restore the stored RSA key pair, if there is a usable one
        val keyPair = App.getAppContext().getSharedPreferences("zaltatoMe", Context.MODE_PRIVATE).getString("keys", null)?.let {
            var json: JSONObject
            var public: ByteArray? = null
            var private: ByteArray? = null
            // A missing "pu" or "pr" key or bad Base64 leaves an array null, so the stored value
            // is ignored instead of thrown.
            try {
                json = JSONObject(it)
                public = Base64.decode(json.getString("pu"), Base64.DEFAULT)
                private = Base64.decode(json.getString("pr"), Base64.DEFAULT)
            } catch (e: Exception) {
            }
            // The public key is read as X.509 and the private key as PKCS#8, the same encodings
            // written below. Keys that fail to parse give null, which leads to generating a new
            // pair.
            if (private != null && public != null) try {
                val keyFactory = KeyFactory.getInstance("RSA")
                val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(public))
                val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(private))
                KeyPair(publicKey, privateKey)
            } catch (e: Exception) {
                null
            } else null
        }
        var generatedKeys: KeyPair? = null
        val keys = keyPair ?: try {
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
            keyPairGenerator.initialize(1024)
            keyPairGenerator.generateKeyPair().also {
                generatedKeys = it
                val json = JSONObject()
                json.put("pu", Base64.encodeToString(X509EncodedKeySpec(it.public.encoded).encoded, Base64.DEFAULT))
                json.put("pr", Base64.encodeToString(PKCS8EncodedKeySpec(it.private.encoded).encoded, Base64.DEFAULT))
                App.getAppContext().getSharedPreferences("zaltatoMe", Context.MODE_PRIVATE).edit().putString("keys", json.toString()).apply()
            }
        } catch (e: Exception) {
            // a pair generated before storing it failed is still used
            generatedKeys
        } ?: return Auth.currentActivity?.onError("Error load KeyPair").let { null }

        // This is set only when the session call succeeded and parsed, and it is read only after
        // the run block returned true.
        lateinit var userData: JSONObject
        val infoRequest = ApiRequest(1, null, params).call("informationService", "getSessionInfo", null).execute().run {
            return@run if (success) {
                try {
                    userData = JSONObject(items[0].value).getJSONObject("user")
                    return@run true
                } catch (e: Exception) {
                    Auth.currentActivity?.onError("Exception getSessionInfo " + e.javaClass.simpleName + ": " + e.message)
                    return@run false
                }
            } else {
                Auth.currentActivity?.onError("Error getSessionInfo: $error")
                return@run false
            }
        }?.let {
            if (it) {
                val userId = userData.getString("user_id")
                // The account is matched by comparing its stored "userId" with the session's
                // user_id. A match skips key registration and the progress callback.
                val account = Auth.getAccounts()?.find {
                    userId == Auth.getUserData(it, "userId", "")
                }?.also { account ->
                    params.forEach {
                        account.put(it.key, it.value)
                    }
                } ?: Account(userData.getString("user_name") + " ($userId)").let { account ->
                    params.forEach {
                        account.put(it.key, it.value)
                    }
                    callback(scope, R.string.login_state_create_system)
                    // The public key is sent in PEM form. Base64.DEFAULT ends with a newline, so
                    // the END line starts on its own line. The second call's result is items[1].
                    ApiRequest(2, account)
                            .call("myProfileManager", "registerPublicKey", arrayOf(Auth.deviceId, "-----BEGIN PUBLIC KEY-----\n" + String(Base64.encode(keys.public.encoded, Base64.DEFAULT)) + "-----END PUBLIC KEY-----\n", App.getAppContext().packageName + "/" + Build.MODEL))
                            .call("userInfo", "getMyProfile", null)
                            .execute().run {
                                if (success) {
                                    var avatarUrl = ""
                                    // If avatar_id is missing, avatarUrl stays empty, and that
                                    // empty value is still stored.
                                    try {
                                        avatarUrl = "https://api.accounts.example/avatar.php?avatar_id=${JSONObject(items[1].value).getString("avatar_id")}"
                                    } catch (e: Exception) {
                                    }
                                    // AccountManager returns false when the account cannot be
                                    // added, for example when it already exists. That case yields
                                    // null.
                                    if (Auth.accountManager.addAccountExplicitly(account, "", Bundle())) {
                                        Auth.setUserData(account, "userId", userId)
                                        Auth.setUserData(account, "Avatar_url", avatarUrl)
                                        Auth.setUserData(account, "login_type", loginType.toString())
                                        // Only newly added accounts keep their private key, as
                                        // Base64 PKCS#8, in account user data.
                                        Auth.setUserData(account, "private", Base64.encodeToString(PKCS8EncodedKeySpec(keys.private.encoded).encoded, Base64.DEFAULT))
                                        account
                                    } else {
                                        Auth.currentActivity?.onError("Error add system account")
                                        null
                                    }
                                } else {
                                    Auth.currentActivity?.onError("Error RegAccount: $error")
                                    null
                                }
                            }
                }
                // This is null when registration or adding the system account failed.
                account
            } else null
        }
        return infoRequest
    }

}
