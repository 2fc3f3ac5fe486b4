package tv.zaltato.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.FirebaseMessagingService;

import stubs.server.StubServer;
import tv.zaltato.android.recommendation.TvProviderRows;

/**
 * The host's part of starting the program, as Android does it, under Robolectric: the stub server
 * stands in for the app's servers, Robolectric has created the manifest's application, and this
 * class launches the manifest's launcher activity, runs the main looper, follows every activity
 * the program starts (and hands results back to the caller), gives the user's input (taps, typed
 * text, keys on the program's own views, screen by screen, from an input file), prints which
 * screen is shown and saves a picture of each (target/screens/NN-Screen.png).
 *
 * Input file (java properties): step.1 .. step.N, each "Screen kind [target] [arguments]" (Screen
 * is the activity's simple name; a view is named by its id name, by the text it shows in quotes,
 * case aside, or by its class's simple name; a dialog the screen shows is searched first):
 *   Screen tap view            a finger down and up on the view, at a point of it that no other
 *                              view covers (given to the view itself if none is free)
 *   Screen longpress view      the same, held past the long-press timeout
 *   Screen tapat view X Y      a tap at a point inside the view, X and Y fractions of its width
 *                              and height (keys a view draws itself, such as the PIN pad)
 *   Screen type view text      a tap, then the text replaces the field's content
 *   Screen key NAME [long]     a key of the remote (KeyEvent name without KEYCODE_), to the dialog
 *                              if one shows, else to the activity; long: held (a long press)
 *   Screen wait SECONDS        the user waits (device time runs on)
 *   Screen home SECONDS        Home: the app is left (onUserLeaveHint; picture-in-picture if the
 *                              activity enters it, its window resized, else stopped) and reopened
 *                              after SECONDS
 *   Screen view URI            a link opened on the device: a VIEW intent to the running app
 *   Screen push k=v; k=v       a push message (data keys, or gcm.n.title / gcm.n.body for a
 *                              notification) delivered to the manifest's messaging service
 *   Screen jobs                the system runs the jobs the program scheduled (JobScheduler)
 *   Screen preview ROW         the TV home screen previews the first programme of the app's row
 *                              ROW: a session of the TV input service its preview video names,
 *                              tuned to that video
 * Options: data = the launch intent's data (a VIEW intent, as a link or a recommendation starts the
 * app); device = tv: an Android TV (leanback, television UI mode, wired network, picture-in-picture,
 * the TV provider); screen = the device's screen as resource qualifiers (default SCREEN, e.g.
 * w360dp-h740dp-port-xxhdpi for a phone); ${name} takes another property; settle = seconds the
 * last screen must stay unchanged after the last step (default 6); timeout = seconds for the whole start (default 120);
 * expect = the screen the start should end on (checked by the caller); stub.* = a setting of the
 * stub server (a system property, e.g. stub.release); pick.image = a colour (#rrggbb): a chooser
 * the program starts is answered with a picture of it, as the user picks one. A step waits until its
 * screen shows its view and the screen's picture is taken; a picture is taken once the screen
 * stops changing (or after 3 s of movement). The screen's name has "-tag" for each fragment shown
 * and "+Class" for each dialog shown. The services the program starts are created and started.
 */
