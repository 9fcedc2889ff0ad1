/*
 * Fills a chart's datasets with numbers read from a store catalog collection, and exposes the
 * owning store view's services. Each service getter casts the owner to StoreBaseView and returns
 * that view's object, so the chart must be owned by a StoreBaseView. setObject picks the catalog,
 * by the "catalog" property or else the owner's own catalog. loadChartDataForURL later uses it to
 * overwrite the "data" array of the datasets named in numbered "data-N" properties.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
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
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreChartView extends PapyrusChartView {
    /**
     * Catalog whose collections feed the chart; it is set in setObject and read by
     * loadChartDataForURL without a null check, so setObject must run first.
     */
    private StoreCatalog mCatalog;

    public StoreChartView(Context context, Rect frame) {
        super(context, frame);
    }

    public String getAppID() {
        // The cast throws ClassCastException when the owner is not a StoreBaseView; each getter
        // below follows this pattern.
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getAppID();
    }

    public AppSettings getAppSettings() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getAppSettings();
    }

    public ArticleStore getArticleStore() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getArticleStore();
    }

    public BookcaseStorage getBookcaseStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getBooksStorage();
    }

    /**
     * Looks the identifier up in the owner's main store, unlike getDefaultCatalog, which returns
     * the owner's own catalog.
     */
    public StoreCatalog getCatalogForIdentifier(String catalogIdentifier) {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        MainStore store = baseView.getMainStore();
        return store.getCatalogForIdentifier(catalogIdentifier);
    }

    public StoreCatalog getDefaultCatalog() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getCatalog();
    }

    public StoreFileStorage getFileStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getFileStorage();
    }

    public MainAnalytics getMainAnalytics() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getMainAnalytics();
    }

    public MainCloud getMainCloud() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getMainCloud();
    }

    public MainStore getMainStore() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getMainStore();
    }

    public MainTracker getMainTracker() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getMainTracker();
    }

    public PackageStorage getPackageStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getPackageStorage();
    }

    public PlaylistStorage getPlaylistStorage() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getPlaylistStorage();
    }

    public ReadingHistory getReadingHistory() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getReadingHistory();
    }

    public ReadingNoteList getReadingNotes() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getReadingNotes();
    }

    public ReadingSeries getReadingSeries() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getReadingSeries();
    }

    public RecentBookList getRecentBooks() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getRecentBooks();
    }

    public RightsManager getRightsManager() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getRightsManager();
    }

    public BKScriptRuntime getScriptRuntime() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getScriptRuntime();
    }

    public UserSettings getUserSettings() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getUserSettings();
    }

    public SharedPreferences getUserDefaults() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getUserDefaults();
    }

    public BKWebProcessPool getWebProcessPool() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getWebProcessPool();
    }

    public WishList getWishList() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getWishList();
    }

    public WorkManager getWorkManager() {
        StoreBaseView baseView = (StoreBaseView)getOwner();
        return baseView.getWorkManager();
    }

    @Override
    public HashMap<String, Object> loadChartDataForURL(Uri chartURL) {
        // Starts from the chart data the superclass loads and patches it from properties data-1,
        // data-2 and so on. Reading stops at the first missing number, so data-3 is ignored when
        // data-2 is absent.
        HashMap<String, Object> root = super.loadChartDataForURL(chartURL);

        int i = 1;
        while (true) {
            String name = String.format("data-%d", i);
            String value = valueForProperty(name, null);
            if (value == null) {
                break;
            }

            // 形式は「ラベル;コレクション名;データキー」
            ArrayList<String> comps = NSString.getComponentsSeparatedByString(value, ";");
            // Values that do not split into exactly three parts are skipped, but the counter still
            // advances so later entries are read.
            if (comps.size() == 3) {
                // Every unit in the collection is fetched, using a range that starts at 0 and
                // spans the collection's count.
                int numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(NSArray.getStringAtIndex(comps, 1));
                ArrayList<DisplayUnit> displayUnits = mCatalog.getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0L, numberOfDisplayUnits), NSArray.getStringAtIndex(comps, 1));

                ArrayList<Integer> values = new ArrayList<Integer>();
                for (DisplayUnit displayUnit: displayUnits) {
                    String number = NSDictionary.getStringForKey(displayUnit.getDataDict(), NSArray.getStringAtIndex(comps, 2), "");
                    // A unit with an empty or missing key gets null instead of a number, so the
                    // list keeps one entry per unit in collection order. For example,
                    // "Sales;ranking;sales" over three units whose sales values are "12", "" and
                    // "7" yields [12, null, 7].
                    if (number.length() > 0) {
                        values.add(NSString.integerValue(number));
                    } else {
                        values.add(null);
                    }
                }

                ArrayList<HashMap<String, Object>> datasets = NSDictionary.getArrayForKey(root, "datasets");
                for (HashMap<String, Object> dataset: NSArray.safeArray(datasets)) {
                    String label = NSDictionary.getStringForKey(dataset, "label");
                    // Each dataset whose label equals the first part gets the same values list,
                    // which replaces its previous data; datasets with other labels keep what was
                    // loaded.
                    if (NSArray.getStringAtIndex(comps, 0).equals(label)) {
                        dataset.put("data", values);
                    }
                }
            }

            i++;
        }

        return root;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String catalogIdentifier = valueForProperty("catalog", null);

        // The owner's catalog is the default; a "catalog" property overrides it with the main
        // store's catalog of that identifier.
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
    }
}
