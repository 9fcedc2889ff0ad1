/*
 * Serves as a base view for container objects inside a store screen, and gets nearly all shared
 * services (store, storages, analytics, script runtime, user defaults) by casting getOwner() to
 * StoreBaseView and forwarding. When an object is set, it resolves a base path from the
 * "root-path" and "dir-path" properties and later uses it to turn display-unit filenames into
 * URLs. Lifecycle callbacks call subview hooks that are empty in this class, and a reload asked
 * for while suspended is held in a flag until didResume. Configured "action-when-*",
 * "script-when-*", "params-when-*" and "form-when-*" properties are read here and sent to the
 * delegate or the owner.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Every method that casts getOwner() to StoreBaseView needs the owner to be one, or the cast
 * throws ClassCastException; only needsReloadingWhenResize also checks for a null owner.
 */
public class ContainerObjectView extends PapyrusObjectView {

    /**
     * Set by setObject from getBasePathForObjectView(this) and used by getURLForDisplayUnit as the
     * prefix for display-unit filenames.
     */
    private String mBasePath;
    private boolean mEditing;
    /**
     * Set by scheduleToReload when the view is activated but suspended; didResume reads it and
     * then clears it.
     */
    private boolean mReloadsWhenResume;

    public ContainerObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    // PapyrusObjectView

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Only hides subviews; unlike didResume it does not reload or resume anything.
        disappearSubviews();
    }

    @Override
    public void didResume() {
        super.didResume();
        // A deferred reload replaces the plain resume, so subviews are torn down and rebuilt from
        // fresh data rather than resumed in their old state.
        if (mReloadsWhenResume) {
            disappearSubviews();
            reloadData();
        } else {
            resumeSubviews();
        }
        // Cleared on every resume, so a deferred reload runs at most once per scheduleToReload.
        mReloadsWhenResume = false;
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        suspendSubviews();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        discardCachesForSubViews();
    }

    @Override
    public void performAction(String actionType, final PapyrusActionParams params) {
        // actionType must be non-null, since equals is called on it; only "reload" is handled here
        // and every other type goes to the superclass.
        if (actionType.equals("reload")) {
            disappearSubviews();
            reloadData();
            // After the local reload the owner is told to refresh its catalog view, so a "reload"
            // action affects more than this view.
            updateCatalogView();
        } else {
            super.performAction(actionType, params);
        }
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // This class keeps no lookup of nested views, so both identifier lookups return null.
        return null;
    }

    @Override
    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        return null;
    }

    @Override
    public String getStringFromTime(long time, String format) {
        // The literal "auto" picks the duration formatter below; any other string is taken as a
        // date pattern, e.g. "yyyy-MM-dd" formats time as a calendar date.
        if (!format.equals("auto")) {
            NSDateFormatter dateFormatter = new NSDateFormatter();
            Date dateForTime = new Date(time);
            dateFormatter.setDateFormat(format);
            return dateFormatter.getStringFromDate(dateForTime);
        } else {
            return getStringFromTime(time);
        }
    }

    // ContainerObjectView

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean includesExpired) {
        return ((StoreBaseView)getOwner()).containsItemInPurchasedProducts(item, includesExpired);
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includesExpired) {
        return ((StoreBaseView)getOwner()).containsItemsForProductInPurchasedProducts(product, includesExpired);
    }

    public void didFireAction(String actionType, PapyrusActionParams params) {
        // The params object is changed in place, so the caller's params also show the rewritten
        // target after this returns.
        String targetId = params.valueForProperty("target");
        // Actions aimed at the owner, or at this object itself (which hands them on), are redirected to the controller
        if (targetId != null && (targetId.equals("owner") || (targetId.equals("object") && getIdentifier().equals(params.valueForProperty("object"))))) {
            params.setValueForProperty("target", "controller");
        }
        getDelegate().objectViewDidFireAction(this, actionType, params);
    }

    public void disappearSubviews() {
    }

    public void discardCachesForSubViews() {
    }
    
    public String getAppID() {
        return ((StoreBaseView)getOwner()).getAppID();
    }

    public AppSettings getAppSettings() {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * Example: with no "root-path" and no "dir-path", rootPath is "catalog" and dirPath becomes
     * getDefaultDirPath(), which is null in this class, so the result is the default catalog's
     * asset or resource path.
     */
    public String getBasePathForObjectView(PapyrusObjectView objectView) {
        final String defaultRootPath = "catalog";
        String rootPath = objectView.valueForProperty("root-path", defaultRootPath);
        String dirPath = objectView.valueForProperty("dir-path");
        String basePath;
        // An empty "dir-path" counts as missing, just like null.
        if (dirPath == null || dirPath.length() <= 0) {
            dirPath = getDefaultDirPath();
        }
        basePath = getPathForRootPath(rootPath, dirPath);
        return basePath;
    }

    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    /**
     * Scopes the identifier by the app ID of the owner's current catalog, e.g. app ID "app1" and
     * identifier "news" look up "app1.news"; with no current catalog or no app ID the identifier
     * is used unchanged.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier) {
        MainStore mainStore = getMainStore();
        StoreBaseView targetView = (StoreBaseView)getOwner();
        StoreCatalog currentCatalog = targetView.getCatalog();
        String appID = (currentCatalog != null) ? currentCatalog.getAppID() : null;
        String entryIdentifier = identifier;
        if (appID != null) {
            entryIdentifier = String.format("%s.%s", appID, identifier);
        }
        return mainStore.getCatalogForIdentifier(entryIdentifier);
    }

    public String getContainingSubView() {
        return ((StoreBaseView)getOwner()).getContainingSubview();
    }

    public StoreCatalog getDefaultCatalog() {
        return ((StoreBaseView)getOwner()).getCatalog();
    }

    public String getDefaultDirPath() {
        return null;
    }

    /**
     * Returns null in this class, so callers must accept a null environment.
     */
    public HashMap<String,String> getEnvironment() {
        return null;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        return null;
    }

    public StoreFileStorage getFileStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getFileStorage();
    }

    /**
     * The name is the MD5 of the whole absolute URL string with the URL's path extension added
     * back, so the same URL always maps to the same name, e.g. ".../cover.jpg" gives "<hash>.jpg".
     */
    public String getFilenameForURL(Uri url) {
        String extension = NSURL.getPathExtension(url);
        String urlString = NSURL.getAbsoluteString(url);
        String hash = NSString.md5String(urlString);
        return NSString.getStringByAppendingPathExtension(hash, extension);
    }

    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        return null;
    }

    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {
        return null;
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }
    
    public MainCloud getMainCloud() {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }
    
    public MainStore getMainStore() {
        return ((StoreBaseView)getOwner()).getMainStore();
    }
    
    public MainTracker getMainTracker() {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }
    
    public String getNavibarTitle() {
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Returns a new empty list on each call, never null; the same holds for
        // getObjectViewsForOwner.
        return new ArrayList<>();
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerKey) {
        return new ArrayList<>();
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        // Offers this view for a screenshot only when usesForScreenshot() is true, otherwise null.
        if (usesForScreenshot()) {
            return this;
        }
        return null;
    }

    public PackageStorage getPackageStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getPackageStorage();
    }

    /**
     * Maps a root keyword plus an optional sub-directory to a path. A root starting with "catalog"
     * is handled in full in the first branch. "books", "library", "document" and "cache" map to
     * BaseKit directories. Any other root is used as a literal path. A null or empty dirPath means
     * "no sub-directory" in every branch.
     */
    public String getPathForRootPath(String rootPath, String dirPath) {
        String basePath;
        if (rootPath.startsWith("catalog")) {
            // catalog[.identifier][@directory]
            String pattern = "catalog(\\.([^@]+))?(@(.+))?";
            Matcher matcher = NSString.searchStringWithPattern(rootPath, pattern);
            // Starts from the owner's current catalog; a ".identifier" part replaces it.
            StoreCatalog catalog = getDefaultCatalog();
            String catalogIdentifier;
            if (matcher != null && (catalogIdentifier = matcher.group(2)) != null) {
                if (catalogIdentifier.length() > 0) {
                    // The identifier goes to MainStore as written, without the app-ID prefix that
                    // getCatalogForIdentifier adds.
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                }
            }
            String directory = null;
            // Only the suffix "@data" selects the catalog's data area; any other "@..." suffix
            // falls through to the resource paths below. Example: "catalog.news@data" with dirPath
            // "images" gives the news catalog's getDataPathWithName("images").
            if (matcher != null && (directory = matcher.group(4)) != null && directory.equals("data")) {
                if (dirPath != null && dirPath.length() > 0) {
                    basePath = catalog.getDataPathWithName(dirPath);
                } else {
                    basePath = catalog.getDataPath();
                }
                return basePath;
            }
            // Without "@data": a dirPath picks the named resource path, otherwise embedded
            // catalogs use their asset path and others their resource path.
            if (dirPath != null && dirPath.length() > 0) {
                basePath = catalog.getResourcePathWithName(dirPath);
            } else if (catalog.isEmbedded()) {
                basePath = catalog.getAssetPath();
            } else {
                basePath = catalog.getResourcePath();
            }
            return basePath;
        } else if (rootPath.equals("books")) {
            // With a dirPath the base directory is kept and dirPath is joined to it at the end of
            // the method; without one the directory is returned as is.
            if (dirPath != null && dirPath.length() > 0) {
                basePath = BaseKit.getPathForBooksDirectory();
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (dirPath != null && dirPath.length() > 0) {
                basePath = BaseKit.getPathForLibraryDirectory();
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (dirPath != null && dirPath.length() > 0) {
                basePath = BaseKit.getPathForDocumentDirectory();
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (dirPath != null && dirPath.length() > 0) {
                basePath = BaseKit.getPathForCacheDirectory();
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            // Any other root is taken literally after NSString.safeString, e.g. root "/tmp/a" with
            // dirPath "b" is joined to "/tmp/a/b".
            basePath = NSString.safeString(rootPath);
            if (dirPath == null || dirPath.length() <= 0) {
                return basePath;
            }
        }
        // Reached only by the fixed-directory and literal-root branches when a dirPath is given;
        // catalog roots return earlier.
        basePath = NSString.getStringByAppendingPathComponent(basePath, dirPath);
        return basePath;
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        return ((StoreBaseView)getOwner()).getPurchasedProductContainsItem(item);
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public RightsManager getRightsManager() {
        return ((StoreBaseView)getOwner()).getRightsManager();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        return null;
    }

    /**
     * time is in milliseconds. Example: 3,725,000 ms is 3725 s, giving hours 1, mins 2, secs 5 and
     * "1:02:05"; 65,000 ms has hours 0 and gives "1:05" with no hour field.
     */
    public String getStringFromTime(long time) {
        long seconds = time / 1000;
        int hours = (int)seconds / 3600;
        int mins = (int)(seconds / 60) % 60;
        int secs = (int)seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, mins, secs);
        } else {
            return String.format("%d:%02d", mins, secs);
        }
    }

    public HashMap<String,String> getTemplateVariables() {
        return null;
    }

    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        return null;
    }

    /**
     * Reads the value under key from the display unit's data dictionary and parses it with
     * NSString.timeInterval; a missing or empty value gives 0.
     */
    public long getTimeIntervalForDisplayUnit(DisplayUnit displayUnit, String key) {
        HashMap<String,Object> env = displayUnit.getDataDict();
        String timeString = NSDictionary.getStringForKey(env, key);
        if (timeString != null && timeString.length() > 0) {
            return NSString.timeInterval(timeString);
        } else {
            return 0;
        }
    }

    /**
     * Resolution order: the "filename" entry joined to mBasePath, then the assets for a relative
     * path or the file system for an absolute one, then getResourceURLWithName(filename), and
     * finally the "url" entry. An empty or missing filename goes straight to "url".
     */
    public Uri getURLForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,Object> env = displayUnit.getDataDict();
        Uri fileURL;
        String filename = NSDictionary.getStringForKey(env, "filename", "");
        if (filename.length() > 0) {
            String filePath = NSString.getStringByAppendingPathComponent(mBasePath, filename);
            // Relative paths are looked up in the assets, absolute ones on the file system
            if (!NSString.hasPrefix(filePath, "/") && BKAssetManager.fileExistsAtPath(filePath)) {
                fileURL = BKAssetManager.getFileURLAtPath(filePath);
                return fileURL;
            } else if (NSString.hasPrefix(filePath, "/") && BKFileManager.fileExistsAtPath(filePath)) {
                fileURL = NSURL.getFileURLWithPath(filePath);
                return fileURL;
            } else {
                fileURL = getResourceURLWithName(filename);
                if (fileURL != null) {
                    return fileURL;
                }
            }
        }
        return NSDictionary.getURLForKey(env, "url");
    }

    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public BKWebProcessPool getWebProcessPool() {
        return ((StoreBaseView)getOwner()).getWebProcessPool();
    }

    public WishList getWishList() {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    public WorkManager getWorkManager() {
        return ((StoreBaseView)getOwner()).getWorkManager();
    }

    public void hideToolbarAnimated(boolean animated) {
    }

    public boolean isEditing() {
        return mEditing;
    }
    
    /**
     * Identity comparison: two distinct views showing the same object are not equal.
     */
    public boolean isEqualToObjectView(ContainerObjectView objectView) {
        return (this == objectView);
    }

    /**
     * Only the literal target "owner" counts here; an "object" target naming this view does not,
     * unlike the rewrite in didFireAction.
     */
    public boolean isOwnerTargetedForParams(PapyrusActionParams params) {
        String targetId = params.valueForProperty("target");
        if (targetId != null && targetId.equals("owner")) {
            return true;
        }
        return false;
    }

    public boolean isProductPurchased(StoreProduct product) {
        return ((StoreBaseView)getOwner()).isProductPurchased(product);
    }

    public boolean isToolbarVisible() {
        return false;
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean needsInquiringPoints() {
        return false;
    }

    public boolean needsReloadingWhenResize() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        if (baseView != null) {
            return baseView.needsReloadingWhenResize();
        }
        return false;
    }

    /**
     * Example: reason "expired" looks up "action-when-expired"; if that is missing,
     * "action-when-invalid" is used, defaulting to "alert" only when a message is given. If the
     * fallback is used, reason becomes "invalid", so params come from "params-when-invalid". The
     * action goes straight to the delegate without the target rewrite in didFireAction.
     */
    public void performActionWhenInvalidForReason(String reason, String message) {
        String actionType = String.format("action-when-%s", reason);
        String actionTypeWhenInvalid = "action-when-invalid";
        actionType = valueForProperty(actionType, null);
        // Fall back to the generic invalid action when no reason-specific one is set
        if (actionType == null && !reason.equals("invalid")) {
            actionType = valueForProperty(actionTypeWhenInvalid, (message != null ? "alert" : null));
            if (actionType != null) {
                reason = "invalid";
            }
        }
        if (actionType != null) {
            String params_key = String.format("params-when-%s", reason);
            HashMap<String,Object> paramsDict = paramsForProperty(params_key);
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            if (message != null) {
                params.setValueForProperty("message", message);
            }
            getDelegate().objectViewDidFireAction(this, actionType, params);
        }
    }

    public void performActionWhenLoaded() {
        // Owner-targeted actions run on this view itself through performAction, e.g. "reload"; all
        // others go through didFireAction and its target rewrite.
        String actionType = valueForProperty("action-when-loaded", null);
        if (actionType != null) {
            HashMap<String,Object> paramsDict = paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            if (isOwnerTargetedForParams(params)) {
                performAction(actionType, params);
            } else {
                didFireAction(actionType, params);
            }
        }
    }

    public void performActionWhenReload() {
        // Same routing as performActionWhenLoaded, driven by the "-when-reload" properties.
        String actionType = valueForProperty("action-when-reload", null);
        if (actionType != null) {
            HashMap<String,Object> paramsDict = paramsForProperty("params-when-reload");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsDict);
            if (isOwnerTargetedForParams(params)) {
                performAction(actionType, params);
            } else {
                didFireAction(actionType, params);
            }
        }
    }

    /**
     * Forwards to the owner with the extra flag set to true; performScriptForDisplayUnit does the
     * same with the display unit added.
     */
    public void performScript(String script, HashMap<String,Object> dataDict) {
        ((StoreBaseView)getOwner()).performScript(script, dataDict, true);
    }

    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, HashMap<String,Object> dataDict) {
        ((StoreBaseView)getOwner()).performScriptForDisplayUnit(script, displayUnit, dataDict, true);
    }

    /**
     * Uses the same fallback as performActionWhenInvalidForReason but with no default script, so
     * nothing runs unless "script-when-<reason>" or "script-when-invalid" is set. The form ID is
     * read for the chosen reason and may be null, and it is passed on without validation.
     */
    public void performScriptWhenInvalidForReason(String reason, String message) {
        String script = String.format("script-when-%s", reason);
        String scriptWhenInvalid = "script-when-invalid";
        script = valueForProperty(script, null);
        // Fall back to the generic invalid script when no reason-specific one is set
        if (script == null && !reason.equals("invalid")) {
            script = valueForProperty(scriptWhenInvalid, null);
            if (script != null) {
                reason = "invalid";
            }
        }
        if (script != null) {
            String formID = String.format("form-when-%s", reason);
            formID = valueForProperty(formID, null);
            HashMap<String,Object> dataDict = new HashMap<>();
            if (message != null) {
                dataDict.put("message", message);
            }
            performScript(script, formID, dataDict);
        }
    }

    public void performScriptWhenLoaded() {
        // When a form is named, the script runs only if validation succeeds; in this class
        // validation always succeeds and getFormDataForIdentifier returns null, so formData is
        // null either way.
        String script = valueForProperty("script-when-loaded", null);
        if (script != null) {
            String formID = valueForProperty("form-when-loaded", null);
            if (formID == null || validateFormDataForIdentifier(formID)) {
                HashMap<String,Object> formData = (formID != null ? getFormDataForIdentifier(formID) : null);
                performScript(script, formData);
            }
        }
    }

    public void performScriptWhenReload() {
        String script = valueForProperty("script-when-reload", null);
        if (script != null) {
            String formID = valueForProperty("form-when-reload", null);
            // Same gate as performScriptWhenLoaded: a failed validation drops the script silently.
            if (formID == null || validateFormDataForIdentifier(formID)) {
                HashMap<String,Object> formData = (formID != null ? getFormDataForIdentifier(formID) : null);
                performScript(script, formData);
            }
        }
    }

    /**
     * The owner's result is cast to BKScriptContext, and the handler is dropped when this view is
     * destroyed by the time the context is ready, so it never runs against a dead view.
     */
    public void prepareScriptContextWithHandler(final RunBlock handler) {
        ((StoreBaseView)getOwner()).prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object result) {
                BKScriptContext context = (BKScriptContext)result;
                if (!isDestroyed()) {
                    handler.run(context);
                }
            }
        }, true);
    }

    public void reloadMyBooksView() {
    }

    public void reloadPackagesView() {
    }

    public void reloadPurchasesView() {
    }

    public void reloadReadingsView() {
    }

    public void reloadWorksView() {
    }

    public void resumeSubviews() {
    }

    /**
     * Three cases: not activated does nothing; activated and suspended defers the reload to
     * didResume; activated and running reloads at once. The flag is overwritten on every call, so
     * a call while not activated also cancels a pending deferred reload.
     */
    public void scheduleToReload() {
        boolean delayed = false;
        if (isActivated()) {
            if (isSuspended()) {
                // Reload once the view resumes
                delayed = true;
            } else {
                disappearSubviews();
                reloadData();
            }
        }
        mReloadsWhenResume = delayed;
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String templateKey, String templateName) {
        Object scriptView = null;
        // The "owner" key gives scripts a new bridge around the owning StoreBaseView on each call;
        // other keys use the superclass lookup.
        if (templateKey.equals("owner")) {
            StoreBaseView baseView = (StoreBaseView)getOwner();
            scriptView = new StoreBaseView.Bridge(context, baseView);
        } else {
            scriptView = super.scriptViewForKey(context, templateKey, templateName);
        }
        return scriptView;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The base path and editing flag are read only after super.setObject, so they come from
        // the new object's properties; "editing" defaults to false.
        super.setObject(object, helper);
        mBasePath = getBasePathForObjectView(this);
        mEditing = boolValueForProperty("editing", false);
    }

    public void showToolbarAnimated(boolean animated) {
    }

    public void suspendSubviews() {
    }

    public void updateCatalogView() {
        ((StoreBaseView)getOwner()).updateCatalogView();
    }

    public void updateDateLabels() {
    }

    public void updateExpiryLabels() {
    }

    public void updateLayout() {
    }

    public void updateMediaViews() {
    }

    public void updatePackagesViewForPackage(PapyrusPackage package_) {
    }

    public void updateTimeViews() {
    }

    /**
     * Always true in this class, so the form gates in the script methods never block.
     */
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        return true;
    }
}
