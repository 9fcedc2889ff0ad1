package payload;

import java.util.HashMap;

/**
 * The APNS-shaped "aps" entry of a remote notification's userInfo: {"alert": {"title", "subtitle",
 * "body"}}, read back through NSDictionary (BKAppDelegate.getMessageForRemoteNotification).
 */
public class ApsPayload extends HashMap<String, Object>
{
    public ApsPayload(String title, String subtitle, String message)
    {
        HashMap<String, Object> alert = new HashMap<>();
        alert.put("title", title);
        alert.put("subtitle", subtitle);
        alert.put("body", message);
        put("alert", alert);
    }
}
