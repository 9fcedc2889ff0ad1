/*
 * Shows the apps named in the cloud's app list as showcase display units. reloadData asks the
 * cloud for the list, with at most one request outstanding as tracked by mInquiringApps, and then
 * reloads through the superclass. buildDisplayUnits maps the cloud's current identifiers to
 * StoreApp entries from the store and keeps those that isAppFiltered accepts. The count, index and
 * range lookups all read that one list, which sortDisplayUnits can reorder in place. setOwner with
 * a non-null owner supplies mMainCloud, so it must come before activation, reload or build. The
 * view listens to the cloud only between didActivate and didDeactivate, and of all the observer
 * callbacks only the two whole-list app callbacks change its state.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreProduct;

public class AppsObjectView extends ShowcaseObjectView implements MainCloud.CloudObserver {
    /**
     * Set from getMainCloud when an owner is assigned and kept when the owner is cleared, so
     * didDeactivate can still remove the observer after the owner is gone.
     */
    private MainCloud mMainCloud;
    /**
     * Every index-based lookup and getNumberOfDisplayUnits read this list. It is empty from
     * initAttributes until the first build, replaced as a whole on each build, and sorted in place
     * by sortDisplayUnits.
     */
    private ArrayList<StoreApp> mApps;
    private String mFilter;
    private boolean mShowsMasterApps;
    /**
     * True from the moment reloadData starts an inquiry until the success or failure callback
     * arrives. While it is set, further reloads do not start another inquiry and getEnvironment
     * reports LOADING.
     */
    private boolean mInquiringApps;

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------

    public AppsObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    //-------------------------------------------------------------------------
    // PRIVATE
    //-------------------------------------------------------------------------

    @Override
    public void buildDisplayUnits() {
        super.buildDisplayUnits();

        ArrayList<StoreApp> apps = new ArrayList<>();
        // Reads the list the cloud holds at this moment, and the identifier order is kept until
        // sortDisplayUnits runs.
        ArrayList<String> appIdentifiers = this.mMainCloud.getAppList();

        for (String appIdentifier : appIdentifiers) {
            // The store returns null for identifiers it does not know, and those apps are dropped
            // without notice.
            StoreApp app = this.mMainStore.getAppForIdentifier(appIdentifier);
            if (app != null && this.isAppFiltered(app, this.mFilter)) {
                apps.add(app);
            }
        }

        // The new list is assigned only once it is complete, so lookups never see a list that is
        // half built.
        this.mApps = apps;
    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {
        // The flag is cleared even when the view is destroyed, so a later reloadData can ask
        // again.
        this.mInquiringApps = false;

        if (!this.isDestroyed()) {
            this.updateEmptyView();
        }
    }

    /**
     * Failures for a single app are ignored. Only the outcome for the whole list touches
     * mInquiringApps.
     */
    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String appIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String appIdentifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String languageCode, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseInfoList, int errorCode) {

    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int errorCode) {

    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {

    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, UIImage image, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String languageCode, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int errorCode) {

    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int errorCode) {

    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int errorCode) {

    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {

    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int errorCode) {

    }

    /**
     * The list is rebuilt from the returned list without starting another inquiry. Every apps
     * list hears every answer, so one that inquired on an answer to another's inquiry would have
     * two lists ask in turn without end.
     */
    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appIdentifiers) {
        if (!this.isDestroyed()) {
            super.reloadData();
        }

        // The flag is still set while the rebuild above runs, so anything the rebuild reads from
        // getEnvironment carries LOADING. updateEmptyView runs only after the flag is cleared.
        this.mInquiringApps = false;

        if (!this.isDestroyed()) {
            this.updateEmptyView();
        }
    }

    /**
     * The language-specific answer is ignored, and only the plain list callback rebuilds this
     * view.
     */
    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appIdentifiers, String languageCode) {

    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String identifier) {

    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int totalItemCount) {

    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String appIdentifier) {

    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int totalModified) {

    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, UIImage image) {

    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {

    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int totalModified) {

    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long semiAbsolutePosition, long pageFlowOrder, Date date, CloudItem item, String languageCode) {

    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {

    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseInfoList, HashMap<String, Integer> itemStateList) {

    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {

    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {

    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int totalModified) {

    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, UIImage image) {

    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int totalModified) {

    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long semiAbsolutePosition, long pageFlowOrder, Date date, CloudItem item, String languageCode) {

    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {

    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {

    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {

    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> info) {

    }

    //-------------------------------------------------------------------------
    // ACCESSOR
    //-------------------------------------------------------------------------

    public String getFilter() {
        return mFilter;
    }

    public boolean showsMasterApps() {
        return this.mShowsMasterApps;
    }

    public void setShowsMasterApps(boolean showsMasterApps) {
        this.mShowsMasterApps = showsMasterApps;
    }

    //-------------------------------------------------------------------------
    // PUBLIC
    //-------------------------------------------------------------------------

    @Override
    public void didActivate() {
        super.didActivate();

        // Registration lasts only while active, so a view that is not active does not react to app
        // list answers.
        this.mMainCloud.addObserver(this);
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();

        this.mMainCloud.removeObserver(this);
    }

    /**
     * Only the sort key "title" yields a comparator. A null key or any other key gives null, and
     * sortDisplayUnits then keeps the cloud order. Both titles must be non-null, because
     * String.compareTo is called on them.
     */
    public Comparator<StoreApp> getComparatorForSortRule(final CatalogSortRule sortRule) {
        String sortKey = sortRule.sortKey;
        if (sortKey == null) {
            // A null key is treated as empty so that the equals call below cannot throw.
            sortKey = "";
        }

        if (sortKey.equals("title")) {
            return new Comparator<StoreApp>() {
                @Override
                public int compare(StoreApp a1, StoreApp a2) {
                    // Any order other than DESCENDING sorts ascending. For example, with
                    // DESCENDING and titles "A" and "B", compare(A, B) returns "B".compareTo("A"),
                    // which is positive, so B comes first.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return a2.getTitle().compareTo(a1.getTitle());
                    } else {
                        return a1.getTitle().compareTo(a2.getTitle());
                    }
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must lie within mApps, or ArrayList.get throws IndexOutOfBoundsException.
        StoreApp app = this.mApps.get(index);
        return this.getDisplayUnitForApp(app);
    }

    /**
     * Units are cached under "APPS:" plus the app identifier, so an app "reader" becomes
     * "APPS:reader". On a cache hit the stored unit is returned without building its properties
     * again.
     */
    public DisplayUnit getDisplayUnitForApp(StoreApp app) {
        HashMap<String, Object> properties = new HashMap<>();
        String identifier = String.format("APPS:%s", app.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        properties.put("id", identifier);
        properties.put("app", app.getIdentifier());
        properties.put("title", app.getTitle());
        // The unit carries the cache identifier as well as the raw app identifier and title, under
        // the property keys "id", "app" and "title".
        displayUnit = new DisplayUnit(identifier, "showcase", "apps", properties);
        this.cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index in the range must lie within mApps. Units are returned in the order the index
        // set enumerates them.
        final IndexSet displayUnitIndexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        displayUnitIndexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                // The stop flag is never set, so every index in the range is visited.
                StoreApp app = AppsObjectView.this.mApps.get(index);
                displayUnits.add(AppsObjectView.this.getDisplayUnitForApp(app));
            }
        });

        return displayUnits;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (this.mInquiringApps) {
            // While no inquiry is pending, the LOADING key is left out entirely rather than given
            // another value.
            environment.put("LOADING", "yes");
        }
        return environment;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return this.mApps.size();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Starting with an empty list makes getNumberOfDisplayUnits return 0 before the first
        // build.
        this.mApps = new ArrayList<>();
    }

    /**
     * Rejects the app whose identifier equals the running app's own ID, and any private app. A
     * master app passes only when mShowsMasterApps is true, so with the flag false a master app is
     * rejected.
     */
    public boolean isAppFiltered(StoreApp app, String filter) {
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();

        if (app.getIdentifier().equals(appInfo.getAppID())) {
            return false;
        }

        if (app.isPrivate()) {
            return false;
        }

        return this.mShowsMasterApps || !app.isMaster();
    }

    @Override
    public void reloadData() {
        // A new inquiry starts only if none is pending, but super.reloadData runs either way.
        if (!this.mInquiringApps) {
            this.mMainCloud.inquireAppList();
            this.mInquiringApps = true;
        }

        super.reloadData();
    }

    @Override
    public void requestMoreCells() {
        // pass
    }

    public void setFilter(String filter) {
        this.mFilter = filter;

        // When the view is not activated, the filter is only stored and takes effect at the next
        // build.
        if (this.isActivated()) {
            // Current subviews are removed before reloading so that cells from the old list do not
            // stay on screen.
            this.disappearSubviews();
            this.reloadData();
        }

    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Without properties, the filter defaults to "all" and master apps are hidden.
        this.mFilter = this.valueForProperty("filter", "all");
        this.mShowsMasterApps = this.boolValueForProperty("shows-master-apps", false);
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // Clearing the owner keeps the previous cloud, so mMainCloud stays usable for removing the
        // observer.
        this.mMainCloud = (owner != null) ? this.getMainCloud() : this.mMainCloud;
    }

    @Override
    public void sortDisplayUnits() {
        // Sorting reorders mApps itself, so every index maps to a different app afterwards.
        Comparator<StoreApp> comparator = this.getComparatorForSortRule(getSortRule());
        if (comparator != null) {
            Collections.sort(this.mApps, comparator);
        }
    }
}
