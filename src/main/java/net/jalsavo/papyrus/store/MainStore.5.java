package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.ThreadUtils;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Front end for store lookups. Each public query runs its cache check and its agent call as a task
 * on mOperationQueue and notifies observers on the main thread before going to the agent. When the
 * answer comes from cache, the handler is posted to the main thread. Single-object queries share
 * one agent request per identifier through mDataHandlers. List queries send one request for all
 * uncached identifiers.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    StoreAgent mAgent;
    ArrayList<StoreObserver> mObservers;
    private NSOperationQueue mOperationQueue;
    private StoreDataHandler mDataHandlers;
    private ArrayList<String> mItemsToQuery;
    private HashMap<String, SubscriptionInfo> mSubscriptionList;

    /**
     * Handler receives the StoreApp for identifier, from cache or from the agent.
     */
    public void queryAppForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryAppForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreApp app = getAppForIdentifier(identifier);
                if (app == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasAppHandlersForIdentifier(identifier);
                    // needsQuery has to be read before this registers the handler. Read
                    // afterwards, hasAppHandlersForIdentifier would always be true and no request
                    // would ever go out.
                    mDataHandlers.setAppHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Copying under the lock lets an observer add or remove itself inside
                            // its callback. The monitor is reentrant, so such a change made while
                            // iterating mObservers directly would throw
                            // ConcurrentModificationException.
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryEventForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        // Only the first caller for an identifier gets here. Later callers for the
                        // same identifier, made before the answer arrives, only add their handler
                        // to mDataHandlers, and this callback serves them all with the same
                        // object.
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreApp app = (StoreApp) object;
                                // Handlers in this callback are not posted to the main thread
                                // here, unlike the cached branch.
                                ArrayList<RunBlock> handlers = mDataHandlers.getAppHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(app);
                                }
                                // After this reset the next cache miss for identifier sends a new
                                // request instead of waiting on this one.
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryAppForIdentifier);
    }

    /**
     * Handler receives the cached apps first, followed by those the agent returned, so the order
     * can differ from identifiers. There is no per-identifier coalescing, so two overlapping calls
     * each send their own request. An empty identifiers list takes the main-thread branch and
     * yields an empty list.
     */
    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryAppListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreApp> appList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if (app == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        appList.add(app);
                    }
                }

                // Observers are told only when something must be fetched, and they get the full
                // identifiers list, not just the uncached ones.
                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryAppListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryAppListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            // appList belongs to this call's task, so the fetched apps are
                            // appended to a list no other call shares.
                            ArrayList<StoreApp> newAppList = (ArrayList<StoreApp>) object;
                            appList.addAll(newAppList);
                            handler.run(appList);
                        }
                    });
                }
                else {
                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryAppListForIdentifiers);
    }

    /**
     * Goes straight to the agent without using the task queue.
     */
    public void queryCurrentDate()
    {
        mAgent.queryCurrentDate();
    }

    /**
     * Goes straight to the agent without the task queue or a cache check. The handler is passed
     * through unchanged.
     */
    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler)
    {
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }

    /**
     * Same flow as queryAppForIdentifier, for a StoreEvent. A second call made while a request is
     * pending only adds its handler.
     */
    public void queryEventForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryEventForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreEvent event = getEventForIdentifier(identifier);
                if (event == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasEventHandlersForIdentifier(identifier);
                    mDataHandlers.setEventHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryEventForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreEvent event = (StoreEvent) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getEventHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryEventForIdentifier);
    }

    /**
     * force skips the cache but still joins a request already pending for identifier. Misses are
     * batched: the first identifier added to an empty mItemsToQuery leads the batch, waits, and
     * sends every identifier collected by then in one agent call.
     */
    public void queryItemForIdentifier(String identifier, boolean force, RunBlock handler)
    {
        Runnable task_queryItemForIdentifier = new Runnable() {
            @Override
            public void run() {

                // With force set, item is always null, so the request path runs even when a cached
                // item exists.
                StoreItem item = (force) ? null : getItemForIdentifier(identifier);
                if (item == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasItemHandlersForIdentifier(identifier);
                    mDataHandlers.setItemHandler(handler, identifier);

                    // Only the first queued identifier triggers the batched query
                    if (needsQuery) {
                        // For example, if A, B and C miss within the delay, A's task sees size 1
                        // and stays the sender. B and C see sizes 2 and 3, so they only register
                        // handlers and ride in A's request [A, B, C]. An identifier that already
                        // has a pending handler is not added again.
                        synchronized (mItemsToQuery) {
                            mItemsToQuery.add(identifier);
                            if (mItemsToQuery.size() > 1) {
                                needsQuery = false;
                            }
                        }
                    }

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryItemForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        // The sleep is outside the lock, so identifiers added by other tasks
                        // during these 200 ms join this batch.
                        ThreadUtils.sleep(200L); // Delayed 200ms to query at once
                        // The snapshot and the clear happen under one lock, so no identifier can
                        // slip in between them. The next identifier added after the clear finds
                        // size 1 and leads a new batch.
                        synchronized (mItemsToQuery) {
                            final ArrayList<String> itemsList = new ArrayList<>(mItemsToQuery);
                            mAgent.queryItemListForIdentifiers(itemsList, new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                                    for (StoreItem newItem : newItems) {
                                        // Handlers are looked up by the identifier each returned
                                        // item carries, so one response serves every caller in the
                                        // batch.
                                        ArrayList<RunBlock> handlers = mDataHandlers.getItemHandlersForIdentifier(newItem.getIdentifier());
                                        for (RunBlock handler : handlers) {
                                            handler.run(newItem);
                                        }
                                        mDataHandlers.resetItemHandlersForIdentifier(newItem.getIdentifier());
                                    }
                                }
                            });
                            mItemsToQuery.clear();
                        }
                    }
                }
                else {

                    // Call handler
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(item);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemForIdentifier);
    }

    /**
     * force bypasses the cache for every identifier. This path does not use mItemsToQuery or
     * mDataHandlers, so it never merges with single-item requests. The handler receives cached
     * items first, then fetched ones.
     */
    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean force, RunBlock handler)
    {
        Runnable task_queryItemListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreItem> itemList = new ArrayList<>();
                ArrayList<String> subItemsList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreItem item = (force) ? null : getItemForIdentifier(identifier);
                    if (item == null) {
                        subItemsList.add(identifier);
                    }
                    else {
                        itemList.add(item);
                    }
                }

                // Observers receive the full identifiers list, not just the identifiers being
                // fetched.
                if (subItemsList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryItemListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryItemListForIdentifiers(subItemsList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                            itemList.addAll(newItems);
                            handler.run(itemList);
                        }
                    });
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(itemList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForIdentifiers);
    }

    /**
     * Always asks the agent; there is no cache lookup. The observer notification is posted before
     * the task is queued, so observers hear of the query before the request is made.
     */
    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler)
    {
        Runnable task_queryItemListForProductIdentifier = new Runnable() {
            @Override
            public void run() {
                mAgent.queryItemListForProductIdentifier(productIdentifier, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                        handler.run(newItems);
                    }
                });
            }
        };

        // Call this in main thread
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeWillQueryItemListForProductIdentifier(MainStore.this, productIdentifier);
                    }
                }
            }
        });

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProductIdentifier);
    }

    public void queryItemListForProductInvoices(ArrayList<ProductInvoice> invoices, RunBlock handler)
    {
        Runnable task_queryItemListForProductInvoices = new Runnable() {
            @Override
            public void run() {
                // The HashSet keeps one entry when several invoices name the same product.
                // Invoices whose product is not found are dropped. If none is found,
                // queryItemListForProducts gets an empty list.
                HashSet<StoreProduct> products = new HashSet<>();
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if (product != null) {
                        products.add(product);
                    }
                }
                ArrayList<StoreProduct> productList = new ArrayList<>(products);
                queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                        handler.run(newItems);
                    }
                });
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProductInvoices);
    }

    /**
     * Collects the item identifiers of all products, fetches those items, and loads their series
     * before calling the handler. The handler gets the items, not the series. Subscription
     * products that have purchase info are first refreshed through
     * queryItemListForProductIdentifier. That way their getItems() is read only after the refresh.
     */
    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock handler)
    {
        Runnable task_queryItemListForProducts = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreProduct> subProducts = new ArrayList<>();
                // A HashSet, so an item shared by several products is fetched once. The order of
                // the resulting list is not that of products.
                HashSet<String> identifiers = new HashSet<>();
                for (StoreProduct product : products) {
                    if (product.isSubscription() && getPurchaseInfoForProduct(product) != null) {
                        subProducts.add(product);
                    }
                    else {
                        // NSArray.safeArray is applied to getItems() before it is added to the
                        // set.
                        identifiers.addAll(NSArray.safeArray(product.getItems()));
                    }
                }
                if (subProducts.size() > 0) {
                    // waitingProducts counts the refreshes still outstanding. The item query
                    // starts only when the last one has reported back, whatever order they finish
                    // in.
                    final ArrayList<StoreProduct> waitingProducts = new ArrayList<>(subProducts);
                    for (final StoreProduct product : subProducts) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object object) {
                                // Reads product.getItems() again here instead of using the
                                // callback's list, so the identifiers come from the product after
                                // its refresh.
                                identifiers.addAll(NSArray.safeArray(product.getItems()));
                                waitingProducts.remove(product);
                                if (waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object object) {
                                            final ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                                            // Series for the items are loaded before the handler
                                            // runs. The handler still receives newItems itself.
                                            querySeriesListForItems(newItems, new RunBlock() {
                                                @Override
                                                public void run(Object object) {
                                                    handler.run(newItems);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                else {
                    // With no subscription products to refresh, the item query starts at once. An
                    // empty identifiers set still goes through queryItemListForIdentifiers and
                    // yields an empty list.
                    queryItemListForIdentifiers(new ArrayList<>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            final ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                            querySeriesListForItems(newItems, new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    handler.run(newItems);
                                }
                            });
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProducts);
    }

    /**
     * Same flow as queryAppForIdentifier, for a StoreMembership. A call made while a request is
     * pending only adds its handler.
     */
    public void queryMembershipForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryMembershipForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    mDataHandlers.setMembershipHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreMembership membership = (StoreMembership) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getMembershipHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(membership);
                                }
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipForIdentifier);
    }

    /**
     * The handler receives cached memberships first, then fetched ones. Overlapping calls are not
     * merged.
     */
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryMembershipListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreMembership> membershipList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if (membership == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        membershipList.add(membership);
                    }
                }

                // Observers receive the full identifiers list, not just the ones being fetched.
                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryMembershipListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreMembership> newMembershipList = (ArrayList<StoreMembership>) object;
                            membershipList.addAll(newMembershipList);
                            handler.run(membershipList);
                        }
                    });
                }
                else {
                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipListForIdentifiers);
    }

    /**
     * Queries memberships for every identifier currently in mSubscriptionList. With no
     * subscriptions, the handler gets an empty list on the main thread through the cached branch.
     */
    public void queryMembershipListForSubscriptions(RunBlock handler)
    {
        Runnable task_queryMembershipListForSubscriptions = new Runnable() {
            @Override
            public void run() {
                synchronized (mSubscriptionList) {
                    // The keys are copied under the lock, so later changes to mSubscriptionList do
                    // not affect this query. queryMembershipListForIdentifiers only queues a task,
                    // so the lock is held briefly.
                    final ArrayList<String> identifiers = new ArrayList<>(mSubscriptionList.keySet());
                    queryMembershipListForIdentifiers(identifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) object;
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipListForSubscriptions);
    }

    /**
     * Same flow as queryAppForIdentifier, for a StoreNotification. A call made while a request is
     * pending only adds its handler.
     */
    public void queryNotificationForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryNotificationForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreNotification notification = getNotificationForIdentifier(identifier);
                if (notification == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasNotificationHandlersForIdentifier(identifier);
                    mDataHandlers.setNotificationHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryNotificationForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreNotification notification = (StoreNotification) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getNotificationHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryNotificationForIdentifier);
    }

    /**
     * Same flow as queryAppForIdentifier, for StorePoints. A call made while a request is pending
     * only adds its handler.
     */
    public void queryPointsForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryPointsForIdentifier = new Runnable() {
            @Override
            public void run() {

                StorePoints point = getPointsForIdentifier(identifier);
                if (point == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasPointsHandlersForIdentifier(identifier);
                    mDataHandlers.setPointsHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryPointsForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StorePoints points = (StorePoints) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getPointsHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(points);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(point);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryPointsForIdentifier);
    }

    /**
     * The handler receives cached points first, then fetched ones. Overlapping calls are not
     * merged.
     */
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryPointsListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StorePoints> pointsList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if (points == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        pointsList.add(points);
                    }
                }

                // Observers receive the full identifiers list, not just the ones being fetched.
                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryPointsListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> newPointsList = (ArrayList<StorePoints>) object;
                            pointsList.addAll(newPointsList);
                            handler.run(pointsList);
                        }
                    });
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryPointsListForIdentifiers);
    }

}
