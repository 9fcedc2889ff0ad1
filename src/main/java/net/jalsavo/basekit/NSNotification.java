/*
 * Holds a notification's name, its associated object and its user info map, all set once in the
 * constructor and exposed only through getters.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class NSNotification {

    private String mName;
    private Object mObject;
    private HashMap<String,Object> mUserInfo;

    public NSNotification(String name, Object object, HashMap<String,Object> userInfo) {
        mName = name;
        mObject = object;
        mUserInfo = userInfo;
    }
    
    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    public HashMap<String, Object> getUserInfo() {
        return mUserInfo;
    }
    
}
