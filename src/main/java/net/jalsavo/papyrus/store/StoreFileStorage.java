/*
 * Keeps a persistent, ordered queue of store files and downloads them one at a time through a
 * shared MainStore, with one storage instance per identifier. Callers get an instance from
 * getMainStorageForIdentifier and hand it back with releaseMainStorage; a lookup map and reference
 * locks let several callers share it. Files join the queue through addFileToDownloadQueue or
 * downloadFileImmediately; the head of the queue goes to MainStore, whose observer callbacks
 * report size, progress, finish or failure back here. A finished file is unzipped or moved into
 * place on a background thread before the queue advances on the main thread. A repeating
 * ten-second timer restarts the queue whenever nothing is downloading and the network is
 * reachable, and the queue is written to downloads.xml so it survives restarts.
 */
package net.jalsavo.papyrus.store;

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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.ZipArchive;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Registered as a MainStore observer in the constructor, but only the four file download callbacks
 * have bodies; every other observer method is empty.
 */
public class StoreFileStorage extends BKSingleInstance implements MainStore.StoreObserver {
    /**
     * Receives this storage's file download events, passed on from the matching MainStore observer
     * callbacks after the StoreFile's size fields have been updated.
     */
    public interface Delegate {
        void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long fileSize);
        void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long receivedSize);
        void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file);
        void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int error);
    }

    /**
     * Live storages keyed by identifier, or "__MAIN__" for a null identifier; created once through
     * sMainStoragesOnce and used as the lock for lookup, release and removal.
     */
    private static HashMap<String, StoreFileStorage> sMainStorages;
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

    private String mBasePath;
    private String mIdentifier;
    private MainStore mMainStore;
    /**
     * Cache of StoreFile objects keyed by "catalogId:basePath:filename", so every lookup of the
     * same triple yields the same object.
     */
    private HashMap<String, StoreFile> mFileDict;
    private Delegate mDelegate;
    /**
     * File currently handed to MainStore, or null when idle; the timer and the add methods only
     * start a download while this is null.
     */
    private StoreFile mDownloadingFile;
    /**
     * Pending files in download order; index 0 is the next to start and stays in the list while it
     * downloads, until it finishes or fails.
     */
    private ArrayList<StoreFile> mDownloadQueue;
    /**
     * Set to null in stopDownloadTimer, which the timer handler checks so a message delivered
     * after stopping is ignored.
     */
    private Timer mDownloadTimer;

    /**
     * Steps run in order: mMainStore must exist before loadDownloadList resolves catalog ids
     * through it, and mFileDict must exist before loadDownloadList calls getFileForFilename.
     */
    public StoreFileStorage(String basePath, String baseSearchPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(mBasePath))
            BKFileManager.createDirectoryAtPath(mBasePath, true);

        mMainStore = MainStore.getMainStoreForIdentifier(identifier, baseSearchPath);
        mMainStore.addObserver(this);

        mFileDict = new HashMap<>();
        loadDownloadList();
        startDownloadTimer();
    }

    /**
     * Undoes the constructor: stops the timer, detaches from and releases the MainStore, and drops
     * the map entry so the next lookup for this key builds a fresh storage.
     */
    @Override
    public void didRelease() {
        super.didRelease();

        stopDownloadTimer();

        mMainStore.removeObserver(this);
        MainStore.releaseMainStore(mMainStore);

        // Uses the same key rule as getMainStorageForIdentifier, so a null identifier removes the
        // "__MAIN__" entry.
        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

//  MARK: - Methods (internal)

    private void didFailToDownloadFile(StoreFile file, int errorCode) {
        // The failed file leaves the queue and the shortened list is written to disk, so it is not
        // retried after a restart.
        if (containsFileInDownloadQueue(file)) {
            removeFileInDownloadQueue(file);
            saveDownloadList();
        }

        mDownloadingFile = null;
        if (mDelegate != null)
            mDelegate.storeFileStorageDidFailToDownloadFileWithError(this, file, errorCode);
    }

    /**
     * Called on the main thread after the background unzip or move in storeDidFinishDownloadFile
     * has completed.
     */
    private void didFinishDownloadFile(StoreFile file) {
        if (containsFileInDownloadQueue(file)) {
            removeFileInDownloadQueue(file);
            saveDownloadList();
        }

        // Cleared before the delegate call and before the next download starts, so
        // isDownloadingFile is already false for this file inside the delegate callback.
        mDownloadingFile = null;
        if (mDelegate != null)
            mDelegate.storeFileStorageDidFinishDownloadFile(this, file);
        // Chains straight into the next queued file instead of waiting for the timer.
        if (BKNetwork.isNetworkReachable())
            downloadFirstFileInDownloadQueue();
    }

    /**
     * Downloads go to a ".download" temporary path beside the target; any leftover from an earlier
     * attempt is deleted first so MainStore writes a fresh file.
     */
    private void downloadFile(StoreFile file) {
        String downloadPath = getPathForDownloadFile(file);
        if (BKFileManager.fileExistsAtPath(downloadPath))
            BKFileManager.removeItemAtPath(downloadPath);

        mMainStore.downloadFile(file, downloadPath);
    }

    /**
     * Does nothing on an empty queue, leaving mDownloadingFile unchanged.
     */
    private void downloadFirstFileInDownloadQueue() {
        if (mDownloadQueue.size() > 0) {
            mDownloadingFile = mDownloadQueue.get(0);
            downloadFile(mDownloadingFile);
        }
    }

    /**
     * For filename "book.zip" and base path "/data/a" this yields the path of "book.zip.download"
     * inside "/data/a".
     */
    private String getPathForDownloadFile(StoreFile file) {
        String downloadingFilename = NSString.getStringByAppendingString(file.getFilename(), ".download");
        return NSString.getStringByAppendingPathComponent(file.getBasePath(), downloadingFilename);
    }

    private String getPathForDownloadList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
    }

    private void handleDownloadTimer() {
        if (mDownloadingFile == null && BKNetwork.isNetworkReachable())
            downloadFirstFileInDownloadQueue();
    }

    /**
     * Rebuilds the queue from the saved list, reading back the same keys saveDownloadList writes;
     * getFileForFilename reuses any cached StoreFile for the same catalog, base path and filename.
     */
    private void loadDownloadList() {
        ArrayList array = NSArray.getArrayWithContentsOfFile(getPathForDownloadList());

        mDownloadQueue = new ArrayList<>();
        for (Object element : array) {
            HashMap dict = (HashMap) element;
            String catalogId = NSDictionary.getStringForKey(dict, "catalog");
            String basePath = NSDictionary.getStringForKey(dict, "basePath");
            String filename = NSDictionary.getStringForKey(dict, "filename");

            StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogId);
            StoreFile file = this.getFileForFilename(filename, basePath, catalog);
            file.setURL(NSDictionary.getURLForKey(dict, "url"));
            file.setNeedsUnzip(NSDictionary.getBoolForKey(dict, "needsUnzip"));
            file.setParams(NSDictionary.getDictionaryForKey(dict, "params"));

            // paramsWhenDone is only read when actionWhenDone is present, mirroring
            // saveDownloadList, which only writes it in that case.
            if (dict.get("actionWhenDone") != null) {
                file.setActionWhenDone(NSDictionary.getStringForKey(dict, "actionWhenDone"));
                if (dict.get("paramsWhenDone") != null)
                    file.setParamsWhenDone(NSDictionary.getDictionaryForKey(dict, "paramsWhenDone"));
            }

            // subViewWhenDone is likewise tied to scriptWhenDone.
            if (dict.get("scriptWhenDone") != null) {
                file.setScriptWhenDone(NSDictionary.getStringForKey(dict, "scriptWhenDone"));
                if (dict.get("subViewWhenDone") != null)
                    file.setSubViewWhenDone(NSDictionary.getStringForKey(dict, "subViewWhenDone"));
            }

            mDownloadQueue.add(file);
        }
    }

    /**
     * Writes the whole queue, in order, including the file currently downloading at its head;
     * optional values are written only when non-null. Queue changes made through
     * addFileToDownloadQueue, downloadFileImmediately or the remove methods reach disk only when
     * this runs, from the finish and fail paths or from saveDownloadQueue.
     */
    private void saveDownloadList() {
        ArrayList array = new ArrayList<>();
        for (StoreFile file : mDownloadQueue) {
            HashMap dict = new HashMap<>();
            dict.put("catalog", file.getCatalog().getIdentifier());
            dict.put("basePath", file.getBasePath());
            dict.put("filename", file.getFilename());
            dict.put("url", file.getURL());
            dict.put("needsUnzip", Boolean.valueOf(file.isNeedsUnzip()));

            if (file.getParams() != null)
                dict.put("params", file.getParams());

            if (file.getActionWhenDone() != null) {
                dict.put("actionWhenDone", file.getActionWhenDone());
                if (file.getParamsWhenDone() != null)
                    dict.put("paramsWhenDone", file.getParamsWhenDone());
            }

            if (file.getScriptWhenDone() != null) {
                dict.put("scriptWhenDone", file.getScriptWhenDone());
                if (file.getSubViewWhenDone() != null)
                    dict.put("subViewWhenDone", file.getSubViewWhenDone());
            }

            array.add(dict);
        }

        String downloadListPath = this.getPathForDownloadList();
        NSArray.writeToFile(array, downloadListPath, true);
    }

    private void startDownloadTimer() {
        // Period is 10 * 1000 = 10,000 ms; the Handler is bound to the main looper, so
        // handleDownloadTimer runs on the main thread like the other queue code.
        mDownloadTimer = TimerUtils.createScheduledTimer(10 * (long)1000, true, true, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                if (mDownloadTimer != null)
                    handleDownloadTimer();
            }
        });
    }

    private void stopDownloadTimer() {
        mDownloadTimer.cancel();
        mDownloadTimer = null;
    }

