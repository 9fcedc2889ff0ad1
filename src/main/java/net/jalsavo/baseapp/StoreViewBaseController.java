/*
 * Runs one store subview: a base catalog view, a stack of pushed catalog and page views above it,
 * a stack of detail views on each of those, and at most one popup and one bottom sheet on top.
 * Actions from store views, scripts, jobs, prompts and deferred follow-ups all go through
 * didFireAction, which routes them in a set order and passes unknown names to the main view
 * controller. Cloud and store callbacks finish work begun here through single pending handlers and
 * flags, then run the action and script scheduled to follow. Most refreshes walk every open view
 * in one shared order and end with the base catalog view. viewWillAppear registers the observers,
 * delegates, timers and music that viewDidDisappear removes or pauses, and the nested Bridge gives
 * scripts access while it is activated.
 */
package net.jalsavo.baseapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKContacts;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJob;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.BKMediaAlbum;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKNowWorkingInfoCenter;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BKWorkItem;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.MPMediaItem;
import net.jalsavo.basekit.MPMediaItemArtwork;
import net.jalsavo.basekit.MPNowPlayingInfoCenter;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIPasteboard;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.UNNotificationContent;
import net.jalsavo.basekit.UNNotificationRequest;
import net.jalsavo.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.basekit.UNUserNotificationCenter;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Acts as delegate or observer for the store, the cloud, book and file storage, its own store
 * views, the bottom-sheet dialog, the audio player and recorder, and the image picker. Many of
 * these callbacks have empty bodies. Those with bodies either refresh the open views or complete
 * work that this controller started, and they check the pending handler or flag that was set when
 * the work began.
 */
public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl, MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, UIImagePickerController.Delegate {
//MARK: Initiator
public StoreViewBaseController(MainViewBaseController mainViewController) {
// Only the parent link is set here. The navigation stack, the audio objects, the sound cache and
// the starting catalog are created in initController, so those fields are null until it has run.
super(mainViewController);

}

//MARK: Internals
private Size mDetailViewSize;
/**
 * Minimize margins cached per orientation, with slot 0 for portrait and slot 1 for landscape.
 * getMinimizeMargin fills both slots from the base catalog view in one pass.
 */
private Side[] mMinimizeMargins = new Side[2];
/**
 * Cleared by didMaximizeView, so the next getMinimizeMargin call recomputes both slots. The
 * mDetailViewSize field above is taken once in viewDidLoad from the base view's detail container
 * and sizes the centered tablet detail frame.
 */
private boolean mMinimizeMarginsValid;
/**
 * Mirrors the base catalog view's avoidsUpdating flag. setContainerMode and viewDidLoad both push
 * this value into the view.
 */
private boolean mContainerMode;
/**
 * True from submitFormDataToCloudWithParams until the cloud save callback arrives. Those callbacks
 * do nothing for saves that this controller did not start.
 */
private boolean mSubmittingToCloud;
/**
 * The same role for store URL submissions. It is paired with mParamsForSubmitting, which the
 * success callback needs in order to file the response under the right section.
 */
private boolean mSubmittingToURL;
/**
 * Set from BaseKit.isTablet() in viewDidLoad. True selects the centered detail that fades in over
 * a dim view; false slides a full-screen detail container in from the right.
 */
private boolean mFlipsDetailView;

/**
 * Action and parameters to fire once an asynchronous step ends. scheduleActionWhenDoneWithParams
 * sets them, and performActionWhenDoneWithResult or cancelScheduledActionWhenDone uses them and
 * then clears them.
 */
private HashMap<String, Object> mParamsWhenDone;
private String mActionWhenDone;
/**
 * Script, optional form and owning view to run after the same kind of step.
 * performScriptWhenDoneWithResult validates the form on the owner before running the script.
 */
private String mScriptWhenDone;
private String mFormWhenDone;
private StoreBaseView mScriptOwner;

/**
 * Prompt whose buttons are shown under dialog tag 9999. It is kept so that didClickButtonAtIndex
 * can map the clicked index back to a button and its action.
 */
private PapyrusActionPrompt mActionPrompt;
/**
 * Dispatcher passed to the most recent didFireAction call. Deferred when-done actions and prompt
 * post-actions are fired through it rather than through their own dispatcher.
 */
private PapyrusActionDispatcher mActionDispatcher;
/**
 * Owner object of the host view that presented the current popup or bottom sheet.
 * rotateToOrientation uses it to find the popup's host view again after relayout.
 */
private ContainerObjectView mActionOwner;

/**
 * True while the popup on screen was opened as a guide popup. dismissPopupView then marks its
 * display unit as snoozed.
 */
private boolean mPresentingGuidePopup;

/**
 * Catalog, optional subcatalog name and selected category shown by the base catalog view. The
 * saveRecent methods store them per subview, and setSubView restores them.
 */
private StoreCatalog mCatalog;
private StoreCatalogBaseView mCatalogView;
private DisplayUnit mCategory;
private String mSubcatalog;
/**
 * Blocks a second catalog download while one started by a subcatalog, category, page, popup,
 * detail or bottom-sheet action is still in flight.
 */
private boolean mDownloadingCatalog;

/**
 * mAudioPlayer and mAudioRecorder serve the play, pause, stop and record actions. mBgmPlayer is a
 * separate player for catalog background music, so a play action does not replace the music.
 */
private BKAudioPlayer mAudioPlayer;
private BKAudioRecorder mAudioRecorder;
private BKAudioPlayer mBgmPlayer;
/**
 * Whether background music counts as on. togglePlayingBGM flips it, and store views read it
 * through isPlayingBGMForStoreView.
 */
private boolean mPlayingBGM;
/**
 * System sound IDs keyed by the MD5 of the sound URL string. getSoundWithURL fills it lazily and
 * disposeAllSounds empties it.
 */
private HashMap<String, Number> mSoundEffects;

/**
 * Dialog that hosts mBottomSheetView. Both are set together in
 * presentBottomSheetViewForDisplayUnit and cleared by the dismiss and dialog-delegate paths.
 */
private BKBottomSheetDialog mBottomSheetDialog;
private StoreBottomSheetBaseView mBottomSheetView;
/**
 * At most one popup is kept. Presenting another fades the previous one out and releases it.
 */
private StorePopupBaseView mPopupView;
/**
 * Catalog and page views pushed above the base catalog view. The base view is not in this list, so
 * an empty stack means the base view is the top navigation view.
 */
private ArrayList<StoreNavigationView> mNavigationStack;

/**
 * Timers started in viewWillAppear and cancelled in viewDidLoad's counterpart, viewDidDisappear. A
 * null value means the timer is not running, which both the start checks and the tick handlers
 * rely on.
 */
private Timer mDateTimer;
private Timer mExpiryTimer;

/**
 * Continuations for queryDisplayUnitForParams, each run at most once. Only one of each can be
 * pending, so a second query overwrites the first before its callback arrives.
 */
private RunBlock mHandlerForDisplayUnit;
private RunBlock mHandlerForReview;
/**
 * Submit params kept until the store URL callback, so the response can be filed under the same
 * section names that the submit used.
 */
private PapyrusActionParams mParamsForSubmitting;
/**
 * Template variables derived from this subview's display unit in the MainApp catalog. They are
 * merged into every store view's template variables.
 */
private HashMap<String, String> mVariablesForSubView;

/**
 * Runs after the store reports that the shown catalog changed. It re-resolves the selected
 * category against the new data, closes every presented view, reloads what remains, restarts music
 * when the catalog names a URL, and lifts the freeze.
 */
private void didUpdateCatalog() {
    if (mCategory != null) {
        String categoryIdentifier = mCategory.getIdentifier();
        // The lookup honours mSubcatalog, so the category must still exist in the subcatalog it
        // was chosen from.
        DisplayUnit category = getCategoryForIdentifier(categoryIdentifier);
        if (category == null) {
            // 해당 카테고리가 카탈로그에 없음.
            category = null;
            // A category that no longer exists also drops the subcatalog, so the base view falls
            // back to the whole catalog.
            mSubcatalog = null;
        }
        mCategory = category;
    }
    // Presented views were built from the old catalog data, so they are closed before the base
    // view reloads.
    dismissPresentedViews();
    reloadCatalogView();

    // Background music starts only when the new catalog names a URL and the store allows music
    // for it. Otherwise, the BGM player is left as it was.
    if (mCatalog.getBgmURL() != null) {
        startPlayingBGM();
    }
    unfreeze();
}

//MARK: Recent Catalog

private void restoreRecentCatalog() {
    // The key is the subview name plus a suffix; for example, subview "home" reads
    // "home:RecentCatalog". Without a stored value the catalog set earlier is kept.
    String catalogIdentifier = getUserDefaults().getString(String.format("%s:RecentCatalog", getSubView()), null);
    if (catalogIdentifier != null) {
        mCatalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
    }
}

private void restoreRecentSubcatalog() {
    // The key embeds the catalog identifier, as in "home:MainApp:RecentSubcatalog", so this must
    // run after restoreRecentCatalog has settled mCatalog.
    String subcatalogIdentifier = getUserDefaults().getString(String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier()), null);
    if (subcatalogIdentifier != null) {
        mSubcatalog = subcatalogIdentifier;
    }
}

/**
 * Adds categories to the first section named in the params, checked in this order: display-unit,
 * collection, showcase, panes, banner. A "category" param narrows collection, showcase, panes and
 * banner to that category. With none of these params nothing changes. hasCategories and
 * removeCategories use the same order, so a categorize toggle tests and removes on the same
 * section it adds to.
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
 * Adds data to a display unit before it is shown. First comes the data of the unit named by
 * "auxiliary" in the same catalog, then the navigation options built from the params by
 * getAuxiliaryDictWithParams.
 */
public void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, PapyrusActionParams params) {
    String auxUnitIdentifier = params.valueForProperty("auxiliary");
    DisplayUnit auxUnit = null;
    if (auxUnitIdentifier != null) {
        auxUnit = catalog.getDisplayUnitForIdentifier(auxUnitIdentifier);
    }
    if (auxUnit != null) {
        String prefixForAux = params.valueForProperty("auxiliary-prefix");
        // The auxiliary unit's own "id" is dropped, so it cannot overwrite the identifier of the
        // unit being shown.
        HashMap auxData = NSDictionary.getDictionaryByRemovingObjectsForKeys(
            auxUnit.getDataDict(),
            NSArray.getArrayWithObjects(new String[]{"id"})
        );
        // With prefix "aux", the key "title" becomes "aux.title"; a null or empty prefix leaves
        // the keys as they are. Each value is cast to String on the way, so the auxiliary unit's
        // remaining values are expected to be strings.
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
    // Runs whether or not an auxiliary unit was found, so navigation options from the params
    // always apply.
    displayUnit.appendDataDict(getAuxiliaryDictWithParams(params));
}

//MARK: Audio Player Delegate

@Override
public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean successfully) {
    // Loops background music. When the BGM player ends normally and the store still allows music
    // for this catalog, it rewinds to 0 and plays again. Any other ending, or any other player,
    // falls through to the refresh, so play controls show the stopped state.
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
    // Recorder start and finish both refresh every view, so record buttons and labels match the
    // recorder state.
    updateCatalogView();
}

@Override
public void audioRecorderDidStartRecordingSuccessfully(BKAudioRecorder recorder, boolean successfully) {
    updateCatalogView();
}

//MARK: Bottom Sheet Delegate

@Override
public void bottomSheetDialogDidCancel(BKBottomSheetDialog dialog) {
    // The dialog reference is cleared first, so dismissBottomSheetView does not dismiss a dialog
    // that is already going away. The sheet is told it was cancelled before it is torn down.
    mBottomSheetDialog = null;
    StoreBottomSheetBaseView bottomSheetView = mBottomSheetView;
    if (bottomSheetView != null) {
        bottomSheetView.didCancel();
        dismissBottomSheetView();
    }
}

@Override
public void bottomSheetDialogDidDismiss(BKBottomSheetDialog dialog) {
    // Dismissal by any route other than cancel only tears down; the sheet gets no didCancel
    // notice.
    mBottomSheetDialog = null;
    if (mBottomSheetView != null) {
        dismissBottomSheetView();
    }
}

//MARK: Actions

public void copyTextWithParams(PapyrusActionParams params) {
    // Text defaults to an empty string and target to "clipboard". Any other target is ignored
    // without feedback.
    String text = params.valueForProperty("text", "");
    String target = params.valueForProperty("target", "clipboard");
    if (target.equals("clipboard")) {
        UIPasteboard.setString(text);
        showMessage(BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
    }
}

/**
 * Drops a pending when-done action, for example after a failed save or a cancelled image picker,
 * so a later unrelated completion cannot fire it.
 */
public void cancelScheduledActionWhenDone() {
    mActionWhenDone = null;
    mParamsWhenDone = null;
}

/**
 * The same for the pending when-done script, including its form and owner view.
 */
public void cancelScheduledScriptWhenDone() {
    mScriptWhenDone = null;
    mFormWhenDone = null;
    mScriptOwner = null;
}

/**
 * Cancels pending local notifications. "id" is passed as one identifier and is not split into a
 * list. An absent or empty id cancels every pending request.
 */
public void cancelLocalNotificationWithParams(PapyrusActionParams params) {
    UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
    String ids = params.valueForProperty("id");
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
    // Tag 1001 is the restore-purchases prompt from promptToRestorePurchases, and tag 9999 is a
    // prompt built by the "prompt" action. Other tags do nothing here.
    if (tag == 1001) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.restorePurchases();
    }
    else if (tag == 9999) {
        // A button index with no matching button gives null, and the click only clears the prompt.
        PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
        if (button != null) {
            final PapyrusPromptButton finalButton = button;
            // The button's own params become a fresh params object, so its action does not see the
            // prompt's params.
            final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
            final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
            // The action runs after 10 ms, once this dialog callback has returned. close-popup and
            // close-bottom-sheet are applied only after the action has run.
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
            // Post-action and post-script start at once. The post-action schedules its own delayed
            // run through the last dispatcher stored by didFireAction, not through the prompt's
            // dispatcher.
            performPostActionForParams(params, mActionDispatcher);
            performPostScriptForParams(params);
        }
        // Cleared after every tag-9999 click, so a stale prompt cannot take a later click.
        mActionPrompt = null;
    }
}

//MARK: Cloud User Delegate

@Override
public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> data) {

}

/**
 * Cloud callbacks with empty bodies are here for the observer interface. Of the cloud callbacks,
 * only the PapyrusReview and user-data ones act, and only for requests this controller made.
 */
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
    // Completes a PapyrusReview query started by queryDisplayUnitForParams. The handler runs once
    // and is then forgotten; with no pending handler the callback only clears the field.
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
        // Failure runs the same handler with null, so the view still opens, without text from the
        // cloud.
        mHandlerForReview.run(null);
    }
    mHandlerForReview = null;
}

@Override
public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    // Completes the save started by the "review" action. Readings views reload to show the new
    // text, then the scheduled when-done action and script run with no result.
    unfreeze();
    reloadReadingsView();
    performActionWhenDoneWithResult(null);
    performScriptWhenDoneWithResult(null);
}

@Override
public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int err) {
    // On failure the PapyrusReview already set on the local book item stays, but the scheduled
    // follow-ups are dropped.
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
    // Completes a cloud query from queryDisplayUnitForParams. The cloud data gets "id" and
    // "has-own-sbml" entries and is wrapped as a showcase unit in section "cloud" before the
    // pending handler runs.
    if (mHandlerForDisplayUnit != null) {
        userData = NSDictionary.getDictionaryByAddingEntriesFromDictionary(
            userData,
            new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }}
        );
        DisplayUnit unit = new DisplayUnit(identifier, "showcase", "cloud", userData);
        unfreeze();
        mHandlerForDisplayUnit.run(unit);
    }
    mHandlerForDisplayUnit = null;
}

@Override
public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int err) {
    // Failure only lifts the freeze. The pending continuation is dropped, so the requested view
    // never opens.
    if (mHandlerForDisplayUnit != null) {
        unfreeze();
    }
    mHandlerForDisplayUnit = null;
}

@Override
public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    // Reacts only to saves started by submitFormDataToCloudWithParams. Success shows a toast,
    // lifts the freeze and runs the scheduled follow-ups before clearing the flag.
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
    // Failure shows the error with its code and discards the follow-ups scheduled by the submit
    // action.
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
    // Objects on the topmost view are suspended while the app is in the background and resumed in
    // didEnterForeground.
    super.didEnterBackground();
    suspendObjectsOnCurrentView();
}

