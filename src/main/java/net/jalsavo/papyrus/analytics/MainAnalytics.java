/*
 * Keeps one reference-counted analytics instance per identifier. getMainAnalyticsForIdentifier
 * builds or reuses it and takes a reference, and each call must be matched by
 * releaseMainAnalytics. didRelease returns the AppSettings reference and removes the map entry.
 * Events and screens reach the app delegate only from the main, unidentified instance.
 */
package net.jalsavo.papyrus.analytics;

import java.util.HashMap;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAnalytics extends BKSingleInstance implements AnalyticsAgent.Delegate {
    private static HashMap<String, MainAnalytics> sMainAnalytics;
    private static DispatchOnce sMainAnalyticsOnce = new DispatchOnce();

    public static MainAnalytics getMainAnalytics() {
        return getMainAnalyticsForIdentifier(null, null);
    }

    public static MainAnalytics getMainAnalyticsForIdentifier(String identifier, String basePath) {
        // Creates the map exactly once, so it exists before the block below locks on it.
        sMainAnalyticsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sMainAnalytics = new HashMap<String, MainAnalytics>();
            }
        });
        synchronized (sMainAnalytics) {
            // getMainAnalytics passes a null identifier, which is stored under "__MAIN__".
            String key = identifier != null ? identifier : "__MAIN__";
            MainAnalytics instance = sMainAnalytics.get(key);
            if (instance == null) {
                String parentPath = basePath != null ? basePath : BaseKit.getPathForLibraryDirectory();
                String analyticsPath = NSString.getStringByAppendingPathComponent(parentPath, "Analytics");
                // No identifier or basePath gives <library>/Analytics; identifier "foo" alone
                // gives <library>/Analytics/foo; a basePath "/x" gives "/x/Analytics" either way.
                if (identifier != null && basePath == null)
                    analyticsPath = NSString.getStringByAppendingPathComponent(analyticsPath, identifier);
                // The caller's basePath, possibly null, is passed on as libPath for the matching
                // AppSettings lookup.
                instance = new MainAnalytics(analyticsPath, basePath, identifier);
                sMainAnalytics.put(key, instance);
            }
            instance.lockRef();
            return instance;
        }
    }

    public static void releaseMainAnalytics(MainAnalytics instance) {
        // Holding the map lock keeps a concurrent lookup from taking a reference to an instance
        // whose last reference is being dropped.
        synchronized (sMainAnalytics) {
            instance.unlockRef();
        }
    }

    private String mBasePath;
    private String mIdentifier;
    private AppSettings mAppSettings;
    private AnalyticsAgent mAgent;

    public MainAnalytics(String basePath, String libPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // create base directory if not exist
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, libPath);
        mAgent = new AnalyticsAgent(identifier);
        mAgent.setDelegate(this);
        mAgent.setTrackingCode(getTrackingCode());
    }

    private String getTrackingCode() {
        return mAppSettings.getStringAtPath("Analytics/TrackingCode");
    }

    /**
     * Uses the same key rule as the lookup, so the next request for this identifier builds a fresh
     * instance.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainAnalytics) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainAnalytics.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void sendEventForCategory(String category, String action, String label, Number value) {
        BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
        // Identified instances drop events; only the null-identifier instance forwards them.
        if (mIdentifier == null) {
            appDelegate.sendEventLogForCategory(category, action, label, value);
        }
    }

    public void trackScreenForCatalog(StoreCatalog catalog, String screenName, DisplayUnit displayUnit) {
        BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
        if (mIdentifier == null) {
            // The screen name takes the form "catalog code:screen:display unit code", e.g.
            // "home:detail:grid".
            appDelegate.trackScreenForName(String.format("%s:%s:%s",
                catalog.getTrackCode(),
                screenName,
                displayUnit.getTrackCode()));
        }
    }
}