//  MARK: - Methods (properties)

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean isDownloadingFile(StoreFile file) {
        // Compares object identity, which relies on getFileForFilename handing out one StoreFile
        // per catalog, base path and filename.
        return mDownloadingFile == file;
    }

    public StoreFile getDownloadingFile() {
        return mDownloadingFile;
    }

    /**
     * The cancelled file stays in the queue; with mDownloadingFile now null, the next timer tick
     * restarts whatever file is then at the head.
     */
    public void cancelDownloading() {
        mMainStore.cancelDownloadingFile(mDownloadingFile);
        mDownloadingFile = null;
    }

//  MARK: - Methods (download queue)

    public boolean isDownloadQueueEmpty() {
        return mDownloadQueue.size() == 0;
    }

    public boolean containsFileInDownloadQueue(StoreFile file) {
        return mDownloadQueue.contains(file);
    }

    /**
     * A file already in the queue keeps its place and its size fields; a new one goes to the end
     * with its size fields reset.
     */
    public void addFileToDownloadQueue(StoreFile file) {
        if (!mDownloadQueue.contains(file)) {
            // Long.MAX_VALUE serves as the size until storeWillStartDownloadFile reports the real
            // one.
            file.setFileSize(Long.MAX_VALUE);
            file.setReceivedSize(0);
            mDownloadQueue.add(file);
        }

        // Starts the queue head rather than the file just added, and only when nothing is
        // downloading; otherwise the file waits for the chain in didFinishDownloadFile or for the
        // timer.
        if (BKNetwork.isNetworkReachable()) {
            if (mDownloadingFile == null) {
                // On cellular data with cellular use not yet allowed, the user gets a toast and
                // cellular use is then switched on, so the notice is not shown again while the
                // flag stays set.
                if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                    String message = BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다.");
                    showMessage(message);
                    BKNetwork.setAllowCellularNetwork(true);
                }

                downloadFirstFileInDownloadQueue();
            }
        }
    }

    /**
     * Pushes the running file back to the front and cancels it, then puts this file ahead of it;
     * with queue [A, B] and A downloading, a request for C gives [C, A, B] and starts C.
     */
    public void downloadFileImmediately(StoreFile file) {
        if (mDownloadingFile != null) {
            mDownloadQueue.remove(mDownloadingFile);
            mDownloadQueue.add(0, mDownloadingFile);
            this.cancelDownloading();
        }

        file.setFileSize(Long.MAX_VALUE);
        file.setReceivedSize(0);

        // Removing first avoids a duplicate entry when the file was already queued further back.
        if (mDownloadQueue.contains(file))
            removeFileInDownloadQueue(file);

        mDownloadQueue.add(0, file);

        // With no network the file still sits at the head, and the timer starts it once the
        // network is reachable.
        if (BKNetwork.isNetworkReachable()) {
            if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
                String message = BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다.");
                showMessage(message);
                BKNetwork.setAllowCellularNetwork(true);
            }

            downloadFirstFileInDownloadQueue();
        }
    }

    public void removeFileInDownloadQueue(StoreFile file) {
        mDownloadQueue.remove(file);
    }

    public void removeAllFilesInDownloadQueue() {
        mDownloadQueue.clear();
    }

    public void saveDownloadQueue() {
        saveDownloadList();
    }

