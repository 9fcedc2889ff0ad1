/*
 * Keeps a reader's local book library for one identifier: a cache of items, a download queue, a
 * cloud sync queue and a list of reading track records, each saved as a list file under the base
 * path. Shared instances come from getMainStorageForIdentifier and are given back through
 * releaseMainStorage; each instance observes the store, cloud and tracker objects for the same
 * identifier and reacts to their callbacks. Downloads run one at a time: the head of the queue
 * gets its purchase info checked, the store fetches it into the cache directory, it is unzipped in
 * the background and the delegate is told. Syncing also runs one item at a time as a chain of
 * cloud requests (recent location, then marks, then reading steps), and each reply merges local
 * changes and starts the next step. Timers retry idle queues and flush track records, and a signed
 * working-date file guards expiring items against a device clock set back.
 */
package net.jalsavo.papyrus.mybooks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BKToast;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;

/**
 * One instance per identifier, shared through the static registry; it registers as store, cloud
 * and tracker observer in the constructor and unregisters in didRelease, so the callbacks below
 * arrive only while it is registered.
 */
public class MyBooksStorage extends BKSingleInstance implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver {
    /**
     * Registry of live storages keyed by identifier, with "__MAIN__" for a null identifier; it is
     * created lazily and also serves as the lock for lookups, releases and removal.
     */
    private static HashMap<String, MyBooksStorage> sMainStorages;
    /**
     * Guards the one-time creation of the registry map.
     */
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

    /**
     * Directory holding the queue list files and the working-date file; it is also passed to every
     * MyBooksItem as its book path.
     */
    private String mBasePath;
    /**
     * Caller-given storage root, left null when the default library directory is used; whether it
     * is set decides the second path argument in getItemForIdentifier.
     */
    private String mStoragePath;
    private String mIdentifier;
    /**
     * Cache of items by identifier, so each identifier maps to one MyBooksItem object; the queues
     * and the downloading and syncing fields compare items by identity, which relies on this
     * cache.
     */
    private HashMap<String, MyBooksItem> mItemDict;

    private MainStore mMainStore;
    private MainCloud mMainCloud;
    private MainTracker mMainTracker;

    /**
     * Items waiting to download, in order; the head stays in the list while it downloads and
     * leaves only when the download finishes or fails.
     */
    private ArrayList<MyBooksItem> mDownloadQueue;
    /**
     * Items waiting for cloud sync; an item leaves only when its reading steps sync finishes, so
     * an item whose steps sync fails stays queued for the next timer tick.
     */
    private ArrayList<MyBooksItem> mSyncQueue;
    /**
     * Track records waiting for the tracker; saveTrackRecord adds them in memory, and
     * processTrackList empties the list and rewrites the file.
     */
    private ArrayList<TrackRecord> mTrackList;

    /**
     * Item whose download is in flight, or null when downloads are idle; the timer and the add
     * methods start a new download only while it is null.
     */
    private MyBooksItem mDownloadingItem;
    /**
     * Item going through the location, marks and reading steps chain, or null when no sync is
     * running; replies for other items do not move the chain forward.
     */
    private MyBooksItem mSyncingItem;

    /**
     * Retry timers for the two queues plus the track flush timer; the handlers check these fields,
     * so a tick that arrives after a stop does nothing.
     */
    private Timer mDownloadTimer;
    private Timer mSyncTimer;
    private Timer mTrackTimer;

    /**
     * Single listener for download, sync, location and expiry events; every notification checks it
     * for null first.
     */
    private Delegate mDelegate;

    /**
     * Creates the base directory if needed, binds to the store, cloud and tracker for the same
     * identifier and storage path, reloads the saved queues and then starts the timers.
     */
    public MyBooksStorage(String basePath, String storagePath, String identifier) {
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;

        // The list files and the working-date file are written under basePath, so the directory
        // has to exist before any save.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mMainStore = MainStore.getMainStoreForIdentifier(identifier, storagePath);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, storagePath);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier, storagePath);

        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);

        // The cache must exist before the loads below, because loading the download and sync lists
        // builds items through getItemForIdentifier.
        mItemDict = new HashMap<String, MyBooksItem>();

        loadDownloadList();
        loadSyncList();
        loadTrackList();

