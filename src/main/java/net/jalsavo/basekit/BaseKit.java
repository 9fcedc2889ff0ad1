package net.jalsavo.basekit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.basekit.graphics.Size;

public final class BaseKit {
    private final boolean mDebuggable;
    private final int mMemoryClass;
    private final DisplayMetrics mDisplayMetrics;
    private final DisplayMetrics mRealDisplayMetrics;
    private final String mDeviceType;
    private final String mDocumentPath;
    private final String mCachePath;
    private final boolean mRunningOnEmulator;
    private boolean mUsesSandbox;
    private boolean mUsesLegacyStorage;
    private boolean mTestModeEnabled;
    private boolean mDesktopModeEnabled;
    private final String mLibraryPath;

    private Activity mMainActivity;
    private Activity mTopmostActivity;
    private Application mApplication;
    private boolean mBottomSheetVisible;

    private static BaseKit sInstance;

    public final static int NetworkError = -1001;
    public final static int NotFound = Integer.MAX_VALUE - 1;

    private static String SANDBOX_PROPERTY = "net.jalsavo.papyrus.Sandbox";
    private static String LEGACY_STORAGE_PROPERTY = "net.jalsavo.papyrus.LegacyStorage";
    private static String TESTMODE_PROPERTY = "net.jalsavo.papyrus.TestMode";
    private static String DESKTOPMODE_PROPERTY = "net.jalsavo.papyrus.DesktopMode";

    private static HandlerThread sLoopThread;
    private static HashMap<Integer, RunBlock> sPermissionsRequest;
    private static NSOperationQueue sBackgroundQueue;

