/*
 * Application delegate that connects the shared store, package storage, work manager and user
 * settings to the app lifecycle, and routes incoming URLs, notifications and events to the main
 * view controller. configureApplication must fill the fields before the launch callbacks use them,
 * and didTerminateApplication hands the singletons back. On launch it records the first install,
 * may start a debug console, registers for remote notifications and starts scheduled background
 * works. handleOpenURL turns app, event and coupon URLs into data dictionaries for
 * performActionForDataDictWithAppIdentifier, and content URLs are first copied to the cache and
 * can be held until the passcode is verified. Worker and floating view controllers are cached per
 * app identifier, with "__MAIN__" as the key for a null identifier.
 */
package net.jalsavo.baseapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.FileUtils;
import net.jalsavo.basekit.InstallReferrerHelper;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.console.MainConsole;
import net.jalsavo.papyrus.license.LicenseManager;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.work.WorkItem;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Registers itself as a MainStore observer in configureApplication and unregisters in
 * didTerminateApplication. The observer callbacks near the end of the class have empty bodies, so
 * a subclass overrides only the ones it needs.
 */
public class BaseAppDelegate extends PapyrusAppDelegate implements MainStore.StoreObserver {
    private LicenseManager mLicenseManager;
    /**
     * Obtained in configureApplication; this one, the package storage, the work manager and the
     * user settings are each passed back to their release method in didTerminateApplication.
     */
    private MainStore mMainStore;
    private PackageStorage mPackageStorage;
    private WorkManager mWorkManager;
    private UserSettings mUserSettings;
    /**
     * One worker controller per app identifier, keyed by "__MAIN__" when the identifier is null.
     * When this map becomes empty the shared worker service is stopped.
     */
    private HashMap<String, WorkerViewBaseController> mWorkerControllers;
    /**
     * One floating controller per app identifier, keyed the same way as the worker map. An entry
     * is removed once its controller has no floating views left or all of them were stopped.
     */
    private HashMap<String, FloatingViewBaseController> mFloatingControllers;
    /**
     * Set to true only in startScheduledWorks, so the two launch paths that check it start the
     * scheduled works at most once per delegate.
     */
    private boolean mRunningScheduledWorks;
    /**
     * True between didPromptPasscodeForForeground and didVerifyPasscode. While set, opened URLs
     * are kept in mDeferredOpenURL instead of being handled.
     */
    private boolean mPromptsPasscodeForForeground;
    /**
     * The latest URL opened while the passcode prompt was showing. Each new URL replaces the
     * previous one, so only the last is replayed.
     */
    private Uri mDeferredOpenURL;
    /**
     * True after didEnterForeground and false after didEnterBackground.
     * shouldIgnoreNotificationForUserInfo reads it to drop notifications marked
     * "ignores-when-foreground".
     */
    private boolean mEntersForeground;
    /**
     * Set when the bundle version changed and read in applicationWillFinishLaunchingWithOptions.
     * It only has an effect if the version-change callback has already run at that point.
     */
    private boolean mShouldReloadCatalogs;

    @Override
    public void applicationDidChangeFromBundleVersion(UIApplication application, String bundleVersion) {
        // Calls the superclass first, then only raises the flag; the catalogs themselves are
        // reloaded later during launch.
        super.applicationDidChangeFromBundleVersion(application, bundleVersion);
        mShouldReloadCatalogs = true;
    }

    @Override
    public void applicationDidCompleteBooting(UIApplication application) {
        // Starts the scheduled works here too, in case booting completes without the launch path
        // having started them; the flag keeps them from starting twice.
        super.applicationDidCompleteBooting(application);
        if (!mRunningScheduledWorks) {
            startScheduledWorks();
        }
    }

    @Override
    public void applicationDidEnterBackground(UIApplication application) {
        // The superclass runs first, then the main controller is told and the foreground flag is
        // cleared.
        super.applicationDidEnterBackground(application);
        didEnterBackground();
    }

