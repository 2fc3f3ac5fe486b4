/*
 * Part of the Android host: Google Play services on the device. The packages of Play services and
 * the Play Store, signed with Google's key, and Play services' sign-in screen, which the SDK's
 * sign-in hub (SignInHubActivity) starts for result. The screen is answered as Play services answers the hub:
 * with the Google account the user picks and the server auth code Google issues for it, from the
 * input file: google.account (its e-mail) and google.code (a social token the stub server knows,
 * stubs/server/README.md). Without them the user leaves the screen (RESULT_CANCELED).
 */
package tv.zaltato.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class HostPlayServices {
    private static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private HostPlayServices() {}

    /** Installs Play services and the Play Store (current versions, enabled, Google's signature). */
    public static void install(Application app) {
        // Google's certificate, as the client library lists it for checking Play services
        Object[] google = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(app.getClassLoader(), "com.google.android.gms.common.zzm"), "zza");
        Signature cert = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(google[0], "zzf"));
        for (String name : new String[]{GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = 240_000_000;
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.enabled = true;
            p.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            p.signatures = new Signature[]{cert};
            shadowOf(app.getPackageManager()).installPackage(p);
        }
    }

    /** Whether the intent is addressed to Play services. */
    static boolean owns(Intent intent) {
        String to = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        return GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE.equals(to);
    }

    /** The answer of Play services' sign-in screen to the hub's intent; null for any other intent. */
    public static Answer answer(Intent intent, Properties input) throws Exception {
        if (!owns(intent) || !SIGN_IN.equals(intent.getAction())) return null;
        String email = input.getProperty("google.account"), code = input.getProperty("google.code");
        if (email == null || code == null) return new Answer(Activity.RESULT_CANCELED, null);
        JSONObject json = new JSONObject().put("email", email).put("serverAuthCode", code)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", email).put("grantedScopes", new JSONArray().put("email"));
        GoogleSignInAccount account = ReflectionHelpers.callStaticMethod(GoogleSignInAccount.class, "zab", ClassParameter.from(String.class, json.toString()));
        SignInAccount signIn = ReflectionHelpers.callConstructor(SignInAccount.class, ClassParameter.from(String.class, email),
                ClassParameter.from(GoogleSignInAccount.class, account), ClassParameter.from(String.class, email));
        return new Answer(Activity.RESULT_OK, new Intent().putExtra("signInAccount", signIn));
    }

    /** A result code and its data. */
    public static final class Answer {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
