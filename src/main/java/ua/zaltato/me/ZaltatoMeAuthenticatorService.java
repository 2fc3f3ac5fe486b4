package ua.zaltato.me;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class ZaltatoMeAuthenticatorService extends Service {
	private ZaltatoMeAuthenticator zaltatoMeAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// Android calls onCreate before onBind, so the authenticator exists whenever its binder is
		// returned.
		zaltatoMeAuthenticator = new ZaltatoMeAuthenticator(getApplicationContext());
	}

	@Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return zaltatoMeAuthenticator.getIBinder();
    }
}
