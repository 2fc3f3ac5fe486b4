package tv.zaltato.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;
import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.SignedIn;

/**
 * Push messages: the manifest's FirebaseMessagingService. A new FCM token is posted to the
 * registration address (appRegID on the stub server), and a token that was kept from an earlier
 * failed send is dropped once the server confirms; a notification message is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaltatoFirebaseMessagingServiceTest {

    private ZaltatoFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start(443);
        StubServer.reset();
        service = Robolectric.buildService(ZaltatoFirebaseMessagingService.class).create().get();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aNewTokenIsPostedAndTheKeptOneDroppedOnTheServersOk() throws Exception {
        AppSingleton.getPreference().edit().putString("FB_TOKEN", "token-0").apply();
        service.onNewToken("token-1");
        SignedIn.waitFor("the server's answer", () -> AppSingleton.getPreference().getString("FB_TOKEN", null) == null);
    }

    @Test
    public void aNotificationMessageIsShown() {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");                  // a notification message
        b.putString("gcm.n.title", "Zaltato");
        b.putString("gcm.n.body", "New channels in your packet");
        service.onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Zaltato", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("New channels in your packet", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // a channel of importance NONE is blocked: nothing of it would show
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(n.getChannelId()).getImportance());
    }
}
