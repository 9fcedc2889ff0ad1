package net.jalsavo.baseapp;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKContacts;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.BKMediaAlbum;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UNNotificationRequest;
import net.jalsavo.basekit.UNUserNotificationCenter;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.SubscriptionInfo;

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
        UIImagePickerController.Delegate {

    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private String mSubcatalog;
    private StoreCatalogBaseView mCatalogView;
    private ArrayList<StoreNavigationView> mNavigationStack;
    private StorePopupBaseView mPopupView;
    private StoreBottomSheetBaseView mBottomSheetView;
    private ContainerObjectView mActionOwner;
    private boolean mFlipsDetailView;
    private HashMap<String,String> mVariablesForSubView;
    private HashMap<String,Object> mParamsWhenDone;
    private String mActionWhenDone;
    private String mScriptWhenDone;
    private String mFormWhenDone;
    private StoreBaseView mScriptOwner;

    /**
     * Within each navigation view, its detail views reload before the navigation view itself. The
     * catalog view reloads last. This assumes the navigation stack and the catalog view are
     * non-null.
     */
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
     * Only the first property present is used, in this precedence: display-unit, collection,
     * showcase, panes, banner. Inside a named container, "category" narrows the removal to that
     * category. If none of these properties is present, nothing is removed.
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
     * The precedence is collection, showcase, panes, banner, then subcatalog. Within a container,
     * "category" wins over "display-unit". With neither, every display unit in the named container
     * is removed. If no property matches, the catalog is left unchanged.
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

    public void requestLocalNotificationWithParams(PapyrusActionParams params) {
        // Without an "id" property, each request gets a new random 8-character identifier. The
        // completion result is ignored.
        UNUserNotificationCenter.getCurrentCenter().addNotificationRequest(UNNotificationRequest.createRequestWithIdentifier(params.valueForProperty("id", NSString.getRandomStringWithLength(8)),
                getNotificationContentForParams(params),
                getTimeIntervalNotificationTriggerForParams(params)),
                new RunBlock() {
                    @Override
                    public void run(Object arg) { }
                });
    }

    /**
     * Presented views are dismissed and the template variables are rebuilt before the catalog view
     * is set again. This way the rebuilt view uses the current variables.
     */
    public void resetCatalogView() {
        dismissPresentedViews();
        mVariablesForSubView = getTemplateVariablesForSubView(getSubView());
        if (mCatalogView.getCategory() != null) {
            if (mCatalogView.getSubcatalog() != null) {
                // Each branch calls didDisappear before resetting the same category, catalog and
                // subcatalog. The single didAppear below closes that lifecycle pair.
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

    public void restoreRecentCategory() {
        // The key is scoped by subview and catalog. For example, subview "main" and catalog "c1"
        // give "main:c1:RecentCategory". A stored identifier that no longer resolves to a category
        // is ignored, and the current category is kept. mCatalog must be non-null.
        String identifier = getUserDefaults().getString(String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier()), null);
        if (identifier != null) {
            DisplayUnit category = getCategoryForIdentifier(identifier);
            if (category != null) {
                mCategory = category;
            }
        }
    }

    public void restoreRecentLayout() {
        // A missing stored layout leaves the catalog view's current layout unchanged.
        String layout = getUserDefaults().getString(String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier()), null);
        if (layout != null) {
            mCatalogView.setLayout(layout);
        }
    }

    /**
     * This acts only on the topmost store view, not on views beneath it.
     */
    public void resumeObjectsOnCurrentView() {
        getTopmostStoreView().didResume();
    }

    /**
     * A popup opened from an action is re-anchored to the host view that now contains its owner in
     * the topmost content view. The owner is then replaced by that host's owner. If no host is
     * found, the popup is dismissed. A popup without an action owner is left as it is, but a
     * bottom sheet is always dismissed on rotation.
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
        // A minimized view is minimized again rather than reloaded, so rotation does not expand
        // it.
        if (isViewMinimized()) {
            minimizeView();
        } else {
            reloadCatalogView();
        }
    }

    /**
     * Types other than these four are ignored. getType() must be non-null. The owner is the name
     * of the container that receives the unit.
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

    public void saveImageWithParams(PapyrusActionParams params) { }

    /**
     * The key is scoped by subview only, so there is one recent catalog per subview. Removing the
     * key before the put means a null catalog clears any stored value. apply() writes to disk
     * asynchronously.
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

    /**
     * The key is removed first so that a null category erases the saved one. Unlike
     * saveRecentCatalog, this dereferences mCatalog, so a catalog must be set.
     */
    public void saveRecentCategory() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentCategory", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCategory != null) {
            editor.putString(key, mCategory.getIdentifier());
        }
        editor.apply();
    }

    /**
     * A null layout clears the stored layout for this subview and catalog.
     */
    public void saveRecentLayout() {
        SharedPreferences.Editor editor = getUserDefaults().edit();
        String key = String.format("%s:%s:RecentLayout", getSubView(), mCatalog.getIdentifier());
        editor.remove(key);
        if (mCatalogView.getLayout() != null) {
            editor.putString(key, mCatalogView.getLayout());
        }
        editor.apply();
    }

    /**
     * A null subcatalog clears the stored subcatalog for this subview and catalog.
     */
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
     * Only one pending action is kept, and a new one replaces the previous action and its params.
     * When "action-when-done" is absent, an earlier schedule stays untouched.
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
     * The script owner is resolved now, at scheduling time, not when the script runs. A later
     * script replaces the earlier script, form and owner together. When "script-when-done" is
     * absent, nothing changes.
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

    @Override
    public void scriptDidFireAction(BKScriptContext context, final String action, HashMap<String,Object> params) {
        final PapyrusDataActionParams _params = new PapyrusDataActionParams(NSDictionary.safeDictionary(params));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, _params);
                if (_params.boolValueForProperty("close-popup", false)) {
                    if (mPopupView != null) {
                        dismissPopupView();
                    }
                }
                if (_params.boolValueForProperty("close-bottom-sheet" ,false)) {
                    if (mBottomSheetView != null) {
                        dismissBottomSheetView();
                    }
                }
                performPostActionForParams(_params, null);
                performPostScriptForParams(_params);
                mCatalogView.sendAnalyticsEventForParams(_params);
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
}
