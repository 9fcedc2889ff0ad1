package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.payment.PaymentAgent;

/**
 * This is a reference-counted store that resolves ads, apps, items, points and other entries
 * across its catalogs and a cache. It passes network and payment work to its agent and reports
 * purchase results to observers on the main thread.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    /**
     * These are registered stores keyed by identifier. The store without an identifier uses
     * "__MAIN__".
     */
    private static HashMap<String,MainStore> sMainStores;

    private AppSettings mAppSettings;
    private HashMap<String,StoreCatalog> mCatalogs;
    StoreAgent mAgent;
    private String mIdentifier;
    private String mBasePath;
    private StoreCache mCache;
    private NSOperationQueue mOperationQueue;

    ArrayList<StoreObserver> mObservers;

    HashMap<String,PurchaseInfo> mPurchaseList;
    private HashMap<String,PointsInfo> mPointsList;
    private StoreProduct mProductToPurchase;
    private ArrayList<String> mDeviceList;
    private PricingProduct mPricingProduct;
    private boolean mPurchasingProduct;
    private boolean mAdultVerified;

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includesLimited)
    {
        synchronized (mPurchaseList)
        {
            // This is a working copy of the product's items. Each purchase that counts removes the
            // items it covers, and the product is covered once nothing is left.
            ArrayList<Object> remainingItems = new ArrayList<Object>(NSArray.safeArray(product.getItems()));

            for (String identifier : mPurchaseList.keySet())
            {
                StoreProduct purchasedProduct = getProductForIdentifier(identifier);
                PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);

                if (purchasedProduct != null)
                {
                    // Points purchases count only for the limited check, and only while the
                    // product's points are still available.
                    if (purchaseInfo.usesPoints())
                    {
                        // Purchases made with points only count while the points are still available.
                        if (includesLimited && isPointsAvailableForProduct(purchasedProduct))
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                    }
                    else
                    {
                        // Subscriptions and purchases with no expiry date always count. Other
                        // purchases count only in the limited check and only while not expired.
                        if (purchasedProduct.isSubscription() || purchaseInfo.getExpiredDate() == null)
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                        if (includesLimited && !purchaseInfo.isExpired())
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                    }
                }

                // The check runs after each purchase, so a product with no items counts as covered
                // as soon as any purchase exists. With an empty purchase list the result is always
                // false.
                if (remainingItems.isEmpty())
                {
                    return true;
                }
            }
            return false;
        }
    }

    public void didFailToPurchaseProduct(final StoreProduct product, final StorePoints points, final int error)
    {
        // The product reported to observers is the one this store was purchasing, not the one
        // passed in. It is read before being cleared below.
        final StoreProduct productToPurchase = mProductToPurchase;

        mProductToPurchase = null;
        mPricingProduct = null;
        mPurchasingProduct = false;

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers)
                {
                    // Observers are called on a copy of the list, so an observer can add or remove
                    // observers during its callback.
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers))
                    {
                        observer.storeDidFailToPurchaseProductWithError(MainStore.this, productToPurchase, points, error);
                    }
                }
            }
        });
    }

    @Override
    public void didRelease()
    {
        // The superclass runs first. Then points timing and caches are shut down before the
        // settings are handed back and the store leaves the registry.
        super.didRelease();

        stopPointsTimer();
        clearAllCache();

        AppSettings.releaseMainSettings(mAppSettings);

        synchronized(sMainStores)
        {
            // A store with a null identifier is removed from the registry under the key
            // "__MAIN__".
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
        release();
    }

    public void disablePaymentStore(String name)
    {
        mAgent.disablePaymentStore(name);
    }

    public void discardAllCache()
    {
        // Catalog caches and the shared cache are cleared under the same lock the lookups hold, so
        // no lookup sees one cleared without the other.
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                catalog.discardCache();
            }
            mCache.discardAllCache();
        }
    }

    public boolean downloadAppIconForIdentifier(String identifier)
    {
        if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
        {
            return true;
        }
        return false;
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog)
    {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public boolean downloadCoverImageForIdentifier(String identifier)
    {
        if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier))
        {
            return true;
        }
        return false;
    }

    public void downloadFile(StoreFile file, String destinationPath)
    {
        mAgent.downloadFile(file, destinationPath);
    }

    public void downloadImageForName(String imageName, boolean isCover, boolean ignoreExistingImage, StoreCatalog catalog)
    {
        mAgent.downloadImageForName(imageName, isCover, ignoreExistingImage, catalog);
    }

    public void downloadItem(StoreItem item, String destinationPath, String destinationName, StoreProduct relatedProduct, PurchaseInfo purchaseInfo)
    {
        mAgent.downloadItem(item, destinationPath, destinationName, relatedProduct, purchaseInfo);
    }

    public void exchangeCoupon(StoreCoupon coupon)
    {
        mAgent.exchangeCoupon(coupon);
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // Only a catalog named "MainApp" is used as given. Any other catalog is replaced
                // by the default catalog for auxiliary data.
                final StoreCatalog catalogToExtend = (catalog.getName().equals("MainApp")) ? catalog : getDefaultCatalog();
                final HashMap<String,String> identifierDict = new HashMap<String,String>();

                ArrayList<String> keys;
                ArrayList<Runnable> tasks;

                tasks = new ArrayList<Runnable>();

                if (displayUnit != null)
                {
                    keys = new ArrayList<String>(displayUnit.getDataDict().keySet());
                }
                else
                {
                    keys = new ArrayList<String>();
                }

                for (final String key : keys)
                {
                    // A key ending in "product", optionally after a modifier, names a product to
                    // query. The captured modifier keeps its trailing text, so "cover-product"
                    // gives the modifier "cover-" and the prefix "cover-product.".
                    final String productModifier = NSString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
                    String productIdentifier = (productModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    if (productIdentifier != null && productIdentifier.length() > 0)
                    {
                        final String productIdentifierToQuery = productIdentifier;
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                queryProductForIdentifier(productIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreProduct product = (StoreProduct) object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> productDict = catalogToExtend.getDataDictForAuxiliaryOfProduct(product);
                                        String prefix = String.format("%sproduct.", productModifier);

                                        if (product.getDataDict() != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(product.getDataDict()), prefix);
                                            // The discount rate is added only when the product has
                                            // its own data, under a key like
                                            // "<modifier>product.discount-rate".
                                            NSDictionary.setValueForKey(replacementDict, discountRateForProduct(product), "discount-rate", prefix);
                                        }
                                        if (productDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, productDict, prefix);
                                        }
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }

                                        // This is shared by all product, series and item
                                        // callbacks. Whichever callback removes the last pending
                                        // key marks the unit extended and calls the handler.
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        // Every pending key is registered before any task runs, because the tasks
                        // run only after this loop. The count can therefore reach zero only after
                        // the last callback, not after an early one.
                        identifierDict.put(key, productIdentifier);
                        tasks.add(task);
                    }

                    final String seriesModifier = NSString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
                    String seriesIdentifier = (seriesModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    if (seriesIdentifier != null && seriesIdentifier.length() > 0)
                    {
                        final String seriesIdentifierToQuery = seriesIdentifier;
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                querySeriesForIdentifier(seriesIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreSeries series = (StoreSeries)object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> seriesDict = catalogToExtend.getDataDictForAuxiliaryOfSeries(series);
                                        String prefix = String.format("%sseries.", seriesModifier);

                                        NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(series.getDataDict()), prefix);
                                        if (seriesDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, seriesDict, prefix);
                                        }
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        identifierDict.put(key, seriesIdentifier);
                        tasks.add(task);
                    }

                    final String itemModifier = NSString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
                    String itemIdentifier = (itemModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    if (itemIdentifier != null && itemIdentifier.length() > 0)
                    {
                        final String itemIdentifierToQuery = itemIdentifier;
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                queryItemForIdentifier(itemIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreItem item = (StoreItem) object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> itemDict = catalogToExtend.getDataDictForAuxiliaryOfItem(item);
                                        String prefix = String.format("%sitem.", itemModifier);

                                        if (item.getDataDict() != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(item.getDataDict()), prefix);
                                        }
                                        if (itemDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, itemDict, prefix);
                                        }
                                        // An item covered by a purchase, limited ones included,
                                        // gets "<modifier>item.valid" set to "yes". Otherwise the
                                        // key is left out.
                                        if (containsItemInPurchasedProducts(item, true))
                                        {
                                            replacementDict.put(String.format("%svalid", prefix), "yes");
                                        }
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        identifierDict.put(key, itemIdentifier);
                        tasks.add(task);
                    }
                }

                for (Runnable task : tasks)
                {
                    task.run();
                }

                // This covers a unit with no queryable keys, where no callback would ever fire to
                // finish it.
                if (identifierDict.size() == 0)
                {
                    displayUnit.setExtended(true);
                    handler.run(null);
                }
            }
        };

        // An already extended unit is not queried again. Its handler runs at once on the caller's
        // thread instead of on the operation queue.
        if (!displayUnit.isExtended())
        {
            mOperationQueue.addOperation(task);
        }
        else
        {
            handler.run(null);
        }
    }

    public StoreAd getAdForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // The cache is asked first with the flag true. A catalog hit is stored with false, and
            // if no catalog has the identifier the cache is asked again with false. HashMap order
            // is not fixed, so when two catalogs share an identifier the one found first can vary.
            StoreAd ad = mCache.getAdForIdentifier(identifier, true);
            if (ad != null)
            {
                return ad;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                ad = catalog.getAdForIdentifier(identifier);
                if (ad != null)
                {
                    mCache.cacheAd(ad, false);
                    return ad;
                }
            }
            return mCache.getAdForIdentifier(identifier, false);
        }
    }

    public long getAmountOfPointsForProduct(StoreProduct product)
    {
        synchronized (mPointsList)
        {
            // This sums the balances of every points identifier the product lists. Unknown
            // identifiers are skipped, and a product with none gives 0. For example, held balances
            // of 300 and 200 give 500.
            long amount = 0;

            for (String identifier : NSArray.safeArray(product.getPoints()))
            {
                PointsInfo pointsInfo = mPointsList.get(identifier);
                if (pointsInfo != null)
                {
                    amount += pointsInfo.getTotalAmount();
                }

            }
            return amount;
        }
    }

    public StoreApp getAppForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StoreApp app = mCache.getAppForIdentifier(identifier, true);
            if (app != null)
            {
                return app;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                app = catalog.getAppForIdentifier(identifier);
                if (app != null)
                {
                    mCache.cacheApp(app, false);
                    return app;
                }
            }
            return mCache.getAppForIdentifier(identifier, false);
        }
    }

    public UIImage getAppIconForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Icons are looked up as "<identifier>_icon.png" in each catalog, and the first match
            // wins.
            String name = String.format("%s_icon.png", identifier);
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(name);
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    public StoreCatalog getCatalogForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // An identifier without an app ID is qualified with this store's identifier, so one
            // catalog name maps to a per-app key.
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
            {
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
            }

            StoreCatalog catalog = mCatalogs.get(identifier);
            // A missing catalog, or one with no version, is replaced. A store with an identifier
            // borrows the main store's catalog, taking and releasing a reference to it. The main
            // store builds a new catalog instead. The result is kept in this store's map either
            // way.
            if (catalog == null || catalog.getVersion() == null)
            {
                if (mIdentifier != null)
                {
                    MainStore mainStore = MainStore.getMainStore();
                    catalog = mainStore.getCatalogForIdentifier(identifier);
                    MainStore.releaseMainStore(mainStore);
                }
                else
                {
                    catalog = new StoreCatalog(identifier, getDefaultStore());
                }
                mCatalogs.put(identifier, catalog);
            }
            return catalog;
        }
    }

    public HashMap<String, StoreCatalog> getCatalogs()
    {
        // This returns the map itself. Other methods read and write it while holding this store's
        // lock.
        return mCatalogs;
    }

    public ArrayList<StoreCatalog> getCatalogsForAppIdentifier(String appIdentifier)
    {
        synchronized (this)
        {
            ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();

            for (StoreCatalog catalog : mCatalogs.values())
            {
                if (appIdentifier.equals(catalog.getAppID()))
                {
                    catalogs.add(catalog);
                }
            }
            return catalogs;
        }
    }

    public UIImage getCoverImageForAdult()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String name = "adult_cover.jpg";

        return catalog.getResourceImageNamed(name);
    }

    public UIImage getCoverImageForDisplayUnit(DisplayUnit displayUnit)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(displayUnit.getCover());
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    public UIImage getCoverImageForIdentifier(String identifier)
    {
        synchronized (this)
        {
            String name = String.format("%s_cover.jpg", identifier);
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(name);
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    public UIImage getCoverImageForIdentifier(String identifier, boolean ignoreAdultFlag)
    {
        StoreItem item = getItemForIdentifier(identifier);

        if (item != null)
        {
            // Adult-only covers show only when the caller ignores the flag or adult verification
            // is set. Otherwise the shared adult cover is returned.
            if (!item.isAdultOnly() || ignoreAdultFlag || mAdultVerified)
            {
                return getCoverImageForItem(item, "normal");
            }
            return getCoverImageForAdult();
        }
        // An identifier with no known item falls back to the "<identifier>_cover.jpg" resource.
        return getCoverImageForIdentifier(identifier);
    }

    public UIImage getCoverImageForItem(StoreItem item, String coverStyle)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(item.getCover());
                if (image != null)
                {
                    // Only the "preview" style is masked, and only when a mask exists. Any other
                    // style returns the plain cover.
                    if (coverStyle.equals("preview"))
                    {
                        UIImage previewMask = getPreviewMask();
                        if (previewMask != null)
                        {
                            image = image.getBlendedImage(previewMask);
                        }
                    }
                    return image;
                }
            }
            return null;
        }
    }

    public UIImage getCoverImageForProduct(StoreProduct product)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(product.getCover());
                if (image != null)
                {
                    return image;
                }
            }

            // A product without its own cover image falls back to its main item's cover in the
            // "normal" style.
            if (product.getMainItem() != null)
            {
                StoreItem mainItem = getItemForIdentifier(product.getMainItem());
                if (mainItem != null)
                {
                    return getCoverImageForItem(mainItem, "normal");
                }
            }
            return null;
        }
    }

    public StoreCatalog getDefaultCatalog()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = getRelatedCatalogs(catalog);
        // The first related catalog takes precedence over the "MainApp" catalog itself.
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : catalog;
    }

    public StorePoints getDefaultPoints()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        if (catalog.getDefaultPoints() != null)
        {
            return getPointsForIdentifier(catalog.getDefaultPoints());
        }
        return null;
    }

    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product)
    {
        // A product that names a pricing product is priced through that product and that product's
        // default store.
        StoreProduct reference = (product.getPricingProduct() != null) ? getProductForIdentifier(product.getPricingProduct()) : product;

        return getPricingProductForProduct(reference, reference.getDefaultStore());
    }

    public String getDefaultStore()
    {
        String storeName = mAppSettings.getStringAtPath("Store/DefaultStore");

        if (storeName == null)
        {
            storeName = "google";
        }

        // A store with an identifier always reports "jalsavo". Only the main store uses the
        // setting, with "google" when the setting is unset.
        return (mIdentifier != null) ? "jalsavo" : storeName;
    }

    public StoreEvent getEventForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StoreEvent event = mCache.getEventForIdentifier(identifier, true);
            if (event != null)
            {
                return event;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                event = catalog.getEventForIdentifier(identifier);
                if (event != null)
                {
                    mCache.cacheEvent(event, false);
                    return event;
                }
            }
            return mCache.getEventForIdentifier(identifier, false);
        }
    }

    public String getFingerprintForValidDeviceList()
    {
        // The field is read once, so the null check and the fingerprint use the same list even if
        // the field is replaced meanwhile.
        ArrayList<String> deviceList = mDeviceList;

        if (deviceList != null)
        {
            return getFingerprintForDeviceList(deviceList);
        }
        return null;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public StoreItem getItemForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StoreItem item = mCache.getItemForIdentifier(identifier, true);
            if (item != null)
            {
                return item;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                item = catalog.getItemForIdentifier(identifier);
                if (item != null)
                {
                    mCache.cacheItem(item, false);
                    return item;
                }
            }
            return mCache.getItemForIdentifier(identifier, false);
        }
    }

    public StoreMembership getMembershipForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StoreMembership membership = mCache.getMembershipForIdentifier(identifier, true);
            if (membership != null)
            {
                return membership;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                membership = catalog.getMembershipForIdentifier(identifier);
                if (membership != null)
                {
                    mCache.cacheMembership(membership, false);
                    return membership;
                }
            }
            return mCache.getMembershipForIdentifier(identifier, false);
        }
    }

    public StoreNotification getNotificationForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StoreNotification notification = mCache.getNotificationForIdentifier(identifier, true);
            if (notification != null)
            {
                return notification;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                notification = catalog.getNotificationForIdentifier(identifier);
                if (notification != null)
                {
                    mCache.cacheNotification(notification, false);
                    return notification;
                }
            }
            return mCache.getNotificationForIdentifier(identifier, false);
        }
    }

    public ArrayList<PaymentAgent> getPaymentAgents()
    {
        return mAgent.getPaymentAgents();
    }

    public StorePoints getPointsForIdentifier(String identifier)
    {
        synchronized (this)
        {
            // Lookup order is the same as for ads: cache with true, then catalogs with the hit
            // cached as false, then cache with false.
            StorePoints points = mCache.getPointsForIdentifier(identifier, true);
            if (points != null)
            {
                return points;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                points = catalog.getPointsForIdentifier(identifier);
                if (points != null)
                {
                    mCache.cachePoints(points, false);
                    return points;
                }
            }
            return mCache.getPointsForIdentifier(identifier, false);
        }
    }

    public StorePoints getPointsForProduct(StoreProduct product)
    {
        synchronized (mPointsList)
        {
            // This returns the first listed points identifier with a positive balance, in the
            // product's own order. Zero or negative balances are skipped, and null means none
            // qualifies.
            for (String identifier : NSArray.safeArray(product.getPoints()))
            {
                PointsInfo pointsInfo = mPointsList.get(identifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0)
                {
                    return getPointsForIdentifier(pointsInfo.getIdentifier());
                }
            }
            return null;
        }
    }

}
