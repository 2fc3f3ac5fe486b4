package tv.zaltato.android.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZaltatoFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Only the flag is reset here; the refreshed token itself is neither read nor stored by this
     * service.
     */
    @Override
    public void onTokenRefresh() {
        // mark the token as not yet sent so it gets sent again
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("FirebaseTokenSended", false).apply();
    }

}
