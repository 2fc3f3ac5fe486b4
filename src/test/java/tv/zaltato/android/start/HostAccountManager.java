/*
 * Stand-in for the Android host's account manager service (AccountManagerService), which
 * Robolectric does not run: its ShadowAccountManager keeps accounts in memory but never calls an
 * app's authenticator. Here addAccount does what the system does for an app: it finds the
 * authenticator service the manifest declares for the account type (action
 * android.accounts.AccountAuthenticator, meta-data android.accounts.AccountAuthenticator), binds it,
 * calls its addAccount, starts the activity the authenticator answers with (KEY_INTENT) from the
 * caller's activity, and completes the future with the result that activity hands back through its
 * AccountAuthenticatorResponse. Everything else stays Robolectric's in-memory account store.
 */
package tv.zaltato.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The shadow has no fields of its own: each addAccount call keeps its whole state in the Future it
 * returns, so calls do not share anything here.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        // The future exists before any lookup so that every path returns the same object,
        // completed on failure or still pending while the authenticator works; the caller never
        // gets null.
        Future future = new Future(callback, handler);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            Class<? extends Service> serviceClass = null;
            // The loop does not break, so when several services in the app name the same account
            // type, the last one the package manager lists is bound.
            for (ResolveInfo ri : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                Bundle meta = ri.serviceInfo.metaData;
                // getInt yields 0 when the meta-data entry is missing, which authenticatorType
                // turns into null, so that service is skipped.
                if (meta != null && accountType.equals(authenticatorType(app, meta.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME)))) {
                    // A manifest entry that does not name a Service subclass throws
                    // ClassCastException here, which the catch below reports as an
                    // AuthenticatorException.
                    serviceClass = Class.forName(ri.serviceInfo.name).asSubclass(Service.class);
                    bind.setClassName(app, ri.serviceInfo.name);
                }
            }
            if (serviceClass == null) {
                future.fail(new AuthenticatorException("no authenticator for " + accountType));
                return future;
            }
            // the system holds this permission when it calls into an authenticator
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            // create() runs the service's onCreate before onBind, as a bound service gets it on a
            // device; onBind receives the bind intent, now addressed to the matched class.
            Service service = Robolectric.buildService(serviceClass, bind).create().get();
            IBinder binder = service.onBind(bind);
            // Copying keeps the caller's Bundle free of the caller uid and pid keys added next.
            Bundle options = addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions);
            options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
            options.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());
            // asInterface on an in-process Stub returns the authenticator itself, so this call
            // runs on the current thread, and an authenticator that answers at once completes the
            // future before addAccount returns.
            IAccountAuthenticator.Stub.asInterface(binder).addAccount(new Response(future, activity),
                    accountType, authTokenType, requiredFeatures, options);
        } catch (Exception e) {
            // Reflection, XML and authenticator failures all reach the caller through the future
            // rather than as a thrown exception.
            future.fail(new AuthenticatorException(e));
        }
        return future;
    }

    /** The accountType of the authenticator XML the service's meta-data names. */
    private static String authenticatorType(Application app, int xmlRes) throws Exception {
        // 0 is what a missing meta-data entry gives and is never a valid resource id.
        if (xmlRes == 0) return null;
        try (XmlResourceParser p = app.getResources().getXml(xmlRes)) {
            // Only the first account-authenticator tag is read; without one, or without its
            // accountType attribute, the result is null and the service does not match.
            for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG && "account-authenticator".equals(p.getName())) {
                    return p.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                }
            }
        }
        return null;
    }

    /** What the system's session does with the authenticator's answers. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        private final Future future;
        private final Activity activity;

        Response(Future future, Activity activity) {
            this.future = future;
            this.activity = activity;
        }

        /**
         * A Bundle with KEY_INTENT leaves the future pending until onResult comes again without an
         * intent, or onError; without a caller activity that Bundle itself becomes the result.
         */
        @Override
        public void onResult(Bundle result) {
            Intent intent = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // the authenticator asks for its screen: started from the caller's activity
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
            } else {
                future.set(result);
            }
        }

        /**
         * There is no session timeout to renew, so nothing is kept.
         */
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Each code maps to the exception type getResult rethrows: canceled to
            // OperationCanceledException, network to IOException, any other code to
            // AuthenticatorException.
            if (code == AccountManager.ERROR_CODE_CANCELED) future.fail(new OperationCanceledException(message));
            else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) future.fail(new IOException(message));
            else future.fail(new AuthenticatorException(message));
        }
    }

    /**
     * A latch of one makes the future settle once: the first set or fail wins and later calls are
     * ignored.
     */
    private static class Future implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception error;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // Without a handler the callback runs on the main looper.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        synchronized void set(Bundle bundle) {
            // A count of 0 means already settled, so a late cancel or a second onResult cannot
            // replace a result already delivered.
            if (done.getCount() == 0) return;
            result = bundle;
            finish();
        }

        synchronized void fail(Exception e) {
            if (done.getCount() == 0) return;
            error = e;
            finish();
        }

        private void finish() {
            done.countDown();
            // The callback is posted rather than run inline, so it runs after set or fail returns
            // and outside their lock, when the handler's looper runs.
            if (callback != null) handler.post(() -> callback.run(this));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Returns true even if the future was already done; fail then ignores it and
            // isCancelled keeps reporting the earlier outcome.
            fail(new OperationCanceledException());
            return true;
        }

        @Override
        public boolean isCancelled() {
            // Also true when the authenticator reported ERROR_CODE_CANCELED through onError.
            return error instanceof OperationCanceledException;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // A null unit means waiting without a time limit.
            return getResult(0, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            // A settled future may be read on the main thread; a pending one there throws, since
            // the activity start posted to the main looper could not run while that thread waits.
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
            try {
                // A timeout throws but leaves the future pending, so a later getResult can still
                // get the result.
                if (unit == null) done.await();
                else if (!done.await(timeout, unit)) throw new OperationCanceledException("timeout");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // fail is only ever given these three types, so with no error the result is returned,
            // which is null when the authenticator answered with a null Bundle.
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof IOException) throw (IOException) error;
            if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
            return result;
        }
    }
}
