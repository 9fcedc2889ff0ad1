package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIPasteboard;
import net.jalsavo.basekit.UNUserNotificationCenter;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Base controller for a store sub view. It holds the current catalog, category and subcatalog,
 * audio players, popups and bottom sheets, and actions or scripts scheduled to run when a submit
 * completes. It listens to store, cloud, storage, dialog, audio and image-picker callbacks.
 */
public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl, MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, UIImagePickerController.Delegate {
//MARK: Initiator
public StoreViewBaseController(MainViewBaseController mainViewController) {
super(mainViewController);

}

//MARK: Internals
private Size mDetailViewSize;
/**
 * Holds two margin entries, and mMinimizeMarginsValid records whether they are current.
 */
private Side[] mMinimizeMargins = new Side[2];
private boolean mMinimizeMarginsValid;
private boolean mContainerMode;
/**
 * Set while a user-data save to the cloud is in flight. It gates the save callbacks.
 */
private boolean mSubmittingToCloud;
private boolean mSubmittingToURL;
private boolean mFlipsDetailView;

/**
 * The scheduled follow-up action and its params. They run or are cancelled when a submit finishes.
 */
private HashMap<String, Object> mParamsWhenDone;
private String mActionWhenDone;
private String mScriptWhenDone;
/**
 * The scheduled follow-up script, its form and the view that owns it.
 */
private String mFormWhenDone;
private StoreBaseView mScriptOwner;

private PapyrusActionPrompt mActionPrompt;
private PapyrusActionDispatcher mActionDispatcher;
private ContainerObjectView mActionOwner;

private boolean mPresentingGuidePopup;

private StoreCatalog mCatalog;
private StoreCatalogBaseView mCatalogView;
private DisplayUnit mCategory;
private String mSubcatalog;
private boolean mDownloadingCatalog;

private BKAudioPlayer mAudioPlayer;
private BKAudioRecorder mAudioRecorder;
private BKAudioPlayer mBgmPlayer;
private boolean mPlayingBGM;
private HashMap<String, Number> mSoundEffects;

private BKBottomSheetDialog mBottomSheetDialog;
private StoreBottomSheetBaseView mBottomSheetView;
private StorePopupBaseView mPopupView;
private ArrayList<StoreNavigationView> mNavigationStack;

private Timer mDateTimer;
private Timer mExpiryTimer;

/**
 * One-shot callbacks for pending cloud inquiries. They are cleared after their response or failure
 * arrives.
 */
private RunBlock mHandlerForDisplayUnit;
private RunBlock mHandlerForReview;
private PapyrusActionParams mParamsForSubmitting;
private HashMap<String, String> mVariablesForSubView;

/**
 * Re-resolves the current category by identifier in the freshly loaded catalog. If the identifier
 * is gone, both the category and the subcatalog are cleared so that no stale unit from the old
 * catalog stays selected.
 */
private void didUpdateCatalog() {
    if (mCategory != null) {
        String categoryIdentifier = mCategory.getIdentifier();
        DisplayUnit category = getCategoryForIdentifier(categoryIdentifier);
        if (category == null) {
            // 해당 카테고리가 카탈로그에 없음.
            category = null;
            mSubcatalog = null;
        }
        mCategory = category;
    }
    dismissPresentedViews();
    reloadCatalogView();

    // Background music starts only when the new catalog names a URL. Without one, the BGM player
    // is left as it was.
    if (mCatalog.getBgmURL() != null) {
        mBgmPlayer.prepareWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
        mBgmPlayer.play();
    }
    // Runs last, after presented views are dismissed and the catalog view is rebuilt.
    unfreeze();
}

//MARK: Recent Catalog

private void restoreRecentCatalog() {
    // The key is "<subView>:RecentCatalog". When nothing is stored, mCatalog keeps its current
    // value.
    String catalogIdentifier = getUserDefaults().getString(String.format("%s:RecentCatalog", getSubView()), null);
    if (catalogIdentifier != null) {
        mCatalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
    }
}

private void restoreRecentSubcatalog() {
    // Requires mCatalog to be set. The key is "<subView>:<catalog id>:RecentSubcatalog", and a
    // missing entry leaves mSubcatalog unchanged.
    String subcatalogIdentifier = getUserDefaults().getString(String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier()), null);
    if (subcatalogIdentifier != null) {
        mSubcatalog = subcatalogIdentifier;
    }
}

