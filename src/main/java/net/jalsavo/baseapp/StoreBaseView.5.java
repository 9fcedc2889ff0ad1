package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusModuleResourceLoader;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Base view for store screens. It acts as data source and delegate for the SBML and object views
 * it hosts, and forwards lookups of the store, cloud, storage and tracker services to its
 * delegate.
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
    StoreBaseViewExportImpl
{
    private Delegate mDelegate;

    private StoreCatalog mCatalog;
    private StoreBaseView mTopmostView;
    private String mLayout;
    private PapyrusFontLoader mFontLoader;

    private ArrayList<ContainerObjectView> mContainerViews;
    private HashMap<String,ArrayList<PapyrusLabel>> mInfosDict;

    /**
     * Flags are only ever set to "yes". A missing or empty date leaves the key absent instead of
     * writing "no". Dates must be in yyyy-MM-dd form.
     */
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> environment = new HashMap<>();

        environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        String seriesPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.published-at", "");
        if (seriesPublishedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(seriesPublishedAt, "yyyy-MM-dd", null,null)))
                environment.put("SERIES.NEWLY_PUBLISHED", "yes");
        }

        String seriesUpdatedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series.updated-at", "");
        if (seriesUpdatedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(seriesUpdatedAt, "yyyy-MM-dd", null,null)))
                environment.put("SERIES.NEWLY_UPDATED", "yes");
        }

        String itemPublishedAt = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.published-at", "");
        if (itemPublishedAt.length() > 0) {
            if (mCatalog.isNewlyDate(getDateFromString(itemPublishedAt, "yyyy-MM-dd", null, null)))
                environment.put("ITEM.NEWLY_PUBLISHED", "yes");
        }

        // The item identifier itself becomes a key, so it shares one map with the fixed flag names
        // above.
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String itemIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item.id", "");
            if (itemIdentifier.length() > 0)
                environment.put(itemIdentifier, "valid");
        }

        return environment;
    }

    public HashMap<String,String> getEnvironmentForMemberships() {
        HashMap<String,String> environment = new HashMap<>();
        // Every subscription gets an entry, valid or invalid, so a missing key means the
        // membership is unknown to the store.
        for (String key : getMainStore().getSubscriptionList().keySet()) {
            SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionList().get(key);
            environment.put(key, subscriptionInfo.isValid() ? "valid" : "invalid");
        }
        return environment;
    }

    public HashMap<String,String> getEnvironmentForPoints() {
        HashMap<String,String> environment = new HashMap<>();
        for (String key : getMainStore().getPointsList().keySet()) {
            PointsInfo pointsInfo = getMainStore().getPointsList().get(key);
            environment.put(key, pointsInfo.isActivated() ? "activated" : "inactivated");
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView view) {
        return getEnvironment();
    }

    public double getExpireTimeForTimeSource(String timeSource) {
        // Without a delegate the expire time is 0.
        if (mDelegate != null)
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);

        return 0;
    }

    /**
     * Only the first item of the product is consulted. A cloud item takes precedence, and purchase
     * info is only looked up when there is none.
     */
    public Date getExpiredDateForProduct(StoreProduct product) {
        String itemIdentifier = NSArray.safeArray(product.getItems()).size() > 0 ?
                product.getItems().get(0) :
                null;
        CloudItem cloudItem = itemIdentifier != null ?
                getMainCloud().getItemForIdentifier(itemIdentifier) :
                null;
        PurchaseInfo purchaseInfo = (cloudItem == null) ?
                getMainStore().getPurchaseInfoForProduct(product) :
                null;

        if (cloudItem != null)
            return cloudItem.getExpiredDate();

        if (purchaseInfo != null)
            return purchaseInfo.getExpiredDate();

        return null;
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", membershipIdentifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", productIdentifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", membershipIdentifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", productIdentifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", membershipIdentifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", productIdentifier);
    }

    /**
     * Counts are totals, not remainders, and each branch picks the largest unit that fits. For
     * example, 90000 seconds gives days 1 and hours 25, so the result is "25 hours"; 300000
     * seconds gives hours 83, because days must exceed 3. Zero or negative seconds (a past date)
     * fall through to the expired text.
     */
    public String getExpiryStringFromDate(Date date) {
        // Get difference between now and given date in seconds
        long seconds = (long)(NSDate.getTimeIntervalSinceNow(date) / 1000L);
        int days = (int)(seconds/86400);
        int hours = (int)(seconds/3600);
        int minutes = (int)(seconds/60);

        String format;
        if (days > 3) {
            format = BKResources.getLocalizedString(R.string.label_expiry_days, "%d일 남음");
            return String.format(format, days);
        }

        if (hours > 1) {
            format = BKResources.getLocalizedString(R.string.label_expiry_hours, "%d시간 남음");
            return String.format(format, hours);
        }

        // For example, 5400 seconds gives hours 1 and minutes 90, which returns the fixed one-hour
        // text rather than "90 minutes".
        if (hours == 1 && minutes > 30)
            return BKResources.getLocalizedString(R.string.label_expiry_1_hour, "1시간 남음");

        if (minutes > 0) {
            format = BKResources.getLocalizedString(R.string.label_expiry_minutes, "%d분 남음");
            return String.format(format, minutes);
        }

        // Under a minute but still in the future is rounded up to one minute, so only a past date
        // reads as expired.
        if (seconds > 0)
            return BKResources.getLocalizedString(R.string.label_expiry_1_minute, "1분 남음");

        return BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
    }

    /**
     * Both the params and the headers are copied into new maps, so the caller's top-level maps are
     * not modified.
     */
    public HashMap<String,Object> getFetchParamsAddingSessionHeaders(HashMap<String,Object> params) {
        HashMap<String,Object> fetchParams = new HashMap<>(NSDictionary.safeDictionary(params));
        HashMap<String,Object> headers = new HashMap<>(NSDictionary.safeDictionary(NSDictionary.getDictionaryForKey(params, "headers")));

        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        // Add device and app info
        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);
        headers.put("App-Identifier", appIdentifier);
        headers.put("App-Version", appVersion);
        headers.put("Sbml-Version", sbmlVersion);

        // Add session info
        if (getMainCloud().getSession() != null)
            headers.put("Session-Key", getMainCloud().getSession().getSessionKey());

        fetchParams.put("headers", headers);

        return fetchParams;
    }

    public StoreFileStorage getFileStorage() {
        // Requires a delegate. Unlike the time-source and relay-server lookups, the service
        // getters here do not check for null.
        return mDelegate.getFileStorageForStoreView(this);
    }

    /**
     * Resolution order is this view's own loader, then the topmost view's, then the catalog's. The
     * identity check stops the topmost view from recursing into itself.
     */
    public PapyrusFontLoader getFontLoader() {
        if (mFontLoader == null) {
            if (mTopmostView != null && mTopmostView != this)
                return mTopmostView.getFontLoader();
            return mCatalog.getFontLoader();
        }
        return mFontLoader;
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView view) {
        return getFontLoader();
    }

    public HashMap<String,Object> getFormDataForIdentifier(String identifier)
    {
        // The first container returning non-null form data wins, so container order decides
        // between duplicate identifiers.
        for (ContainerObjectView containerView : mContainerViews) {
            HashMap<String,Object> formData = containerView.getFormDataForIdentifier(identifier);
            if (formData != null)
                return formData;
        }
        return null;
    }

    /**
     * Frame and center are converted into the inner scroll view's coordinates when one exists.
     * Bounds are already in the view's own space, so they are not converted. Unknown types return
     * null.
     */
    public Object getGeometryForType(String type, PapyrusObjectView objectView) {
        if (type.equals("frame")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                return innerScrollView != null ?
                        UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), innerScrollView) :
                        objectView.getFrame();
            }
            return getFrame();
        }

        if (type.equals("bounds")) {
            return (objectView != null) ? objectView.getBounds() : getBounds();
        }

        if (type.equals("center")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                return innerScrollView != null ?
                        UIView.convertPoint(objectView.getCenter(), (View)objectView.getParent(), innerScrollView) :
                        objectView.getCenter();
            }
            return getCenter();
        }

        return null;
    }


    /**
     * Nested containers are searched before the equality check, so the deepest host is returned.
     * This view is returned only when one of its direct containers matches.
     */
    public StoreBaseView getHostViewForObjectView(ContainerObjectView containerView)
    {
        for (ContainerObjectView tempContainerView : mContainerViews) {
            StoreBaseView storeBaseView = tempContainerView.getHostViewForObjectView(containerView);
            if (storeBaseView != null)
                return storeBaseView;
            if (tempContainerView.isEqualToObjectView(containerView))
                return this;
        }
        return null;
    }

    public byte[] getImageRepresentationForFormat(String format, UIImage image, float quality) {
        // Format names are matched case-sensitively, and quality applies only to JPEG. Any other
        // format returns the raw bitmap bytes.
        if (format.equals("jpg") || format.equals("jpeg")) {
            return UIImage.getImageJPEGRepresentation(image, quality);
        } else if (format.equals("png")) {
            return UIImage.getImagePNGRepresentation(image);
        }
        return NSData.getDataFromByteBuffer(image.getBitmapBytes());
    }

    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type) {
        // Returns null for a type with no labels registered.
        return mInfosDict.get(type);
    }

    /**
     * The base view has no inner scroll view, so geometry stays in local coordinates unless a
     * subclass overrides this.
     */
    public UIScrollView getInnerScrollView() { return null; }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView view) {
        return null;
    }

    public String getLayout() { return mLayout; }

    public MainAnalytics getMainAnalytics() { return mDelegate.getMainAnalyticsForStoreView(this); }

    public MainCloud getMainCloud() {
        return mDelegate.getMainCloudForStoreView(this);
    }

    public MainStore getMainStore() {
        return mDelegate.getMainStoreForStoreView(this);
    }

    public MainTracker getMainTracker() { return mDelegate.getMainTrackerForStoreView(this); }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) { return getObjectForKeyWithURL("mediaButton", url); }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) { return getObjectForKeyWithURL("mediaLabel", url); }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        // Without a delegate there is no relay server, and null is returned.
        if (mDelegate != null)
            return mDelegate.storeViewGetMediaRelayServerForBasePath(this, basePath);
        return null;
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) { return getObjectForKeyWithURL("mediaSlider", url); }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String membershipIdentifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", membershipIdentifier);
    }

    public String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalog)
    {
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
        if (displayUnit != null) {
            String module = NSDictionary.getStringForKey(displayUnit.getDataDict(), "module", "");
            // An empty module is reported as null so that callers can fall back to the catalog's
            // own loader.
            if (module.length() > 0)
                return module;
        }
        return null;
    }

    public PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        String subview = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview", this.getContainingSubview());
        String dirPath = NSDictionary.getStringForKey(displayUnit.getDataDict(), "dir-path", "");

        // Environment values override those in the data dict, which in turn override the
        // containing subview.
        if (displayUnit.getEnvironment() != null) {
            subview = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subview", subview);
            dirPath = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "dir-path", dirPath);
        }

        // An empty dir-path is passed as null, so no path component is appended.
        return subview != null ? this.getModuleLoaderForSubView(subview, dirPath.length() > 0 ? dirPath : null) : null;
    }

    public PapyrusResourceLoader getModuleLoaderForSubView(String subView, String dirPath) {
        // Lookup always starts from the "MainApp" catalog. A "catalog" key in the subview's
        // display unit switches to another catalog. An unknown subview yields null.
        StoreCatalog showCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        PapyrusResourceLoader resourceLoader = null;

        DisplayUnit displayUnit = showCatalog.getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
            if (catalogIdentifier.length() > 0)
                showCatalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);

            String subcatalog = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
            // A display unit with no subcatalog falls back to the "__MAIN__" subcatalog.
            String module = getModuleForSubcatalogOfCatalog(showCatalog, subcatalog.length() > 0 ? subcatalog : "__MAIN__");

            // A dirPath starting with "~/" replaces the module outright, so "~/fonts" gives module
            // "fonts". Any other dirPath is appended to the module, or used alone when the
            // subcatalog has no module.
            if (dirPath != null) {
                if (dirPath.startsWith("~/"))
                    module = dirPath.substring(2);
                else
                    module = module != null ? NSString.getStringByAppendingPathComponent(module, dirPath) : dirPath;
            }

            // With no module, the catalog's plain resource loader is returned.
            resourceLoader = module != null ?
                    new PapyrusModuleResourceLoader(showCatalog.getResourceLoader(), new PapyrusCatalogResourceLoader(showCatalog.getCatalog(), module)) :
                    showCatalog.getResourceLoader();
        }
        return resourceLoader;
    }

    public String getNetworkStatus() {
        String netStatus;

        // Reachability is checked first. "wifi" is simply the fallback for any reachable
        // non-cellular network.
        if (!BKNetwork.isNetworkReachable())
            netStatus = "offline";
        else if (BKNetwork.isCellularNetwork())
            netStatus = "cellular";
        else
            netStatus = "wifi";

        return netStatus;
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String catalogIdentifier) {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", catalogIdentifier);
    }

    public ContainerObjectView getObjectViewEqualToObjectView(ContainerObjectView objectView) {
        for (ContainerObjectView containerView : mContainerViews) {
            if (containerView.isEqualToObjectView(objectView))
                return containerView;
        }
        return null;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        PapyrusObjectView objectView = null;

        // A match inside a container is preferred over the container's own identifier.
        for (ContainerObjectView containerView : mContainerViews) {
            objectView = containerView.getObjectViewForIdentifier(objectIdentifier);
            if (objectView != null)
                break;
            if (containerView.getIdentifier().equals(objectIdentifier)) {
                objectView = containerView;
                break;
            }
        }
        return objectView;
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView = null;

        for (ContainerObjectView containerView : mContainerViews) {
            objectView = containerView.getObjectViewForScreenshot();
            if (objectView != null)
                break;
        }
        return objectView;
    }

    /**
     * Results are concatenated in container order; an empty list means no match.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();

        for (ContainerObjectView containerView : mContainerViews) {
            ArrayList<PapyrusObjectView> temp = containerView.getObjectViewsForGroup(groupName);
            objectViews.addAll(temp);
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();

        for (ContainerObjectView containerView : mContainerViews) {
            ArrayList<PapyrusObjectView> temp = containerView.getObjectViewsForOwner(ownerIdentifier);
            objectViews.addAll(temp);
        }
        return objectViews;
    }

    public ArrayList<PapyrusObject> getObjects() { return null; }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String productIdentifier) {
        return getObjectForKeyWithItemIdentifier("openButton", productIdentifier);
    }

    public ContainerObjectView getOwner() { return null; }

    public PackageStorage getPackageStorage() {
        return mDelegate.getPackageStorageForStoreView(this);
    }

    public String getPathForRootPath(String rootPath, String path) {
        String result = null;

        // Matches "catalog@root" or "catalog.<id>@root"; the "@" part is required. For example,
        // "catalog.shop@data" gives group 2 "shop" and group 4 "data".
        final String catalogPatternString = "catalog(\\.([^@]+))?(@(.+))";

        if (rootPath.startsWith("catalog")) {
            Matcher matches = NSString.searchStringWithPattern(rootPath, catalogPatternString);

            PapyrusResourceLoader resourceLoader = getResourceLoader();
            StoreCatalog catalog = mCatalog;
            // With no match or no identifier, this view's own catalog is used.
            if (matches != null && matches.group(2) != null) {
                String catalogIdentifier = matches.group(2);
                if (catalogIdentifier.length() > 0)
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            }

            // Only an "@data" root selects data paths; every other root resolves resource paths.
            if (matches != null && matches.group(4) != null && matches.group(4).equals("data")) {
                result = path != null && path.length() > 0 ?
                        resourceLoader.getDataPathWithName(path) :
                        catalog.getDataPath();
            } else {
                if (path != null && path.length() > 0)
                    result = resourceLoader.getResourcePathWithName(path);
                else
                    result = catalog.isEmbedded() ?
                            catalog.getAssetPath() :
                            catalog.getResourcePath();
            }
        }
        else if (rootPath.equals("books")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), path) :
                    BaseKit.getPathForBooksDirectory();
        }
        else if (rootPath.equals("library")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), path) :
                    BaseKit.getPathForLibraryDirectory();
        }
        else if (rootPath.equals("document")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), path) :
                    BaseKit.getPathForDocumentDirectory();
        }
        else if (rootPath.equals("cache")) {
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), path) :
                    BaseKit.getPathForCacheDirectory();
        }
        else {
            // Any other root is taken as a literal directory, and a null root becomes a safe
            // string.
            result = path != null && path.length() > 0 ?
                    NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), path) :
                    NSString.safeString(rootPath);
        }

        return result;
    }

    public String getPercentStringFromNumber(float number, int multiplier) {
        return "";
    }

    public PlaylistStorage getPlaylistStorage() {
        return mDelegate.getPlaylistStorageForStoreView(this);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("pointsButton", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String pointsIdentifier) {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", pointsIdentifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String productIdentifier) {
        return getObjectForKeyWithProductIdentifier("pointsLabel", productIdentifier);
    }

}
