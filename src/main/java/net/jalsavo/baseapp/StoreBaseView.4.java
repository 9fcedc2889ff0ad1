package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.KeyEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSCalendar;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateComponents;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store page view that serves as data source and delegate for pane, banner, showcase, card, cell
 * and widget object views. Requests it cannot answer itself are forwarded to mDelegate.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {
    private Delegate mDelegate;
    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    private StoreBaseView mTopmostView;
    private String mContextIdentifier;

    private boolean mAppeared;
    private boolean mSuppressActionWhenLoading;
    private boolean mDisappeared;
    private boolean mSuspended;
    private boolean mExtendingDisplayUnit;
    private boolean mCancelExtending;
    private RunBlock mPostExtendHandler;
    private HashMap<String, HashMap<String, Object>> mDeferredBindingData;
    private PapyrusActionPrompt mActionPrompt;
    private ArrayList<PapyrusLabel> mDateLabels;
    private ArrayList<ContainerObjectView> mContainerViews;
    private UIView mDefaultCoverView;
    private ArrayList<PapyrusObject> mObjectCache;
    private Timer mDownloadingTimer;
    private String mLayout;

    public void didActivateObjects() {
        attachSlaveViews();
        attachDataBinding();
        scheduleToReloadSubviews();
        updateStatus();

        // Load actions and scripts run unless suppressed. Suppression covers a single activation
        // only.
        if (!mSuppressActionWhenLoading) {
            performActionWhenLoaded();
            performScriptWhenLoaded();
        }

        // Cleared unconditionally so the next activation runs its load actions.
        mSuppressActionWhenLoading = false;
    }

    public void didAppear() {
        // Registers this view as the script context data for mContextIdentifier. didDisappear
        // resets that context later.
        getScriptRuntime().setContextDataForIdentifier(mContextIdentifier, this);

        mAppeared = true;
    }

    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
        performActionWhenDataChanged(identifier, data);
        performScriptWhenDataChanged(identifier, data);
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        // Only buttons of the action prompt are handled here
        if (tag == 9999) {
            PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);

            if (button != null) {
                // The button and its params are taken now, because mActionPrompt is cleared right
                // after scheduling.
                PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());

                // Runs 10 ms later, after the click handling returns. It is skipped if the view
                // disappeared meanwhile.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisappeared) {
                            performAction(button.getAction(), params);

                            // The action runs before the popup or bottom sheet is closed.
                            if (params.boolValueForProperty("close-popup", false))
                                dismissPopupView();

                            if (params.boolValueForProperty("close-bottom-sheet", false))
                                dismissBottomSheetView();
                        }
                    }
                });
            }

            // The prompt is released whether or not a button existed at the index.
            mActionPrompt = null;
        }
    }

    /**
     * Mirrors didActivateObjects: bindings and pending reloads are torn down before the unload
     * hooks. Unload hooks are never suppressed.
     */
    public void didDeactivateObjects() {
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();

        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didDisappear() {
        // Reset of the script context is deferred 10 ms and done only if mDisappeared is still
        // true then.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                if (mDisappeared)
                    resetScriptContext();
            }
        });

        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }

        mTopmostView = null;
        mDisappeared = true;
    }

    public void didFinishExtendJobs(final RunBlock handler) {
        // Runs on the main thread. The caller's handler runs first, then any queued post-extend
        // handler exactly once.
        BaseKit.performBlockOnMainThread((new Runnable() {
            @Override
            public void run() {
                handler.run(null);

                if (mPostExtendHandler != null) {
                    mPostExtendHandler.run(null);
                }

                mPostExtendHandler = null;
                // Cleared last, so the view still reports extending while both handlers run.
                mExtendingDisplayUnit = false;
            }
        }));
    }

    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Navigation actions with no explicit display-unit default to this view's unit; a value
        // already present is kept.
        if ((action.equals("detail") ||
             action.equals("page") ||
             action.equals("popup") ||
             action.equals("bottom-sheet")) && mDisplayUnit != null) {
            Object displayUnitIdentifier = params.valueForProperty("display-unit");

            if (displayUnitIdentifier == null) {
                params.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
            }
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, action, dispatcher, params);
        }
    }

    // Tries the image callbacks the object view may have, in order of preference
    public void didLoadCoverImage(UIImage image, PapyrusObjectView objectView) {
        try {
            // The first callback that exists and returns normally wins. Missing methods and
            // exceptions thrown by the callback both fall through to the next one. If none
            // succeeds, the image is dropped silently.
            objectView.getClass().getMethod("didLoadImageWithName", UIImage.class, String.class).invoke(objectView, image, null);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("didLoadImage", UIImage.class).invoke(objectView, image);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("setImage", UIImage.class).invoke(objectView, image);
        } catch (Exception e) {
        }
    }

    /**
     * Same fallback order as didLoadCoverImage.
     */
    public void didLoadIconImage(UIImage image, PapyrusObjectView objectView) {
        try {
            objectView.getClass().getMethod("didLoadImageWithName", UIImage.class, String.class).invoke(objectView, image, null);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("didLoadImage", UIImage.class).invoke(objectView, image);
            return;
        } catch (Exception e) {
        }

        try {
            objectView.getClass().getMethod("setImage", UIImage.class).invoke(objectView, image);
        } catch (Exception e) {
        }
    }

    public void didResume() {
        // Changes that arrived while suspended are replayed here. The map holds one entry per
        // identifier, and HashMap gives no replay order.
        for (String identifier: mDeferredBindingData.keySet()) {
            HashMap<String,Object> data = mDeferredBindingData.get(identifier);
            didChangeBindingDataForIdentifier(identifier, data);
        }

        // Cleared only after replay; the suspended flag is lowered last.
        mDeferredBindingData.clear();
        mSuspended = false;
    }

    public void didSuspend() {
        mSuspended = true;
    }

    public void discardCaches() {
        for (ContainerObjectView containerView: mContainerViews) {
            containerView.discardCaches();
        }
    }

    public void dismissBottomSheetView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissBottomSheetView(this);
        }
    }

    public void dismissPopupView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissPopupView(this);
        }
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler) {
        // Set before any work starts. mCancelExtending is reset so a cancel from an earlier run
        // cannot suppress this one.
        mExtendingDisplayUnit = true;
        mCancelExtending = false;

        // Three paths. A downloadable unit with a data-url fetches JSON in the background and
        // merges it. A downloadable unit without one queries the store by identifier. Any other
        // unit is extended directly.
        if (displayUnit.isDataDownloadable()) {
            HashMap<String,Object> dataDict = displayUnit.getDataDict();
            final Uri dataURL = NSDictionary.getURLForKey(dataDict, "data-url");

            if (dataURL != null) {
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String,Object> distDataDict = (HashMap<String,Object>)BKJsonParser.parseContentsOfURL(dataURL);
                        // A failed or empty parse leaves the data dict as it was; extension still
                        // proceeds.
                        if (distDataDict != null)
                            displayUnit.appendDataDict(distDataDict);

                        MainStore mainStore = getMainStore();
                        mainStore.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // When cancelled, neither the handler nor mPostExtendHandler runs,
                                // and mExtendingDisplayUnit is not cleared here.
                                if (!mCancelExtending) {
                                    didFinishExtendJobs(handler);
                                }
                            }
                        });
                    }
                });
            } else {
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit distDisplayUnit = (DisplayUnit)param;

                        if (distDisplayUnit != null) {
                            displayUnit.updateDisplayUnit(distDisplayUnit);
                        }

                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                if (!mCancelExtending) {
                                    didFinishExtendJobs(handler);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object param) {
                    if (!mCancelExtending) {
                        didFinishExtendJobs(handler);
                    }
                }
            });
        }
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public String getAgoStringFromDate(Date date) {
        final long msToSecond = 1000;
        final long secondToMinutes = 60;
        final long minutesToHours = 60;
        final long hoursToDays = 24;

        // Elapsed seconds since date: getTimeIntervalSinceNow is negative for a past date and is
        // divided by 1000 here. A date 7,500 s ago gives days 0, hours 2 and minutes 125, so the
        // hours branch is taken.
        long diff = -(NSDate.getTimeIntervalSinceNow(date) / msToSecond);
        int days = (int)(diff / (minutesToHours * secondToMinutes * hoursToDays));
        int hours = (int)(diff / (minutesToHours * secondToMinutes));
        int minutes = (int)(diff / (secondToMinutes));

        // Days counts whole 86,400 s spans, but the yesterday test compares calendar year, month
        // and day. So 30 hours ago shows the yesterday format only if it falls on yesterday's
        // date. The year appears only when the year differs from yesterday's year.
        if (days > 0) {
            Calendar calendar = NSCalendar.getCurrentCalendar();
            int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
            NSDateComponents components = NSCalendar.getComponentsFromDate(calendar, unitFlags, date);
            NSDateComponents yesterdayComponents = NSCalendar.getComponentsFromDate(calendar, unitFlags, NSDate.yesterday());

            if (NSDateComponents.isEqual(components, yesterdayComponents)) {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a h:mm"), NSLocale.getCurrentLocale(), false);
            } else if (components.year != yesterdayComponents.year) {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a h:mm"), NSLocale.getCurrentLocale(), false);
            } else {
                return getStringFromDate(date, BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a h:mm"), NSLocale.getCurrentLocale(), false);
            }
        } else if (hours > 0 && hours < 24) {
            if (hours > 1)
                return String.format(BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전"), hours);
            else
                return BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
        } else if (minutes >= 0 && minutes < 60) {
            if (minutes > 1)
                return String.format(BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전"), minutes);
            else
                return BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
        } else {
            return BKResources.getLocalizedString(R.string.label_ago_invalid, "알 수 없음");
        }
    }

    /**
     * Requires a delegate: these getters dereference mDelegate directly, unlike the null-checked
     * forwarders.
     */
    public String getAppID() {
        return mDelegate.getAppIDForStoreView(this);
    }

    public AppSettings getAppSettings() {
        return mDelegate.getAppSettingsForStoreView(this);
    }

    public String getAppVersion() {
        return mDelegate.getAppVersionForStoreView(this);
    }

    public ArticleStore getArticleStore() {
        return mDelegate.getArticleStoreForStoreView(this);
    }

    public String getBasePathForObjectView(PapyrusObjectView objectView) {
        // Root defaults to catalog; an empty dir-path is treated like a missing one.
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath);
        } else {
            return getPathForRootPath(rootPath, null);
        }
    }

    public BookcaseStorage getBookcaseStorage() {
        return mDelegate.getBookcaseStorageForStoreView(this);
    }

    public MyBooksStorage getBooksStorage() {
        return mDelegate.getBooksStorageForStoreView(this);
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Iterates a copy because mObjectCache.remove inside the loop would otherwise break
        // iteration of the live list.
        final ArrayList<PapyrusObject> cachedObjects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache));

        for (PapyrusObject distObject: cachedObjects) {
            if (distObject.getType().equals(object.getType())) {
                PapyrusObjectView distView = (PapyrusObjectView)distObject.getView();

                if (distView != null && distView.isEqualToObject(object)) {
                    // A cached view is detached from its old parent and taken out of the cache, so
                    // each cached view is handed out at most once.
                    distView.removeFromSuperview();
                    distView.replaceObject(object, objectHelper);
                    mObjectCache.remove(distObject);

                    return distView;
                }
            }
        }

        return null;
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView delegate, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = getCachedViewForObject(object, objectHelper);

        if (view != null) {
            view.setDelegate(delegate);
            // Delegate and owner are rebound only on a cache hit; a miss returns null untouched.
            view.setOwner(this);
        }

        return view;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalogIdentifier) {
        DisplayUnit displayUnit = getCatalog().getCategoryForIdentifier(identifier);
        String catalogIdentifier = getCatalog().getIdentifier();
        
        // The subcatalog is searched only when the main catalog has no match. If the main catalog
        // matched, or no subcatalog was given, the subcatalog identifier becomes the main
        // catalog's identifier.
        if (displayUnit == null && subcatalogIdentifier != null) {
            displayUnit = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
        } else {
            subcatalogIdentifier = catalogIdentifier;
        }
        
        // With no match anywhere, a placeholder category is built that declares its own SBML. It
        // carries whichever catalog identifier was settled on above.
        if (displayUnit == null) {
            HashMap<String,Object> dataDict = new HashMap<String,Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            
            displayUnit = new DisplayUnit(identifier, "category", subcatalogIdentifier, dataDict);
        }

        return displayUnit;
    }

    public StoreCatalogBaseView getContainingCatalogView() {
        if (mDelegate != null)
            return mDelegate.getContainingCatalogViewForStoreView(this);
        else
            return null;
    }

    public String getContainingSubview() {
        if (mDelegate != null)
            return mDelegate.getContainingSubViewForStoreView(this);
        else
            return null;
    }

    public String getContextIdentifier() {
        return mContextIdentifier;
    }

    public String getCurrencyStringFromNumber(float number, NSLocale locale, int fractionDigits) {
        return "";
    }

    public Date getDateFromString(String value, String dateFormat, NSLocale locale, NSTimeZone timeZone) {
        final NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        Date retDate;

        // The formatter is shared per app ID and mutated here, so format, locale, zone and parse
        // must run under one lock. A null locale or zone keeps whatever the previous caller set.
        synchronized (formatter) {
            formatter.setDateFormat(dateFormat);

            if (locale != null)
                formatter.setLocale(locale);

            if (timeZone != null)
                formatter.setTimeZone(timeZone);

            retDate = formatter.getDateFromString(value);
            return retDate;
        }
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public String getDecimalFromNumber(float number, int fractionDigits) {
        // Grouping with up to three fraction digits, for example 1234.5678 gives 1,234.568.
        DecimalFormat format = new DecimalFormat("#,##0.###");
        return format.format(number);
    }

    public UIView getDefaultCoverView() {
        // Created on first request and reused afterwards.
        if (mDefaultCoverView == null)
            mDefaultCoverView = getPseudoCoverView();

        return mDefaultCoverView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public ArrayList<BKGeometry.BKDirection> getDirectionsForKeyCode(int keyCode) {
        // A diagonal key yields two directions, for example DPAD_UP_LEFT gives Left then Up.
        // Unrelated keys give an empty list.
        ArrayList<BKGeometry.BKDirection> directions = new ArrayList<BKGeometry.BKDirection>();

        // 좌측 (DPAD_LEFT)
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT) {
            directions.add(BKGeometry.BKDirection.Left);
        }

        // 우측 (DPAD_RIGHT)
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKGeometry.BKDirection.Right);
        }

        // 위쪽 (DPAD_UP)
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            directions.add(BKGeometry.BKDirection.Up);
        }

        // 아래쪽 (DPAD_DOWN)
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT) {
            directions.add(BKGeometry.BKDirection.Down);
        }

        // 중앙 (DPAD_CENTER)
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            directions.add(BKGeometry.BKDirection.Center);
        }

        return directions;
    }

    public DisplayUnit getDisplayUnit() {
        return mDisplayUnit;
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String baseDir) {
        return getObjectForKeyWithFilename("downloadButton", filename, baseDir);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", itemIdentifier);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String baseDir) {
        return getObjectForKeyWithFilename("downloadLabel", filename, baseDir);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", itemIdentifier);
    }

    public double getDurationForTimeSource(String timeSource) {
        if (mDelegate != null)
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        else
            return 0;
    }

    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> env = new HashMap<String,String>();
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String appId = null, appVersion = null;

        // Values from the delegate take precedence; the host app info is used only when the
        // delegate returns null.
        if (getAppID() != null) {
            appId = getAppID();
        } else {
            appId = appInfo.getAppID();
        }

        if (getAppVersion() != null) {
            appVersion = getAppVersion();
        } else {
            appVersion = appInfo.getAppVersion();
        }

        String language = NSLocale.getCurrentLocale().getLanguageCode();

        env.put("APP_ID", appId);
        env.put("APP_VERSION", appVersion);

        env.put("HOST_APP_ID", appInfo.getAppID());
        env.put("HOST_APP_VERSION", appInfo.getAppVersion());

        // mCatalog must be set before the environment is built.
        env.put("CATALOG_NAME", mCatalog.getName());

        if (mCatalog.getAppID() != null) {
            env.put("CATALOG_APP_ID", mCatalog.getAppID());
        }

        if (mCatalog.getVersion() != null) {
            env.put("CATALOG_VERSION", mCatalog.getVersion());
        }

        env.put("OS", "Android");
        env.put("LANGUAGE", language);
        env.put("STORE", getMainStore().getDefaultStore());
        env.put("CONTEXT", mContextIdentifier);

        if (BaseKit.usesSandbox()) {
            env.put("SANDBOX", "yes");
        }

        if (BaseKit.isDesktopModeEnabled()) {
            env.put("DESKTOP_MODE", "yes");
        }

        env.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        env.put("MINIMIZED", isMinimized() ? "yes" : "no");
        env.put("FLOATING", isFloating() ? "yes" : "no");

        env.put("LOGGED_IN", getMainCloud().isLoggedIn() ? "yes" : "no");
        env.put("ADULT_STATUS", getMainStore().isAdultVerified() ? "verified" : "unknown");
        env.put("NETWORK_STATUS", getNetworkStatus());

        if (mLayout != null)
            env.put("LAYOUT", mLayout);

        // Later putAll calls override earlier keys. Delegate values can replace the built-in ones,
        // and the current-date keys, added last, win over everything.
        if (mDelegate != null)
            env.putAll(mDelegate.getEnvironmentForStoreView(this));

        if (mDisplayUnit != null)
            env.putAll(getEnvironmentForDisplayUnit(mDisplayUnit));

        if (getMainStore().hasMemberships())
            env.putAll(getEnvironmentForMemberships());

        if (getMainStore().hasPoints())
            env.putAll(getEnvironmentForPoints());

        env.putAll(getEnvironmentForCurrentDate());
        return env;
    }

    public HashMap<String,String> getEnvironmentForCurrentDate() {
        HashMap<String,String> dict = new HashMap<String,String>();
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date();

        long timestamp = NSDate.getTimeIntervalSince1970(currentDate);
        String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        dict.put("YEAR", NSString.getStringWithInteger(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, hence +1 for 1 to 12. HOUR is the 12-hour field, 0 to 11.
        dict.put("MONTH", NSString.getStringWithInteger(calendar.get(Calendar.MONTH)+1));
        dict.put("DAY", NSString.getStringWithInteger(calendar.get(Calendar.DATE)));
        dict.put("HOUR", NSString.getStringWithInteger(calendar.get(Calendar.HOUR)));
        dict.put("MINUTE", NSString.getStringWithInteger(calendar.get(Calendar.MINUTE)));
        dict.put("SECOND", NSString.getStringWithInteger(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus one indexes the weekday array.
        dict.put("WEEKDAY", weekdays[calendar.get(Calendar.DAY_OF_WEEK)-1]);
        dict.put("TIMESTAMP", NSString.getStringWithInteger(timestamp));

        return dict;
    }
}
