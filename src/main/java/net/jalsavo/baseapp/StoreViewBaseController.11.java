package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Drives a store catalog screen: keeps its navigation stack, popup and bottom sheet views in step
 * with store, cloud and storage events, and exposes them to scripts through Bridge.
 */
public class StoreViewBaseController extends SubViewController implements
        StoreViewBaseControllerExportImpl,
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
    private StoreCatalog mCatalog;
    private boolean mContainerMode;
    private BKAudioPlayer mBgmPlayer;
    private boolean mPlayingBGM;
    /**
     * Views refreshed first by the update methods, each with its own detail stack.
     */
    private ArrayList<StoreNavigationView> mNavigationStack;
    private StorePopupBaseView mPopupView;
    private boolean mFlipsDetailView;
    /**
     * Set in viewDidLoad from the detail container's bounds.
     */
    private Size mDetailViewSize;
    private StoreBottomSheetBaseView mBottomSheetView;
    private boolean mSubmittingToURL;
    private boolean mSubmittingToCloud;
    private PapyrusActionParams mParamsForSubmitting;
    private Timer mExpiryTimer;
    private Timer mDateTimer;
    private StoreCatalogBaseView mCatalogView;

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
            // Every bridge call checks mActivated, so after deactivate() scripts get null or a
            // no-op instead of reaching the controller.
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
            // Groups are looked up through the same object lookup as object().
            return mActivated?mController.scriptObjectForIdentifier(context,object_id):null;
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
            // The script may pass a non-string id, so it is converted before the lookup;
            // bookcase() and module() do the same.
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

        /**
         * There is no reactivation; a deactivated bridge stays inert.
         */
        public void deactivate() {
            mActivated = false;
        }
    }

    public void submitFormDataForCatalogWithParams(HashMap<String,Object> dict, StoreCatalog catalog, PapyrusActionParams params) {
        DisplayUnit unit = null;
        String s;
        // The properties are tested in this fixed order and the first one present wins; a params
        // object naming both a collection and a showcase only updates the collection.
        if((s=params.valueForProperty("collection")) != null) {
            // Without an explicit display-unit id each target gets a fixed placeholder id, so
            // repeated submissions to one collection replace the same unit.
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
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            // Subview and subcatalog units reuse the target name as their id and always use
            // "catalog" as the third field, unlike the four container cases above.
            unit = new DisplayUnit(s,"subview","catalog",udata);
            catalog.setDisplayUnitForSubView(unit,s);
        }
        else if((s=params.valueForProperty("subcatalog")) != null) {
            HashMap<String,Object> udata = getDataDictForFormData(dict,params);
            unit = new DisplayUnit(s,"subcatalog","catalog",udata);
            catalog.setDisplayUnitForSubcatalog(unit,s);
        }
        else {
            // With none of the target properties present, nothing is built or cached.
            return;
        }
        // Only reached when one branch built a unit, so the unit is never null here.
        catalog.cacheDisplayUnit(unit);
    }

    public void submitFormDataToCloudWithParams(HashMap<String,Object> dict, PapyrusActionParams params) {
        String s = params.valueForProperty("display-unit");
        if(s != null) {
            String msg = BKResources.getLocalizedString(R.string.info_registering,"등록 중...");
            freezeWithMessage(msg);
            getMainCloud().saveUserDataForIdentifier(dict,s);
            // The flag is set only after the save request is issued; without a display-unit id
            // nothing is sent and the UI is not frozen.
            mSubmittingToCloud = true;
        }
    }

    public void submitFormDataToURLWithParams(HashMap<String,Object> dict, Uri url, PapyrusActionParams params) {
        String s = params.valueForProperty("display-unit");
        if(s != null) {
            String msg = BKResources.getLocalizedString(R.string.info_registering,"등록 중...");
            freezeWithMessage(msg);
            getMainStore().submitDataToURL(dict,url);
            mSubmittingToURL = true;
            // The params are kept alongside the flag only when a display-unit id was given.
            mParamsForSubmitting = params;
        }
    }

    public void suspendObjectsOnCurrentView() {
        getTopmostStoreView().didSuspend();
    }

    public void togglePlayingBGM() {
        if(mPlayingBGM == false) {
            // Turning BGM on reloads the catalog's BGM URL each time instead of resuming the
            // previous player state.
            mBgmPlayer.prepareWithURL(mCatalog.getBgmURL(),BKMediaTime.getFullTime());
            mBgmPlayer.play();
            // The on/off choice is recorded per catalog in the main store, and the views are
            // refreshed afterwards so they reflect it.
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

    @Override
    public void touchesEnded(MotionEvent event) {
        if(event.getPointerCount() > 0) {
            StoreNavigationView nav_view = getTopmostNavigationView();
            // The touch is converted into the detail container's coordinates, because its bounds
            // are tested in its own space.
            Point p = UIView.getLocationInView(event,nav_view.getDetailContainer());
            // A touch that ends outside the topmost navigation view's detail container dismisses
            // the detail view.
            if(nav_view.getDetailContainer().getBounds().contains(p) == false) {
                dismissDetailView();
            }
        }
    }

    public void trackScreenForStoreView(StoreBaseView view) {
        StoreCatalog catalog = view.getCatalog();
        String s = view.getScreenName();
        DisplayUnit unit = view.getDisplayUnit();
        // A view without a screen name or display unit is not tracked.
        if(s != null && unit != null) {
            getMainAnalytics().trackScreenForCatalog(catalog,s,unit);
        }
    }

    public void updateCatalogView() {
        StoreBaseView sview;
        // Each navigation view's detail views refresh before the navigation view itself, and the
        // catalog view refreshes last, after its detail stack, popup and bottom sheet.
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
        // Popup and bottom sheet are optional; the local copy is checked for null before use.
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
        // Expiry labels are not part of this full refresh; they are only refreshed through
        // updateExpiryLabels.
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

    public void updatePointsLabelsOnCurrentView() {
        StoreBaseView sview = getTopmostStoreView();
        // Only the topmost view decides whether points are requested.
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

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        // The delegate is cleared only while it still points here, so another controller that has
        // since claimed the storage keeps its delegate.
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
        // BGM is paused rather than stopped, so viewWillAppear can tell it apart and resume it.
        if(mBgmPlayer.isPlaying())
            mBgmPlayer.pause();
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        mCatalogView.setLayout(mCatalog.getDefaultLayout());
        // In container mode the catalog view is told to avoid updating.
        mCatalogView.setAvoidsUpdating(mContainerMode);

        // The detail size is captured once from the container's bounds at load time.
        mDetailViewSize = mCatalogView.getDetailContainer().getBounds().size();

        // Detail views flip only on tablets.
        mFlipsDetailView = BaseKit.isTablet();

        // The catalog view is prepared before it is tracked, so tracking sees its prepared state.
        prepareCatalogView();

        // track screen view

        trackScreenForStoreView(mCatalogView);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Observers and delegates are registered before the refresh below, so changes reported
        // during the refresh reach this controller.
        getMainStore().addObserver(this);
        getMainCloud().addObserver(this);
        getBooksStorage().setDelegate(this);
        getFileStorage().setDelegate(this);

        updateCatalogView();

        reloadScheduledViewsOnCurrentView();
        resumeObjectsOnCurrentView();
        updatePointsLabelsOnCurrentView();
        setScrollsToTopOnCurrentView();

        // The null checks keep one timer of each kind; viewDidDisappear stops them only when they
        // exist.
        if(mExpiryTimer == null) startExpiryTimer();
        if(mDateTimer == null) startDateTimer();
        // Only a paused player resumes; BGM switched off through togglePlayingBGM was stopped and
        // stays silent.
        if(mBgmPlayer.isPaused()) mBgmPlayer.play();
    }
}
