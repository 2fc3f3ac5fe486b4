/*
 * Android service that builds one ZaltatoMeAuthenticator when it is created and gives its binder
 * to binding clients.
 */
package ua.zaltato.me;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

import me.zaltato.android.account.ZaltatoMeAuthenticator;

public class ZaltatoMeAuthenticatorService extends Service {
	private ZaltatoMeAuthenticator zaltatoMeAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		zaltatoMeAuthenticator = new ZaltatoMeAuthenticator(getApplicationContext());
	}

	@Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The platform calls onCreate before onBind, so the field is set here.
        return zaltatoMeAuthenticator.getIBinder();
    }
}
