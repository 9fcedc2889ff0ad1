package net.jalsavo.papyrus.store;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Store-side receiver of StoreAgent results. Each callback first updates its own state on the
 * thread the agent calls it on. It then notifies observers on the main thread. Every fan-out
 * copies mObservers while holding its lock, so an observer that adds or removes observers from
 * inside its callback changes only the live list and not the loop.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    /**
     * Points info from the last completed inquiry, keyed by identifier; replaced as a whole, never
     * merged.
     */
    private HashMap<String, PointsInfo> mPointsList;
    /**
     * Per-identifier points entries kept apart from mPointsList; an inquiry evicts entries for
     * identifiers that were in the previous list.
     */
    private HashMap<String, PointsInfo> mPointsCache;
    private boolean mInquiringPoints;

    private StoreDataHandler mDataHandlers;
    private HashMap<String, StoreProduct> mUpdatingProducts;
    private ArrayList<String> mProductsToUpdate;
    
    private boolean mAdultVerified;
    
    ArrayList<StoreObserver> mObservers;

    private String mIdentifier;
    /**
     * Same roles as mPointsList and mPointsCache, for subscriptions; both maps are changed under
     * the mSubscriptionList lock.
     */
    private HashMap<String, SubscriptionInfo> mSubscriptionList;
    private HashMap<String, SubscriptionInfo> mSubscriptionCache;
    private boolean mInquiringMemberships;
    private boolean mRestoringPurchases;

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent,
            final String identifier, final int error) {
        // Pending notification handlers for this identifier are reset before the failure is
        // posted, so no stale handler outlives the failed request.
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    // Iterating the copy avoids ConcurrentModificationException. The lock is
                    // reentrant, so an observer on this thread could otherwise modify mObservers
                    // mid-loop.
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveNotificationForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceivePointsForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        // Every requested identifier is reset, not only ones that were pending, because the whole
        // batch failed together.
        for (String identifier : identifiers) {
            mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceivePointsListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetProductHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveProductForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveProductListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, final StoreAd ad, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveRewardForAdWithError(MainStore.this, ad, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveSeriesForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRegisterCouponWithError(MainStore.this, coupon, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRegisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRestorePurchasesWithError(StoreAgent agent, final int error) {
        // Cleared before observers hear of the failure, so an observer may start a new restore
        // from its callback.
        mRestoringPurchases = false;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRestorePurchasesWithError(MainStore.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, final HashMap<String, Object> postData, final Uri URL, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToSubmitDataToURL(MainStore.this, postData, URL, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, final StoreEvent event, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToSubmitEvent(MainStore.this, event, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUnregisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String bannerName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateBannerOfNameWithError(MainStore.this, catalog, bannerName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String collectionName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);
                    
                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateCollectionOfNameWithError(MainStore.this, catalog, collectionName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String panesName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdatePanesOfNameWithError(MainStore.this, catalog, panesName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, final HashMap<String, StoreProduct> products, final int error) {
        // mUpdatingProducts is changed here under the mProductsToUpdate lock. Only the keys of the
        // failed batch are dropped, so other in-flight products stay marked as updating.
        synchronized (mProductsToUpdate) {
            NSDictionary.removeObjectsForKeys(mUpdatingProducts, products.keySet());
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateProductsForPaymentWithError(MainStore.this, products, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String showcaseName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateShowcaseOfNameWithError(MainStore.this, catalog, showcaseName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {
        // The archive is applied to the catalog and then deleted. The delete runs whatever
        // updateWithZippedFile did, so a later download must fetch it again.
        String zippedPath = getPathToDownloadForCatalog(catalog);
        catalog.updateWithZippedFile(zippedPath);
        BKFileManager.removeItemAtPath(zippedPath);
        
        // Only a store with an identifier refreshes the main store's copy of the same catalog.
        // getMainStore and releaseMainStore must stay paired, or the shared instance is left
        // retained.
        if (mIdentifier != null) {
            // reload the main store's copy of this catalog
            MainStore mainStore = MainStore.getMainStore();
            
            StoreCatalog newCatalog = mainStore.getCatalogForIdentifier(catalog.getIdentifier());
            // A main-store catalog with no version has no loaded data yet, so there is nothing to
            // reload.
            if (newCatalog.getVersion() != null) {
                newCatalog.reloadData();
            }
            
            MainStore.releaseMainStore(mainStore);
        }
        // Runs last, after the archive is applied and the main store's copy is reloaded, so
        // anything it triggers sees the new contents. This callback does its work on the agent's
        // thread, not the main thread.
        didFinishDownloadCatalog(catalog);
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, final StoreFile file, final String path) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFinishDownloadFile(MainStore.this, file, path);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, final StoreItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFinishDownloadItem(MainStore.this, item);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, final boolean adult) {
        // Stored and saved before observers are told, so an observer reading the adult status gets
        // the new value.
        mAdultVerified = adult;
        saveAdultStatus();
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidInquireAdult(MainStore.this, adult);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, final String identifier, final MembershipInvoice invoice) {
        // Caching comes first, so a handler that reads the cache sees this invoice's info.
        // Handlers run on the agent's thread, and are reset only after all of them have run.
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());
        for (RunBlock block : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier)) {
            block.run(invoice.getSubscriptionInfo());
        }
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);
        
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidInquireMembershipForIdentifier(MainStore.this, identifier, invoice);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, final ArrayList<MembershipInvoice> invoices) {
        // Keyed by identifier. If two invoices share an identifier, the later one wins, so the
        // query asks for each identifier once.
        final HashMap<String, MembershipInvoice> invoiceTable = new HashMap<String, MembershipInvoice>();
        for (MembershipInvoice invoice : invoices) {
            invoiceTable.put(invoice.getIdentifier(), invoice);
        }
        // An empty inquiry skips the query and goes to the else branch, which clears the list.
        if (invoiceTable.size() > 0) {
            queryMembershipListForIdentifiers(new ArrayList<String>(invoiceTable.keySet()), new RunBlock() {
                @Override
                public void run(Object data) {
                    // Relies on every returned membership carrying one of the requested
                    // identifiers, since its invoice is looked up by that key. Identifiers the
                    // query does not return are left out of the new list.
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)data;
                    HashMap<String, SubscriptionInfo> hash = new HashMap<String, SubscriptionInfo>();
                    for (StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = invoiceTable.get(membership.getIdentifier());
                        hash.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }
                    // Cache entries for identifiers in the old list are evicted before the list is
                    // replaced. Example: old list {A, B}, cache {A, B, C}, new hash {B, D};
                    // afterwards the cache is {C} and the list is {B, D}.
                    synchronized (mSubscriptionList) {
                        NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                        NSDictionary.setDictionary(mSubscriptionList, hash);
                        saveSubscriptionList();
                        // Cleared only after the new list is saved, under the same lock, so a new
                        // inquiry cannot start while the list is half replaced.
                        mInquiringMemberships = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                                for (StoreObserver observer : observers) {
                                    // Observers receive every invoice the agent reported,
                                    // including ones whose identifiers were dropped from the list.
                                    observer.storeDidInquireMemberships(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // No invoices means no memberships, so cached entries for the old list are evicted and
            // the list is emptied and saved. This keeps an empty result from leaving old
            // subscriptions in place.
            synchronized (mSubscriptionList) {
                NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                NSDictionary.removeAllObjects(mSubscriptionList);
                saveSubscriptionList();
                mInquiringMemberships = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                        for (StoreObserver observer : observers) {
                            observer.storeDidInquireMemberships(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, final ArrayList<PointsInvoice> invoices) {
        // Later invoices overwrite earlier ones with the same identifier, as with memberships.
        final HashMap<String, PointsInvoice> invoiceTable = new HashMap<String, PointsInvoice>();
        for (PointsInvoice invoice : invoices) {
            invoiceTable.put(invoice.getIdentifier(), invoice);
        }
        if (invoiceTable.size() > 0) {
            queryPointsListForIdentifiers(new ArrayList<String>(invoiceTable.keySet()), new RunBlock() {
                @Override
                public void run(Object data) {
                    // Every returned points entry must carry a requested identifier for the
                    // invoice lookup. Requested identifiers missing from the result are not kept.
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)data;
                    HashMap<String, PointsInfo> hash = new HashMap<String, PointsInfo>();
                    for (StorePoints points : pointsList) {
                        PointsInvoice invoice = invoiceTable.get(points.getIdentifier());
                        hash.put(points.getIdentifier(), invoice.getPointsInfo());
                    }
                    // The eviction, replacement, save and flag reset happen together under the
                    // mPointsList lock. Readers holding that lock never see the cache evicted
                    // while the old list is still in place.
                    synchronized (mPointsList) {
                        NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                        NSDictionary.setDictionary(mPointsList, hash);
                        savePointsList();
                        mInquiringPoints = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                                for (StoreObserver observer : observers) {
                                    observer.storeDidInquirePoints(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // An empty inquiry clears the points list and its cached entries, then saves, so
            // earlier points do not survive a result that has none.
            synchronized (mPointsList) {
                NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                NSDictionary.removeAllObjects(mPointsList);
                savePointsList();
                mInquiringPoints = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                        for (StoreObserver observer : observers) {
                            observer.storeDidInquirePoints(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }
}
