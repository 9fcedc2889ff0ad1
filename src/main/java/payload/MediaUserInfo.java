package payload;

import java.util.HashMap;

/**
 * The userInfo that a media playback notification carries in its "UserInfo" extra. It holds no
 * keys: the notification only brings the app to the front.
 */
public class MediaUserInfo extends HashMap<String, Object>
{
}
