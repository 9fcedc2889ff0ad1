/*
 * Wraps one notification request; the center hands it to its delegate before showing it.
 */
package net.jalsavo.basekit;

public class UNNotification {

    private UNNotificationRequest mRequest;

    public UNNotification(UNNotificationRequest request) {
        mRequest = request;
    }

    public UNNotificationRequest getRequest() {
        return mRequest;
    }
}