    private BaseKit(@NonNull Application application) {
        mApplication = application;
        mUsesSandbox = false;
        mUsesLegacyStorage = false;
        mTestModeEnabled = false;
        mDesktopModeEnabled = false;

        ApplicationInfo info = getApplicationInfo(application);
        if (info != null) {
            // mDebuggable is final, so it is assigned on both branches. A missing ApplicationInfo
            // leaves every flag false.
            mDebuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            if (info.metaData != null) {
                // A missing metadata key keeps the false default set above.
                mUsesSandbox = info.metaData.getBoolean(SANDBOX_PROPERTY, mUsesSandbox);
                mUsesLegacyStorage = info.metaData.getBoolean(LEGACY_STORAGE_PROPERTY, mUsesLegacyStorage);
                mTestModeEnabled = info.metaData.getBoolean(TESTMODE_PROPERTY, mTestModeEnabled);
                mDesktopModeEnabled = info.metaData.getBoolean(DESKTOPMODE_PROPERTY, mDesktopModeEnabled);
            }
        }
        else
            mDebuggable = false;

        mRunningOnEmulator = isBuildForEmulator();

        BitmapCache.initialize();

        ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryClass = am.getMemoryClass();

        mDisplayMetrics = new DisplayMetrics();
        mRealDisplayMetrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        // getMetrics excludes system decorations such as the navigation bar, while getRealMetrics
        // covers the whole display.
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
        wm.getDefaultDisplay().getRealMetrics(mRealDisplayMetrics);

        // mUsesLegacyStorage must already be read from the manifest metadata here, because
        // getLibraryPath checks it to choose internal storage over external.
        mLibraryPath = getLibraryPath(mApplication);
        mDocumentPath = getDocumentPath(mApplication);
        mCachePath = getCachePath(mApplication);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String deviceType = sharedPreferences.getString("__device_type__", null);
        // The device type is computed once and then reused from preferences on later launches, so
        // it reflects the screen and orientation at first launch, not the current ones.
        mDeviceType = deviceType != null ? deviceType : buildDeviceType(mRealDisplayMetrics);
        editor.putString("__device_type__", mDeviceType);
        editor.apply();

        // Web content debugging is turned on only for debuggable builds.
        if (mDebuggable)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Builds a four-letter code: size class, nearest aspect ratio, '@', density bucket. For
     * example, 1080x2400 px at 400 dpi and densityDpi 420 gives shorter side 2.7 in ('f'), ratio
     * 0.45 nearest 9/16 ('h'), and 420 > XHIGH ('u'), so the result is "android-fh@u".
     */
    private String buildDeviceType(@NonNull DisplayMetrics displayMetrics) {
        char[] devtype = new char[4];
        double screenSize = Math.min((double) (displayMetrics.widthPixels / displayMetrics.xdpi),
                                     (double) (displayMetrics.heightPixels / displayMetrics.ydpi));

        // The shorter side in inches decides the class; exactly 4.7 counts as 'f', matching
        // isPhone and isTablet.
        devtype[0] = (screenSize > 4.7) ? 'p' : 'f';

        char[] aspectRatioList = new char[] { 'h', 'w', 'v', 'x' };
        double[] ratios = new double[] { 9.0 / 16.0, 9.0 / 15.0, 6.0 / 9.0, 9.0 / 12.0 };
        double lowestGap = Double.MAX_VALUE;

        // Width divided by height, so a landscape reading is above 1 and always lands nearest 9/12
        // ('x'). The list is meant for portrait values.
        double aspectRatio = (double) displayMetrics.widthPixels / (double) displayMetrics.heightPixels;

        for (int i = 0; i < aspectRatioList.length; i++) {
            double ratio = ratios[i];
            double gapValue = Math.abs(aspectRatio - ratio);

            if (lowestGap > gapValue) {
                lowestGap = gapValue;
                devtype[1] = aspectRatioList[i];

                // An exact match cannot be beaten, so the search stops. Otherwise a tie keeps the
                // earlier entry because the test is strict.
                if (gapValue == 0)
                    break;
            }
        }

        devtype[2] = '@';

        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
            devtype[3] = 'm';
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
            devtype[3] = 'h';
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
            devtype[3] = 'x';
        else
            devtype[3] = 'u';

        return "android-" + new String(devtype);
    }

    /**
     * Checks if Papyrus can perform the action you specify.
     * @param uri The URI of the activity you want to query.
     * @return YES if Papyrus can perform the action, NO if action can’t be performed.
     */
    public static boolean canOpenURL(@NonNull Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager manager = getApplication().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        return infos.size() > 0;
    }

    /**
     * Checks whether your application has been granted the specific permission.
     * @param permission The requested permission, Manifest.permission(...).
     * @return True if your application can access the data or services the permission controls. Otherwise, false.
     */
    public static boolean checkPermission(@NonNull String permission) {
        // Returns false whenever no main activity is set, even if the permission is in fact
        // granted.
        Activity activity = BaseKit.getMainActivity();
        if (activity != null)
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        else
            return false;
    }

    /**
     * Refills the same DisplayMetrics objects in place, so references already returned by
     * getDisplayMetrics and getRealDisplayMetrics see the new values.
     */
    public static void configureDisplayMetrics() {
        Display display = ((WindowManager) BaseKit.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(sInstance.mDisplayMetrics);
        display.getRealMetrics(sInstance.mRealDisplayMetrics);
    }

    public static Object createObjectForClass(@NonNull Class clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Add the shortcut to device screen
     * @param identifier The shortcut id
     * @param name The name of the shortcut
     * @param icon The drawable icon
     * @param intent The intent of payload
     * @return Always false.
     */
    public static boolean createShortcut(@NonNull String identifier, @NonNull String name, @NonNull Drawable icon, @NonNull Intent intent) {
        // Below API 26, or when the launcher cannot pin shortcuts, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getApplication().getSystemService(ShortcutManager.class);

            if (shortcutManager.isRequestPinShortcutSupported()) {
                Bitmap bitmap = null;

                // Only a BitmapDrawable supplies an icon. Any other drawable gives a shortcut with
                // no icon.
                if (icon instanceof BitmapDrawable)
                    bitmap = ((BitmapDrawable)icon).getBitmap();

                Icon resourceIcon = (bitmap != null) ? android.graphics.drawable.Icon.createWithBitmap(bitmap) : null;
                ShortcutInfo info = new ShortcutInfo.Builder(getApplication(), identifier)
                        .setIntent(intent)
                        .setShortLabel(name)
                        .setIcon(resourceIcon).build();

                Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(info);
                // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent
                // and replaces its callback intent. FLAG_IMMUTABLE is required on recent API
                // levels.
                PendingIntent successCallback = PendingIntent.getBroadcast(getApplication(), /* request code */ 0,
                        pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ShortcutPinHelper.requestPinnedShortcut(shortcutManager, info, successCallback.getIntentSender());
            }
        }

        return false;
    }

    public static void didReceivePermissions(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        RunBlock block = null;

        synchronized (BaseKit.class) {
            if (sPermissionsRequest == null)
                sPermissionsRequest = new HashMap<>();

            // Removing the entry means each block runs at most once. A code with no entry, or one
            // already answered, is ignored.
            if (sPermissionsRequest.containsKey(requestCode)) {
                block = sPermissionsRequest.get(requestCode);
                sPermissionsRequest.remove(requestCode);
            }
        }

        // The block runs outside the lock, so it may start a new request without deadlocking.
        if (block != null) {
            ArrayList<String> grantedPermissions = new ArrayList<>();

            // This assumes grantResults is index-aligned with permissions and at least as long.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    grantedPermissions.add(permissions[i]);
            }

            block.run(grantedPermissions.toArray(new String[0]));
        }
    }

    /**
     * Disables the current shortcut on the receiver.
     * @param shortcutName The shortcut id
     * @return void
     */
    public static void disableShortcut(@NonNull String shortcutName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getApplication().getSystemService(ShortcutManager.class);
            shortcutManager.disableShortcuts(Arrays.asList(shortcutName));
        }
    }

    /**
     * Enable the current shortcut on the receiver.
     * @param shortcutName The shortcut id
     * @return void
     */
    public static void enableShortcut(@NonNull String shortcutName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getApplication().getSystemService(ShortcutManager.class);
            shortcutManager.enableShortcuts(Arrays.asList(shortcutName));
        }
    }

