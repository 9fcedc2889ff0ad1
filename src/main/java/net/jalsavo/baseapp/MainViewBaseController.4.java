package net.jalsavo.baseapp;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.MPRemoteCommand;
import net.jalsavo.basekit.MPRemoteCommandCenter;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller. It observes the store, cloud, tracker, ads, storage, billing and
 * device/network sources, and routes their events to scripts, prompts and sub-controllers.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer {
    // Fields
    private String mIdentifier;
    MainStore mMainStore;
    MyBooksStorage mBooksStorage;
    private BookcaseStorage mBookcaseStorage;
    private PackageStorage mPackageStorage;
    private StoreFileStorage mFileStorage;
    private MainCloud mMainCloud;
    private UserSuggestHelper mSuggestHelper;
    private BKScriptRuntime mScriptRuntime;
    private HashMap<String,Object> mRemoteCommands;
    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;

    private PapyrusPackage mOpenedPackage;
    private String mReadingEpisode;
    private MyBooksItem mReadingItem;
    private StoreEvent mEventToPrompt;
    private PapyrusActionParams mParamsToPrompt;
    private String mAppVersionToPrompt;
    private MyBooksItem mItemToPrompt;
    private StoreFile mFileToPrompt;
    private StoreProduct mProductToPrompt;
    private PricingProduct mPricingProductToPrompt;
    private HashMap<String,ArrayList<StoreBaseView>> mDataBindings;

    SubViewController mActionDispatcher;

    /**
     * Registers a remote-control handler only for actions that have a "when control" script. Each
     * target is kept in mRemoteCommands under its action name so resetRemoteCommands can remove it
     * later. Calling this twice without a reset would register duplicate handlers.
     */
    public void configureRemoteCommands()
    {
        MPRemoteCommandCenter commandCenter = MPRemoteCommandCenter.getSharedCommandCenter();

        if (hasScriptWhenControlForAction("play")) {
            Object theTarget = commandCenter.getPlayCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("play");
                    // Reports Success whatever the script does, so the remote command is never
                    // seen as failed.
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("play", theTarget);
        }

        if (hasScriptWhenControlForAction("pause")) {
            Object theTarget = commandCenter.getPauseCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("pause");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("pause", theTarget);
        }

        if (hasScriptWhenControlForAction("prev")) {
            Object theTarget = commandCenter.getPreviousTrackCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("prev");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("prev", theTarget);
        }

        if (hasScriptWhenControlForAction("next")) {
            Object theTarget = commandCenter.getNextTrackCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("next");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("next", theTarget);
        }

        if (hasScriptWhenControlForAction("forward")) {
            Object theTarget = commandCenter.getSkipForwardCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("forward");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("forward", theTarget);
        }

        if (hasScriptWhenControlForAction("rewind")) {
            Object theTarget = commandCenter.getSkipBackwardCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("rewind");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("rewind", theTarget);
        }

        if (hasScriptWhenControlForAction("seek")) {
            Object theTarget = commandCenter.getChangePlaybackPositionCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("seek");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("seek", theTarget);
        }
    }

    /**
     * A purchase counts if the store knows it. Failing that, the cloud entry with the same
     * identifier decides. With no such cloud entry the answer is false.
     */
    public boolean containsItemInPurchasedProducts(StoreItem item, boolean includeHidden) {
        if (mMainStore.containsItemInPurchasedProducts(item, includeHidden)) {
            return true;
        } else {
            CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
            if (cloudItem != null) {
                return mMainCloud.containsItem(cloudItem, includeHidden);
            } else {
                return false;
            }
        }
    }

    /**
     * The store is checked before the cloud, and a match in either is enough.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includeHidden) {
        if (mMainStore.containsItemsForProductInPurchasedProducts(product, includeHidden)) {
            return true;
        } else if (mMainCloud.containsItemsForProduct(product, includeHidden)) {
            return true;
        } else {
            return false;
        }
    }

    // PapyrusContentsView.Delegate
    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView view) {
        dismissContentsView();
    }

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView view, long location) {
        // A null episode is passed with the selected location, and the contents view is closed
        // after the book is presented.
        presentBookViewControllerForEpisode(view.getBook(), null, location, true);
        dismissContentsView();
    }

    // Helpers for shortcuts
    public void createShortcutForAppWithParams(PapyrusActionParams params, String identifier) {
        PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(identifier);
        if (pkg != null) {
            UIImage icon = mPackageStorage.getImageForIdentifier(identifier, "icon", false);
            createShortcutForPackage(pkg, icon);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            performActionWhenDoneWithResult(null, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            performScriptWhenDoneWithResult(null, mActionDispatcher);
        }
    }

    /**
     * Forwarded to the app delegate's main controller only when this controller has an identifier.
     * Otherwise the call does nothing.
     */
    public void createShortcutForPackage(PapyrusPackage pkg, UIImage icon) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        if (mIdentifier != null) {
            appDelegate.getMainController().createShortcutForPackage(pkg, icon);
        }
    }

    /**
     * The class must declare a constructor taking a MainViewBaseController, the shape of a
     * non-static inner class of this controller. Any reflection failure is printed and yields
     * null, so callers must handle a null result.
     */
    public SubViewController createSubViewController(Class viewControllerClass) {
        SubViewController controller = null;
        try {
            Constructor<?> ctor = viewControllerClass.getDeclaredConstructor(MainViewBaseController.class);
            controller = (SubViewController) ctor.newInstance(MainViewBaseController.this);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return controller;
    }

    /**
     * Keys without a binding list are skipped. Lists left empty stay in mDataBindings.
     */
    public void detachDataBinding(ArrayList<String> keys, StoreBaseView view) {
        for (String key : keys) {
            ArrayList<StoreBaseView> views = mDataBindings.get(key);
            if (views != null) {
                views.remove(view);
            }
        }
    }

    // BKDevice.Observer methods

    @Override
    public void deviceDidChangeOrientation(UIApplication.UIInterfaceOrientation orientation) {}

    /**
     * The update check runs only on the controller without an identifier, and only for the catalog
     * identified "MainApp". A forced update needs both a newer recent version and a required
     * version above the current one. For example, with app 1.2, recent 1.5 and required 1.3, the
     * update is forced; with required 1.0, the user is prompted only if the suggest helper still
     * wants it.
     */
    public void didActivateCatalog(final StoreCatalog catalog) {
        if (mIdentifier == null) {
            if (catalog.getIdentifier().equals("MainApp")) {
                // Check the version of app
                String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
                String recentAppVersion = catalog.getRecentAppVersion();
                String requiredAppVersion = catalog.getRequiredAppVersion();
                if (recentAppVersion != null && NSString.compareVersion(appVersion, recentAppVersion) < 0) {
                    if (requiredAppVersion != null && NSString.compareVersion(appVersion, requiredAppVersion) < 0) {
                        this.forceToUpdateApp(recentAppVersion);
                    } else if (mSuggestHelper.needsUpdatingApp(recentAppVersion)) {
                        this.promptToUpdateApp(recentAppVersion);
                    }
                }
            }
        }

        // Perform autorun
        if (mMainStore.shouldAutorunForCatalog(catalog)) {
            final DisplayUnit displayUnit = catalog.getAutorun();
            final String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
            final boolean runOnce = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "run-once");
            if (action.length() > 0) {
                BaseKit.performBlockAfterDelay(100, new Runnable() {
                    @Override
                    public void run() {
                        performActionForDisplayUnit(action, displayUnit, catalog);
                        if (runOnce) {
                            mMainStore.snoozeAutorunForCatalog(catalog);
                        }
                    }
                });
            }
        }

        // This test uses the catalog name, while the update check above uses the identifier.
        // Existing remote-command targets are removed first so handlers do not pile up across
        // activations. New ones are added only while a main controller exists.
        if (catalog.getName().equals("MainApp")) {
            if (mRemoteCommands.size() > 0) {
                resetRemoteCommands();
            }
            if (mMainController != null) {
                configureRemoteCommands();
            }
        }
    }

    public void didAddItems(ArrayList<MyBooksItem> change, MyBooksItemList cause) {
        showMessage(String.format(BKResources.getLocalizedString(R.string.msg_mybooks_023, "\u2018%s\u2019에 도서가 추가되었습니다."), cause.getTitle()));
        // The list is flagged as having a recent expiry only when the added items include expiring
        // ones. The flag is never cleared here.
        if (hasExpiryItems(change)) {
            cause.setObjectForKey("hasRecentExpiry", true);
        }
    }

    // Alert buttons: the tag identifies the alert, the index the pressed button
    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        if (tag == 1001) {
            presentCloudView();
        } else if (tag == 1002) {
            if (index == 1) {
                presentCloudView();
            }
        } else if (tag == 1003) {
            if (index == 1) {
                processEvent(mEventToPrompt);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mEventToPrompt = null;
        } else if (tag == 1004) {
            if (index == 1) {
                restorePurchases();
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1005) {
            if (index == 1) {
                updateApp(mAppVersionToPrompt);
            }
            // For the optional update, index 2 snoozes and index 0 ignores this version for good.
            if (index == 2) {
                mSuggestHelper.snoozeUpdatingApp(mAppVersionToPrompt);
            }
            if (index == 0) {
                mSuggestHelper.ignoreUpdatingApp(mAppVersionToPrompt);
            }
            mAppVersionToPrompt = null;
        } else if (tag == 1006) {
            if (index == 1) {
                updateApp(mAppVersionToPrompt);
            }
            // For the forced update, declining closes the controller rather than letting the app
            // continue on an older version.
            if (index == 0) {
                finish();
            }
            mAppVersionToPrompt = null;
        } else if (tag == 1007) {
            if (index == 1) {
                rateApp();
            }
            if (index == 2) {
                mSuggestHelper.ignoreRatingApp();
            }
            if (index == 0) {
                mSuggestHelper.snoozeRatingApp();
            }
        } else if (tag == 1008) {
            if (index == 1) {
                purchaseProduct(mProductToPrompt, mPricingProductToPrompt);
            }
            mProductToPrompt = null;
            mPricingProductToPrompt = null;
        } else if (tag == 1009) {
            if (index == 1) {
                final Uri url = mParamsToPrompt.URLForProperty("url");
                final String target = mParamsToPrompt.valueForProperty("target", "embed");
                if (url != null) {
                    // Opening is delayed 500 ms. The URL and target are captured first because
                    // mParamsToPrompt is cleared right after. A missing "target" defaults to
                    // "embed", and a missing URL opens nothing.
                    BaseKit.performBlockAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            openURLWithTarget(url, target);
                        }
                    });
                }
            }
            mParamsToPrompt = null;
        } else if (tag == 1010) {
            if (index == 1) {
                cancelDownloadingItem(mItemToPrompt);
            }
            mItemToPrompt = null;
        } else if (tag == 1011) {
            if (index == 1) {
                cancelDownloadingFile(mFileToPrompt);
            }
            mFileToPrompt = null;
        } else if (tag == 1012) {
            if (index == 1) {
                removeItemsInBookcase(NSArray.getArrayWithObjects(mItemToPrompt), mBookcaseStorage.getDefaultBookcase());
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mItemToPrompt = null;
        } else if (tag == 1013) {
            if (index == 1) {
                removeFiles(NSArray.getArrayWithObjects(mFileToPrompt));
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mFileToPrompt = null;
        } else if (tag == 1014) {
            if (index == 1) {
                discardBookForItems(NSArray.getArrayWithObjects(mItemToPrompt));
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mItemToPrompt = null;
        } else if (tag == 1015) {
            if (index == 1) {
                // For cache clearing and both resets, the when-done action and script run only
                // from the completion handler, after the asynchronous work ends.
                clearAllCacheWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1016) {
            if (index == 1) {
                resetCatalogsWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1017) {
            if (index == 1) {
                resetAppWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        }
    }

    // Papyrus - internal events

    public void didCloseAppForIdentifier(final String identifier) {
        if (mOpenedPackage != null && mOpenedPackage.getIdentifier().equals(identifier)) {
            if (mMainController != null) {
                performScriptWhenCloseForPackage(mOpenedPackage);
            }
            mOpenedPackage = null;
        } else {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(identifier);
                    if (pkg != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMainController != null) {
                                    performScriptWhenCloseForPackage(pkg);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    // BKViewController methods

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();

        if (!isViewControllerPresented()) {
            if (mReadingItem != null) {
                // The item's status is updated and synchronized before the storage saves location,
                // marks and reading steps from it. Items that cannot sync to the cloud hand their
                // marks to the save-marks script instead.
                mReadingItem.updateStatus();
                mReadingItem.synchronize();
                if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
                    mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
                    mBooksStorage.syncMarksForItem(mReadingItem);
                    mBooksStorage.syncReadingStepsForItem(mReadingItem);
                } else {
                    if (mMainController != null) {
                        performScriptWhenSaveMarksForItem(mReadingItem.getMarks(), mReadingItem);
                    }
                }
            }
            // These saves do not depend on an open book, so they run even when mReadingItem is
            // null.
            mBooksStorage.saveDownloadQueue();
            mBooksStorage.saveSyncQueue();
            mBooksStorage.recordLastWorkingDate();
            mFileStorage.saveDownloadQueue();
            mBookcaseStorage.synchronize();
            mScriptRuntime.synchronize();

            if (mMainController != null) {
                mMainController.didEnterBackground();
            }
            if (mSidebarController != null) {
                mSidebarController.didEnterBackground();
            }

            SubViewController topmostController = getTopmostSubViewController();
            if (topmostController != null) {
                topmostController.didEnterBackground();
            }

            mSuggestHelper.didEnterBackground();
        } else {
            UIViewController presentedController = getPresentedViewController();
            if (presentedController instanceof BKViewController) {
                BKViewController presentedView = (BKViewController) presentedController;
                presentedView.didEnterBackground();
            }
        }
    }

}
