/*
 * Shows a store ad slot. Activation reloads it: the ad is looked up in the main store by the "ad"
 * property, then the ad view is reloaded for the vendor. Property lookups check the ad's data
 * dictionary first, then fall back to the view's own properties. Most accessors forward to the
 * owner cast to StoreBaseView, so they work only while such an owner is set. Fired actions go to
 * the delegate, with a "target" of "owner" rewritten to "controller".
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAdView;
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
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreAdView extends PapyrusAdView {
    private StoreAd mAd;

    public StoreAdView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void didActivate() {
        super.didActivate();

        reloadData();
    }

    public void didFireAction(String action, PapyrusActionParams params) {
        // The params are changed in place before being passed on, so the caller's params object
        // also sees "controller".
        String target = params.valueForProperty("target");

        if (target != null && target.equals("owner"))
            params.setValueForProperty("target", "controller");

        getDelegate().objectViewDidFireAction(this, action, params);
    }

    public StoreAd getAd() {
        return mAd;
    }

    public String getAppID() {
        // Every forwarding accessor below fails with a ClassCastException when the owner is not a
        // StoreBaseView. It fails with a NullPointerException when there is no owner.
        return ((StoreBaseView)getOwner()).getAppID();
    }

    public AppSettings getAppSettings() {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }

    public MainStore getMainStore() {
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public StoreFileStorage getFileStorage() {
        return ((StoreBaseView)getOwner()).getFileStorage();
    }

    public ArticleStore getArticleStore() {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }

    public WorkManager getWorkManager() {
        return ((StoreBaseView)getOwner()).getWorkManager();
    }

    public UserSettings getUserSettings() {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public SharedPreferences getUserDefaults() {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public MainCloud getMainCloud() {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public RightsManager getRightsManager() {
        return ((StoreBaseView)getOwner()).getRightsManager();
    }

    public PackageStorage getPackageStorage() {
        return ((StoreBaseView)getOwner()).getPackageStorage();
    }

    public BookcaseStorage getBookcaseStorage() {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    public PlaylistStorage getPlaylistStorage() {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public WishList getWishList() {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    public ReadingSeries getReadingSeries() {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public ReadingNoteList getReadingNotes() {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingHistory getReadingHistory() {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public RecentBookList getRecentBooks() {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public MainAnalytics getMainAnalytics() {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }

    public MainTracker getMainTracker() {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }

    public BKWebProcessPool getWebProcessPool() {
        return ((StoreBaseView)getOwner()).getWebProcessPool();
    }

    public BKScriptRuntime getScriptRuntime() {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }

    public void performScript(String script) {
        ((StoreBaseView)getOwner()).performScript(script, null, false);
    }

    /**
     * Empty, so nothing is run here when the view finishes loading.
     */
    public void performScriptWhenLoaded() {
        // do nothing
    }

    public void performActionWhenLoaded() {
        // do nothing
    }

    @Override
    public String valueForProperty(String property) {
        String value;

        // Until reloadData finds an ad, only the view's own properties are used.
        if (mAd != null) {
            value = NSDictionary.getStringForKey(mAd.getDataDict(), property);
            if (value != null)
                return value;
        }

        return super.valueForProperty(property);
    }

    @Override
    public void reloadData() {
        // super.reloadData runs while the previous ad is still set, so during it that ad's data
        // still shadows the view's properties.
        super.reloadData();

        mAd = getMainStore().getAdForIdentifier(valueForProperty("ad", null));
        // Runs after mAd is replaced, so the vendor is looked up with the new ad in place.
        reloadAdViewForVendor(getVendor());
    }
}
