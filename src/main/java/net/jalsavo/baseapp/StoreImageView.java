/*
 * Image object for store SBML pages that loads its resources through a store catalog and forwards
 * every service getter to its owner. The owner is cast to StoreBaseView on each call, so this
 * object must be owned by one. getResourceLoader computes a loader through getAlternateLoader and
 * caches it. When the "catalog" property names a catalog the main store can find, that catalog's
 * loader is used; otherwise the inherited loader is used.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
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
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreImageView extends PapyrusImageView {
  /**
   * Cache filled on first use by getResourceLoader; once set, later changes to the "catalog"
   * property do not change the loader.
   */
  protected PapyrusResourceLoader mAlternateLoader;

  public StoreImageView(Context context, Rect frame) {
    super(context, frame);
  }

  /**
   * Resolves the "catalog" property to a catalog through getCatalogForIdentifier and prefers that
   * catalog's loader.
   */
  public PapyrusResourceLoader getAlternateLoader() {
    String catalogIdentifier = valueForProperty("catalog", null);

    StoreCatalog catalog = null;
    if (catalogIdentifier != null)
      catalog = getCatalogForIdentifier(catalogIdentifier);
    if (catalog != null)
      return catalog.getResourceLoader();

    // Calls super.getResourceLoader rather than this class's override, which would call back into
    // this method while the cache is still null.
    return super.getResourceLoader();
  }

  /**
   * This and the other service getters forward to the owning StoreBaseView; an owner of another
   * type makes the cast throw ClassCastException.
   */
  public String getAppID() {
    return ((StoreBaseView) getOwner()).getAppID();
  }

  public AppSettings getAppSettings() {
    return ((StoreBaseView) getOwner()).getAppSettings();
  }

  public ArticleStore getArticleStore() {
    return ((StoreBaseView) getOwner()).getArticleStore();
  }

  public BookcaseStorage getBookcaseStorage() {
    return ((StoreBaseView) getOwner()).getBookcaseStorage();
  }

  public MyBooksStorage getBooksStorage() {
    return ((StoreBaseView) getOwner()).getBooksStorage();
  }

  /**
   * Qualifies the identifier with the owner catalog's app ID, so "comics" with app ID "app" is
   * looked up as "app.comics". Without an owner catalog or app ID, the identifier is used
   * unchanged.
   */
  public StoreCatalog getCatalogForIdentifier(String catalogIdentifier) {
    StoreBaseView topmostStoreView = (StoreBaseView) getOwner();

    String appID = null;
    if (topmostStoreView.getCatalog() != null)
      appID = topmostStoreView.getCatalog().getAppID();

    if (appID != null) {
      catalogIdentifier = String.format("%s.%s", appID, catalogIdentifier);
    }

    return getMainStore().getCatalogForIdentifier(catalogIdentifier);
  }

  public StoreCatalog getDefaultCatalog() {
    return ((StoreBaseView) getOwner()).getCatalog();
  }

  public StoreFileStorage getFileStorage() {
    return ((StoreBaseView) getOwner()).getFileStorage();
  }

  public MainAnalytics getMainAnalytics() {
    return ((StoreBaseView) getOwner()).getMainAnalytics();
  }

  public MainCloud getMainCloud() {
    return ((StoreBaseView) getOwner()).getMainCloud();
  }

  public MainStore getMainStore() {
    return ((StoreBaseView) getOwner()).getMainStore();
  }

  public MainTracker getMainTracker() {
    return ((StoreBaseView) getOwner()).getMainTracker();
  }

  public PackageStorage getPackageStorage() {
    return ((StoreBaseView) getOwner()).getPackageStorage();
  }

  public PlaylistStorage getPlaylistStorage() {
    return ((StoreBaseView) getOwner()).getPlaylistStorage();
  }

  public ReadingHistory getReadingHistory() {
    return ((StoreBaseView) getOwner()).getReadingHistory();
  }

  public ReadingNoteList getReadingNotes() {
    return ((StoreBaseView) getOwner()).getReadingNotes();
  }

  public ReadingSeries getReadingSeries() {
    return ((StoreBaseView) getOwner()).getReadingSeries();
  }

  public RecentBookList getRecentBooks() {
    return ((StoreBaseView) getOwner()).getRecentBooks();
  }

  public PapyrusResourceLoader getResourceLoader() {
    // The null check and assignment run under this object's lock, so concurrent first calls do not
    // each compute and store a loader.
    synchronized(this) {
      if (mAlternateLoader == null) {
        mAlternateLoader = getAlternateLoader();
      }
    }

    return mAlternateLoader;
  }

  public RightsManager getRightsManager() {
    return ((StoreBaseView) getOwner()).getRightsManager();
  }

  public BKScriptRuntime getScriptRuntime() {
    return ((StoreBaseView) getOwner()).getScriptRuntime();
  }

  public SharedPreferences getUserDefaults() {
    return ((StoreBaseView) getOwner()).getUserDefaults();
  }

  public UserSettings getUserSettings() {
    return ((StoreBaseView) getOwner()).getUserSettings();
  }

  public BKWebProcessPool getWebProcessPool() {
    return ((StoreBaseView) getOwner()).getWebProcessPool();
  }

  public WishList getWishList() {
    return ((StoreBaseView) getOwner()).getWishList();
  }

  public WorkManager getWorkManager() {
    return ((StoreBaseView) getOwner()).getWorkManager();
  }
}
