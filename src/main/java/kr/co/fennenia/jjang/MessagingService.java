/*
 * Handles Firebase Cloud Messaging callbacks: new device tokens go to the shared application, and
 * each incoming message is reshaped into an APNs-style userInfo map for the shared notification
 * center. Title and body come from the FCM notification part, while the data keys "t", "s" and "m"
 * supply or override title, subtitle and message.
 */
package kr.co.fennenia.jjang;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import payload.ApsPayload;

import java.util.HashMap;
import java.util.Map;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UNUserNotificationCenter;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public final void onNewToken(String deviceToken) {
        UIApplication application = UIApplication.getSharedApplication();
        application.didReceiveDeviceToken(deviceToken);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();

        // RemoteMessage의 data MAP을 Dictionary로 변경
        HashMap<String, Object> userInfo = null;
        Map<String, String> remoteMessageData = remoteMessage.getData();
        // An empty data map leaves userInfo null, so every data lookup and merge below is skipped.
        if (remoteMessageData.size() > 0) {
            userInfo = new HashMap<>();
            for (String key: remoteMessageData.keySet()) {
                // Values are copied as Strings into an Object map, the form that NSDictionary
                // lookups and the notification center take here.
                String value = remoteMessageData.getOrDefault(key, null);
                userInfo.put(key, value);
            }
        }

        // APNS 스펙에 맞추어 title, subtitle, message를 구한다. data에 값이 있으면 data를 우선한다.
        String title = "";
        RemoteMessage.Notification remoteMessageNotification = remoteMessage.getNotification();
        if (remoteMessageNotification != null) {
            title = remoteMessageNotification.getTitle();
        }
        if (userInfo != null) {
            title = NSDictionary.getStringForKey(userInfo, "t", title);
        }

        // FCM notifications carry no subtitle, so only data can give one.
        String subtitle = "";
        if (userInfo != null) {
            subtitle = NSDictionary.getStringForKey(userInfo, "s", subtitle);
        }

        String message = "";
        if (remoteMessageNotification != null) {
            message = remoteMessageNotification.getBody();
        }
        if (userInfo != null) {
            message = NSDictionary.getStringForKey(userInfo, "m", message);
        }

        // APNS 스펙에 맞추어 다시 userInfo를 구성한다.
        HashMap<String, Object> filteredUserInfo = new HashMap<>();
        // putAll runs after "aps" is stored, so a data entry named "aps" would replace the built
        // ApsPayload.
        filteredUserInfo.put("aps", new ApsPayload(title, subtitle, message));
        if (userInfo != null) {
            filteredUserInfo.putAll(userInfo);
        }

        // UserNotificationCenter를 통해 처리한다.
        center.didReceiveRemoteNotification(filteredUserInfo);
    }
}
