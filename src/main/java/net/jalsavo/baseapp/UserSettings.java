/*
 * Per-identifier settings objects backed by SharedPreferences, with the passcode signature kept in
 * the keychain store. getMainSettingsForIdentifier keeps a reference-counted registry keyed by
 * identifier, or "__MAIN__" for null. The first call for a key creates the instance, which creates
 * its settings directory, opens the matching preferences suite and AppSettings, and registers
 * defaults from the AppSettings "Preferences" dictionary. Every call locks one reference, and
 * releaseMainSettings unlocks one. The didRelease hook drops the registry entry and releases
 * AppSettings. Preference keys carry a "UserSettings:" prefix, and passcodes are stored as SHA-256
 * signatures and checked by recomputing them.
 */
package net.jalsavo.baseapp;

import android.content.SharedPreferences;

import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.KeychainItem;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.app.AppSettings;

public class UserSettings extends BKSingleInstance {

    /**
     * Live instances keyed by identifier, with "__MAIN__" used for a null identifier. Access is
     * guarded by synchronizing on the map itself.
     */
    private static HashMap<String, UserSettings> sMainSettings;
    /**
     * Creates the map lazily, exactly once, so sMainSettings is null until the first
     * getMainSettingsForIdentifier call. releaseMainSettings synchronizes on it and needs that
     * call to have happened first.
     */
    private static DispatchOnce sMainSettingsOnce;

    static {
        sMainSettingsOnce = new DispatchOnce();
    }

    private AppSettings mAppSettings;
    private String mBasePath;
    private String mIdentifier;
    private SharedPreferences mUserDefaults;

    //--------Methods--------//

    public UserSettings(String path, String basePath, String identifier) {
        // getBasePath returns this full settings directory, while the basePath argument only goes
        // to AppSettings.
        mBasePath = path;
        mIdentifier = identifier;

        // 디렉토리 생성
        if (BKFileManager.directoryExistsAtPath(mBasePath) == false) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        // Preferences 초기화
        mUserDefaults = getUserDefaultsForIdentifier(mIdentifier);
        // AppSettings must be set before registerDefaults, which reads its "Preferences"
        // dictionary.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, basePath);

        registerDefaults();
    }

    public static UserSettings getMainSettings() {
        // Null identifier and base path give the shared "__MAIN__" instance in library/Settings
        // with the standard preferences.
        return getMainSettingsForIdentifier(null, null);
    }