//  MARK: - Methods (store file)

    public static StoreFileStorage getMainStorage() {
        return getMainStorageForIdentifier(null, null);
    }

    /**
     * Creates the shared map on the first call only, then finds or builds the storage for the key
     * and takes a reference on it with lockRef.
     */
    public static StoreFileStorage getMainStorageForIdentifier(String identifier, String baseSearchPath) {
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            public void run(Object value) {
                sMainStorages = new HashMap<>();
            }
        });

        synchronized (sMainStorages) {
            String key = identifier != null ? identifier : "__MAIN__";
            StoreFileStorage storage = sMainStorages.get(key);
            if (storage == null) {
                // With no search path the base is the library directory plus "Files", and a
                // non-null identifier adds its own subfolder: identifier "x" gives
                // Library/Files/x, null gives Library/Files. With a search path given, the
                // identifier is not appended, giving searchPath/Files.
                String baseDirectory = baseSearchPath != null ? baseSearchPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(baseDirectory, "Files");

                if (identifier != null && baseSearchPath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);

                storage = new StoreFileStorage(basePath, baseSearchPath, identifier);
                sMainStorages.put(key, storage);
            }

            storage.lockRef();
            return storage;
        }
    }

    /**
     * Balances one getMainStorageForIdentifier call; the reference drop runs under the same map
     * lock used for lookup and removal.
     */
    public static void releaseMainStorage(StoreFileStorage storage) {
        synchronized (sMainStorages) {
            storage.unlockRef();
        }
    }

    /**
     * For catalog "c1", base path "/data/a" and filename "f.zip" the key is "c1:/data/a:f.zip"; a
     * miss creates the StoreFile and caches it, so later calls return that same object.
     */
    public StoreFile getFileForFilename(String filename, String basePath, StoreCatalog catalog) {
        String uniqueKey = String.format("%s:%s:%s", catalog.getIdentifier(), basePath, filename);

        StoreFile item = mFileDict.get(uniqueKey);
        if (item == null) {
            item = new StoreFile(filename, basePath, catalog);
            mFileDict.put(uniqueKey, item);
        }

        return item;
    }

