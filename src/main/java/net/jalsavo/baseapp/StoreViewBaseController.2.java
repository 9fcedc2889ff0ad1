package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Controller for one store subview that turns Papyrus actions into store navigation, form
 * submission, media and object-view operations, and passes anything it cannot handle to the main
 * view controller. It also registers as observer or delegate for the store, cloud, storage, bottom
 * sheet, audio and image picker callbacks.
 */
public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl, MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, UIImagePickerController.Delegate {
    private PapyrusActionDispatcher mActionDispatcher;
    private StoreCatalog mCatalog;
    private ArrayList<StoreNavigationView> mNavigationStack;
    private HashMap<String, String> mVariablesForSubView;
    private StoreCatalogBaseView mCatalogView;
    private StorePopupBaseView mPopupView;
    private StoreBottomSheetBaseView mBottomSheetView;
    private boolean mDownloadingCatalog;
    private PapyrusActionPrompt mActionPrompt;

    /**
     * Entry point for every action fired from this subview. The checks run in a fixed order and
     * each can end the call: hand-off to another app, then to another subview, then the login,
     * adult and network requirements, then object, owner or group targets. Only after all of these
     * does the action name get matched, and any name that is not matched goes to the main view
     * controller.
     */
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Stored before any early return, so this always holds the dispatcher of the latest
        // action, including actions that are handed off or refused below.
        mActionDispatcher = dispatcher;

        if (shouldPassToOtherAppForActionWithParams(action, params)) {
            final BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
            final DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            final String appIdentifier = params.valueForProperty("app");
            // The receiving app is told where the action came from. A controller with no app ID
            // reports itself as "__MAIN__".
            displayUnit.appendDataDict(new HashMap<String,Object>() {{ put("source-app", (getAppID() != null ? getAppID() : "__MAIN__")); }});
            // Only a hand-off whose target is "__MAIN__" also carries "needs-updating-catalog" set
            // to "no".
            if (appIdentifier.equals("__MAIN__")) {
                displayUnit.appendDataDict(new HashMap<String,Object>() {{ put("needs-updating-catalog", "no"); }});
            }
            appDelegate.performActionForDataDictWithAppIdentifier(displayUnit.getDataDict(), appIdentifier);
            return;
        }

        if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
            DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
            getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
            return;
        }

        // Login is checked before the adult and network checks. A logged-out user therefore sees
        // the login prompt even when the action would also fail those checks.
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

        // A targeted action goes only to the matching view. If the view is missing or destroyed,
        // the action is dropped silently and is never treated as a store action.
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
            if (objectViews != null) {
                // Destroyed members of the group are skipped and the others still get the action.
                // A null group list does nothing.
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
            // Reloading the catalog, or any view that turns out to be the catalog view, first
            // recomputes the template variables for the subview. That way the reload uses current
            // values rather than the ones captured earlier.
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
            StoreCatalog catalog = getCatalogForParams(params);
            String subcatalog = getSubcatalogForParams(params, catalog);
            String target = params.valueForProperty("target");

            // A catalog from another app that is not the current one is not downloaded here. It is
            // opened by identifier through the main view controller, and the rest of the action is
            // skipped.
            if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
                return;
            }

            // needsToPresentForTarget decides between stacking a new catalog view and replacing
            // the contents of the current one.
            if (needsToPresentForTarget(target, catalog)) {
                if (subcatalog != null) {
                    presentCatalogViewForCatalog(catalog, subcatalog);
                }
                else {
                    presentCatalogViewForCatalog(catalog);
                }
            }
            else {
                if (subcatalog != null) {
                    setSubcatalog(subcatalog);
                }
                else {
                    setCatalog(catalog);
                }
            }
        }
        else if (action.equals("subcatalog")) {
            StoreCatalog catalog = getCatalogForParams(params);
            String subcatalog = getSubcatalogForParams(params, catalog);
            String target = params.valueForProperty("target");

            // Unlike "catalog", a foreign catalog is downloaded first and the same action is fired
            // again when the download finishes.
            if (!NSString.isEqualToStringIgnoreNull(getAppID(), catalog.getAppID()) && catalog != mCatalog) {
                // While a download is pending, any further subcatalog request for a foreign
                // catalog is dropped, not queued.
                if (!mDownloadingCatalog) {
                    getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            // The action is re-fired before the flag is cleared. If the catalog
                            // still counts as foreign, the retry sees mDownloadingCatalog true and
                            // returns instead of starting another download, so it cannot loop.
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
            // In popup mode only the catalog view is dismissed. Otherwise the whole popup view
            // controller is closed.
            if (getTopmostCatalogView().isPopupMode()) {
                dismissCatalogView();
            }
            else {
                dismissPopupViewController();
            }
        }
        else if (action.equals("category")) {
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
                // The catalog is replaced only when it differs, so a category in the current
                // catalog keeps the existing catalog view.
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
            // Only acts when the top of the navigation stack is a catalog view. A null or
            // different entry fails the instanceof test and nothing is dismissed.
            StoreNavigationView navigationView = (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
            if (navigationView instanceof StoreCatalogBaseView) {
                dismissCatalogView();
            }
        }
        else if (action.equals("page")) {
            final StoreCatalog catalog = getCatalogForParams(params);
            // The host view is taken from the dispatcher before the asynchronous query, because
            // the callback may run after the dispatching view has changed.
            final StoreBaseView hostView = getHostViewForActionDispatcher(dispatcher);
            queryDisplayUnitForParams(params, catalog, new RunBlock() {
                @Override
                public void run(Object result) {
                    DisplayUnit displayUnit = (DisplayUnit)result;
                    String target = params.valueForProperty("target");

                    // Unlike "subcatalog", the pending-download flag is part of the condition
                    // here. A request made while a download is running, and the re-fired action
                    // itself, skip the download and present the foreign catalog as it is.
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
                        presentPageViewForDisplayUnit(displayUnit, catalog, hostView);
                    }
                    else {
                        // A page already on top is reused instead of stacking a second one.
                        // Anything else on top gets a new page view.
                        StoreNavigationView navigationView = getTopmostNavigationView();
                        if (navigationView instanceof StorePageBaseView) {
                            final StorePageBaseView pageView = (StorePageBaseView)navigationView;
                            // The new content is merged in first. Only after that is the view
                            // cycled through disappear, set and appear, so it gets the same
                            // lifecycle calls as a newly shown page. Screen tracking, the points
                            // labels and scroll-to-top then follow the new content.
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
            // Only a page view on top of the stack is dismissed. Back from any other view is
            // ignored.
            StoreNavigationView navigationView = (StoreNavigationView)NSArray.getLastObject(mNavigationStack);
            if (navigationView instanceof StorePageBaseView) {
                dismissPageView();
            }
        }
        else if (action.equals("popup")) {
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
                        // The topmost store view is checked here, not the navigation view, because
                        // popups are not navigation views. An open popup is refreshed in place.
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
            // Closing with no popup open does nothing.
            if (mPopupView != null) {
                dismissPopupView();
            }
        }
        else if (action.equals("detail")) {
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

                    // Both branches work out fromView from the store view that contains the
                    // dispatching view. A missing dispatcher or container leaves fromView null.
                    if (needsToPresentForTarget(target, catalog)) {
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
                         * 화면에 Detail이 이미 열려있는 경우에는 새로운 Detail을 생성해서 스택에 삽입
                         */
                        else {
                            // A detail pushed onto an existing stack is not given fromView. Only
                            // the first detail receives it.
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
                            // When not presenting, the top detail is reused and the stack does not
                            // grow. Unlike page and popup reuse, no screen tracking or label
                            // refresh follows.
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
            StoreNavigationView navigationView = getTopmostNavigationView();
            // With two or more details the top one is popped. With exactly one the detail view is
            // dismissed. With none nothing happens.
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
                        // An open bottom sheet on top is refreshed in place. Otherwise a new one
                        // is presented.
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
            // Closing with no bottom sheet open does nothing.
            if (mBottomSheetView != null) {
                dismissBottomSheetView();
            }
        }
        else if (action.equals("minimize")) {
            // The guards make minimize and maximize no-ops when the view is already in that state.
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
            String identifier = params.valueForProperty("form");
            if (identifier != null) {
                StoreBaseView storeView = getActionViewForParams(params);
                // Invalid form data ends the submit with no follow-up actions or scripts
                // scheduled.
                if (storeView.validateFormDataForIdentifier(identifier)) {
                    StoreCatalog catalog = getCatalogForParams(params);
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(identifier);
                    if (formData != null) {
                        String target = params.valueForProperty("target");
                        // Cloud and URL submissions only schedule the follow-up action and script
                        // and do not run them here. A catalog submission, the last fallback,
                        // schedules and then runs both at once with a null result.
                        if (target != null && target.equals("cloud")) {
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
                                // Each perform call must come after its schedule call, since it
                                // runs what was just scheduled.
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

                // When the catalog has no display unit for these params yet, the form data is
                // submitted first, so the unit exists before the categories are added to it.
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

            // The removal list is applied after any additions, so a category named in both lists
            // ends up removed.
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
            // Only removal of collection, showcase, panes or banner content is handled here. Any
            // other removal goes to the main view controller with the catalog from the params.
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
            String identifier = params.valueForProperty("form");
            if (identifier != null) {
                StoreBaseView storeView = getActionViewForParams(params);
                if (storeView.validateFormDataForIdentifier(identifier)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(identifier);
                    String itemIdentifier = params.valueForProperty("item");
                    if (formData != null && itemIdentifier != null) {
                        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(itemIdentifier);
                        PapyrusReview appReview = getReviewFromFormData(formData);
                        // The local review is set before the form is dismissed or the cloud is
                        // contacted, so it stays set even if the cloud save fails.
                        booksItem.setReview(appReview); // optimistic

                        storeView.resignFirstResponder();

                        CloudItem cloudItem = getMainCloud().getItemForIdentifier(itemIdentifier);
                        // For items known to the cloud the screen is frozen during the save and
                        // the follow-ups are only scheduled. Items not in the cloud reload the
                        // readings view and run the follow-ups at once.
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
            String target = params.valueForProperty("target");
            if (target != null && target.equals("autorun")) {
                // Snooze only supports the "autorun" target and always applies to the current
                // catalog, not one named in the params.
                getMainStore().snoozeAutorunForCatalog(mCatalog);
            }
        }
        else if (action.equals("play")) {
            // Media defaults to "audio". A value other than "audio" or "video" does nothing and
            // does not refresh the catalog view.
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
            // Image and video both open the same picker. Any other media value is ignored and
            // nothing is scheduled.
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
            String media = params.valueForProperty("media", "image");
            if (media.equals("image")) {
                saveImageWithParams(params);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else if (action.equals("copy")) {
            String media = params.valueForProperty("media", "text");
            if (media.equals("text")) {
                copyTextWithParams(params);
            }
        }
        else if (action.equals("share")) {
            // A URL takes priority. Text is shared only when no URL is given, and with neither
            // nothing happens.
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
            String objectIdentifier = params.valueForProperty("object");
            if (objectIdentifier != null) {
                PapyrusObjectView objectView = getObjectViewForIdentifier(objectIdentifier);
                // Views that are not input controls are skipped without error.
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
                HashMap<String,Object> properties = params.paramsForProperty("properties");
                // The properties map is passed on even when null. Only a missing object view is
                // skipped.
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
                    // With "toggle" a visible view is hidden. In every other case, including a
                    // hidden view with toggle set, the view is shown.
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
                    // With neither an object nor a group given, "show" and "hide" act on this
                    // controller's own view.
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
                boolean wrongAnswer = false;
                // A view that is not an input control counts as a right answer, so the
                // right-answer message is shown.
                if (objectView instanceof PapyrusInputControl) {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;
                    control.setAnswerVisible(true);
                    wrongAnswer = control.isWrongAnswer();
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
                            control.setAnswerVisible(true);
                            // The group counts as wrong if any input control in it is wrong. A
                            // group with no input controls counts as right.
                            wrongAnswer |= control.isWrongAnswer();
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
            String script = params.valueForProperty("script");
            if (script != null) {
                StoreBaseView scriptView = getScriptOwnerForParams(params);
                HashMap<String,Object> scriptParams;
                String identifier = params.valueForProperty("form");
                if (identifier != null) {
                    // If validation fails the script does not run, and no message is shown from
                    // here.
                    if (!scriptView.validateFormDataForIdentifier(identifier)) {
                        /* 폼 데이터가 유효하지 않음! */
                        return;
                    }
                    scriptParams = params.getAllValues();
                    HashMap<String,Object> formData = scriptView.getFormDataForIdentifier(identifier);
                    if (formData != null) {
                        // Form values are added after the action params, so a form field replaces
                        // a param with the same key.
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
            PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, dispatcher);

            ArrayList<String> buttonTitles = prompt.getButtonLabels();

            // A cancel label is passed only when the prompt has a cancel button. Otherwise null is
            // passed.
            promptMessageWithNumber(9999,
                    prompt.getTitle(),
                    prompt.getMessage(),
                    prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
                    buttonTitles);

            // The prompt is kept after the dialog is requested, replacing any earlier one.
            mActionPrompt = prompt;
        }
        else if (action.equals("alert")) {
            String message = params.valueForProperty("message");
            if (message != null) {
                // An error of 0, the default when none is given, shows a plain alert without an
                // error code.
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
            // Unmatched actions go to the main view controller with the current catalog, not with
            // a catalog resolved from the params.
            getMainViewController().performActionWithParams(action, params, mCatalog, this);
        }
    }
}
