package tv.zaltato.android.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tv.zaltato.android.SignedIn.idle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;
import tv.zaltato.android.R;
import tv.zaltato.android.SignedIn;
import tv.zaltato.android.activity.Main;
import tv.zaltato.android.start.HostAccountManager;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.v2.UiDriver;
import tv.zaltato.android.v2.UiDriver.Panels;
import tv.zaltato.android.v2.ui.common.FullScreenEditView;
import tv.zaltato.android.v2.ui.left.LeftPanel;
import tv.zaltato.android.v2.ui.left.LeftRoot;
import tv.zaltato.android.v2.ui.right.RightPanel;
import tv.zaltato.android.v2.ui.right.RightRoot;

/**
 * The main screen's UI (v2_main + v2_ui in Main) driven by UiDriver. Each test signs in the way
 * the program does (ZaltatoMe password sign-in on the stub server, Auth.login, the first TV
 * profile) until Auth is ready, then starts Main, whose onResume inflates v2_ui into mainFrame.
 * The screen is the one the start command uses: 1280x720 landscape at mdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = HostAccountManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiViewTest {

    private ActivityController<Main> main;
    private UiView ui;
    private LeftPanel leftPanel;
    private RightPanel rightPanel;
    private LeftRoot leftRoot;
    private RightRoot rightRoot;

    @Before
    public void startMain() throws Exception {
        // UiDriver lives as long as the JVM, the application is new for each test
        closeUi();
        SignedIn.anna();

        main = Robolectric.buildActivity(Main.class).setup();
        idle(200);
        ui = main.get().findViewById(R.id.ui);
        assertNotNull("Main did not add v2_ui", ui);
        leftPanel = ui.findViewById(R.id.leftPanel);
        rightPanel = ui.findViewById(R.id.rightPanel);
        leftRoot = ui.findViewById(R.id.leftRoot);
        rightRoot = ui.findViewById(R.id.rightRoot);
    }

    @After
    public void stopMain() {
        if (main != null) {
            UiDriver.INSTANCE.setCompactMode(true);
            closeUi();
            main.pause().stop().destroy();
        }
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void mainInflatesItsLayoutAndTheUiIntoMainFrame() throws Exception {
        Main activity = main.get();
        assertFalse("Main left for Splash", activity.isFinishing());
        ViewGroup mainFrame = activity.findViewById(R.id.mainFrame);
        assertNotNull(activity.findViewById(R.id.videoFrame));
        assertSame(mainFrame, ui.getParent());
        for (int id : new int[]{R.id.leftPanel, R.id.rightPanel, R.id.topPanel, R.id.leftRoot, R.id.rightRoot, R.id.popUpPanel}) {
            View v = ui.findViewById(id);
            assertNotNull(activity.getResources().getResourceEntryName(id), v);
            assertTrue(activity.getResources().getResourceEntryName(id) + " not attached", v.isAttachedToWindow());
        }
        picture("closed");
    }

    @Test
    public void selectingTheLeftPanelSlidesItAndItsRootInAndLeavesTheRightSideOut() throws Exception {
        float uiW = ui.getWidth();
        // closed: everything off-screen, no vignette
        assertEquals(-leftPanel.getWidth() - 10f, leftPanel.getX(), 0f);
        assertEquals(-leftRoot.getWidth() - 10f, leftRoot.getX(), 0f);
        assertEquals(uiW, rightPanel.getX(), 0f);
        assertEquals(uiW + 10f, rightRoot.getX(), 0f);
        assertEquals(0, ui.getBackground().getAlpha());

        UiDriver.INSTANCE.setSelectedPanel(Panels.LEFT);
        assertTrue("selecting a panel opens the UI", UiDriver.INSTANCE.getOpen());
        idle(600);
        picture("left");

        assertEquals(1f, UiDriver.INSTANCE.getOpenFraction(), 0f);
        assertEquals(255, ui.getBackground().getAlpha());
        // the root at the left edge, the panel right beside it
        assertEquals(0f, leftRoot.getX(), 0f);
        assertEquals(leftRoot.getWidth(), leftPanel.getX(), 0f);
        assertEquals(72, leftRoot.getWidth());
        // the unselected right side stays out
        assertEquals(uiW, rightPanel.getX(), 0f);
        assertEquals(uiW + 10f, rightRoot.getX(), 0f);

        // compact (the start): only the channels' 192 dp column; full: 912 dp
        assertEquals(192, leftPanel.getWidth());
        UiDriver.INSTANCE.setCompactMode(false);
        idle(600);
        assertEquals(912, leftPanel.getWidth());
        picture("left-full");
        UiDriver.INSTANCE.setCompactMode(true);
        idle(600);
        assertEquals(192, leftPanel.getWidth());
    }

    @Test
    public void anIdleLeftPanelGoesMinimalAndBackOnlyLeavesMinimal() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_LEFT);          // closed UI: Left selects and opens the left panel
        assertTrue("a key makes the remote the input method", MethodSelector.getInstance().isRemote());
        assertSame(Panels.LEFT, UiDriver.INSTANCE.getSelectedPanel());
        assertSame(leftPanel, UiDriver.INSTANCE.getFocusedView());
        idle(4800);
        assertFalse(UiDriver.INSTANCE.getMinimal());
        idle(700);                                // 5 s without input: UiView accepts (left, compact)
        assertTrue(UiDriver.INSTANCE.getMinimal());
        idle(500);
        picture("minimal");
        assertEquals(1f, UiDriver.INSTANCE.getMinimalFraction(), 0f);
        assertEquals("vignette off in minimal mode", 0, ui.getBackground().getAlpha());
        assertEquals("panel over its root", 0f, leftPanel.getX(), 0f);

        key(KeyEvent.KEYCODE_BACK);               // leaves minimal, does not close
        assertFalse(UiDriver.INSTANCE.getMinimal());
        assertTrue(UiDriver.INSTANCE.getOpen());
        idle(500);
        assertEquals(leftRoot.getWidth(), leftPanel.getX(), 0f);
        assertEquals(255, ui.getBackground().getAlpha());

        // the right panel: UiView does not accept minimal, so it never comes
        closeUi();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(Panels.RIGHT, UiDriver.INSTANCE.getSelectedPanel());
        idle(6000);
        assertFalse(UiDriver.INSTANCE.getMinimal());
        assertTrue(UiDriver.INSTANCE.getOpen());

        long t = SystemClock.uptimeMillis();    // a touch: touch is the input method again
        main.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 640, 360, 0));
        assertEquals(MethodSelector.TYPE_TOUCH, MethodSelector.getInstance().getType());
    }

    @Test
    public void aRightMenuLinkOpensTheRightPanelAndBackClosesAndClearsIt() throws Exception {
        UiDriver.INSTANCE.applyIntentData(Uri.parse("zaltato://main?zone=right&menu=bill"));
        assertSame(Panels.RIGHT, UiDriver.INSTANCE.getSelectedPanel());
        assertEquals("bill", UiDriver.INSTANCE.getPreSelectState().getMenu());
        idle(600);
        picture("right");
        float uiW = ui.getWidth();
        // the root at the right edge, the panel's right edge against it
        assertEquals(uiW - rightRoot.getWidth(), rightRoot.getX(), 0f);
        assertEquals(rightRoot.getX(), rightPanel.getX() + rightPanel.getWidth(), 0f);
        assertEquals(-leftPanel.getWidth() - 10f, leftPanel.getX(), 0f);

        key(KeyEvent.KEYCODE_BACK);
        assertFalse(UiDriver.INSTANCE.getOpen());
        idle(600);
        assertEquals(0f, UiDriver.INSTANCE.getOpenFraction(), 0f);
        assertSame(Panels.NONE, UiDriver.INSTANCE.getSelectedPanel());
        assertNull(UiDriver.INSTANCE.getPreSelectState());
        assertNull(UiDriver.INSTANCE.getFocusedView());
        assertEquals(uiW, rightPanel.getX(), 0f);
        assertEquals(0, ui.getBackground().getAlpha());
    }

    /** The channel list's search field writes in its 16 sp at a phone's density, not in 16 sp times the density. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void theSearchFieldWritesInItsSpSizeAtAPhonesDensity() throws Exception {
        UiDriver.INSTANCE.setSelectedPanel(Panels.LEFT);
        idle(600);
        leftPanel.findViewById(R.id.search).performClick();
        idle(600);
        FullScreenEditView field = find(main.get().getWindow().getDecorView(), FullScreenEditView.class);
        assertNotNull("the search field", field);
        assertEquals(16 * field.getResources().getDisplayMetrics().scaledDensity, field.getTextSize(), 0.5f);
    }

    // ------------------------------------------------------------------ helpers

    /** A key pressed and released on Main, as the window delivers it. */
    private void key(int code) {
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The first view of the class in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Closes the UI and lets the close animation end (which clears the selection). */
    private static void closeUi() {
        UiDriver.INSTANCE.setOpen(false);
        idle(600);
    }

    /** Draws the activity's window into target/screens/uitest-NAME.png. */
    private void picture(String name) throws Exception {
        View decor = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "uitest-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
