package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UNUserNotificationCenter;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.StoreNotification;

/**
 * Store notifications scheduled by weekday and time become pending local notifications, which
 * cancelNotification removes one notification at a time and cancelAllNotifications all at once.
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
    private UNUserNotificationCenter mCenter;

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mController = new Controller();
        mCenter = UNUserNotificationCenter.getCurrentCenter();
    }

    private ArrayList<NotificationDate> datesFor(String weekdays, String times) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("weekdays", weekdays);
        values.put("times", times);
        return mController.getNotificationDatesForParams(new PapyrusDataActionParams(values));
    }

    private static StoreNotification notification(String identifier) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("message", "New episodes are out");
        return new StoreNotification(identifier, "Weekly", data);
    }

    @Test
    public void weekdaysAndTimesGiveTheNextMatchingDates() {
        ArrayList<NotificationDate> dates = datesFor("mon, Friday", "09:30, 21:05");

        assertEquals(4, dates.size());
        Calendar date = Calendar.getInstance();
        date.setTime(dates.get(1).getDate());
        assertEquals(Calendar.MONDAY, date.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));
        date.setTime(dates.get(2).getDate());
        assertEquals(Calendar.FRIDAY, date.get(Calendar.DAY_OF_WEEK));
        for (NotificationDate each : dates) {
            long ahead = each.getDate().getTime() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= 7L * 24 * 60 * 60 * 1000);
        }
    }

    @Test
    public void scheduledNotificationsAreCancelledOneByOneOrAll() {
        mController.scheduleNotificationWithDates(notification("N1"), datesFor("tue, sat", "08:00"));
        mController.scheduleNotificationWithDates(notification("N2"), datesFor("sun", "10:00"));
        ArrayList<String> pending = mCenter.getPendingNotificationRequestIdentifiers();
        Collections.sort(pending);
        assertEquals(3, pending.size());
        assertEquals("N1:0", pending.get(0));
        assertEquals("N2:0", pending.get(2));

        mController.cancelNotification(notification("N1"));
        assertEquals(Collections.singletonList("N2:0"), mCenter.getPendingNotificationRequestIdentifiers());

        mController.cancelAllNotifications();
        assertTrue(mCenter.getPendingNotificationRequestIdentifiers().isEmpty());
    }
}
