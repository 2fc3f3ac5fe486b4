/*
 * Bound service that creates one ZaltatoMeAuthenticator from the application context in onCreate
 * and returns that authenticator's binder from every onBind call.
 */
package me.zaltato.android.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ZaltatoMeAuthenticatorService extends Service {

    private ZaltatoMeAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new ZaltatoMeAuthenticator(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

}
