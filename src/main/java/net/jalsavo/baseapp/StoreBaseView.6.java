package net.jalsavo.baseapp;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptImage;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusModuleResourceLoader;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Base view for store screens. It acts as data source and delegate for the object views it hosts
 * and resolves resources, scripts, dates and template variables for them. Where a delegate method
 * exists, the delegate's answer takes precedence over local fallbacks.
 */
public class StoreBaseView extends BKView
    implements PapyrusSbmlView.Delegate,
    PanesObjectView.DataSource,
    PanesObjectView.Delegate,
    BannerObjectView.DataSource,
    BannerObjectView.Delegate,
    ShowcaseObjectView.DataSource,
    ShowcaseObjectView.Delegate,
    CardObjectView.DataSource,
    CardObjectView.Delegate,
    CellObjectView.DataSource,
    CellObjectView.Delegate,
    WidgetObjectView.DataSource,
    StoreBaseViewExportImpl {

    private StoreCatalog mCatalog;
    private ArrayList<ContainerObjectView> mContainerViews;
    private Delegate mDelegate;
    private DisplayUnit mDisplayUnit;
    private PapyrusResourceLoader mResourceLoader;
    private BKScriptContext mScriptContext;
    private StoreBaseView mTopmostView;

    /* STORE POINTS */

    public ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        // Returns null when the view has no "points" property. It returns an empty list when the
        // property is present but no identifier resolves; unknown identifiers are skipped.
        ArrayList<String> identifiers = objectView.valuesForProperty("points");
        if (identifiers != null) {
            ArrayList<StorePoints> pointsList = new ArrayList<>();
            for (String identifier : identifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(identifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        return null;
    }

    /* PRODUCT */

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("previewButton", productIdentifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("priceLabel", productIdentifier);
    }

    public PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        // "pricing-product" takes precedence over "product".
        String identifier = objectView.valueForProperty("pricing-product", null);
        if (identifier == null) {
            identifier = objectView.valueForProperty("product", null);
        }
        if (identifier != null) {
            PricingProduct pricingProduct = getMainStore().getPricingProductForQualifiedIdentifier(identifier);
            // Computed before the null check. When the view has no "points" property,
            // setPointsList receives null.
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            return pricingProduct;
        }
        return null;
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("purchaseButton", productIdentifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", productIdentifier);
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // The delegate's answer is used whenever a delegate exists; the main store is consulted
        // only without one.
        if (mDelegate != null) {
            return mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        }
        MainStore mainStore = getMainStore();
        return mainStore.getPurchasedProductContainsItem(item);
    }

    /* READING AND DOWNLOAD */

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneView", itemIdentifier);
    }

    public ReadingHistory getReadingHistory() {
        // Requires a delegate; there is no fallback.
        return mDelegate.getReadingHistoryForStoreView(this);
    }

    public ReadingNoteList getReadingNotes() {
        return mDelegate.getReadingNotesForStoreView(this);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", itemIdentifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", itemIdentifier);
    }

    public ReadingSeries getReadingSeries() {
        return mDelegate.getReadingSeriesForStoreView(this);
    }

    public RecentBookList getRecentBooks() {
        return mDelegate.getRecentBooksForStoreView(this);
    }

    /* OTHERS */

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("refillLabel", pointsIdentifier);
    }

    public String getRelativePathForScriptPath(String scriptPath, String basePath) {
        // Removes every occurrence of "<basePath>/", not just a leading one. For example,
        // "app/x/y.js" with base "app" gives "x/y.js".
        return NSString.getStringByReplacingOccurrencesOfString(scriptPath, String.format("%s/", basePath), "");
    }

    public UIImage getResourceImageNamed(String filename) {
        // Catalog resources take precedence over images bundled with the app.
        UIImage image = mCatalog.getResourceImageNamed(filename);
        if (image == null) {
            image = UIImage.getResourceImageNamed(filename);
        }
        return image;
    }

    public PapyrusResourceLoader getResourceLoader() {
        PapyrusResourceLoader resourceLoader;
        // Own loader first, then the topmost view's, then the catalog's. The != this test stops a
        // view that is its own topmost from recursing forever.
        if (mResourceLoader == null) {
            if (mTopmostView != null && mTopmostView != this) {
                resourceLoader = mTopmostView.getResourceLoader();
            } else {
                resourceLoader = mCatalog.getResourceLoader();
            }
        } else {
            resourceLoader = mResourceLoader;
        }
        return resourceLoader;
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    public PapyrusResourceLoader getResourceLoaderForVariables(HashMap<String, Object> config) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // A null or empty config returns the plain loader; otherwise the loader is wrapped so
        // templates can see these variables.
        if (config != null && config.size() > 0) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(config));
        }
        return resourceLoader;
    }

    public ArrayList<PapyrusObject> getReusableObjects() {
        // Returns a new empty list on each call.
        return new ArrayList<>();
    }

    public StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String identifier = objectView.valueForProperty("reward-product", null);
        if (identifier != null) {
            MainStore mainStore = getMainStore();
            return mainStore.getProductForIdentifier(identifier);
        }
        return null;
    }

    public RightsManager getRightsManager() {
        return mDelegate.getRightsManagerForStoreView(this);
    }

    /**
     * Returns the view controller supplied by the delegate, or the application's root view controller
     * when there is no delegate. This can be overridden by subclass.
     */
    public UIViewController getRootViewController() {
        if (mDelegate != null) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return UIViewController.getRootViewController();
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return getRootViewController();
    }

    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        // Objects are searched in order and the first match is returned. safeArray covers a null
        // object list. Every object's view is cast to PapyrusObjectView.
        for (Iterator<?> iterator = NSArray.safeArray(this.getObjects()).iterator(); iterator.hasNext();) {
            PapyrusObject object = (PapyrusObject) iterator.next();
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlView sbmlView = objectView.getSbmlViewForIdentifier(identifier);
                if (sbmlView != null) {
                    return sbmlView;
                }
            }
        }
        return null;
    }

    public String getScreenName() {
        return null;
    }

    public BKScriptContext getScriptContext() {
        return mScriptContext;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return getScriptContext();
    }

    public Object getScriptImageForOutput(String outputType, UIImage image, HashMap<String, Object> options, BKScriptContext context) {
        // Any output type other than "base64", including "raw", returns a script image object. A
        // null outputType throws. Compression quality defaults to 1.0.
        if (outputType.equals("base64")) {
            // Encodes the image in the "format" option (default "raw") and returns it as a base64 string.
            String format = NSDictionary.getStringForKey(options, "format", "raw");
            float compressionQuality = NSDictionary.getFloatForKey(options, "compression-quality", 1.0f);
            byte[] data = getImageRepresentationForFormat(format, image, compressionQuality);
            return NSData.base64String(data);
        } else {
            return new BKScriptImage(context, image);
        }
    }

    public Object getScriptMediaForType(String type, String filename, HashMap<String, Object> options, BKScriptContext context) {
        Object media = null;
        // Only the "image" type is handled; other types and missing images yield null.
        if (type.equals("image")) {
            // Allows to access the images from resource. The "output" option defaults to "raw", which returns
            // an image object; "base64" returns an encoded string.
            UIImage image = getResourceImageNamed(filename);
            if (image != null) {
                String outputType = NSDictionary.getStringForKey(options, "output", "raw");
                float width = NSDictionary.getFloatForKey(options, "width", 0.0f);
                float height = NSDictionary.getFloatForKey(options, "height", 0.0f);
                boolean highQuality = NSDictionary.getBoolForKey(options, "high-quality", true);
                // Resize image if needed
                if (width > 0 && height > 0) {
                    image = image.getResizedImageWithSize(new Size(width, height), highQuality);
                }
                media = getScriptImageForOutput(outputType, image, options, context);
            }
        }
        return media;
    }

    public String getScriptPathForModuleName(String filename, StoreCatalog catalog, BKScriptContext context) {
        String path;
        // Lookup order is "<name>.js", then "<name>/index.js", then the name as-is only for
        // ".json". For example, "data.json" tries "data.json.js" and "data.json/index.js" before
        // "data.json". Names starting with "./" or "../" are joined to the top module path first.
        if (NSString.hasPrefix(filename, "./") || NSString.hasPrefix(filename, "../")) {
            String modulePath = NSString.getStringByAppendingPathComponent(context.getTopModulePath(), filename);
            path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathExtension(modulePath, "js"), "Scripts");
            if (path == null) {
                // If not found as a script, resolves an index of a module directory.
                path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathComponent(modulePath, "index.js"), "Scripts");
            }
        } else {
            path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathExtension(filename, "js"), "Scripts");
            if (path == null) {
                // If not found as a script, resolves an index of a module directory.
                path = catalog.getResourcePathWithName(NSString.getStringByAppendingPathComponent(filename, "index.js"), "Scripts");
            }
        }
        if (path == null) {
            // If not found as a script and the given name has the ".json" extension, resolves the name as is.
            if (NSString.isEqualToStringIgnoreCase(NSString.getPathExtension(filename), "json")) {
                path = catalog.getResourcePathWithName(filename, "Scripts");
            }
        }
        return path;
    }

    public String getScriptPathForRelativePath(String relativePath, BKScriptContext context) {
        String scriptPath;
        // Example: "~/lib/a.js" with base path "/b/mod" resolves to "/b/mod/lib/a.js", or to
        // "/b/lib/a.js" when the loader is a module loader. substring(2) drops the "~/".
        if (NSString.hasPrefix(relativePath, "~/")) {
            scriptPath = context.getBasePath();
            if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
                // Inside a module, the tilde refers to the parent directory of the base path.
                scriptPath = NSString.getStringByDeletingLastPathComponent(context.getBasePath());
            }
            scriptPath = NSString.getStringByAppendingPathComponent(scriptPath, relativePath.substring(2));
        } else if (NSString.hasPrefix(relativePath, "./") || NSString.hasPrefix(relativePath, "../")) {
            // Dot-relative paths are joined to the top script path, not the base path.
            scriptPath = NSString.getStringByAppendingPathComponent(context.getTopScriptPath(), relativePath);
        } else {
            // Other paths are resolved against the base path of the context.
            scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), relativePath);
        }
        return scriptPath;
    }

    public BKScriptRuntime getScriptRuntime() {
        // Requires a delegate; getSourcePathForScriptPath depends on this too.
        return mDelegate.getScriptRuntimeForStoreView(this);
    }

    public String getSoundPathWithName(String filename) {
        // Falls back to the bare filename when the catalog has no such sound, so callers may
        // receive a name rather than a path.
        String soundPath = mCatalog.getResourcePathWithName(filename, "Sounds");
        if (BKFileManager.fileExistsAtPath(soundPath)) {
            return soundPath;
        }
        return filename;
    }

    public Number getSoundWithURL(Uri uri) {
        // Without a delegate no sound is created and null is returned.
        if (mDelegate != null) {
            return mDelegate.storeViewGetSoundWithURL(this, uri);
        }
        return null;
    }

    public String getSourcePathForScriptPath(String targetPath) {
        // Example: target "/data/x/Shop/sub/a.js" with catalog name "Shop" gives targetDir
        // "/data/x/Shop/sub". The pattern strips "/data/x/Shop", leaving "/sub", so the result is
        // "<source>/Shop/sub". The name goes into the regex unescaped, and the greedy ".+" strips
        // up to the last occurrence. If the name is absent, the whole targetDir is appended.
        String targetDir = NSString.getStringByDeletingLastPathComponent(targetPath);
        String sourcePath = NSString.getStringByAppendingPathComponent(getScriptRuntime().getSourcePath(), mCatalog.getName());
        String pattern = String.format(".+/%s", mCatalog.getName());
        String relativeDir = NSString.getStringByReplacingMatchesOfPattern(targetDir, pattern, "");
        if (relativeDir.length() > 0) {
            sourcePath = NSString.getStringByAppendingPathComponent(sourcePath, relativeDir);
        }
        return sourcePath;
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // Nested containers are searched before this view's own display unit, so a nested view
        // with the same identifier wins. Requires mContainerViews to be non-null.
        for (ContainerObjectView objectView : mContainerViews) {
            StoreBaseView storeView = objectView.getStoreViewForIdentifier(identifier);
            if (storeView != null) {
                return storeView;
            }
        }
        // Assumes the display unit's identifier is non-null.
        if (mDisplayUnit != null && mDisplayUnit.getIdentifier().equals(identifier)) {
            return this;
        }
        return null;
    }

    public ArrayList<ContainerObjectView> getStoreViews() {
        return mContainerViews;
    }

    public String getStringFromDate(Date date, String format, NSLocale locale, boolean autoStyle) {
        // The formatter is shared per app ID, so format, locale and time zone are set and used
        // inside one synchronized block. The settings remain on the formatter for the next caller.
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(this.getAppID());
        if (autoStyle) {
            if (locale == null) {
                locale = NSLocale.getCurrentLocale();
            }
            // With autoStyle, format is treated as a template and replaced by the best pattern for
            // the locale.
            format = NSDateFormatter.getBestDateFormatForLocale(locale, format);
        }
        synchronized (formatter) {
            formatter.setDateFormat(format);
            // A null locale without autoStyle leaves whatever locale the shared formatter already
            // had.
            if (locale != null) {
                formatter.setLocale(locale);
            }
            return formatter.getStringFromDate(date);
        }
    }

    public String getStringFromTime(long milliseconds, String format) {
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatterForIdentifier(this.getAppID());
        synchronized (dateFormatter) {
            Date date = new Date(milliseconds);
            // Formats in GMT, so a millisecond count renders as a duration. For example, 90000
            // with "mm:ss" gives "01:30". This time zone stays set on the shared formatter.
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(format);
            return dateFormatter.getStringFromDate(date);
        }
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", membershipIdentifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", membershipIdentifier);
    }

    /**
     * Returns the tab bar items supplied by the delegate, or null when there is no delegate.
     * This can be overridden by subclass.
     */
    public ArrayList<PapyrusTabBarItem> getTabBarItems() {
        if (mDelegate != null) {
            return mDelegate.getTabBarItemsForStoreView(this);
        }
        return null;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return getTabBarItems();
    }

    public HashMap<String, String> getTemplateVariables() {
        // Later putAll calls overwrite earlier keys. The precedence from lowest to highest is:
        // built-in app and catalog values, delegate variables, display unit variables, user
        // session variables, then the current date variables.
        HashMap<String, String> variables = new HashMap<>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        // The view's own app ID and version win; the host app's values are used only when those
        // are null. HOST_APP_ID and HOST_APP_VERSION are always the host's.
        String appID = (getAppID() != null ? getAppID() : appInfo.getAppID());
        String appVersion = (getAppVersion() != null ? getAppVersion() : appInfo.getAppVersion());

        variables.put("APP_ID", appID);
        variables.put("APP_VERSION", appVersion);
        variables.put("HOST_APP_ID", appInfo.getAppID());
        variables.put("HOST_APP_VERSION", appInfo.getAppVersion());
        variables.put("CATALOG_NAME", mCatalog.getName());

        if (mCatalog.getAppID() != null) {
            variables.put("CATALOG_APP_ID", mCatalog.getAppID());
        }
        if (mCatalog.getVersion() != null) {
            variables.put("CATALOG_VERSION", mCatalog.getVersion());
        }
        if (mDelegate != null) {
            variables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
        }
        if (mDisplayUnit != null) {
            variables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
        }
        // If user is currently logged in, attempts to resolve user-related variables.
        if (this.getMainCloud().isLoggedIn()) {
            variables.putAll(getTemplateVariablesForUserSession());
        }
        // Attempts to resolve built-in variables about current date.
        variables.putAll(getTemplateVariablesForCurrentDate());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForCurrentDate() {
        HashMap<String, String> variables = new HashMap<>();

        Calendar calendar = Calendar.getInstance();
        long timeIntervalSince1970 = NSDate.getTimeIntervalSince1970(new Date());
        String[] weekdaySymbols = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

        variables.put("YEAR", NSString.getStringWithInteger(calendar.get(Calendar.YEAR)));
        // Calendar months are zero-based, so January (0) becomes "1".
        variables.put("MONTH", NSString.getStringWithInteger(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY", NSString.getStringWithInteger(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.HOUR is the 12-hour field (0-11), so 15:00 yields "3" and noon yields "0".
        variables.put("HOUR", NSString.getStringWithInteger(calendar.get(Calendar.HOUR)));
        variables.put("MINUTE", NSString.getStringWithInteger(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND", NSString.getStringWithInteger(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array;
        // Sunday maps to "SUN".
        variables.put("WEEKDAY", weekdaySymbols[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        variables.put("TIMESTAMP", NSString.getStringWithInteger(timeIntervalSince1970));

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = new HashMap<>();

        if (displayUnit.getDataDict() != null) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                // Only String values become variables; numbers, lists and other values in the data
                // dictionary are dropped.
                if (value instanceof String) {
                    variables.put(key, (String) value);
                }
            }
        }
        // Put after the data dictionary, so a "DISPLAY_UNIT" key in the data is always replaced by
        // the identifier.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForUserSession() {
        HashMap<String, String> variables = new HashMap<>();

        CloudSession session = this.getMainCloud().getSession();
        UserInfo userInfo = this.getMainCloud().getUserInfo();

        // Channel and user ID are stored even when null. The optional fields below are omitted
        // instead.
        variables.put("USER.CHANNEL", session.getChannel());
        variables.put("USER.ID", session.getUserID());

        if (session.getExternalID() != null) {
            variables.put("USER.EXTERNAL_ID", session.getExternalID());
        }
        if (userInfo != null && userInfo.getName() != null) {
            variables.put("USER.NAME", userInfo.getName());
        }
        if (userInfo != null && userInfo.getEmail() != null) {
            variables.put("USER.EMAIL", userInfo.getEmail());
        }
        return variables;
    }

    public ArrayList<Object> getTimeLabelsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeLabel", source);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeProgressView", source);
    }

    public PapyrusTopSection getTopSection() {
        return null;
    }

    public StoreBaseView getTopmostContentView() {
        // Null without a delegate.
        if (mDelegate != null) {
            return mDelegate.getTopmostContentViewForStoreView(this);
        }
        return null;
    }

    public StoreBaseView getTopmostStoreView() {
        // Null without a delegate.
        if (mDelegate != null) {
            return mDelegate.getTopmostStoreViewForStoreView(this);
        }
        return null;
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("updateButton", itemIdentifier);
    }

    public SharedPreferences getUserDefaults() {
        // Requires a delegate; there is no fallback.
        return mDelegate.getUserDefaultsForStoreView(this);
    }

    public UserSettings getUserSettings() {
        return mDelegate.getUserSettingsForStoreView(this);
    }

    /* SCROLLVIEW DELEGATE */

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null disables zooming for hosted scroll views.
        return null;
    }

    public BKWebProcessPool getWebProcessPool() {
        return mDelegate.getWebProcessPoolForStoreView(this);
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return getWebProcessPool();
    }

    public WishList getWishList() {
        return mDelegate.getWishListForStoreView(this);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String itemIdentifier) {
        return getObjectForKeyWithItemIdentifier("wishlistButton", itemIdentifier);
    }

    public WorkManager getWorkManager() {
        return mDelegate.getWorkManagerForStoreView(this);
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Returns false by default, so no direction is handled.
        return false;
    }

}