    public static boolean existsPathInRemovableStorage(@NonNull String path) {
        for (String directory : getRemovableStorageDirectories()) {
            // This is a match in either direction: the path is inside a removable app directory,
            // or it is an ancestor of one. The comparison is a plain string prefix, not per path
            // component.
            if (directory.startsWith(path) || path.startsWith(directory))
                return true;
        }

        return false;
    }

    /**
     * Provides version number of the application as a string.
     * @return The application version.
     */
    @NonNull
    public static String getAppVersion() {
        try {
            PackageInfo info = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "1.0.0" is returned only when the package lookup throws.
        return "1.0.0";
    }

    /**
     * Provides version code of the application as integer.
     * @return The application version code.
     */
    public static int getAppVersionCode() {
        try {
            PackageInfo info = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 0 is returned only when the package lookup throws.
        return 0;
    }

    /**
     * Returns the Application instance for the current process.
     * @return The application instance.
     */
    @NonNull
    public static Application getApplication() {
        // Every static accessor reads sInstance, so initialize must run before any of them.
        // Otherwise they throw NullPointerException.
        return sInstance.mApplication;
    }

    private ApplicationInfo getApplicationInfo(@NonNull Application application) {
        try {
            return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static AssetManager getAssetManager() {
        return getApplication().getAssets();
    }

    private String getCachePath(@NonNull Application application) {
        return application.getCacheDir().getPath();
    }

    /**
     * Returns the Class object associated with the class or interface with the given string name.
     * @param packageName The package name of class..
     * @param className The name of class.
     * @return The class object or null if it is not found.
     */
    @Nullable
    public static Class getClassFromString(String packageName, @NonNull String className) {
        // A null packageName is formatted as the text "null", so the lookup simply fails and
        // returns null.
        String name = String.format("%s.%s", packageName, className);

        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
        }

        return null;
    }

    /**
     * Returns the Class object associated with the class or interface with the given string name.
     * @param packageName The package name of class.
     * @param moduleName The module name of class.
     * @param className The name of class.
     * @return The class object or null if it is not found.
     */
    @Nullable
    public static Class getClassFromString(String packageName, String moduleName, @NonNull String className) {
        String name = String.format("%s.%s.%s", packageName, moduleName, className);

        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
        }

        return null;
    }

    /**
     * Provides ContentResolver of the application.
     * @return The app content resolver.
     */
    @NonNull
    public static ContentResolver getContentResolver() {
        return getApplication().getContentResolver();
    }

    @NonNull
    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    /**
     * Provides default tolerance value that can be used as criteria of acceptance for user interaction.
     * @return The default tolerance value.
     */
    public static float getDefaultTolerance() {
        // Scales 20 px by density relative to 320 dpi. For example, 320 dpi gives 20, 480 gives
        // 30, and 160 gives 10.
        return (getDisplayMetrics().densityDpi / 320f) * 20;
    }

    /**
     * The combined string value of screen size and form factor.
     * @return The specific device type.
     */
    public static String getDeviceType() {
        return sInstance.mDeviceType;
    }

    /**
     * Provides information about a display’s size and density.
     * @return The screen display metrics object of devices.
     */
    @NonNull
    public static DisplayMetrics getDisplayMetrics() {
        return sInstance.mDisplayMetrics;
    }

    private String getDocumentPath(@NonNull Application application) {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal files
        // are used then.
        File fileDir = application.getExternalFilesDir(null);
        if (fileDir == null)
            fileDir = application.getFilesDir();
        return fileDir.getPath();
    }

    @NonNull
    public static String getIntentAction(@NonNull String action) {
        return String.format("%s.intent.action.%s", getPackageName(), action);
    }

    public static Intent getIntentForName(@NonNull String activityName) {
        Class clazz = getClassFromString(BaseKit.getPackageName(), activityName);
        if (clazz != null)
            return new Intent(getApplication(), clazz);
        return null;
    }

    /**
     *
     * @param moduleName The module name of class.
     * @param activityName The name of class.
     * @return The intent object or null if it is not found.
     */
    public static Intent getIntentForName(String moduleName, @NonNull String activityName) {
        Class clazz = getClassFromString(BaseKit.getPackageName(), moduleName, activityName);
        if (clazz != null)
            return new Intent(getApplication(), clazz);
        return null;
    }

    private String getLibraryPath(@NonNull Application application) {
        File filesDir = application.getExternalFilesDir(null);
        // Unlike getDocumentPath, this falls back to internal storage when the legacy-storage flag
        // is set, not only when external storage is unavailable.
        if (filesDir == null || mUsesLegacyStorage)
            filesDir = application.getFilesDir();
        return filesDir.getPath();
    }

    @NonNull
    public static String getLocalizedString(@NonNull int key, String val) {
        return getResources().getString(key);
    }

    /**
     * Returns the main activity of application.
     * @return The main activity object.
     */
    public static Activity getMainActivity() {
        return sInstance.mMainActivity;
    }

    /**
     * Returns the memory size of application and some of framework elements.
     * @return The memory size.
     */
    public static int getMemoryClass() {
        return sInstance.mMemoryClass;
    }

    public static String getMetaDataForKey(String aKey) {
        try {
            ApplicationInfo ai = getApplication().getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null)
                return aBundle.getString(aKey);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Provides an indication of whether the display orientation of your application is portrait or landscape.
     * @return The orientation of resources.
     */
    public static int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Returns a PackageManager instance to find global package information.
     * @return The application package manager.
     */
    @NonNull
    public static PackageManager getPackageManager() {
        return getApplication().getPackageManager();
    }

    /**
     * Return the package name of this application.
     * @return The package name of the app.
     */
    @NonNull
    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    /**
     * Provides the pathname of books directory.
     * @return The pathname of books directory.
     */
    @NonNull
    public static String getPathForBooksDirectory() {
        return NSString.getStringByAppendingPathComponent(getPathForDocumentDirectory(), "Books");
    }

    /**
     * Provides the application-specific cache directory.
     * @return The cache directory path.
     */
    @NonNull
    public static String getPathForCacheDirectory() {
        return sInstance.mCachePath;
    }

    /**
     * Provides the application-specific document directory on external storage.
     * @return The pathname of document directory.
     */
    @NonNull
    public static String getPathForDocumentDirectory() {
        return sInstance.mDocumentPath;
    }

    /**
     * Provides the application-specific library directory on external storage.
     * @return The pathname of library directory.
     */
    @NonNull
    public static String getPathForLibraryDirectory() {
        return sInstance.mLibraryPath;
    }

    /**
     * Provides the application-specific temporary directory inside the cache directory.
     * @return The pathname of temporary directory.
     */
    @NonNull
    public static String getPathForTemporaryDirectory() {
        return NSString.getStringByAppendingPathComponent(getPathForCacheDirectory(), "tmp");
    }

    /**
     * Provides information about a display’s real size and density.
     * @return The real screen display metrics object of devices.
     */
    @NonNull
    public static DisplayMetrics getRealDisplayMetrics() {
        return sInstance.mRealDisplayMetrics;
    }

    public static float getRealScreenDPI() {
        // Landscape returns ydpi and portrait returns xdpi, so the result is always the density
        // along the shorter side.
        Size screenSize = getRealScreenSize();
        if (screenSize.width > screenSize.height)
            return getRealDisplayMetrics().ydpi;
        return getRealDisplayMetrics().xdpi;
    }

    /**
     * Provides the screen size, measured in pixels.
     * @return The screen dimensions including status bar, navigation bar, and rounded corner.
     */
    @NonNull
    public static Size getRealScreenSize() {
        DisplayMetrics metrics = getRealDisplayMetrics();
        return new Size((float)metrics.widthPixels, (float)metrics.heightPixels);
    }

    /**
     * Provides the removable storage directory paths.
     * @return The removable storage directory paths.
     */
    @NonNull
    public static ArrayList<String> getRemovableStorageDirectories() {
        // Two sources are merged: app directories the platform reports as removable, and app
        // directories found by listing /storage.
        File[] storageDirectories = sInstance.mApplication.getExternalFilesDirs(null);
        ArrayList<String> storages = new ArrayList<>();

        for (File directory : ArrayUtils.safeArray(storageDirectories, new File[0])) {
            try {
                // This throws for paths the platform does not recognise, including null entries
                // for unavailable volumes. Such entries are skipped.
                if (Environment.isExternalStorageRemovable(directory))
                    storages.add(directory.getAbsolutePath());
            } catch (Exception e) {}
        }

        String storageMountList = ProcessUtils.executeCommand("ls", "/storage");
        String packageName = sInstance.mApplication.getPackageName();

        for (String name : NSString.safeString(storageMountList).split("\\s")) {
            // Names containing "emulated" or "self" are skipped, since they refer to primary
            // storage rather than removable volumes. Only paths that exist as directories and are
            // not yet listed are added.
            if (!name.matches(".*(emulated|self).*")) {
                String directory = String.format("/storage/%s/Android/data/%s/files", name, packageName);

                if (new File(directory).isDirectory()) {
                    if (!storages.contains(directory))
                        storages.add(directory);
                }
            }
        }

        return storages;
    }

    /**
     * Returns directory path that the file contained.
     * @param path The absolute file path.
     * @return The removable storage directory path.
     */
    @Nullable
    public static String getRemovableStorageDirectoryContainsPath(@NonNull String path) {
        // The same two-way prefix rule as existsPathInRemovableStorage is used, and the first
        // matching directory in list order is returned.
        for (String directory : getRemovableStorageDirectories()) {
            if (directory.startsWith(path) || path.startsWith(directory))
                return directory;
        }

        return null;
    }

    /**
     * Provides resources of the application.
     * @return The resources of application.
     */
    @NonNull
    public static Resources getResources() {
        return getApplication().getResources();
    }

    /**
     * Provides the device’s absolute physical orientation.
     * @return The device rotation in terms of absolute orientation.
     */
    public static int getRotation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        return  wm.getDefaultDisplay().getRotation();
    }

    public static float getScreenEdgeBottom() {
        return 0;
    }

    /**
     * Provides the screen size, measured in pixels.
     * @return The screen dimensions not including status bar, navigation bar, and rounded corner.
     */
    @NonNull
    public static Size getScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        return new Size((float)metrics.widthPixels, (float)metrics.heightPixels);
    }

    /**
     * Provides an object that can be used to retrieve and modify the values of preferences.
     * @param moduleName The name of the module to be opened.
     * @return The created/existing shared preference object.
     */
    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull String moduleName) {
        return getApplication().getSharedPreferences(moduleName, Context.MODE_PRIVATE);
    }

