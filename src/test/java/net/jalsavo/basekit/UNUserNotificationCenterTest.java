/*
 * Tests of UNUserNotificationCenter against Robolectric's AlarmManager, NotificationManager and
 * broadcast records. setUp initializes BaseKit on the test application and clears the delegate of
 * the shared current center. tearDown clears it again, so a delegate set by one test never reaches
 * the next. request builds a notification with fixed subtitle, body and userInfo, and
 * pendingIdentifiers reads the "Identifier" extra back from each scheduled alarm. Posting and
 * broadcasting run as main-looper work, so tests idle the looper before checking them.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import payload.ApsPayload;

/**
 * Local notifications wait in AlarmManager and are posted by the app's LocalNotificationReceiver;
 * remote ones are shown through RemoteNotificationReceiver when the delegate lets them.
 */
@RunWith(RobolectricTestRunner.class)
public class UNUserNotificationCenterTest {

    private Application mApplication;
    private UNUserNotificationCenter mCenter;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        BaseKit.initialize(mApplication);
        mCenter = UNUserNotificationCenter.getCurrentCenter();
        // The current center is shared, so a delegate left by an earlier test is cleared before
        // each test starts.
        mCenter.setDelegate(null);
        mAlarms = shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        mCenter.setDelegate(null);
    }

    /**
     * Only the identifier, title and trigger vary between calls; a null trigger is passed through
     * unchanged.
     */
    private UNNotificationRequest request(String identifier, String title, UNTimeIntervalNotificationTrigger trigger) {
        UNNotificationContent content = new UNNotificationContent();
        content.setTitle(title);
        content.setSubtitle("Store");
        content.setBody("Your book is ready");
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("app", "store");
        content.setUserInfo(userInfo);
        return UNNotificationRequest.createRequestWithIdentifier(identifier, content, trigger);
    }

    private List<String> pendingIdentifiers() {
        List<String> identifiers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            // Each pending request is one alarm whose PendingIntent carries the request's
            // identifier under "Identifier". That extra is how the removal test tells which alarms
            // remain.
            identifiers.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Identifier"));
        }
        return identifiers;
    }

    private List<Notification> postedNotifications() {
        return shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pendingRequestsAreRemovedByIdentifierOrAll() {
        // A non-repeating trigger with interval 60000 makes each request wait in AlarmManager
        // instead of being posted.
        UNTimeIntervalNotificationTrigger trigger = UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(60000, false);
        mCenter.addNotificationRequest(request("a", "A", trigger), null);
        mCenter.addNotificationRequest(request("b", "B", trigger), null);
        mCenter.addNotificationRequest(request("c", "C", trigger), null);
        // Three distinct identifiers give three separate alarms; none replaces another.
        assertEquals(3, mAlarms.getScheduledAlarms().size());

        // Removing "b" cancels only its alarm and leaves the other two scheduled.
        mCenter.removePendingNotificationRequestsWithIdentifiers(new ArrayList<>(Arrays.asList("b")));
        assertEquals(2, mAlarms.getScheduledAlarms().size());
        assertTrue(pendingIdentifiers().containsAll(Arrays.asList("a", "c")));

        mCenter.removeAllPendingNotificationRequest();
        // Removing all leaves no alarm at all.
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void requestWithoutTriggerIsPostedAtOnce() {
        // A null trigger schedules no alarm. The notification is posted through the main looper,
        // hence the idle before reading it.
        mCenter.addNotificationRequest(request("now", "Right now", null), null);
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The title set by request reaches the posted notification's EXTRA_TITLE.
        assertEquals("Right now", postedNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void remoteNotificationIsShownOnlyWhenTheDelegateAsksForIt() {
        final int[] options = {0};
        mCenter.setDelegate(new UNUserNotificationCenter.Delegate() {
            @Override
            public void userNotificationCenterWillPresentNotification(UNUserNotificationCenter center, UNNotification notification, RunBlock completionHandler) {
                assertEquals("Sale", notification.getRequest().getContent().getTitle());
                // Hands the chosen options back to the center. The array is read at call time, so
                // changing options[0] between deliveries changes what happens.
                completionHandler.run(options[0]);
            }

            @Override
            public void userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter center, UNNotificationResponse response, RunBlock completionHandler) {
            }
        });
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("aps", new ApsPayload("Sale", "Store", "Half price today"));
        userInfo.put("link", "jjang://app/store");

        // Clears earlier broadcasts so the emptiness check below sees only what this delivery
        // sends.
        shadowOf(mApplication).clearBroadcastIntents();
        mCenter.didReceiveRemoteNotification(userInfo);
        shadowOf(Looper.getMainLooper()).idle();
        // With options 0 nothing is shown: no broadcast is sent.
        assertTrue(shadowOf(mApplication).getBroadcastIntents().isEmpty());

        // With this nonzero options value the same delivery is expected to broadcast exactly once.
        options[0] = 15;
        mCenter.didReceiveRemoteNotification(userInfo);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(mApplication).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.get(0);
        // The broadcast is explicit, aimed at the app package's RemoteNotificationReceiver. Its
        // title and body come from the ApsPayload under "aps", not from userInfo's other keys.
        assertEquals(BaseKit.getPackageName() + ".RemoteNotificationReceiver", intent.getComponent().getClassName());
        assertEquals("Sale", intent.getStringExtra("Title"));
        assertEquals("Half price today", intent.getStringExtra("Body"));
        // The whole userInfo, including the "aps" entry, travels under "UserInfo" and is read back
        // with IntentUtils.getDictionaryExtra.
        HashMap<String, Object> sentUserInfo = IntentUtils.getDictionaryExtra(intent, "UserInfo");
        assertEquals("jjang://app/store", sentUserInfo.get("link"));
        assertTrue(sentUserInfo.containsKey("aps"));
    }
}
