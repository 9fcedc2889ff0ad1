/*
 * Wraps the AdMob store behind a vendor-keyed ad API in which only the "admob" vendor does
 * anything. Each load or show request is recorded under its unit key with the caller's dataDict,
 * then passed to AdMob. When AdMob reports a load, finish or failure for that unit, the recorded
 * dataDict goes to this store's observers and the entry is dropped. A second request for a unit
 * that is still recorded is rejected with a deferred failure event instead of reaching AdMob.
 */
package net.jalsavo.papyrus.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.vendors.admob.AdMobStore;

public class AdsStore implements AdMobStore.AdMobStoreObserver {
    private static AdsStore sMainStore = null;

    /**
     * Builds the shared store on first call, rooted at an "Ads" folder under the library
     * directory; later calls return that same object.
     */
    public static AdsStore getMainStore() {
        if (sMainStore == null) {
            String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Ads");
            sMainStore = new AdsStore(basePath);
        }
        return sMainStore;
    }

    private String mBasePath;
    /**
     * Maps a vendor name to a map from unit key (the unit ID, or "__DEFAULT__" when the request
     * has none) to the dataDict of the request still in flight; only "admob" is seeded.
     */
    private HashMap<String, Object> mAdsData;

    public AdsStore(String basePath) {
        mBasePath = basePath;

        // create base directory if not exists
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mObservers = new ArrayList<AdsStoreObserver>();
        mAdsData = new HashMap<String, Object>() {{
            put("admob", new HashMap<String, Object>());
        }};

        // Registers for AdMob callbacks for the life of the store; release() removes that
        // registration.
        AdMobStore.getMainStore().addObserver(this);
    }

    public String getBasePath() {
        return mBasePath;
    }

    public void loadAdsWithSettings(AppSettings settings) {
        AdMobStore.getMainStore().loadAdsWithSettings(settings);
    }

    public void unloadAdsWithSettings(AppSettings settings) {
        AdMobStore.getMainStore().unloadAdsWithSettings(settings);
    }

    public void release() {
        AdMobStore.getMainStore().removeObserver(this);
    }

    /**
     * Only "admob" yields a view, built from the "unit" entry of dataDict; any other vendor gets
     * null.
     */
    public View getBannerViewForVendor(Context context, String vendor, HashMap<String, Object> dataDict) {
        if (vendor.equals("admob")) {
            String unit = NSDictionary.getStringForKey(dataDict, "unit");
            return AdMobStore.getMainStore().getBannerViewForAdWithUnitID(context, unit);
        }
        return null;
    }

