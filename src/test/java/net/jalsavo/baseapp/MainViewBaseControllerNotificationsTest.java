/*
 * Robolectric tests of how MainViewBaseController turns store notifications into dated alarms and
 * local notifications, run against a subclass whose view setup and layout callbacks do nothing.
 * datesFor wraps weekday and time strings in action params for getNotificationDatesForParams, and
 * those dates feed scheduleNotificationWithDates, which sets one alarm per date. Firing an alarm
 * and idling the main looper lets the posted notification be read back. The last test instead
 * launches the full app from an edited catalog and runs a tapped notification's action.
 */
package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.StoreNotification;

import stubserver.StubServer;

/**
 * Store notifications scheduled by weekday and time become local notifications that the app posts
 * when their alarms fire.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewBaseControllerNotificationsTest {

    /** Keeps the view and the shared stores out. */
    static class Controller extends MainViewBaseController {
        @Override public void initAttributes() { }
        @Override public void loadView(Bundle bundle) { }
        @Override public void runOnGlobalLayout(RunBlock handler) { }
    }

    private Controller mController;

    @Before
    public void setUp() {
        // BaseKit gets the application before the controller is constructed, and each test gets a
        // fresh controller.
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mController = new Controller();
    }

    /**
     * Both strings are comma-separated lists passed unparsed as the "weekdays" and "times" values,
     * so the parsing under test is the controller's own.
     */
    private ArrayList<NotificationDate> datesFor(String weekdays, String times) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("weekdays", weekdays);
        values.put("times", times);
        return mController.getNotificationDatesForParams(new PapyrusDataActionParams(values));
    }

    /**
     * The title "Weekly" and the data's "message" are what the posted notification's title and
     * text are later checked against.
     */
    private static StoreNotification notification(String identifier) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("message", "New episodes are out");
        return new StoreNotification(identifier, "Weekly", data);
    }

    @Test
    public void weekdaysAndTimesGiveTheNextMatchingDates() {
        // Two weekdays times two times give four dates, and both an abbreviated and a full day
        // name are accepted. Index 1 being Monday 21:05 and index 2 Friday shows the order: Mon
        // 09:30, Mon 21:05, then Friday's two.
        ArrayList<NotificationDate> dates = datesFor("mon, Friday", "09:30, 21:05");

        assertEquals(4, dates.size());
        Calendar date = Calendar.getInstance();
        date.setTime(dates.get(1).getDate());
        assertEquals(Calendar.MONDAY, date.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));
        date.setTime(dates.get(2).getDate());
        assertEquals(Calendar.FRIDAY, date.get(Calendar.DAY_OF_WEEK));
        // Each date is the next occurrence: after now and no more than seven days ahead.
        for (NotificationDate each : dates) {
            long ahead = each.getDate().getTime() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= 7L * 24 * 60 * 60 * 1000);
        }
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        // Two weekdays at one time give two alarms.
        mController.scheduleNotificationWithDates(notification("N1"), datesFor("tue, sat", "08:00"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted until an alarm fires.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The alarm delivers to the app's LocalNotificationReceiver, which posts the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the work the fired alarm queued on the main thread, so the post is visible
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only the one fired alarm posts; the other stays scheduled.
        assertEquals(1, posted.size());
        assertEquals("Weekly", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New episodes are out", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * A tapped notification whose action names no sub-view, in an app whose catalog has no
     * default sub-view (so none shows and no popup is up), is run by the main app controller.
     */
    @Test
    public void tappedNotificationWithNoSubViewShownRunsItsAction() throws Exception {
        // The app's catalog as downloaded before, with no default sub-view.
        Path catalog = Paths.get("stubs/server-data/catalogs/MainApp/catalog.bon");
        // The stub catalog is read before the server starts; only the copy written into the
        // catalog's resource path is edited.
        String text = new String(Files.readAllBytes(catalog), StandardCharsets.UTF_8);
        StubServer.start(new File("stubs/server-data"));
        try {
            StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
            // The replace matches that exact text, so a catalog formatted differently keeps its
            // default sub-view and the null check below fails.
            Files.write(new File(new PapyrusCatalog("MainApp").getResourcePath(), "catalog.bon").toPath(),
                    text.replace("\"default-subview\": \"home\",", "").getBytes(StandardCharsets.UTF_8));
            MainViewBaseController main = AppStart.launchApp().get();
            // With no default sub-view, nothing is shown after launch.
            assertNull(main.getCurrentSubView());

            HashMap<String, Object> tapped = new HashMap<>();
            tapped.put("n", "n-1");
            tapped.put("action", "notice");
            main.performActionForNotification(tapped);
            // The popup appears asynchronously, so the check waits on settleUntil.
            assertTrue(AppStart.settleUntil(() -> main.isPopupControllerForSubViewPresented(main.getSubViewForType("notice"))));
        } finally {
            // Runs even when an assertion fails, so the app and server never outlive this test.
            AppStart.endApp();
            StubServer.stop();
        }
    }
}