        // Timers start last, after the queues are loaded, because their handlers read the queues.
        startDownloadTimer();
        startSyncTimer();
        startTrackTimer();
    }

    /**
     * Runs the clock check only when the store reports expiry purchases. A stored working date
     * that fails isValidWorkingDate makes it drop the books of items with an expiry date, stamp
     * the current time as the new working date and tell the delegate. Otherwise the store is asked
     * for its current date, and storeDidReceiveCurrentDate judges the reply.
     */
    public void verifyWorkingDate() {
        if (mMainStore.hasExpiryPurchases()) {
            if (!isValidWorkingDate()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다."));
                discardExpiryItems();
                recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            }
            else {
                mMainStore.queryCurrentDate();
            }
        }
    }

    /**
     * Writes the current time, signed for this device, to the working-date file that
     * loadWorkingDate reads back.
     */
    public void recordLastWorkingDate() {
        saveWorkingDate(new Date());
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public MyBooksItem getDownloadingItem() {
        return mDownloadingItem;
    }

    public MyBooksItem getSyncingItem() {
        return mSyncingItem;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Returns a new list over the cached items, so callers can change the list without touching
     * the cache; the order is the HashMap's iteration order.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemDict.values());
    }

    /**
     * Sums each cached item's own storage size; identifiers never passed to getItemForIdentifier
     * are not counted.
     */
    public long getStorageSize() {
        long length = 0;

        for (MyBooksItem bookItem: mItemDict.values()) {
            length += bookItem.getStorageSize();
        }

        return length;
    }

    /**
     * Discards the book of each item that is expired and still has a valid book; the items
     * themselves stay in the cache.
     */
    public void purgeExpiredItems() {
        for (MyBooksItem item: mItemDict.values()) {
            if (item.isExpired() && item.hasValidBook())
                item.discardBook();
        }
    }

    /**
     * Discards every downloaded book that has any expiry date, expired or not; the clock-check
     * paths use this when the device time is not believed.
     */
    public void discardExpiryItems() {
        for (MyBooksItem item: mItemDict.values()) {
            if (item.getExpiredDate() != null && item.hasValidBook())
                item.discardBook();
        }
    }

    /**
     * True when no valid working date is stored, or when the stored date lies before now. A stored
     * date later than now means the clock is behind the last recorded working time.
     */
    public boolean isValidWorkingDate() {
        Date datemark = loadWorkingDate();

        // A missing file, a missing or mismatched signature, or a file whose modified time is off
        // all come back as null from loadWorkingDate, and the check then passes.
        if (datemark == null) {
            return true;
        }
        else {
            Date currentDate = new Date();

            return NSDate.isEarlierThanDate(datemark, currentDate);
        }
    }

    public boolean isDownloadQueueEmpty() {
        return (mDownloadQueue.size() == 0);
    }

    public boolean isSyncQueueEmpty() {
        return (mSyncQueue.size() == 0);
    }

    public boolean isDownloadingItem(MyBooksItem bookItem) {
        return (mDownloadingItem == bookItem);
    }

    public boolean isSyncingItem(MyBooksItem bookItem) {
        return (mSyncingItem == bookItem);
    }

    /**
     * Shared default storage under the "__MAIN__" key; each call takes a reference that
     * releaseMainStorage has to give back.
     */
    public static MyBooksStorage getMainStorage() {
        return getMainStorageForIdentifier(null, null);
    }

    /**
     * Looks up or creates the storage for an identifier under the registry lock and takes a
     * reference on it. The storagePath matters only on first creation; later calls with the same
     * identifier get the existing instance whatever path they pass.
     */
    public static MyBooksStorage getMainStorageForIdentifier(String identifier, String storagePath) {
        // The map must exist before it can be locked below, so its creation sits outside the
        // synchronized block.
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sMainStorages = new HashMap<String, MyBooksStorage>();
            }
        });

        MyBooksStorage bookStorage = null;

        synchronized (sMainStorages) {
            // A null identifier maps to the fixed key, so all callers without an identifier share
            // one storage.
            String key = (identifier != null) ? identifier : "__MAIN__";
            bookStorage = sMainStorages.get(key);

            if (bookStorage == null) {
                // Base path examples: identifier "x" with no storage path gives <library>/Books/x;
                // identifier "x" with storage path "/p" gives /p/Books; no identifier and no path
                // gives <library>/Books.
                String basePath = storagePath != null ? storagePath : BaseKit.getPathForLibraryDirectory();

                basePath = NSString.getStringByAppendingPathComponent(basePath, "Books");

                // Only the default library location gets a subfolder per identifier; a given
                // storage path is used with just Books appended.
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }

                bookStorage = new MyBooksStorage(basePath, storagePath, identifier);
                sMainStorages.put(key, bookStorage);
            }

            // Every lookup, new or cached, takes a reference, so each call needs one matching
            // releaseMainStorage.
            bookStorage.lockRef();
            return bookStorage;
        }
    }

    /**
     * Gives back one reference taken by getMainStorageForIdentifier, under the registry lock.
     */
    public static void releaseMainStorage(MyBooksStorage bookStorage) {
        synchronized (sMainStorages) {
            bookStorage.unlockRef();
        }
    }

    /**
     * Release hook: stops the three timers, unregisters as observer, releases the shared store,
     * cloud and tracker, and removes this instance from the registry so the next lookup builds a
     * new one.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        stopDownloadTimer();
        stopSyncTimer();
        stopTrackTimer();

        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);

        synchronized (sMainStorages) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    /**
     * Appends the item if it is absent and starts the download right away when the network is up
     * and no download is running; otherwise the download timer starts it later. The queue is not
     * saved here; callers use saveDownloadQueue.
     */
    public void addItemToDownloadQueue(MyBooksItem bookItem) {
        if (!mDownloadQueue.contains(bookItem)) {
            // Progress restarts at 0 out of Long.MAX_VALUE until storeWillStartDownloadItem sets
            // the real content length, so received over size reads as near zero until then.
            bookItem.setFileSize(Long.MAX_VALUE);
            bookItem.setReceivedSize(0);

            mDownloadQueue.add(bookItem);
        }

        if (BKNetwork.isNetworkReachable() && mDownloadingItem == null) {
            // On a cellular network that is not yet allowed, a toast tells the user, cellular use
            // is switched on, and the download then goes ahead.
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                showMessage(BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다."));
                BKNetwork.setAllowCellularNetwork(true);
            }

            downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Same pattern as the download queue, without the network type check; an item already queued
     * keeps its place.
     */
    public void addItemToSyncQueue(MyBooksItem bookItem) {
        if (!mSyncQueue.contains(bookItem)) {
            mSyncQueue.add(bookItem);
        }

        if (BKNetwork.isNetworkReachable() && mSyncingItem == null) {
            syncFirstItemInSyncQueue();
        }
    }

    public void removeItemInDownloadQueue(MyBooksItem bookItem) {
        mDownloadQueue.remove(bookItem);
    }

    public void removeItemInSyncQueue(MyBooksItem bookItem) {
        mSyncQueue.remove(bookItem);
    }

    public void removeAllItemsInDownloadQueue() {
        mDownloadQueue.clear();
    }

    public void removeAllItemsInSyncQueue() {
        mSyncQueue.clear();
    }

    public boolean containsItemInDownloadQueue(MyBooksItem bookItem) {
        return mDownloadQueue.contains(bookItem);
    }

    public boolean containsItemInSyncQueue(MyBooksItem bookItem) {
        return mSyncQueue.contains(bookItem);
    }

    /**
     * Moves the item to the head and starts it now, pushing any running download back to second
     * place. Example: queue [A, B, C] with A running and C requested: A is cancelled and kept at
     * the head, C is taken out and put at index 0, giving [C, A, B], and C starts.
     */
    public void downloadItemImmediately(MyBooksItem bookItem) {
        if (mDownloadingItem != null) {
            mDownloadQueue.remove(mDownloadingItem);
            mDownloadQueue.add(0, mDownloadingItem);

            cancelDownloading();
        }

        // Resets progress as addItemToDownloadQueue does, even when the item was already queued.
        bookItem.setFileSize(Long.MAX_VALUE);
        bookItem.setReceivedSize(0);

        // A queued item is moved rather than added twice.
        if (mDownloadQueue.contains(bookItem)) {
            mDownloadQueue.remove(bookItem);
        }

        mDownloadQueue.add(0, bookItem);

        // Without a network the item waits at the head for the download timer; the running
        // download was already cancelled above.
        if (BKNetwork.isNetworkReachable()) {
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                showMessage(BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다."));
                BKNetwork.setAllowCellularNetwork(true);
            }

            downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Sync counterpart of downloadItemImmediately: any running sync is cancelled and put back at
     * the head, then the requested item goes in front of it.
     */
    public void syncItemImmediately(MyBooksItem bookItem) {
        if (mSyncingItem != null) {
            mSyncQueue.remove(mSyncingItem);
            mSyncQueue.add(0, mSyncingItem);

            cancelSyncing();
        }

        if (mSyncQueue.contains(bookItem)) {
            mSyncQueue.remove(bookItem);
        }

        mSyncQueue.add(0, bookItem);

        if (BKNetwork.isNetworkReachable()) {
            syncFirstItemInSyncQueue();
        }
    }

    public void saveDownloadQueue() {
        saveDownloadList();
    }

    public void saveSyncQueue() {
        saveSyncList();
    }

    /**
     * Returns the cached item, creating it on first use. When a storage path was given, the base
     * path is passed as the item's second path too; with the default location that argument is
     * null.
     */
    public MyBooksItem getItemForIdentifier(String itemId) {
        MyBooksItem bookItem = mItemDict.get(itemId);

        if (bookItem == null) {
            if (mStoragePath != null) {
                bookItem = new MyBooksItem(itemId, mBasePath, mBasePath, mMainStore);
            }
            else {
                bookItem = new MyBooksItem(itemId, mBasePath, null, mMainStore);
            }

            mItemDict.put(itemId, bookItem);
        }

        return bookItem;
    }

    /**
     * Groups are not cached; each call builds a new MyBooksGroup.
     */
    public MyBooksGroup getGroupForIdentifier(String groupId) {
        return new MyBooksGroup(groupId, mMainStore);
    }

    /**
     * Adds in memory only; the track file is rewritten when processTrackList empties the list.
     */
    public void saveTrackRecord(TrackRecord track) {
        mTrackList.add(track);
    }

    /**
     * Callers such as didFinishDownloadItem check canItemSyncToCloud first, which is true only
     * when this same cloud lookup finds an item.
     */
    public void recordActionForItem(String actionType, MyBooksItem bookItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());
        mMainCloud.recordActionForItem(actionType, cloudItem);
    }

    /**
     * Recomputes each cached item's paths and then its storage size, in that order.
     */
    public void refreshItemPaths() {
        for (MyBooksItem bookItem: mItemDict.values()) {
            bookItem.refreshPaths();
            bookItem.updateStorageSize();
        }
    }

    /**
     * Cancels any running download and sync, empties both queues, writes the empty lists and then
     * clears the item cache. Items created after this are new objects, so references held
     * elsewhere no longer match the queues by identity.
     */
    public void resetItems() {
        if (mDownloadingItem != null) {
            cancelDownloading();
        }

        removeAllItemsInDownloadQueue();
        saveDownloadList();

        if (mSyncingItem != null) {
            cancelSyncing();
        }

        removeAllItemsInSyncQueue();
        saveSyncList();

        mItemDict.clear();
    }

    /**
     * The download and sync queues are saved as lists of item identifiers, and the track list as a
     * list of dictionaries.
     */
    private String getPathForDownloadList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    private String getPathForSyncList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "synclist.xml");
    }

    private String getPathForTrackList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "tracklist.xml");
    }

    /**
     * Dot-file holding the signed working date.
     */
    private String getPathForWorkingDate() {
        return NSString.getStringByAppendingPathComponent(mBasePath, ".datemark");
    }

    /**
     * Signs a working date as the MD5 of the date's millisecond time, then the device id, then the
     * device type when non-null. Every input feeds the hash, so a date changed in the file no
     * longer matches its signature and loadWorkingDate rejects it.
     */
    private String getSignatureForWorkingDate(Date datemark, String deviceId, String deviceType) {
        StringBuilder key = new StringBuilder();

        key.append(datemark.getTime());
        key.append(deviceId);
        if (deviceType != null) {
            key.append(deviceType);
        }

        return NSString.md5String(key.toString());
    }

    /**
     * Download target in the cache directory, Downloads/<identifier>.bxp;
     * storeDidFinishDownloadItem unzips from the same path and then deletes it.
     */
    private String getPathForDownloadItem(MyBooksItem bookItem) {
        String downloadPath = BaseKit.getPathForCacheDirectory();
        String filename = String.format("%s.bxp", bookItem.getIdentifier());

        downloadPath = NSString.getStringByAppendingPathComponent(downloadPath, "Downloads");
        downloadPath = NSString.getStringByAppendingPathComponent(downloadPath, filename);

        return downloadPath;
    }

    /**
     * Rebuilds the download queue from saved identifiers, skipping items that already have a valid
     * book, so finished downloads are not repeated after a restart.
     */
    private void loadDownloadList() {
        String path = getPathForDownloadList();
        ArrayList<String> identifiers = NSArray.getArrayWithContentsOfFile(path);

        mDownloadQueue = new ArrayList<MyBooksItem>();

        for (String itemId: identifiers) {
            MyBooksItem bookItem = getItemForIdentifier(itemId);

            if (!bookItem.hasValidBook()) {
                mDownloadQueue.add(bookItem);
            }
        }
    }

    /**
     * Rebuilds the sync queue in saved order; unlike downloads, every saved identifier is queued
     * again.
     */
    private void loadSyncList() {
        String path = getPathForSyncList();
        ArrayList<String> identifiers = NSArray.getArrayWithContentsOfFile(path);

        mSyncQueue = new ArrayList<MyBooksItem>();

        for (String identifier: identifiers) {
            MyBooksItem bookItem = getItemForIdentifier(identifier);
            mSyncQueue.add(bookItem);
        }
    }

    /**
     * Rebuilds track records from saved dictionaries; missing numeric keys default to 0.
     */
    private void loadTrackList() {
        String path = getPathForTrackList();
        ArrayList<HashMap<String, Object>> trackRecords = NSArray.getArrayWithContentsOfFile(path);

        mTrackList = new ArrayList<TrackRecord>();

        for (HashMap<String, Object> trackRecord: trackRecords) {
            TrackRecord track = new TrackRecord();

            track.setUser(NSDictionary.getStringForKey(trackRecord, "user"));
            track.setItem(NSDictionary.getStringForKey(trackRecord, "item"));
            track.setProduct(NSDictionary.getStringForKey(trackRecord, "product"));
            track.setPoints((NSDictionary.getStringForKey(trackRecord, "points")));
            track.setDate(NSDictionary.getDateForKey(trackRecord, "date"));
            track.setDuration(NSDictionary.getNumberForKey(trackRecord, "duration", 0).longValue());
            track.setLocation(NSDictionary.getNumberForKey(trackRecord, "location", 0).longValue());
            track.setVolume(NSDictionary.getNumberForKey(trackRecord, "volume", 0).longValue());

            mTrackList.add(track);
        }
    }

    /**
     * Returns the stored working date only when the file exists, carries a signature, the
     * signature matches for this device, and the file's modified time lies within 1000 of the
     * stored date; every other case gives null.
     */
    private Date loadWorkingDate() {
        String path = getPathForWorkingDate();
        HashMap<String, Object> datemark = NSDictionary.getDictionaryWithContentsOfFile(path);

        if (datemark != null) {
            Date date = NSDictionary.getDateForKey(datemark, "date");
            String signature = NSDictionary.getStringForKey(datemark, "signature");

            if (signature == null) {
                return null;
            }

            String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
            String deviceType = UIDevice.getCurrentDevice().getType();

            // The signing inputs must be chosen exactly as saveWorkingDate chooses them, or a file
            // written on this device would fail the comparison below.
            if (mMainStore.containsDeviceInValidDeviceList(deviceId)) {
                deviceId = mMainStore.getFingerprintForValidDeviceList();
                deviceType = null;
            }

            if (!getSignatureForWorkingDate(date, deviceId, deviceType).equals(signature)) {
                return null;
            }

            // The file's modified time must agree with the date inside it: a date t written to
            // disk at t+300 passes, while a file modified more than 1000 after or before t fails.
            Date fileDate = BKFileManager.getModifiedDateAtPath(path);
            long timeInterval = Math.abs(NSDate.getTimeIntervalSinceDate(date, fileDate));

            if (timeInterval > 1000) {
                return null;
            }

            return date;
        }

        return null;
    }

    /**
     * Writes only identifiers, in queue order; loadDownloadList turns them back into cached items.
     */
    private void saveDownloadList() {
        ArrayList<String> plist = new ArrayList<String>();
        String path = getPathForDownloadList();

        for (MyBooksItem bookItem: mDownloadQueue) {
            plist.add(bookItem.getIdentifier());
        }

        NSArray.writeToFile(plist, path, true);
    }

    private void saveSyncList() {
        ArrayList<String> plist = new ArrayList<String>();
        String path = getPathForSyncList();

        for (MyBooksItem bookItem: mSyncQueue) {
            plist.add(bookItem.getIdentifier());
        }

        NSArray.writeToFile(plist, path, true);
    }

    /**
     * Writes each record as a dictionary with the same keys that loadTrackList reads back.
     */
    private void saveTrackList() {
        ArrayList<HashMap<String, Object>> plist = new ArrayList<HashMap<String, Object>>();
        String path = getPathForTrackList();

        for (TrackRecord track: mTrackList) {
            HashMap<String, Object> item = new HashMap<String, Object>();

            item.put("user", track.getUser());
            item.put("item", track.getItem());
            item.put("product", track.getProduct());
            item.put("points", track.getPoints());
            item.put("date", track.getDate());
            item.put("duration", track.getDuration());
            item.put("location", track.getLocation());
            item.put("volume", track.getVolume());

            plist.add(item);
        }

        NSArray.writeToFile(plist, path, true);
    }

    /**
     * Stores the date with its signature; loadWorkingDate also compares the date with the file's
     * modified time, so the file is written right after the date is taken.
     */
    private void saveWorkingDate(Date datemark) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        String path = getPathForWorkingDate();
        String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();

        if (mMainStore.containsDeviceInValidDeviceList(deviceId)) {
            deviceId = mMainStore.getFingerprintForValidDeviceList();
            deviceType = null;
        }

        String signature = getSignatureForWorkingDate(datemark, deviceId, deviceType);

        dict.put("date", datemark);
        dict.put("signature", signature);

        NSDictionary.writeToFile(dict, path, true);
    }

    /**
     * Download retry timer with interval 1000 * 10, delivered through a Handler on the main looper
     * so handleDownloadTimer runs on the main thread.
     */
    private void startDownloadTimer() {
        mDownloadTimer = TimerUtils.createScheduledTimer(1000 * 10, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message already posted when stopDownloadTimer nulls the field is dropped here.
                if (mDownloadTimer != null) {
                    handleDownloadTimer();
                }
            }
        });
    }

    private void startSyncTimer() {
        mSyncTimer = TimerUtils.createScheduledTimer(1000 * 10, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mSyncTimer != null) {
                    handleSyncTimer();
                }
            }
        });
    }

    /**
     * Track flush timer with interval 1000 * 15, also on the main looper.
     */
    private void startTrackTimer() {
        mTrackTimer = TimerUtils.createScheduledTimer(1000 * 15, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mTrackTimer != null) {
                    handleTrackTimer();
                }
            }
        });
    }

    /**
     * Cancels the timer and nulls the field, so handlers still queued skip their work.
     */
    private void stopDownloadTimer() {
        mDownloadTimer.cancel();
        mDownloadTimer = null;
    }

    private void stopSyncTimer() {
        mSyncTimer.cancel();
        mSyncTimer = null;
    }

    private void stopTrackTimer() {
        mTrackTimer.cancel();
        mTrackTimer = null;
    }

    /**
     * Starts the queue head only when no download is in flight and the network is reachable.
     */
    private void handleDownloadTimer() {
        if (mDownloadingItem == null) {
            if (BKNetwork.isNetworkReachable()) {
                downloadFirstItemInDownloadQueue();
            }
        }
    }

    private void handleSyncTimer() {
        if (mSyncingItem == null) {
            if (BKNetwork.isNetworkReachable()) {
                syncFirstItemInSyncQueue();
            }
        }
    }

    /**
     * Flushes pending track records whenever the network is reachable, whatever the download or
     * sync state.
     */
    private void handleTrackTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processTrackList();
        }
    }

    /**
     * Starts the queue head and chooses how to get its purchase info: known purchase info
     * downloads at once; a logged-in user whose item has a cloud item asks the cloud and continues
     * in cloudDidInquirePurchaseInfoForItem; otherwise the store's product list is refreshed and
     * the item then downloads or fails with 404. An empty queue leaves mDownloadingItem unchanged.
     */
    private void downloadFirstItemInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            // Set before any request so the replies can be matched against it; it stays set until
            // the download finishes, fails or is cancelled.
            mDownloadingItem = mDownloadQueue.get(0);

            if (hasPurchaseInfoForItem(mDownloadingItem)) {
                downloadItem(mDownloadingItem);
                return;
            }
            else if (mMainCloud.isLoggedIn()) {
                CloudItem cloudItem = mMainCloud.getItemForIdentifier(mDownloadingItem.getIdentifier());

                if (cloudItem != null) {
                    mMainCloud.inquirePurchaseInfoForItem(cloudItem);
                    return;
                }
            }

            // The callback reads mDownloadingItem when it runs, so it acts on whatever item is
            // current at that moment.
            mMainStore.queryProductListForPurchases(new RunBlock() {
                @Override
                public void run(Object arg) {
                    if (hasPurchaseInfoForItem(mDownloadingItem))
                        downloadItem(mDownloadingItem);
                    else
                        didFailToDownloadItem(mDownloadingItem, 404);
                }
            });
        }
    }

    /**
     * Hands the store the item, its type, the cache target path and the purchased product with its
     * purchase info; the last two are null when no purchased product contains the item.
     */
    private void downloadItem(MyBooksItem bookItem) {
        StoreItem item = mMainStore.getItemForIdentifier(bookItem.getIdentifier());
        StoreProduct purchasedProduct = mMainStore.getPurchasedProductContainsItem(item);
        PurchaseInfo purchaseInfo = purchasedProduct != null ? mMainStore.getPurchaseInfoForProduct(purchasedProduct) : null;
        String path = getPathForDownloadItem(bookItem);

        // The type comes from mDownloadingItem rather than bookItem; every caller here passes
        // mDownloadingItem, so the two match.
        mMainStore.downloadItem(item, mDownloadingItem.getType(), path, purchasedProduct, purchaseInfo);
    }

    /**
     * Starts the sync chain for the first queued item that has a cloud item: it asks for the
     * recent location and the review and marks the item as syncing. Items without a cloud item are
     * skipped and stay queued. The location reply then asks for marks, and the marks result asks
     * for reading steps.
     */
    private void syncFirstItemInSyncQueue() {
        for (MyBooksItem bookItem: mSyncQueue) {
            if (canItemSyncToCloud(bookItem)) {
                updateLocationForItem(bookItem, null);
                // The review comes along with the item's location, marks and reading steps.
                syncReviewForItem(bookItem);

                // Set after the requests go out; the location callback compares against this field
                // to move the chain forward.
                mSyncingItem = bookItem;
                break;
            }
        }
    }

    /**
     * Cancels the store download and clears the field; the item stays in the queue.
     */
    public void cancelDownloading() {
        StoreItem item = mMainStore.getItemForIdentifier(mDownloadingItem.getIdentifier());

        mMainStore.cancelDownloadingItem(item);

        mDownloadingItem = null;
    }

    /**
     * Cancels the cloud requests for the syncing item and clears the field; the item stays in the
     * sync queue.
     */
    public void cancelSyncing() {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(mSyncingItem.getIdentifier());

        mMainCloud.cancelRequestsForItem(cloudItem);

        mSyncingItem = null;
    }

    /**
     * Hands a copy of the pending records to the tracker, then empties the list and rewrites the
     * file, so clearing the list leaves the tracker's copy intact.
     */
    private void processTrackList() {
        if (mTrackList.size() > 0) {
            ArrayList<TrackRecord> trackList = new ArrayList<TrackRecord>(mTrackList);

            mMainTracker.saveTrackList(trackList);

            mTrackList.clear();
            saveTrackList();
        }
    }

    /**
     * Only items of type "normal" need a purchased product that contains them. Every other type
     * counts as covered once the store knows the item.
     */
    private boolean hasPurchaseInfoForItem(MyBooksItem bookItem) {
        if (bookItem.getType().equals("normal")) {
            StoreItem item = mMainStore.getItemForIdentifier(bookItem.getIdentifier());
            if (item != null) {
                return mMainStore.containsItemInPurchasedProducts(item, true);
            }

            return false;
        }
        else {
            // Any type other than "normal" needs only that the store knows the item.
            return mMainStore.getItemForIdentifier(bookItem.getIdentifier()) != null;
        }
    }

    /**
     * Validates the book's reading steps before returning them, so the merge reads a checked map.
     */
    private HashMap<String, PapyrusReadingStep> getLocalReadingStepsForItem(MyBooksItem bookItem) {
        bookItem.getBook().ensureReadingStepsValid();
        return bookItem.getBook().getReadingSteps();
    }

    private ArrayList<PapyrusMark> getLocalMarksForItem(MyBooksItem bookItem) {
        return bookItem.getMarks();
    }

    /**
     * Starts from the remote steps and overwrites, by identifier, each local step whose source is
     * "local". Example: remote {s1: r1, s2: r2} with local {s2: l2 marked local, s3: l3 not marked
     * local} merges to {s1: r1, s2: l2}; s3 is left out because its source is not "local".
     */
    private HashMap<String, PapyrusReadingStep> getMergedReadingStepsForItemWithRemoteSteps(MyBooksItem bookItem, HashMap<String, PapyrusReadingStep> remoteSteps) {
        HashMap<String, PapyrusReadingStep> readingSteps = new HashMap<String, PapyrusReadingStep>(remoteSteps);
        ArrayList<PapyrusReadingStep> localSteps = new ArrayList<PapyrusReadingStep>(getLocalReadingStepsForItem(bookItem).values());

        for (PapyrusReadingStep localStep: localSteps) {
            if (localStep.getSource().equals("local")) {
                readingSteps.put(localStep.getIdentifier(), localStep);
            }
        }

        return readingSteps;
    }

    /**
     * Starts from the remote marks, removes the result of taking the local marks out of the last
     * synced marks, then replaces or appends each local-source mark. Example: remote [A, B],
     * synced [A, B], local [A' local, C local] with A' equal to A: B is removed, A' replaces A, C
     * is appended, giving [A', C].
     */
    private ArrayList<PapyrusMark> getMergedMarksForItem(MyBooksItem bookItem, ArrayList<PapyrusMark> remoteMarks) {
        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>(remoteMarks);
        ArrayList<PapyrusMark> localMarks = getLocalMarksForItem(bookItem);

        marks.removeAll(NSArray.getArrayByRemovingObjectsInArray(bookItem.getSyncMarks(), localMarks));

        for (PapyrusMark localMark: localMarks) {
            if (localMark.getSource().equals("local")) {
                // indexOf uses equals, so a local mark replaces the remote mark equal to it and
                // moves to the end of the list.
                int index = marks.indexOf(localMark);

                if (index >= 0) {
                    marks.remove(index);
                }

                marks.add(localMark);
            }
        }

        return marks;
    }

    /**
     * A mark equals its copy at the same place whatever it holds, so a local mark that replaced its
     * remote copy (an answer given again) changes the list as much as one added or removed.
     */
    private boolean isMergeChangingMarks(ArrayList<PapyrusMark> remoteMarks, ArrayList<PapyrusMark> mergedMarks) {
        // Any local-source mark in the result forces a save, even when the list compares equal to
        // the remote one.
        for (PapyrusMark mark: mergedMarks) {
            if (mark.getSource().equals("local")) {
                return true;
            }
        }

        return !remoteMarks.equals(mergedMarks);
    }

    /**
     * Drops the item from the queue and saves, clears the downloading field and tells the
     * delegate. The next item is not started here; the download timer picks it up.
     */
    private void didFailToDownloadItem(MyBooksItem bookItem, int errorCode) {
        if (containsItemInDownloadQueue(bookItem)) {
            removeItemInDownloadQueue(bookItem);
            saveDownloadList();
        }

        mDownloadingItem = null;

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToDownloadItemWithError(this, bookItem, errorCode);
        }
    }

    /**
     * Completes a download on the main thread after unzipping: dequeues and saves, clears both
     * flags, refreshes the item's marks, size and stored state, stamps the download date, records
     * a cloud download action when possible, notifies the delegate and starts the next item.
     */
    private void didFinishDownloadItem(MyBooksItem bookItem) {
        if (containsItemInDownloadQueue(bookItem)) {
            removeItemInDownloadQueue(bookItem);
            saveDownloadList();
        }

        // Clears the flag that storeDidFinishDownloadItem set before the unzip started.
        bookItem.setUnzippingFile(false);
        mDownloadingItem = null;

        bookItem.updateMarks();
        bookItem.updateStorageSize();
        bookItem.synchronize();

        bookItem.setDownloadDate(new Date());

        // Only items the cloud knows get the "download" action.
        if (canItemSyncToCloud(bookItem)) {
            recordActionForItem("download", bookItem);
        }

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFinishDownloadItem(this, bookItem);
        }

        // The next download starts at once instead of waiting for the timer.
        if (BKNetwork.isNetworkReachable()) {
            downloadFirstItemInDownloadQueue();
        }
    }

    /**
     * Ends the chain for the item without removing it from the sync queue, so the sync timer
     * retries it later.
     */
    private void didFailToSyncReadingStepsForItemWithError(MyBooksItem bookItem, int errorCode) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncReadingStepsForItemWithError(this, bookItem, errorCode);
        }

        if (bookItem == mSyncingItem) {
            mSyncingItem = null;
        }
    }

    /**
     * Last step of a sync: only the item currently syncing leaves the queue, and the next item
     * starts when the network is up.
     */
    private void didFinishSyncReadingStepsForItem(MyBooksItem bookItem) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncReadingStepsForItem(this, bookItem);
        }

        if (bookItem == mSyncingItem) {
            if (containsItemInSyncQueue(bookItem)) {
                removeItemInSyncQueue(bookItem);
            }
            mSyncingItem = null;

            if (BKNetwork.isNetworkReachable()) {
                syncFirstItemInSyncQueue();
            }
        }
    }

    private void didFailToSyncMarksForItem(MyBooksItem bookItem, int errorCode) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSyncMarksForItemWithError(this, bookItem, errorCode);
        }

        if (bookItem == mSyncingItem) {
            syncReadingStepsForItem(mSyncingItem);
        }
    }

    /**
     * Marks success and marks failure both lead on to reading steps, but only for the item
     * currently syncing.
     */
    private void didFinishSyncMarksForItem(MyBooksItem bookItem) {
        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSyncMarksForItem(this, bookItem);
        }

        if (bookItem == mSyncingItem) {
            syncReadingStepsForItem(mSyncingItem);
        }
    }

    // region MainStore.StoreObserver 메소드

    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
    }

    /**
     * Of the store callbacks, only the current-date and item download callbacks do work here; the
     * rest have empty bodies.
     */
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
    }

    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {
    }

    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
    }

    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> series, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
    }

    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
    }

    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
    }

    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {
    }

    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
    }

    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }

    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
    }

    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
    }

    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    /**
     * Compares the store's date with the device clock; a gap above 30*60*1000, thirty minutes
     * counted in milliseconds, while expiry purchases exist is handled like a failed working-date
     * check.
     */
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {
        long timeInterval = Math.abs(NSDate.getTimeIntervalSinceDate(currentDate, new Date()));

        if (timeInterval > 30*60*1000) {
            if (mMainStore.hasExpiryPurchases()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_device_002, "디바이스의 시간 설정이 올바르지 않습니다."));
                discardExpiryItems();
                recordLastWorkingDate();
                if (mDelegate != null) {
                    mDelegate.myBooksStorageDidDiscardExpiryItems(this);
                }
            }
        }
    }

    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquireAdult(MainStore store, boolean isAdult) {
    }

    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    }

    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
    }

    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {
    }

    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {
    }

    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    }

    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
    }

    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToRestorePurchasesWithError(MainStore store, int errorCode) {
    }

    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
    }

    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int errorCode) {
    }

    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
    }

    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
    }

    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
    }

    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {
    }

    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
    }

    /**
     * Replaces the reset progress size with the real content length before reporting the start.
     */
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long contentLength) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setFileSize(contentLength);

        if (mDelegate != null) {
            mDelegate.myBooksStorageWillStartDownloadItem(this, bookItem, contentLength);
        }
    }

    /**
     * Stores the received size on the item; progress is this value against the size set when the
     * download started.
     */
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setReceivedSize(receivedSize);

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidReceivePortionOfItem(this, bookItem, receivedSize);
        }
    }

    /**
     * A callback without an item is ignored.
     */
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
        if (item != null) {
            MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

            didFailToDownloadItem(bookItem, errorCode);
        }
    }

    /**
     * Marks the item as unzipping, then on a background thread discards the old resources, unpacks
     * the temporary archive into the book and deletes the archive, and finally finishes on the
     * main thread.
     */
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
        final MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setUnzippingFile(true);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                String tempPath = getPathForDownloadItem(bookItem);

                bookItem.getBook().discardResources();
                bookItem.getBook().updateWithZippedFile(tempPath);

                BKFileManager.removeItemAtPath(tempPath);

                // didFinishDownloadItem changes the queue and starts the next download, which the
                // timer handlers also do on the main looper.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didFinishDownloadItem(bookItem);
                    }
                });
            }
        });
    }

    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long version) {
    }

    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
    }

    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
    }

    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long contentLength) {
    }

    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {
    }

    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
    }

    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {
    }

    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String tempPath) {
    }

    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productDict) {
    }

    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productDict, int errorCode) {
    }

    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {
    }

    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
    }

    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
    }

    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
    }

    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
    }

    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
    }

    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> params, Uri url, HashMap<String, Object> data) {
    }

    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> params, Uri url, int errorCode) {
    }

    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {
    }

    public void storeDidRegisterDeviceToken(MainStore store, String token) {
    }

    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int errorCode) {
    }

    public void storeDidUnregisterDeviceToken(MainStore store, String token) {
    }

    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int errorCode) {
    }

    // endregion

    // region MainCloud.CloudObserver 메소드

    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> userData) {
    }

    /**
     * Of the cloud callbacks, only purchase info, marks, reading steps, location and review
     * replies do work here; the rest have empty bodies.
     */
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int errorCode) {
    }

    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> userData) {
    }

    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int errorCode) {
    }

    public void cloudDidRequestToActivate(MainCloud cloud) {
    }

    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {
    }

    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int errorCode) {
    }

    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
    }

    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {
    }

    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {
    }

    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int errorCode) {
    }

    public void cloudDidInquireProfileImage(MainCloud cloud, UIImage image) {
    }

    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidSaveProfileImage(MainCloud cloud, UIImage profileImage) {
    }

    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, UIImage profileImage, int errorCode) {
    }

    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {
    }

    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {
    }

    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> cloudItems, int option) {
    }

    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> cloudItems, String orderId) {
    }

    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String orderId, int errorCode) {
    }

    /**
     * Continues a download that is waiting on cloud purchase info, but only for the item currently
     * downloading.
     */
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item) {
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(item.getIdentifier())) {
            // The store first loads the item list of the returned product, and the download starts
            // once that query calls back.
            mMainStore.queryItemListForProducts(NSArray.getArrayWithObjects(product), new RunBlock() {
                @Override
                public void run(Object arg) {
                    downloadItem(mDownloadingItem);
                }
            });
        }
    }

    /**
     * A purchase info failure for the current download fails it with the cloud's error code.
     */
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        if (mDownloadingItem != null && mDownloadingItem.getIdentifier().equals(item.getIdentifier())) {
            didFailToDownloadItem(mDownloadingItem, errorCode);
        }
    }

    /**
     * Merges the server marks with local changes; when the merge changes anything it is uploaded
     * with the received version and the flow continues in cloudDidSaveMarksForItem, otherwise the
     * server marks become both the synced and the current marks.
     */
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());
        ArrayList<PapyrusMark> mergedMarks = getMergedMarksForItem(bookItem, marks);

        if (isMergeChangingMarks(marks, mergedMarks)) {
            mMainCloud.saveMarksForItem(mergedMarks, item, version);
        }
        else {
            // The synced marks and version are stored so a later 304 reply can merge against them.
            bookItem.setSyncMarks(marks, version);
            bookItem.setMarks(marks);
            bookItem.updateMarks();
            bookItem.synchronize();

            didFinishSyncMarksForItem(bookItem);
        }
    }

    /**
     * With error 304 the server has sent nothing newer than the version asked with, so the merge
     * uses the last synced marks and their version; other errors take the failure path.
     */
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        if (errorCode == 304) {
            ArrayList<PapyrusMark> mergedMarks = getMergedMarksForItem(bookItem, bookItem.getSyncMarks());

            if (isMergeChangingMarks(bookItem.getSyncMarks(), mergedMarks)) {
                mMainCloud.saveMarksForItem(mergedMarks, item, bookItem.getVersionOfSyncMarks());
            }
            else {
                didFinishSyncMarksForItem(bookItem);
            }
        }
        else {
            didFailToSyncMarksForItem(bookItem, errorCode);
        }
    }

    /**
     * Reading steps counterpart of cloudDidInquireMarksForItem; here a plain map comparison
     * decides whether to upload the merge.
     */
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());
        HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(bookItem, readingSteps);

        if (!readingSteps.equals(mergedSteps)) {
            mMainCloud.saveReadingStepsForItem(mergedSteps, item, version);
        }
        else {
            bookItem.setSyncStepsWithVersion(readingSteps, version);
            bookItem.setReadingSteps(readingSteps);
            bookItem.synchronize();

            didFinishSyncReadingStepsForItem(bookItem);
        }
    }

    /**
     * As with marks, 304 merges against the last synced steps and their version; other errors end
     * the chain through the failure path.
     */
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        if (errorCode == 304) {
            HashMap<String, PapyrusReadingStep> mergedSteps = getMergedReadingStepsForItemWithRemoteSteps(bookItem, bookItem.getSyncSteps());

            if (!bookItem.getSyncSteps().equals(mergedSteps)) {
                mMainCloud.saveReadingStepsForItem(mergedSteps, item, bookItem.getVersionOfSyncSteps());
            }
            else {
                didFinishSyncReadingStepsForItem(bookItem);
            }
        }
        else {
            didFailToSyncReadingStepsForItemWithError(bookItem, errorCode);
        }
    }

    /**
     * During a sync (no episode and the syncing item) it first moves on to marks. The remote
     * location is then applied unless the local last reading date is later; that case goes to the
     * delegate as error 304 and the local location stays.
     */
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem item, String episode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        if (bookItem == mSyncingItem && episode == null) {
            syncMarksForItem(mSyncingItem);
        }

        if (bookItem.getLastReadingDate() != null && bookItem.getLastReadingDate().after(readingDate)) {
            if (mDelegate != null) {
                mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, bookItem, episode, 304);
            }
        }
        else {
            bookItem.setRecentLocationForEpisode(location, volume, episode, readingDate);
            bookItem.synchronize();

            if (mDelegate != null) {
                mDelegate.myBooksStorageDidUpdateLocationForItem(this, bookItem, episode);
            }
        }
    }

    /**
     * Within a sync, a failed location lookup still moves on to marks, as a successful one does.
     */
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        if (bookItem == mSyncingItem && episode == null) {
            syncMarksForItem(mSyncingItem);
        }

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToUpdateLocationForItemWithError(this, bookItem, episode, errorCode);
        }
    }

    /**
     * Stores the server's review on the item; the sync chain does not wait for this reply.
     */
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setReview(review);
        bookItem.synchronize();
    }

    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
    }

    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    }

    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
    }

    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    }

    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int errorCode) {
    }

    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    }

    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int errorCode) {
    }

    public void cloudDidRecordActionForItem(MainCloud cloud, String actionType, CloudItem item) {
    }

    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String actionType, CloudItem item, int errorCode) {
    }

    /**
     * The saved marks become both the synced and the current marks, then the chain moves on to
     * reading steps.
     */
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setSyncMarks(marks, version);
        bookItem.setMarks(marks);
        bookItem.synchronize();

        didFinishSyncMarksForItem(bookItem);
    }

    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        didFailToSyncMarksForItem(bookItem, errorCode);
    }

    /**
     * The saved steps become both the synced and the current steps, which ends the sync for this
     * item.
     */
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setSyncStepsWithVersion(readingSteps, version);
        bookItem.setReadingSteps(readingSteps);
        bookItem.synchronize();

        didFinishSyncReadingStepsForItem(bookItem);
    }

    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        didFailToSyncReadingStepsForItemWithError(bookItem, errorCode);
    }

    /**
     * Applies the saved location locally as well, with the reading date the cloud returns.
     */
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long volume, Date readingDate, CloudItem item, String episode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        bookItem.setRecentLocationForEpisode(location, volume, episode, readingDate);
        bookItem.synchronize();

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidSaveLocationForItem(this, bookItem, episode);
        }
    }

    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int errorCode) {
        MyBooksItem bookItem = getItemForIdentifier(item.getIdentifier());

        if (mDelegate != null) {
            mDelegate.myBooksStorageDidFailToSaveLocationForItemWithError(this, bookItem, episode, errorCode);
        }
    }

    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseDict, HashMap<String, Integer> revisionDict) {
    }

    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseDict, int errorCode) {
    }

    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appStrings) {
    }

    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appStrings, String orderId) {
    }

    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String orderId, int errorCode) {
    }

    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String deviceId) {
    }

    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {
    }

    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {
    }

    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
    }

    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
    }

    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int errorCode) {
    }

    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
    }

    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int errorCode) {
    }

    // endregion

    // region MainTracker.TrackerObserver 메소드

    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> trackList) {
    }

    /**
     * Tracker results are ignored; processTrackList already cleared the records it handed over, so
     * a failed save does not bring them back here.
     */
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> trackList, int errorCode) {
    }

    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> userStats, String period) {
    }

    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int errorCode) {
    }

    // endregion

    public void updateLocationForItem(MyBooksItem bookItem, String episode) {
        // With a null episode the reply also drives the sync chain in
        // cloudDidInquireRecentLocationForItem.
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());
        mMainCloud.inquireRecentLocationForItem(cloudItem, episode);
    }

    /**
     * Validates the last synced marks before sending their version, so the server can reply 304
     * when nothing has changed.
     */
    public void syncMarksForItem(MyBooksItem bookItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());

        bookItem.ensureSyncMarksValid();
        mMainCloud.inquireMarksForItem(cloudItem, bookItem.getVersionOfSyncMarks());
    }

    /**
     * Same as marks, using the version of the synced reading steps.
     */
    public void syncReadingStepsForItem(MyBooksItem bookItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());

        bookItem.ensureSyncStepsValid();
        mMainCloud.inquireReadingStepsForItem(cloudItem, bookItem.getVersionOfSyncSteps());
    }

    /**
     * The reply only updates the item's review in cloudDidInquireReviewForItem.
     */
    public void syncReviewForItem(MyBooksItem bookItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());
        mMainCloud.inquireReviewForItem(cloudItem);
    }

    /**
     * Uploads the item's recent location for the episode together with its volume; the result
     * comes back in cloudDidSaveRecentLocationForItem.
     */
    public void saveLocationForItem(MyBooksItem bookItem, String episode) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());
        long location = bookItem.getRecentLocationForEpisode(episode);

        mMainCloud.saveRecentLocationForItem(location, bookItem.getVolume(), cloudItem, episode);
    }

    /**
     * True when the cloud has an item for this identifier; the sync queue and the download action
     * both depend on it.
     */
    public boolean canItemSyncToCloud(MyBooksItem bookItem) {
        return mMainCloud.getItemForIdentifier(bookItem.getIdentifier()) != null;
    }

    /**
     * True only for a downloaded book whose store version compares above the local version, for
     * example store 1.2 against local 1.1; no store item or no store version gives false.
     */
    public boolean canUpdateItem(MyBooksItem bookItem) {
        StoreItem item = mMainStore.getItemForIdentifier(bookItem.getIdentifier());
        String version = item != null ? item.getVersion() : null;

        return bookItem.hasValidBook() && version != null && NSString.compareVersion(version, bookItem.getVersion()) > 0;
    }

    /**
     * An item can be opened exactly when it has a valid book.
     */
    public boolean canOpenItem(MyBooksItem bookItem) {
        if (!bookItem.hasValidBook()) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Restorable when the cloud item exists and is not expired; failing that, a "normal" item that
     * is not expired locally.
     */
    public boolean canRestoreItem(MyBooksItem bookItem) {
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(bookItem.getIdentifier());

        if (cloudItem != null && !cloudItem.isExpired()) {
            return true;
        }
        else {
            if (bookItem.getType().equals("normal")) {
                if (!bookItem.isExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows a toast after turning escaped newline sequences in the message into line breaks.
     */
    public void showMessage(String message) {
        BKToast toast = new BKToast(NSString.getStringByUnescapingNewline(message));
        toast.show();
    }

    /**
     * Shows a cancelable alert with a single OK button over the topmost view controller.
     */
    public void alertMessage(String message) {
        UIViewController topmostViewController = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);

        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog alert = builder.create();

        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Events this storage reports; the implementation is set with setDelegate, and each call is
     * skipped when none is set.
     */
    public interface Delegate {
        public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode);
        public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long fileSize);
        public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long receivedSize);
        public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode);
        public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item);
        public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int errorCode);

        public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errorCode);
        public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode);
        public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int errorCode);

        /**
         * Sent after the books with an expiry date are discarded because a clock check failed.
         */
        public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage);
    }
}
