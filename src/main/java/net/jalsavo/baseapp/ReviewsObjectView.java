/*
 * Shows the reviews the user has written as a list of display units. buildDisplayUnits collects
 * the identifiers of items with non-empty review text, either from the configured bookcase or, in
 * series mode, from a single series. Under the view name "__DEFAULT__" each identifier becomes a
 * cached "reviews" unit; under any other name the superclass item-list helpers render it. As a
 * cloud-agent delegate it acts only on the versioned item-list result, which merges server and
 * store data into local items, records the version and reloads on the main thread. setObject must
 * run before buildDisplayUnits, because it supplies the bookcase and the filter.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class ReviewsObjectView extends ShowcaseObjectView implements CloudAgent.Delegate {
    private CloudAgent mAgent;

    /**
     * Bookcase whose items are listed; setObject resolves it, falling back to the default bookcase
     * when the configured one is missing.
     */
    private MyBooksItemList mBookcase;
    /**
     * When true, each series group in the bookcase is replaced by its individual episodes instead
     * of being tested as one item.
     */
    private boolean         mUnfoldsSeries;
    
    /**
     * Series picked in series mode, resolved again on every buildDisplayUnits.
     */
    private MyBooksGroup    mSeries;
    /**
     * Identifiers of the items shown, in order; the index and range lookups below read this list,
     * so buildDisplayUnits must fill it before they are called.
     */
    private ArrayList<String> mItemList;

    /**
     * Cleared when an item-list inquiry succeeds or fails; nothing in this class sets it.
     */
    private boolean         mInquiringItems;
    /**
     * Filter name: "all" keeps every item that has a review, and any other value keeps none.
     */
    private String          mFilter;
    /**
     * When true, items of type "preview" are dropped even if they have a review.
     */
    private boolean         mHidesPreviewItems;
    
    public ReviewsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void buildDisplayUnits() {
        // The superclass runs first; the item list is then rebuilt from the current bookcase and
        // filter.
        super.buildDisplayUnits();

        // Build an item-list.
        if (isSeriesMode() && mHistoryList != null) {
            // The history list's identifier selects the series; if the bookcase holds no group
            // under it, getSeriesForIdentifier returns a fresh group, not one stored in the
            // bookcase.
            mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        } else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }
    }
    
    public MyBooksItemList getBookcase() {
        return mBookcase;
    }
    
    @Override
    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        // An unknown identifier never yields null here; the storage's default bookcase is returned
        // instead.
        MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        return bookcase != null ? bookcase : getBookcaseStorage().getDefaultBookcase();
    }

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        // The agent argument is ignored; every agent gets the main cloud's session.
        return getMainCloud().getSession();
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        return getAppSettings();
    }

    /**
     * Only this callback does real work: the queued operation runs two store queries in sequence
     * before it touches local items.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> items, int version) {
        // The heavy work runs as a queued operation; only the final UI refresh goes back to the
        // main thread.
        addOperation(new Runnable() {
            @Override
            public void run() {
                // Add an item to the inventory and bookcase.
                final HashMap<String, CloudItem> itemsDict = new HashMap<String, CloudItem>();
                // Keying by identifier collapses duplicate cloud items, so the last one seen for
                // an identifier wins, and each identifier is queried once.
                for (CloudItem item: items)
                    itemsDict.put(item.getIdentifier(), item);

                ArrayList<String> identifiers = new ArrayList<String>(itemsDict.keySet());
                // Asks the main store for catalog data on these identifiers; its callback receives
                // the resulting store items.
                mMainStore.queryItemListForIdentifiers(identifiers, false, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>)object;
                        // The series query runs on the same store items, and the local update
                        // waits for it to finish; the value it returns is not read.
                        mMainStore.querySeriesListForItems(storeItems, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                // Add each item to the inventory and bookcase.
                                for (StoreItem storeItem: storeItems) {
                                    // Each store item is paired with its local item and with the
                                    // cloud item of the same identifier from the dictionary.
                                    MyBooksItem item = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                    CloudItem cloudItem = itemsDict.get(storeItem.getIdentifier());

                                    // Sync with the server.
                                    item.setType("normal");
                                    // Product and expiry come from the cloud record; title, short
                                    // title, author, publisher and publication date come from the
                                    // store record; the type is always set to "normal".
                                    item.setProduct(cloudItem.getProduct());
                                    item.setTitle(storeItem.getTitle());
                                    item.setShortTitle(storeItem.getShortTitle());
                                    item.setAuthor(storeItem.getAuthor());
                                    item.setPublisher(storeItem.getPublisher());
                                    item.setPublicationDate(storeItem.getPublicationDate());
                                    item.setExpiredDate(cloudItem.getExpiredDate());

                                    // Updates to read-and-write storage immediately.
                                    item.synchronize();

                                    // Add to an appropriate bookcase.
                                    if (!mBookcaseStorage.containsItemInBookcase(item, mBookcase)) {
                                        // The membership check stops an item already in the
                                        // bookcase from being added a second time when the list is
                                        // inquired again.
                                        mBookcaseStorage.addItemToBookcase(item, mBookcase);
                                    }
                                }

                                // Update the next version number.
                                mBookcase.setObjectForKey("version", Integer.valueOf(version));
                                // The version number given to this callback is stored under the
                                // "version" key before the bookcase storage is saved, so both land
                                // in the same write.
                                mBookcaseStorage.synchronize();

                                // reloadData and updateEmptyView change the view, so they run on
                                // the main thread after all storage writes are done.
                                performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag is cleared before reloading, so the empty view
                                        // is updated in its final state.
                                        mInquiringItems = false;
                                        reloadData();
                                        updateEmptyView();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int errorCode) {
        // The flag is cleared even on a destroyed view; only the view update is skipped there.
        mInquiringItems = false;
        if (!isDestroyed()) {
            updateEmptyView();
        }
    }

    /**
     * Per-identifier item-list results are ignored; only the versioned whole-list callback above
     * changes the bookcase.
     */
    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> items, String identifier) {
        // nop.
    }

    /**
     * This and every delegate callback below it, down to the reading-steps ones, are empty: this
     * view reacts to no other cloud event.
     */
    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String identifier, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String identifier, CloudItem item) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int errorCode) {
        // nop.
    }

	@Override
	public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {
        // nop.
	}

	@Override
	public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int errorCode) {
        // nop.
	}

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long offset, Date date, CloudItem item, String deviceIdentifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String deviceIdentifier, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long offset, Date date, CloudItem item, String identifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String deviceIdentifier, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String type, CloudItem item) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String type, CloudItem item, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> failedList) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> devices) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int error_code) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String identifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int error_code) {
        // nop.
    }

	@Override
	public void cloudAgentDidInquireProfileImage(CloudAgent agent, UIImage profileImage) {
        // nop.
	}

	@Override
	public void cloudAgentDidSaveProfileImage(CloudAgent agent, UIImage profileImage) {
        // nop.
	}

	@Override
	public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int errorCode) {
        // nop.
	}

	@Override
	public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, UIImage profileImage, int errorCode) {
        // nop.
	}
	
    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> items) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int errorCode) {
        // nop.
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> items, String bundleIdentifier) {
        // nop.
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String bundleIdentifier, int errorCode) {
        // nop.
    }

	@Override
	public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        // nop.
	}

	@Override
	public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // nop.
	}

	@Override
	public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        // nop.
	}

	@Override
	public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int errorCode) {
        // nop.
	}

    @Override
    public DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit displayUnit = super.getDisplayUnitForSubviews();

        return displayUnit;
    }

    /**
     * The review argument is read only when no cached unit exists, so a cached unit keeps the text
     * and date it was first built with.
     */
    public DisplayUnit getDisplayUnitForReview(PapyrusReview review, MyBooksItem item) {
        HashMap<String, Object> propertyList = new HashMap<String, Object>();
        String identifier;
        DisplayUnit displayUnit;

        // The cache key is built from the item, e.g. item "B12" gives "REVIEWS:B12"; the same key
        // is used as the unit's id.
        identifier = String.format("REVIEWS:%s", item.getIdentifier());
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        propertyList.put("id", identifier);
        propertyList.put("item", item.getIdentifier());
        // The review's update time is stored as text, formatted by getStringFromDate.
        propertyList.put("updated-at", getStringFromDate(review.getUpdatedDate()));
        propertyList.put("text", review.getText());
        // The unit is created with the type "showcase" and the style "reviews", carrying the item
        // identifier, update time and review text.
        displayUnit = new DisplayUnit(identifier, "showcase", "reviews", propertyList);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Builds a new formatter on each call and renders the date as four-digit year, month, day,
     * then 24-hour hours, minutes and seconds.
     */
    public String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    @Override
    public int getNumberOfDisplayUnits() {
        // Under the "__DEFAULT__" name each item maps to exactly one unit, so the count is the
        // list size; other names let the superclass decide how items map to units.
        if (getName().equals("__DEFAULT__")) {
            return mItemList.size();
        }
        return getNumberOfDisplayUnitsForItemList(mItemList);
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (getName().equals("__DEFAULT__")) {
            // The index must be below mItemList.size(); the item is looked up in the books storage
            // by its identifier.
            String itemIdentifier = mItemList.get(index);
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            return getDisplayUnitForReview(item.getReview(), item);
        }
        return getDisplayUnitAtIndexForItemList(index, mItemList);
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (getName().equals("__DEFAULT__")) {
            // Each index in the range is turned into a review unit, in order, the same way as in
            // getDisplayUnitAtIndex; every index must be within the item list.
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr needStop) {
                    String itemIdentifier = mItemList.get(index);
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    DisplayUnit displayUnit = getDisplayUnitForReview(item.getReview(), item);
                    displayUnits.add(displayUnit);
                }
            });
            return displayUnits;
        }
        return getDisplayUnitsAtRangeForItemList(range, mItemList);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();

        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);

        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null)
            environment = new HashMap<String, String>();
        // Exposes the current filter to templates under "FILTER"; when the superclass gives no
        // environment, a new map is created so the key can still be added.
        environment.put("FILTER", mFilter);

        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);

        return environment;
    }

    /**
     * Returns true when the item should be shown. An item without review text is always excluded,
     * and so is a preview item while preview hiding is on. Otherwise only the filter "all"
     * includes it. filter must not be null, since equals is called on it.
     */
    public boolean isItemFiltered(MyBooksItem item, String filter) {
        PapyrusReview review = item.getReview();
        if (review == null || review.getText() == null || review.getText().length() == 0)
            return false;
        if (mHidesPreviewItems && item.getType().equals("preview"))
            return false;
        if (filter.equals("all"))
            return true;
        return false;
    }

    // Returns identifiers of the bookcase's items that pass the filter.
    public ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        // Order follows the bookcase, e.g. a group of three episodes, two of them reviewed,
        // followed by a reviewed book gives three identifiers when series are unfolded, and two or
        // fewer when they are not, since the group is then tested as a single item.
        for (MyBooksItem item: bookcase.getItems()) {
            // If item is a series, then enumerates into individual items (episode).
            if (item instanceof MyBooksGroup && mUnfoldsSeries) {
                // Episodes are checked with the same filter, and their identifiers go in the place
                // of the group.
                itemList.addAll(getItemListForSeries((MyBooksGroup)item, filter));
            } else {
                // Filter them according to the filter.
                if (isItemFiltered(item, filter))
                    itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    /**
     * Only the series' direct items are checked; a group nested inside is tested as one item, not
     * unfolded.
     */
    public ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        for (MyBooksItem item: series.getItems()) {
            // Filter them according to the filter.
            if (isItemFiltered(item, filter))
                itemList.add(item.getIdentifier());
        }
        return itemList;
    }

    public MyBooksGroup getSeriesForIdentifier(String identifier, MyBooksItemList bookcase) {
        // The identifier is looked up in the given bookcase only.
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);
        if (item instanceof MyBooksGroup)
            return (MyBooksGroup)item;

        // If the identifier is not a group in the bookcase, a new group is built from the
        // identifier and the main store; it is not added to the bookcase.
        return new MyBooksGroup(identifier, getMainStore());
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Property defaults: bookcase "__DEFAULT__", filter "all", series folded, and preview
        // items shown.
        mBookcase = getBookcaseForIdentifier(valueForProperty("bookcase", "__DEFAULT__"));
        mFilter = valueForProperty("filter", "all");
        mUnfoldsSeries = boolValueForProperty("unfolds-series", false);
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    public boolean unfoldsSeries() {
        return mUnfoldsSeries;
    }

    public void setUnfoldsSeries(boolean unfoldsSeries) {
        mUnfoldsSeries = unfoldsSeries;
    }

    public boolean hidesPreviewItems() {
        return mHidesPreviewItems;
    }

    public void setHidesPreviewItems(boolean hidesPreviewItems) {
        mHidesPreviewItems = hidesPreviewItems;
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;
        // When the view is not activated, the filter is only stored and takes effect at the next
        // build. Otherwise the subviews are hidden before reloadData, so units from the old filter
        // are not left on screen.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public void reloadMyBooksView() {
        super.reloadMyBooksView();
        // A change to the user's books can add or remove reviewed items, so a reload of this list
        // is scheduled as well.
        scheduleToReload();
    }

    @Override
    public void reloadReadingsView() {
        // A saved review reloads the readings view.
        super.reloadReadingsView();
        // Scheduling the reload instead of reloading at once lets several calls happen before the
        // list is rebuilt.
        scheduleToReload();
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams params) {
        // "open" first stores a recent location: the "location" parameter if given, otherwise the
        // item's current recent location cast to int, together with its volume and the current
        // time, and then fires the action.
        if (actionName.equals("open")) {
            String itemIdentifier = params.valueForProperty("item");
            // A missing "item" parameter makes the action do nothing; it is not passed to the
            // superclass.
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                item.setRecentLocationForEpisode(params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());
                didFireAction(actionName, params);
            }
            return;
        } else if (actionName.equals("preview")) {
            // "preview" stores the location the same way as "open" before choosing which action to
            // fire.
            String itemIdentifier = params.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                item.setRecentLocationForEpisode(params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)), item.getVolume(), null, new Date());

                // Look into the product if it's exists.
                StoreItem storeItem = getMainStore().getItemForIdentifier(item.getIdentifier());
                StoreProduct product = null;
                // The purchased-product check runs only when the main store knows the item;
                // otherwise product stays null and the preview action is fired.
                if (storeItem != null)
                    product = getPurchasedProductContainsItem(storeItem);
                if (product != null) {
                    // Already purchased, so open it instead of previewing.
                    didFireAction("open", params);
                } else {
                    didFireAction(actionName, params);
                }
            }
            return;
        } else if (actionName.equals("filter")) {
            // The "filter" action needs a non-null "filter" value, which is passed on to setFilter
            // and may trigger a reload.
            String filter = params.valueForProperty("filter");
            if (filter != null) {
                setFilter(filter);
            }
            return;
        }
        // Only action names not handled above reach the superclass.
        super.performAction(actionName, params);
    }
}
