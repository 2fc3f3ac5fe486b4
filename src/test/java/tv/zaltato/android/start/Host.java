package tv.zaltato.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * The host's part of starting the program, as Android does it, under Robolectric: the stub server
 * stands in for the app's servers, Robolectric has created the manifest's application, and this
 * class launches the manifest's launcher activity, runs the main looper, follows every activity
 * the program starts (and hands results back to the caller), gives the user's input (taps, typed
 * text, keys on the program's own views, screen by screen, from an input file), prints which
 * screen is shown and saves a picture of each (target/screens/NN-Screen.png).
 *
 * Input file (java properties): step.1 .. step.N = "Screen tap view", "Screen type view text" or
 * "Screen key NAME" (Screen is the activity's simple name; view the program's view id name, or the
 * text the view shows in quotes; NAME a KeyEvent name without KEYCODE_); ${name} takes another
 * property; settle = seconds the last screen must stay unchanged after the last step (default 6);
 * timeout = seconds for the whole start (default 120); expect = the screen the start should end on
 * (checked by the caller). A step waits until its screen shows its view and the screen's picture
 * is taken; a picture is taken once the screen stops changing (or after 3 s of movement).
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
    private Toast lastToast;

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
        // settings of the stub server that the input file gives (stub.*, stubs/server/README.md)
        for (String k : input.stringPropertyNames()) if (k.startsWith("stub.")) System.setProperty(k, input.getProperty(k));
        int port = StubServer.start(443, 80);
        StubServer.reset();   // the servers as their data files describe them
        print("stub server on https port " + port);
        Application app = RuntimeEnvironment.getApplication();
        print("application " + app.getClass().getName());
        HostPlayServices.install(app);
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

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
        launcher.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        print("launch " + found.get(0).activityInfo.name);
        Entry e = new Entry();
        e.intent = launcher;
        e.requestCode = -1;
        HostInstrumentation.take();
        e.controller = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher);
        e.activity = e.controller.get();
        stack.add(e);
        e.controller.setup();
        run();
    }

    private void run() throws Exception {
        long settleMs = (long) (Double.parseDouble(input.getProperty("settle", "6")) * 1000);
        long deadline = System.currentTimeMillis() + (long) (Double.parseDouble(input.getProperty("timeout", "120")) * 1000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            main.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            follow();
            if (stack.isEmpty()) {
                print("the program closed its last activity");
                return;
            }
            observe();
            if (stepIndex < steps.size()) {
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
                break;
            }
        }
        picture("end");
        print("end: screen " + screen);
        if (Boolean.getBoolean("start.dump")) dump(top().activity.getWindow().getDecorView(), "");
    }

    /** -Dstart.dump=true: the view tree of the last screen. */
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
        if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
            print("intent outside the app, not followed: " + intent);
            if (requestCode >= 0 && caller != null) shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        String name = cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1);
        print((caller == null ? "" : simpleName(caller.activity)) + " starts " + name + (requestCode >= 0 ? " for result" : ""));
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
        e.controller.setup();
        if (!translucent(e.activity)) {
            for (Entry b : stack) {
                if (b != e && !b.stopped) {
                    b.controller.stop();
                    b.stopped = true;
                }
            }
        }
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
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            message("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Entry e : stack) snackbars(e.activity.getWindow().getDecorView());
    }

    private void snackbars(View v) {
        if (v instanceof TextView && v.getId() == com.google.android.material.R.id.snackbar_text && v.isShown()) {
            String text = "snackbar: " + ((TextView) v).getText();
            if (!messages.contains(text)) message(text);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) snackbars(((ViewGroup) v).getChildAt(i));
        }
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
        return bitmap;
    }

    // ------------------------------------------------------------------ the user's input

    /**
     * Performs one step when its screen shows its view; false while it does not yet. The view is
     * named by its id, or by the text it shows in quotes: Splash tap "Home, Kyiv".
     */
    private boolean step(String step) {
        String[] w = step.trim().split("\\s+", 3);
        Activity a = top().activity;
        if (!simpleName(a).equals(w[0])) return false;
        String target = w[2], text = "";
        if (w[1].equals("key")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + target);
            print("user: key " + target + " on " + w[0]);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return true;
        }
        if (w[1].equals("type")) {
            String[] t = target.split("\\s+", 2);
            target = t[0];
            text = t.length > 1 ? t[1] : "";
        }
        View v;
        if (target.startsWith("\"")) {
            String shownText = target.substring(1, target.length() - 1);
            v = shown(a.getWindow().getDecorView(), t -> t instanceof TextView && shownText.contentEquals(((TextView) t).getText()));
        } else {
            int id = a.getResources().getIdentifier(target, "id", a.getPackageName());
            v = id == 0 ? null : shown(a.getWindow().getDecorView(), t -> t.getId() == id);
        }
        if (v == null || !v.isEnabled()) return false;
        tap(a, v);
        if (w[1].equals("type")) {
            print("user: types into " + target + " on " + w[0]);
            InputConnection ic = v.onCreateInputConnection(new EditorInfo());
            ic.performContextMenuAction(android.R.id.selectAll);
            ic.commitText(text, 1);
        } else {
            print("user: taps " + target + " on " + w[0]);
        }
        return true;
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

    /** A finger down and up at the middle of the view, through the activity's window. */
    private static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
