package net.jalsavo.basekit;

/**
 * The user's answer to a notification: here always a tap that opened the app.
 */
public class UNNotificationResponse {

    private UNNotification mNotification;

    public UNNotificationResponse(UNNotification notification) {
        mNotification = notification;
    }

    public UNNotification getNotification() {
        return mNotification;
    }
}
