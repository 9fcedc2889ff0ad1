/*
 * Plain holder with no checks: setters store whatever they get, and the notification center copies
 * title, subtitle and body into intent extras, adding the user info only when it is non-null.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

/**
 * What a notification shows (title, subtitle, body, badge) and the user info it carries back when
 * tapped.
 */
public class UNNotificationContent {

    private String mTitle;
    private String mSubtitle;
    private String mBody;
    private Number mBadge;
    /**
     * Holds the map that was passed in, not a copy; a remote notification keeps its whole payload
     * here.
     */
    private HashMap<String, Object> mUserInfo;

    public UNNotificationContent() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setBadge(Number badge) {
        mBadge = badge;
    }

    public HashMap<String, Object> getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(HashMap<String, Object> userInfo) {
        mUserInfo = userInfo;
    }
}