@Override
public void didEnterForeground() {
    super.didEnterForeground();
    resumeObjectsOnCurrentView();
}

    /**
     * Central action router. Checks run in a set order and the first match wins: hand-off to
     * another app, hand-off to another subview, the login, adult and network guards, object, owner
     * and group targets, and finally the action name itself. Names not matched here go to the main
     * view controller with the current catalog.
     */
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Stored before any early return, so deferred when-done and post-actions reuse the
        // dispatcher of the action that scheduled them.
        mActionDispatcher = dispatcher;

        // Forwarded actions are packaged as a display unit holding every param and handed to the
        // app delegate with the target app identifier.
        if (shouldPassToOtherAppForActionWithParams(action, params)) {
            final BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
            final DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            final String appIdentifier = params.valueForProperty("app");
            // Tags the unit with the sending app, or "__MAIN__" when this controller has no app
            // ID. A non-null source-app makes shouldPassToOtherAppForActionWithParams decline to
            // forward again, so the action is not bounced back and forth.
            displayUnit.appendDataDict(new HashMap<String,Object>() {{ put("source-app", (getAppID() != null ? getAppID() : "__MAIN__")); }});
            if (appIdentifier.equals("__MAIN__")) {
                // Actions sent to the main app are marked so that it does not update its catalog
                // when they arrive.
                displayUnit.appendDataDict(new HashMap<String,Object>() {{ put("needs-updating-catalog", "no"); }});
            }
            appDelegate.performActionForDataDictWithAppIdentifier(displayUnit.getDataDict(), appIdentifier);
            return;
        }

        // Actions meant for another subview go to the main view controller as a display unit
        // holding all params.
        if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
            return;
        }

        // Guards: a failing check shows a message or screen and drops the action without queuing
        // it for later.
        if (isLoginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
            promptToLoginWithMessage(
                BKResources.getLocalizedString(R.string.msg_cloud_014,
                                                "로그인 후 이용할 수 있습니다."));
            return;
        }

        if (isAdultOnlyForParams(params) && !getMainStore().isAdultVerified()) {
            getMainViewController().presentAdultView();
            return;
        }

        if (needsNetworkForParams(params) && !BKNetwork.isNetworkReachable()) {
            showMessage(BKResources.getLocalizedString(R.string.msg_network_001,
                        "네트워크 연결이 필요합니다."));
            return;
        }

        // target=object, owner and group send the action to object views instead of the store. A
        // destroyed or absent view is skipped silently.
        if (isObjectTargetedForParams(params)) {
            PapyrusObjectView objectView = getObjectViewForParams(params);
            if (objectView != null && !objectView.isDestroyed()) {
                objectView.performAction(action, params);
            }
            return;
        }

        if (isOwnerTargetedForParams(params)) {
            PapyrusObjectView ownerView = getOwnerViewForParams(params);
            if (ownerView != null && !ownerView.isDestroyed()) {
                ownerView.performAction(action, params);
            }
            return;
        }

        if (isGroupTargetedForParams(params)) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForParams(params);
            // A null list comes back when the named subview has no controller.
            if (objectViews != null) {
                for (PapyrusObjectView objectView : objectViews) {
                    if (!objectView.isDestroyed()) {
                        objectView.performAction(action, params);
                    }
                }
            }
            return;
        }

        // 스토어 화면

        if (action.equals("layout")) {
            setLayout(params.valueForProperty("layout"));
        }
        else if (action.equals("reload")) {
            // target=catalog reloads every store view. Otherwise only the action view reloads.
            // Template variables are rebuilt from the subview display unit whenever the base
            // catalog view is among the views reloaded.
            String target = params.valueForProperty("target");
            if (target != null && target.equals("catalog")) {
                mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                reloadCatalogView();
            }
            else {
                StoreBaseView storeView = getActionViewForParams(params);
                if (storeView == mCatalogView) {
                    mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
                }
                storeView.reloadData();
            }
        }
        else if (action.equals("catalog")) {
            // Switches catalogs. A catalog from another app that is not the current one is opened
            // by the main view controller instead.
            StoreCatalog catalog = getCatalogForParams(params);
            String subcatalog = getSubcatalogForParams(params, catalog);
            String target = params.valueForProperty("target");

            if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
                return;
            }

            // needsToPresentForTarget decides between pushing a new catalog view and changing the
            // base view in place.
            if (needsToPresentForTarget(target, catalog)) {
                if (subcatalog != null) {
                    presentCatalogViewForCatalog(catalog, subcatalog);
                }
                else {
                    presentCatalogViewForCatalog(catalog);
                }
            }
            else {
                // In place, a given subcatalog is applied through setSubcatalog, which keeps
                // mCatalog. Without a subcatalog the base view moves to the target catalog.
                if (subcatalog != null) {
                    setSubcatalog(subcatalog);
                }
                else {
                    setCatalog(catalog);
                }
            }
        }
        else if (action.equals("subcatalog")) {
            // Like "catalog", but a catalog from another app is downloaded first and the same
            // action is fired again from the download handler. While a download is in flight, more
            // such actions are dropped.
            StoreCatalog catalog = getCatalogForParams(params);
            String subcatalog = getSubcatalogForParams(params, catalog);
            String target = params.valueForProperty("target");

            if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                if (!mDownloadingCatalog) {
                    getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            // The re-fired action sees the downloaded catalog. The flag is cleared
                            // only after the re-fired action returns.
                            didFireAction(action, dispatcher, params);
                            mDownloadingCatalog = false;
                        }
                    });
                    mDownloadingCatalog = true;
                }
                return;
            }

            if (needsToPresentForTarget(target, catalog)) {
                presentCatalogViewForCatalog(catalog, subcatalog);
            }
            else {
                setCatalog(catalog, subcatalog);
            }
        }
        else if (action.equals("catalog-back")) {
            // A popup-mode catalog view on top is popped. Otherwise the whole popup view
            // controller is closed.
            if (getTopmostCatalogView().isPopupMode()) {
                dismissCatalogView();
            }
            else {
                dismissPopupViewController();
            }
        }
        else if (action.equals("category")) {
            // Selects a category. It is resolved from the params and falls back to a unit built
            // from the identifier, so the action works even for categories the catalog does not
            // list.
            StoreCatalog catalog = getCatalogForParams(params);
            String subcatalog = getSubcatalogForParams(params, catalog);
            DisplayUnit category = getCategoryForParams(params, catalog);
            String target = params.valueForProperty("target");

            if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                if (!mDownloadingCatalog) {
                    getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            didFireAction(action, dispatcher, params);
                            mDownloadingCatalog = false;
                        }
                    });
                    mDownloadingCatalog = true;
                }
                return;
            }

            if (needsToPresentForTarget(target, catalog)) {
                if (subcatalog != null) {
                    presentCatalogViewForCategory(category, catalog, subcatalog);
                }
                else {
                    presentCatalogViewForCategory(category, catalog);
                }
            }
            else {
                // In place, the base view first moves to the target catalog if needed and then to
                // the category. setCatalog and setCategory each persist and track, so both steps
                // are recorded.
                if (catalog != mCatalog) {
                    setCatalog(catalog);
                }
                if (subcatalog != null) {
                    setCategory(category, subcatalog);
                }
                else {
                    setCategory(category);
                }
            }
        }
        else if (action.equals("category-back")) {
            // Pops only when the top navigation view is a catalog view. With a page on top this
            // action is ignored.
            StoreNavigationView navigationView = (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
            if (navigationView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
            }
        }
        else if (action.equals("page")) {
            // Opens a page. The display unit is resolved first, possibly asynchronously from the
            // cloud or a PapyrusReview, so everything else runs inside the callback.
            final StoreCatalog catalog = getCatalogForParams(params);
            final StoreBaseView hostView = getHostViewForActionDispatcher(dispatcher);
            queryDisplayUnitForParams(params, catalog, new RunBlock() {
                @Override
                public void run(Object result) {
                    DisplayUnit displayUnit = (DisplayUnit)result;
                    String target = params.valueForProperty("target");

                    // The download check runs after resolution. While a download is already in
                    // flight the check is skipped, and the page opens with the catalog as it is.
                    if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                            && !mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object result) {
                                didFireAction(action, dispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        mDownloadingCatalog = true;
                        return;
                    }

                    // When no presentation is needed and a page is already on top, that page is
                    // refilled in place. Otherwise a new page is pushed.
                    if (needsToPresentForTarget(target, catalog)) {
                        presentPageViewForDisplayUnit(displayUnit, catalog, hostView);
                    }
                    else {
                        StoreNavigationView navigationView = getTopmostNavigationView();
                        if (navigationView instanceof StorePageBaseView) {
                            final StorePageBaseView pageView = (StorePageBaseView)navigationView;
                            // The page gets didDisappear and didAppear around the swap, so its
                            // objects suspend and resume as in a real transition.
                            pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                @Override
                                public void run(Object result) {
                                    pageView.didDisappear();
                                    pageView.setDisplayUnit(displayUnit, catalog);
                                    pageView.didAppear();
                                    trackScreenForStoreView(pageView);
                                    updatePointsLabelsOnCurrentView();
                                    setScrollsToTopOnCurrentView();
                                }
                            });
                        }
                        else {
                            presentPageViewForDisplayUnit(displayUnit, catalog, hostView);
                        }
                    }
                }
            });
        }
        else if (action.equals("page-back")) {
            StoreNavigationView navigationView = (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
            if (navigationView instanceof StorePageBaseView) {
                dismissPageView();
            }
        }
        else if (action.equals("popup")) {
            // The same flow as "page" for popups. The in-place case requires the topmost store
            // view to be a popup, so with a bottom sheet on top a new popup is presented instead.
            final StoreCatalog catalog = getCatalogForParams(params);
            final StoreBaseView hostView = getHostViewForActionDispatcher(dispatcher);
            queryDisplayUnitForParams(params, catalog, new RunBlock() {
                @Override
                public void run(Object result) {
                    DisplayUnit displayUnit = (DisplayUnit)result;
                    String target = params.valueForProperty("target");

                    if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                            && !mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object result) {
                                didFireAction(action, dispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        mDownloadingCatalog = true;
                        return;
                    }

                    if (needsToPresentForTarget(target, catalog)) {
                        presentPopupViewForDisplayUnit(displayUnit, catalog, hostView);
                    }
                    else {
                        // getTopmostStoreView checks the bottom sheet before the popup, which
                        // decides whether an open popup can be refilled.
                        StoreBaseView storeView = getTopmostStoreView();
                        if (storeView instanceof StorePopupBaseView) {
                            final StorePopupBaseView popupView = (StorePopupBaseView)storeView;
                            popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                @Override
                                public void run(Object result) {
                                    popupView.didDisappear();
                                    popupView.setDisplayUnit(displayUnit, catalog);
                                    popupView.didAppear();
                                    trackScreenForStoreView(popupView);
                                    updatePointsLabelsOnCurrentView();
                                    setScrollsToTopOnCurrentView();
                                }
                            });
                        }
                        else {
                            presentPopupViewForDisplayUnit(displayUnit, catalog, hostView);
                        }
                    }
                }
            });
        }
        else if (action.equals("popup-close")) {
            if (mPopupView != null) {
                dismissPopupView();
            }
        }
        else if (action.equals("detail")) {
            // Opens a detail. Both branches present a fresh detail when the top navigation view
            // has none open. They differ only when details are already open: presenting pushes
            // another detail, and in place the top detail is refilled.
            final StoreCatalog catalog = getCatalogForParams(params);
            final StoreBaseView hostView = getHostViewForActionDispatcher(dispatcher);
            queryDisplayUnitForParams(params, catalog, new RunBlock() {
                @Override
                public void run(Object result) {
                    DisplayUnit displayUnit = (DisplayUnit)result;
                    String target = params.valueForProperty("target");

                    if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                            && !mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object result) {
                                didFireAction(action, dispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        mDownloadingCatalog = true;
                        return;
                    }

                    StoreBaseView storeView;
                    UIView fromView = null;

                    if (needsToPresentForTarget(target, catalog)) {
                        StoreNavigationView navigationView = getTopmostNavigationView();
                        if (dispatcher != null) {
                            // The store view enclosing the dispatcher's view supplies its default
                            // cover view, which is passed as flipView to
                            // presentDetailViewForDisplayUnit.
                            storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                        }
                        else {
                            storeView = null;
                        }

                        if (storeView != null) {
                            fromView = storeView.getDefaultCoverView();
                        }

                        /**
                         * 화면에 Detail이 열려있지 않은 경우에는 새로운 Detail을 생성
                         */
                        if (navigationView.getDetailStack().size() == 0) {
                            presentDetailViewForDisplayUnit(displayUnit, catalog, hostView, fromView);
                        }
                        /**
                         * 화면에 Detail이 이미 열려있는 경우에는 새로운 Detail을 생성해서 스택에 삽입
                         */
                        else {
                            pushDetailViewForDisplayUnit(displayUnit, catalog, hostView);
                        }
                    }
                    else {
                        StoreNavigationView navigationView = getTopmostNavigationView();
                        if (dispatcher != null) {
                            storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                        }
                        else {
                            storeView = null;
                        }

                        if (storeView != null) {
                            fromView = storeView.getDefaultCoverView();
                        }

                        /**
                         * 화면에 Detail이 열려있지 않은 경우에는 새로운 Detail을 생성
                         */
                        if (navigationView.getDetailStack().size() == 0) {
                            presentDetailViewForDisplayUnit(displayUnit, catalog, hostView, fromView);
                        }
                        /**
                         * 화면에 Detail이 이미 열려있는 경우에는 스택의 최상단 Detail을 재활용
                         */
                        else {
                            // Refills the top detail without tracking the screen or refreshing
                            // points, unlike the page, popup and bottom-sheet refills.
                            final StoreDetailBaseView detailView =(StoreDetailBaseView)NSArray.getLastObject(navigationView.getDetailStack());
                            detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                @Override
                                public void run(Object result) {
                                    detailView.didDisappear();
                                    detailView.setDisplayUnit(displayUnit, catalog);
                                    detailView.didAppear();
                                }
                            });
                        }
                    }
                }
            });
        }
        else if (action.equals("detail-back")) {
            // Pops one detail when several are stacked, dismisses the container when one remains,
            // and ignores the action when none is open.
            StoreNavigationView navigationView = getTopmostNavigationView();
            if (navigationView.getDetailStack().size() > 0) {
                if (navigationView.getDetailStack().size() > 1) {
                    popDetailView();
                }
                else {
                    dismissDetailView();
                }
            }
        }
        else if (action.equals("bottom-sheet")) {
            // The same flow as "popup". The in-place case requires the topmost store view to be
            // the bottom sheet.
            final StoreCatalog catalog = getCatalogForParams(params);
            final StoreBaseView hostView = getHostViewForActionDispatcher(dispatcher);
            queryDisplayUnitForParams(params, catalog, new RunBlock() {
                @Override
                public void run(Object result) {
                    DisplayUnit displayUnit = (DisplayUnit)result;
                    String target = params.valueForProperty("target");

                    if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog
                            && !mDownloadingCatalog) {
                        getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                            @Override
                            public void run(Object result) {
                                didFireAction(action, dispatcher, params);
                                mDownloadingCatalog = false;
                            }
                        });
                        mDownloadingCatalog = true;
                        return;
                    }

                    if (needsToPresentForTarget(target, catalog)) {
                        presentBottomSheetViewForDisplayUnit(displayUnit, catalog, hostView);
                    }
                    else {
                        StoreBaseView storeView = getTopmostStoreView();
                        if (storeView instanceof StoreBottomSheetBaseView) {
                            final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView)storeView;
                            bottomSheetView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                                @Override
                                public void run(Object result) {
                                    bottomSheetView.didDisappear();
                                    bottomSheetView.setDisplayUnit(displayUnit, catalog);
                                    bottomSheetView.didAppear();
                                    trackScreenForStoreView(bottomSheetView);
                                    updatePointsLabelsOnCurrentView();
                                    setScrollsToTopOnCurrentView();
                                }
                            });
                        }
                        else {
                            presentBottomSheetViewForDisplayUnit(displayUnit, catalog, hostView);
                        }
                    }
                }
            });
        }
        else if (action.equals("bottom-sheet-close")) {
            if (mBottomSheetView != null) {
                dismissBottomSheetView();
            }
        }
        else if (action.equals("minimize")) {
            // Minimize and maximize act only when the view state would change.
            if (!isViewMinimized()) {
                minimizeView();
            }
        }
        else if (action.equals("maximize")) {
            if (isViewMinimized()) {
                maximizeView();
            }
        }
        else if (action.equals("submit")) {
            // Submits a validated form to one of three places: the cloud (target=cloud), a URL
            // (url param), or the catalog itself. Cloud and URL saves finish in callbacks, so
            // their follow-ups are only scheduled. A catalog save finishes here, so its follow-ups
            // are scheduled and run at once.
            String identifier = params.valueForProperty("form");
            if (identifier != null) {
                StoreBaseView storeView = getActionViewForParams(params);
                if (storeView.validateFormDataForIdentifier(identifier)) {
                    StoreCatalog catalog = getCatalogForParams(params);
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(identifier);
                    if (formData != null) {
                        String target = params.valueForProperty("target");
                        if (target != null && target.equals("cloud")) {
                            // resignFirstResponder after submitting closes the keyboard of the
                            // form's view.
                            submitFormDataToCloudWithParams(formData, params);
                            storeView.resignFirstResponder();
                            scheduleActionWhenDoneWithParams(params);
                            scheduleScriptWhenDoneWithParams(params);
                        }
                        else {
                            Uri uri = params.URLForProperty("url");
                            if (uri != null) {
                                submitFormDataToURLWithParams(formData, uri, params);
                                storeView.resignFirstResponder();
                                scheduleActionWhenDoneWithParams(params);
                                scheduleScriptWhenDoneWithParams(params);
                            }
                            else {
                                submitFormDataForCatalogWithParams(formData, catalog, params);
                                storeView.resignFirstResponder();
                                scheduleActionWhenDoneWithParams(params);
                                performActionWhenDoneWithResult(null);
                                scheduleScriptWhenDoneWithParams(params);
                                performScriptWhenDoneWithResult(null);
                            }
                        }
                    }
                }
            }
        }
        else if (action.equals("categorize")) {
            StoreCatalog catalog = getCatalogForParams(params);

            ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
            // Edits category membership. With toggle set and the categories already present, they
            // are removed instead and the action ends there. Otherwise a display unit that is not
            // in the catalog is first created from the form, then categories-to-add and
            // categories-to-remove are applied.
            if (categoriesToAdd != null) {
                /**
                 * 카테고리 토글이 설정되어 있고 이미 추가된 카테고리가 포함된 경우에는 카테고리 제거
                 */
                if (params.boolValueForProperty("toggle", false) && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
                    removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                    return;
                }

                // Creating the unit first gives addCategories a unit to attach to when
                // display-unit names one that the catalog does not have yet.
                if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
                    String identifier = params.valueForProperty("form");
                    if (identifier != null) {
                        StoreBaseView storeView = getActionViewForParams(params);
                        HashMap<String,Object> formData = storeView.getFormDataForIdentifier(identifier);
                        if (formData != null) {
                            submitFormDataForCatalogWithParams(formData, catalog, params);
                        }
                    }
                }
                addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
            }

            ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
            if (categoriesToRemove != null) {
                removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
            }

            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
        }
        else if (action.equals("remove")) {
            StoreCatalog catalog = getCatalogForParams(params);
            // With any section param the named units are removed here. Without one the main view
            // controller handles the removal.
            if (params.hasValueForProperties(NSArray.getArrayWithObjects(new String[]{"collection", "showcase", "panes", "banner"}))) {
                removeDisplayUnitsForCatalogWithParams(catalog, params);
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
            else {
                getMainViewController().performActionWithParams(action, params, catalog, this);
            }
        }
        else if (action.equals("review")) {
            // Saves a PapyrusReview for a book item. It is set on the local item before the cloud
            // answers. With a matching cloud item the save is sent and the follow-ups wait for
            // cloudDidSaveReviewForItem; otherwise they run at once.
            String identifier = params.valueForProperty("form");
            if (identifier != null) {
                StoreBaseView storeView = getHostViewForActionDispatcher(dispatcher);
                if (storeView.validateFormDataForIdentifier(identifier)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(identifier);
                    String itemIdentifier = params.valueForProperty("item");
                    if (formData != null && itemIdentifier != null) {
                        // The item is looked up and used directly, so it must exist in book
                        // storage.
                        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(itemIdentifier);
                        PapyrusReview appReview = getReviewFromFormData(formData);
                        booksItem.setReview(appReview); // optimistic

                        storeView.resignFirstResponder();

                        CloudItem cloudItem = getMainCloud().getItemForIdentifier(itemIdentifier);
                        if (cloudItem != null) {
                            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
                            getMainCloud().saveReviewForItem(appReview, cloudItem);
                            scheduleActionWhenDoneWithParams(params);
                            scheduleScriptWhenDoneWithParams(params);
                        }
                        else {
                            reloadReadingsView();
                            scheduleActionWhenDoneWithParams(params);
                            performActionWhenDoneWithResult(null);
                            scheduleScriptWhenDoneWithParams(params);
                            performScriptWhenDoneWithResult(null);
                        }
                    }
                }
            }
        }
        else if (action.equals("snooze")) {
            // Only target=autorun is handled. It snoozes the autorun of the current catalog, not
            // of any catalog named in the params.
            String target = params.valueForProperty("target");
            if (target != null && target.equals("autorun")) {
                getMainStore().snoozeAutorunForCatalog(mCatalog);
            }
        }
        else if (action.equals("play")) {
            // Media actions default to audio. Views refresh after each one, so play and record
            // controls show the new state.
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                playAudioWithParams(params);
                updateCatalogView();
            }
            else if (media.equals("video")) {
                playVideoWithParams(params);
                updateCatalogView();
            }
        }
        else if (action.equals("record")) {
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                recordAudioWithParams(params);
                updateCatalogView();
            }
            else if (media.equals("video")) {
                recordVideoWithParams(params);
                updateCatalogView();
            }
        }
        else if (action.equals("pause")) {
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                pauseAudioWithParams(params);
                updateCatalogView();
            }
            else if (media.equals("video")) {
                pauseVideoWithParams(params);
                updateCatalogView();
            }
        }
        else if (action.equals("stop")) {
            String media = params.valueForProperty("media", "audio");
            if (media.equals("audio")) {
                stopAudioWithParams(params);
                updateCatalogView();
            }
            else if (media.equals("video")) {
                stopVideoWithParams(params);
                updateCatalogView();
            }
        }
        else if (action.equals("now-playing-info")) {
            setNowPlayingInfoWithParams(params);
        }
        else if (action.equals("now-working-info")) {
            setNowWorkingInfoWithParams(params);
        }
        else if (action.equals("pick")) {
            // Image and video picks open the same picker. The scheduled follow-ups receive the
            // picked image in their result.
            String media = params.valueForProperty("media", "image");
            if (media.equals("image")) {
                presentImagePickerWithParams(params);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else if (media.equals("video")) {
                presentImagePickerWithParams(params);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (action.equals("save")) {
            // Saving finishes before returning, so the follow-ups run straight after it.
            String media = params.valueForProperty("media", "image");
            if (media.equals("image")) {
                saveImageWithParams(params);
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        }
        else if (action.equals("copy")) {
            String media = params.valueForProperty("media", "text");
            if (media.equals("text")) {
                copyTextWithParams(params);
            }
        }
        else if (action.equals("share")) {
            // A url param wins over text. With neither, nothing is shared.
            Uri shareURL = params.URLForProperty("url");
            if (shareURL != null) {
                shareURL(shareURL);
            }
            else {
                String shareText = params.valueForProperty("text");
                if (shareText != null) {
                    shareText(shareText);
                }
            }
        }
        else if (action.equals("bgm")) {
            togglePlayingBGM();
        }
        else if (action.equals("toggle")) {
            // "object" names one control; otherwise "group" names several. Only
            // PapyrusInputControl views can toggle, and others are skipped.
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                if (objectView instanceof PapyrusInputControl) {
                    ((PapyrusInputControl)objectView).toggleState();
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group", null);
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            ((PapyrusInputControl)objectView).toggleState();
                        }
                    }
                }
            }
        }
        else if (action.equals("clear")) {
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                if (objectView instanceof PapyrusInputControl) {
                    ((PapyrusInputControl)objectView).clear();
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group", null);
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            ((PapyrusInputControl)objectView).clear();
                        }
                    }
                }
            }
        }
        else if (action.equals("property")) {
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                // Properties are applied to the first view that matches the identifier in the
                // topmost store view.
                HashMap<String,Object> properties = params.paramsForProperty("properties");
                if (objectView != null) {
                    objectView.setProperties(properties);
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group", null);
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    HashMap<String,Object> properties = params.paramsForProperty("properties");
                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setProperties(properties);
                    }
                }
            }
        }
        else if (action.equals("show")) {
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                if (objectView != null) {
                    // With toggle, a visible object is hidden and a hidden one shown. Without
                    // toggle the object is always shown.
                    if (params.boolValueForProperty("toggle", false) && !objectView.isHidden()) {
                        objectView.setHidden(true);
                    }
                    else {
                        objectView.setHidden(false);
                    }
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group", null);
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (params.boolValueForProperty("toggle", false) && !objectView.isHidden()) {
                            objectView.setHidden(true);
                        }
                        else {
                            objectView.setHidden(false);
                        }
                    }
                }
                else {
                    // With neither object nor group, the controller's whole view is shown. "hide"
                    // does the opposite.
                    UIView.setHidden(getView(), false);
                }
            }
        }
        else if (action.equals("hide")) {
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                if (objectView != null) {
                    objectView.setHidden(true);
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group", null);
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.setHidden(true);
                    }
                }
                else {
                    UIView.setHidden(getView(), true);
                }
            }
        }
        else if (action.equals("reset")) {
            // reset restores each view's state params. With neither object nor group it does
            // nothing.
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                if (objectView != null) {
                    objectView.resetStateParams();
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group");
                if (groupIdentifier != null) {
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        objectView.resetStateParams();
                    }
                }
            }
        }
        else if (action.equals("answer")) {
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                // Reveals answers. For a group the result is wrong if any control is wrong,
                // because wrongAnswer is OR-ed; for example, three controls with one wrong show
                // message-when-wrong. Views that are not controls count as right.
                boolean wrongAnswer = false;
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;
                    wrongAnswer = control.isWrongAnswer();
                    control.setAnswerVisible(true);
                }
                if (!wrongAnswer) {
                    String messageWhenRight = params.valueForProperty("message-when-right");
                    if (messageWhenRight != null) {
                        alertMessage(messageWhenRight);
                    }
                }
                else {
                    String messageWhenWrong = params.valueForProperty("message-when-wrong");
                    if (messageWhenWrong != null) {
                        alertMessage(messageWhenWrong);
                    }
                }
            }
            else {
                String groupIdentifier = params.valueForProperty("group");
                if (groupIdentifier != null) {
                    boolean wrongAnswer = false;
                    ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(groupIdentifier);
                    for (PapyrusObjectView objectView : objectViews) {
                        if (objectView instanceof PapyrusInputControl) {
                            PapyrusInputControl control = (PapyrusInputControl)objectView;
                            wrongAnswer |= control.isWrongAnswer();
                            control.setAnswerVisible(true);
                        }
                    }
                    if (!wrongAnswer) {
                        String messageWhenRight = params.valueForProperty("message-when-right");
                        if (messageWhenRight != null) {
                            alertMessage(messageWhenRight);
                        }
                    }
                    else {
                        String messageWhenWrong = params.valueForProperty("message-when-wrong");
                        if (messageWhenWrong != null) {
                            alertMessage(messageWhenWrong);
                        }
                    }
                }
            }
        }
        else if (action.equals("script")) {
            // Runs a script on the owner chosen by getScriptOwnerForParams. With a form, a
            // validation failure cancels the run. Valid form fields are merged over the action
            // params, so a field with the same name as a param wins.
            String script = params.valueForProperty("script");
            if (script != null) {
                StoreBaseView scriptView = getScriptOwnerForParams(params);
                HashMap<String,Object> scriptParams;
                String identifier = params.valueForProperty("form");
                if (identifier != null) {
                    if (!scriptView.validateFormDataForIdentifier(identifier)) {
                        /* 폼 데이터가 유효하지 않음! */
                        return;
                    }
                    scriptParams = params.getAllValues();
                    HashMap<String,Object> formData = scriptView.getFormDataForIdentifier(identifier);
                    if (formData != null) {
                        scriptParams.putAll(formData);
                    }
                }
                else {
                    scriptParams = params.getAllValues();
                }
                scriptView.performScript(script, scriptParams, true);
            }
        }

        // 시스템

        else if (action.equals("notify")) {
            requestLocalNotificationWithParams(params);
        }
        else if (action.equals("notify-cancel")) {
            cancelLocalNotificationWithParams(params);
        }

        // 메시지

        else if (action.equals("prompt")) {
            // Builds a prompt and shows it under tag 9999. The prompt is kept so that
            // didClickButtonAtIndex can resolve the clicked button. The cancel button is localized
            // and appears only if the prompt asks for one.
            PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, dispatcher);

            ArrayList<String> buttonTitles = prompt.getButtonLabels();

            promptMessageWithNumber(9999,
                    prompt.getTitle(),
                    prompt.getMessage(),
                    prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
                    buttonTitles);

            mActionPrompt = prompt;
        }
        else if (action.equals("alert")) {
            String message = params.valueForProperty("message");
            if (message != null) {
                // A non-zero error param shows the message together with that error code.
                int error = params.intValueForProperty("error", 0);
                if (error != 0) {
                    alertMessageWithError(message, error);
                }
                else {
                    alertMessage(message);
                }
            }
        }
        else if (action.equals("toast")) {
            String message = params.valueForProperty("message");
            if (message != null) {
                showMessage(message);
            }
        }

        // 기타

        else if (action.equals("freeze")) {
            freezeWithMessage(params.valueForProperty("message"));
        }
        else if (action.equals("unfreeze")) {
            unfreeze();
        }
        else if (action.equals("hide-keyboard")) {
            PapyrusInputControl.resignResponderControl();
        }
        else if (action.equals("analytics")) {
            sendToAnalyticsWithParams(params);
        }

        // 스페셜

        else {
            // Unknown names go to the main view controller with mCatalog, not with any catalog
            // named in the params.
            getMainViewController().performActionWithParams(action, params, mCatalog, this);
        }
    }

    /**
     * Tears down the bottom sheet and its dialog and restores the view beneath. mBottomSheetView
     * must be set, and the callers check it before calling.
     */
    public void dismissBottomSheetView()
    {
        if (mBottomSheetDialog != null) {
            // Removing the delegate first keeps dismiss from calling bottomSheetDialogDidDismiss
            // and re-entering this method.
            mBottomSheetDialog.setDelegate(null);
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog.removeFromSuperview();
            mBottomSheetDialog = null;
        }

        mBottomSheetView.didDisappear();
        mBottomSheetView.removeFromSuperview();
        mBottomSheetView.release();
        mBottomSheetView = null;
        // The owner link only serves the presented popup or sheet, so it is cleared together with
        // the sheet.
        mActionOwner = null;

        // With the sheet gone, the topmost view is the one beneath. It is resumed, and its points,
        // status bar, idle timer, capture and audio settings are reapplied from its display unit.
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        // Releases the key-event ownership taken when a non-current subview presented the sheet.
        getMainViewController().removeOwnerForKeyEvent(this);
    }

    /**
     * Pops a catalog view pushed by presentCatalogViewForCatalog or presentCatalogViewForCategory;
     * the stack top must be a catalog view. It slides right over 300 ms and is released when the
     * animation completes.
     */
    public void dismissCatalogView()
    {
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) NSArray.getLastObject(mNavigationStack);

        // slide the catalog view out to the right
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                catalogView.setFrame(new Rect(width, 0, width, height));
            }
        }, new RunBlock() {
            @Override
            public void run(Object finished) {
                catalogView.didDisappear();
                catalogView.removeFromSuperview();
                catalogView.release();
            }
        });

        // Popped before the animation ends, so the refresh calls below already see the view
        // beneath as topmost.
        NSArray.removeLastObject(mNavigationStack);

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    public void dismissDetailView()
    {
        final StoreNavigationView navigationView = getTopmostNavigationView();
        // A copy is taken because the live stack is cleared below, before the slide-out completion
        // block runs.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<>(navigationView.getDetailStack());

        // The tablet style fades the centered container and darkens nothing further; the phone
        // style slides the full-screen container out to the right.
        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    navigationView.getDetailContainer().setAlpha(0);
                    navigationView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                }
            }, new RunBlock() {
                @Override
                public void run(Object finished) {
                    navigationView.getDetailContainer().releaseChildren();
                    navigationView.getDetailContainer().removeAllViews();
                    navigationView.getDetailContainer().removeFromSuperview();
                    navigationView.getDimView().removeFromSuperview();
                }
            });
        }
        else {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    AppHelpers.setViewFrame(navigationView.getDetailContainer().getBounds().width, 0, navigationView.getDetailContainer().getBounds().width, navigationView.getDetailContainer().getBounds().height, navigationView.getDetailContainer());
                }
            }, new RunBlock() {
                @Override
                public void run(Object finished) {
                    for (StoreDetailBaseView view : detailStack)
                        view.didDisappear();

                    navigationView.getDetailContainer().releaseChildren();
                    navigationView.getDetailContainer().removeAllViews();
                    navigationView.getDetailContainer().removeFromSuperview();
                }
            });
        }

        // Cleared at once, so getTopmostContentView returns the navigation view itself while the
        // animation is still running.
        navigationView.getDetailStack().clear();

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();
    }

    /**
     * The same pattern as dismissCatalogView, for a page on top of the stack.
     */
    public void dismissPageView()
    {
        final StorePageBaseView pageView = (StorePageBaseView) NSArray.getLastObject(mNavigationStack);

        // slide the page view out to the right
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                pageView.setFrame(new Rect(width, 0, width, height));
            }
        }, new RunBlock() {
            @Override
            public void run(Object finished) {
                pageView.didDisappear();
                pageView.removeFromSuperview();
                pageView.release();
            }
        });

        NSArray.removeLastObject(mNavigationStack);

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    /**
     * Fades the popup out over 300 ms and releases it afterwards. The fields are cleared at once,
     * so the popup no longer counts as topmost.
     */
    public void dismissPopupView()
    {
        final StorePopupBaseView popupView = mPopupView;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(0);
            }
        }, new RunBlock() {
            @Override
            public void run(Object finished) {
                popupView.didDisappear();
                popupView.removeFromSuperview();
                popupView.release();
            }
        });

        // a dismissed guide popup is snoozed
        if (mPresentingGuidePopup) {
            // Writing snooze=yes back into the showcase makes
            // storeViewDidRequestToPresentGuidePopupViewForIdentifier skip this guide the next
            // time it is requested.
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            HashMap<String, Object> snoozeDict = new HashMap<>();
            snoozeDict.put("snooze", "yes");
            displayUnit.appendDataDict(snoozeDict);

            popupView.getCatalog().setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        }

        mPresentingGuidePopup = false;
        mPopupView = null;
        mActionOwner = null;

        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        getMainViewController().removeOwnerForKeyEvent(this);
    }

    /**
     * Closes everything above the base catalog view without animation: pushed catalog and page
     * views with their details, the base view's details, the bottom sheet and the popup. It then
     * restores the base view as the current view.
     */
    @Override
    public void dismissPresentedViews()
    {
        for (StoreNavigationView naviView : mNavigationStack) {
            for (StoreDetailBaseView detailView : naviView.getDetailStack()) {
                detailView.didDisappear();
                detailView.removeFromSuperview();
                detailView.release();
            }

            if (naviView.getDimView() != null)
                naviView.getDimView().removeFromSuperview();

            // Pushed navigation views are removed from the hierarchy, and the stack is emptied
            // after these loops.
            naviView.removeFromSuperview();
        }

        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }

        // A popup whose unit is marked snooze is left open; any other popup is dismissed.
        if (mPopupView != null && !NSDictionary.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze"))
            dismissPopupView();

        if (mBottomSheetView != null)
            dismissBottomSheetView();

        // Emptied only after the loops that walk it, because dismissPopupView and
        // dismissBottomSheetView above still read topmost state.
        mNavigationStack.clear();

        if (mCatalogView.getDimView() != null)
            mCatalogView.getDimView().removeFromSuperview();

        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();

        // move the view back into place if it was shifted to the left
        if (UIView.getFrame(getView()).x < 0) {
            float y = UIView.getFrame(getView()).y;
            float width = UIView.getBounds(getView()).width;
            float height = UIView.getBounds(getView()).height;
            // A negative x means the view was shifted left. It is moved back to x = 0 with its y
            // and size kept.
            UIView.setFrame(getView(), new Rect(0, y, width, height));
        }

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        // After the base cleanup, every open store view drops its caches, in the same order used
        // for reload and update.
        super.didReceiveMemoryWarning();

        // discard caches
        for (StoreNavigationView naviView : mNavigationStack) {
            for (StoreBaseView detailView : naviView.getDetailStack())
                detailView.discardCaches();

            naviView.discardCaches();
        }

        for (StoreBaseView detailView : mCatalogView.getDetailStack())
            detailView.discardCaches();

        if (mPopupView != null)
            mPopupView.discardCaches();

        if (mBottomSheetView != null)
            mBottomSheetView.discardCaches();

        mCatalogView.discardCaches();
    }

    @Override
    public void didMaximizeView()
    {
        super.didMaximizeView();

        reloadCatalogView();

        // Margins are cached per orientation. Clearing the flag makes getMinimizeMargin recompute
        // them at the next minimize.
        mMinimizeMarginsValid = false;
    }

    @Override
    public void didMinimizeView()
    {
        super.didMinimizeView();

        reloadCatalogView();
    }

    @Override
    public void disappearSubviews()
    {
        for (StoreNavigationView naviView : mNavigationStack) {
            for (StoreBaseView detailView : naviView.getDetailStack())
                detailView.didDisappear();

            naviView.didDisappear();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack())
            detailView.didDisappear();

        if (mPopupView != null)
            mPopupView.didDisappear();

        if (mBottomSheetView != null)
            mBottomSheetView.didDisappear();

        mCatalogView.didDisappear();
    }

    public void disposeAllSounds()
    {
        // Releases every cached system sound ID and empties the cache, so getSoundWithURL creates
        // fresh IDs afterwards.
        for (Number num : mSoundEffects.values()) {
            int soundId = num.intValue();

            BKSystemSound.getSharedInstance().disposeSound(soundId);
        }

        mSoundEffects.clear();
    }

    public StoreBaseView getActionViewForParams(PapyrusActionParams params)
    {
        StoreBaseView v = null;

        // routes-to-topmost defaults to true, which picks the bottom sheet, the popup or the top
        // content view. False picks the base catalog view.
        if (params.boolValueForProperty("routes-to-topmost", true))
            v = getTopmostStoreView();
        else
            v = mCatalogView;

        return v;
    }

    @Override
    public String getAppIDForStoreView(StoreBaseView view)
    {
        return getAppID();
    }

    @Override
    public AppSettings getAppSettingsForStoreView(StoreBaseView view)
    {
        return getAppSettings();
    }

    @Override
    public String getAppVersionForStoreView(StoreBaseView view)
    {
        return getAppVersion();
    }

    @Override
    public ArticleStore getArticleStoreForStoreView(StoreBaseView view)
    {
        return getArticleStore();
    }

    /**
     * Builds "review.*" entries for a display unit. id and item both get the identifier. text and
     * updated-at are added only when a PapyrusReview exists, with the date formatted by
     * getStringFromDate.
     */
    public HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review)
    {
        HashMap<String, Object> auxDict = new HashMap<>();

        auxDict.put("review.id", identifier);
        auxDict.put("review.item", identifier);

        if (review != null) {
            auxDict.put("review.text", review.getText());
            auxDict.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }

        return auxDict;
    }

    /**
     * Navigation options from action params. navibar-title falls back to title, subview is copied,
     * and each boolean flag becomes "yes" only when true, so false leaves the key out.
     */
    public HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params)
    {
        HashMap<String, Object> auxDict = new HashMap<>();

        String title = params.valueForProperty("navibar-title", null);
        if (title == null)
            title = params.valueForProperty("title", null);
        if (title != null)
            auxDict.put("navibar-title", title);

        String subviewId = params.valueForProperty("subview");
        if (subviewId != null)
            auxDict.put("subview", subviewId);

        if (params.boolValueForProperty("has-own-navibar", false))
            auxDict.put("has-own-navibar", "yes");
        if (params.boolValueForProperty("hides-navibar", false))
            auxDict.put("hides-navibar", "yes");
        if (params.boolValueForProperty("has-own-title", false))
            auxDict.put("has-own-title", "yes");
        if (params.boolValueForProperty("rounded-corner", false))
            auxDict.put("rounded-corner", "yes");

        return auxDict;
    }

    /**
     * root-path defaults to "catalog". A non-empty dir-path is passed as the filename part of
     * getPathForRootPath, so it names a subdirectory.
     */
    public String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params)
    {
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = null;

        String dirPath = params.valueForProperty("dir-path");
        if (dirPath != null && dirPath.length()>0)
            basePath = getPathForRootPath(rootPath, dirPath, catalog);
        else
            basePath = getPathForRootPath(rootPath, null, catalog);

        return basePath;
    }

    @Override
    public BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView view)
    {
        return getBookcaseStorage();
    }

    @Override
    public MyBooksStorage getBooksStorageForStoreView(StoreBaseView view)
    {
        return getBooksStorage();
    }

    /**
     * Only "front" selects the front camera. Any other value, including none, gives the rear one.
     */
    public UIImagePickerController.CameraDevice getCameraDeviceForImageWithParams(PapyrusActionParams params)
    {
        String device = params.valueForProperty("camera-device", "rear");

        if (device.equals("rear"))
            return UIImagePickerController.CameraDevice.Rear;
        else if (device.equals("front"))
            return UIImagePickerController.CameraDevice.Front;
        else
            return UIImagePickerController.CameraDevice.Rear; // default value
    }

    public StoreCatalog getCatalog()
    {
        return mCatalog;
    }

    /**
     * Resolves the "catalog" param to a catalog. A name without an app ID is made absolute with
     * the current catalog's app ID through PapyrusCatalog.getIdentifierForAppID. Without the
     * param, the topmost store view's catalog is used, which can differ from mCatalog.
     */
    public StoreCatalog getCatalogForParams(PapyrusActionParams params)
    {
        String identifier = params.valueForProperty("catalog");
        if (identifier != null) {

            String appID = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);

            // relative identifier to absolute identifier
            if (mCatalog.getAppID() != null && appID == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mCatalog.getAppID(), name);

            return getMainStore().getCatalogForIdentifier(identifier);
        }
        else
            return getCurrentCatalog();
    }

    public StoreCatalogBaseView getCatalogView()
    {
        return mCatalogView;
    }

    public DisplayUnit getCategory()
    {
        return mCategory;
    }

    /**
     * Inside a subcatalog the category is looked up there; otherwise it is looked up in the whole
     * catalog.
     */
    public DisplayUnit getCategoryForIdentifier(String identifier)
    {
        if (mSubcatalog != null)
            return mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog);
        else
            return mCatalog.getCategoryForIdentifier(identifier);
    }

    /**
     * Resolves the "category" param by trying the catalog, then the subcatalog named in the
     * params, and finally a new unit built from the identifier, with type "category" and owner set
     * to the subcatalog or the catalog identifier. It returns null only when no category param is
     * given.
     */
    public DisplayUnit getCategoryForParams(PapyrusActionParams params, StoreCatalog catalog)
    {
        String identifier = params.valueForProperty("category");
        if (identifier != null) {

            DisplayUnit category = catalog.getCategoryForIdentifier(identifier);

            if (category == null) {
                String subcat = params.valueForProperty("subcatalog");
                if (subcat != null)
                    category = catalog.getCategoryForIdentifierInSubcatalog(identifier, subcat);

                if (category == null) {
                    // The built unit carries id and has-own-sbml, plus download fields when the
                    // params mark the data downloadable.
                    HashMap<String, Object> dataDict = getDataDictForIdentifier(identifier, params);
                    if (subcat == null)
                        subcat = catalog.getIdentifier();

                    // dummy category
                    category = new DisplayUnit(identifier, "category", subcat, dataDict);
                }
            }

            return category;
        }

        return null;
    }

    /**
     * Class hooks used with BaseKit.loadFromXmlForClass. A subclass can override them to load its
     * own view classes.
     */
    public Class getClassForBottomSheetView()
    {
        return StoreBottomSheetBaseView.class;
    }

    public Class getClassForCatalogView()
    {
        return StoreCatalogBaseView.class;
    }

    public Class getClassForDetailView()
    {
        return StoreDetailBaseView.class;
    }

    public Class getClassForPageView()
    {
        return StorePageBaseView.class;
    }

    public Class getClassForPopupView()
    {
        return StorePopupBaseView.class;
    }

    /**
     * A view with no parent but an owner is a detached view hosted inside an object. Its catalog
     * view is found by walking up from the owner instead.
     */
    @Override
    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView view)
    {
        StoreCatalogBaseView catalogView = null;

        if (view.getParent()==null && view.getOwner()!=null) {
            // owner view to root view
            catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view.getOwner());
        }
        else {
            if (view==mCatalogView)
                catalogView = mCatalogView;
            else
                catalogView = StoreCatalogBaseView.getCatalogViewForDescendant(view);
        }
        return catalogView;
    }

    /**
     * Views attached under a root other than this one belong to no subview, except the base
     * catalog view. Views under this root and detached views report this controller's subview.
     */
    @Override
    public String getContainingSubViewForStoreView(StoreBaseView view)
    {
        if (view.getParent()!=null && !UIView.isDescendantOfView(view, getRootView())) {
            if (view==mCatalogView)
                return getSubView();

            return null;
        }

        // general case
        return getSubView();
    }

    /**
     * The catalog of the topmost store view, which can be a pushed or presented view that shows
     * another catalog.
     */
    public StoreCatalog getCurrentCatalog()
    {
        return getTopmostStoreView().getCatalog();
    }

    /**
     * Wraps form data for storage in a display unit. The "auxiliary" param goes in first and the
     * form fields after it, so a form field named auxiliary replaces the param.
     */
    public HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> data, PapyrusActionParams params)
    {
        HashMap<String, Object> formData = new HashMap<>();

        // property [auxiliary]
        String auxiliary = params.valueForProperty("auxiliary");
        if (auxiliary != null)
            formData.put("auxiliary", auxiliary);

        // property [data]
        formData.putAll(data);

        return formData;
    }

    /**
     * Minimal data for a unit known only by its identifier. data-url is copied only when
     * data-downloadable is true, and data-downloadable=yes is then added even without a URL.
     */
    public HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params)
    {
        HashMap<String, Object> dataDict = new HashMap<>();

        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");

        if (params.boolValueForProperty("data-downloadable", false)) {
            String itemUrl = params.valueForProperty("data-url");
            if (itemUrl != null)
                dataDict.put("data-url", itemUrl);

            dataDict.put("data-downloadable", "yes");
        }

        return dataDict;
    }

    /**
     * The catalog with identifier "MainApp" is the starting catalog. Subclasses can override this
     * and getDefaultSubcatalog.
     */
    public StoreCatalog getDefaultCatalog()
    {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    public String getDefaultSubcatalog()
    {
        return null;
    }

    /**
     * Centers the stored detail size in the root view. For a 1024x768 root and a 540x620 detail
     * the frame is x=242, y=74. Used for the tablet detail container.
     */
    public Rect getDetailViewFrame()
    {
        // centered in the root view
        float x = (getRootView().getBounds().width - this.mDetailViewSize.width) / 2;
        float y = (getRootView().getBounds().height - this.mDetailViewSize.height) / 2;
        return new Rect(x, y, this.mDetailViewSize.width, this.mDetailViewSize.height);
    }

    /**
     * Wraps an action for another app or subview. Every param is copied as an entry, and the
     * action name serves as identifier, as section, and with type "action".
     */
    public DisplayUnit getDisplayUnitForAction(String identifier, PapyrusActionParams params)
    {
        HashMap<String, Object> dataDict = new HashMap<>();

        // copy all data
        for (String name : params.getProperties())
            dataDict.put(name, params.valueForProperty(name));

        return new DisplayUnit(identifier, "action", identifier, dataDict);
    }

    /**
     * Resolves display-unit by trying the catalog's unit, then a unit embedded in the params, then
     * a new unit. For a new unit, the first of collection, panes, showcase or banner present sets
     * its type and section; showcase="guides" gives a showcase unit in section guides, and none of
     * them gives type anonymous in the subcatalog or catalog.
     */
    public DisplayUnit getDisplayUnitForParams(PapyrusActionParams params, StoreCatalog catalog)
    {
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {

            // regular item
            DisplayUnit displayUnit = catalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit == null)
                displayUnit = params.getDisplayUnit(); // embedded (anonymous) unit

            if (displayUnit == null) {

                HashMap<String, Object> dataDict = getDataDictForIdentifier(identifier, params);

                String sectionId = params.valueForProperty("subcatalog");
                if (sectionId == null)
                    sectionId = catalog.getIdentifier();

                String type = "anonymous";
                for (String candidate : NSArray.getArrayWithObjects(new String[]{"collection", "panes", "showcase", "banner"})) {
                    if (params.valueForProperty(candidate) != null) {
                        // 'anonymous' item, but belongs to a normal section
                        sectionId = params.valueForProperty(candidate);
                        type = candidate;
                        break;
                    }
                }

                // dummy display unit
                displayUnit = new DisplayUnit(identifier, type, sectionId, dataDict);
            }

            // environment
            displayUnit.setEnvironment(getEnvironmentForDisplayUnit(displayUnit, params));

            return displayUnit;
        }
        else
            return null;
    }

    /**
     * Builds the environment from six keys. Each comes from the action params, or from the unit's
     * own data when the param is absent. A param given as an empty string is left out and also
     * hides the unit's value, because the fallback only runs for null.
     */
    public HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params)
    {
        HashMap<String, Object> environment = new HashMap<>();

        for (String propName : NSArray.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "alternate-name", "dir-path"})) {

            // from action
            String prop = params.valueForProperty(propName);

            // from data dict (fall-back)
            if (prop == null)
                prop = NSDictionary.getStringForKey(displayUnit.getDataDict(), propName, "");
            if (prop.length()>0)
                environment.put(propName, prop);
        }

        return environment;
    }

    /**
     * Store views see SUBVIEW set to this controller's subview, or get an empty map when there is
     * none.
     */
    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView view)
    {
        HashMap<String, String> entries = new HashMap<>();

        if (getSubView() != null)
            entries.put("SUBVIEW", getSubView());

        return entries;
    }

    /**
     * "path" is returned as given. "filename" is joined to the catalog base path. Neither gives
     * null.
     */
    public String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }

        String filename = params.valueForProperty("filename");
        if (filename != null) {
            return NSString.getStringByAppendingPathComponent(getBasePathForCatalogWithParams(catalog, params), filename);
        }

        return null;
    }

    @Override
    public StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView) {
        return getFileStorage();
    }

    public Rect getFloatingFrame() {
        return mCatalogView.getFloatingFrame();
    }

    /**
     * The store view enclosing the dispatcher's view hosts new presentations. Without a dispatcher
     * or an enclosing store view, the topmost content view is used.
     */
    public StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher d) {
        StoreBaseView v = null;

        if (d != null) {
            v = StoreBaseView.getStoreViewForDescendant(d.getView());
        }

        if (v != null) {
            return v;
        }

        StoreBaseView top = getTopmostContentView();
        if (top != null) {
            return top;
        }

        return null;
    }

    @Override
    public MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView) {
        return getMainAnalytics();
    }

    @Override
    public MainCloud getMainCloudForStoreView(StoreBaseView storeView) {
        return getMainCloud();
    }

    @Override
    public MainStore getMainStoreForStoreView(StoreBaseView storeView) {
        return getMainStore();
    }

    @Override
    public MainTracker getMainTrackerForStoreView(StoreBaseView storeView) {
        return getMainTracker();
    }

    /**
     * Playback or recording range taken from the begin-time and end-time params.
     */
    public BKMediaTime getMediaTimeForParams(PapyrusActionParams params) {
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(params.timeIntervalForProperty("begin-time"));
        mediaTime.setEndTime(params.timeIntervalForProperty("end-time"));

        return mediaTime;
    }

    /**
     * Both orientations are computed together on first use after invalidation, then the slot for
     * the current orientation is returned.
     */
    @Override
    public Side getMinimizeMargin() {
        if (!mMinimizeMarginsValid) {
            mMinimizeMargins[0] = mCatalogView.getMinimizeMarginForLandscape(false);
            mMinimizeMargins[1] = mCatalogView.getMinimizeMarginForLandscape(true);
            mMinimizeMarginsValid = true;
        }

        return mMinimizeMargins[isLandscape() ? 1 : 0];
    }

    public ArrayList<StoreNavigationView> getNavigationStack() {
        return mNavigationStack;
    }

    /**
     * Notification content from the title, subtitle, body and badge params. userInfo carries all
     * params plus this controller's app ID under "app".
     */
    public UNNotificationContent getNotificationContentForParams(PapyrusActionParams params) {
        UNNotificationContent content = new UNNotificationContent();
        HashMap<String, Object> userInfo = params.getAllValues();

        if (getAppID() != null) {
            userInfo.put("app", getAppID());
        }

        content.setTitle(params.valueForProperty("title"));
        content.setSubtitle(params.valueForProperty("subtitle"));
        content.setBody(params.valueForProperty("body"));
        content.setBadge(params.numberForProperty("badge"));
        content.setUserInfo(userInfo);

        // Fall back to the app package title when no subtitle is given.
        if (content.getSubtitle() == null && getAppPackage() != null) {
            content.setSubtitle(getAppPackage().getTitle());
        }

        return content;
    }

    /**
     * Object lookups search only the topmost store view, not every open view.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return getTopmostStoreView().getObjectViewForIdentifier(identifier);
    }

    /**
     * Finds the view named by "object". A subview other than "__CURRENT__" is searched through
     * that subview's controller, which is cast to this class; no controller gives null.
     */
    public PapyrusObjectView getObjectViewForParams(PapyrusActionParams params) {
        String obj = params.valueForProperty("object");
        if (obj != null) {
            String subviewName = params.valueForProperty("subview");
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewForIdentifier(obj) : null;
            } else {
                return getObjectViewForIdentifier(obj);
            }
        }

        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        return getTopmostStoreView().getObjectViewsForGroup(group);
    }

    /**
     * Group variant of the same lookup; the result lists every matching view of the topmost store
     * view.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForParams(PapyrusActionParams params) {
        String group = params.valueForProperty("group");
        if (group != null) {
            String subviewName = params.valueForProperty("subview");
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewsForGroup(group) : null;
            } else {
                return getObjectViewsForGroup(group);
            }
        }

        return null;
    }

    /**
     * Owner variant, looking up the "owner" identifier with the same subview rules.
     */
    public PapyrusObjectView getOwnerViewForParams(PapyrusActionParams params) {
        String owner = params.valueForProperty("owner");
        if (owner != null) {
            String subviewName = params.valueForProperty("subview");
            if (subviewName != null && !subviewName.equals("__CURRENT__")) {
                // 특정 서브뷰의 상단 스토어 뷰에서 국한해 검색.
                StoreViewBaseController subviewController =
                    (StoreViewBaseController)getMainViewController().getSubViewControllerForSubView(subviewName);
                return subviewController != null ? subviewController.getObjectViewForIdentifier(owner) : null;
            } else {
                return getObjectViewForIdentifier(owner);
            }
        }

        return null;
    }

    @Override
    public PackageStorage getPackageStorageForStoreView(StoreBaseView storeView) {
        return getPackageStorage();
    }

    /**
     * Maps a root name to a directory, optionally with a file in it. "catalog" forms address a
     * catalog's data or resource directory; "books", "library", "document" and "cache" name
     * BaseKit directories; any other value is used as a literal path. A null or empty filename
     * means the directory itself.
     */
    public String getPathForRootPath(String rootPath, String filename, StoreCatalog catalog) {
        if (rootPath.startsWith("catalog")) {
            String catalogID = null;
            String dir = null;

            // The dir part after "@" is optional, so "catalog.X" with no "@" names catalog X and
            // its resource directory. For "catalog.Foo@data", group 2 is "Foo" and group 4 is "data".
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            if (m != null && m.group(2) != null) {
                catalogID = m.group(2);
                if (catalogID.length() > 0) {
                    // A named catalog replaces the one passed in. Plain "catalog" keeps it.
                    catalog = getMainStore().getCatalogForIdentifier(catalogID);
                }
            }

            if (m != null && m.group(4) != null) {
                dir = m.group(4);
            }

            // For "catalog@data" with filename "a.json" the result is that catalog's data path
            // with a.json. Any other @ suffix, or none, selects the resource directory.
            if (dir != null && dir.equals("data")) {
                if (filename != null && filename.length() > 0) {
                    return catalog.getDataPathWithName(filename);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (filename != null && filename.length() > 0) {
                    return catalog.getResourcePathWithName(filename);
                } else {
                    // Embedded catalogs keep their resources in the app's assets, so their
                    // directory is the asset path.
                    if (catalog.isEmbedded()) {
                        return catalog.getAssetPath();
                    } else {
                        return catalog.getResourcePath();
                    }
                }
            }
        } else if (rootPath.equals("books")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), filename);
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), filename);
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), filename);
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), filename);
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            // Any other root, for example "/tmp/x", is treated as a directory, after
            // NSString.safeString converts it.
            if (filename != null && filename.length() > 0) {
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), filename);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    @Override
    public PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView) {
        return getPlaylistStorage();
    }

    /**
     * The topmost unit can override the audio session type with audio-session-type. An empty or
     * absent value falls back to the superclass.
     */
    @Override
    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        DisplayUnit displayUnit = getTopmostStoreView().getDisplayUnit();

        if (displayUnit != null) {
            String audioSessionType = NSDictionary.getStringForKey(displayUnit.getDataDict(), "audio-session-type", "");
            if (audioSessionType.length() > 0) {
                return PapyrusObject.audioSessionTypeForValue(audioSessionType);
            }
        }

        return super.getPreferredAudioSessionType();
    }

    /**
     * statusbar-style in the topmost unit wins, except for detail views on tablets, which fall
     * back to the superclass style.
     */
    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        StoreBaseView storeView = getTopmostStoreView();
        DisplayUnit displayUnit = storeView.getDisplayUnit();

        if (displayUnit != null) {
            if (BaseKit.isPhone() || !(storeView instanceof StoreDetailBaseView)) {
                String statusBarStyle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-style", "");
                if (statusBarStyle.length() > 0) {
                    return PapyrusObject.statusBarStyleForValue(statusBarStyle);
                }
            }
        }

        return super.getPreferredStatusBarStyle();
    }

    @Override
    public ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView) {
        return getReadingHistory();
    }

    @Override
    public ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView) {
        return getReadingNotes();
    }

    @Override
    public ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView) {
        return getReadingSeries();
    }

    @Override
    public RecentBookList getRecentBooksForStoreView(StoreBaseView storeView) {
        return getRecentBooks();
    }

    @Override
    public HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder audioRecorder) { return null; }

    @Override
    public ArrayList<String> getRequiredMemberships() {
        return null;
    }

    /**
     * A PapyrusReview built from the form field "text", stamped with the current time and marked
     * with source "local".
     */
    public PapyrusReview getReviewFromFormData(HashMap<String, Object> formData) {
        PapyrusReview review = new PapyrusReview();
        review.setText(NSDictionary.getStringForKey(formData, "text"));
        review.setUpdatedDate(new Date());
        review.setSource("local");

        return review;
    }

    @Override
    public RightsManager getRightsManagerForStoreView(StoreBaseView storeView) {
        return getRightsManager();
    }

    @Override
    public UIViewController getRootViewControllerForStoreView(StoreBaseView storeView) {
        return getMainViewController();
    }

    /**
     * When the base catalog view names an object view for screenshots, that view provides the
     * image; otherwise the superclass does.
     */
    @Override
    public UIImage getScreenshot() {
        PapyrusObjectView owner = mCatalogView.getObjectViewForScreenshot();
        if (owner != null) {
            return owner.getScreenshot();
        } else {
            return super.getScreenshot();
        }
    }

    /**
     * A "context" registered with the script runtime names the owning store view directly.
     * Otherwise routes-to-topmost, true by default, chooses between the topmost view and the base
     * catalog view.
     */
    public StoreBaseView getScriptOwnerForParams(PapyrusActionParams params) {
        StoreBaseView owner = null;

        String context = params.valueForProperty("context");
        if (context != null && getScriptRuntime().hasContextDataForIdentifier(context)) {
            owner = (StoreBaseView)getScriptRuntime().getContextDataForIdentifier(context);
        } else {
            if (params.boolValueForProperty("routes-to-topmost", true)) {
                owner = getTopmostStoreView();
            } else {
                owner = mCatalogView;
            }
        }

        return owner;
    }

    @Override
    public BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView) {
        return getScriptRuntime();
    }

    /**
     * Creates each system sound once per URL. The key is the MD5 of the absolute URL string, so
     * two views asking for the same file share one sound ID. The map is synchronized on itself.
     */
    public Number getSoundWithURL(Uri soundURL) {
        synchronized (mSoundEffects) {
            String key = NSString.md5String(NSURL.getAbsoluteString(soundURL));
            Number sound = mSoundEffects.get(key);

            if (sound == null) {
                sound = new Integer(BKSystemSound.getSharedInstance().createSoundWithURL(soundURL));
                mSoundEffects.put(key, sound);
            }

            return sound;
        }
    }

    /**
     * An unknown or absent source-type falls back to the photo library.
     */
    public UIImagePickerController.SourceType getSourceTypeForImageWithParams(PapyrusActionParams params) {
        String sourceType = params.valueForProperty("source-type", "photo-library");

        if (sourceType.equals("photo-library")) {
            return UIImagePickerController.SourceType.PhotoLibrary;
        } else if (sourceType.equals("photos-album")) {
            return UIImagePickerController.SourceType.PhotosAlbum;
        } else if (sourceType.equals("camera")) {
            return UIImagePickerController.SourceType.Camera;
        } else {
            return UIImagePickerController.SourceType.PhotoLibrary;
        }
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        return getTopmostStoreView().getStoreViewForIdentifier(identifier);
    }

    /**
     * Year-first, 24-hour timestamp with seconds, used for review.updated-at.
     */
    public String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");

        return formatter.getStringFromDate(date);
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    /**
     * Only the subcatalog param counts; the catalog argument is not consulted.
     */
    public String getSubcatalogForParams(PapyrusActionParams params, StoreCatalog catalog) {
        String subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog != null) {
            return subcatalog;
        } else {
            return null;
        }
    }

    /**
     * Builds an orientation mask from the subview's orientation list. No list, or a list with
     * neither name, means all orientations, minus landscape on phones. ["landscape"] gives
     * landscape only, on any device.
     */
    @Override
    public int getSupportedOrientations() {
        int supportedOrientations = 0;

        ArrayList<String> orientations = getMainViewController().getOrientationsForSubView(getSubView());
        if (orientations != null) {
            if (orientations.contains("portrait")) {
                supportedOrientations |= SubViewOrientationMaskPortrait;
            }
            if (orientations.contains("landscape")) {
                supportedOrientations |= SubViewOrientationMaskLandscape;
            }
        }

        if (supportedOrientations == 0) {
            supportedOrientations = SubViewOrientationMaskAll;
            if (BaseKit.isPhone()) {
                supportedOrientations &= ~SubViewOrientationMaskLandscape;
            }
        }

        return supportedOrientations;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView) {
        return getMainViewController().getTabBarItems();
    }

    /**
     * SUBVIEW plus the variables taken from the subview's display unit.
     */
    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String, String> variables = new HashMap<>();

        if (getSubView() != null) {
            variables.put("SUBVIEW", getSubView());
        }

        if (mVariablesForSubView != null) {
            variables.putAll(mVariablesForSubView);
        }

        return variables;
    }

    /**
     * Flattens the subview's display unit from the MainApp catalog into template variables named
     * prefix.key, where prefix is the unit's data-prefix or "subview". With no data-prefix, key
     * title becomes "subview.title". Each value is cast to String.
     */
    public HashMap<String, String> getTemplateVariablesForSubView(String subviewName) {
        HashMap<String, String> variables = new HashMap<>();

        DisplayUnit subviewDisplayUnit = getMainStore().getCatalogForIdentifier("MainApp")
                                                       .getDisplayUnitForSubView(subviewName);

        if (subviewDisplayUnit != null && subviewDisplayUnit.getDataDict() != null) {
            String dataPrefix = NSDictionary.getStringForKey(subviewDisplayUnit.getDataDict(), "data-prefix", "subview");

            for (String key : subviewDisplayUnit.getDataDict().keySet()) {
                String value = (String)subviewDisplayUnit.getDataDict().get(key);
                variables.put(String.format("%s.%s", dataPrefix, key), value);
            }
        }

        return variables;
    }

    /**
     * A positive delay gives a time-interval trigger. Zero or less gives null, which is what the
     * request receives as its trigger.
     */
    public UNTimeIntervalNotificationTrigger getTimeIntervalNotificationTriggerForParams(PapyrusActionParams params) {
        long delay = params.timeIntervalForProperty("delay");
        boolean repeats = params.boolValueForProperty("repeats", false);

        if (delay > 0) {
            return UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(delay, repeats);
        } else {
            return null;
        }
    }

    /**
     * The pushed catalog view when it is on top; otherwise the base catalog view, even when a page
     * is on top.
     */
    public StoreCatalogBaseView getTopmostCatalogView() {
        StoreNavigationView topNavigation = getTopmostNavigationView();
        if (topNavigation instanceof StoreCatalogBaseView) {
            return (StoreCatalogBaseView)topNavigation;
        } else {
            return mCatalogView;
        }
    }

    /**
     * The top detail of the top navigation view when details are open; otherwise that navigation
     * view itself.
     */
    public StoreBaseView getTopmostContentView() {
        StoreNavigationView topNavigation = getTopmostNavigationView();

        if (topNavigation.getDetailStack().size() > 0) {
            return (StoreBaseView)NSArray.getLastObject(topNavigation.getDetailStack());
        } else {
            return topNavigation;
        }
    }

    /**
     * Views inside a widget or navigation-bar catalog view report that catalog view, matched by
     * exact class, so subclasses do not match. Other views get the topmost content view.
     */
    @Override
    public StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView) {
        Class viewClasses[] = { StoreWidgetView.class, SubViewNavibarView.class };
        for (Class viewClass : NSArray.getArrayWithObjects(viewClasses)) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView ownerCatalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (ownerCatalogView != null && ownerCatalogView.getClass().equals(viewClass)) {
                    return ownerCatalogView;
                }
            }

            if (storeView.getClass().equals(viewClass)) {
                return storeView;
            }
        }

        return getTopmostContentView();
    }

    public StoreNavigationView getTopmostNavigationView() {
        if (mNavigationStack.size() > 0) {
            return (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
        } else {
            return mCatalogView;
        }
    }

    /**
     * Precedence is bottom sheet, then popup, then content. Keyboard, key events, object lookups,
     * audio and status bar settings all follow this order.
     */
    public StoreBaseView getTopmostStoreView() {
        if (mBottomSheetView != null) {
            return mBottomSheetView;
        }

        if (mPopupView != null) {
            return mPopupView;
        }

        return getTopmostContentView();
    }

    /**
     * Same as getTopmostContentViewForStoreView, but falls back to the full topmost store view.
     */
    @Override
    public StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView) {
        Class viewClasses[] = { StoreWidgetView.class, SubViewNavibarView.class };
        for (Class viewClass : NSArray.getArrayWithObjects(viewClasses)) {
            if (storeView.getOwner() != null) {
                StoreCatalogBaseView ownerCatalogView = StoreCatalogBaseView.getCatalogViewForDescendant(storeView.getOwner());
                if (ownerCatalogView != null && ownerCatalogView.getClass().equals(viewClass)) {
                    return ownerCatalogView;
                }
            }

            if (storeView.getClass().equals(viewClass)) {
                return storeView;
            }
        }

        return getTopmostStoreView();
    }

    @Override
    public String getXmlName()
    {
        return BaseKit.isTablet() ? "storeview_controller_tablet" : "storeview_controller_phone";
    }

    /**
     * Audio URL lookup. An explicit url wins. A filename maps to a recording in the "Records" data
     * directory with its extension changed to m4a, so "intro.mp3" becomes Records/intro.m4a. For
     * playback, when that recording does not exist, the file under the catalog base path is tried,
     * then the catalog's "Audios" resources. A path param is used as given.
     */
    public Uri getURLForAudioWithParams(PapyrusActionParams params, boolean forRecorder)
    {
        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;

        Uri fileUrl = null;
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        String audioFileName = params.valueForProperty("filename");
        if (audioFileName != null)
        {
            String dataDirName = "Records";
            String dataPath = resourceLoader.getDataPathWithName(audioFileName, dataDirName);
            String dataFilePath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(dataPath), "m4a");

            // A recorder always targets the recording path. A player uses it only when the file
            // exists.
            if (!forRecorder && !BKFileManager.fileExistsAtPath(dataFilePath))
            {
                String baseDirPath = getBasePathForCatalogWithParams(mCatalog, params);
                String basePath = NSString.getStringByAppendingPathComponent(baseDirPath, audioFileName);
                String resourceDirName = "Audios";

                String filePath;
                // An absolute base path, or an asset present at that path, is used directly.
                if (NSString.hasPrefix(basePath, "/") || BKAssetManager.fileExistsAtPath(basePath))
                    filePath = basePath;
                else
                    filePath = resourceLoader.getResourcePathWithName(audioFileName, resourceDirName);

                // An absolute path with no file on disk falls back to the "Audios" resource.
                if (filePath != null && NSString.hasPrefix(filePath, "/"))
                {
                    if (!BKFileManager.fileExistsAtPath(filePath))
                        filePath = resourceLoader.getResourcePathWithName(audioFileName, resourceDirName);
                }

                if (filePath != null)
                    fileUrl = resourceLoader.getFileURLWithPath(filePath);
            }
            else
            {
                if (dataFilePath != null)
                    fileUrl = resourceLoader.getFileURLWithPath(dataFilePath);
            }
        }
        else
        {
            String audioFilePath = params.valueForProperty("path");
            if (audioFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(audioFilePath);
        }
        return fileUrl;
    }

    /**
     * Video lookup follows the audio rules with "Videos" resources, but the recording path keeps
     * the filename's own extension.
     */
    public Uri getURLForVideoWithParams(PapyrusActionParams params, boolean forRecorder)
    {
        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;

        Uri fileUrl = null;
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
        String videoFileName = params.valueForProperty("filename");
        if (videoFileName != null)
        {
            String dataDirName = "Records";
            String dataPath = resourceLoader.getDataPathWithName(videoFileName, dataDirName);
            String dataFilePath;
            if (!forRecorder && !BKFileManager.fileExistsAtPath(dataPath))
            {
                String baseDirPath = getBasePathForCatalogWithParams(mCatalog, params);
                String basePath = NSString.getStringByAppendingPathComponent(baseDirPath, videoFileName);
                String resourceDirName = "Videos";

                String filePath;
                if (NSString.hasPrefix(basePath, "/") || BKAssetManager.fileExistsAtPath(basePath))
                    filePath = basePath;
                else
                    filePath = resourceLoader.getResourcePathWithName(videoFileName, resourceDirName);

                if (NSString.hasPrefix(filePath, "/"))
                {
                    if (!BKFileManager.fileExistsAtPath(filePath))
                        filePath = resourceLoader.getResourcePathWithName(videoFileName, resourceDirName);
                }

                dataFilePath = filePath;
            }
            else
            {
                dataFilePath = dataPath;
            }

            if (dataFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(dataFilePath);
        }
        else
        {
            String videoFilePath = params.valueForProperty("path");
            if (videoFilePath != null)
                fileUrl = resourceLoader.getFileURLWithPath(videoFilePath);
        }
        return fileUrl;
    }

    /**
     * A filename that resolves to a resource path wins over a url param. Neither gives null.
     */
    public Uri getURLForParams(PapyrusActionParams params)
    {
        PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();

        String localPath = params.valueForProperty("filename");
        if (localPath != null)
        {
            String path = resourceLoader.getResourcePathWithName(localPath);
            if (path != null)
                return NSURL.getFileURLWithPath(path);
        }

        Uri url = params.URLForProperty("url");
        if (url != null)
            return url;
        else
            return null;
    }

    /**
     * Guard flags read by didFireAction. Each defaults to false, so an action is unrestricted
     * unless it asks.
     */
    public boolean isLoginRequiredForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("login-required", false);
    }

    public boolean isAdultOnlyForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("adult-only", false);
    }

    public boolean needsNetworkForParams(PapyrusActionParams params)
    {
        return params.boolValueForProperty("needs-network", false);
    }

    /**
     * Same section order as addCategoriesForCatalogWithParams. With no section param the answer is
     * false.
     */
    public boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params)
    {
        String displayUnitName = params.valueForProperty("display-unit");
        if (displayUnitName != null)
            return catalog.hasCategoriesForIdentifier(categories, displayUnitName);

        String collectionName = params.valueForProperty("collection");
        if (collectionName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInCollectionOfNameForCategory(categories, collectionName, categoryName) : catalog.hasCategoriesInCollectionOfName(categories, collectionName);
        }

        String showcaseName = params.valueForProperty("showcase");
        if (showcaseName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInShowcaseOfNameForCategory(categories, showcaseName, categoryName) : catalog.hasCategoriesInShowcaseOfName(categories, showcaseName);
        }

        String paneName = params.valueForProperty("panes");
        if (paneName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInPanesOfNameForCategory(categories, paneName, categoryName) : catalog.hasCategoriesInPanesOfName(categories, paneName);
        }

        String bannerName = params.valueForProperty("banner");
        if (bannerName != null)
        {
            String categoryName = params.valueForProperty("category");
            return (categoryName != null) ? catalog.hasCategoriesInBannerOfNameForCategory(categories, bannerName, categoryName) : catalog.hasCategoriesInBannerOfName(categories, bannerName);
        }

        return false;
    }

    public boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params)
    {
        String displayUnitName = params.valueForProperty("display-unit");
        if (displayUnitName != null)
            return catalog.hasDisplayUnitForIdentifier(displayUnitName);
        else
            return false;
    }

    /**
     * The target values object, owner and group each route an action away from the store screen.
     */
    public boolean isObjectTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("object"));
    }

    public boolean isOwnerTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("owner"));
    }

    public boolean isGroupTargetedForParams(PapyrusActionParams params)
    {
        String target = params.valueForProperty("target");
        return (target != null && target.equals("group"));
    }

    /**
     * Re-centers the open tablet detail containers after the root size changes. Hidden containers
     * are skipped.
     */
    public void layoutDetailViews()
    {
        for (StoreNavigationView navigationView : mNavigationStack)
        {
            if (!navigationView.getDetailContainer().isHidden())
                navigationView.getDetailContainer().setFrame(getDetailViewFrame());
        }
        if (!mCatalogView.getDetailContainer().isHidden())
            mCatalogView.getDetailContainer().setFrame(getDetailViewFrame());
    }

    @Override
    public WorkManager getWorkManagerForStoreView(StoreBaseView storeView)
    {
        return getWorkManager();
    }

    @Override
    public WishList getWishListForStoreView(StoreBaseView storeView)
    {
        return getWishList();
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForStoreView(StoreBaseView storeView)
    {
        return getWebProcessPool();
    }

    @Override
    public SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView)
    {
        return getUserDefaults();
    }

    @Override
    public UserSettings getUserSettingsForStoreView(StoreBaseView storeView)
    {
        return getUserSettings();
    }

    @Override
    public boolean isPlayingBGMForStoreView(StoreBaseView storeView)
    {
        return mPlayingBGM;
    }

    /**
     * Download start and finish refresh every view, so progress and open buttons update.
     */
    @Override
    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, final MyBooksItem item, long startupBytes)
    {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, final MyBooksItem item, long expectedBytes)
    {
    }

    @Override
    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, final MyBooksItem item)
    {
        updateCatalogView();
    }

    /**
     * 404 prompts the user to restore purchases. 206 is taken as a partial download and shown
     * silently. Other codes alert with the item title, or with the network message for
     * BaseKit.NetworkError.
     */
    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
        if (statusCode == 404)
        {
            promptToRestorePurchases();
            updateCatalogView();
        }
        else
        {
            if (statusCode != 206) // 부분 다운로드
            {
                String defaultMessage = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), item.getTitle());
                String defaultNetworkMessage = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                if (statusCode == BaseKit.NetworkError) // 타임아웃(-1001)은 네트워크 오류 메시지로 보여준다.
                    defaultMessage = defaultNetworkMessage;

                alertMessageWithError(defaultMessage, statusCode);
            }

            updateCatalogView();
        }
    }

    @Override
    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String location)
    {
    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, final MyBooksItem item, String requestUrl, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String location)
    {
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, final MyBooksItem item, String location, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage)
    {
    }

    @Override
    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item)
    {
    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
    }

    @Override
    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item)
    {
    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, final MyBooksItem item, int statusCode)
    {
    }

    /**
     * The picked image goes into the result as "image". Follow-ups run only after the picker has
     * been dismissed.
     */
    @Override
    public void imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController picker, HashMap<String, Object> info)
    {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("image", picker.getImageForInfo(info));

        picker.dismissViewController(true, new Runnable()
        {
            @Override
            public void run()
            {
                performActionWhenDoneWithResult(result);
                performScriptWhenDoneWithResult(result);
            }
        });
    }

    /**
     * Cancelling drops the follow-ups scheduled by the pick action, after the picker closes.
     */
    @Override
    public void imagePickerControllerDidCancel(UIImagePickerController picker)
    {
        picker.dismissViewController(true, new Runnable()
        {
            @Override
            public void run()
            {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
        });
    }

    /**
     * Pauses the player if it is playing the requested URL, or any URL when none resolves.
     * Otherwise it pauses the recorder on the same terms. Both use the same message key.
     */
    public void pauseAudioWithParams(PapyrusActionParams params)
    {
        Uri playerUrl = getURLForAudioWithParams(params, false);
        if (mAudioPlayer.isPlaying() && (playerUrl == null || playerUrl.equals(mAudioPlayer.getURL())))
        {
            mAudioPlayer.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);

            return;
        }

        Uri recorderUrl = getURLForAudioWithParams(params, true);
        if (mAudioRecorder.isRecording() && (recorderUrl == null || recorderUrl.equals(mAudioRecorder.getURL())))
        {
            mAudioRecorder.pause();

            String message = params.valueForProperty("message-when-pause");
            if (message != null)
                showMessage(message);
        }
    }

    public void pauseVideoWithParams(PapyrusActionParams params)
    {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    /**
     * Fires the "action" param after 10 ms. Entries of the nested "params" are first copied into
     * this same params object, each cast to String and overwriting entries with the same name. The
     * close flags are read after the action has run.
     */
    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher)
    {
        final String action = params.valueForProperty("action");
        if (action != null)
        {
            HashMap<String, Object> actionParams = params.paramsForProperty("params");
            for (String key : actionParams.keySet())
                params.setValueForProperty(key, (String) actionParams.get(key));

            BaseKit.performBlockAfterDelay(10L, new Runnable()
            {
                @Override
                public void run()
                {
                    didFireAction(action, dispatcher, params);

                    if (params.boolValueForProperty("close-popup", false) && mPopupView != null)
                        dismissPopupView();

                    if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null)
                        dismissBottomSheetView();
                }
            });
        }
    }

    /**
     * Fires the scheduled when-done action once. The scheduled params are copied and the result is
     * laid over them; a picked image arrives as key "image". Post-actions in those params run as
     * well.
     */
    public void performActionWhenDoneWithResult(HashMap<String, Object> result)
    {
        if (mActionWhenDone != null)
        {
            // The scheduled params are merged with the result before the action is fired.
            HashMap<String, Object> mergedParams = new HashMap<>(mParamsWhenDone);
            if (result != null)
                mergedParams.putAll(result);

            final PapyrusDataActionParams params = new PapyrusDataActionParams(mergedParams);
            // Captured before the fields are cleared below, because the delayed block runs after
            // they are null.
            final String actionWhenDone = mActionWhenDone;

            BaseKit.performBlockAfterDelay(10L, new Runnable()
            {
                @Override
                public void run()
                {
                    didFireAction(actionWhenDone, mActionDispatcher, params);

                    if (params.boolValueForProperty("close-popup", false) && mPopupView != null)
                        dismissPopupView();

                    if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null)
                        dismissBottomSheetView();
                }
            });

            performPostActionForParams(params, mActionDispatcher);
            performPostScriptForParams(params);

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    /**
     * Creates the state that later methods assume: the stack, the three media objects with this as
     * delegate, the sound cache, and the starting catalog and subcatalog.
     */
    @Override
    public void initController()
    {
        super.initController();

        mNavigationStack = new ArrayList<>();
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        mAudioRecorder = new BKAudioRecorder();
        mAudioRecorder.setDelegate(this);
        mBgmPlayer = new BKAudioPlayer();
        mBgmPlayer.setDelegate(this);
        mSoundEffects = new HashMap<>();
        mCatalog = getDefaultCatalog();
        mSubcatalog = getDefaultSubcatalog();
    }

    /**
     * The subview's access requirements follow the current catalog.
     */
    @Override
    public boolean isAdultOnly()
    {
        return mCatalog.isAdultOnly();
    }

    @Override
    public boolean isLoginRequired()
    {
        return mCatalog.isLoginRequired();
    }

    @Override
    public boolean isPasscodeRequired()
    {
        return mCatalog.isPasscodeRequired();
    }

    /**
     * target=self keeps the current screen and target=popup always presents. Otherwise a view is
     * presented only when the catalog is a different object from mCatalog.
     */
    public boolean needsToPresentForTarget(String target, StoreCatalog catalog)
    {
        if (target != null && target.equals("self"))
            return false;
        if (target != null && target.equals("popup"))
            return true;
        return catalog != mCatalog;
    }

    /**
     * True if any open store view needs points. It checks in the same order as updates and returns
     * at the first hit.
     */
    public boolean needsInquiringPoints()
    {
        for (StoreNavigationView navigationView : mNavigationStack)
        {
            for (StoreDetailBaseView detailView : navigationView.getDetailStack())
            {
                if (detailView.needsInquiringPoints())
                    return true;
            }
            if (navigationView.needsInquiringPoints())
                return true;
        }
        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack())
        {
            if (detailView.needsInquiringPoints())
                return true;
        }
        if (mPopupView != null && mPopupView.needsInquiringPoints())
            return true;
        if (mBottomSheetView != null && mBottomSheetView.needsInquiringPoints())
            return true;
        return mCatalogView.needsInquiringPoints();
    }

    public boolean isContainerMode()
    {
        return mContainerMode;
    }

    /**
     * The keyboard goes to the topmost store view; unhandled keys fall back to the superclass.
     */
    @Override
    public void keyboardWillShowForHeight(float keyboardHeight)
    {
        getTopmostStoreView().keyboardWillShowForHeight(keyboardHeight);
    }

    @Override
    public void keyboardWillHide()
    {
        getTopmostStoreView().keyboardWillHide();
    }

    /**
     * Only a finger lift is acted on. It goes to touchesEnded, which closes a tablet detail when
     * the tap lands outside it.
     */
    @Override
    public void handleTouchEvent(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                touchesEnded(event);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        if (getTopmostStoreView().handleKeyUp(keyCode, event))
        {
            return true;
        }
        else
        {
            return super.handleKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        if (getTopmostStoreView().handleKeyDown(keyCode, event))
        {
            return true;
        }
        else
        {
            return super.handleKeyDown(keyCode, event);
        }
    }

    /**
     * Back handling order: the topmost view itself, then the bottom sheet, the popup, one detail
     * level, a pushed catalog or page view, and finally the superclass. Each step that acts
     * consumes the press.
     */
    @Override
    public boolean handleBackPressed(boolean backKeyPressed)
    {
        if (getTopmostStoreView().handleBackPressed(backKeyPressed))
            return true;

        if (mBottomSheetView != null)
        {
            dismissBottomSheetView();
            return true;
        }

        if (mPopupView != null)
        {
            dismissPopupView();
            return true;
        }

        StoreNavigationView navigationView = getTopmostNavigationView();

        if (navigationView.getDetailStack().size() > 0)
        {
            if (navigationView.getDetailStack().size() > 1)
                popDetailView();
            else
                dismissDetailView();
            return true;
        }

        if (navigationView != mCatalogView)
        {
            if (navigationView instanceof StoreCatalogBaseView)
                dismissCatalogView();
            else if (navigationView instanceof StorePageBaseView)
                dismissPageView();

            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    /**
     * Date timer tick: refreshes date, media and time views in every open view.
     */
    public void handleDateTimer()
    {
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    public void handleExpiryTimer()
    {
        updateExpiryLabels();
    }

    /**
     * Jobs carry a context naming the target subview. A job for another subview returns false, so
     * it is left for another handler. Handled jobs are finished here.
     */
    @Override
    public boolean handleJob(BKJob job)
    {
        if (job.getName().equals("StoreView:PerformAction"))
        {
            HashMap<String, Object> jobContext = (HashMap<String, Object>) job.getContext();
            if (!NSDictionary.getStringForKey(jobContext,"subview").equals(getSubView()))
                return false;

            didFireAction(NSDictionary.getStringForKey(jobContext, "action"), null, (PapyrusActionParams) jobContext.get("params"));
            job.finish();
            return true;
        }
        else if (job.getName().equals("StoreView:PerformScript"))
        {
            HashMap<String, Object> jobContext = (HashMap<String, Object>) job.getContext();
            if (!NSDictionary.getStringForKey(jobContext,"subview").equals(getSubView()))
                return false;

            String scriptCode = NSDictionary.getStringForKey(jobContext, "script");
            HashMap<String, Object> scriptContext = NSDictionary.getDictionaryForKey(jobContext, "formData");
            // The form data doubles as the params for choosing the script owner, so a "context"
            // entry in it selects the owner.
            StoreBaseView scriptOwner = getScriptOwnerForParams(new PapyrusDataActionParams(scriptContext));
            scriptOwner.performScript(scriptCode, scriptContext, true);
            job.finish();
            return true;
        }
        else
        {
            return super.handleJob(job);
        }
    }

	/**
	 * Fires "post-action" with the nested "post-params" after 10 ms. The close flags come from the
	 * outer params, not from the post params.
	 */
	public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
		final String postAction = params.valueForProperty("post-action");

		if (postAction != null) {
			HashMap<String, Object> postParamDict = params.paramsForProperty("post-params");
			final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamDict);

			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					StoreViewBaseController.this.didFireAction(postAction, dispatcher, postParams);

					if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
						dismissPopupView();
					}

					if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
						dismissBottomSheetView();
					}
				}
			});
		}
	}

	/**
	 * Runs post-script on the script owner unless post-action is "script". With post-form, the
	 * form must validate and its data replaces the params as the script input; without it, all
	 * params are the input.
	 */
	public void performPostScriptForParams(PapyrusActionParams params) {
		String postScript = params.valueForProperty("post-script");
		String postAction = params.valueForProperty("post-action");

		if (postScript != null && !(postAction != null && postAction.equals("script"))) {
			StoreBaseView hostView = getScriptOwnerForParams(params);
			String formName = params.valueForProperty("post-form");

			if (formName == null || hostView.validateFormDataForIdentifier(formName)) {
				HashMap<String, Object> dataDict = formName != null ? hostView.getFormDataForIdentifier(formName) : params.getAllValues();
				hostView.performScript(postScript, dataDict, true);
			}
		}
	}

	/**
	 * Runs "script" unless the action itself is "script", which didFireAction already runs. Form
	 * data merges over all params, as in the script action.
	 */
	public void performScriptForParams(PapyrusActionParams params) {
		String script = params.valueForProperty("script");
		String action = params.valueForProperty("action");

		if (script != null && !(action != null && action.equals("script"))) {
			StoreBaseView hostView = getScriptOwnerForParams(params);
			String formName = params.valueForProperty("form");
			HashMap<String, Object> dataDict;

			if (formName != null) {
				if (!hostView.validateFormDataForIdentifier(formName)) {
					return;
				}

				dataDict = params.getAllValues();
				HashMap<String, Object> formDict = hostView.getFormDataForIdentifier(formName);

				if (formDict != null) {
					dataDict.putAll(formDict);
				}
			} else {
				dataDict = params.getAllValues();
			}

			hostView.performScript(script, dataDict, true);
		}
	}

	/**
	 * Runs the scheduled when-done script once, on the stored owner or, if there is none, the
	 * topmost view. Form data comes first and the result overrides it. A failed validation skips
	 * the run but still clears the schedule.
	 */
	public void performScriptWhenDoneWithResult(HashMap<String, Object> resultDict) {
		if (mScriptWhenDone != null) {
			StoreBaseView hostView = mScriptOwner != null ? mScriptOwner : getTopmostStoreView();

			if (mFormWhenDone == null || hostView.validateFormDataForIdentifier(mFormWhenDone)) {
				HashMap<String, Object> formData = mFormWhenDone != null ? hostView.getFormDataForIdentifier(mFormWhenDone) : null;
				HashMap<String, Object> scriptData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
				if (resultDict != null) {
					scriptData.putAll(resultDict);
				}
				hostView.performScript(mScriptWhenDone, scriptData, true);
			}

			mScriptWhenDone = null;
			mFormWhenDone = null;
			mScriptOwner = null;
		}
	}

	// toggle: pause or stop the playing audio; otherwise resume a paused one or prepare and play a new URL
	public void playAudioWithParams(PapyrusActionParams params) {
		Uri audioURL = getURLForAudioWithParams(params, false);

		// The toggle branch applies only while the player is playing the same URL, or any URL when
		// none resolves. stop-when-paused chooses stop over pause.
		if (params.boolValueForProperty("toggle", false) && mAudioPlayer.isPlaying() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
			boolean stopWhenPaused = params.boolValueForProperty("stop-when-paused", false);
			String messageWhenIsStopped;
			if (stopWhenPaused) {
				mAudioPlayer.stop();
				messageWhenIsStopped = params.valueForProperty("message-when-stop");
				if (messageWhenIsStopped == null) {
					return;
				}
			} else {
				mAudioPlayer.pause();
				messageWhenIsStopped = params.valueForProperty("message-when-pause");
				if (messageWhenIsStopped == null) {
					return;
				}
			}
			showMessage(messageWhenIsStopped);
		} else {
			// A paused player resumes when the URL matches. Otherwise a resolved URL is prepared
			// with the begin and end range and played from its start.
			if (mAudioPlayer.isPaused() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
				mAudioPlayer.play();
				String messageWhenIsPlaying = params.valueForProperty("message-when-play");
				if (messageWhenIsPlaying != null) {
					showMessage(messageWhenIsPlaying);
				}
			} else {
				if (audioURL != null) {
					mAudioPlayer.prepareWithURL(audioURL,getMediaTimeForParams(params));
					mAudioPlayer.play();
					String messageWhenIsPlaying = params.valueForProperty("message-when-play");
					if (messageWhenIsPlaying != null) {
						showMessage(messageWhenIsPlaying);
					}
				}
			}
		}
	}

	/**
	 * Plays a sound ID obtained from getSoundWithURL.
	 */
	public void playSound(Number soundID) {
		int index = soundID.intValue();
		BKSystemSound.getSharedInstance().playSound(index);
	}

	public void playVideoWithParams(PapyrusActionParams params) {
		this.getURLForVideoWithParams(params, false);
	}

	/**
	 * Slides the top detail out to the right and releases it afterwards. It is removed from the
	 * stack at once, so the refreshes below see the detail beneath.
	 */
	public void popDetailView() {
		final StoreNavigationView navigationView = getTopmostNavigationView();
		final StoreDetailBaseView detailView = (StoreDetailBaseView)NSArray.getLastObject(navigationView.getDetailStack());

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float x = navigationView.getDetailContainer().getBounds().width;
				float w = navigationView.getDetailContainer().getBounds().width;
				float h = navigationView.getDetailContainer().getBounds().height;
				detailView.setFrame(new Rect(x, 0, w, h));
			}
		}, new RunBlock() {
			@Override
			public void run(Object anim) {
				detailView.didDisappear();
				detailView.removeFromSuperview();
				detailView.release();
			}
		});

		NSArray.removeLastObject(navigationView.getDetailStack());
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	/**
	 * idle-timer-disabled in the topmost unit overrides the superclass when it is non-empty.
	 */
	@Override
	public boolean prefersIdleTimerDisabled() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		if (unit != null) {
			String prefersIdleTimerDisabled = NSDictionary.getStringForKey(unit.getDataDict(), "idle-timer-disabled", "");
			if (prefersIdleTimerDisabled.length() > 0) {
				return PapyrusObject.boolForValue(prefersIdleTimerDisabled);
			}
		}

		return super.prefersIdleTimerDisabled();
	}

	@Override
	public boolean prefersScreenCaptureDisabled() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		if (unit != null) {
			String prefersScreenCaptureDisabled = NSDictionary.getStringForKey(unit.getDataDict(), "screen-capture-disabled", "");
			if (prefersScreenCaptureDisabled.length() > 0) {
				return PapyrusObject.boolForValue(prefersScreenCaptureDisabled);
			}
		}

		return super.prefersScreenCaptureDisabled();
	}

	/**
	 * statusbar-hidden follows the statusbar-style rule: tablet detail views fall back to the
	 * superclass.
	 */
	@Override
	public boolean prefersStatusBarHidden() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		if (unit != null && (BaseKit.isPhone() || !(storeView instanceof StoreDetailBaseView))) {
			String prefersStatusBarHidden = NSDictionary.getStringForKey(unit.getDataDict(), "statusbar-hidden", "");
			if (prefersStatusBarHidden.length() > 0) {
				return PapyrusObject.boolForValue(prefersStatusBarHidden);
			}
		}

		return super.prefersStatusBarHidden();
	}

	/**
	 * Applies the controller's catalog, subcatalog and category to the base catalog view.
	 * avoidsUpdating is forced on while they are set and then restored to its earlier value.
	 */
	public void prepareCatalogView() {
		boolean avoidsUpdating = mCatalogView.avoidsUpdating();
		mCatalogView.setAvoidsUpdating(true);
		mCatalogView.setDelegate(this);
		if (mCategory != null) {
			if (mSubcatalog != null) {
				mCatalogView.setCategory(mCategory, mCatalog, mSubcatalog);
			} else {
				mCatalogView.setCategory(mCategory, mCatalog);
			}
		} else {
			if (mSubcatalog != null) {
				mCatalogView.setCatalog(mCatalog, mSubcatalog);
			} else {
				mCatalogView.setCatalog(mCatalog);
			}
		}
		mCatalogView.setAvoidsUpdating(avoidsUpdating);
	}

	/**
	 * Presents a bottom sheet for a display unit. extendDisplayUnit may finish later; its callback
	 * replaces any existing sheet, shows the new one in a dialog and lifts the freeze. If the view
	 * still has no catalog right after the call, a freeze covers the wait.
	 */
	public void presentBottomSheetViewForDisplayUnit(final DisplayUnit unit, final StoreCatalog catalog, StoreBaseView hostView) {
		@SuppressWarnings("unchecked")
		final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView)BaseKit.loadFromXmlForClass(this.getClassForBottomSheetView());
		bottomSheetView.setDelegate(this);
		bottomSheetView.setHostView(hostView);
		bottomSheetView.setLayout(mCatalogView.getLayout());
		// Recorded so the sheet stays tied to the object that opened it.
		this.mActionOwner = (hostView != null) ? hostView.getOwner() : null;

		bottomSheetView.extendDisplayUnit(unit, catalog, new RunBlock() {
			@Override
			public void run(Object anim) {
				float statusBarHeight = BaseKit.getStatusBarHeight();
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height - statusBarHeight;

				// Content gets the root width and the root height minus the status bar, and
				// sizeToFit below adjusts it.
				bottomSheetView.setFrame(new Rect(0, 0, w, h));

				// 기존 보텀시트 뷰 해제
				if (mBottomSheetDialog != null) {
					mBottomSheetDialog.setDelegate(null);
					mBottomSheetDialog.dismiss();
					mBottomSheetDialog.removeFromSuperview();
					mBottomSheetDialog = null;
				}
				// The old sheet is torn down without resuming the view beneath, since the new
				// sheet takes its place.
				if (mBottomSheetView != null) {
					mBottomSheetView.didDisappear();
					mBottomSheetView.removeFromSuperview();
					mBottomSheetView.release();
				}

				// Suspends the view that is topmost before the assignment; the new sheet becomes
				// topmost right after.
				suspendObjectsOnCurrentView();

				// 보텀시트 설정
				mBottomSheetView = bottomSheetView;
                bottomSheetView.setDisplayUnit(unit, catalog);
				bottomSheetView.didAppear();
				bottomSheetView.sizeToFit();

				// 다이얼로그 표시
				mBottomSheetDialog = new BKBottomSheetDialog(UIViewController.getTopmostViewController());
				// A new dialog for each sheet, on the topmost view controller, with this
				// controller as delegate so dismissal comes back here.
				mBottomSheetDialog.setDelegate(StoreViewBaseController.this);
				mBottomSheetDialog.setContentView(bottomSheetView);
				mBottomSheetDialog.setRoundedCorners(unit.isRoundedCorners());
				mBottomSheetDialog.show();

				trackScreenForStoreView(bottomSheetView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();

				unfreeze();
			}
		});

		// The freeze appears only when extension did not finish during the call, and the callback
		// lifts it.
		if (bottomSheetView.getCatalog() == null) {
			this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}

		// Registers for key events when this subview is not the current one; the dismiss methods
		// remove the registration.
		if (shouldBeOwnerForKeyEvent()) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	/**
	 * Pushes a popup-mode catalog view for a catalog. It is placed one width to the right, pushed
	 * before its catalog is set, and slid to x = 0 over 300 ms. The three overloads below differ
	 * only in what they set on the view.
	 */
	public void presentCatalogViewForCatalog(final StoreCatalog catalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		// Pushed before setCatalog, so the new view already counts as the top navigation view
		// while it loads.
		mNavigationStack.add(catalogView);
		catalogView.setCatalog(catalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	public void presentCatalogViewForCatalog(final StoreCatalog catalog, final String subcatalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCatalog(catalog, subcatalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCategory(category, catalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog, final String subcatalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCategory(category, catalog, subcatalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

    /**
     * Presents the first detail on the top navigation view once its unit is extended. On tablets
     * the container is centered on a transparent, non-interactive dim view and fades in while the
     * dim darkens to alpha 179 of 255, about 70% black. On phones the container slides in over the
     * full root.
     */
    public void presentDetailViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView, final View flipView) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                final StoreNavigationView navigationView = getTopmostNavigationView();
                if (mFlipsDetailView) {
                    navigationView.getDimView().setFrame(getRootView().getBounds());
                    navigationView.getDimView().setBackgroundColor(Color.TRANSPARENT);
                    navigationView.getDimView().setUserInteractionEnabled(false);
                    getRootView().addView(navigationView.getDimView());

                    navigationView.getDetailContainer().setFrame(getDetailViewFrame());
                    navigationView.getDimView().addView(navigationView.getDetailContainer());
                    navigationView.getDetailContainer().setAlpha(0f);
                }
                else {
                    AppHelpers.setViewFrame(getRootView().getBounds().width, 0f, getRootView().getBounds().width, getRootView().getBounds().height, navigationView.getDetailContainer());
                    getRootView().addView(navigationView.getDetailContainer());
                }
                // The detail fills its container. Tablets hide the back button; a tap outside the
                // container dismisses it through touchesEnded.
                detailView.setFrame(navigationView.getDetailContainer().getBounds());
                detailView.setBackButtonHidden(BaseKit.isTablet());

                suspendObjectsOnCurrentView();

                // Pushed before setDisplayUnit, so the detail is already topmost when it appears.
                navigationView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                navigationView.getDetailContainer().addView(detailView);
                if (mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        public void run() {
                            navigationView.getDetailContainer().setAlpha(1f);
                            navigationView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new RunBlock() {
                        @Override
                        public void run(Object value) {
                            // Touches on the dim view reach this controller only after the fade,
                            // so a tap during the animation does not dismiss.
                            navigationView.getDimView().setUserInteractionEnabled(true);
                            navigationView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                }
                else {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        public void run() {
                            AppHelpers.setViewFrame(0f, 0f, getRootView().getBounds().width, getRootView().getBounds().height, navigationView.getDetailContainer());
                        }
                    });
                }

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });
        // As for the other presenters, the freeze covers only an extension that did not finish
        // during the call.
        if (detailView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * Opens the system image picker on the topmost view controller. An unavailable source alerts
     * and returns without opening. allows-editing defaults to true, and camera-device applies only
     * to the camera source.
     */
    public void presentImagePickerWithParams(PapyrusActionParams params) {
        UIImagePickerController.SourceType sourceType = getSourceTypeForImageWithParams(params);
        if (!UIImagePickerController.isSourceTypeAvailable(sourceType)) {
            this.alertMessage(BKResources.getLocalizedString(R.string.msg_photos_003, "포토라이브러리 혹은 카메라에 접근할 수 없습니다."));
            return;
        }

        UIImagePickerController imagePicker = new UIImagePickerController();
        UIViewController topController = UIViewController.getTopmostViewController();
        imagePicker.setSourceType(sourceType);
        imagePicker.setAllowsEditing(params.boolValueForProperty("allows-editing", true));
        imagePicker.setDelegate(this);
        if (sourceType == UIImagePickerController.SourceType.Camera) {
            imagePicker.setCameraDevice(getCameraDeviceForImageWithParams(params));
        }
        topController.presentViewController(imagePicker, true, null);
    }

    /**
     * Pushes a page onto the navigation stack once its unit is extended, sliding it in from the
     * right over 300 ms.
     */
    public void presentPageViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView) {
        final StorePageBaseView pageView = (StorePageBaseView)BaseKit.loadFromXmlForClass(getClassForPageView());
        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        pageView.setLayout(mCatalogView.getLayout());
        pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                float x = getRootView().getBounds().width, y = 0, width = getRootView().getBounds().width, height = getRootView().getBounds().height;
                pageView.setFrame(new Rect(x, y, width, height));

                suspendObjectsOnCurrentView();

                mNavigationStack.add(pageView);
                pageView.setDisplayUnit(displayUnit, catalog);
                pageView.didAppear();

                getRootView().addView(pageView);

                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        float x = 0, y = 0, width = getRootView().getBounds().width, height = getRootView().getBounds().height;
                        pageView.setFrame(new Rect(x, y, width, height));
                    }
                });

                trackScreenForStoreView(pageView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });
        if (pageView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
        if (shouldBeOwnerForKeyEvent()) {
            getMainViewController().addOwnerForKeyEvent(this);
        }
    }

    /**
     * Presents a popup over the whole root once its unit is extended. An existing popup fades out
     * and is released while the new one fades in.
     */
    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView) {
        final StorePopupBaseView popupView = (StorePopupBaseView)BaseKit.loadFromXmlForClass(getClassForPopupView());
        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());
        mActionOwner = hostView != null ? hostView.getOwner() : null;
        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                float x = 0, y = 0, width = getRootView().getBounds().width, height = getRootView().getBounds().height;
                popupView.setFrame(new Rect(x, y, width, height));
                popupView.setAlpha(0);

                if (mPopupView != null) {
                    final StorePopupBaseView lastPopupView = mPopupView;
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        public void run() {
                            lastPopupView.setAlpha(0);
                        }
                    }, new RunBlock() {
                        @Override
                        public void run(Object value) {
                            lastPopupView.removeFromSuperview();
                            lastPopupView.release();
                        }
                    });
                    // The old popup gets didDisappear at once, before its fade finishes.
                    lastPopupView.didDisappear();
                }

                suspendObjectsOnCurrentView();

                mPopupView = popupView;
                popupView.setDisplayUnit(displayUnit, catalog);
                popupView.didAppear();

                getRootView().addView(popupView);

                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        popupView.setAlpha(1f);
                    }
                });

                trackScreenForStoreView(popupView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();
                updateStatusBarAppearance();
                updateIdleTimerStatus();
                updateScreenCaptureStatus();
                updateAudioSessionType();

                unfreeze();
            }
        });
        if (popupView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
        if (shouldBeOwnerForKeyEvent()) {
            getMainViewController().addOwnerForKeyEvent(this);
        }
    }

    /**
     * Tag 1001 sends the confirm button to restorePurchases in didClickButtonAtIndex.
     */
    public void promptToRestorePurchases() {
        String text = BKResources.getLocalizedString(R.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), text, null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
    }

    /**
     * Adds a detail to a container that is already open, sliding it in from the container's right
     * edge.
     */
    public void pushDetailViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                final StoreNavigationView navigationView = getTopmostNavigationView();
                float x = navigationView.getDetailContainer().getBounds().width, y = 0, width = navigationView.getDetailContainer().getBounds().width, height = navigationView.getDetailContainer().getBounds().height;
                detailView.setFrame(new Rect(x, y, width, height));

                suspendObjectsOnCurrentView();

                navigationView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                navigationView.getDetailContainer().addView(detailView);

                BKAnimator.animateWithDuration(300, new Runnable() {
                    public void run() {
                        float x = 0, y = 0, width = navigationView.getDetailContainer().getBounds().width, height = navigationView.getDetailContainer().getBounds().height;
                        detailView.setFrame(new Rect(x, y, width, height));
                    }
                });

                trackScreenForStoreView(detailView);
                updatePointsLabelsOnCurrentView();
                setScrollsToTopOnCurrentView();

                unfreeze();
            }
        });
        if (detailView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * Resolves the unit for page, popup, detail and bottom-sheet actions, then calls done.
     * source=cloud queries cloud user data; source=review reads the item's PapyrusReview from the
     * cloud or from local storage; otherwise the catalog is used. Cloud answers arrive through the
     * cloudDid callbacks, which run the stored handler.
     */
    public void queryDisplayUnitForParams(final PapyrusActionParams params, final StoreCatalog catalog, final RunBlock done) {
        String source = params.valueForProperty("source");
        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
                getMainCloud().inquireUserDataForIdentifier(identifier);
                // Stored after the request is sent. It is the only pending handler, so a later
                // query replaces it.
                mHandlerForDisplayUnit = new RunBlock() {
                    @Override
                    public void run(Object value) {
                        DisplayUnit displayUnit = (DisplayUnit)value;
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        done.run(displayUnit);
                    }
                };
            }
        }
        else if (source != null && source.equals("review")) {
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            String identifier = params.valueForProperty("item");
            // Without a cloud item, the locally stored text of the book item is used, and that
            // item must exist.
            CloudItem item = (identifier != null) ? getMainCloud().getItemForIdentifier(identifier) : null;
            if (item != null) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
                getMainCloud().inquireReviewForItem(item);
                mHandlerForReview = new RunBlock() {
                    @Override
                    public void run(Object value) {
                        PapyrusReview review = (PapyrusReview)value;
                        HashMap<String, Object> dict = new HashMap<>();
                        if (review != null) {
                            dict.put("text", review.getText());
                            dict.put("updatedDate", review.getUpdatedDate());
                            dict.put("source", review.getSource());
                        }
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(dict);
                        done.run(displayUnit);
                    }
                };
            }
            else {
                HashMap<String, Object> dict = getAuxiliaryDictForIdentifierWithReview(identifier, getBooksStorage().getItemForIdentifier(identifier).getReview());
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(dict);
                done.run(displayUnit);
            }
        }
        else {
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            // Without a display-unit param, done is never called and nothing opens.
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                done.run(displayUnit);
            }
        }
    }

    /**
     * Recording mirrors playAudioWithParams. toggle on the same URL pauses, or stops with
     * stop-when-paused; a paused recorder resumes; otherwise a resolved URL starts a new recording
     * with the begin and end range.
     */
    public void recordAudioWithParams(PapyrusActionParams params) {
        Uri aUrl = getURLForAudioWithParams(params, true);
        if (params.boolValueForProperty("toggle", false) && !mAudioRecorder.isFinished() && (aUrl == null || aUrl.equals(mAudioRecorder.getURL()))) {
            String message = null;
            if (params.boolValueForProperty("stop-when-paused", false)) {
                mAudioRecorder.stop();
                message = params.valueForProperty("message-when-stop");
            }
            else {
                mAudioRecorder.pause();
                message = params.valueForProperty("message-when-pause");
            }
            if (message == null) return;
            showMessage(message);
        }
        else if (mAudioRecorder.isPaused() && (aUrl == null || aUrl.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.record();
            String message = params.valueForProperty("message-when-record");
            if (message == null) return;
            showMessage(message);
        }
        else if (aUrl != null) {
            mAudioRecorder.recordWithURL(aUrl, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-record");
            if (message == null) return;
            showMessage(message);
        }
    }

    public void recordVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, true);
    }

    /**
     * Besides the base cleanup, frees the cached sounds and the three media objects.
     */
    @Override
    public void release() {
        super.release();

        disposeAllSounds();
        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }

    /**
     * Reloads every store view in the shared order: each pushed navigation view after its details,
     * the base view's details, the popup, the bottom sheet, and the base catalog view last.
     */
    public void reloadCatalogView() {
        for (StoreNavigationView navigationView : mNavigationStack) {
            for (StoreBaseView detailView : navigationView.getDetailStack()) {
                detailView.reloadData();
            }
            navigationView.reloadData();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadData();
        }
        if (mPopupView != null) {
            mPopupView.reloadData();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadData();
        }
        mCatalogView.reloadData();
    }

    /**
     * The books, packages, purchases, readings and works variants below use the same traversal.
     */
    public void reloadMyBooksView() {
        for (StoreNavigationView navigationView : mNavigationStack) {
            for (StoreBaseView detailView : navigationView.getDetailStack()) {
                detailView.reloadMyBooksView();
            }
            navigationView.reloadMyBooksView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadMyBooksView();
        }
        if (mPopupView != null) {
            mPopupView.reloadMyBooksView();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadMyBooksView();
        }
        mCatalogView.reloadMyBooksView();
    }

    public void reloadPackagesView() {
        for (StoreNavigationView navigationView : mNavigationStack) {
            for (StoreBaseView detailView : navigationView.getDetailStack()) {
                detailView.reloadPackagesView();
            }
            navigationView.reloadPackagesView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadPackagesView();
        }
        if (mPopupView != null) {
            mPopupView.reloadPackagesView();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadPackagesView();
        }
        mCatalogView.reloadPackagesView();
    }

    public void reloadPurchasesView() {
        for (StoreNavigationView navigationView : mNavigationStack) {
            for (StoreBaseView detailView : navigationView.getDetailStack()) {
                detailView.reloadPurchasesView();
            }
            navigationView.reloadPurchasesView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadPurchasesView();
        }
        if (mPopupView != null) {
            mPopupView.reloadPurchasesView();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadPurchasesView();
        }
        mCatalogView.reloadPurchasesView();
    }

    public void reloadReadingsView() {
        for (StoreNavigationView navigationView : mNavigationStack) {
            for (StoreBaseView detailView : navigationView.getDetailStack()) {
                detailView.reloadReadingsView();
            }
            navigationView.reloadReadingsView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadReadingsView();
        }
        if (mPopupView != null) {
            mPopupView.reloadReadingsView();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadReadingsView();
        }
        mCatalogView.reloadReadingsView();
    }

    /**
     * Only the top navigation view reloads the views queued by storeViewDidScheduleToReloadView.
     */
    public void reloadScheduledViewsOnCurrentView() {
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.reloadScheduledViews();
    }

    public void reloadWorksView() {
        for (StoreNavigationView view : mNavigationStack) {
            for (StoreBaseView detailView : view.getDetailStack()) {
                detailView.reloadWorksView();
            }
            view.reloadWorksView();
        }
        for (StoreBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.reloadWorksView();
        }
        if (mPopupView != null) {
            mPopupView.reloadWorksView();
        }
        if (mBottomSheetView != null) {
            mBottomSheetView.reloadWorksView();
        }
        mCatalogView.reloadWorksView();
    }

    /**
     * Mirror of addCategoriesForCatalogWithParams, with the same section order.
     */
    public void removeCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String type = params.valueForProperty("display-unit");
        if (type != null) {
            catalog.removeCategoriesForIdentifier(categories, type);
            return;
        }
        type = params.valueForProperty("collection");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeCategoriesInCollectionOfNameForCategory(categories, type, identifier);
            } else {
                catalog.removeCategoriesInCollectionOfName(categories, type);
            }
            return;
        }
        type = params.valueForProperty("showcase");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeCategoriesInShowcaseOfNameForCategory(categories, type, identifier);
            } else {
                catalog.removeCategoriesInShowcaseOfName(categories, type);
            }
            return;
        }
        type = params.valueForProperty("panes");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeCategoriesInPanesOfNameForCategory(categories, type, identifier);
            } else {
                catalog.removeCategoriesInPanesOfName(categories, type);
            }
            return;
        }
        type = params.valueForProperty("banner");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeCategoriesInBannerOfNameForCategory(categories, type, identifier);
            } else {
                catalog.removeCategoriesInBannerOfName(categories, type);
            }
        }
    }

    /**
     * Removes units from the first named section. Within a section, category removes that
     * category's units, display-unit removes one unit, and otherwise the whole section is emptied.
     * subcatalog is the last fallback.
     */
    public void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String type = params.valueForProperty("collection");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(type, identifier);
                return;
            }
            identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                catalog.removeDisplayUnitForIdentifierInCollectionOfName(identifier, type);
            } else {
                catalog.removeDisplayUnitsInCollectionOfName(type);
            }
            return;
        }
        type = params.valueForProperty("showcase");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeDisplayUnitsInShowcaseOfNameForCategory(type, identifier);
                return;
            }
            identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                catalog.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, type);
            } else {
                catalog.removeDisplayUnitsInShowcaseOfName(type);
            }
            return;
        }
        type = params.valueForProperty("panes");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeDisplayUnitsInPanesOfNameForCategory(type, identifier);
                return;
            }
            identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                catalog.removeDisplayUnitForIdentifierInPanesOfName(identifier, type);
            } else {
                catalog.removeDisplayUnitsInPanesOfName(type);
            }
            return;
        }
        type = params.valueForProperty("banner");
        if (type != null) {
            String identifier = params.valueForProperty("category");
            if (identifier != null) {
                catalog.removeDisplayUnitsInBannerOfNameForCategory(type, identifier);
                return;
            }
            identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                catalog.removeDisplayUnitForIdentifierInBannerOfName(identifier, type);
            } else {
                catalog.removeDisplayUnitsInBannerOfName(type);
            }
            return;
        }
        type = params.valueForProperty("subcatalog");
        if (type != null) {
            catalog.removeDisplayUnitForSubcatalog(type);
        }
    }

    /**
     * Schedules a local notification. Without an id a random 8-character one is used, so
     * notify-cancel can reach such a request only by cancelling every pending request.
     */
    public void requestLocalNotificationWithParams(PapyrusActionParams params) {
        UNUserNotificationCenter.getCurrentCenter().addNotificationRequest(UNNotificationRequest.createRequestWithIdentifier(params.valueForProperty("id", NSString.getRandomStringWithLength(8)),
                getNotificationContentForParams(params),
                getTimeIntervalNotificationTriggerForParams(params)),
                new RunBlock() {
                    @Override
                    public void run(Object arg) { }
                });
    }

    /**
     * Closes presented views, rebuilds the subview template variables, and reapplies the base
     * view's own catalog, subcatalog and category between didDisappear and didAppear.
     */
    public void resetCatalogView() {
        dismissPresentedViews();
        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
        if (mCatalogView.getCategory() != null) {
            if (mCatalogView.getSubcatalog() != null) {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
            } else {
                mCatalogView.didDisappear();
                mCatalogView.setCategory(mCatalogView.getCategory(), mCatalogView.getCatalog());
            }
        } else {
            if (mCatalogView.getSubcatalog() != null) {
                mCatalogView.didDisappear();
                mCatalogView.setCatalog(mCatalogView.getCatalog(), mCatalogView.getSubcatalog());
            } else {
                mCatalogView.didDisappear();
                mCatalogView.setCatalog(mCatalogView.getCatalog());
            }
        }
        mCatalogView.didAppear();
    }

    /**
     * A stored category is applied only if it still resolves in the current catalog or subcatalog.
     */
    public void restoreRecentCategory() {
        String identifier = getUserDefaults().getString(String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier()), null);
        if (identifier != null) {
            DisplayUnit category = getCategoryForIdentifier(identifier);
            if (category != null) {
                mCategory = category;
            }
        }
    }

    public void restoreRecentLayout() {
        String layout = getUserDefaults().getString(String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier()), null);
        if (layout != null) {
            mCatalogView.setLayout(layout);
        }
    }

    /**
     * Suspend and resume target whatever is topmost at the moment of the call, so callers order
     * them around stack changes.
     */
    public void resumeObjectsOnCurrentView() {
        getTopmostStoreView().didResume();
    }

    /**
     * After rotation, a popup tied to an owner is moved to the owner's new host view, or dismissed
     * when none is found. A bottom sheet is dismissed. Tablet details are re-centered. Then the
     * view is minimized again or reloaded.
     */
    @Override
    public void rotateToOrientation(SubViewOrientation orientation) {
        super.rotateToOrientation(orientation);
        if (mPopupView != null) {
            if (mActionOwner != null) {
                StoreBaseView topmostView = getTopmostContentView();
                StoreBaseView hostView = topmostView.getHostViewForObjectView(mActionOwner);
                if (hostView != null) {
                    mPopupView.setHostView(hostView);
                    mActionOwner = hostView.getOwner();
                } else {
                    dismissPopupView();
                }
            }
        }
        if (mBottomSheetView != null) {
            dismissBottomSheetView();
        }
        if (mFlipsDetailView) {
            layoutDetailViews();
        }
        if (isViewMinimized()) {
            minimizeView();
        } else {
            reloadCatalogView();
        }
    }

    /**
     * Writes a unit back into mCatalog under its owner section, chosen by type. Other types are
     * ignored.
     */
    public void saveDisplayUnit(DisplayUnit displayUnit) {
        if (displayUnit.getType().equals("showcase")) {
            mCatalog.setDisplayUnitInShowcaseOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("collection")) {
            mCatalog.setDisplayUnitInCollectionOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("panes")) {
            mCatalog.setDisplayUnitInPanesOfName(displayUnit, displayUnit.getOwner());
        } else if (displayUnit.getType().equals("banner")) {
            mCatalog.setDisplayUnitInBannerOfName(displayUnit, displayUnit.getOwner());
        }
    }

    /**
     * Saves the image named by "filename" in the topmost store view's resources to the pictures
     * folder through MediaStore, as a PNG. Without such an image nothing is saved.
     */
    public void saveImageWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        // Without a filename the image is null, and nothing is saved unless the PNG conversion
        // returns data.
        UIImage image = (filename != null) ? getTopmostStoreView().getResourceLoader().loadImageNamed(filename) : null;
        byte[] data = UIImage.getImagePNGRepresentation(image);
        if (data != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(NSString.getLastPathComponent(filename)), "png"));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists from Android Q on; below Q the collection's default location is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            ContentResolver resolver = BaseKit.getApplication().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));
                return;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(data);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write deletes the partly created MediaStore entry before alerting.
                resolver.delete(uri, null, null);
                alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));
            }
        }
    }

    /**
     * Remove, then put, so a null value clears the stored key. setCatalog clears the category, for
     * example, so RecentCategory is removed for the new catalog.
     */
    public void saveRecentCatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:RecentCatalog", getSubView());
        editor.remove(key);
        if (mCatalog != null) {
            editor.putString(key, mCatalog.getIdentifier());
        }
        editor.apply();
    }

    public void saveRecentCategory() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCategory != null) {
            editor.putString(key, mCategory.getIdentifier());
        }
        editor.apply();
    }

    public void saveRecentLayout() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCatalogView.getLayout() != null) {
            editor.putString(key, mCatalogView.getLayout());
        }
        editor.apply();
    }

    public void saveRecentSubcatalog() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentSubcatalog", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mSubcatalog != null) {
            editor.putString(key, mSubcatalog);
        }
        editor.apply();
    }

    /**
     * Schedules action-when-done with params-when-done and replaces any earlier schedule. Without
     * action-when-done the earlier schedule is kept.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String action = params.valueForProperty("action-when-done");
        if (action != null) {
            HashMap<String,Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = action;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    /**
     * Schedules script-when-done with its owner chosen now, so later changes of the topmost view
     * do not move it.
     */
    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script-when-done");
        if (script != null) {
            StoreBaseView scriptOwner = getScriptOwnerForParams(params);
            String formWhenDone = params.valueForProperty("form-when-done");
            mScriptWhenDone = script;
            mFormWhenDone = formWhenDone;
            mScriptOwner = scriptOwner;
        }
    }

    /**
     * A null identifier selects the default bookcase; the catalog bridge below uses the current
     * catalog in the same case.
     */
    @Override
    public MyBooksItemList.Bridge scriptBookcaseForIdentifier(final BKScriptContext context, String identifier) {
        MyBooksItemList bookcase = getBookcaseStorage().getDefaultBookcase();
        if (identifier != null) bookcase = getBookcaseStorage().getBookcaseForIdentifier(identifier);
        return new MyBooksItemList.Bridge(context, bookcase);
    }

    @Override
    public StoreCatalog.Bridge scriptCatalogForIdentifier(final BKScriptContext context, String identifier) {
        StoreCatalog catalog = mCatalog;
        if (identifier != null) catalog = getMainStore().getCatalogForIdentifier(identifier);
        return new StoreCatalog.Bridge(context, catalog);
    }

    /**
     * Returns data dicts for scripts by kind. An unknown kind or an object not found gives null.
     * For "book" only the title is exposed, and the item must exist.
     */
    @Override
    public Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier) {
        if (key.equals("app")) {
            PapyrusPackage pack = getPackageStorage().getPackageForIdentifier(identifier);
            if (pack != null) {
                return pack.getDataDict();
            } else {
                return null;
            }
        } else if (key.equals("product")) {
            StoreProduct product = getMainStore().getProductForIdentifier(identifier);
            if (product != null) {
                return product.getDataDict();
            } else {
                return null;
            }
        } else if (key.equals("item")) {
            StoreItem item = getMainStore().getItemForIdentifier(identifier);
            if (item != null) {
                return item.getDataDict();
            } else {
                return null;
            }
        } else if (key.equals("series")) {
            StoreSeries series = getMainStore().getSeriesForIdentifier(identifier);
            if (series != null) {
                return series.getDataDict();
            } else {
                return null;
            }
        } else if (key.equals("membership")) {
            StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
            if (membership != null) {
                return membership.getDataDict();
            } else {
                return null;
            }
        } else if (key.equals("book")) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.put("title", getBooksStorage().getItemForIdentifier(identifier).getTitle());
            return dataDict;
        } else if (key.equals("display-unit")) {
            DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(identifier);
            if (displayUnit != null) {
                return displayUnit.getDataDict();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Scripts fire actions with no dispatcher. The work moves to the main thread, then applies the
     * close flags, the post-action, the post-script and an analytics event from the base catalog
     * view.
     */
    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String,Object> params) {
        final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(params));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, actionParams);
                if (actionParams.boolValueForProperty("close-popup", false)) {
                    if (mPopupView != null) {
                        dismissPopupView();
                    }
                }
                if (actionParams.boolValueForProperty("close-bottom-sheet" ,false)) {
                    if (mBottomSheetView != null) {
                        dismissBottomSheetView();
                    }
                }
                performPostActionForParams(actionParams, null);
                performPostScriptForParams(actionParams);
                mCatalogView.sendAnalyticsEventForParams(actionParams);
            }
        });
    }

    @Override
    public Object scriptGroupForIdentifier(BKScriptContext context, String identifier) {
        ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(identifier);
        ArrayList<PapyrusObjectView.Bridge> result = new ArrayList<>();
        for (PapyrusObjectView objectView : objectViews) {
            result.add(new PapyrusObjectView.Bridge(context, objectView));
        }
        return result;
    }

    /**
     * Queries a membership asynchronously. The script handler is queued on the script context with
     * the membership data and, when known, its subscription info.
     */
    @Override
    public void scriptMembershipForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object arg) {
                final StoreMembership membership = (StoreMembership)arg;
                final SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (subscriptionInfo != null) {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{membership.getDataDict(), new SubscriptionInfo.Bridge(context, subscriptionInfo)}));
                            } else {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{membership.getDataDict()}));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    /**
     * Native modules for scripts, chosen by key. Unknown keys give null.
     */
    @Override
    public Object scriptModuleForKey(BKScriptContext context, String key, String parameter) {
        if (key.equals("packages")) {
            return new PackageStorage.Bridge(context, getPackageStorage());
        } else if (key.equals("contacts")) {
            return new BKContacts.Bridge(context, BKContacts.getSharedInstance());
        } else if (key.equals("media-album")) {
            return new BKMediaAlbum.Bridge(context, BKMediaAlbum.getSharedInstance());
        } else if (key.equals("jukebox")) {
            return new BKJukebox.Bridge(context, BKJukebox.getSharedInstance());
        } else if (key.equals("sound")) {
            return new BKSystemSound.Bridge(context, BKSystemSound.getSharedInstance());
        } else {
            return null;
        }
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier) {
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return new PapyrusObjectView.Bridge(context, objectView);
        } else {
            return null;
        }
    }

    /**
     * Points and products below follow the same pattern, adding points info or purchase info when
     * known.
     */
    @Override
    public void scriptPointsForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object arg) {
                final StorePoints points = (StorePoints)arg;
                final PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (pointsInfo != null) {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{points.getDataDict(), new PointsInfo.Bridge(context, pointsInfo)}));
                            } else {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{points.getDataDict()}));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }

    @Override
    public void scriptProductForIdentifier(final BKScriptContext context, String identifier, final Object handler) {
        getMainStore().queryProductForIdentifier(identifier, false ,new RunBlock() {
            @Override
            public void run(Object arg) {
                final StoreProduct product = (StoreProduct)arg;
                final PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
                if (handler != null) {
                    Runnable operation = new Runnable() {
                        @Override
                        public void run() {
                            if (purchaseInfo != null) {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{product.getDataDict(), new PurchaseInfo.Bridge(context, purchaseInfo)}));
                            } else {
                                context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{product.getDataDict()}));
                            }
                        }
                    };
                    context.addOperation(operation);
                }
            }
        });
    }
    
    /**
     * User settings that scripts can read. Unknown keys give null.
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
     * "network" reports offline, cellular or wifi. Other names give null.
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
        getMainViewController().updateBindingDataForIdentifier(identifier, NSDictionary.safeDictionary(templateData), NSDictionary.safeDictionary(localizedData));
    }

    /**
     * Device facts for scripts. Unknown keys give null.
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
    
    @Override
    public StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        StoreBaseView view = getStoreViewForIdentifier(identifier);
        if (view != null) {
            return new StoreBaseView.Bridge(scriptContext, view);
        }
        return null;
    }
    
    /**
     * Sends the category, action, label and value of the "event" dict to analytics when the dict
     * is not empty.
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
     * Switches the base view to a catalog. The state changes first, then the view swap between
     * didDisappear and didAppear, then presented views close, catalog, subcatalog and category are
     * persisted, and the screen is tracked. The other catalog and category setters follow the same
     * order.
     */
    public void setCatalog(StoreCatalog catalog) {
        mCatalog = catalog;
        mSubcatalog = null;
        mCategory = null;
        mCatalogView.didDisappear();
        mCatalogView.setCatalog(mCatalog);
        mCatalogView.didAppear();
        dismissPresentedViews();
        saveRecentCatalog();
        saveRecentSubcatalog();
        saveRecentCategory();
        trackScreenForStoreView(mCatalogView);
    }
    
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
     * Container mode suppresses base view updates through avoidsUpdating.
     */
    public void setContainerMode(boolean containerMode) {
        mContainerMode = containerMode;
        mCatalogView.setAvoidsUpdating(containerMode);
    }
    
    /**
     * The layout is saved per subview and catalog.
     */
    public void setLayout(String layout) {
        mCatalogView.setLayout(layout);
        reloadCatalogView();
        saveRecentLayout();
    }
    
    /**
     * Fills the now-playing info. Times in seconds become milliseconds, so duration 2.5 becomes
     * 2500. A playback-rate below 0, with -1 as the default, is left out. An empty map is still
     * set, which clears the info.
     */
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
            MPMediaItemArtwork artwork = new MPMediaItemArtwork(mCatalogView.getResourceImageNamed(image));
            info.put(MPMediaItem.MPMediaItemPropertyArtwork, artwork);
        }

        float playbackRate = params.floatValueForProperty("playback-rate", -1);
        if (playbackRate >= 0) {
            info.put(MPMediaItem.MPNowPlayingInfoPropertyPlaybackRate, playbackRate);
        }
        
        float duration = params.floatValueForProperty("duration", 0);
        if (duration > 0) {
            info.put(MPMediaItem.MPMediaItemPropertyPlaybackDuration, (long) (duration * 1000));
        }

        float currentTime = params.floatValueForProperty("current-time", 0);
        if (currentTime > 0) {
            info.put(MPMediaItem.MPNowPlayingInfoPropertyElapsedPlaybackTime, (long) (currentTime * 1000));
        }
        
        if (!info.isEmpty()) {
            // The album title falls back to the app package title only when some other info
            // exists.
            if (!info.containsKey(MPMediaItem.MPMediaItemPropertyAlbumTitle) && getAppPackage() != null) {
                info.put(MPMediaItem.MPMediaItemPropertyAlbumTitle, getAppPackage().getTitle());
            }
        }
        
        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }
    
    /**
     * The same pattern for work info, where owner falls back to the package title.
     */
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

    /**
     * Binds to a subview. The catalog and subcatalog come from the main view controller, then any
     * saved recent values override them, catalog first because the other keys depend on it. Then
     * the view is prepared, music is started and the screen is tracked.
     */
    @Override
    public void setSubView(String subView) {
        super.setSubView(subView);
        
        mCatalog = getMainViewController().getCatalogForSubView(subView);
        mSubcatalog = getMainViewController().getSubcatalogForSubView(subView);
        mVariablesForSubView = getTemplateVariablesForSubView(subView);
        
        mCatalogView.didDisappear();
        
        restoreRecentCatalog();
        restoreRecentSubcatalog();
        restoreRecentCategory();
        restoreRecentLayout();
        
        prepareCatalogView();
        
        startPlayingBGM();
        
        trackScreenForStoreView(mCatalogView);
    }
    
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
     * A non-current subview that presents something takes key events from the main view
     * controller.
     */
    public boolean shouldBeOwnerForKeyEvent() {
        return !isCurrentSubView();
    }

    /**
     * Hands off only when routes-to-app names a target other than __CURRENT__ and source-app shows
     * the action was not already forwarded. __MAIN__ from the main app stays here. Only script and
     * subview actions qualify, so routes-to-app with app "X" and action "popup" stays local.
     */
    public boolean shouldPassToOtherAppForActionWithParams(String actionType, PapyrusActionParams params) {
        String toApp = null;
        boolean routesToApp = params.boolValueForProperty("routes-to-app", false);
        if (routesToApp) {
            toApp = params.valueForProperty("app");
        }
        String fromApp = params.valueForProperty("source-app");
        if (toApp != null && !toApp.equals("__CURRENT__") && fromApp == null) {
            if ((mCatalog.getAppID() == null) && toApp.equals("__MAIN__")) {
                return false;
            }
            if (NSArray.getArrayWithObjects(new String[] { "script", "subview" }).contains(actionType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A named subview takes the action when switch-subview is set, or when the action is not one
     * that opens or changes a view. Subview "shelf" with action "alert" is handed over, while
     * "popup" is shown here.
     */
    public boolean shouldPassToOtherSubViewForActionWithParams(String actionType, PapyrusActionParams params) {
        String toSubView = params.valueForProperty("subview");
        if (toSubView != null && !toSubView.equals("__CURRENT__")) {
            boolean switchesToSubView = params.boolValueForProperty("switch-subview", false);
            if (switchesToSubView) {
                return true;
            }
            if (!NSArray.getArrayWithObjects(new String[] { "subview", "catalog", "subcatalog", "category", "page", "detail", "popup", "bottom-sheet", "work-start", "work-stop", "floating-start", "floating-stop" }).contains(actionType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ticks every 100 ms on the main looper. The null check skips messages that arrive after
     * stopDateTimer.
     */
    public void startDateTimer() {
        mDateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mDateTimer != null) {
                    handleDateTimer();
                }
            }
        });
    }
    
    /**
     * Expiry labels refresh every 30 seconds.
     */
    public void startExpiryTimer() {
        mExpiryTimer = TimerUtils.createScheduledTimer(30000, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mExpiryTimer != null) {
                    handleExpiryTimer();
                }
            }
        });
    }
    
    /**
     * Plays only if the store allows music for this catalog, over the full media range.
     */
    public void startPlayingBGM() {
        if (getMainStore().shouldPlayBGMForCatalog(mCatalog)) {
            mBgmPlayer.prepareWithURL(mCatalog.getBgmURL(), BKMediaTime.getFullTime());
            mBgmPlayer.play();
            mPlayingBGM = true;
        }
    }
    
    /**
     * Stops the player if it is active on the URL, otherwise the recorder on the same terms.
     * message-when-stop shows only when something stopped.
     */
    public void stopAudioWithParams(PapyrusActionParams params) {
        boolean stopped = false;
        
        Uri audioURL = getURLForAudioWithParams(params, false);
        if ((!mAudioPlayer.isStopped()) && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            stopped = true;
        }
        else {
            audioURL = getURLForAudioWithParams(params, true);
            if ((!mAudioRecorder.isFinished()) && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                stopped = true;
            }
        }

        if (stopped) {
            String message = params.valueForProperty("message-when-stop");
            if (message != null) {
                showMessage(message);
            }
        }
    }
    
    /**
     * Callers check for null first, as viewDidDisappear does.
     */
    public void stopDateTimer() {
        mDateTimer.cancel();
        mDateTimer = null;
    }
    
    public void stopExpiryTimer() {
        mExpiryTimer.cancel();
        mExpiryTimer = null;
    }

    public void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }
    
    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
        
    }
    
    /**
     * Store observer callbacks with empty bodies are here for the interface. The ones acted on are
     * URL submission, file and item downloads, purchases and catalog updates.
     */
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
     * Reports only failures of a submission this controller started, then clears the flags and the
     * follow-ups.
     */
    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int err) {
        if (mSubmittingToURL) {
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."), err);
            unfreeze();
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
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

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String panesName, int error) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> paymentMethods, int error) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    /**
     * A finished store file refreshes every view.
     */
    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile storeFile, String filePath) {
        updateCatalogView();
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> balances) {
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> balances) {
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int err) {

    }

    /**
     * Purchases can change point balances, so points are re-queried when any open view shows them.
     */
    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints rewardPoints, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints rewardPoints, ArrayList<PaymentInvoice> invoices) {
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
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
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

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
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile storeFile, long fileSize) {

    }


    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long fileSize) {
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

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    /**
     * The server response is filed into the current catalog using the section params of the
     * submit, then the follow-ups run.
     */
    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> params, Uri url, HashMap<String, Object> responseData) {
        if (mSubmittingToURL) {
            unfreeze();

            submitFormDataForCatalogWithParams(responseData, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult((HashMap<String, Object>) null);
            performScriptWhenDoneWithResult((HashMap<String, Object>) null);

            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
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

    /**
     * Only an update to the catalog on screen, compared by identifier, refreshes the screen.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String panesName) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> paymentMethods) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    /**
     * 206 is taken as partial and not alerted. The network error code gets the network message.
     */
    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile storeFile, int error) {
        if (error != 206) {
            String format = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
            String message = String.format(format, storeFile.getFilename());
            if (error == BaseKit.NetworkError) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, error);
        }

        updateCatalogView();
    }

    /**
     * A finished file lets the main view controller run the follow-ups attached to that file.
     */
    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile storeFile) {
        getMainViewController().performActionWhenDoneForFile(storeFile);
        getMainViewController().performScriptWhenDoneForFile(storeFile);

        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile storeFile, long fileSize) {
    }

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile storeFile, long expectedSize) {
        updateCatalogView();
    }

    @Override
    public void storeViewAddOperation(StoreBaseView view, Runnable operation) {
        addOperation(operation);
    }

    /**
     * An audio file URL is playable when the file exists and is not the one being recorded now.
     * Remote URLs count as playable, and other media types do not.
     */
    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri url, String mediaType) {
        if (mediaType.equals("audio")) {
            if (NSURL.isFileURL(url)) {
                String filePath = url.getPath();
                if (BKFileManager.fileExistsAtPath(filePath)) {
                    return mAudioRecorder.isFinished() || !url.equals(mAudioRecorder.getURL());
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView view, StoreItem item, boolean checksExpireTime) {
        MainViewBaseController mainViewController = getMainViewController();
        return mainViewController.containsItemInPurchasedProducts(item, checksExpireTime);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView view, StoreProduct product, boolean checksExpireTime) {
        MainViewBaseController mainViewController = getMainViewController();
        return mainViewController.containsItemsForProductInPurchasedProducts(product, checksExpireTime);
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView view, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        return null;
    }

    /**
     * Each pane that appears is tracked as its own screen.
     */
    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView view, int index, PanesObjectView panesView) {
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    /**
     * Reload scheduling and cancellation go to the top navigation view only.
     */
    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView view, ContainerObjectView containerView) {
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.cancelReloadingView(containerView);
    }

    @Override
    public void storeViewDidFireAction(StoreBaseView view, String actionNamespace, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        didFireAction(actionNamespace, dispatcher, params);
    }

    @Override
    public void storeViewDidRequestToAttachDataBinding(StoreBaseView view, ArrayList<String> identifiers) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.attachDataBinding(identifiers, view);
    }

    @Override
    public void storeViewDidRequestToDetachDataBinding(StoreBaseView view, ArrayList<String> identifiers) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.detachDataBinding(identifiers, view);
    }

    @Override
    public void storeViewDidRequestToDismissBottomSheetView(StoreBaseView view) {
        if (mBottomSheetView != null) {
            dismissBottomSheetView();
        }
    }

    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView view) {
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView view, String message) {
        freezeWithMessage(message);
    }

    /**
     * Shows a guide popup from the view's catalog showcases, or a new showcase unit in section
     * "__GUIDE__". Units marked snooze are not shown.
     */
    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView view, String identifier) {
        StoreCatalog catalog = view.getCatalog();

        DisplayUnit displayUnit = catalog.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};

            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }

        if (!NSDictionary.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, view.getCatalog(), view);
            // Set after presenting; dismissPopupView reads it to snooze the unit.
            mPresentingGuidePopup = true;
        }
    }

    /**
     * Reload requests go to the main view controller, so every subview refreshes.
     */
    @Override
    public void storeViewDidRequestToReloadMyBooksView(StoreBaseView view) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.reloadMyBooksView();
    }

    @Override
    public void storeViewDidRequestToReloadPackagesView(StoreBaseView view) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.reloadPackagesView();
    }

    @Override
    public void storeViewDidRequestToReloadPurchasesView(StoreBaseView view) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.reloadPurchasesView();
    }

    @Override
    public void storeViewDidRequestToReloadReadingsView(StoreBaseView view) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.reloadReadingsView();
    }

    @Override
    public void storeViewDidRequestToReloadWorksView(StoreBaseView view) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.reloadWorksView();
    }

    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView view) {
        unfreeze();
    }

    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView view) {
        updateCatalogView();
    }

    @Override
    public void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView view, PapyrusPackage papyrusPackage) {
        MainViewBaseController mainViewController = getMainViewController();
        mainViewController.updatePackagesViewForPackage(papyrusPackage);
    }

    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView view, ContainerObjectView containerView) {
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.scheduleToReloadView(containerView);
    }

    /**
     * Time sources report 0 from this controller.
     */
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView view, String timeSource) {
        return 0;
    }

    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String timeSource) {
        return 0;
    }

    @Override
    public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView view, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView view, StoreItem item) {
        MainViewBaseController mainViewController = getMainViewController();
        return mainViewController.getPurchasedProductContainsItem(item);
    }

    @Override
    public Number storeViewGetSoundWithURL(StoreBaseView view, Uri url) {
        return getSoundWithURL(url);
    }

    @Override
    public boolean storeViewIsFloating(StoreBaseView view) {
        return isFloating();
    }

    @Override
    public boolean storeViewIsLandscape(StoreBaseView view) {
        return isLandscape();
    }

    @Override
    public boolean storeViewIsMinimized(StoreBaseView view) {
        return isViewMinimized();
    }

    /**
     * Play and record state checks accept any URL when the given one is null.
     */
    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType) {
        return mediaType.equals("audio") && mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()));
    }

    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView view, StoreProduct product) {
        MainViewBaseController mainViewController = getMainViewController();
        return mainViewController.isProductPurchased(product);
    }

    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri url, String mediaType) {
        return mediaType.equals("audio") && mAudioRecorder.isRecording() && (url == null || url.equals(mAudioRecorder.getURL()));
    }

    @Override
    public boolean storeViewIsRotatingOrientation(StoreBaseView view) {
        return isRotatingOrientation();
    }

    @Override
    public void storeViewPlaySound(StoreBaseView view, Number identifier) {
        playSound(identifier);
    }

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
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {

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
    public void storeWillStartDownloadFile(MainStore store, StoreFile storeFile, long expectedSize) {
    }

    /**
     * Starting an item download refreshes every view.
     */
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long expectedSize) {
        updateCatalogView();
    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long expectedSize) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }

    /**
     * Script-facing wrapper. While activated, each call forwards to the controller with the
     * bridge's script context; after deactivate, calls return null or do nothing.
     */
    public static class Bridge extends JSObject implements StoreViewBaseControllerExport {
        public Bridge(BKScriptContext context, StoreViewBaseController controller) {
            super(context, StoreViewBaseControllerExport.class);
            mController = controller;
            mActivated = true;
        }

        private StoreViewBaseController mController;
        private boolean mActivated;

        @Override
        public Object status(String key) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?toValue(mController.scriptStatusForKey(context,key)):null;
        }

        @Override
        public Object value(String key) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?toValue(mController.scriptValueForKey(context,key)):null;
        }

        @Override
        public Object settings(String key) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptSettingsForKey(context,key):null;
        }

        @Override
        public PapyrusObjectView.Bridge object(String object_id) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptObjectForIdentifier(context,object_id):null;
        }

        @Override
        public Object group(String object_id) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptGroupForIdentifier(context,object_id):null;
        }

        @Override
        public Object data(String data_id, String param_id) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?toValue(mController.scriptDataForKeyWithIdentifier(context,data_id,param_id)):null;
        }

        @Override
        public void update(String data_id, HashMap<String,Object> query, HashMap<String,Object> updated_data) {
            BKScriptContext context = (BKScriptContext)getContext();
            if(mActivated)
                mController.scriptUpdateDataBindingForIdentifier(context,data_id,query,updated_data);
        }

        @Override
        public void action(String event_id, HashMap<String,Object> query) {
            BKScriptContext context = (BKScriptContext)getContext();
            if(mActivated)
                mController.scriptDidFireAction(context,event_id,query);
        }

        @Override
        public StoreCatalog.Bridge catalog(Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptCatalogForIdentifier(context,toString(value)):null;
        }

        @Override
        public StoreBaseView.Bridge view(String view_id) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptViewForIdentifier(context,view_id):null;
        }

        @Override
        public MyBooksItemList.Bridge bookcase(Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptBookcaseForIdentifier(context,toString(value)):null;
        }

        @Override
        public Object module(String module_id, Object param_id) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mActivated?mController.scriptModuleForKey(context,module_id,toString(param_id)):null;
        }

        @Override
        public void product(String object_id, Object callback) {
            BKScriptContext context = (BKScriptContext)getContext();
            if(mActivated)
                mController.scriptProductForIdentifier(context,object_id,callback);
        }

        @Override
        public void membership(String object_id, Object callback) {
            BKScriptContext context = (BKScriptContext)getContext();
            if(mActivated)
                mController.scriptMembershipForIdentifier(context,object_id,callback);
        }

        @Override
        public void points(String object_id, Object callback) {
            BKScriptContext context = (BKScriptContext)getContext();
            if(mActivated)
                mController.scriptPointsForIdentifier(context,object_id,callback);
        }

        public StoreViewBaseController getController() {
            return mController;
        }

        public void deactivate() {
            mActivated = false;
        }
    }

    /**
     * Stores form data as a display unit in the first named section: collection, showcase, panes,
     * banner, subview or subcatalog. The unit id defaults to __COLLECTION__, __SHOWCASE__,
     * __PANES__ or __BANNER__, so showcase="notes" without display-unit stores unit __SHOWCASE__
     * in showcase notes. The unit is also cached.
     */
    public void submitFormDataForCatalogWithParams(HashMap<String,Object> dict, StoreCatalog catalog, PapyrusActionParams params) {
        DisplayUnit unit = null;
        String s;
        if((s=params.valueForProperty("collection")) != null) {
            String dunit_id = params.valueForProperty("display-unit","__COLLECTION__");
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(dunit_id,"collection",s,udata);
            catalog.setDisplayUnitInCollectionOfName(unit,s);
        }
        else if((s=params.valueForProperty("showcase")) != null) {
            String dunit_id = params.valueForProperty("display-unit","__SHOWCASE__");
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(dunit_id,"showcase",s,udata);
            catalog.setDisplayUnitInShowcaseOfName(unit,s);
        }
        else if((s=params.valueForProperty("panes")) != null) {
            String dunit_id = params.valueForProperty("display-unit","__PANES__");
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(dunit_id,"panes",s,udata);
            catalog.setDisplayUnitInPanesOfName(unit,s);
        }
        else if((s=params.valueForProperty("banner")) != null) {
            String dunit_id = params.valueForProperty("display-unit","__BANNER__");
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(dunit_id,"banner",s,udata);
            catalog.setDisplayUnitInBannerOfName(unit,s);
        }
        else if((s=params.valueForProperty("subview")) != null) {
            // Subview and subcatalog units are named by the section value itself and belong to
            // section "catalog".
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(s,"subview","catalog",udata);
            catalog.setDisplayUnitForSubView(unit,s);
        }
        else if((s=params.valueForProperty("subcatalog")) != null) {
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(s,"subcatalog","catalog",udata);
            catalog.setDisplayUnitForSubcatalog(unit,s);
        }
        else {
            return;
        }
        catalog.cacheDisplayUnit(unit);
    }

    /**
     * Cloud submission uses display-unit as the record identifier. Without it nothing is sent and
     * no flag is set.
     */
    public void submitFormDataToCloudWithParams(HashMap<String,Object> dict, PapyrusActionParams params) {
        String s = params.valueForProperty("display-unit");
        if(s != null) {
            String msg = BKResources.getLocalizedString(R.string.info_registering,"등록 중...");
            freezeWithMessage(msg);
            getMainCloud().saveUserDataForIdentifier(dict,s);
            mSubmittingToCloud = true;
        }
    }

    /**
     * URL submission also needs display-unit; its params are kept for the response.
     */
    public void submitFormDataToURLWithParams(HashMap<String,Object> dict, Uri url, PapyrusActionParams params) {
        String s = params.valueForProperty("display-unit");
        if(s != null) {
            String msg = BKResources.getLocalizedString(R.string.info_registering,"등록 중...");
            freezeWithMessage(msg);
            getMainStore().submitDataToURL(dict,url);
            mSubmittingToURL = true;
            mParamsForSubmitting = params;
        }
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    /**
     * Flips music on or off, records the disabled state per catalog in the store, and refreshes
     * views.
     */
    public void togglePlayingBGM() {
        if(mPlayingBGM == false) {
            mBgmPlayer.prepareWithURL(mCatalog.getBgmURL(),BKMediaTime.getFullTime());
            mBgmPlayer.play();
            getMainStore().setBgmDisabled(false,mCatalog);
            mPlayingBGM = true;
        }
        else {
            mBgmPlayer.stop();
            getMainStore().setBgmDisabled(true,mCatalog);
            mPlayingBGM = false;
        }
        updateCatalogView();
    }

    /**
     * Tap handling for the tablet detail: a lift outside the container's bounds dismisses the
     * whole detail stack.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        if(event.getPointerCount() > 0) {
            StoreNavigationView nav_view = getTopmostNavigationView();
            Point p = UIView.getLocationInView(event,nav_view.getDetailContainer());
            if(nav_view.getDetailContainer().getBounds().contains(p) == false) {
                dismissDetailView();
            }
        }
    }

    /**
     * Only views with both a screen name and a display unit are tracked.
     */
    public void trackScreenForStoreView(StoreBaseView view) {
        StoreCatalog catalog = view.getCatalog();
        String s = view.getScreenName();
        DisplayUnit unit = view.getDisplayUnit();
        if(s != null && unit != null) {
            getMainAnalytics().trackScreenForCatalog(catalog,s,unit);
        }
    }

    /**
     * Status and subviews refresh in the shared order, followed by date, media and time views.
     */
    public void updateCatalogView() {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updateStatus();
                stack_view.updateSubviews();
            }
            nav_view.updateStatus();
            nav_view.updateSubviews();
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updateStatus();
            stack_view.updateSubviews();
        }
        if((sview=mPopupView) != null) {
            sview.updateStatus();
            sview.updateSubviews();
        }
        if((sview=mBottomSheetView) != null) {
            sview.updateStatus();
            sview.updateSubviews();
        }
        mCatalogView.updateStatus();
        mCatalogView.updateSubviews();
        updateDateLabels();
        updateMediaViews();
        updateTimeViews();
    }

    public void updateDateLabels() {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updateDateLabels();
            }
            nav_view.updateDateLabels();
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updateDateLabels();
        }
        if((sview=mPopupView) != null)
            sview.updateDateLabels();
        if((sview=mBottomSheetView) != null)
            sview.updateDateLabels();
        mCatalogView.updateDateLabels();
    }

    public void updateExpiryLabels() {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updateExpiryLabels();
            }
            nav_view.updateExpiryLabels();
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updateExpiryLabels();
        }
        if((sview=mPopupView) != null)
            sview.updateExpiryLabels();
        if((sview=mBottomSheetView) != null)
            sview.updateExpiryLabels();
        mCatalogView.updateExpiryLabels();
    }

    public void updateMediaViews() {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updateMediaViews();
            }
            nav_view.updateMediaViews();
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updateMediaViews();
        }
        if((sview=mPopupView) != null)
            sview.updateMediaViews();
        if((sview=mBottomSheetView) != null)
            sview.updateMediaViews();
        mCatalogView.updateMediaViews();
    }

    public void updatePackagesViewForPackage(PapyrusPackage ppkg) {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updatePackagesViewForPackage(ppkg);
            }
            nav_view.updatePackagesViewForPackage(ppkg);
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updatePackagesViewForPackage(ppkg);
        }
        if((sview=mPopupView) != null)
            sview.updatePackagesViewForPackage(ppkg);
        if((sview=mBottomSheetView) != null)
            sview.updatePackagesViewForPackage(ppkg);
        mCatalogView.updatePackagesViewForPackage(ppkg);
    }

    /**
     * Points are requested only for the topmost view.
     */
    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView sview = getTopmostStoreView();
        if(sview.needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    public void updateTimeViews() {
        StoreBaseView sview;
        for(StoreNavigationView nav_view : mNavigationStack) {
            for(StoreBaseView stack_view : nav_view.getDetailStack()) {
                stack_view.updateTimeViews();
            }
            nav_view.updateTimeViews();
        }
        for(StoreBaseView stack_view : mCatalogView.getDetailStack()) {
            stack_view.updateTimeViews();
        }
        if((sview=mPopupView) != null)
            sview.updateTimeViews();
        if((sview=mBottomSheetView) != null)
            sview.updateTimeViews();
        mCatalogView.updateTimeViews();
    }

    /**
     * Releases the delegates only where they still point here, so a controller that has since
     * taken them keeps them. Observers are removed, timers stopped and music paused.
     */
    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        if(getBooksStorage().getDelegate() == this) {
            getBooksStorage().setDelegate(null);
        }
        if(getFileStorage().getDelegate() == this) {
            getFileStorage().setDelegate(null);
        }
        getMainStore().removeObserver(this);
        getMainCloud().removeObserver(this);

        suspendObjectsOnCurrentView();
        if(mExpiryTimer != null)
            stopExpiryTimer();
        if(mDateTimer != null)
            stopDateTimer();
        if(mBgmPlayer.isPlaying())
            mBgmPlayer.pause();
    }

    /**
     * mDetailViewSize comes from the detail container's first bounds, and the detail style is
     * chosen by device class.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        mCatalogView.setAvoidsUpdating(mContainerMode);

        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();

        mFlipsDetailView = BaseKit.isTablet();

        prepareCatalogView();

        // track screen view

        trackScreenForStoreView(mCatalogView);
    }

    /**
     * Registers as observer and delegate again, refreshes, resumes the topmost view, starts any
     * stopped timer and resumes paused music.
     */
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        updateCatalogView();

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        if(mExpiryTimer == null) startExpiryTimer();
        if(mDateTimer == null) startDateTimer();
        if(mBgmPlayer.isPaused()) mBgmPlayer.play();
    }
}
