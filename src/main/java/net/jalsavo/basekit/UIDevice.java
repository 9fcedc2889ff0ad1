package net.jalsavo.basekit;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;

import java.util.UUID;

/**
 * The device the app runs on: identity sent to the servers, the push token and the orientation.
 */
public class UIDevice {

    private static UIDevice sCurrentDevice;

    private String mDeviceToken;
    private UIApplication.UIInterfaceOrientation mDeviceOrientation;
    private UIApplication.UIInterfaceOrientation mInterfaceOrientation;

    private UIDevice() {
        mDeviceOrientation = readDeviceOrientation();
        mInterfaceOrientation = UIApplication.UIInterfaceOrientation.Unknown;
    }

    public static synchronized UIDevice getCurrentDevice() {
        if (sCurrentDevice == null) {
            sCurrentDevice = new UIDevice();
        }
        return sCurrentDevice;
    }

    /**
     * A UUID made on first use and kept in the default preferences, so it stays the same for this
     * installation, as identifierForVendor does.
     */
    public synchronized String getUniqueIdentifier() {
        SharedPreferences preferences = BaseKit.getDefaultPreferences();
        String identifier = preferences.getString("__device_uuid__", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString().toUpperCase();
            preferences.edit().putString("__device_uuid__", identifier).apply();
        }
        return identifier;
    }

    /**
     * The form-factor code of BaseKit.getDeviceType, e.g. "android-fh@u".
     */
    public String getType() {
        return BaseKit.getDeviceType();
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The name the user gave the device, or the model when none is set.
     */
    public String getName() {
        String name = Settings.Global.getString(BaseKit.getContentResolver(), Settings.Global.DEVICE_NAME);
        return (name != null) ? name : Build.MODEL;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        mDeviceToken = deviceToken;
    }

    public UIApplication.UIInterfaceOrientation getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * The orientation last set by a controller, or the status bar's while none was set.
     */
    public UIApplication.UIInterfaceOrientation getInterfaceOrientation() {
        if (mInterfaceOrientation == UIApplication.UIInterfaceOrientation.Unknown) {
            return UIApplication.getSharedApplication().getStatusBarOrientation();
        }
        return mInterfaceOrientation;
    }

    public void setInterfaceOrientation(UIApplication.UIInterfaceOrientation interfaceOrientation) {
        mInterfaceOrientation = interfaceOrientation;
    }

    /**
     * Called on every configuration change. A new orientation is passed to the device observers
     * of the application delegate.
     */
    public void didChangeRotation() {
        UIApplication.UIInterfaceOrientation orientation = readDeviceOrientation();
        if (orientation == mDeviceOrientation) {
            return;
        }
        mDeviceOrientation = orientation;

        UIApplicationDelegate delegate = UIApplication.getSharedApplication().getDelegate();
        if (delegate instanceof BKAppDelegate) {
            ((BKAppDelegate) delegate).didChangeOrientation(orientation);
        }
    }

    /**
     * Maps the display rotation to the UIKit orientation, taking a device whose natural
     * orientation is landscape into account. Rotation 90 turns the top of the device to the left,
     * which leaves the home side on the right: LandscapeRight.
     */
    static UIApplication.UIInterfaceOrientation readDeviceOrientation() {
        int rotation = BaseKit.getRotation();
        boolean landscape = (BaseKit.getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
        boolean quarterTurn = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        // A landscape display at rotation 0 or 180 belongs to a device that is landscape at rest,
        // so its rotations are shifted by a quarter turn.
        if (landscape != quarterTurn) {
            rotation = (rotation + 3) % 4;
        }
        switch (rotation) {
            case Surface.ROTATION_0:
                return UIApplication.UIInterfaceOrientation.Portrait;
            case Surface.ROTATION_90:
                return UIApplication.UIInterfaceOrientation.LandscapeRight;
            case Surface.ROTATION_180:
                return UIApplication.UIInterfaceOrientation.PortraitUpsideDown;
            case Surface.ROTATION_270:
                return UIApplication.UIInterfaceOrientation.LandscapeLeft;
        }
        return UIApplication.UIInterfaceOrientation.Unknown;
    }
}