    public static float getStatusBarHeight() {
        // Desktop mode reports no status bar. Otherwise the system dimension is used, or 20 dp if
        // the resource is missing.
        if (!isDesktopModeEnabled()) {
            float statusBarHeight = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            else
                statusBarHeight = DisplayUtils.DP2PX(20.0F);
            return statusBarHeight;
        }
        return 0;
    }

    /**
     * Returns the handle to a system-level service by name.
     * @param moduleName The name of the system service.
     * @return The service object or null if the service name doesn't exist.
     */
    public static Object getSystemService(@NonNull String moduleName) {
        return getApplication().getSystemService(moduleName);
    }

    /**
     * Returns a handler object that receives runnables by the thread runs, and executes events or messages for a specific thread.
     * @return A thread handler object.
     */
    public static Handler getThreadHandler() {
        synchronized (BaseKit.class) {
            if (sLoopThread == null) {
                sLoopThread = new HandlerThread("BaseKit");
                sLoopThread.start();

                ThreadUtils.waitUntilAlive(sLoopThread);
            }
        }

        // Each call returns a new Handler, but all of them post to the single "BaseKit" thread.
        return new Handler(sLoopThread.getLooper());
    }

    /**
     * Provides the topmost activity of task stack.
     * @return the topmost activity in the task.
     */
    public static Activity getTopmostActivity() {
        return sInstance.mTopmostActivity;
    }

