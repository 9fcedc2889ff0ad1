package payload;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.delegate.AppDelegate;

/**
 * A push message's "aps" entry gives the delegate the message body, as an APNS alert does.
 */
@RunWith(RobolectricTestRunner.class)
public class ApsPayloadTest {
    @Test
    public void delegateReadsBodyFromAlert() {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("aps", new ApsPayload("Title", "Subtitle", "New episode is out"));
        userInfo.put("n", "notice-1");

        assertEquals("New episode is out", new AppDelegate().getMessageForRemoteNotification(userInfo));
    }
}
