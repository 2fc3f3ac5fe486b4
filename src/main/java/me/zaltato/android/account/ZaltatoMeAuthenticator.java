package me.zaltato.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.zaltato.android.activity.LoginActivity;

/**
 * Authenticator of the accounts of type "me.zaltato.android" (ZaltatoMeAccount.TYPE).
 * ZaltatoMeSdk.LogIn adds an account with the options of one sign-in (authType, autoAuth, userName,
 * password, authToken) and the intent of its wait activity under KEY_INTENT; addAccount starts that
 * activity with the options as extras, and the activity (a WaitActivityAbstract) signs in, adds the
 * account and answers the account manager. An account added from the system settings, without such
 * an intent, starts the SDK's login screen. Auth tokens are not kept in the account manager: the
 * SDK asks the server for them (ZaltatoMeNetwork), so the token requests here are not supported.
 */
public class ZaltatoMeAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public ZaltatoMeAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = options != null ? (Intent) options.getParcelable(AccountManager.KEY_INTENT) : null;
        if (intent != null) {
            // the sign-in options travel to the wait activity's loader as the intent's extras
            Bundle extras = new Bundle(options);
            extras.remove(AccountManager.KEY_INTENT);
            intent.putExtras(extras);
        } else {
            intent = new Intent(mContext, LoginActivity.class);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
