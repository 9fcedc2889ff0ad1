package net.jalsavo.baseapp;

import android.content.SharedPreferences;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Store page view that serves as data source and delegate for the panes, banner, showcase, card,
 * cell and widget object views inside it. It keeps registries of bound views by identifier so
 * updateStatus and updateTimeViews can refresh them all in place.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {
    /**
     * Host-side services and callbacks for a store view. Most methods take the calling view as
     * their first argument. The three media queries (can play, is playing, is recording) take only
     * the URL and media name.
     */
    public interface Delegate extends UIScrollView.Delegate {
        String getAppIDForStoreView(StoreBaseView storeView);

        AppSettings getAppSettingsForStoreView(StoreBaseView storeView);

        String getAppVersionForStoreView(StoreBaseView storeView);

        ArticleStore getArticleStoreForStoreView(StoreBaseView storeView);

        BookcaseStorage getBookcaseStorageForStoreView(StoreBaseView storeView);

        MyBooksStorage getBooksStorageForStoreView(StoreBaseView storeView);

        StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView);

        String getContainingSubViewForStoreView(StoreBaseView storeView);

        HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView);

        StoreFileStorage getFileStorageForStoreView(StoreBaseView storeView);

        MainAnalytics getMainAnalyticsForStoreView(StoreBaseView storeView);

        MainCloud getMainCloudForStoreView(StoreBaseView storeView);

        MainStore getMainStoreForStoreView(StoreBaseView storeView);

        MainTracker getMainTrackerForStoreView(StoreBaseView storeView);

        PackageStorage getPackageStorageForStoreView(StoreBaseView storeView);

        PlaylistStorage getPlaylistStorageForStoreView(StoreBaseView storeView);

        ReadingHistory getReadingHistoryForStoreView(StoreBaseView storeView);

        ReadingNoteList getReadingNotesForStoreView(StoreBaseView storeView);

        ReadingSeries getReadingSeriesForStoreView(StoreBaseView storeView);

        RecentBookList getRecentBooksForStoreView(StoreBaseView storeView);

        RightsManager getRightsManagerForStoreView(StoreBaseView storeView);

        UIViewController getRootViewControllerForStoreView(StoreBaseView storeView);

        BKScriptRuntime getScriptRuntimeForStoreView(StoreBaseView storeView);

        ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView);

        HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView);

        StoreBaseView getTopmostContentViewForStoreView(StoreBaseView storeView);

        StoreBaseView getTopmostStoreViewForStoreView(StoreBaseView storeView);

        SharedPreferences getUserDefaultsForStoreView(StoreBaseView storeView);

        UserSettings getUserSettingsForStoreView(StoreBaseView storeView);

        BKWebProcessPool getWebProcessPoolForStoreView(StoreBaseView storeView);

        WishList getWishListForStoreView(StoreBaseView storeView);

        WorkManager getWorkManagerForStoreView(StoreBaseView storeView);

        boolean isPlayingBGMForStoreView(StoreBaseView storeView);

        void storeViewAddOperation(StoreBaseView storeView, Runnable operation);

        boolean storeViewCanPlayWithURLForMedia(Uri url, String media);

        boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean flag);

        boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean flag);

        PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView,
                PapyrusObjectHelper helper);

        void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

        void storeViewDidCancelReloadingView(StoreBaseView storeView, ContainerObjectView containerView);

        void storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params);

        void storeViewDidRequestToAttachDataBinding(StoreBaseView storeView, ArrayList<String> bindings);

        void storeViewDidRequestToDetachDataBinding(StoreBaseView storeView, ArrayList<String> bindings);

        void storeViewDidRequestToDismissBottomSheetView(StoreBaseView storeView);

        void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);

        void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);

        void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);

        void storeViewDidRequestToReloadMyBooksView(StoreBaseView storeView);

        void storeViewDidRequestToReloadPackagesView(StoreBaseView storeView);

        void storeViewDidRequestToReloadPurchasesView(StoreBaseView storeView);

        void storeViewDidRequestToReloadReadingsView(StoreBaseView storeView);

        void storeViewDidRequestToReloadWorksView(StoreBaseView storeView);

        void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);

        void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

        void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView storeView, PapyrusPackage pkg);

        void storeViewDidScheduleToReloadView(StoreBaseView storeView, ContainerObjectView containerView);

        double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

        double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);

        PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeView, String basePath);

        StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);

        Number storeViewGetSoundWithURL(StoreBaseView storeView, Uri url);

        boolean storeViewIsFloating(StoreBaseView storeView);

        boolean storeViewIsLandscape(StoreBaseView storeView);

        boolean storeViewIsMinimized(StoreBaseView storeView);

        boolean storeViewIsPlayingURLForMedia(Uri url, String media);

        boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);

        boolean storeViewIsRecordingURLForMedia(Uri url, String media);

        boolean storeViewIsRotatingOrientation(StoreBaseView storeView);

        void storeViewPlaySound(StoreBaseView storeView, Number sound);
    }

    private String mLayout;
    /**
     * Each registry maps an identifier to a role name such as "purchaseButton" or "priceLabel",
     * and each role to the views registered under it. Every role expects one view type, and
     * updateStatus casts each entry to it, so an entry of the wrong type throws
     * ClassCastException.
     */
    private HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    private HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    /**
     * Keyed by time source name rather than by store identifier.
     */
    private HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
    /**
     * One level only: info type maps straight to its labels, with no role map in between.
     */
    private HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
    private StoreCatalog mCatalog;
    /**
     * Child containers get their own status, time and validation passes through the loops below.
     */
    private ArrayList<ContainerObjectView> mContainerViews;

    /**
     * Refreshes every registered view from the current store state. The per-view updates must stay
     * between resetDownloadingViews and updateDownloadingViews, and action buttons are updated
     * only after every registry has been walked.
     */
    public void updateStatus() {
        this.resetDownloadingViews();

        for (String v : mProductsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mProductsDict, v);
            StoreProduct product = this.getMainStore().getProductForIdentifier(v);

            for (Object expiredView : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                this.updateExpiredViewForProduct((PapyrusObjectView)expiredView, product);
            }

            for (Object purchaseButton : NSDictionary.getSafeArrayForKey(dict, "purchaseButton")) {
                this.updatePurchaseButtonForProduct((PapyrusButton)purchaseButton, product);
            }

            for (Object previewButton : NSDictionary.getSafeArrayForKey(dict, "previewButton")) {
                this.updatePreviewButtonForProduct((PapyrusButton)previewButton, product);
            }

            for (Object priceLabel : NSDictionary.getSafeArrayForKey(dict, "priceLabel")) {
                this.updatePriceLabelForProduct((PapyrusLabel)priceLabel, product);
            }

            for (Object purchaseDateLabel : NSDictionary.getSafeArrayForKey(dict, "purchaseDateLabel")) {
                this.updatePurchaseDateLabelForProduct((PapyrusLabel)purchaseDateLabel, product);
            }

            for (Object expiredDateLabel : NSDictionary.getSafeArrayForKey(dict, "expiredDateLabel")) {
                this.updateExpiredDateLabelForProduct((PapyrusLabel)expiredDateLabel, product);
            }

            for (Object expiryLabel : NSDictionary.getSafeArrayForKey(dict, "expiryLabel")) {
                this.updateExpiryLabelForProduct((PapyrusLabel)expiryLabel, product);
            }

            // The inquiry check runs once per label, so while points are being inquired no product
            // points label changes and each keeps its previous text.
            for (Object pointsLabelObject : NSDictionary.getSafeArrayForKey(dict, "pointsLabel")) {
                if (this.getMainStore().isInquiringPoints()) {
                    continue;
                }

                PapyrusLabel pointsLabel = (PapyrusLabel)pointsLabelObject;
                this.updatePointsLabelForProduct(pointsLabel, product);
            }
        }

        for (String v : mItemsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mItemsDict, v);
            StoreItem item = this.getMainStore().getItemForIdentifier(v);

            // For items, views under the "expiredView" role show reading-done state, not expiry.
            for (Object expiredView : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                this.updateReadingDoneViewForItem((PapyrusObjectView)expiredView, item);
            }

            for (Object openButton : NSDictionary.getSafeArrayForKey(dict, "openButton")) {
                this.updateOpenButtonForItem((PapyrusButton)openButton, item);
            }

            for (Object updateButton : NSDictionary.getSafeArrayForKey(dict, "updateButton")) {
                this.updateUpdateButtonForItem((PapyrusButton)updateButton, item);
            }

            for (Object downloadButton : NSDictionary.getSafeArrayForKey(dict, "downloadButton")) {
                this.updateDownloadButtonForItem((PapyrusButton)downloadButton, item);
            }

            for (Object readingProgressButton : NSDictionary.getSafeArrayForKey(dict, "readingProgressButton")) {
                this.updateReadingProgressButtonForItem((PapyrusButton)readingProgressButton, item);
            }

            for (Object readingDoneButton : NSDictionary.getSafeArrayForKey(dict, "readingDoneButton")) {
                this.updateReadingDoneButtonForItem((PapyrusButton)readingDoneButton, item);
            }

            for (Object wishlistButton : NSDictionary.getSafeArrayForKey(dict, "wishlistButton")) {
                this.updateWishlistButtonForItem((PapyrusButton)wishlistButton, item);
            }

            for (Object downloadLabel : NSDictionary.getSafeArrayForKey(dict, "downloadLabel")) {
                this.updateDownloadLabelForItem((PapyrusLabel)downloadLabel, item);
            }

            for (Object readingProgressLabel : NSDictionary.getSafeArrayForKey(dict, "readingProgressLabel")) {
                this.updateReadingProgressLabelForItem((PapyrusLabel)readingProgressLabel, item);
            }
        }

        // File keys are split on ':' to find the file, unlike the other registries, which are
        // looked up by plain identifier.
        for (String v : mFilesDict.keySet()) {
            HashMap dict = NSDictionary.getSafeDictionaryForKey(mFilesDict, v);
            // Keys have the form "<catalog>:<filename>"
            ArrayList<String> packageComponents = NSString.getComponentsSeparatedByString(v, ":");
            // Component 0 is the catalog and component 1 the filename. For example,
            // "cat1:guide.pdf" looks up "guide.pdf" in "cat1". A key with no ':' makes get(1)
            // throw IndexOutOfBoundsException, and a filename that itself contains ':' is cut at
            // its first ':'. The lookup also passes this view's mCatalog.
            StoreFile file = this.getFileStorage().getFileForFilename(packageComponents.get(1), packageComponents.get(0), mCatalog);

            for (Object downloadButton : NSDictionary.getSafeArrayForKey(dict, "downloadButton")) {
                this.updateDownloadButtonForFile((PapyrusButton)downloadButton, file);
            }

            for (Object downloadLabel : NSDictionary.getSafeArrayForKey(dict, "downloadLabel")) {
                this.updateDownloadLabelForFile((PapyrusLabel)downloadLabel, file);
            }
        }

        for (String v : mMembershipsDict.keySet()) {
            HashMap dict = NSDictionary.getSafeDictionaryForKey(mMembershipsDict, v);
            StoreMembership membership = this.getMainStore().getMembershipForIdentifier(v);

            // While memberships are being inquired, every membership role below is skipped, so
            // those views keep their last state until a later updateStatus runs after the inquiry
            // ends.
            for (Object expiredViewObject : NSDictionary.getSafeArrayForKey(dict, "expiredView")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusObjectView expiredView = (PapyrusObjectView)expiredViewObject;
                this.updateExpiredViewForMembership(expiredView, membership);
            }

            for (Object subscribeButtonObject : NSDictionary.getSafeArrayForKey(dict, "subscribeButton")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusButton subscribeButton = (PapyrusButton)subscribeButtonObject;
                this.updateSubscribeButtonForMembership(subscribeButton, membership);
            }

            for (Object subscribeDateLabelObject : NSDictionary.getSafeArrayForKey(dict, "subscribeDateLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel subscribeDateLabel = (PapyrusLabel)subscribeDateLabelObject;
                this.updateSubscribeDateLabelForMembership(subscribeDateLabel, membership);
            }

            for (Object expiredDateLabelObject : NSDictionary.getSafeArrayForKey(dict, "expiredDateLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel expiredDateLabel = (PapyrusLabel)expiredDateLabelObject;
                this.updateExpiredDateLabelForMembership(expiredDateLabel, membership);
            }

            for (Object membershipNumberLabelObject : NSDictionary.getSafeArrayForKey(dict, "membershipNumberLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel membershipNumberLabel = (PapyrusLabel)membershipNumberLabelObject;
                this.updateMembershipNumberLabelForMembership(membershipNumberLabel, membership);
            }

            for (Object expiryLabelObject : NSDictionary.getSafeArrayForKey(dict, "expiryLabel")) {
                if (this.getMainStore().isInquiringMemberships()) {
                    continue;
                }

                PapyrusLabel expiryLabel = (PapyrusLabel)expiryLabelObject;
                this.updateExpiryLabelForMembership(expiryLabel, membership);
            }
        }

        // Points registries cover the points balance itself. The "pointsLabel" role under products
        // is a different thing, handled by updatePointsLabelForProduct.
        for (String v : mPointsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mPointsDict, v);
            StorePoints points = this.getMainStore().getPointsForIdentifier(v);

            for (Object pointsButton : NSDictionary.getSafeArrayForKey(dict, "pointsButton")) {
                this.updatePointsButtonForPoints((PapyrusButton)pointsButton, points);
            }

            for (Object pointsLabel : NSDictionary.getSafeArrayForKey(dict, "pointsLabel")) {
                this.updatePointsLabelForPoints((PapyrusLabel)pointsLabel, points);
            }

            for (Object refillLabel : NSDictionary.getSafeArrayForKey(dict, "refillLabel")) {
                this.updateRefillLabelForPoints((PapyrusLabel)refillLabel, points);
            }
        }

        for (String v : mCatalogsDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mCatalogsDict, v);
            StoreCatalog catalog = this.getMainStore().getCatalogForIdentifier(v);

            for (Object noticeMark : NSDictionary.getSafeArrayForKey(dict, "noticeMark")) {
                this.updateNoticeMarkForCatalog((PapyrusObjectView)noticeMark, catalog);
            }
        }

        // The key is passed as the info type, so the same key selects which value every label
        // under it shows.
        for (String v : mInfosDict.keySet()) {
            for (Object infoLabel : NSDictionary.getSafeArrayForKey(mInfosDict, v)) {
                this.updateInfoLabelForType((PapyrusLabel)infoLabel, v);
            }
        }

        // Runs after all registries so action buttons see the state set by the loops above.
        this.updateActionButtons();
        this.updateDownloadingViews();
    }

    /**
     * Only forwards to child containers. It does not call this view's own updateStatus, so callers
     * that need both must call both.
     */
    public void updateSubviews() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.updateStatus();
        }
    }

    /**
     * Refreshes countdown views for each time source, then forwards to child containers. Expire
     * time and duration are read once per source and shared by all of its labels and progress
     * views, so they all show the same moment.
     */
    public void updateTimeViews() {
        for (String v : mTimesDict.keySet()) {
            HashMap dict = NSDictionary.getDictionaryForKey(mTimesDict, v);
            double expireTime = this.getExpireTimeForTimeSource(v);
            double duration = this.getDurationForTimeSource(v);

            for (Object timeLabel : NSDictionary.getSafeArrayForKey(dict, "timeLabel")) {
                this.updateTimeLabel((PapyrusLabel)timeLabel, expireTime);
            }

            for (Object timeProgressView : NSDictionary.getSafeArrayForKey(dict, "timeProgressView")) {
                this.updateTimeProgressView((PapyrusProgressView)timeProgressView, expireTime, duration);
            }
        }

        for (ContainerObjectView containerView : mContainerViews) {
            containerView.updateTimeViews();
        }
    }

    /**
     * Returns false at the first container that rejects the identifier. Later containers are not
     * checked, and an empty container list passes.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        for (ContainerObjectView containerView : mContainerViews) {
            if (!containerView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView storeWidgetView = new StoreWidgetView(this.getContext(), widgetView.getBounds());
        storeWidgetView.setDelegate(this.getDelegate());
        storeWidgetView.setOwner(widgetView);
        storeWidgetView.setLayout(mLayout);
        // Flexible width and height
        storeWidgetView.setAutoresizingMask(18);
        storeWidgetView.setCatalog(catalog);
        return storeWidgetView;
    }
}