//  MARK: - Methods (alert)

    public void alertMessage(String message) {
        // Uses the topmost view controller as the dialog's context; the OK button and, since the
        // dialog is cancelable, a back press both dismiss it.
        UIViewController topmostViewController = UIViewController.getTopmostViewController();
        final AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void showMessage(String message) {
        // Escaped newline sequences in the text are turned into line breaks before the toast is
        // built.
        message = NSString.getStringByUnescapingNewline(message);
        BKToast toast = new BKToast(message);
        toast.show();
    }

//  MARK: - Methods (delegate)

    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {
        this.didFailToDownloadFile(file, error);
    }

    /**
     * MainStore reports completion with the temporary path; file work runs off the main thread,
     * and mDownloadingFile stays set meanwhile, so the timer does not start another download
     * before didFinishDownloadFile runs.
     */
    public void storeDidFinishDownloadFile(MainStore store, final StoreFile file, final String path) {
        BaseKit.performBlockInBackground(new Runnable() {
            public void run() {
                String filePath = file.getPath();
                // Zipped downloads are extracted into the file's path and the temporary archive is
                // deleted; other downloads replace any existing file at that path by a move.
                if (file.isNeedsUnzip()) {
                    ZipArchive.unzipFileAtPath(path, filePath);
                    BKFileManager.removeItemAtPath(path);
                }
                else {
                    if (BKFileManager.fileExistsAtPath(filePath)) {
                        BKFileManager.removeItemAtPath(filePath);
                    }

                    BKFileManager.moveItemAtPath(path, filePath);
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        didFinishDownloadFile(file);
                    }
                });
            }
        });
    }

    /**
     * Replaces the Long.MAX_VALUE placeholder with the size MainStore reports before forwarding to
     * the delegate.
     */
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {
        file.setFileSize(fileSize);
        if (mDelegate != null)
            mDelegate.storeFileStorageWillStartDownloadFile(this, file, fileSize);
    }

    /**
     * Stores the running byte count on the file first, so getReceivedSize is already up to date
     * when the delegate sees the event.
     */
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
        file.setReceivedSize(receivedSize);
        if (mDelegate != null)
            mDelegate.storeFileStorageDidReceivePortionOfFile(this, file, receivedSize);
    }