    public static UserSettings getMainSettingsForIdentifier(String identifier, String basePath) {
        sMainSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object userData) {
                sMainSettings = new HashMap<String, UserSettings>();
            }
        });

        synchronized (sMainSettings) {
            // Example: identifier "abc" and basePath null give key "abc" and path
            // library/Settings/abc. With basePath "/x", the path is "/x/Settings" and the
            // identifier is not appended.
            String key = identifier != null ? identifier : "__MAIN__";
            UserSettings mainSettings = sMainSettings.get(key);
            if (mainSettings == null) {
                String path = basePath != null ? basePath : BaseKit.getPathForLibraryDirectory();
                path = NSString.getStringByAppendingPathComponent(path, "Settings");
                if (identifier != null && basePath == null)
                    path = NSString.getStringByAppendingPathComponent(path, identifier);
                mainSettings = new UserSettings(path, basePath, identifier);
                sMainSettings.put(key, mainSettings);
            }
            // Each call locks one reference, for a cached or a new instance, so callers pair it
            // with releaseMainSettings.
            mainSettings.lockRef();
            return mainSettings;
        }
    }

    public static void releaseMainSettings(UserSettings mainSettings) {
        synchronized (sMainSettings) {
            mainSettings.unlockRef();
        }
    }

    public void clearPasscode() {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        // Overwrites the stored signature and turns the enabled flag off.
        KeychainItem.setPasswordForIdentifier(null, "UserSettings:Passcode", "");
        editor.putBoolean("UserSettings:PasscodeEnabled", false);
        editor.apply();
    }

    @Override
    public void didRelease() {
        super.didRelease();

        // After the entry is removed, a later getMainSettingsForIdentifier call for this key
        // builds a fresh instance.
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainSettings) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainSettings.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getMaximumStorageSize() {
        // Returns 0 when the value was never set or registered.
        return mUserDefaults.getInt("UserSettings:MaximumStorageSize", 0);
    }

    public String getSignatureForPasscode(String passcode, String salt) {
        // Joins salt, device unique identifier and passcode with colons, so the same passcode
        // yields a different signature with another salt or on another device.
        return NSString.sha256String(String.format("%s:%s:%s", salt, UIDevice.getCurrentDevice().getUniqueIdentifier(), passcode));
    }

    public SharedPreferences getUserDefaultsForIdentifier(String identifier) {
        if (identifier != null) {
            // A non-null identifier gets its own named suite, and null gets the standard
            // preferences.
            return NSUserDefaults.getUserDefaultsWithSuiteName(identifier);
        } else {
            return NSUserDefaults.getStandardUserDefaults();
        }
    }

    public boolean isBiometricEnabled() {
        // Biometric and remote notification default to true, and the other flags default to false.
        return mUserDefaults.getBoolean("UserSettings:BiometricEnabled", true);
    }

    public boolean isHomeScreenLockerEnabled() {
        return mUserDefaults.getBoolean("UserSettings:HomeScreenLockerEnabled", false);
    }

    public boolean isPasscodeEnabled() {
        boolean enabled = mUserDefaults.getBoolean("UserSettings:PasscodeEnabled", false);
        if (enabled == true) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRemoteNotificationEnabled() {
        return mUserDefaults.getBoolean("UserSettings:RemoteNotificationEnabled", true);
    }

    public boolean isScreenLockEnabled() {
        return mUserDefaults.getBoolean("UserSettings:ScreenLockEnabled", false);
    }

    public void registerDefaults() {
        HashMap<String, Object> preferences = mAppSettings.getDictionaryAtPath("Preferences");
        SharedPreferences.Editor editor = mUserDefaults.edit();

        HashMap<String, Object> defaults = new HashMap<String, Object>();
        // Nested dictionaries are skipped, and other values are prefixed. For example,
        // "ScreenLockEnabled" becomes "UserSettings:ScreenLockEnabled".
        for (String key : preferences.keySet()) {
            String defaultsKey = String.format("UserSettings:%s", key);
            Object value = preferences.get(key);
            if (!(value instanceof HashMap)) {
                defaults.put(defaultsKey, value);
            }
        }
        NSUserDefaults.setDefaults(editor, defaults);

        editor.apply();
    }

    /**
     * 설정 초기화
     */
    public void resetSettings() {
        // Runs the same default registration as the constructor.
        registerDefaults();
    }

    public void setBiometricEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean("UserSettings:BiometricEnabled", enabled);
        editor.apply();
    }

    public void setHomeScreenLockerEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean("UserSettings:HomeScreenLockerEnabled", enabled);
        editor.apply();
    }

    public void setMaximumStorageSize(int size) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putInt("UserSettings:MaximumStorageSize", size);
        editor.apply();
    }

    public void setPasscode(String passcode, String salt) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        // Only the signature goes to the keychain, never the raw passcode.
        KeychainItem.setPasswordForIdentifier(null, "UserSettings:Passcode", getSignatureForPasscode(passcode, salt));
        editor.putBoolean("UserSettings:PasscodeEnabled", true);
        editor.apply();
    }

    public void setRemoteNotificationEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean("UserSettings:RemoteNotificationEnabled", enabled);
        editor.apply();
    }

    public void setScreenLockEnabled(boolean enabled) {
        SharedPreferences.Editor editor = mUserDefaults.edit();
        editor.putBoolean("UserSettings:ScreenLockEnabled", enabled);
        editor.apply();
    }

    public boolean verifyPasscode(String passcode, String salt) {
        String signature = getSignatureForPasscode(passcode, salt);
        // Returns true only when the salt and passcode match those given to setPasscode on a
        // device with the same unique identifier.
        String correctSignature = KeychainItem.getPasswordForIdentifier(null,"UserSettings:Passcode");
        if (signature.equals(correctSignature) == true) {
            return true;
        } else {
            return false;
        }
    }

}
