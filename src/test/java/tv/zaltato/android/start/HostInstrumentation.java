/*
 * Part of the Android host's activity manager: it knows which activity started which. Robolectric's
 * ShadowInstrumentation records the started intents but not the activity that started each one,
 * which the host needs to hand a result back to the right caller (e.g. a fragment of a screen that
 * starts a dialog while another activity is still fading out on top of it).
 */
package tv.zaltato.android.start;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    /** One activity start: who asked, for which intent, with which request code (-1: no result). */
    public static final class Start {
        public final Context who;
        public final Intent intent;
        public final int requestCode;

        Start(Context who, Intent intent, int requestCode) {
            this.who = who;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static final List<Start> starts = new ArrayList<>();

    /** The starts since the last call, oldest first. */
    public static List<Start> take() {
        synchronized (starts) {
            List<Start> list = new ArrayList<>(starts);
            starts.clear();
            return list;
        }
    }

    private static void record(Context who, Intent intent, int requestCode) {
        synchronized (starts) {
            starts.add(new Start(who, intent, requestCode));
        }
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                               Intent intent, int requestCode, Bundle options) {
        record(who, intent, requestCode);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target,
                                                               Intent intent, int requestCode, Bundle options) {
        record(who, intent, requestCode);
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /** Play services' own services are not part of the host (HostPlayServices): binding them fails. */
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return !HostPlayServices.owns(intent) && super.bindService(intent, flags, executor, connection);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return !HostPlayServices.owns(intent) && super.bindService(intent, connection, flags);
    }
}
