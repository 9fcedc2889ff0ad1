/*
 * The fields are set once, through the static factory, and never changed afterwards; the center
 * reads them back when it posts a request at once or schedules it.
 */
package net.jalsavo.basekit;

/**
 * A notification to deliver: its identifier, content and trigger. A null trigger delivers it at
 * once.
 */
public class UNNotificationRequest {

    /**
     * Also keys the alarm: the center puts it in the intent's data and in the stored pending set,
     * so a second request with the same identifier replaces the first.
     */
    private String mIdentifier;
    private UNNotificationContent mContent;
    private UNTimeIntervalNotificationTrigger mTrigger;

    private UNNotificationRequest(String identifier, UNNotificationContent content, UNTimeIntervalNotificationTrigger trigger) {
        mIdentifier = identifier;
        mContent = content;
        mTrigger = trigger;
    }

    public static UNNotificationRequest createRequestWithIdentifier(String identifier, UNNotificationContent content, UNTimeIntervalNotificationTrigger trigger) {
        return new UNNotificationRequest(identifier, content, trigger);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public UNNotificationContent getContent() {
        return mContent;
    }

    public UNTimeIntervalNotificationTrigger getTrigger() {
        return mTrigger;
    }
}