/**
 * Only the first property present is used, in this order: display-unit, collection, showcase,
 * panes, banner. For the last four, "category" narrows the lookup to one subcollection. If none is
 * present, categories is left unchanged.
 */
public void addCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
    String displayUnitIdentifier = params.valueForProperty("display-unit");
    if (displayUnitIdentifier != null) {
        catalog.addCategoriesForIdentifier(categories, displayUnitIdentifier);
        return;
    }
    String collectionName = params.valueForProperty("collection");
    if (collectionName != null) {
        String subcollection = params.valueForProperty("category");
        if (subcollection != null) {
            catalog.addCategoriesInCollectionOfNameForCategory(categories, collectionName, subcollection);
        }
        else {
            catalog.addCategoriesInCollectionOfName(categories, collectionName);
        }
        return;
    }
    String showcaseName = params.valueForProperty("showcase");
    if (showcaseName != null) {
        String subcollection = params.valueForProperty("category");
        if (subcollection != null) {
            catalog.addCategoriesInShowcaseOfNameForCategory(categories, showcaseName, subcollection);
        }
        else {
            catalog.addCategoriesInShowcaseOfName(categories, showcaseName);
        }
        return;
    }
    String panesName = params.valueForProperty("panes");
    if (panesName != null) {
        String subcollection = params.valueForProperty("category");
        if (subcollection != null) {
            catalog.addCategoriesInPanesOfNameForCategory(categories, panesName, subcollection);
        }
        else {
            catalog.addCategoriesInPanesOfName(categories, panesName);
        }
        return;
    }
    String bannerName = params.valueForProperty("banner");
    if (bannerName != null) {
        String subcollection = params.valueForProperty("category");
        if (subcollection != null) {
            catalog.addCategoriesInBannerOfNameForCategory(categories, bannerName, subcollection);
        }
        else {
            catalog.addCategoriesInBannerOfName(categories, bannerName);
        }
        return;
    }
}

/**
 * Merges an optional auxiliary display unit into displayUnit, then always appends the aux dict
 * built from params, even when no auxiliary unit was found.
 */
public void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
    String auxUnitIdentifier = params.valueForProperty("auxiliary");
    DisplayUnit auxUnit = null;
    if (auxUnitIdentifier != null) {
        auxUnit = catalog.getDisplayUnitForIdentifier(auxUnitIdentifier);
    }
    if (auxUnit != null) {
        String prefixForAux = params.valueForProperty("auxiliary-prefix");
        // Dropping "id" keeps the auxiliary unit from overwriting the target unit's identifier.
        HashMap auxData = NSDictionary.getDictionaryByRemovingObjectsForKeys(
            auxUnit.getDataDict(),
            NSArray.getArrayWithObjects(new String[]{"id"})
        );
        // With prefix "aux", key "title" becomes "aux.title". Every value is cast to String, so
        // the auxiliary data must hold only strings. A null or empty prefix leaves the keys as
        // they are.
        if (prefixForAux != null && prefixForAux.length() > 0) {
            // 모든 키 앞에 접두어를 붙임
            HashMap prefixedData = new HashMap<>();
            for (String key : (Set<String>) auxData.keySet()) {
                prefixedData.put(String.format("%s.%s", prefixForAux, key), (String) auxData.get(key));
            }
            auxData = prefixedData;
        }
        displayUnit.appendDataDict(auxData);
    }
    displayUnit.appendDataDict(getAuxiliaryDictWithParams(params));
}

//MARK: Audio Player Delegate

@Override
public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean successfully) {
    // The background player is looped by rewinding to zero, but only after a successful finish and
    // only while the store still wants BGM for this catalog. Every player's finish refreshes the
    // catalog view.
    if (player == mBgmPlayer && successfully && getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
        mBgmPlayer.setCurrentTime(0L);
        mBgmPlayer.play();
    }
    updateCatalogView();
}

@Override
public void audioPlayerDidPausePlaying(BKAudioPlayer player) {

}

@Override
public void audioPlayerDidReadyToPlay(BKAudioPlayer player) {

}

@Override
public void audioPlayerDidStartPlaying(BKAudioPlayer player) {

}

//MARK: Audio Recorder Delegate

@Override
public void audioRecorderDidFailForReason(BKAudioRecorder recorder, String reason, String description) {

}

@Override
public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
    updateCatalogView();
}

@Override
public void audioRecorderDidStartRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
    updateCatalogView();
}

