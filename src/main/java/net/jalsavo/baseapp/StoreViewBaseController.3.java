package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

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
               UIImagePickerController.Delegate
{
    private HashMap<String, Number> mSoundEffects;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private String mSubcatalog;
    private StoreCatalogBaseView mCatalogView;
    private ArrayList<StoreNavigationView> mNavigationStack;
    private boolean mFlipsDetailView;
    private Size mDetailViewSize;
    private StorePopupBaseView mPopupView;
    private boolean mPresentingGuidePopup;
    private StoreBottomSheetBaseView mBottomSheetView;
    private BKBottomSheetDialog mBottomSheetDialog;
    private ContainerObjectView mActionOwner;

    /**
     * Tears down the bottom sheet and gives focus back to the view underneath. mBottomSheetView
     * must be non-null here because it is dereferenced unconditionally, while mBottomSheetDialog
     * may already be null.
     */
    public void dismissBottomSheetView()
    {
        if (mBottomSheetDialog != null) {
            // The delegate is cleared before dismiss() so that no delegate callback from this
            // dialog can reach the controller while it is being torn down.
            mBottomSheetDialog.setDelegate(null);
            mBottomSheetDialog.dismiss();
            mBottomSheetDialog.removeFromSuperview();
            mBottomSheetDialog = null;
        }

        mBottomSheetView.didDisappear();
        mBottomSheetView.removeFromSuperview();
        mBottomSheetView.release();
        mBottomSheetView = null;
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

    public void dismissCatalogView()
    {
        // Captured before the stack is popped because the completion block runs after the
        // animation, when this view is no longer the last entry. The top of the stack must be a
        // StoreCatalogBaseView, or the cast fails.
        final StoreCatalogBaseView catalogView = (StoreCatalogBaseView) NSArray.getLastObject(mNavigationStack);

        // slide the catalog view out to the right
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                // With a root width of 375, the frame becomes (375, 0, 375, height), which is
                // fully off screen to the right.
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

        // The stack is popped now rather than in the completion block so that the refresh calls
        // below already see the view underneath as current.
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
        // This is a copy, because the live detail stack is cleared synchronously below, before the
        // completion block calls didDisappear on each view.
        final ArrayList<StoreDetailBaseView> detailStack = new ArrayList<>(navigationView.getDetailStack());

        if (mFlipsDetailView) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    navigationView.getDetailContainer().setAlpha(0);
                    navigationView.getDimView().setBackgroundColor(0);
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
                    // Slides the container right by its own width. A 600 wide container ends at x
                    // = 600.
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

    public void dismissPageView()
    {
        // Captured before the stack is popped. The completion block still needs this view after it
        // has left the stack.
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

        // The stack is popped before the animation ends so that the refresh calls below apply to
        // the view underneath.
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

    public void dismissPopupView()
    {
        // Held locally because mPopupView is set to null below, before the animation completes.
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
            DisplayUnit displayUnit = popupView.getDisplayUnit();
            HashMap<String, Object> snoozeDict = new HashMap<>();
            snoozeDict.put("snooze", "yes");
            // The snooze flag is written back through the catalog into the showcase named by the
            // unit's owner. dismissPresentedViews keeps any popup whose unit carries this flag.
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
     * Closes everything above the catalog view: navigation views with their detail views, the
     * catalog's own detail views, the popup and the bottom sheet. The catalog view itself stays.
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

            naviView.removeFromSuperview();
        }

        for (StoreDetailBaseView detailView : mCatalogView.getDetailStack()) {
            detailView.didDisappear();
            detailView.removeFromSuperview();
            detailView.release();
        }

        // A popup whose display unit is already marked "snooze" is left in place.
        if (mPopupView != null && !NSDictionary.getBoolForKey(mPopupView.getDisplayUnit().getDataDict(), "snooze"))
            dismissPopupView();

        if (mBottomSheetView != null)
            dismissBottomSheetView();

        // The stack is cleared only after the loop above has walked it. Its views have already
        // been removed from their superviews.
        mNavigationStack.clear();

        if (mCatalogView.getDimView() != null)
            mCatalogView.getDimView().removeFromSuperview();

        mCatalogView.getDetailContainer().removeFromSuperview();
        mCatalogView.getDetailStack().clear();

        // move the view back into place if it was shifted to the left
        if (UIView.getFrame(getView()).x < 0) {
            // Only x is reset to 0. A frame of (-320, 20, w, h) becomes (0, 20, w, h).
            float y = UIView.getFrame(getView()).y;
            float width = UIView.getBounds(getView()).width;
            float height = UIView.getBounds(getView()).height;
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

        // Set after the reload, so the minimized margins are computed again on the next use.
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
        // The map values are system sound ids stored as Number. The map is cleared afterwards so
        // that no id is disposed twice.
        for (Number num : mSoundEffects.values()) {
            int soundId = num.intValue();

            BKSystemSound.getSharedInstance().disposeSound(soundId);
        }

        mSoundEffects.clear();
    }

    public StoreBaseView getActionViewForParams(PapyrusActionParams params)
    {
        StoreBaseView v = null;

        // Unless the action sets "routes-to-topmost" to false, it targets the topmost view rather
        // than the catalog view.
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

    public HashMap<String, Object> getAuxiliaryDictForIdentifierWithReview(String identifier, PapyrusReview review)
    {
        HashMap<String, Object> auxDict = new HashMap<>();

        // Both keys carry the identifier. With a null review, only these two keys are set.
        auxDict.put("review.id", identifier);
        auxDict.put("review.item", identifier);

        if (review != null) {
            auxDict.put("review.text", review.getText());
            auxDict.put("review.updated-at", getStringFromDate(review.getUpdatedDate()));
        }

        return auxDict;
    }

    public HashMap<String, Object> getAuxiliaryDictWithParams(PapyrusActionParams params)
    {
        HashMap<String, Object> auxDict = new HashMap<>();

        String title = params.valueForProperty("navibar-title", null);
        // "navibar-title" takes precedence, and "title" is the fallback. If neither is present,
        // the key is omitted.
        if (title == null)
            title = params.valueForProperty("title", null);
        if (title != null)
            auxDict.put("navibar-title", title);

        String subviewId = params.valueForProperty("subview");
        if (subviewId != null)
            auxDict.put("subview", subviewId);

        // Flags are stored as "yes" only when true. An absent key means false.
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

    public String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params)
    {
        String rootPath = params.valueForProperty("root-path", "catalog");
        String basePath = null;

        String dirPath = params.valueForProperty("dir-path");
        // An empty dir-path is treated the same as a missing one. root-path defaults to "catalog".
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

    public StoreCatalog getCatalogForParams(PapyrusActionParams params)
    {
        String identifier = params.valueForProperty("catalog");
        if (identifier != null) {

            String appId1 = PapyrusCatalog.getAppIDForIdentifier(identifier);
            String name = PapyrusCatalog.getNameForIdentifier(identifier);

            // relative identifier to absolute identifier
            if (mCatalog.getAppID() != null && appId1 == null)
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

    public DisplayUnit getCategoryForIdentifier(String identifier)
    {
        // When a subcatalog is set, the lookup is limited to that subcatalog.
        if (mSubcatalog != null)
            return mCatalog.getCategoryForIdentifierInSubcatalog(identifier, mSubcatalog);
        else
            return mCatalog.getCategoryForIdentifier(identifier);
    }

    /**
     * Returns null only when the "category" property is missing. Otherwise the lookup order is the
     * catalog, then the given subcatalog, then a synthetic category, so the result is never null.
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

    @Override
    public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView view)
    {
        StoreCatalogBaseView catalogView = null;

        // A detached view that has an owner is resolved through the owner's hierarchy instead of
        // its own.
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

    @Override
    public String getContainingSubViewForStoreView(StoreBaseView view)
    {
        // A view that is attached outside the root view hierarchy has no subview, with the
        // exception of the catalog view.
        if (view.getParent()!=null && !UIView.isDescendantOfView(view, getRootView())) {
            if (view==mCatalogView)
                return getSubView();

            return null;
        }

        // general case
        return getSubView();
    }

    public StoreCatalog getCurrentCatalog()
    {
        return getTopmostStoreView().getCatalog();
    }

    public HashMap<String, Object> getDataDictForFormData(HashMap<String, Object> data, PapyrusActionParams params)
    {
        HashMap<String, Object> formData = new HashMap<>();

        // property [auxiliary]
        String entString = params.valueForProperty("auxiliary");
        if (entString != null)
            formData.put("auxiliary", entString);

        // property [data]
        formData.putAll(data);

        return formData;
    }

    public HashMap<String, Object> getDataDictForIdentifier(String identifier, PapyrusActionParams params)
    {
        HashMap<String, Object> dataDict = new HashMap<>();

        dataDict.put("id", identifier);
        dataDict.put("has-own-sbml", "yes");

        // "data-url" is copied only when "data-downloadable" is true.
        if (params.boolValueForProperty("data-downloadable", false)) {
            String itemUrl = params.valueForProperty("data-url");
            if (itemUrl != null)
                dataDict.put("data-url", itemUrl);

            dataDict.put("data-downloadable", "yes");
        }

        return dataDict;
    }

    public StoreCatalog getDefaultCatalog()
    {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    public String getDefaultSubcatalog()
    {
        return null;
    }

    public Rect getDetailViewFrame()
    {
        // centered in the root view
        float x = (getRootView().getBounds().width - this.mDetailViewSize.width) / 2;
        float y = (getRootView().getBounds().height - this.mDetailViewSize.height) / 2;
        return new Rect(x, y, this.mDetailViewSize.width, this.mDetailViewSize.height);
    }

    public DisplayUnit getDisplayUnitForAction(String identifier, PapyrusActionParams params)
    {
        HashMap<String, Object> dataDict = new HashMap<>();

        // copy all data
        for (String name : params.getProperties())
            dataDict.put(name, params.valueForProperty(name));

        return new DisplayUnit(identifier, "action", identifier, dataDict);
    }

    /**
     * Returns null only when "display-unit" is missing. Lookup runs through the catalog, then the
     * unit embedded in the params, then a synthetic unit.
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
                // The first property present, in list order, wins. The unit's type becomes that
                // property's name and its section becomes the property's value.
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

    public HashMap<String, Object> getEnvironmentForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams params)
    {
        HashMap<String, Object> environment = new HashMap<>();

        for (String propName : NSArray.getArrayWithObjects(new String[]{"subview", "catalog", "subcatalog", "category", "alternate-name", "dir-path"})) {

            // from action
            String prop = params.valueForProperty(propName);

            // from data dict (fall-back)
            if (prop == null)
                prop = NSDictionary.getStringForKey(displayUnit.getDataDict(), propName, "");
            // An action value takes precedence even if it is empty, and an empty string is never
            // stored. In that case the data dict is not consulted.
            if (prop.length()>0)
                environment.put(propName, prop);
        }

        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView view)
    {
        HashMap<String, String> entries = new HashMap<>();

        // The view argument is ignored. SUBVIEW is present only when this controller has a
        // subview.
        if (getSubView() != null)
            entries.put("SUBVIEW", getSubView());

        return entries;
    }
}