    public void loadAdForVendor(final String vendor, final HashMap<String, Object> dataDict, boolean isRewarded) {
        // For a vendor other than "admob" this is null but never dereferenced, because the rest of
        // the method is skipped.
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get(vendor);
        if (vendor.equals("admob")) {
            String unit = NSDictionary.getStringForKey(dataDict, "unit");
            // A request without "unit" is tracked under "__DEFAULT__" while the null unit itself
            // goes to AdMob; the callbacks map a null unit ID back to the same key.
            String adUnit = unit != null ? unit : "__DEFAULT__";
            if (!adsData.containsKey(adUnit)) {
                if (isRewarded)
                    AdMobStore.getMainStore().loadRewardedAdWithUnitID(unit, false);
                else
                    AdMobStore.getMainStore().loadInterstitialAdWithUnitID(unit, false);
                // The entry stays until a load or show callback for that unit removes it, and load
                // and show share this map, so a request of either kind for a pending unit is
                // rejected.
                adsData.put(adUnit, dataDict);
            } else {
                // if we're already loading this ad,
                // reject this request.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFailToLoadAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
    }

    /**
     * Mirrors loadAdForVendor; reloadsWhenDone is handed to AdMob, and a rejection is reported as
     * a show failure.
     */
    public void showAdForVendor(final String vendor, final HashMap<String, Object> dataDict, boolean isRewarded, boolean reloadsWhenDone) {
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get(vendor);
        if (vendor.equals("admob")) {
            String unit = NSDictionary.getStringForKey(dataDict, "unit");
            String adUnit = unit != null ? unit : "__DEFAULT__";
            if (!adsData.containsKey(adUnit)) {
                AdMobStore adMobStore = AdMobStore.getMainStore();
                if (isRewarded)
                    adMobStore.showRewardedAdWithUnitID(unit, reloadsWhenDone);
                else
                    adMobStore.showInterstitialWithUnitID(unit, reloadsWhenDone);
                adsData.put(adUnit, dataDict);
            } else {
                // if we're already showing this ad,
                // reject this request.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
    }

    // AdMobStore.AdMobStoreObserver

    @Override
    public void adMobStoreDidFailToLoadAdForUnitIDWithError(AdMobStore store, String unitID, int errorCode) {
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get("admob");
        String adUnit = unitID != null ? unitID : "__DEFAULT__";
        // Null when no request for this unit is recorded; observers then receive a null dataDict.
        HashMap<String, Object> dataDict = (HashMap<String, Object>)adsData.get(adUnit);
        didFailToLoadAdForVendor("admob", dataDict);
        // Removed only after observers run, so a request for the same unit made from inside an
        // observer callback still finds it pending and is rejected.
        adsData.remove(adUnit);
    }

    @Override
    public void adMobStoreDidFailToShowAdForUnitIDWithError(AdMobStore store, String unitID, int errorCode) {
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get("admob");
        String adUnit = unitID != null ? unitID : "__DEFAULT__";
        HashMap<String, Object> dataDict = (HashMap<String, Object>)adsData.get(adUnit);
        didFailToShowAdForVendor("admob", dataDict);
        adsData.remove(adUnit);
    }

    @Override
    public void adMobStoreDidFinishShowingAdForUnitID(AdMobStore store, String unitID, boolean playable, boolean rewarded) {
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get("admob");
        String adUnit = unitID != null ? unitID : "__DEFAULT__";
        HashMap<String, Object> dataDict = (HashMap<String, Object>)adsData.get(adUnit);
        didFinishShowingAdForVendor("admob", dataDict, playable, rewarded);
        adsData.remove(adUnit);
    }

    @Override
    public void adMobStoreDidLoadAdForUnitID(AdMobStore store, String unitID) {
        HashMap<String, Object> adsData = (HashMap<String, Object>)mAdsData.get("admob");
        String adUnit = unitID != null ? unitID : "__DEFAULT__";
        HashMap<String, Object> dataDict = (HashMap<String, Object>)adsData.get(adUnit);
        didLoadAdForVendor("admob", dataDict);
        adsData.remove(adUnit);
    }

    /**
     * Start of showing leaves the entry in place; the finish or fail-to-show callback clears it.
     */
    @Override
    public void adMobStoreDidStartShowingAdForUnitID(AdMobStore store, String unitID) {
    }

    // Events

    public interface AdsStoreObserver {
        void adsStoreDidFailToLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
        void adsStoreDidFailToShowAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
        void adsStoreDidFinishShowingAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict, boolean playable, boolean rewarded);
        void adsStoreDidLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
    }

    private ArrayList<AdsStoreObserver> mObservers;

    public void addObserver(AdsStoreObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer))
                mObservers.add(observer);
        }
    }

    public void removeObserver(AdsStoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void didFailToLoadAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        synchronized (mObservers) {
            // Observers run on a snapshot, so one may add or remove observers during dispatch; the
            // lock is still held, but Java locks are reentrant, so that same-thread change does
            // not block.
            ArrayList<AdsStoreObserver> observers = new ArrayList<AdsStoreObserver>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFailToLoadAdForVendor(this, vendor, dataDict);
            }
        }
    }

    public void didFailToShowAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<AdsStoreObserver>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFailToShowAdForVendor(this, vendor, dataDict);
            }
        }
    }

    public void didFinishShowingAdForVendor(String vendor, HashMap<String, Object> dataDict, boolean playable, boolean rewarded) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<AdsStoreObserver>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFinishShowingAdForVendor(this, vendor, dataDict, playable, rewarded);
            }
        }
    }

    public void didLoadAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<AdsStoreObserver>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidLoadAdForVendor(this, vendor, dataDict);
            }
        }
    }
}