public class Host {
    /** The device: a 1280x720 landscape screen at mdpi, the size the program lays itself out for. */
    public static final String SCREEN = "w1280dp-h720dp-land-mdpi";
    public final Properties input;
    private final List<String> steps = new ArrayList<>();
    private final File screens = new File("target/screens");

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        Intent intent;
        int requestCode;
        boolean paused, stopped;
    }

    private final List<Entry> stack = new ArrayList<>();
    private String screen = "";
    private int stableTicks;
    private long stableSince;
    private boolean pictured;
    private Bitmap lastFrame;
    private int sameFrames;
    private int pictureNo;
    private int stepIndex;
    private final List<String> messages = new ArrayList<>();
    /** What kept the user from a view a step names: 0 px, off the screen, covered, or never shown. */
    private final List<String> faults = new ArrayList<>();
    private Toast lastToast;
    /** Device time (uptime ms) until which the steps wait: a wait step, or the time away from the app. */
    private long resumeAt;
    /** The activity left by Home, and the entries that were visible then; null while in the app. */
    private Entry away;
    private final List<Entry> awayVisible = new ArrayList<>();
    /** The configuration of the full window, while the app is in picture-in-picture's small one. */
    private Configuration fullWindow, smallWindow;
    private static boolean createdInPictureInPicture;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<JobService, JobParameters> jobs = new LinkedHashMap<>();
    private int notifications;

    public Host(Properties input) {
        this.input = input;
        for (int i = 1; input.getProperty("step." + i) != null; i++) steps.add(expand(input.getProperty("step." + i)));
    }

    /** Reads an input file: a path, or a resource on the test class path (e.g. start/anna.properties). */
    public static Host load(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(name);
        try (InputStream in = f.isFile() ? new FileInputStream(f) : Host.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("input file not found: " + name);
            p.load(in);
        }
        return new Host(p);
    }

    private String expand(String s) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(input.getProperty(m.group(1), "")));
        m.appendTail(sb);
        return sb.toString();
    }

    private static void print(String s) {
        System.out.println("[start] " + s);
        System.out.flush();
    }

    /** Starts the stub server and the manifest's launcher activity, then runs until the end. */
    public void start() throws Exception {
        // the stub server's own settings (stubs/server/README.md), e.g. stub.release
        for (String n : input.stringPropertyNames()) if (n.startsWith("stub.")) System.setProperty(n, input.getProperty(n));
        int port = StubServer.start(443, 80);
        StubServer.reset();   // the servers as their data files describe them
        print("stub server on https port " + port);
        Application app = RuntimeEnvironment.getApplication();
        print("application " + app.getClass().getName());
        HostPlayServices.install(app);
        // the manifest's install-time permission, which the system grants at install (Robolectric grants none)
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        HostUrlStack.install();
        // the content providers of the manifest, which Android installs at the start of the process
        // (Robolectric's environment leaves them out)
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (pkg.providers != null) {
            for (ProviderInfo pi : pkg.providers) {
                ContentProviderController.of(Class.forName(pi.name).asSubclass(ContentProvider.class).getDeclaredConstructor().newInstance()).create(pi);
                print("content provider " + pi.name);
            }
        }
        if (screens.isDirectory()) {
            File[] old = screens.listFiles((d, n) -> n.endsWith(".png"));
            if (old != null) for (File f : old) f.delete();
        }
        screens.mkdirs();

        String qualifiers = input.getProperty("screen");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            // the process learns its screen before any activity, as on a device that has this one
            app.onConfigurationChanged(app.getResources().getConfiguration());
            print("screen " + qualifiers);
        }
        if ("tv".equals(input.getProperty("device"))) television(app);
        startInPictureInPicture(app);

        String data = input.getProperty("data");
        Intent launcher = data == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data)).addCategory(Intent.CATEGORY_BROWSABLE);
        launcher.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no activity for " + launcher);
        launcher.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        print("launch " + found.get(0).activityInfo.name + (data == null ? "" : " with " + data));
        Entry e = new Entry();
        e.intent = launcher;
        e.requestCode = -1;
        HostInstrumentation.take();
        e.controller = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher);
        e.activity = e.controller.get();
        stack.add(e);
        launch(e);
        run();
    }

    /**
     * device=tv: what an Android TV has that the default device lacks: the leanback and
     * picture-in-picture features, the television UI mode, a wired network (announced as the
     * system does, with CONNECTIVITY_ACTION) and the TV provider (TvProviderRows, the tests'
     * stand-in for the system's).
     */
    private static void television(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        pm.setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        RuntimeEnvironment.setQualifiers("+television");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wired = ShadowNetworkCapabilities.newInstance();
        shadowOf(wired).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wired);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.setupContentProvider(TvProviderRows.class, TvContract.AUTHORITY);
        print("device: Android TV (leanback, television UI mode, wired network)");
    }

    /**
     * Runs the main looper for ms of device time. The tasks it runs are bounded (in number and in
     * wall time): an animation that always has its next frame due does not keep the clock still.
     */
    private static void advance(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms, wallEnd = System.currentTimeMillis() + 2000;
        for (int n = 0; n < 2000 && System.currentTimeMillis() < wallEnd; n++) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) break;
            if (next > SystemClock.uptimeMillis()) SystemClock.setCurrentTimeMillis(next);
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) SystemClock.setCurrentTimeMillis(end);
    }

    private void run() throws Exception {
        long settleMs = (long) (Double.parseDouble(input.getProperty("settle", "6")) * 1000);
        long deadline = System.currentTimeMillis() + (long) (Double.parseDouble(input.getProperty("timeout", "120")) * 1000);
        while (true) {
            advance(100);
            Thread.sleep(20);
            follow();
            if (stack.isEmpty()) {
                print("the program closed its last activity");
                return;
            }
            if (away == null) observe();
            else showMessages();
            if (SystemClock.uptimeMillis() < resumeAt) {
                // the user waits, or is away from the app
            } else if (away != null) {
                comeBack();
            } else if (stepIndex < steps.size()) {
                if (pictured && step(steps.get(stepIndex))) {
                    stepIndex++;
                    // the screen after the user's input gets its own picture once it settles
                    stableTicks = 0;
                    stableSince = System.currentTimeMillis();
                    pictured = false;
                    lastFrame = null;
                }
            } else if (pictured && System.currentTimeMillis() - stableSince > settleMs) {
                break;
            }
            if (System.currentTimeMillis() > deadline) {
                print("timeout" + (stepIndex < steps.size() ? " waiting for step " + steps.get(stepIndex) : ""));
                if (stepIndex < steps.size()) fault("not reached: " + steps.get(stepIndex));
                break;
            }
        }
        picture("end");
        print("end: screen " + screen);
        if (Boolean.getBoolean("start.dump")) dump(top().activity.getWindow().getDecorView(), "");
    }

    /** -Dstart.dump=true: the view tree of the last screen; -Dstart.dump=all: of each screen pictured. */
    private static void dump(View v, String indent) {
        String id = "";
        try {
            if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException ignored) { }
        System.out.println(indent + v.getClass().getSimpleName() + id
                + (v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE")
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]"
                + (v.getAlpha() < 1 ? " alpha=" + v.getAlpha() : "")
                + (v.getTranslationX() != 0 || v.getTranslationY() != 0 ? " tr=" + v.getTranslationX() + "," + v.getTranslationY() : "")
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    // ------------------------------------------------------------------ activities

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity topActivity() {
        Entry t = top();
        return t == null ? null : t.activity;
    }

    public String screen() {
        return screen;
    }

    public List<String> messages() {
        return messages;
    }

    public List<String> faults() {
        return faults;
    }

    private void follow() throws Exception {
        if (stack.isEmpty()) return;
        // Robolectric's own record of started activities is not used; kept empty
        ShadowActivity shadow = shadowOf(stack.get(0).activity);
        while (shadow.getNextStartedActivityForResult() != null) { }
        while (shadow.getNextStartedActivity() != null) { }
        for (HostInstrumentation.Start s : HostInstrumentation.take()) {
            Entry caller = top();
            for (Entry e : stack) if (e.activity == s.who) caller = e;
            onStart(caller, s.intent, s.requestCode);
        }
        for (Entry e : new ArrayList<>(stack)) if (e.activity.isFinishing()) onFinish(e);
        // the services the program starts and stops, which the system creates, starts and destroys
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            ComponentName cn = i.getComponent();
            if (cn == null || !cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            ServiceController<? extends Service> s = services.get(cn.getClassName());
            if (s == null) {
                print("the system starts service " + cn.getShortClassName());
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i).create();
                services.put(cn.getClassName(), s);
            }
            s.withIntent(i).startCommand(0, services.size());
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (s != null) {
                print("the system stops service " + i.getComponent().getShortClassName());
                s.destroy();
            }
        }
        for (Map.Entry<JobService, JobParameters> j : new ArrayList<>(jobs.entrySet())) {
            if (shadowOf(j.getKey()).getIsJobFinished()) {
                jobs.remove(j.getKey());
                print("job " + j.getValue().getJobId() + " finished" + (shadowOf(j.getKey()).getIsRescheduleNeeded() ? ", to be run again" : ""));
                // what the TV's home screen shows of the app: its channel rows in the TV provider
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(TvContract.Channels.CONTENT_URI,
                        new String[]{TvContract.Channels.COLUMN_DISPLAY_NAME}, null, null, null)) {
                    List<String> rows = new ArrayList<>();
                    while (c != null && c.moveToNext()) rows.add(c.getString(0));
                    if (c != null) print("TV home screen rows: " + rows);
                } catch (RuntimeException noProvider) { }
            }
        }
    }

    private void onStart(Entry caller, Intent intent, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && app.getPackageName().equals(ri.activityInfo.packageName)) cn = new ComponentName(app, ri.activityInfo.name);
        }
        HostPlayServices.Answer gms = HostPlayServices.answer(intent, input);
        if (gms != null && caller != null) {
            print("Play services' sign-in answers " + simpleName(caller.activity) + " with result " + gms.resultCode);
            shadowOf(caller.activity).receiveResult(intent, gms.resultCode, gms.data);
            return;
        }
        String pick = input.getProperty("pick.image");
        if (pick != null && caller != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            File picked = new File(app.getCacheDir(), "picked.png");
            Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.parseColor(pick));
            try (OutputStream out = new FileOutputStream(picked)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("the user picks a " + pick + " picture for " + simpleName(caller.activity));
            shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            return;
        }
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            print("intent outside the app, not followed: " + intent);
            if (requestCode >= 0 && caller != null) shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        String name = cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1);
        print((caller == null ? "the system" : simpleName(caller.activity)) + " starts " + name + (requestCode >= 0 ? " for result" : ""));
        Entry below = top();
        if (below != null && !below.paused) {
            below.controller.pause();
            below.paused = true;
        }
        Entry e = new Entry();
        e.caller = caller;
        e.intent = intent;
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent);
        e.activity = e.controller.get();
        // an activity started for result knows who called it (Activity.getCallingActivity)
        if (requestCode >= 0 && caller != null) shadowOf(e.activity).setCallingActivity(caller.activity.getComponentName());
        stack.add(e);
        launch(e);
        if (!translucent(e.activity)) {
            for (Entry b : stack) {
                if (b != e && !b.stopped) {
                    b.controller.stop();
                    b.stopped = true;
                }
            }
        }
    }

    /** Creates the activity and, unless it finished in onCreate (then it is only destroyed), starts and resumes it. */
    private static void launch(Entry e) {
        e.controller.create();
        if (e.activity.isFinishing()) {
            e.paused = e.stopped = true;
            return;
        }
        e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    private void onFinish(Entry e) {
        boolean wasTop = e == top();
        print(simpleName(e.activity) + " finishes" + (e.requestCode >= 0 ? " with result " + shadowOf(e.activity).getResultCode() : ""));
        if (!e.paused) {
            e.controller.pause();
            e.paused = true;
        }
        stack.remove(e);
        if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
            ShadowActivity s = shadowOf(e.activity);
            shadowOf(e.caller.activity).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
        }
        Entry t = top();
        if (wasTop && t != null && !t.activity.isFinishing()) {
            if (t.stopped) {
                t.controller.restart();
                t.stopped = false;
            }
            if (t.paused) {
                t.controller.resume();
                t.paused = false;
            }
        }
        if (!e.stopped) e.controller.stop();
        e.controller.destroy();
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        try {
            return t.getBoolean(0, false) || t.getBoolean(1, false);
        } finally {
            t.recycle();
        }
    }

    private static String simpleName(Activity a) {
        return a.getClass().getSimpleName();
    }

    // ------------------------------------------------------------------ what is shown

    private void observe() {
        Entry t = top();
        StringBuilder key = new StringBuilder(simpleName(t.activity));
        if (t.activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) t.activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible() && f.getTag() != null) key.append('-').append(f.getTag());
            }
        }
        for (Dialog d : dialogs()) if (owner(d) == t.activity) key.append('+').append(simpleName(d.getClass()));
        if (!key.toString().equals(screen)) {
            screen = key.toString();
            print("screen: " + screen);
            stableTicks = 0;
            stableSince = System.currentTimeMillis();
            pictured = false;
            lastFrame = null;
        } else if (++stableTicks >= 3 && !pictured) {
            // the picture is taken once the screen stops changing (3 equal frames, 100 ms apart),
            // or after 3 s of a screen that keeps moving
            Bitmap now = render();
            sameFrames = now != null && lastFrame != null && now.sameAs(lastFrame) ? sameFrames + 1 : 0;
            lastFrame = now;
            if (sameFrames >= 2 || stableTicks >= 30) {
                picture(null);
                pictured = true;
                lastFrame = null;
                sameFrames = 0;
            }
        }
        showMessages();
    }

    /** Toasts, snackbars and notifications, as they appear. */
    private void showMessages() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            message("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Entry e : stack) snackbars(e.activity.getWindow().getDecorView());
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        for (int i = notifications; i < all.size(); i++) {
            message("notification: " + all.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + all.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = all.size();
    }

    /** The activity a dialog belongs to (its context, unwrapped). */
    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The dialogs shown now, oldest first. */
    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !shown.contains(d)) shown.add(d);
        return shown;
    }

    /** The class's name, or its superclass's for an anonymous one. */
    private static String simpleName(Class<?> c) {
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    private void snackbars(View v) {
        if (v instanceof TextView && v.getId() == com.google.android.material.R.id.snackbar_text && v.isShown()) {
            String text = "snackbar: " + ((TextView) v).getText();
            if (!messages.contains(text)) message(text);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) snackbars(((ViewGroup) v).getChildAt(i));
        }
    }

    private void fault(String text) {
        faults.add(text);
        print("fault: " + text);
    }

    private void message(String text) {
        messages.add(text);
        print(text);
    }

    /** Draws the visible windows (the top one, and those below a translucent one) into a PNG. */
    public File picture(String suffix) {
        Bitmap bitmap = render();
        if (bitmap == null) return null;
        File file = new File(screens, String.format("%02d-%s%s.png", ++pictureNo, screen, suffix == null ? "" : "-" + suffix));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        print("picture " + file.getPath());
        if ("all".equals(System.getProperty("start.dump"))) {
            dump(top().activity.getWindow().getDecorView(), "");
            for (Dialog d : dialogs()) if (owner(d) == top().activity) dump(d.getWindow().getDecorView(), "");
        }
        return file;
    }

    /** What the screen shows now: the visible windows drawn bottom to top; null before layout. */
    private Bitmap render() {
        int from = stack.size() - 1;
        while (from > 0 && translucent(stack.get(from).activity)) from--;
        View topDecor = top().activity.getWindow().getDecorView();
        if (topDecor.getWidth() == 0 || topDecor.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(topDecor.getWidth(), topDecor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (int i = from; i < stack.size(); i++) stack.get(i).activity.getWindow().getDecorView().draw(canvas);
        // each dialog's window over them, dimming what is behind it, placed by its gravity
        for (Dialog d : dialogs()) {
            if (stack.subList(from, stack.size()).stream().noneMatch(e -> e.activity == owner(d))) continue;
            View decor = d.getWindow().getDecorView();
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if (decor.getWidth() == 0) continue;
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, decor.getWidth(), decor.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            decor.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    // ------------------------------------------------------------------ the user's input

    /**
     * Performs one step when its screen shows its view; false while it does not yet. The view is
     * named by its id, by the text it shows in quotes (Splash tap "Home, Kyiv"), or by its class.
     */
    private boolean step(String step) throws Exception {
        String[] w = step.trim().split("\\s+", 3);
        Activity a = top().activity;
        if (!simpleName(a).equals(w[0])) return false;
        String kind = w[1], target = w.length > 2 ? w[2] : "", text = "";
        List<Dialog> dialogs = dialogs();
        dialogs.removeIf(d -> owner(d) != a);
        Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        switch (kind) {
            case "key": {
                // "NAME long": the key held past the long-press timeout (a repeat flagged long press)
                String[] k = target.split("\\s+");
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + k[0]);
                boolean hold = k.length > 1 && k[1].equals("long");
                print("user: key " + target + " on " + w[0] + (dialog == null ? "" : " (dialog)"));
                Window.Callback to = dialog != null ? dialog : a;
                KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 0);
                to.dispatchKeyEvent(down);
                if (hold) {
                    advance(ViewConfiguration.getLongPressTimeout());
                    to.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS));
                }
                to.dispatchKeyEvent(KeyEvent.changeTimeRepeat(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), SystemClock.uptimeMillis(), 0,
                        0));   // the dispatcher state marks it as ending a long press
                return true;
            }
            case "wait":
                print("user: waits " + target + " s on " + w[0]);
                resumeAt = SystemClock.uptimeMillis() + (long) (Double.parseDouble(target) * 1000);
                return true;
            case "home":
                leave(target.isEmpty() ? 5 : Double.parseDouble(target));
                return true;
            case "view": {
                print("user: opens " + target);
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setPackage(a.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                onStart(null, link, -1);
                return true;
            }
            case "push":
                push(target);
                return true;
            case "jobs":
                runJobs();
                return true;
            case "preview":
                preview(target);
                return true;
            default:
        }
        if (kind.equals("type") || kind.equals("tapat")) {
            String[] t = target.split("\\s+", 2);
            target = t[0];
            text = t.length > 1 ? t[1] : "";
        }
        View v = null;
        for (int i = dialogs.size() - 1; i >= 0 && v == null; i--) v = find(dialogs.get(i).getWindow().getDecorView(), target);
        if (v == null) v = find(a.getWindow().getDecorView(), target);
        // a view that is off the screen (moved out by its panel) is not there for the user yet
        Rect shown = new Rect();
        if (v == null || !v.isEnabled() || !v.getGlobalVisibleRect(shown)) return false;
        if (kind.equals("tapat")) {
            String[] xy = text.split("\\s+");
            int[] at = new int[2];
            v.getLocationInWindow(at);
            print("user: taps " + target + " at " + xy[0] + "," + xy[1] + " on " + w[0]);
            touch(v.getRootView(), at[0] + v.getWidth() * Float.parseFloat(xy[0]), at[1] + v.getHeight() * Float.parseFloat(xy[1]), 60);
            return true;
        }
        long hold = kind.equals("longpress") ? ViewConfiguration.getLongPressTimeout() + 200 : 60;
        // the visible rect is clipped to the window: a view not whole on the screen shows less of
        // itself (a pixel lost to rounding in the program's own scaling is no fault)
        if (shown.width() < v.getWidth() - 1 || shown.height() < v.getHeight() - 1) {
            fault(step + ": " + v.getWidth() + "x" + v.getHeight() + " px, shown " + shown.toShortString()
                    + " of " + v.getRootView().getWidth() + "x" + v.getRootView().getHeight());
        }
        String how = tap(v, hold);
        if (!how.isEmpty()) fault(step + how);
        if (kind.equals("type")) {
            print("user: types into " + target + " on " + w[0]);
            InputConnection ic = v.onCreateInputConnection(new EditorInfo());
            ic.performContextMenuAction(android.R.id.selectAll);
            ic.commitText(text, 1);
        } else {
            print("user: " + (kind.equals("longpress") ? "long-presses " : "taps ") + target + " on " + w[0] + how);
        }
        return true;
    }

    /** The view a step names in the window at root: "text" (exact, else case aside), an id name, or a class name. */
    private static View find(View root, String target) {
        if (target.startsWith("\"")) {
            String t = target.substring(1, target.length() - 1);
            View v = shown(root, x -> x instanceof TextView && t.contentEquals(((TextView) x).getText()));
            return v != null ? v : shown(root, x -> x instanceof TextView && t.equalsIgnoreCase(((TextView) x).getText().toString()));
        }
        int id = root.getResources().getIdentifier(target, "id", root.getContext().getPackageName());
        View v = id == 0 ? null : shown(root, x -> x.getId() == id);
        return v != null ? v : shown(root, x -> simpleName(x.getClass()).equals(target));
    }

    /** The first shown view of the tree at v that matches. */
    private static View shown(View v, Predicate<View> matches) {
        if (matches.test(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A tap on v through its window, at the first point of v (its middle, then a grid over it) where
     * no other clickable view lies on top; if every point is covered, the touch goes to v itself.
     */
    private static String tap(View v, long hold) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        for (int i = -1; i < 25; i++) {
            float x = at[0] + v.getWidth() * (i < 0 ? 0.5f : (i % 5 * 2 + 1) / 10f);
            float y = at[1] + v.getHeight() * (i < 0 ? 0.5f : (i / 5 * 2 + 1) / 10f);
            if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) continue;
            View h = hit(root, x, y);
            if (h == null || related(h, v) || related(v, h)) {
                touch(root, x, y, hold);
                return "";
            }
        }
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f, hold);
        return " (covered: the touch goes to the view)";
    }

    /** Whether inner is outer or lies inside it. */
    private static boolean related(View inner, View outer) {
        for (View p = inner; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (p == outer) return true;
        return false;
    }

    /** The clickable view on top at (x, y) of the window (children in drawing order, by z then index); null if none. */
    private static View hit(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        if (v instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) children.add(((ViewGroup) v).getChildAt(i));
            children.sort((p, q) -> Float.compare(p.getZ(), q.getZ()));
            for (int i = children.size() - 1; i >= 0; i--) {
                View h = hit(children.get(i), x, y);
                if (h != null) return h;
            }
        }
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    /** A finger down at (x, y) of the view (a window's root, or a view by itself), held, then up. */
    private static void touch(View v, float x, float y, long hold) {
        long down = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
        advance(hold);
        ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    // ------------------------------------------------------------------ the system's part

    /**
     * Home: the system tells the top activity that the user leaves (onUserLeaveHint); an activity
     * that entered picture-in-picture then stays in its small window, paused, else every visible
     * activity is stopped. The user comes back after the given seconds.
     */
    private void leave(double seconds) {
        Entry t = top();
        print("user: Home on " + simpleName(t.activity));
        t.controller.userLeaving();
        awayVisible.clear();
        if (!t.paused) t.controller.pause();
        t.paused = true;
        if (t.activity.isInPictureInPictureMode()) {
            print(simpleName(t.activity) + " in picture-in-picture");
            pictureInPicture(t.activity, true);
            resizeWindow(t, true);
        } else {
            for (Entry e : stack) {
                if (!e.stopped) {
                    e.controller.stop();
                    e.stopped = true;
                    awayVisible.add(e);
                }
            }
        }
        away = t;
        resumeAt = SystemClock.uptimeMillis() + (long) (seconds * 1000);
    }

    /** The user opens the app again (from picture-in-picture, or from the launcher's recents). */
    private void comeBack() {
        Entry t = top();
        print("user: back to the app");
        if (t.activity.isInPictureInPictureMode()) {
            ReflectionHelpers.setField(shadowOf(t.activity), "isInPictureInPictureMode", false);
            pictureInPicture(t.activity, false);
            resizeWindow(t, false);
        }
        for (Entry e : awayVisible) {
            if (stack.contains(e)) {
                e.controller.restart();
                e.stopped = false;
            }
        }
        if (t.paused) t.controller.resume();
        t.paused = false;
        away = null;
        screen = "";
    }

    /**
     * The system resizes the window of an activity entering (a small window) or leaving
     * picture-in-picture: an activity whose manifest does not take that change in configChanges is
     * created anew, and one created in the small window is in picture-in-picture from its start.
     */
    private void resizeWindow(Entry t, boolean small) {
        if (small) {
            fullWindow = new Configuration(t.activity.getApplication().getResources().getConfiguration());
            smallWindow = new Configuration(fullWindow);
            smallWindow.screenWidthDp = 240;
            smallWindow.screenHeightDp = 135;
            smallWindow.smallestScreenWidthDp = 135;
            smallWindow.screenLayout = (fullWindow.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_SMALL;
        }
        Activity before = t.activity;
        createdInPictureInPicture = small;
        t.controller.configurationChange(small ? smallWindow : fullWindow, t.activity.getResources().getDisplayMetrics(),
                fullWindow.diff(smallWindow));
        createdInPictureInPicture = false;
        t.activity = t.controller.get();
        if (t.activity == before) return;
        // created anew and resumed, its window not yet shown: shown, and paused as the one before
        t.controller.visible();
        if (t.paused) t.controller.pause();
        print(simpleName(before) + " created anew for the " + (small ? "small" : "full") + " window");
    }

    /** An activity created while this is set starts in picture-in-picture (the small window's). */
    private static void startInPictureInPicture(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity a, Bundle state) {
                if (createdInPictureInPicture) ReflectionHelpers.setField(shadowOf(a), "isInPictureInPictureMode", true);
            }
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static void pictureInPicture(Activity a, boolean in) {
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchPictureInPictureModeChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, in),
                ReflectionHelpers.ClassParameter.from(Configuration.class, a.getResources().getConfiguration()));
    }

    /**
     * A push message, as Firebase hands it to the manifest's messaging service (the service for
     * com.google.firebase.MESSAGING_EVENT): "k=v; k=v" becomes the message's extras.
     */
    private void push(String pairs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no messaging service");
        Bundle extras = new Bundle();
        for (String kv : pairs.split(";")) {
            String[] p = kv.split("=", 2);
            extras.putString(p[0].trim(), p.length > 1 ? p[1].trim() : "");
        }
        print("push to " + found.get(0).serviceInfo.name + ": " + pairs);
        ServiceController<? extends Service> s = Robolectric.buildService(Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class)).create();
        // Google Play services' intent; the library turns it into the service's callbacks on its own thread
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        Thread handler = new Thread(() -> ((FirebaseMessagingService) s.get()).handleIntent(message), "Firebase-Messaging-Intent-Handle");
        handler.start();
        handler.join(10000);
        s.destroy();
    }

    /** The system runs each job the program scheduled: its JobService gets onStartJob with the job's id and extras. */
    private void runJobs() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        print("the system runs the scheduled jobs: " + pending.size());
        for (JobInfo job : pending) {
            if (!job.isPeriodic()) scheduler.cancel(job.getId());   // a one-time job is dropped once it runs
            JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                    false, false, false, null, null, null);
            print("job " + job.getId() + ": " + job.getService().getShortClassName());
            if (service.onStartJob(params)) jobs.put(service, params);
        }
    }

    /**
     * The TV home screen previews the first programme of one of the app's rows (channels of the TV
     * provider by display name): it opens a session of the TV input service that the programme's
     * preview video URI names (its "input" parameter) and tunes it to that URI.
     */
    private void preview(String row) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long channel = -1;
        try (Cursor c = resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (row.equals(c.getString(c.getColumnIndexOrThrow(TvContract.Channels.COLUMN_DISPLAY_NAME)))) channel = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        }
        String video = null;
        try (Cursor c = resolver.query(TvContract.PreviewPrograms.CONTENT_URI, null, null, null, null)) {
            while (video == null && c != null && c.moveToNext()) {
                if (c.getLong(c.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)) == channel) {
                    video = c.getString(c.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI));
                }
            }
        }
        if (video == null) {
            print("TV home screen: no programme with a preview video in row " + row);
            return;
        }
        String input = Uri.parse(video).getQueryParameter("input");
        ComponentName cn = ComponentName.unflattenFromString(input);
        TvInputService service = (TvInputService) Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class)).create().get();
        TvInputService.Session session = service.onCreateSession(input);
        boolean tuned = session != null && session.onTune(Uri.parse(video));
        print("TV home screen previews row " + row + ": " + video + (tuned ? ", tuned" : ", the input does not tune"));
    }
}
