/*
 * Shows a bookcase whose contents come from a cloud item list, and keeps the local copy of that
 * list in step with it. Reloading the view sends an item-list inquiry through a per-bookcase
 * CloudAgent unless one is already outstanding; mInquiringItems marks that interval and is exposed
 * to the environment as LOADING. When the agent reports the list, a background operation looks
 * each identifier up in the store, copies store metadata and cloud product and expiry into the
 * local items, adds missing ones to the bookcase, records the list version, then reloads on the
 * main thread. The version saved there is the one the next inquiry sends. Of the agent's success
 * and failure callbacks, only the item-list success with a version and the item-list failure
 * without a location do any work; the rest are empty.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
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
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;

public class ItemsObjectView extends BookcaseObjectView implements CloudAgent.Delegate {
    /**
     * Created in setObject for the bookcase's identifier with this view as delegate; didDeactivate
     * detaches the delegate so later replies no longer reach this view.
     */
    private CloudAgent mAgent;
    /**
     * Assigned in setOwner from getMainCloud() while an owner is set, and left as it was when the
     * owner is cleared.
     */
    private MainCloud mMainCloud;

    /**
     * True from the moment reloadData sends an item-list inquiry until a success or failure
     * callback clears it. While true, reloadData does not send another inquiry and getEnvironment
     * reports LOADING.
     */
    private boolean mInquiringItems;

    public ItemsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        super.cacheDisplayUnit(displayUnit);

        HashMap<String,Object> dataDict = displayUnit.getDataDict();
        String item = NSDictionary.getStringForKey(dataDict, "item", "");
        // An empty or absent "item" key yields "" and skips the step, and an item the main cloud
        // already has is not rebuilt. The cloud's cached copy therefore wins over the local
        // fields.
        if (item.length() > 0 && getMainCloud().getItemForIdentifier(item) == null) {
            CloudItem cloudItem = new CloudItem(item);
            MyBooksItem menuItem = mBooksStorage.getItemForIdentifier(item);
            cloudItem.setTitle(menuItem.getTitle());
            cloudItem.setProduct(menuItem.getProduct());
            cloudItem.setExpiredDate(menuItem.getExpiredDate());
            getMainCloud().cacheItem(cloudItem);
        }

        // The key is passed on to the unit under the same name, and nothing is appended when the
        // property is missing.
        final String app = valueForProperty("app", null);
        if (app != null) {
            displayUnit.appendDataDict(new HashMap<String,Object>() {{
                put("app", app);
            }});
        }
    }

    /**
     * The empty callbacks here and below acknowledge agent events this view never asks for or has
     * no use for; leaving them empty keeps every reply other than the item list from changing the
     * view.
     */
    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent cloudAgent, String location, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent cloudAgent, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, int error) {
        // The flag is cleared even if the view is already destroyed. Otherwise it would stay set
        // and block later inquiries. Only the UI update, on the main thread as the success path's,
        // depends on the view still being alive.
        mInquiringItems = false;
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    updateEmptyView();
                }
            }
        });
    }

    /**
     * Unlike the overload without a location, this failure leaves mInquiringItems untouched.
     */
    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent cloudAgent, String location, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent cloudAgent, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem item, String side, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent cloudAgent, String app, int error) {
    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent cloudAgent, int error) {
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent cloudAgent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent cloudAgent, String action, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseInfos, int error) {
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent cloudAgent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent cloudAgent, int error) {
    }

    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent cloudAgent, String email, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent cloudAgent, UIImage image, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent cloudAgent, CloudItem item, String side, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent cloudAgent, CloudItem item, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent cloudAgent, HashMap<String, Object> userData, String app, int error) {
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent cloudAgent, UserInfo userInfo, int error) {
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent cloudAgent, UserInquiry userInquiry, int error) {
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent cloudAgent, CloudDevice device, int error) {
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent cloudAgent, String channel, int error) {
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> appList) {
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent cloudAgent, ArrayList<String> appList, String location) {
    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent cloudAgent, CloudDevice device, String location) {
    }

    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent cloudAgent, ArrayList<CloudDevice> deviceList) {
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent cloudAgent, final ArrayList<CloudItem> itemList, final int version) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                // Items the store does not return are left out of the bookcase.
                final HashMap<String, CloudItem> itemsDict = new HashMap<String, CloudItem>();
                for (CloudItem item : itemList) {
                    itemsDict.put(item.getIdentifier(), item);
                }

                mMainStore.queryItemListForIdentifiers(new ArrayList<String>(itemsDict.keySet()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>) param;
                        // The series query's own result is not read here. The merge loop simply
                        // waits until the query has finished and then walks the store items
                        // fetched before it.
                        mMainStore.querySeriesListForItems(storeItems, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                for (StoreItem storeItem : storeItems) {
                                    // The local item takes its bibliographic fields from the store
                                    // record. Product and expiry date come from the cloud entry,
                                    // because those belong to the user's copy and not to the
                                    // catalogue.
                                    MyBooksItem menuItem = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                    CloudItem cloudItem = itemsDict.get(storeItem.getIdentifier());
                                    menuItem.setType("normal");
                                    menuItem.setProduct(cloudItem.getProduct());
                                    menuItem.setTitle(storeItem.getTitle());
                                    menuItem.setShortTitle(storeItem.getShortTitle());
                                    menuItem.setAuthor(storeItem.getAuthor());
                                    menuItem.setPublisher(storeItem.getPublisher());
                                    menuItem.setPublicationDate(storeItem.getPublicationDate());
                                    menuItem.setExpiredDate(cloudItem.getExpiredDate());
                                    // Each item is persisted on its own before its bookcase
                                    // membership is checked.
                                    menuItem.synchronize();
                                    // The check keeps repeated merges of the same list from adding
                                    // a book twice; books already present keep their place and are
                                    // only updated.
                                    if (!mBookcaseStorage.containsItemInBookcase(menuItem, getBookcase())) {
                                        mBookcaseStorage.addItemToBookcase(menuItem, getBookcase());
                                    }
                                }
                                // Saved only after every item has been merged. inquireItemList
                                // sends this number next time, so a fresh bookcase starts at 0 and
                                // then follows whatever version the agent last returned.
                                getBookcase().setObjectForKey("version", new Integer(version));
                                // The bookcase storage is written once for the whole batch rather
                                // than once per item.
                                mBookcaseStorage.synchronize();

                                // The flag, the reload and the empty view are updated through
                                // performBlockOnMainThread rather than directly from the store
                                // callback. The reload runs while the flag is still set, so it
                                // shows the merged list without asking for it again.
                                performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A destroyed view still has its flag cleared, so a later
                                        // reuse is not left waiting on a reply that already
                                        // arrived. It skips the reload and the empty-view update.
                                        if (isDestroyed()) {
                                            mInquiringItems = false;
                                            return;
                                        }
                                        reloadData();
                                        // Cleared after reloadData and before updateEmptyView, so
                                        // getEnvironment no longer adds LOADING by the time the
                                        // empty view is updated.
                                        mInquiringItems = false;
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
    public void cloudAgentDidInquireItemList(CloudAgent cloudAgent, ArrayList<CloudItem> itemList, String location) {
    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent cloudAgent, UIImage image) {
    }

    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent cloudAgent, PurchaseInfo purchaseInfo, String platform, CloudItem item) {
    }

    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent cloudAgent, long location, long readingTime, Date date, CloudItem item, String side) {
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem item) {
    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> userData, String app) {
    }

    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent cloudAgent, UserInfo userInfo) {
    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent cloudAgent, String channel, CloudSession session) {
    }

    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent cloudAgent, String action, CloudItem item) {
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent cloudAgent, CloudDevice device) {
    }

    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent cloudAgent, HashMap<String, PurchaseInfo> purchaseInfos, HashMap<String, Integer> updateCount) {
    }

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> response) {
    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent cloudAgent) {
    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent cloudAgent, String email) {
    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent cloudAgent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent cloudAgent, UIImage image) {
    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent cloudAgent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent cloudAgent, long location, long readingTime, Date date, CloudItem item, String side) {
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent cloudAgent, PapyrusReview review, CloudItem item) {
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent cloudAgent, HashMap<String, Object> params, String app) {
    }

    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent cloudAgent, UserInfo userInfo) {
    }

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent cloudAgent, UserInquiry userInquiry) {
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent cloudAgent, CloudDevice device) {
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent cloudAgent, String channel, HashMap<String, Object> response) {
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        mAgent.setDelegate(null);
    }

    /**
     * Each call builds a new agent wired to this view as its delegate, so replies for that
     * identifier arrive through the callbacks above.
     */
    public CloudAgent getCloudAgentForIdentifier(String identifier) {
        CloudAgent cloudAgent = new CloudAgent(identifier);
        cloudAgent.setDelegate(this);
        return cloudAgent;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result = super.getEnvironment();
        if (mInquiringItems) {
            result.put("LOADING", "yes");
        }
        return result;
    }

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent cloudAgent) {
        return getMainCloud().getSession();
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent cloudAgent) {
        return getAppSettings();
    }

    public void inquireItemList() {
        // A bookcase that has never completed a merge has no stored version, so the inquiry starts
        // from 0. Example: first reload sends 0; if the agent replies with version 5, the next
        // reload sends 5.
        Integer version = (Integer) getBookcase().getObjectForKey("version");
        if (version == null) {
            version = new Integer(0);
        }
        mAgent.inquireItemListWithVersion(version, false);
    }

    @Override
    public void reloadData() {
        if (!mInquiringItems) {
            inquireItemList();
            // The flag is raised after the request is handed to the agent. A reload that arrives
            // before the reply finds it set and only redraws.
            mInquiringItems = true;
        }
        super.reloadData();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        mAgent = getCloudAgentForIdentifier(getBookcase().getIdentifier());
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // When the owner is removed, the main cloud obtained earlier is kept rather than replaced
        // with null.
        mMainCloud = owner != null ? getMainCloud() : mMainCloud;
    }

    @Override
    public String valueForProperty(String name) {
        // The "bookcase" property is answered with the superclass's "app" value; every other name
        // passes through unchanged.
        if (name.equals("bookcase")) return super.valueForProperty("app");
        return super.valueForProperty(name);
    }
}
