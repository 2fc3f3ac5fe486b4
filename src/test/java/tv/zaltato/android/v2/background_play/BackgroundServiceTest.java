/*
 * Robolectric tests for BackgroundService. Each test starts the service with one intent extra,
 * then inspects either the foreground notification or the views in the application's window
 * manager. A third test sends a NEXT command to the service it already started. The tests share
 * the Data singleton's active channel, which the @Before method sets up after the AsAnna sign-in,
 * and they compare the notification's title with that channel's title. A command is only sent
 * after create() and the first startCommand.
 */
package tv.zaltato.android.v2.background_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tv.zaltato.android.SignedIn;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;

/**
 * Background play: BackgroundService started the way Main.onUserLeaveHint starts it (TYPE BAR for
 * the "status" setting, WINDOW for "alert") while the signed-in program has an active channel, and
 * the notification's NEXT command.
 */
public class BackgroundServiceTest extends SignedIn.AsAnna {

    /**
     * The Data singleton, read before each test; the tests move its active channel and read it
     * back.
     */
    private Data data;

    @Before
    public void activeChannel() {
        data = Data.getInstance();
        // If the signed-in start left no active channel, position 0 is chosen, so the service
        // always has a channel to show.
        if (data.getActiveChannel() == null) data.setActiveChannelPosition(0);   // as Main.startUI does
        assertNotNull("an active channel", data.getActiveChannel());
    }

    @Test
    public void barPostsTheChannelsMediaNotification() {
        Channel ch = data.getActiveChannel();
        BackgroundService service = start("TYPE", "BAR").get();
        // 1000 is the id the foreground notification is posted under; the NEXT test looks the
        // notification up by the same id.
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(ch.title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(3, n.actions.length);
        assertEquals("Previous", String.valueOf(n.actions[0].title));
        assertEquals("Pause", String.valueOf(n.actions[1].title));
        assertEquals("Next", String.valueOf(n.actions[2].title));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel with importance NONE would block the notification, so its channel's importance
        // must differ from that.
        assertNotEquals("not blocked", NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(n.getChannelId()).getImportance());
        assertTrue("no floating window", floatingViews().isEmpty());
    }

    @Test
    public void windowAddsTheFloatingPlayerAndDestroyRemovesIt() {
        ServiceController<BackgroundService> c = start("TYPE", "WINDOW");
        List<View> views = floatingViews();
        assertEquals(1, views.size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // The height is the width at 16:9 with integer division, e.g. a width of 640 gives 640 * 9
        // / 16 = 360.
        assertEquals(lp.width * 9 / 16, lp.height);
        c.destroy();
        assertTrue(floatingViews().isEmpty());
    }

    @Test
    public void nextFromTheLastChannelWrapsToTheFirstAndUpdatesTheNotification() {
        ServiceController<BackgroundService> c = start("TYPE", "BAR");
        // The last position, e.g. 4 of 5 channels, so that NEXT has to wrap around to 0.
        data.setActiveChannelPosition(data.getChannelsCount() - 1);
        // Sent to the same controller, so the same service instance gets it; startId 2 follows the
        // 1 that start used.
        c.withIntent(new Intent().putExtra("COMMAND", "NEXT")).startCommand(0, 2);
        assertEquals(0, data.getActivePosition());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Read from the application's NotificationManager, to check that NEXT reposted id 1000
        // with the new channel's title.
        Notification n = shadowOf(nm).getNotification(1000);
        assertEquals(data.getChannelByPosition(0).title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /**
     * Runs onCreate and then one onStartCommand (flags 0, startId 1), and returns the controller
     * so a test can send more commands or destroy the service.
     */
    private static ServiceController<BackgroundService> start(String extra, String value) {
        return Robolectric.buildService(BackgroundService.class, new Intent().putExtra(extra, value))
                .create().startCommand(0, 1);
    }

    private static List<View> floatingViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow's list holds every view added to the window manager; it is copied so that
        // removeIf leaves the shadow's own list alone.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(v -> !(v instanceof BackgroundFloatView));
        return views;
    }
}
