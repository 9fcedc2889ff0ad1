/*
 * Serves resources for one store catalog by handing most requests to the resource loader of the
 * catalog it wraps, and turns image, cover and app-icon downloads into blocking calls over an
 * asynchronous StoreAgent. Before forwarding, path-like and image lookups drop a leading "~/" from
 * the name. Localized strings are looked up first in a store catalog, either this one or one named
 * after '@' in the key. The constructor obtains a main store and app settings for the catalog's
 * app ID and storage path, and creates an agent whose delegate is this object; release() gives all
 * three back. Each download method records a pending DownloadResult in a map for its kind under
 * one lock, asks the agent, and waits on a shared condition until the matching delegate callback
 * marks that result finished and signals.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

//
// 스토어 리소스 로더는 카탈로그의 리소스 로더로 요청을 전달하고,
// 이미지와 아이콘, 커버는 스토어 에이전트를 통해 다운로드한다.
//

public class StoreResourceLoader extends PapyrusResourceLoader implements StoreAgent.Delegate{
    /**
     * The store catalog this loader serves; its app ID, storage path and default store configure
     * the collaborators below, and its identifier is the loader's unique key.
     */
    private StoreCatalog mCatalog;
    /**
     * Loader of the catalog wrapped by mCatalog; every forwarded call ends here.
     */
    private PapyrusResourceLoader mResourceLoader;
    /**
     * Main store obtained for the catalog's app ID and storage path; it resolves the catalogs
     * named after '@' in localization keys and is handed back in release().
     */
    private MainStore mMainStore;
    /**
     * Settings obtained the same way; given to the agent through getSettingsForStoreAgent and
     * handed back in release().
     */
    private AppSettings mAppSettings;
    /**
     * Performs the downloads and reports each outcome through the delegate callbacks of this
     * class.
     */
    private StoreAgent mAgent;
    /**
     * Pending image downloads keyed by the name with "~/" removed. An entry lives from the first
     * request until its completion or failure callback, so concurrent requests for one name share
     * a single download.
     */
    private HashMap<String, DownloadResult> mResultForImages;
    /**
     * Pending app-icon downloads keyed by app identifier, with the same lifetime as image entries.
     */
    private HashMap<String, DownloadResult> mResultForIcons;
    /**
     * Pending cover downloads keyed by identifier, with the same lifetime as image entries.
     */
    private HashMap<String, DownloadResult> mResultForCovers;
    /**
     * Guards the three maps and the fields of every DownloadResult; requesters and callbacks both
     * take it.
     */
    private ReentrantLock mDownloadLock;
    /**
     * One condition for all three kinds and all names, so each callback wakes every waiter and
     * each waiter rechecks its own result.
     */
    private Condition mDownloadCondition;

    public StoreResourceLoader(StoreCatalog catalog) {
        mCatalog = catalog;
        mResourceLoader = mCatalog.getCatalog().getResourceLoader();
        // Obtained here and handed back through MainStore.releaseMainStore in release(), so the
        // constructor and release() go in pairs.
        mMainStore = MainStore.getMainStoreForIdentifier(mCatalog.getAppID(), catalog.getStoragePath());
        mAppSettings = AppSettings.getMainSettingsForIdentifier(mCatalog.getAppID(), catalog.getStoragePath());

        // The agent is created after mAppSettings is set, so getSettingsForStoreAgent already has
        // a value to return.
        mAgent = new StoreAgent(mCatalog.getDefaultStore(), mCatalog.getAppID());
        // Without this delegate link the completion callbacks never reach the maps and the
        // download methods would wait forever.
        mAgent.setDelegate(this);

        mResultForImages = new HashMap<>();
        mResultForIcons = new HashMap<>();
        mResultForCovers = new HashMap<>();
        mDownloadLock = new ReentrantLock();
        // Bound to mDownloadLock, so await() gives up that lock while waiting and callbacks can
        // take it.
        mDownloadCondition = mDownloadLock.newCondition();
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public void discardCaches() {
        mResourceLoader.discardCaches();
    }

    @Override
    public byte[] getDataWithContentsOfFile(String fileName) {
        return mResourceLoader.getDataWithContentsOfFile(fileName);
    }

    @Override
    public String getStringWithContentsOfFile(String fileName) {
        return mResourceLoader.getStringWithContentsOfFile(fileName);
    }

    @Override
    public String getLocalizedStringForKey(String key, String table) {
        //
        // 키에 @가 있으면 @ 뒤의 식별자를 가진 카탈로그에서, 없으면 이 카탈로그에서 찾고,
        // 찾지 못하면 카탈로그의 리소스 로더로 전달한다.
        //
        ArrayList<String> components = NSString.getComponentsSeparatedByString(key, "@");
        String value;
        // Example: "title@shop" splits into "title" and "shop", so "title" is looked up in catalog
        // "shop". A key without '@' gives one component and takes the else branch. Only the first
        // two components are used.
        if (components.size() > 1) {
            String text = components.get(0);
            String catalogIdentifier = components.get(1);
            // The catalog named after '@' is resolved through the main store, not through
            // mCatalog.
            StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
            value = catalog.getLocalizedStringForKey(text, table);
            if (value != null) {
                return value;
            }
        } else {
            value = mCatalog.getLocalizedStringForKey(key, table);
            if (value != null) {
                return value;
            }
        }
        // Reached when the store catalog returns null; the key forwarded is the original one, with
        // any '@' part still in it.
        return mResourceLoader.getLocalizedStringForKey(key, table);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // The registry is the wrapped loader's own, so images registered through either loader are
        // seen by both.
        return mResourceLoader.getImageRegistry();
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean landscape, boolean hiRes) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            // Example: "~/icon.png" becomes "icon.png", and a name without the prefix passes
            // unchanged. Only one leading prefix is removed, so "~/~/a" becomes "~/a".
            name = name.substring(2);
        }
        return mResourceLoader.getSizeForImageNamed(name, landscape, hiRes);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean hiRes) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.selectImageNamed(name, landscape, hiRes);
    }

    @Override
    public String getDataPathWithName(String name) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getDataPathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String bundleName) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        // Only the name is stripped; bundleName is passed on as given.
        return mResourceLoader.getDataPathWithName(name, bundleName);
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourceURLWithName(name);
    }

    @Override
    public Uri getResourceURLWithName(String name, String bundleName) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        // Both overloads strip the same way, so "~/x" and "x" resolve to the same URL.
        return mResourceLoader.getResourceURLWithName(name, bundleName);
    }

    @Override
    public String getResourcePathWithName(String name) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String bundleName) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.getResourcePathWithName(name, bundleName);
    }

    @Override
    public UIImage loadImageNamed(String name, boolean landscape, boolean hiRes) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        return mResourceLoader.loadImageNamed(name, landscape, hiRes);
    }

    @Override
    public void writeImageForName(String name, UIImage image) {
        // ~/ 접두어를 떼고 카탈로그의 리소스 로더로 전달한다.
        if (name.startsWith("~/")) {
            name = name.substring(2);
        }
        // The image is stored under the stripped name, which is the same name that loadImageNamed
        // forwards for "~/" names.
        mResourceLoader.writeImageForName(name, image);
    }

    public void release() {
        //
        // new StoreResourceLoader() 호출시 취득한 메인 스토어, 설정 해제
        //
        MainStore.releaseMainStore(mMainStore);
        // Together with releaseMainStore this returns what the constructor obtained; the agent
        // released next is the one that carried out this loader's downloads.
        AppSettings.releaseMainSettings(mAppSettings);
        // The agent made in the constructor holds the settings too.
        mAgent.release();
    }

    @Override
    public String getUniqueKey() {
        // The store catalog's identifier, not anything from the wrapped loader, tells loaders
        // apart.
        return mCatalog.getIdentifier();
    }

    /**
     * Shared between the thread waiting on a download and the callback that ends it. finish turns
     * true once; error is 0 on success or the agent's error code on failure. Both fields are
     * written under mDownloadLock.
     */
    public static class DownloadResult {
        boolean finish;
        int error;

        /**
         * Private, so results are only created by the download methods of the enclosing class.
         */
        private DownloadResult() {}
    }

    /**
     * Blocks the calling thread until the agent reports on this image, then returns true only when
     * the reported error is 0. A second call for a name that is still pending reuses the entry and
     * sends no new request. Once the callback has removed the entry, a later call starts a fresh
     * download.
     */
    @Override
    public boolean downloadImageNamed(String name, boolean landscape, boolean hiRes) {
        if (name.startsWith("~/")) {
            // The stripped name is the map key and the name sent to the agent, so "~/a.png" and
            // "a.png" share one pending entry.
            name = name.substring(2);
        }

        //
        // 이미지 다운로드가 완료될 때까지 기다린다.
        //
        mDownloadLock.lock();
        // Lookup and insert happen under the lock, so two threads asking for the same name cannot
        // both miss and both start a download.
        DownloadResult result = mResultForImages.get(name);
        if (result == null) {
            result = new DownloadResult();
            // The entry is stored before the request. A callback that arrives on this same thread
            // during the request (the lock is reentrant) still finds it and marks it finished, and
            // the loop below then does not wait at all.
            mResultForImages.put(name, result);

            //
            // 이미지 다운로드 요청
            //
            mAgent.downloadImageForName(name, landscape, hiRes, mCatalog);
        }
        // A loop rather than a single await: the condition is signalled for every finished
        // download of any kind, so a waiter may wake while its own result is still unfinished. An
        // interrupt is caught and the loop waits again.
        while (!result.finish) {
            try {
                mDownloadCondition.await();
            } catch (InterruptedException ex) { }
        }
        mDownloadLock.unlock();

        // Example: a failure callback with any nonzero error sets result.error to that value, so
        // this method returns false.
        if (result.error == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        //
        // 커버 이미지 다운로드가 완료될 때까지 기다린다.
        //
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            // Stored before the request so that a callback arriving during the request still finds
            // it.
            mResultForCovers.put(identifier, result);

            //
            // 커버 이미지 다운로드 요청
            //
            mAgent.downloadCoverImageForIdentifier(identifier, mCatalog);
        }
        // Loops until this cover's own result is finished, since every signal on the shared
        // condition wakes this waiter.
        while (!result.finish) {
            try {
                mDownloadCondition.await();
            } catch (InterruptedException ex) { }
        }
        mDownloadLock.unlock();

        if (result.error == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        //
        // 앱 이미지 다운로드가 완료될 때까지 기다린다.
        //
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result == null) {
            result = new DownloadResult();
            // Stored before the request so that a callback arriving during the request still finds
            // it.
            mResultForIcons.put(identifier, result);

            //
            // 앱 이미지 다운로드 요청
            //
            mAgent.downloadAppIconForIdentifier(identifier, mCatalog);
        }
        while (!result.finish) {
            try {
                mDownloadCondition.await();
            } catch (InterruptedException ex) { }
        }
        mDownloadLock.unlock();

        // True only when the icon callback reported error 0.
        if (result.error == 0) {
            return true;
        }
        return false;
    }

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        //
        // 세션은 제공하지 않는다.
        //
        return null;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        //
        // 스토어 에이전트가 사용할 설정을 반환한다.
        //
        return mAppSettings;
    }

    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String name) {
        mDownloadLock.lock();
        DownloadResult result = mResultForImages.get(name);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        // Removing the entry is harmless to waiters, since each one keeps its own reference to the
        // result. It also means the next request for this name starts a new download rather than
        // returning at once.
        mResultForImages.remove(name);
        // signalAll and not signal: waiters for other names and kinds share this condition, and a
        // single signal could wake only a waiter whose result is still unfinished.
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForImages.get(name);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForImages.remove(name);
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForIcons.remove(identifier);
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForIcons.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForIcons.remove(identifier);
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = 0;
        }
        mResultForCovers.remove(identifier);
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int error) {
        mDownloadLock.lock();
        DownloadResult result = mResultForCovers.get(identifier);
        if (result != null) {
            result.finish = true;
            result.error = error;
        }
        mResultForCovers.remove(identifier);
        mDownloadCondition.signalAll();
        mDownloadLock.unlock();
    }

    /**
     * The remaining callbacks belong to the StoreAgent.Delegate contract and do nothing here; the
     * only agent requests this class makes are image, cover and icon downloads.
     */
    @Override public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long bytes) { }
    @Override public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long bytes) { }
    @Override public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int error) { }
    @Override public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) { }

    @Override public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long bytes) { }
    @Override public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long bytes) { }
    @Override public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog, int error) { }
    @Override public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) { }

    @Override public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile file, long bytes) { }
    @Override public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile file, long bytes) { }
    @Override public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile file, int error) { }
    @Override public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile file, String path) { }

    @Override public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) { }
    @Override public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int error) { }
    @Override public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int error) { }
    @Override public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> params, Uri url, HashMap<String, Object> responseDict) { }
    @Override public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> params, Uri url, int error) { }
    @Override public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) { }
    @Override public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int error) { }
    @Override public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String token) { }
    @Override public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String token, int error) { }
    @Override public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String token) { }
    @Override public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String token, int error) { }
    @Override public void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date date) { }
    @Override public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int error) { }
    @Override public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String name) { }
    @Override public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) { }
    @Override public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String name) { }
    @Override public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) { }
    @Override public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String name) { }
    @Override public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) { }
    @Override public void storeAgentDidUpdatePanesOfName(StoreAgent agent, StoreCatalog catalog, String name) { }
    @Override public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, StoreCatalog catalog, String name, int error) { }
    @Override public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier) { }
    @Override public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int error) { }
    @Override public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier) { }
    @Override public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent events, String identifier) { }
    @Override public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier) { }
    @Override public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) { }
    @Override public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> series, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier) { }
    @Override public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> list, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> list, String identifier) { }
    @Override public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier) { }
    @Override public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> list, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier) { }
    @Override public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> list, ArrayList<String> identifiers) { }
    @Override public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int error) { }
    @Override public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) { }
    @Override public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidInquireAdult(StoreAgent agent, boolean isAdult) { }
    @Override public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int error) { }
    @Override public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice) { }
    @Override public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice invoice) { }
    @Override public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int error) { }
    @Override public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) { }
    @Override public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int error) { }
    @Override public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> invoices) { }
    @Override public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int error) { }
    @Override public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice invoice) { }
    @Override public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int error) { }
    @Override public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) { }
    @Override public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> products, int error) { }
    @Override public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int error) { }
    @Override public void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) { }
    @Override public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int error) { }
    @Override public void storeAgentDidRestorePurchases(StoreAgent agent, ArrayList<ProductInvoice> invoices) { }
    @Override public void storeAgentDidFailToRestorePurchasesWithError(StoreAgent agent, int error) { }
}