//MARK: Bottom Sheet Delegate

@Override
public void bottomSheetDialogDidCancel(BKBottomSheetDialog dialog) {
    // The dialog is already closing, so its reference is dropped first. The sheet view is told it
    // was cancelled before it is torn down.
    mBottomSheetDialog = null;
    StoreBottomSheetBaseView bottomSheetView = mBottomSheetView;
    if (bottomSheetView != null) {
        bottomSheetView.didCancel();
        dismissBottomSheetView();
    }
}

@Override
public void bottomSheetDialogDidDismiss(BKBottomSheetDialog dialog) {
    // Unlike a cancel, a plain dismiss does not notify the sheet view.
    mBottomSheetDialog = null;
    if (mBottomSheetView != null) {
        dismissBottomSheetView();
    }
}

//MARK: Actions

public void copyTextWithParams(PapyrusActionParams params) {
    // Text defaults to "". Only the "clipboard" target does anything, and any other target is
    // silently ignored.
    String text = params.valueForProperty("text", "");
    String target = params.valueForProperty("target", "clipboard");
    if (target.equals("clipboard")) {
        UIPasteboard.setString(text);
        showMessage(BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
    }
}

/**
 * The action and its params are always cleared together.
 */
public void cancelScheduledActionWhenDone() {
    mActionWhenDone = null;
    mParamsWhenDone = null;
}

/**
 * The script, its form and its owning view form one unit and are cleared together.
 */
public void cancelScheduledScriptWhenDone() {
    mScriptWhenDone = null;
    mFormWhenDone = null;
    mScriptOwner = null;
}

public void cancelLocalNotificationWithParams(PapyrusActionParams params) {
    UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
    String ids = params.valueForProperty("id");
    // The whole "id" value is passed as one identifier. A missing or empty value removes every
    // pending notification.
    if ((ids != null) && (ids.length() > 0)) {
        center.removePendingNotificationRequestsWithIdentifiers(NSArray.getArrayWithObjects(new String[]{ids}));
    }
    else {
        center.removeAllPendingNotificationRequest();
    }
}

//MARK: Dialogs

@Override
public void didClickButtonAtIndex(int index, int tag) {
    // Tag 1001 is the restore-purchases dialog. Tag 9999 is an action prompt whose buttons carry
    // their own action and params.
    if (tag == 1001) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.restorePurchases();
    }
    else if (tag == 9999) {
        PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
        if (button != null) {
            final PapyrusPromptButton finalButton = button;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
            final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
            // The button's action is deferred by a short delay. The post action and post script on
            // the following lines therefore run before it. Everything the block needs is copied
            // into finals, because mActionPrompt is cleared below before the block fires.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    String action = finalButton.getAction();
                    didFireAction(action, dispatcher, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });
            // The post action goes through the controller's dispatcher, while the deferred button
            // action uses the prompt's own dispatcher.
            performPostActionForParams(params, mActionDispatcher);
            performPostScriptForParams(params);
        }
        mActionPrompt = null;
    }
}

//MARK: Cloud User Delegate

@Override
public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> data) {

}

@Override
public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int err) {

}

@Override
public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> data) {

}

@Override
public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int err) {

}

@Override
public void cloudDidRequestToActivate(MainCloud cloud) {

}

@Override
public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int err) {

}

//MARK: Cloud Session Delegate

@Override
public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {

}

@Override
public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int err) {

}

@Override
public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {

}

//MARK: Cloud UserInfo Delegate

@Override
public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo info) {

}

@Override
public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int err) {

}

@Override
public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo info) {

}

@Override
public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo info, int err) {

}

@Override
public void cloudDidInquireProfileImage(MainCloud cloud, UIImage image) {

}

@Override
public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int err) {

}

@Override
public void cloudDidSaveProfileImage(MainCloud cloud, UIImage image) {

}

@Override
public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, UIImage image, int err) {

}

@Override
public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {

}

@Override
public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int err) {

}

//MARK: Cloud Device Delegate

@Override
public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {

}

@Override
public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int err) {

}

@Override
public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String identifier) {

}

@Override
public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int err) {

}

@Override
public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {

}

@Override
public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int err) {

}

@Override
public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {

}

@Override
public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int err) {

}

//MARK: Cloud Purchase Delegate

@Override
public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo info, StoreProduct product, CloudItem item) {

}

@Override
public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int err) {

}

@Override
public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors) {

}

@Override
public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int err) {

}