    @NonNull
    public static Window getWindow() {
        return getMainActivity().getWindow();
    }

    /**
     * Initializes the singleton instance of the BaseKit with application instance.
     * @param application The application instance.
     */
    public static void initialize(@NonNull Application application) {
        // Calling this again replaces the instance, dropping the main and topmost activities and
        // the bottom sheet flag.
        sInstance = new BaseKit(application);
    }

    public static boolean isBottomSheetVisible() {
        return sInstance.mBottomSheetVisible;
    }

    private boolean isBuildForEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean isDebuggable() {
        return sInstance.mDebuggable;
    }

    public static boolean isDesktopModeEnabled() {
        return sInstance.mDesktopModeEnabled;
    }

    public static boolean isInMultiWindowMode() {
        if (getMainActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return getMainActivity().isInMultiWindowMode();
        }

        return false;
    }

    /**
     * Checks whether your application is in landscape mode.
     * @return True if your application is in landscape orientation. Otherwise, false.
     */
    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPackageInstalled(@NonNull String packageName) {
        PackageManager pm = getApplication().getPackageManager();
        // Packages without a launcher activity have no launch intent, so package info is checked
        // as a fallback before reporting them absent.
        Intent appIntent = pm.getLaunchIntentForPackage(packageName);
        if (appIntent == null) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return true;
    }