    @Override
    public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, Intent launchOptions) {
        // Setup runs only when the superclass accepts the launch; otherwise false is returned and
        // nothing below runs.
        if (super.applicationDidFinishLaunchingWithOptions(application, launchOptions)) {
            SharedPreferences prefs = NSUserDefaults.getStandardUserDefaults();
            // A missing key reads as false, so this branch runs on the first launch after install
            // and never again once the key is stored.
            if (prefs.getBoolean("AppFirstLaunched", false) == false) {
                // First launching..
                InstallReferrerHelper.getInstallReferrer(new RunBlock() {
                    @Override
                    public void run(Object params) {
                        // The referrer arrives asynchronously and is passed on to the main
                        // controller through didInstallAppWithReferrer.
                        String referrer = (String)params;
                        didInstallAppWithReferrer(referrer);
                    }
                });
                // The flag is written right after the referrer request is made, not when the
                // referrer arrives, so the referrer is requested once even if it never comes back.
                // apply writes the preference to disk asynchronously.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("AppFirstLaunched", true);
                editor.apply();
            }
            // The console starts only on an emulator or in a debuggable build, and only after the
            // main controller runs its initial handler.
            if (BaseKit.isRunningOnEmulator() || BaseKit.isDebuggable()) {
                getMainController().scheduleInitialHandler(new RunBlock() {
                    @Override
                    public void run(Object value) {
                        startConsole();
                    }
                });
            }
            // Registration is attempted only while the user setting is on.
            if (mUserSettings.isRemoteNotificationEnabled()) {
                registerRemoteNotificationsWithHandler(new RunBlock() {
                    @Override
                    public void run(Object value) {
                        Boolean registered = (Boolean)value;
                        // If registration does not report true, the setting is switched off.
                        // shouldIgnoreNotificationForUserInfo then drops every notification until
                        // it is turned on again.
                        if (registered != true) {
                            mUserSettings.setRemoteNotificationEnabled(false);
                        }
                    }
                });
            }
            // Marks the app as foreground from launch, because applicationWillEnterForeground is
            // not the path that brings the first launch to the front.
            didEnterForeground();
            if (!mRunningScheduledWorks) {
                startScheduledWorks();
            }
            return true;
        } else return false;
    }

    /**
     * Returning true tells the caller the URL was taken even when handling is deferred or happens
     * later.
     */
    @Override
    public boolean applicationOpenURL(UIApplication application, Uri url, Intent launchOptions) {
        // Content URLs cannot be handled directly, so the UI is frozen while the content is copied
        // into the cache, and the resulting file URL is handled afterwards.
        if (url.getScheme().equals("content")) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));
            copyFileWithContentURL(url, new RunBlock() {
                @Override
                public void run(Object value) {
                    final String filePath = (String)value;
                    // The handler receives the cache file path from copyFileWithContentURL and
                    // turns it back into a file URL before routing it.
                    Uri url = NSURL.getFileURLWithPath(filePath);
                    unfreeze();
                    // The passcode flag is checked when the copy finishes, not when the URL
                    // arrived, so a prompt shown during the copy still defers the file.
                    if (mPromptsPasscodeForForeground) {
                        mDeferredOpenURL = url;
                    } else {
                        handleOpenURL(url);
                    }
                }
            });
            return true;
        } else if (mPromptsPasscodeForForeground) {
            mDeferredOpenURL = url;
            return true;
        } else {
            return super.applicationOpenURL(application, url, launchOptions);
        }
    }

    @Override
    public void applicationWillEnterForeground(UIApplication application) {
        super.applicationWillEnterForeground(application);
        didEnterForeground();
    }

    @Override
    public boolean applicationWillFinishLaunchingWithOptions(UIApplication application, Intent launchOptions) {
        // Bundle catalogs are reloaded during launch only if the version-change callback set the
        // flag.
        if (super.applicationWillFinishLaunchingWithOptions(application, launchOptions)) {
            if (mShouldReloadCatalogs) {
                mMainStore.reloadBundleCatalogs();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void configureApplication() {
        // Every other method reads these fields, so this has to run before the launch callbacks;
        // the two controller maps start empty here.
        super.configureApplication();
        mLicenseManager = LicenseManager.getSharedInstance();
        mMainStore = MainStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mWorkManager = WorkManager.getWorkManager();
        mUserSettings = UserSettings.getMainSettings();
        // Registers this delegate for the store callbacks below. didTerminateApplication removes
        // it before releasing the store.
        mMainStore.addObserver(this);
        mWorkerControllers = new HashMap<>();
        mFloatingControllers = new HashMap<>();
    }

    /**
     * Copies the content behind url into the cache directory on a background thread, then calls
     * handler on the main thread with the cache file path. The target name is the last path
     * component of the URL string: for a URL ending in "/docs/report.pdf" the file becomes
     * "report.pdf" in the cache directory, and a later URL with the same last component writes to
     * the same path.
     */
    public void copyFileWithContentURL(Uri url, RunBlock handler) {
        String filePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), NSString.getLastPathComponent(NSURL.getAbsoluteString(url)));
        // The path is computed on the calling thread before the background block starts, so the
        // block and the handler both use the same string.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                FileUtils.writeToFile(url, filePath);
                // The handler is posted back to the main thread because callers use it to unfreeze
                // the UI and route the URL.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(filePath);
                    }
                });
            }
        });
    }

    public void didEnterBackground() {
        MainViewBaseController mc = getMainController();
        // The main controller is notified before the flag changes; getMainController is not
        // checked for null here.
        mc.didEnterBackground();
        mEntersForeground = false;
    }

    public void didEnterForeground() {
        MainViewBaseController mc = getMainController();
        mc.didEnterForeground();
        mEntersForeground = true;
    }

    public void didInstallAppWithReferrer(String referrer) {
        MainViewBaseController mc = getMainController();
        mc.didInstallAppWithReferrer(referrer);
    }

    /**
     * Called when a passcode prompt is shown. From then on, URLs opened through applicationOpenURL
     * are stored instead of handled until didVerifyPasscode.
     */
    public void didPromptPasscodeForForeground() {
        mPromptsPasscodeForForeground = true;
    }

    @Override
    public void didReceiveEventAction(String event, Uri url) {
        // The main activity may not exist yet, so the event is dropped when there is no main
        // controller.
        if (getMainController() != null) {
            getMainController().didReceiveEventAction(event, url);
        }
    }

    @Override
    public void didReceiveNotification(HashMap<String, Object> notification, String alertText) {
        // An "app" entry in the notification decides whether it is handled by the main app or
        // scheduled for a specific app.
        String appIdentifier = NSDictionary.getStringForKey(notification, "app");
        HashMap<String, Object> userInfo = new HashMap<>();
        // The alert text is put in first and the notification entries are copied over it, so a
        // "message" key inside the notification replaces the alert text.
        if (alertText != null) {
            userInfo.put("message", alertText);
        }
        userInfo.putAll(notification);
        // A null identifier or "__MAIN__" is handled by the main controller right away; any other
        // identifier is scheduled for that app.
        if (appIdentifier != null && !appIdentifier.equals("__MAIN__")) {
            getMainController().scheduleActionForNotificationWithAppIdentifier(userInfo, appIdentifier);
        } else {
            getMainController().performActionForNotification(userInfo);
        }
    }

    @Override
    public void didRegisterForRemoteNotificationsWithDeviceToken(String token) {
        // The token is handed to the store first and then to the main controller.
        super.didRegisterForRemoteNotificationsWithDeviceToken(token);
        registerDeviceToken(token);
        getMainController().didRegisterNotificationsWithDeviceToken(token);
    }

    @Override
    public void didTerminateApplication() {
        super.didTerminateApplication();
        // The observer is removed before the store is released so that no callback reaches a
        // torn-down delegate.
        mMainStore.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        WorkManager.releaseWorkManager(mWorkManager);
        UserSettings.releaseMainSettings(mUserSettings);
    }

    /**
     * Replays the URL held back during the prompt, if there is one, then clears it and the prompt
     * flag. If no prompt was recorded, only the flag is cleared and any stored URL is left alone.
     */
    public void didVerifyPasscode() {
        if (mPromptsPasscodeForForeground) {
            if (mDeferredOpenURL != null) {
                handleOpenURL(mDeferredOpenURL);
            }
            mDeferredOpenURL = null;
        }
        mPromptsPasscodeForForeground = false;
    }

    public void freezeWithMessage(String message) {
        getMainController().freezeWithMessage(message);
    }

    public void freezeWithProgressMessage(String message) {
        getMainController().freezeWithProgressMessage(message);
    }

    /**
     * Resolves a class from the app's package name, a category and a class name. The worker and
     * floating controller classes are created this way in the start methods.
     */
    public Class getClassForName(String category, String className) {
        return BaseKit.getClassFromString(BaseKit.getPackageName(), category, className);
    }

    public MainViewBaseController getMainController() {
        // The cast assumes the main activity is a MainViewBaseController; the null checks
        // elsewhere cover the case where no main activity exists yet.
        return (MainViewBaseController)BaseKit.getMainActivity();
    }

    @Override
    public boolean handleOpenURL(Uri url) {
        // The superclass gets the first chance at every URL. After that only the hosts "app",
        // "event" and "coupon" are handled here, and everything else goes to the main controller.
        if (super.handleOpenURL(url)) {
            return true;
        } else if ((url.getHost() != null) && url.getHost().equals("app")) {
            // Path component 1 is read as the app identifier, so a URL with only one component
            // leaves it null and the action runs for the main app.
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> dataDict = NSURL.parseParams(NSURL.getQuery(url));
            String appIdentifier = null;
            if (pathComponents.size() > 1) {
                appIdentifier = pathComponents.get(1);
            }
            // The query parameters become the data dictionary. Without an "action", "script" or
            // "app" entry, and without an app in the path, nothing runs.
            performActionForDataDictWithAppIdentifier(dataDict, appIdentifier);
            // Post to url?
            if (NSDictionary.getStringForKey(dataDict, "post-url") != null) {
                // When the query has a "post-url", that URL is also requested in the background.
                // This happens in addition to the action.
                requestToPostURLForDataDict(dataDict);
            }
            return true;
        } else if ((url.getHost() != null) && url.getHost().equals("event")) {
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> dataDict = NSURL.parseParams(NSURL.getQuery(url));
            // A URL with two path components carries only an event id; with three, component 1 is
            // the app and component 2 the event. For example, components of size 3 with "shop" and
            // "sale" at indexes 1 and 2 give app "shop" and event "sale".
            if (pathComponents.size() > 1) {
                String appIdentifier = (pathComponents.size() > 2 ? pathComponents.get(1) : null);
                String eventIdentifier = (pathComponents.size() > 2 ? pathComponents.get(2) : pathComponents.get(1));
                // These keys overwrite any "action" or "event" given in the query, so the path
                // always decides the event.
                dataDict.put("action", "event");
                dataDict.put("event", eventIdentifier);
                performActionForDataDictWithAppIdentifier(dataDict, appIdentifier);
            }
            // Post to url?
            if (NSDictionary.getStringForKey(dataDict, "post-url") != null) {
                // The "post-url" request is also sent when the path was too short to name an
                // event.
                requestToPostURLForDataDict(dataDict);
            }
            return true;
        } else if ((url.getHost() != null) && url.getHost().equals("coupon")) {
            ArrayList<String> pathComponents = NSURL.getPathComponents(url);
            HashMap<String, Object> dataDict = NSURL.parseParams(NSURL.getQuery(url));
            if (pathComponents.size() > 1) {
                // Same layout as the event case: with three components the middle one is the app,
                // with two the coupon id stands alone.
                String appIdentifier = (pathComponents.size() > 2 ? pathComponents.get(1) : null);
                String couponIdentifier = (pathComponents.size() > 2 ? pathComponents.get(2) : pathComponents.get(1));
                dataDict.put("action", "coupon");
                dataDict.put("coupon", couponIdentifier);
                performActionForDataDictWithAppIdentifier(dataDict, appIdentifier);
            }
            // Post to url?
            if (NSDictionary.getStringForKey(dataDict, "post-url") != null) {
                requestToPostURLForDataDict(dataDict);
            }
            return true;
        } else return getMainController().handleOpenURL(url);
    }

    /**
     * Adds default "subview" and "routes-to-topmost" entries when no subview is given. It then
     * dispatches by priority: an "action" entry wins over a "script" entry, and with neither the
     * named app is opened. Any app identifier other than null or "__MAIN__" makes the action or
     * script scheduled for that app instead of being run by the main controller.
     */
    public void performActionForDataDictWithAppIdentifier(HashMap<String, Object> dataDict, String appIdentifier) {
        if (NSDictionary.getStringForKey(dataDict, "subview") == null) {
            @SuppressWarnings({"serial"})
            HashMap<String, Object> entries = new HashMap<String, Object>() {
                {
                    put("subview", "__MAIN__");
                    put("routes-to-topmost", "no");
                }
            };
            // The defaults are merged into a new dictionary, so the caller's map is not changed
            // here; a dictionary that already names a subview keeps its own routing.
            dataDict = NSDictionary.getDictionaryByAddingEntriesFromDictionary(dataDict, entries);
        }
        if (NSDictionary.getStringForKey(dataDict, "action") != null) {
            // For example, a dictionary with "action" and identifier "shop" is scheduled for that
            // app, while the same dictionary with a null identifier runs right away in the main
            // controller.
            if (appIdentifier != null && !appIdentifier.equals("__MAIN__")) {
                getMainController().scheduleActionForDataDictWithAppIdentifier(dataDict, appIdentifier);
            } else {
                getMainController().performActionForDataDict(dataDict);
            }
        } else if (NSDictionary.getStringForKey(dataDict, "script") != null) {
            // Scripts follow the same routing rule as actions, but are only reached when no
            // "action" key is present.
            if (appIdentifier != null && !appIdentifier.equals("__MAIN__")) {
                getMainController().scheduleScriptForDataDictWithAppIdentifier(dataDict, appIdentifier);
            } else {
                getMainController().performScriptForDataDict(dataDict);
            }
        } else {
            // An app named in the path takes precedence over the "app" entry of the dictionary;
            // "__MAIN__" or no app at all opens nothing.
            if (appIdentifier == null) {
                appIdentifier = NSDictionary.getStringForKey(dataDict, "app");
            }
            if (appIdentifier != null && !appIdentifier.equals("__MAIN__")) {
                getMainController().openAppForIdentifier(appIdentifier);
            }
        }
    }

    public void registerDeviceToken(String deviceToken) {
        // The store reports the result through storeDidRegisterDeviceToken or
        // storeDidFailToRegisterDeviceTokenWithError, both of which are empty below.
        mMainStore.registerDeviceToken(deviceToken);
    }

    @Override
    public void registerObjectClasses() {
        // Maps the type names used in object descriptions to view classes after the superclass
        // registrations. Dotted names such as "showcase.rss.jukebox" are registered as separate
        // types alongside their shorter prefixes.
        super.registerObjectClasses();
        PapyrusObjectView.registerObjectClassForType(PanesObjectView.class, "panes");
        PapyrusObjectView.registerObjectClassForType(BannerObjectView.class, "banner");
        PapyrusObjectView.registerObjectClassForType(ShowcaseObjectView.class, "showcase");
        PapyrusObjectView.registerObjectClassForType(JukeboxObjectView.class, "showcase.jukebox");
        PapyrusObjectView.registerObjectClassForType(MediaObjectView.class, "showcase.media");
        PapyrusObjectView.registerObjectClassForType(EpisodeObjectView.class, "showcase.episode");
        PapyrusObjectView.registerObjectClassForType(PackagesObjectView.class, "showcase.packages");
        PapyrusObjectView.registerObjectClassForType(BookcaseObjectView.class, "showcase.bookcase");
        PapyrusObjectView.registerObjectClassForType(BookcasesObjectView.class, "showcase.bookcases");
        PapyrusObjectView.registerObjectClassForType(ReadingsObjectView.class, "showcase.readings");
        PapyrusObjectView.registerObjectClassForType(AppsObjectView.class, "showcase.apps");
        PapyrusObjectView.registerObjectClassForType(WorksObjectView.class, "showcase.works");
        PapyrusObjectView.registerObjectClassForType(ItemsObjectView.class, "showcase.items");
        PapyrusObjectView.registerObjectClassForType(StatisticsObjectView.class, "showcase.stats");
        PapyrusObjectView.registerObjectClassForType(MarksObjectView.class, "showcase.marks");
        PapyrusObjectView.registerObjectClassForType(ReviewsObjectView.class, "showcase.reviews");
        PapyrusObjectView.registerObjectClassForType(PurchasesObjectView.class, "showcase.purchases");
        PapyrusObjectView.registerObjectClassForType(CouponsObjectView.class, "showcase.coupons");
        PapyrusObjectView.registerObjectClassForType(WishListObjectView.class, "showcase.wishlist");
        PapyrusObjectView.registerObjectClassForType(FolderObjectView.class, "showcase.folder");
        PapyrusObjectView.registerObjectClassForType(ContactsObjectView.class, "showcase.contacts");
        PapyrusObjectView.registerObjectClassForType(PhotosObjectView.class, "showcase.photos");
        PapyrusObjectView.registerObjectClassForType(CalendarObjectView.class, "showcase.calendar");
        PapyrusObjectView.registerObjectClassForType(YouTubeObjectView.class, "showcase.youtube");
        PapyrusObjectView.registerObjectClassForType(RssObjectView.class, "showcase.rss");
        PapyrusObjectView.registerObjectClassForType(RssJukeboxView.class, "showcase.rss.jukebox");
        PapyrusObjectView.registerObjectClassForType(RssMediaView.class, "showcase.rss.media");
        PapyrusObjectView.registerObjectClassForType(PodcastObjectView.class, "showcase.podcast");
        PapyrusObjectView.registerObjectClassForType(PodcastJukeboxView.class, "showcase.podcast.jukebox");
        PapyrusObjectView.registerObjectClassForType(PodcastMediaView.class, "showcase.podcast.media");
        PapyrusObjectView.registerObjectClassForType(CardObjectView.class, "card");
        PapyrusObjectView.registerObjectClassForType(CellObjectView.class, "cell");
        PapyrusObjectView.registerObjectClassForType(WorkObjectView.class,"cell.work");
        PapyrusObjectView.registerObjectClassForType(WidgetObjectView.class,"widget");
        PapyrusObjectView.registerObjectClassForType(StoreImageView.class,"image");
        PapyrusObjectView.registerObjectClassForType(AppImageView.class, "image.app");
        PapyrusObjectView.registerObjectClassForType(YouTubeImageView.class,"image.youtube");
        PapyrusObjectView.registerObjectClassForType(StoreChartView.class,"chart");
        PapyrusObjectView.registerObjectClassForType(StatisticsChartView.class,"chart.stats");
        PapyrusObjectView.registerObjectClassForType(StoreWebView.class,"web");
        PapyrusObjectView.registerObjectClassForType(StoreAdView.class, "ad");
    }

    public void requestToPostURLForDataDict(HashMap<String, Object> dataDict) {
        // Does nothing when "post-url" is absent or cannot be read as a URL.
        Uri url = NSDictionary.getURLForKey(dataDict, "post-url");
        if (url != null) {
            final NSURLRequest request = NSURLRequest.getRequestWithURL(url);
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // The connection gets no delegate, so any response is not reported back to
                    // this class.
                    NSURLConnection connection = new NSURLConnection(request, null, false);
                    // The connection is scheduled on the background thread's own run loop, and
                    // that loop is then run so the request can progress on that thread.
                    connection.scheduleInRunLoop(NSRunLoop.getCurrentRunLoop());
                    connection.start();
                    NSRunLoop.run();
                }
            });
        }
    }

    @Override
    public boolean shouldIgnoreNotificationForUserInfo(HashMap<String, Object> userInfo) {
        // A disabled setting silences every notification. Otherwise a notification marked
        // "ignores-when-foreground" is dropped only while the app is in the foreground, and all
        // others are left to the superclass.
        if (!mUserSettings.isRemoteNotificationEnabled()) {
            return true;
        } else if (mEntersForeground && NSDictionary.getBoolForKey(userInfo, "ignores-when-foreground", false)) {
            return true;
        } else return super.shouldIgnoreNotificationForUserInfo(userInfo);
    }

    public void startConsole() {
        // The console runs with this app's shell. stopConsole stops the same shared console.
        MainConsole.getMainConsole().startWithShell(new BaseAppConsoleShell(), 8888);
    }

    public void startFloatingForAppIdentifier(String appIdentifier, String subView) {
        // A null identifier is stored under "__MAIN__", so starting for the main app and for null
        // share one controller.
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        FloatingViewBaseController controller = mFloatingControllers.get(key);
        if (controller == null) {
            // The controller class is resolved in the "floatingview" category of the app package
            // and created only on the first use of a key. It is given the package of the app only
            // when an identifier exists.
            controller = (FloatingViewBaseController)BaseKit.createObjectForClass(getClassForName("floatingview", "FloatingViewController"));
            if (appIdentifier != null) {
                controller.setIdentifier(appIdentifier, null, mPackageStorage.getPackageForIdentifier(appIdentifier));
            }
            // The controller's view is sized to the full screen before it is cached.
            UIView.setFrame(controller.getView(), new Rect(BaseKit.getScreenSize()));
            mFloatingControllers.put(key, controller);
        }
        // Stopping the subview first means a repeated start restarts it rather than adding a
        // second floating view.
        controller.stopFloatingViewForSubView(subView);
        controller.startFloatingViewForSubView(subView);
    }

    public void startScheduledWorks() {
        // The work list is read on a background thread, but each worker is started on the main
        // thread, since the controllers and their views are created there.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                int numberOfWorksAll = mWorkManager.getNumberOfAllWorks();
                for (int idx = 0; idx < numberOfWorksAll; idx++) {
                    WorkItem workItem = mWorkManager.getWorkAtIndexForAllWorks(idx);
                    // Paused works are skipped; for example, with three works of which the second
                    // is paused, only the first and third are posted to the main thread.
                    if (!workItem.isPaused()) {
                        final String appIdentifier = workItem.getAppIdentifier();
                        final String subView = workItem.getSubView();
                        final HashMap<String, Object> workInfo = workItem.getWorkInfo();
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                startWorkServiceForAppIdentifier(appIdentifier, subView, workInfo);
                            }
                        });
                    }
                }
            }
        });
        // The flag is set as soon as the background block is queued, before any work has started,
        // so a second call made during the scan still sees it.
        mRunningScheduledWorks = true;
    }

    /**
     * Gets or creates the worker controller for the app, restarts the subview, makes sure the
     * shared worker service is running and then tells the main controller. It is called once per
     * unpaused work from startScheduledWorks and can also be called directly.
     */
    public void startWorkServiceForAppIdentifier(String appIdentifier, String subView, HashMap<String, Object> workInfo) {
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        WorkerViewBaseController controller = mWorkerControllers.get(key);
        if (controller == null) {
            controller = (WorkerViewBaseController)BaseKit.createObjectForClass(getClassForName("workerview", "WorkerViewController"));
            if (appIdentifier != null) {
                controller.setIdentifier(appIdentifier, null, mPackageStorage.getPackageForIdentifier(appIdentifier));
            }
            UIView.setFrame(controller.getView(), new Rect(BaseKit.getScreenSize()));
            mWorkerControllers.put(key, controller);
        }
        // Stop-then-start makes a repeated call for the same subview restart that work instead of
        // duplicating it.
        controller.stopWorkViewForSubView(subView);
        controller.startWorkViewForSubView(subView);
        // The service is started on every call; it is stopped only by the stop methods, once the
        // controller map is empty.
        UIApplication.getSharedApplication().startWorkerService();
        if (getMainController() != null) {
            getMainController().didStartWorkForAppIdentifier(appIdentifier, subView);
        }
    }

    /**
     * Stops, unloads and releases the app's floating controller, if there is one. The key is
     * removed even when no controller was cached.
     */
    public void stopAllFloatingsForAppIdentifier(String appIdentifier) {
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        FloatingViewBaseController controller = mFloatingControllers.get(key);
        if (controller != null) {
            controller.stopAllFloatingViews();
            controller.viewDidUnload();
            controller.release();
        }
        // Removed after release so the next start for this app creates a fresh controller.
        mFloatingControllers.remove(key);
    }

    /**
     * Tears down every work view of one app, then stops the shared worker service if no app has a
     * worker controller left.
     */
    public void stopAllWorkServicesForAppIdentifier(String appIdentifier) {
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        WorkerViewBaseController controller = mWorkerControllers.get(key);
        if (controller != null) {
            controller.stopAllWorkViews();
            controller.viewDidUnload();
            controller.release();
        }
        mWorkerControllers.remove(key);
        // Other apps keep the service alive; it stops only when the last controller is gone.
        if (mWorkerControllers.isEmpty()) {
            UIApplication.getSharedApplication().stopWorkerService();
        }
        if (getMainController() != null) {
            // "__ALL__" is reported in place of a subview name to tell the main controller that
            // every work of the app stopped.
            getMainController().didStopWorkForAppIdentifier(appIdentifier, "__ALL__");
        }
    }

    public void stopConsole() {
        MainConsole.getMainConsole().stop();
    }

    /**
     * Stops one floating subview; the controller is unloaded, released and removed only once it
     * has no floating views left.
     */
    public void stopFloatingForAppIdentifier(String appIdentifier, String subView) {
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        FloatingViewBaseController controller = mFloatingControllers.get(key);
        if (controller != null) {
            controller.stopFloatingViewForSubView(subView);
            // Other floating subviews of the same app keep the controller alive.
            if (!controller.hasFloatingViews()) {
                controller.viewDidUnload();
                controller.release();
                mFloatingControllers.remove(key);
            }
        }
    }

    /**
     * Stops one work subview and removes the app's controller when it has no work views left. The
     * main controller is notified even if no controller was cached for the app.
     */
    public void stopWorkServiceForAppIdentifier(String appIdentifier, String subView) {
        String key = (appIdentifier != null ? appIdentifier : "__MAIN__");
        WorkerViewBaseController controller = mWorkerControllers.get(key);
        if (controller != null) {
            controller.stopWorkViewForSubView(subView);
            if (!controller.hasWorkViews()) {
                controller.viewDidUnload();
                controller.release();
                mWorkerControllers.remove(key);
            }
        }
        // Checked even when no controller existed for the key, so a stop call with an empty map
        // still stops the service.
        if (mWorkerControllers.isEmpty()) {
            UIApplication.getSharedApplication().stopWorkerService();
        }
        if (getMainController() != null) {
            getMainController().didStopWorkForAppIdentifier(appIdentifier, subView);
        }
    }

    /**
     * From here on, the store observer callbacks have empty bodies, so this delegate ignores
     * purchase, download, inquiry and catalog results; a subclass overrides the ones it needs.
     */
    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints item, PointsInvoice invoice) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints item, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int errorCode) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {

    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints autoSpendingPoints, int errorCode) {

    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints autoSpendingPoints, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidFailToRestorePurchasesWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> dataDict, Uri url, int errorCode) {

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String panesName, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productMap, int errorCode) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int errorCode) {

    }

    /**
     * Download completions for files and items are ignored here as well; the file path argument is
     * not kept.
     */
    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String filePath) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean isAdult) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String membershipIdentifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String pointsIdentifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints autoSpendingPoints, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints autoSpendingPoints, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {

    }

    /**
     * Progress callbacks carry the number of bytes received and are ignored here.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedLength) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedLength) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedLength) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    /**
     * This is the success result for registerDeviceToken; nothing more happens here after the
     * store accepts the token.
     */
    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> authInfo, Uri url, HashMap<String, Object> response) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String panesName) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productMap) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    /**
     * The "will query" callbacks announce requests before they are sent and are ignored here.
     */
    @Override
    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String productIdentifier) {

    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long contentLength) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long contentLength) {

    }

    /**
     * The catalog update announcement carries the expected content length and is ignored here.
     */
    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long contentLength) {

    }

    public void unfreeze() {
        // Reverses freezeWithMessage or freezeWithProgressMessage on the main controller;
        // applicationOpenURL calls it when the content copy ends.
        getMainController().unfreeze();
    }

    @Override
    public void writeLogMessage(String message) {
        // Log messages reach the console only on an emulator or in a debuggable build; in other
        // builds they are dropped.
        if (BaseKit.isRunningOnEmulator() || BaseKit.isDebuggable()) {
            // Each line is written separately with a "DEBUG: " prefix, so "a\nb" becomes the two
            // console lines "DEBUG: a" and "DEBUG: b".
            for (String aMessage : NSString.getComponentsSeparatedByString(message, "\n")) {
                writeMessageToConsole(String.format("DEBUG: %s", aMessage));
            }
        }
    }

    public void writeMessageToConsole(String message) {
        // Writes to the shared console started by startConsole.
        MainConsole.getMainConsole().writeMessage(message);
    }
}