//MARK: Cloud Recent Location Delegate

@Override
public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long offset, Date date, CloudItem item, String identifier) {

}

@Override
public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String identifier, int err) {

}

@Override
public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long offset, Date date, CloudItem item, String identifier) {

}

@Override
public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String identifier, int err) {

}

//MARK: Cloud Mark Delegate

@Override
public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int errorType) {

}

@Override
public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int err) {

}

@Override
public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int errorType) {

}

@Override
public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int err) {

}

//MARK: Cloud Step Delegate

@Override
public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int errorType) {

}

@Override
public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int err) {

}

@Override
public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int errorType) {

}

@Override
public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int err) {

}

//MARK: Cloud Action Delegate

@Override
public void cloudDidRecordActionForItem(MainCloud mainCloud, String action, CloudItem item) {

}

@Override
public void cloudDidFailToRecordActionForItemWithError(MainCloud mainCloud, String action, CloudItem item, int err) {

}

//MARK: Cloud Review Delegate

@Override
public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    // Same one-shot rule as the display-unit handler: on success it receives the review, and on
    // failure it receives null.
    if (mHandlerForReview != null) {
        unfreeze();
        mHandlerForReview.run(review);
    }
    mHandlerForReview = null;
}

@Override
public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int err) {
    if (mHandlerForReview != null) {
        unfreeze();
        mHandlerForReview.run(null);
    }
    mHandlerForReview = null;
}

@Override
public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    // The readings are reloaded before the scheduled action and script run, so both see the saved
    // review. Both are called with a null result.
    unfreeze();
    reloadReadingsView();
    performActionWhenDoneWithResult(null);
    performScriptWhenDoneWithResult(null);
}

@Override
public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int err) {
    // On failure, the scheduled action and script are dropped rather than run.
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
}

//MARK: Cloud Inquiry Delegate

@Override
public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

}

@Override
public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int err) {

}

//MARK: Cloud Item Delegate

@Override
public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, int errorType) {

}

@Override
public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int err) {

}

@Override
public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, String identifier) {

}

@Override
public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String identifier, int err) {

}

//MARK: Cloud App Delegate

@Override
public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> identifiers) {

}

@Override
public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int err) {

}

@Override
public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> identifiers, String token) {

}

@Override
public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String token, int err) {

}

//MARK: Cloud UserData Delegate

@Override
public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, final String identifier) {
    // The handler is one-shot. It fires at most once, and it is cleared whether or not a handler
    // was waiting.
    if (mHandlerForDisplayUnit != null) {
        // Tags the cloud data with its own id and marks it as carrying its own sbml before it is
        // wrapped as a "showcase" unit from "cloud". identifier is final so that the double-brace
        // anonymous map can capture it.
        userData = NSDictionary.getDictionaryByAddingEntriesFromDictionary(
            userData,
            new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }}
        );
        DisplayUnit unit = new DisplayUnit(identifier, "showcase", "cloud", userData);
        // unfreeze runs before the handler, so the handler can present new UI.
        unfreeze();
        mHandlerForDisplayUnit.run(unit);
    }
    mHandlerForDisplayUnit = null;
}

@Override
public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int err) {
    // unfreeze is paired with a pending handler, so a failure with no handler leaves the freeze
    // state alone.
    if (mHandlerForDisplayUnit != null) {
        unfreeze();
    }
    mHandlerForDisplayUnit = null;
}

@Override
public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    // Only saves started by this controller's submit are answered. The flag is cleared at the end
    // in both outcomes, so a later unrelated save is ignored.
    if (mSubmittingToCloud) {
        showMessage(BKResources.getLocalizedString(R.string.msg_cloud_034, "내용이 등록되었습니다."));
        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(null);
        mSubmittingToCloud = false;
    }
}

@Override
public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int err) {
    if (mSubmittingToCloud) {
        alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), err);
        unfreeze();
        cancelScheduledActionWhenDone();
        cancelScheduledScriptWhenDone();
        mSubmittingToCloud = false;
    }
}

//MARK: Lifecycle

@Override
public void didEnterBackground() {
    // The superclass handles the transition first, then the objects on the current view are
    // suspended.
    super.didEnterBackground();
    suspendObjectsOnCurrentView();
}

@Override
public void didEnterForeground() {
    // The superclass handles the transition first, then the objects on the current view are
    // resumed.
    super.didEnterForeground();
    resumeObjectsOnCurrentView();
}
}