    public static boolean isPhone() {
        DisplayMetrics metrics = getRealDisplayMetrics();
        // The test is on the shorter side in inches: at most 4.7 counts as a phone, and isTablet
        // is its exact complement.
        double screenSize = Math.min((metrics.widthPixels / metrics.xdpi),
                (metrics.heightPixels / metrics.ydpi));
        return screenSize <= 4.7;
    }

    /**
     * Checks whether rotation of your application screen oriented is locked.
     * @return True if user rotation setting is disabled. Otherwise, false.
     */
    public static boolean isRotationLocked() {
        int locked;
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. A missing setting reads as 0 and so
        // counts as locked.
        locked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        return locked == 0;
    }

    /**
     * Checks whether your application is running on an emulator.
     * @return True if your build configuration targeting the emulator. Otherwise, false.
     */
    public static boolean isRunningOnEmulator() {
        return sInstance.mRunningOnEmulator;
    }

    public static boolean isTablet() {
        DisplayMetrics metrics = getRealDisplayMetrics();
        double screenSize = Math.min((metrics.widthPixels / metrics.xdpi),
                                     (metrics.heightPixels / metrics.ydpi));
        return screenSize > 4.7;
    }

    public static boolean isTestModeEnabled() {
        return sInstance.mTestModeEnabled;
    }

    @Nullable
    public static View loadFromXml(@NonNull String xmlName) {
        // The topmost activity is preferred so the inflated view picks up its theme. Inflating
        // with a null root ignores the root's layout_ attributes.
        Context activity = (BaseKit.getTopmostActivity() != null) ? BaseKit.getTopmostActivity() : BaseKit.getApplication();
        int resourceId = getResources().getIdentifier(xmlName, "layout", getPackageName());
        if (resourceId > 0) {
            return LayoutInflater.from(activity).inflate(resourceId, null);
        }
        return null;
    }

