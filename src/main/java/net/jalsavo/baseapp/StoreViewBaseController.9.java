package net.jalsavo.baseapp;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKNowWorkingInfoCenter;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKWorkItem;
import net.jalsavo.basekit.MPMediaItem;
import net.jalsavo.basekit.MPMediaItemArtwork;
import net.jalsavo.basekit.MPNowPlayingInfoCenter;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreViewBaseController extends SubViewController
        implements StoreViewBaseControllerExportImpl,
                    MainStore.StoreObserver,
                    MainCloud.CloudObserver,
                    MyBooksStorage.Delegate,
                    StoreFileStorage.Delegate,
                    StoreBaseView.Delegate,
                    BKBottomSheetDialog.Delegate,
                    BKAudioPlayer.Delegate,
                    BKAudioRecorder.Delegate,
                    UIImagePickerController.Delegate {

    private StoreCatalog mCatalog;
    private StoreCatalogBaseView mCatalogView;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private boolean mContainerMode;
    private boolean mSubmittingToURL;
    private PapyrusActionParams mParamsForSubmitting;
    private Timer mDateTimer;
    private Timer mExpiryTimer;
    private boolean mPlayingBGM;
    private BKAudioPlayer mAudioPlayer;
    private BKAudioRecorder mAudioRecorder;
    private BKAudioPlayer mBgmPlayer;
    private HashMap<String, String> mVariablesForSubView;
    
    /**
     * Maps a script settings key to the matching user setting. An unrecognized key returns null.
     */
    @Override
    public Object scriptSettingsForKey(BKScriptContext context, String key) {
        if (NSString.isEqualToString(key, "RemoteNotificationEnabled")) {
            return getUserSettings().isRemoteNotificationEnabled();
        }
        else if (NSString.isEqualToString(key, "BiometricEnabled")) {
            return getUserSettings().isBiometricEnabled();
        }
        else if (NSString.isEqualToString(key, "ScreenLockEnabled")) {
            return getUserSettings().isScreenLockEnabled();
        }
        else if (NSString.isEqualToString(key, "MaximumStorageSize")) {
            return getUserSettings().getMaximumStorageSize();
        }
        else if (NSString.isEqualToString(key, "HomeScreenLockerEnabled")) {
            return getUserSettings().isHomeScreenLockerEnabled();
        }
        else if (NSString.isEqualToString(key, "PasscodeEnabled")) {
            return getUserSettings().isPasscodeEnabled();
        }
        return null;
    }
    
    /**
     * Only "network" is answered. It returns "offline" first when unreachable, then "cellular",
     * and otherwise "wifi". Any other name returns null, and a null name throws.
     */
    @Override
    public Object scriptStatusForKey(BKScriptContext context, String statusName) {
        if (statusName.equals("network")) {
            if (!BKNetwork.isNetworkReachable()) {
                return "offline";
            }
            else if (BKNetwork.isCellularNetwork()) {
                return "cellular";
            }
            else {
                return "wifi";
            }
        }
        return null;
    }
    
    @Override
    public void scriptUpdateDataBindingForIdentifier(BKScriptContext scriptContext, String identifier, HashMap<String, Object> templateData, HashMap<String, Object> localizedData) {
        // Both maps go through NSDictionary.safeDictionary before they are passed on.
        getMainViewController().updateBindingDataForIdentifier(identifier, NSDictionary.safeDictionary(templateData), NSDictionary.safeDictionary(localizedData));
    }

    /**
     * Unknown keys return null, and a null key throws because equals is called on it.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext scriptContext, String key) {
        if (key.equals("device-id")) {
            return UIDevice.getCurrentDevice().getUniqueIdentifier();
        }
        else if (key.equals("device-type")) {
            return UIDevice.getCurrentDevice().getType();
        }
        else if (key.equals("device-model")) {
            return UIDevice.getCurrentDevice().getModel();
        }
        else if (key.equals("device-manufacturer")) {
            return UIDevice.getCurrentDevice().getManufacturer();
        }
        else if (key.equals("os-version")) {
            return UIDevice.getCurrentDevice().getSystemVersion();
        }
        return null;
    }
    
    /**
     * Returns null when no store view has the identifier. Otherwise the view is wrapped with the
     * caller's script context.
     */
    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        StoreBaseView view = getStoreViewForIdentifier(identifier);
        if (view != null) {
            return new StoreBaseView.Bridge(scriptContext, view);
        }
        return null;
    }
    
    /**
     * An analytics event is sent only when the "event" property has at least one entry. Category,
     * action, label and value are read from it as given.
     */
    public void sendToAnalyticsWithParams(PapyrusActionParams params) {
        HashMap<String, Object> eventParams = params.paramsForProperty("event");
        if (eventParams.size() > 0) {
            String category = NSDictionary.getStringForKey(eventParams, "category");
            String action = NSDictionary.getStringForKey(eventParams, "action");
            String label = NSDictionary.getStringForKey(eventParams, "label");
            getMainAnalytics().sendEventForCategory(category, action, label, NSDictionary.getNumberForKey(eventParams, "value"));
        }
    }
    
    /**
     * Resets the subcatalog and category, then reloads the view between didDisappear and didAppear
     * so it sees a full disappear/appear cycle.
     */
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        // All three recents are saved after the reset, so a subcatalog or category cleared here is
        // also stored as null.
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
    /**
     * Same sequence as setCatalog(StoreCatalog), but the subcatalog is kept and the category is
     * cleared.
     */
    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        mCatalog = catalog;
        mSubcatalog = subcatalog;
        mCategory = null;
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
    public void setCatalogView(StoreCatalogBaseView catalogView) {
        mCatalogView = catalogView;
    }
    
    /**
     * Keeps the current catalog and clears only the subcatalog. The category is shown within
     * mCatalog.
     */
    public void setCategory(DisplayUnit category) {
        mSubcatalog = null;
        mCategory = category;
        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
    /**
     * Same as setCategory(DisplayUnit), but the given subcatalog is kept with the category.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = category;
        mCatalogView.didDisappear();
        mCatalogView.setCategory(mCategory, mCatalog, subcatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
    /**
     * In container mode the catalog view is told to avoid updating, and it updates again when the
     * mode is turned off.
     */
    public void setContainerMode(boolean containerMode) {
        mContainerMode = containerMode;
        mCatalogView.setAvoidsUpdating(containerMode);
    }
    
    /**
     * The view is reloaded with the new layout before the layout is saved as the recent one.
     */
    public void setLayout(String layout) {
        mCatalogView.setLayout(layout);
        reloadCatalogView();
        saveRecentLayout();
    }
    
    public void setNowPlayingInfoWithParams(PapyrusActionParams params) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        
        String title = params.valueForProperty("title");
        if (title != null) {
            info.put(MPMediaItem.MPMediaItemPropertyTitle, title);
        }
        
        String artist = params.valueForProperty("artist");
        if (artist != null) {
            info.put(MPMediaItem.MPMediaItemPropertyArtist, artist);
        }
            
        String album = params.valueForProperty("album-title");
        if (album != null) {
            info.put(MPMediaItem.MPMediaItemPropertyAlbumTitle, album);
        }
        
        String image = params.valueForProperty("album-image");
        if (image != null) {
            UIImage image_ = mCatalogView.getResourceImageNamed(image);
            MPMediaItemArtwork artwork = new MPMediaItemArtwork(image_);
            info.put(MPMediaItem.MPMediaItemPropertyArtwork, artwork);
        }

        // The default of -1 separates a missing "playback-rate" from an explicit 0, so a rate of 0
        // is still sent.
        float playbackRate = params.floatValueForProperty("playback-rate", -1);
        if (playbackRate >= 0) {
            info.put(MPMediaItem.MPNowPlayingInfoPropertyPlaybackRate, playbackRate);
        }
        
        // Seconds are turned into whole milliseconds, so 12.5 becomes 12500. A missing, zero or
        // negative duration is left out.
        float duration = params.floatValueForProperty("duration", 0);
        if (duration > 0) {
            info.put(MPMediaItem.MPMediaItemPropertyPlaybackDuration, (long) (duration * 1000));
        }

        // Uses the same seconds-to-milliseconds conversion as duration. A current time of exactly
        // 0 is never sent, because 0 is also the default.
        float currentTime = params.floatValueForProperty("current-time", 0);
        if (currentTime > 0) {
            info.put(MPMediaItem.MPNowPlayingInfoPropertyElapsedPlaybackTime, (long) (currentTime * 1000));
        }
        
        // The album title falls back to the app package title only when some other field was set,
        // so an empty map stays empty.
        if (!info.isEmpty()) {
            if (!info.containsKey(MPMediaItem.MPMediaItemPropertyAlbumTitle) && getAppPackage() != null) {
                info.put(MPMediaItem.MPMediaItemPropertyAlbumTitle, getAppPackage().getTitle());
            }
        }
        
        // Runs even when info is empty. An action with none of these properties still passes an
        // empty map to the info center.
        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }
    
    public void setNowWorkingInfoWithParams(PapyrusActionParams params) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        
        String title = params.valueForProperty("title");
        if (title != null) {
            info.put(BKWorkItem.BKWorkItemPropertyTitle, title);
        }
        
        String description = params.valueForProperty("description");
        if (description != null) {
            info.put(BKWorkItem.BKWorkItemPropertyDescription, description);
        }
        
        String owner = params.valueForProperty("owner");
        if (owner != null) {
            info.put(BKWorkItem.BKWorkItemPropertyOwner, owner);
        }
        
        // The owner falls back to the app package title only when some other field was set, in the
        // same way as the album title in setNowPlayingInfoWithParams.
        if (!info.isEmpty()) {
            if (!info.containsKey(BKWorkItem.BKWorkItemPropertyOwner) && getAppPackage() != null) {
                info.put(BKWorkItem.BKWorkItemPropertyOwner, getAppPackage().getTitle());
            }
        }
        
        BKNowWorkingInfoCenter.getDefaultCenter().setNowWorkingInfo(info);
    }

    public void setScrollsToTopOnCurrentView() {
        // Do nothing
    }

    @Override
    public void setSubView(String subView) {
        super.setSubView(subView);
        
        // The catalog, subcatalog and template variables for the subview are set before the recent
        // values are restored and before prepareCatalogView.
        mCatalog = getMainViewController().getCatalogForSubView(subView);
        mSubcatalog = getMainViewController().getSubcatalogForSubView(subView);
        mVariablesForSubView = getTemplateVariablesForSubView(subView);
        
        // didDisappear is called here with no matching didAppear in this method.
        mCatalogView.didDisappear();
        
        restoreRecentCatalog();
        restoreRecentSubcatalog();
        restoreRecentCategory();
        restoreRecentLayout();
        
        prepareCatalogView();
        
        // Background music starts only after the catalog for the new subview is in place, because
        // startPlayingBGM reads mCatalog.
        startPlayingBGM();
        
        trackScreenForStoreView(mCatalogView);
    }
    
    /**
     * Keeps mCatalog and clears the category, then follows the same view cycle and save order as
     * setCatalog.
     */
    public void setSubcatalog(String subcatalog) {
        mSubcatalog = subcatalog;
        mCategory = null;
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog, subcatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
    /**
     * This controller claims key events only while it is not the current subview.
     */
    public boolean shouldBeOwnerForKeyEvent() {
        return !isCurrentSubView();
    }

    public boolean shouldPassToOtherAppForActionWithParams(String actionType, PapyrusActionParams params) {
        String toApp = null;
        // "app" is read only when "routes-to-app" is true, so a target app alone never routes the
        // action.
        boolean routesToApp = params.boolValueForProperty("routes-to-app", false);
        if (routesToApp) {
            toApp = params.valueForProperty("app");
        }
        String fromApp = params.valueForProperty("source-app");
        // An action that carries "source-app" is never passed on. Neither is one aimed at
        // "__CURRENT__" or one with no target app.
        if (toApp != null && !toApp.equals("__CURRENT__") && fromApp == null) {
            // When the current catalog has no app ID, a "__MAIN__" target is kept here.
            if ((mCatalog.getAppID() == null) && toApp.equals("__MAIN__")) {
                return false;
            }
            // Only "script" and "subview" actions go to another app. Every other type stays here.
            if (NSArray.getArrayWithObjects(new String[] { "script", "subview" }).contains(actionType)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean shouldPassToOtherSubViewForActionWithParams(String actionType, PapyrusActionParams params) {
        String toSubView = params.valueForProperty("subview");
        // A missing subview or "__CURRENT__" keeps the action in this subview.
        if (toSubView != null && !toSubView.equals("__CURRENT__")) {
            // "switch-subview" forces the hand-off, even for the action types listed below.
            boolean switchesToSubView = params.boolValueForProperty("switch-subview", false);
            if (switchesToSubView) {
                return true;
            }
            // Without "switch-subview", these action types stay here even when they name another
            // subview. Any other type is passed on.
            if (!NSArray.getArrayWithObjects(new String[] { "subview", "catalog", "subcatalog", "category", "page", "detail", "popup", "bottom-sheet", "work-start", "work-stop", "floating-start", "floating-stop" }).contains(actionType)) {
                return true;
            }
        }
        return false;
    }
    
    public void startDateTimer() {
        // The handler runs on the main looper and skips the tick once mDateTimer is null, so a
        // tick already queued after stopDateTimer does nothing.
        mDateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }
    
    public void startExpiryTimer() {
        // Uses the same null guard as the date timer, so handleExpiryTimer never runs after
        // stopExpiryTimer has cleared the field.
        mExpiryTimer = TimerUtils.createScheduledTimer(30000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }
    
    public void startPlayingBGM() {
        // mPlayingBGM is set only when the store allows music for the current catalog. Otherwise
        // its previous value stays.
        if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.prepareWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mBgmPlayer.play();
            mPlayingBGM = true;
        }
    }
    
    public void stopAudioWithParams(PapyrusActionParams params) {
        boolean stopped = false;
        
        Uri audioURL = getURLForAudioWithParams(params, false);
        // Stops the player only when it is running and either no audio URL was given or the given
        // URL is the one it is playing.
        if ((!mAudioPlayer.isStopped()) && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            stopped = true;
        }
        else {
            // Otherwise the URL is resolved again with the second argument true, and the recorder
            // is the target.
            audioURL = getURLForAudioWithParams(params, true);
            if ((!mAudioRecorder.isFinished()) && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
                mAudioRecorder.stop();
                stopped = true;
            }
        }

        // "message-when-stop" is shown only when something was actually stopped, never for a no-op
        // call.
        if (stopped) {
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        }
    }
    
    /**
     * Expects startDateTimer to have run first, because mDateTimer is dereferenced directly.
     */
    public void stopDateTimer() {
        mDateTimer.cancel();
        // Clearing the field is what turns any pending handler message into a no-op.
        mDateTimer = null;
    }
    
    /**
     * Expects startExpiryTimer to have run first. Clearing the field after cancel makes pending
     * ticks into no-ops.
     */
    public void stopExpiryTimer() {
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    public void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }
    
    /**
     * No response to this store event in this class.
     */
    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
        
    }
    
    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
        
    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
        
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
        
    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {
        
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int err) {
        
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int err) {
        
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int err) {
        
    }
    
    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int err) {
        
    }
    
    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int err) {
        
    }
    
    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int err) {
        
    }
    
    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int err) {
        
    }
    
    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int err) {
        
    }
    
    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int err) {
        
    }
    
    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int err) {
        
    }
    
    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int err) {
        
    }
    
    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int err) {
        
    }
    
    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int err) {
        
    }
    
    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int err) {
        
    }
    
    @Override
    public void storeDidFailToRestorePurchasesWithError(MainStore store, int err) {
        
    }
    
    /**
     * Of the failure callbacks in this class, only this one does anything, and only for a submit
     * started here.
     */
    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int err) {
        // Acts only while a submit started by this controller is pending. Otherwise the failure is
        // ignored.
        if (mSubmittingToURL) {
            // The localized message falls back to the built-in text, and the error code is passed
            // with it.
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), err);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            // The flag and params are cleared last, so a second failure callback for the same
            // submit is ignored.
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }
    
    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int err) {
        
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int err) {
        
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int err) {
        
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int err) {
        
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int err) {
        
    }

}
