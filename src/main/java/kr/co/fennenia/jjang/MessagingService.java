package kr.co.fennenia.jjang;

import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import fb.d0_2;

import payload.ApsPayload;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UNUserNotificationCenter;

import r.b_2;

/**
 * Turns FCM messages into an APNS-shaped userInfo and hands it to the notification center. Device
 * tokens go to the application.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public final void e(String deviceToken) {
        UIApplication application = UIApplication.getSharedApplication();
        application.didReceiveDeviceToken(deviceToken);
    }

    @Override
    public final void d(d0_2 remoteMessage) {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();

        // data가 아직 파싱되지 않은 경우 원본 Bundle에서 직접 파싱한다.
        if (remoteMessage.o == null) {
            b_2<String, String> data = new b_2<>();

            BaseBundle extras = remoteMessage.n;
            for (String key: extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                String string = (String)value;

                if (key.startsWith("google.")) continue;
                if (key.startsWith("gcm.")) continue;
                if (key.equals("from")) continue;
                if (key.equals("message_type")) continue;
                if (key.equals("collapse_key")) continue;

                data.put(key, string);
            }

            remoteMessage.o = data;
        }

        // RemoteMessage의 data MAP을 Dictionary로 변경
        HashMap<String, Object> userInfo = null;
        b_2<String, String> remoteMessageData = remoteMessage.o;
        if (remoteMessageData.p > 0) {
            userInfo = new HashMap<>();
            for (String key: remoteMessageData.keySet()) {
                String value = remoteMessageData.getOrDefault(key, null);
                userInfo.put(key, value);
            }
        }

        // APNS 스펙에 맞추어 title, subtitle, message를 구한다. data에 값이 있으면 data를 우선한다.
        String title = "";
        d0_2.a_2 remoteMessageNotification = remoteMessage.c();
        if (remoteMessageNotification != null) {
            title = remoteMessageNotification.a;
        }
        if (userInfo != null) {
            title = NSDictionary.getStringForKey(userInfo, "t", title);
        }

        String subtitle = "";
        if (remoteMessageNotification != null) {
            subtitle = remoteMessageNotification.c;
        }
        if (userInfo != null) {
            subtitle = NSDictionary.getStringForKey(userInfo, "s", subtitle);
        }

        String message = "";
        if (remoteMessageNotification != null) {
            message = remoteMessageNotification.b;
        }
        if (userInfo != null) {
            message = NSDictionary.getStringForKey(userInfo, "m", message);
        }

        // APNS 스펙에 맞추어 다시 userInfo를 구성한다.
        HashMap<String, Object> filteredUserInfo = new HashMap<>();
        filteredUserInfo.put("aps", new ApsPayload(title, subtitle, message));
        if (userInfo != null) {
            // Data is copied after aps, so a data key named "aps" replaces the ApsPayload.
            filteredUserInfo.putAll(userInfo);
        }

        // UserNotificationCenter를 통해 처리한다.
        center.didReceiveRemoteNotification(filteredUserInfo);
    }
}
