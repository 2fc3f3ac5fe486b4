/*
 * Defines the account kind this code stores: an Android Account whose type is always TYPE, plus
 * the bundle keys and auth type codes that the login loader reads from its options and writes into
 * its result bundle.
 */
package me.zaltato.android.account;

import android.accounts.Account;
import android.annotation.SuppressLint;

import androidx.annotation.Keep;

@SuppressLint("ParcelCreator")
@Keep
public class ZaltatoMeAccount extends Account {
    /**
     * Every ZaltatoMeAccount is created with this account type, through the constructor below.
     */
    public static final String TYPE = "me.zaltato.android";
    /**
     * Unlike TYPE, these app IDs are not final; the loader sends APP_CABINET to
     * getAuthTokenForApplication.
     */
    public static String APP_OTT = "YOUR_OTT_APP_ID";
    public static String APP_CABINET = "YOUR_CABINET_APP_ID";
    public static String APP_CABINET_TV = "YOUR_CABINET_TV_APP_ID";
    /**
     * Auth type codes that ZaltatoMeAuthLoader reads under KEY_AUTH_TYPE. Any other value makes no
     * login call.
     */
    public static final int GOOGLE = 1;
    public static final int FACEBOOK = 2;
    public static final int ZALTATO = 3;
    public static final int VK = 4;
    public static final int IP = 5;

    public static final String ZALTATO_USER_NAME = "userName";
    public static final String ZALTATO_PASSWORD = "password";
    public static final String SOCIAL_AUTH_TOKEN = "authToken";
    public static final String SOCIAL_USER_ID = "userId";
    /**
     * KEY_USER_NAME and ZALTATO_USER_NAME share one string, as do KEY_USER_ID and SOCIAL_USER_ID.
     */
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_PRIVATE = "private";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_AUTO_AUTH = "autoAuth";
    public static final String KEY_AUTH_TYPE = "authType";
    public static final String KEY_COOKIES = "cookies";


    /**
     * The account picker reads this as the avatar URL; when it is null or empty, the picker shows
     * its default icon.
     */
    public String avatar_url;

    public ZaltatoMeAccount(String name) {
        super(name, TYPE);
    }

}
