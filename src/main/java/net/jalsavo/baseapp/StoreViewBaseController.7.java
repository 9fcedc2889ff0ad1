package net.jalsavo.baseapp;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Drives the store screens. The catalog view sits at the base, with pushed page views above it in
 * mNavigationStack. Each navigation view keeps its own stack of detail views. At most one popup
 * (mPopupView) and one bottom sheet are kept on top.
 */
public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl,
        MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate,
        StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate,
        UIImagePickerController.Delegate {
    private StoreBottomSheetBaseView mBottomSheetView;
    private boolean mFlipsDetailView;
    private RunBlock mHandlerForDisplayUnit;
    private RunBlock mHandlerForReview;
    private ArrayList<StoreNavigationView> mNavigationStack;
    private StoreCatalogBaseView mCatalogView;
    private StorePopupBaseView mPopupView;
    private BKAudioPlayer mAudioPlayer;
    private BKAudioRecorder mAudioRecorder;
    private BKAudioPlayer mBgmPlayer;
    private ContainerObjectView mActionOwner;

    public void presentDetailViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView, final View flipView) {
        final StoreDetailBaseView detailView = (StoreDetailBaseView)BaseKit.loadFromXmlForClass(getClassForDetailView());
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                final StoreNavigationView navigationView = getTopmostNavigationView();
                // Flip mode fades the detail in over a dim layer instead of sliding it. The layer
                // starts transparent and ignores touches, and the container starts at alpha 0, so
                // nothing shows or reacts before the animation.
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
                    // Slide mode parks the container one root width to the right, just off screen.
                    // With a 1080-wide root it starts at x = 1080 and animates to x = 0.
                    PMobService.setViewFrame(getRootView().getBounds().width, 0f, getRootView().getBounds().width, getRootView().getBounds().height, navigationView.getDetailContainer());
                    getRootView().addView(navigationView.getDetailContainer());
                }
                detailView.setFrame(navigationView.getDetailContainer().getBounds());
                // Tablets hide the back button on detail views.
                detailView.setBackButtonHidden(BaseKit.isTablet());

                // This runs before the new view joins a stack, so it still acts on the view being
                // covered.
                suspendObjectsOnCurrentView();

                // The view is pushed before setDisplayUnit and didAppear. The refresh calls below
                // then see it as the topmost view.
                navigationView.getDetailStack().add(detailView);
                detailView.setDisplayUnit(displayUnit, catalog);
                detailView.didAppear();

                navigationView.getDetailContainer().addView(detailView);
                if (mFlipsDetailView) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        public void run() {
                            navigationView.getDetailContainer().setAlpha(1f);
                            // 179 of 255 gives black at about 70% opacity behind the detail.
                            navigationView.getDimView().setBackgroundColor(Color.argb(179, 0, 0, 0));
                        }
                    }, new RunBlock() {
                        @Override
                        public void run(Object value) {
                            // Touches on the dim layer are enabled only once the fade has
                            // finished. Taps made during the animation are not routed to this
                            // controller.
                            navigationView.getDimView().setUserInteractionEnabled(true);
                            navigationView.getDimView().setTouchResponder(StoreViewBaseController.this);
                        }
                    });
                }
                else {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        public void run() {
                            PMobService.setViewFrame(0f, 0f, getRootView().getBounds().width, getRootView().getBounds().height, navigationView.getDetailContainer());
                        }
                    });
                }

                // These refreshes run after the push so they reflect the newly shown view.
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
        // The completion block ends with unfreeze(). A catalog still null once extendDisplayUnit
        // returns is taken to mean that block has not run yet, so a busy message covers the wait.
        if (detailView.getCatalog() == null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    /**
     * When the requested source is not available, the user gets an alert and no picker is shown.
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
        // Editing is allowed unless "allows-editing" is set to false.
        imagePicker.setAllowsEditing(params.boolValueForProperty("allows-editing", true));
        imagePicker.setDelegate(this);
        // A camera device is chosen only for the camera source.
        if (sourceType == UIImagePickerController.SourceType.Camera) {
            imagePicker.setCameraDevice(getCameraDeviceForImageWithParams(params));
        }
        // The picker is presented on the topmost controller, which need not be this one.
        topController.presentViewController(imagePicker, true, null);
    }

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
        // Key-event ownership is taken at once, without waiting for the completion block.
        if (shouldBeOwnerForKeyEvent()) {
            getMainViewController().addOwnerForKeyEvent(this);
        }
    }

    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, StoreBaseView hostView) {
        final StorePopupBaseView popupView = (StorePopupBaseView)BaseKit.loadFromXmlForClass(getClassForPopupView());
        popupView.setDelegate(this);
        popupView.setHostView(hostView);
        popupView.setLayout(mCatalogView.getLayout());
        // The host's owner is recorded before loading starts. It is null when there is no host
        // view.
        mActionOwner = hostView != null ? hostView.getOwner() : null;
        popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
            @Override
            public void run(Object value) {
                float x = 0, y = 0, width = getRootView().getBounds().width, height = getRootView().getBounds().height;
                popupView.setFrame(new Rect(x, y, width, height));
                popupView.setAlpha(0);

                // Only one popup is kept. The previous one fades out over 300 ms and is removed
                // and released after the fade. Its didDisappear is called right away, before the
                // fade ends.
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
                    lastPopupView.didDisappear();
                }

                suspendObjectsOnCurrentView();

                // mPopupView moves to the new popup while the old one may still be fading. The old
                // one is reached only through the captured lastPopupView.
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

    public void promptToRestorePurchases() {
        String text = BKResources.getLocalizedString(R.string.msg_mybooks_025, "구매 복원을 진행합니다.");
        this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), text, null, BKResources.getLocalizedString(R.string.label_restore_purchases, "구매 복원"), null);
    }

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
     * Resolves a display unit by "source" and passes it to done. For "cloud" and for a review
     * whose item is known to the cloud, the answer arrives later through a stored handler. Only
     * one handler of each kind is held, so a newer request replaces an older one. done is never
     * called for "cloud" without "display-unit", or when the default lookup returns null.
     */
    public void queryDisplayUnitForParams(final PapyrusActionParams params, final StoreCatalog catalog, final RunBlock done) {
        String source = params.valueForProperty("source");
        if (source != null && source.equals("cloud")) {
            String identifier = params.valueForProperty("display-unit");
            if (identifier != null) {
                // Stays frozen until the cloud answers and the stored handler runs.
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
                getMainCloud().inquireUserDataForIdentifier(identifier);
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
            CloudItem item = (identifier != null) ? getMainCloud().getItemForIdentifier(identifier) : null;
            if (item != null) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
                getMainCloud().inquireReviewForItem(item);
                mHandlerForReview = new RunBlock() {
                    @Override
                    public void run(Object value) {
                        PapyrusReview review = (PapyrusReview)value;
                        // The review's text, updatedDate and source are added to the unit after
                        // the auxiliary data.
                        HashMap<String, Object> dict = new HashMap<>();
                        dict.put("text", review.getText());
                        dict.put("updatedDate", review.getUpdatedDate());
                        dict.put("source", review.getSource());
                        appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                        displayUnit.appendDataDict(dict);
                        done.run(displayUnit);
                    }
                };
            }
            else {
                // For an item the cloud does not know, the review kept in local books storage is
                // used, and done is called at once.
                HashMap<String, Object> dict = getAuxiliaryDictForIdentifierWithReview(identifier, getBooksStorage().getItemForIdentifier(identifier).getReview());
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                displayUnit.appendDataDict(dict);
                done.run(displayUnit);
            }
        }
        else {
            DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit, catalog, params);
                done.run(displayUnit);
            }
        }
    }

    public void recordAudioWithParams(PapyrusActionParams params) {
        Uri aUrl = getURLForAudioWithParams(params, true);
        // Toggle on an active recording pauses it, or stops it when "stop-when-paused" is set.
        // This applies only when no URL is given or the URL matches the one being recorded.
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
            // Each message is shown only if the matching property is present.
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

    @Override
    public void release() {
        super.release();

        disposeAllSounds();
        mAudioPlayer.release();
        mAudioRecorder.release();
        mBgmPlayer.release();
    }

    /**
     * Reload order is the same in every reload method: each navigation view's detail stack, then
     * that navigation view, then the catalog's detail stack, then the popup and bottom sheet if
     * present, and the catalog view last.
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

    public void reloadScheduledViewsOnCurrentView() {
        // Expects at least one navigation view to exist. No null check is made.
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.reloadScheduledViews();
    }
}
