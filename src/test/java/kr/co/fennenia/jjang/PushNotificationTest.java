/*
 * Robolectric tests that start a stub server, write its settings into the app's data folder, build
 * the launch screen and run the main looper for three seconds of clock before delivering a push.
 * Each test then builds a Firebase message bundle by hand, passes it to
 * MessagingService.onMessageReceived, and reads back what the shadow NotificationManager holds.
 * The first test checks the posted title and text. The second adds an image URL and polls until
 * the notification appears. Each test starts the server itself, and tearDown stops it.
 */
package kr.co.fennenia.jjang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.jalsavo.papyrus.PapyrusCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The push job: with the app running, a message that Firebase hands to the app's MessagingService
 * goes through the notification center and the app delegate to the RemoteNotificationReceiver,
 * which posts it as a notification with the message's title and text.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Runs after each test, even a failed one, so the next test can start a fresh server.
     */
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void pushMessageIsPostedAsANotification() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        Robolectric.buildActivity(LaunchScreenViewController.class).setup();
        // Robolectric's main looper runs queued work only when idled, so advancing three seconds
        // lets the launch screen's posted and delayed startup work finish before the push arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Bundle message = new Bundle();
        // The "gcm.n." keys form the message's notification part as RemoteMessage reads it; "m"
        // and "link" are plain data entries.
        message.putString("gcm.n.title", "New episode");
        message.putString("gcm.n.body", "Chapter 12 is out");
        message.putString("m", "Chapter 12 of The First Book is out");
        message.putString("link", "jjang://app?action=notice");
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage(message));
        // Runs any work the service posted to the main thread before the notifications are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // The data's "m" wins over the notification body, as the service reads them.
        assertEquals("New episode", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chapter 12 of The First Book is out", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushMessageWithAnIconShowsItAsTheIcon() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        Robolectric.buildActivity(LaunchScreenViewController.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Bundle message = new Bundle();
        message.putString("gcm.n.title", "New episode");
        message.putString("gcm.n.body", "Chapter 12 is out");
        // Points at an image served by the stub server, so loading the icon makes a real request
        // to it.
        message.putString("i", StubServer.getBaseURL() + "/store/images/item-1_cover.jpg");
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(message));

        // The icon loads on the image loader's thread, which then posts the notification.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tries at most 100 times with 100 ms sleeps, about ten seconds, idling the main looper
        // each turn so work posted back from the loader thread runs; it stops as soon as any
        // notification exists.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertNotNull(notifications.get(0).getLargeIcon());
        // With no EXTRA_PICTURE, the image was set only as the large icon and not as an expanded
        // picture.
        assertNull(notifications.get(0).extras.get(Notification.EXTRA_PICTURE));
    }
}