    public static View loadFromXmlForClass(@NonNull Class clazz) {
        try {
            // The target must declare a public static no-argument loadFromXml, since it is invoked
            // with a null receiver. Any failure returns null.
            Method loadFromXmlMethod = clazz.getMethod("loadFromXml");
            return (View) loadFromXmlMethod.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void openPackage(String packageName) {
        Intent intent = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                getApplication().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openURL(@NonNull Uri uri) {
        try {
            int intentFlags = (uri.getScheme() != null && uri.getScheme().equals("intent")) ? 0 : Intent.URI_INTENT_SCHEME;
            Intent intent = Intent.parseUri(uri.toString(), intentFlags);

            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The component, selector and URI grant flags that came from the parsed string are
            // cleared, and BROWSABLE is added. The intent can then only resolve as a browsable
            // link, and it passes on no URI permissions.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

            String packageToInstall = intent.getPackage();

            // When the intent names a package that is not installed, the store details page for
            // that package opens instead. With no main activity, the resulting exception is caught
            // and nothing opens.
            if (packageToInstall != null && !isPackageInstalled(packageToInstall)) {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                getMainActivity().startActivity(storeIntent);
            } else {
                getMainActivity().startActivity(intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void performBlockAfterDelay(long delay, @NonNull Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        // Off the main thread, the runnable goes to the shared "BaseKit" handler thread, not to
        // the caller's own looper. On the main thread it stays on the main looper.
        if (Looper.myLooper() != looper) {
            synchronized (BaseKit.class) {
                if (sLoopThread == null) {
                    sLoopThread = new HandlerThread("BaseKit");
                    sLoopThread.start();

                    // The thread is started lazily under the class lock, so only one shared loop
                    // thread ever exists. getThreadHandler uses the same thread.
                    ThreadUtils.waitUntilAlive(sLoopThread);
                }
            }

            looper = sLoopThread.getLooper();
        }

        new Handler(looper).postDelayed(runnable, delay);
    }

    public static void performBlockInBackground(@NonNull Runnable runnable) {
        synchronized (BaseKit.class) {
            if (sBackgroundQueue == null)
                sBackgroundQueue = new NSOperationQueue();
        }

        sBackgroundQueue.addOperation(runnable);
    }

    public static void performBlockOnMainThread(@NonNull Runnable runnable) {
        Looper looper = Looper.getMainLooper();

        // Already on the main thread, the runnable runs synchronously before this returns. From
        // any other thread it is queued and runs later.
        if (Looper.myLooper() != looper) {
            Handler handler = new Handler(looper);
            handler.post(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Performs a message handler
     * @param handler The handler for processing messages on thread.
     * @return void
     */
    public static void performHandler(@NonNull Handler handler) {
        handler.sendEmptyMessage(0);
    }

    public static void performHandler(@NonNull Handler handler, Object values) {
        Message message = new Message();
        message.obj = values;
        handler.sendMessage(message);
    }

    @Nullable
    public static Object performMethod(@NonNull Object object, @NonNull String methodName, Object values) {
        try {
            // A null values argument selects the no-argument overload instead of passing null.
            if (values != null) {
                // Lookup uses the exact runtime class of values. A method declared with a
                // supertype, interface or primitive parameter is not found, and null is returned.
                Method method = object.getClass().getMethod(methodName, values.getClass());
                return method.invoke(object, values);
            }
            else {
                Method method = object.getClass().getMethod(methodName);
                return method.invoke(object);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void requestPermissions(@NonNull String[] permissions, @NonNull RunBlock block) {
        Activity activity = getMainActivity();
        // With no main activity nothing is requested, and the block is never called.
        if (activity != null) {
            // The code is in the range 0 to 1023. Two pending requests that draw the same code
            // share one map slot, and the later block replaces the earlier one.
            int requestCode = (int)(Math.random() * 1024d);

            synchronized (BaseKit.class) {
                if (sPermissionsRequest == null)
                    sPermissionsRequest = new HashMap<>();
                sPermissionsRequest.put(requestCode, block);
            }

            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void setBottomSheetVisible(boolean visible) {
        sInstance.mBottomSheetVisible = visible;
    }

    public static void setMainActivity(@NonNull Activity mainActivity) {
        sInstance.mMainActivity = mainActivity;
    }

    public static void setTopmostActivity(@NonNull Activity topmostActivity) {
        sInstance.mTopmostActivity = topmostActivity;
    }

    public static boolean usesLegacyStorage() {
        return sInstance.mUsesLegacyStorage;
    }

    public static boolean usesSandbox() {
        return sInstance.mUsesSandbox;
    }
}