//   MARK: - Methods (unused)

    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long responseSize) {

    }

    /**
     * This and every later observer method have empty bodies, so catalog, item, product, purchase
     * and other store events pass through this storage with no effect.
     */
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {

    }

    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {

    }

    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {

    }

    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {

    }

    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {

    }

    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {

    }

    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize) {

    }

    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {

    }

    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {

    }

    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {

    }

    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error) {

    }

    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> errorItemList) {

    }

    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    /**
     * Payment, token and invoice results are ignored here as well; only file download events
     * change the queue.
     */
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int error) {
    }

    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {
    }

    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productDict) {
    }

    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productDict, int error) {
    }

    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> errorProductList) {

    }

    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints price, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints price, int error) {
    }

    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints price, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints price, int error) {
    }

    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> errorSeriesList) {

    }

    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {

    }

    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> result) {
    }

    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int error) {
    }

    public void storeWillQueryPointsForIdentifier(MainStore store, String currencyId) {

    }

    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String currencyId) {
    }

    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String currencyId, int error) {
    }

    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> currencyIds) {

    }

    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointList, ArrayList<String> errorCurrencyIds) {
    }

    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> currencyIds, int error) {
    }

    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {
    }

    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {
    }

    public void storeWillQueryMembershipForIdentifier(MainStore store, String productId) {

    }

    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String productId) {
    }

    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String productId, int error) {
    }

    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> productIds) {

    }

    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> errorProductIds) {
    }

    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> productIds, int error) {
    }

    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {
    }

    public void storeDidInquireMemberships(MainStore store,  ArrayList<MembershipInvoice> membershipInvoiceList) {
    }

    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {
    }

    public void storeDidInquireMembershipForIdentifier(MainStore store, String productIdentifier, MembershipInvoice membershipInvoice) {
    }

    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String productIdentifier, int error) {
    }

    public void storeDidInquirePoints(MainStore store,  ArrayList<PointsInvoice> pointsInvoiceList) {
    }

    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {
    }

    public void storeDidInquirePointsForIdentifier(MainStore store, String currencyIdentifier, PointsInvoice pointsInvoice) {
    }

    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String currencyIdentifier, int error) {
    }

    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {
    }

    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
    }

    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> errorAppList) {
    }

    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
    }

    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
    }

    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {
    }

    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
    }

    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {
    }

    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
    }

    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
    }

    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {
    }

    public void storeWillQueryItemListForProductIdentifier(MainStore store, String productIdentifier) {
    }

    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {
    }

    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {
    }

    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {
    }

    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {
    }

    /**
     * Date, event, device token, restore and coupon callbacks also do nothing; they are present
     * only to fill out MainStore.StoreObserver.
     */
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {}

    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {}

    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoiceList) {}

    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {}

    public void storeDidRegisterDeviceToken(MainStore store, String token) {}

    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {}

    public void storeDidUnregisterDeviceToken(MainStore store, String token) {}

    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {}

    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoiceList) {}

    public void storeDidFailToRestorePurchasesWithError(MainStore store, int error) {}

    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoiceList) {}

    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {}
}
