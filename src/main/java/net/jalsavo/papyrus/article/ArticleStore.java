/*
 * Keeps one shared article store per identifier. Each store owns an ArticleAgent that does the
 * download, recommendation, status and like work, and it relays that agent's delegate callbacks to
 * registered observers. getMainStoreForIdentifier creates or reuses a store from a static map and
 * calls lockRef on it, so each such call should be balanced by releaseMainStore; didRelease
 * removes the store from the map and detaches and releases its agent. Action methods forward
 * straight to the agent. Each agent callback is posted through BaseKit.performBlockOnMainThread
 * and delivered to a snapshot of the observer list taken under the observer lock.
 */
package net.jalsavo.papyrus.article;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;

public class ArticleStore extends BKSingleInstance
        implements ArticleAgent.Delegate {
    private String mBasePath;
    private String mIdentifier;
    private ArticleAgent mAgent;
    private AppSettings mAppSettings;
    /**
     * Observers notified of agent events. addObserver keeps the list free of duplicates, and the
     * list's own monitor guards every access to it.
     */
    private ArrayList<StoreObserver> mObservers;

    public ArticleStore(String basePath, String settingsPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // make sure to create a directory.
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            // The directory is created on first construction; an existing one is left alone.
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        // Settings are looked up by identifier and path; didRelease hands them back with
        // releaseMainSettings.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, settingsPath);

        mAgent = new ArticleAgent(identifier);
        // The store is the agent's delegate, so the callbacks below and getSettingsForArticleAgent
        // reach this instance until release clears it.
        mAgent.setDelegate(this);

        mObservers = new ArrayList<StoreObserver>();
    }

    // ArticleStore.StoreObserver

    public interface StoreObserver {

        /**
         * Every event reaches observers via BaseKit.performBlockOnMainThread, and each failure
         * reason is the agent's int code passed through unchanged.
         */
        public void articleStoreWillStartDownloadArticle(ArticleStore articleStore, String article, long expectedLength);
        public void articleStoreDidReceivePortionOfArticle(ArticleStore articleStore, String article, long numberOfBytes);
        public void articleStoreDidFinishDownloadArticle(ArticleStore articleStore, String article);
        public void articleStoreDidFailToDownloadArticleWithError(ArticleStore articleStore, String article, int reason);

        public void articleStoreDidReceiveRecommendListForArticle(ArticleStore articleStore, ArrayList<Object> recommendList, String article);
        public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore articleStore, String article, int reason);

        public void articleStoreDidReceiveStatusForArticle(ArticleStore articleStore, HashMap<String,Object> status, String article);
        public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore articleStore, String article, int reason);

        public void articleStoreDidLikeArticle(ArticleStore articleStore, String article);
        public void articleStoreDidFailToLikeArticleWithError(ArticleStore articleStore, String article, int reason);
    }

    // Main Instance

    private static DispatchOnce sMainStoresOnce = new DispatchOnce();
    /**
     * Stores keyed by identifier, or "__MAIN__" when the identifier is null. sMainStoresOnce
     * creates the map once, and the map also serves as the lock for lookup, release and removal.
     */
    private static HashMap<String, ArticleStore> sMainStores;

    public static ArticleStore getMainStore() {
        return ArticleStore.getMainStoreForIdentifier(null, null);
    }

    public static ArticleStore getMainStoreForIdentifier(String identifier, String settingsPath) {
        // The map is created lazily on the first lookup, so releaseMainStore and didRelease depend
        // on some lookup having run first.
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            public void run(Object context) {
                sMainStores = new HashMap<String, ArticleStore>();
            }
        });

        synchronized (sMainStores) {
            // The key ignores settingsPath, so a later call with the same identifier but a
            // different path returns the existing store with its original base path.
            String key = (identifier != null) ? identifier : "__MAIN__";
            ArticleStore instance = sMainStores.get(key);

            if (instance == null) {
                // Examples: identifier x with no path gives the cache directory plus Articles/x;
                // path P gives P/Articles whatever the identifier; both null give the cache
                // directory plus Articles.
                String basePath = (settingsPath != null) ? settingsPath : BaseKit.getPathForCacheDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Articles");

                if (identifier != null && settingsPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }

                instance = new ArticleStore(basePath, settingsPath, identifier);
                sMainStores.put(key, instance);
            }

            // Every call takes a reference, whether the instance is new or reused; balance it with
            // releaseMainStore.
            instance.lockRef();
            return instance;
        }
    }

    public static void releaseMainStore(ArticleStore instance) {
        synchronized (sMainStores) {
            // Taking the map lock serializes unlockRef with lookups, which call lockRef under the
            // same lock.
            instance.unlockRef();
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void release() {
        // The delegate is cleared before the agent is released, so the agent no longer holds this
        // store as its delegate.
        mAgent.setDelegate(null);
        mAgent.release();
    }

    public void didRelease() {
        super.didRelease();
        // Returns the settings obtained in the constructor.
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainStores) {
            // Removes the same key that getMainStoreForIdentifier used, so the next lookup for
            // this identifier builds a fresh store.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }

        // Agent teardown comes last, after the store has left the shared map.
        this.release();
    }

    // Observer

    public void addObserver(StoreObserver observer) {
        synchronized (mObservers) {
            // Adding an observer twice keeps one entry, so it is notified once per event and a
            // single removeObserver call detaches it.
            if (mObservers.contains(observer) == false) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            // Removing an observer that is not registered has no effect.
            mObservers.remove(observer);
        }
    }

    // Actions

    public boolean isArticleDownloading(String article) {
        // Actions forward to the agent without checks, and their results come back through the
        // agent callbacks below.
        return mAgent.isArticleDownloading(article);
    }

    public void downloadArticle(final String article, final String expansionDirectory) {
        mAgent.downloadArticle(article, expansionDirectory);
    }

    public void cancelDownloadingArticle(String article) {
        mAgent.cancelDownloadingArticle(article);
    }

    public void queryRecommendListForArticle(String article) {
        mAgent.queryRecommendListForArticle(article);
    }

    public void queryStatusForArticle(String article) {
        mAgent.queryStatusForArticle(article);
    }

    public void likeArticle(String article) {
        mAgent.likeArticle(article);
    }

    // Callbacks

    public AppSettings getSettingsForArticleAgent(ArticleAgent agent) {
        // The agent reads its settings through this callback, so it gets the settings tied to this
        // store's identifier and path.
        return mAppSettings;
    }

    public void articleAgentWillStartDownloadArticle(ArticleAgent agent, final String article, final long expectedLength) {
        // The final parameters are captured by the posted Runnable, so observers receive the
        // values from this call even though delivery goes through
        // BaseKit.performBlockOnMainThread.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    // Iterating a copy lets an observer add or remove observers from its callback
                    // without a ConcurrentModificationException. The lock is reentrant for the
                    // same thread, but other threads calling addObserver or removeObserver wait
                    // until every observer has run.
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.articleStoreWillStartDownloadArticle(ArticleStore.this, article, expectedLength);
                    }
                }
            }
        });
    }

    public void articleAgentDidReceivePortionOfArticle(ArticleAgent agent, final String article, final long numberOfBytes) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.articleStoreDidReceivePortionOfArticle(ArticleStore.this, article, numberOfBytes);
                    }
                }
            }
        });
    }

    public void articleAgentDidFinishDownloadArticle(ArticleAgent agent, final String article) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.articleStoreDidFinishDownloadArticle(ArticleStore.this, article);
                    }
                }
            }
        });
    }

    public void articleAgentDidFailToDownloadArticleWithError(ArticleAgent agent, final String article, final int code) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        // The agent's code is delivered as the observer's reason argument.
                        observer.articleStoreDidFailToDownloadArticleWithError(ArticleStore.this, article, code);
                    }
                }
            }
        });
    }

    public void articleAgentDidReceiveRecommendListForArticle(ArticleAgent agent, final ArrayList<Object> recommendList, final String article) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        // The same recommendList object is handed to every observer, so a change
                        // one observer makes is seen by the next.
                        observer.articleStoreDidReceiveRecommendListForArticle(ArticleStore.this, recommendList, article);
                    }
                }
            }
        });
    }

    public void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent agent, final String article, final int code) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore.this, article, code);
                    }
                }
            }
        });
    }

    public void articleAgentDidReceiveStatusForArticle(ArticleAgent agent, final HashMap<String,Object> status, final String article) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        // Likewise, one status map is shared by all observers of this event.
                        observer.articleStoreDidReceiveStatusForArticle(ArticleStore.this, status, article);
                    }
                }
            }
        });
    }

    public void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent agent, final String article, final int code) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore.this, article, code);
                    }
                }
            }
        });
    }

    public void articleAgentDidLikeArticle(ArticleAgent agent, final String article) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        // As with the other events, a like result goes to a snapshot of the
                        // observers taken under the lock.
                        observer.articleStoreDidLikeArticle(ArticleStore.this, article);
                    }
                }
            }
        });
    }

    public void articleAgentDidFailToLikeArticleWithError(ArticleAgent agent, final String article, final int code) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver observer : observers) {
                        // Failure codes for likes pass through unchanged as the observer's reason.
                        observer.articleStoreDidFailToLikeArticleWithError(ArticleStore.this, article, code);
                    }
                }
            }
        });
    }
}
