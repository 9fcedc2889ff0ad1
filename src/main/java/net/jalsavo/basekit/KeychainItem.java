package net.jalsavo.basekit;

import android.content.SharedPreferences;

/**
 * Passwords kept per service identifier and account, in the app's private preferences, where no
 * other app can read them. A null identifier is the app's own default service.
 */
public class KeychainItem {

    private static final String DefaultIdentifier = "KeychainItem";

    private static SharedPreferences getPreferences(String identifier) {
        return BaseKit.getSharedPreferences(identifier != null ? DefaultIdentifier + ":" + identifier : DefaultIdentifier);
    }

    /**
     * Null when nothing is stored for the account.
     */
    public static String getPasswordForIdentifier(String identifier, String account) {
        return getPreferences(identifier).getString(account, null);
    }

    public static void setPasswordForIdentifier(String identifier, String account, String password) {
        getPreferences(identifier).edit().putString(account, password).apply();
    }
}
