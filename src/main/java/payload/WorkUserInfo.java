package payload;

import java.util.HashMap;

/**
 * The userInfo that a background work notification carries in its "UserInfo" extra. It holds no
 * keys: the notification only brings the app to the front.
 */
public class WorkUserInfo extends HashMap<String, Object>
{
}
