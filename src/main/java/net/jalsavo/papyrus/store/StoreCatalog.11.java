package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * This class answers store catalog queries from the PapyrusCatalog data dictionary. It reads and
 * edits display units through CatalogDAO only when mUsesDatabase is set and the DAO exists.
 * Otherwise queries return false and edits do nothing to the database. Removed display units are
 * also evicted from mDisplayUnitCache.
 */
public class StoreCatalog implements StoreCatalogExportImpl {
    private PapyrusCatalog mCatalog;
    private boolean mLocked;
    private CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    private boolean mAdultOnly;
    private boolean mPasscodeRequired;
    private boolean mLoginRequired;
    private boolean mNeedsNetwork;
    private boolean mNeedsToUpdate;
    private HashMap<String, Object> mDisplayUnitCache;
    
    /**
     * Containers are searched in a fixed order: collections, showcases, panes, banners. Only the
     * first container holding the identifier is asked. A false answer there is final, even if a
     * later container would say true.
     */
    public boolean hasCategoriesForIdentifier(ArrayList<String> categoryIds, String identifier) {
        DisplayUnit du = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
                
        du = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }

        du = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }

        du = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        
        return false;
    }

    //================================================================================
    // Catalog
    //================================================================================
    
    public boolean hasNewNotices() {
        // This locks on mCatalog because reloadData replaces the data dictionary under the same
        // lock. Only the exact value "yes" counts; a missing key or any other value gives false.
        synchronized (mCatalog) {
            String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
            if (value != null && value.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    public boolean isAdultOnly() {
        return mAdultOnly;
    }

    public boolean isBlindMode() {
        // This locks on mCatalog like hasNewNotices. Only the exact value "yes" turns blind mode
        // on.
        synchronized (mCatalog) {
            String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "blind-mode");
            if (value != null && value.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    public boolean isEmbedded() {
        synchronized (mCatalog) {
            return mCatalog.isEmbedded();
        }
    }
    
    public boolean isLocked() {
        // The locked flag is guarded by this object's monitor, not by mCatalog. It is only ever
        // set to true here; nothing shown clears it.
        synchronized (this) {
            return mLocked;
        }
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    public boolean isNetworkRequired() {
        // Only the exact value "yes" counts as required; a missing key gives false.
        String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "network-required");
        if (value != null && value.equals("yes")) return true;
        return false;
    }

    public boolean isNewlyDate(java.util.Date date) {
        int newly_days = NSString.integerValue(NSDictionary.getStringForKey(mCatalog.getDataDict(), "newly-days", "7"));
        // A null date is never newly. The "newly-days" setting defaults to 7, so a date counts as
        // newly when it is less than 7 * 24 * 60 * 60 = 604800 seconds before now. The interval is
        // divided by 1000 so both sides are in seconds.
        if ((date != null) && (((NSDate.getTimeIntervalSinceDate(new java.util.Date(), date) / 1000) < (newly_days * 24 * 60 * 60)))) {
            return true;
        }
        return false;
    }

    public boolean isPasscodeRequired() {
        return mPasscodeRequired;
    }

    public void lock() {
        synchronized (this) {
            mLocked = true;
        }
    }

    public boolean needsNetwork() {
        return mNeedsNetwork;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    public void reloadData() {
        // The whole reload holds the catalog lock, so readers that lock mCatalog never see a
        // half-reloaded state. The order matters: the catalog data is reloaded first, the database
        // is discarded before loadCatalogData rebuilds from the fresh data, and the resource
        // loader is reset last.
        synchronized (mCatalog) {
            mCatalog.reloadData();
            
            this.discardDatabase();
            this.loadCatalogData();
            this.resetResourceLoader();
        }
    }
    
    //================================================================================
    // DisplayUnit
    //================================================================================
    
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categoryIds, String bannerName) {
        // Only the first display unit in the banner is checked, and its answer is returned. An
        // empty banner gives false.
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInBannerOfName(bannerName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        return false;
    }

    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categoryIds, String bannerName, String categoryId) {
        // Only the first display unit for this banner and category is checked. An empty result
        // gives false.
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInBannerOfNameForCategory(bannerName,categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        return false;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        // Category data lives only in the database. Without it, or before the DAO exists, every
        // unit reports no categories.
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categoryIds,du);
        }

        return false;
    }
    
    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryIds,String collectionName) {
        // The range 0..count covers the whole collection. Only the first unit in it decides the
        // answer, and an empty collection gives false.
        int count = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        NSRange range = new NSRange(0, count);
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInCollectionOfName(range,collectionName);
        
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryIds,String collectionName, String categoryId) {
        // The range 0..count covers every unit of this collection in the category. Only the first
        // unit decides the answer.
        int count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryId);
        NSRange range = new NSRange(0, count);
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range,collectionName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryIds,du);
        }
        return false;
    }

    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categoryIds,du);
        }
        return false;
    }
    
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categoryIds,String paneName) {
        // Only the first display unit in the pane is checked. No unit means false.
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInPanesOfName(paneName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categoryIds,String paneName, String categoryId) {
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categoryIds,String showcaseName) {
        // The range 0..count fetches the whole showcase. Only the first unit is checked, and an
        // empty showcase gives false.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        NSRange range = new NSRange(0, count);
        
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInShowcaseOfName(range,showcaseName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categoryIds,String showcaseName, String categoryId) {
        // The range 0..count covers every unit of this showcase in the category. Only the first
        // unit decides the answer.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryId);
        NSRange range = new NSRange(0, count);
        
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range,showcaseName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categoryIds,du);
        }
        return false;
    }
    
    /**
     * Containers are searched in the same order as hasCategoriesForIdentifier, and the search
     * stops at the first hit. Each check returns false when no database is in use, so the whole
     * method is then false.
     */
    public boolean hasDisplayUnitForIdentifier(String identifier) {
        if (this.hasDisplayUnitForIdentifierInCollections(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInShowcases(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInPanes(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInBanners(identifier)) {
            return true;
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String iden,String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(iden,collectName);
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String iden,String pane_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(iden,pane_name);
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInBannerOfName(String iden,String banner_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(iden,banner_name);
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String iden,String showcase_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(iden,showcase_name);
        }
        return false;
    }
    
    /**
     * With no database, or no DAO yet, this reports false rather than failing.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
        }
        return false;
    }

    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
        }
        return false;
    }
    
    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
        }
        return false;
    }
    
    /**
     * This uses the same search order as hasCategoriesForIdentifier. Categories are removed only
     * from the first container that holds the identifier, and the rest are left as they are.
     */
    public void removeCategoriesForIdentifier(ArrayList<String> categoryIds, String identifier) {
        DisplayUnit du =  this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInPanesForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInBannersForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }
    
    public void removeCategoriesInBannerOfName(ArrayList<String> categoryIds, String bannerName) {
        // Unlike the has-methods, this touches every unit in the banner, not just the first.
        for (DisplayUnit du : this.getDisplayUnitsInBannerOfName(bannerName)) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }

    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categoryIds, String bannerName, String categoryId) {
        for (DisplayUnit du : this.getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryId)) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * Without the database this is a no-op.
     */
    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categoryIds,du);
        }
    }
    
    public void removeCategoriesInCollectionOfName(ArrayList<String> categoryIds, String collectName) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfName(collectName);
        NSRange range = new NSRange(0, count);
        // The range 0..count covers every unit in the collection, and categories are removed from
        // each one.
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInCollectionOfName(range,collectName)) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
    }
    
    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryIds, String collectName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectName, categoryId);
        NSRange range = new NSRange(0, count);
        // The range 0..count covers every unit of this collection in the category.
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range,collectName, categoryId)) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> CategoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(CategoryIds,du);
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categoryIds,du);
        }
    }
    
    public void removeCategoriesInPanesOfName(ArrayList<String> categoryIds, String paneName) {
        for (DisplayUnit du : this.getDisplayUnitsInPanesOfName(paneName)) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
    }

    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categoryIds, String paneName, String categoryId) {
        for (DisplayUnit du : this.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryId)) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
    }
    
    public void removeCategoriesInShowcaseOfName(ArrayList<String> categoryIds, String showcaseName) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        NSRange range = new NSRange(0, count);
        // The range 0..count covers every unit in the showcase, and categories are removed from
        // each one.
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInShowcaseOfName(range,showcaseName)) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
    }
    
    public void removeCategoriesInShowcaseOfNameForCategory( ArrayList<String> categoryIds, String showcaseName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryId);
        NSRange range = new NSRange(0, count);
        // The range 0..count covers every unit of this showcase in the category.
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range,showcaseName, categoryId)) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
    }
    
    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categoryIds,du);
        }
    }
    
    public void removeDisplayUnitForIdentifierInBannerOfName(String iden,String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(iden,bannerName);
        }
        // The cache is evicted after the database delete. A concurrent lookup that refills the
        // cache from the database then cannot bring back the removed unit. The cache is a plain
        // HashMap, so every access must lock on it.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    } 
    
    public void removeDisplayUnitForIdentifierInCollectionOfName(String iden,String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(iden,collectName);
        }
    }
    
    public void removeDisplayUnitForIdentifierInPanesOfName(String iden,String paneName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(iden,paneName);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    public void removeDisplayUnitForIdentifierInShowcaseOfName(String iden,String showcaseName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(iden,showcaseName);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    public void removeDisplayUnitForSubView(String iden) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForSubView(iden);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }

    public void removeDisplayUnitForSubcatalog(String iden) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForSubcatalog(iden);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
        }
        // This evicts every cached unit of this container. Entries keyed by single identifiers are
        // left alone. The type string must match the one used when the units were cached.
        this.removeCachedDisplayUnitsOfType("banner", bannerName);
    } 
    
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryId) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName,categoryId);
        }
    }
    
    public void removeDisplayUnitsInCollectionOfName(String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectName);
        }
        this.removeCachedDisplayUnitsOfType("collection", collectName);
    }
    
    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectName, String categoryId) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectName,categoryId);
        }
    }
    
    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
        }
        // The type here is "panes", plural, unlike "banner" and "collection".
        this.removeCachedDisplayUnitsOfType("panes", paneName);
    }
}
