/*
 * Loads and shows AdMob interstitial, rewarded and banner ads, and reports each outcome to
 * registered observers. Unit IDs come from app settings as groups per ad type; a request uses the
 * first ID of the newest group, or, with a chance set by the fill rate, the first ID of the oldest
 * group. Interstitial and rewarded entries live in maps keyed by the caller's unit ID, or
 * "__DEFAULT__" when it is null; an entry exists from load start until failure or show, so the
 * next call for that key starts a new load. SDK callbacks find the key by searching those maps,
 * then call the did... methods that notify observers.
 */
package net.jalsavo.papyrus.vendors.admob;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.app.AppSettings;

public class AdMobStore {

	private String mBasePath;
	private AppSettings mAppSettings;
	private ArrayList<AdMobStoreObserver> mObservers;
	/**
	 * Maps each of the three ad-type names to a stack of unit-ID groups: index 0 is the group
	 * loaded most recently, the last element is the group loaded first.
	 */
	private HashMap<String, ArrayList<Object>> mUnitIDs;
	/**
	 * An entry here means a load has started for that key; its ad field turns non-null once the
	 * load succeeds.
	 */
	private HashMap<String, AdMobStoreInterstitial> mInterstitials;
	private HashMap<String, AdMobStoreRewardedAd> mRewardedAds;
	private Random mRandom;

	/* Main Store */

	private static AdMobStore sMainStore = null;

	/**
	 * Creates the shared store lazily, rooted at an "AdMob" directory under the library directory.
	 */
	public static AdMobStore getMainStore() {
		if (sMainStore == null) {
			String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "AdMob");
			sMainStore = new AdMobStore(basePath);
		}
		return sMainStore;
	}

	/* Observers */

	public interface AdMobStoreObserver {
		void adMobStoreDidLoadAdForUnitID(AdMobStore store, String unitID);
		void adMobStoreDidFailToLoadAdForUnitIDWithError(AdMobStore store, String unitID, int error);
		void adMobStoreDidStartShowingAdForUnitID(AdMobStore store, String unitID);
		void adMobStoreDidFinishShowingAdForUnitID(AdMobStore store, String unitID, boolean playable, boolean rewarded);
		void adMobStoreDidFailToShowAdForUnitIDWithError(AdMobStore store, String unitID, int error);
	}

	/**
	 * Adding an observer that is already registered does nothing. The list is guarded by its own
	 * lock, which the did... dispatch methods also take.
	 */
	public void addObserver(AdMobStoreObserver observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	public void removeObserver(AdMobStoreObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	/* Ads */

	public class AdMobStoreAd {
		/**
		 * When set, a silent load for the same key starts once the ad has been shown or closed.
		 */
		public boolean reloadsWhenDone;
		/**
		 * True for entries made by a load call. It chooses whether a load failure is reported as a
		 * load failure or as a show failure, and whether a successful load is reported at all.
		 */
		public boolean loadsOnly;
		/**
		 * Suppresses load success and load failure notifications for this entry, as used by the
		 * silent reloads.
		 */
		public boolean ignoreNotify;

		public AdMobStoreAd(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
			super();
			this.reloadsWhenDone = reloadsWhenDone;
			this.loadsOnly = loadsOnly;
			this.ignoreNotify = ignoreNotify;
		}
	}

	public class AdMobStoreInterstitial extends AdMobStoreAd {

		public InterstitialAd ad = null;
		public AdListener adListener = new AdListener() {

		};

		public AdMobStoreInterstitial(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
			super(reloadsWhenDone, loadsOnly, ignoreNotify);
		}
	};

	public class AdMobStoreRewardedAd extends AdMobStoreAd {
		/**
		 * Cleared when the ad opens and set when the user earns the reward; onRewardedAdClosed
		 * passes it on as the rewarded flag.
		 */
		public boolean rewardEarned;
		public RewardedAd ad;
		/**
		 * The ad is stored in the entry before onRewardedAdLoaded runs, because that method finds
		 * the key by matching the ad object.
		 */
		public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(RewardedAd loadedAd) {
				ad = loadedAd;
				onRewardedAdLoaded(loadedAd);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// The entry still holds no ad, so the handler finds it by the entry itself.
				onRewardedAdFailedToLoadForKey(getAdsKeyForRewardedAdEntry(AdMobStoreRewardedAd.this), loadAdError.getCode());
			}
		};

		public AdMobStoreRewardedAd(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
			super(reloadsWhenDone, loadsOnly, ignoreNotify);
		}
	};

	/* Init & Preparation */

	public AdMobStore(String basePath) {
		super();

		mBasePath = basePath;
		// Creates the base directory if it does not exist yet.
		if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
			BKFileManager.createDirectoryAtPath(mBasePath, true);
		}

		mAppSettings = AppSettings.getMainSettings();
		mObservers = new ArrayList<AdMobStoreObserver>();
		// All three groups are created up front, so get() for these type names in the load, unload
		// and lookup methods never returns null.
		mUnitIDs = new HashMap<String, ArrayList<Object>>() {
			{
				put("Interstitial", new ArrayList<Object>());
				put("Rewarded", new ArrayList<Object>());
				put("Banner", new ArrayList<Object>());
			}
		};
		mInterstitials = new HashMap<String, AdMobStoreInterstitial>();
		mRewardedAds = new HashMap<String, AdMobStoreRewardedAd>();

		// The generator drives the fill-rate choice in getActualUnitIDForType.
		mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());

		// Runs last because it ends by loading unit IDs into mUnitIDs, which must already exist.
		configureAds();
	}

	public void release() {
		AppSettings.releaseMainSettings(mAppSettings);
	}

	/* AdMob */

	private void configureAds() {
		ArrayList<String> testDeviceIds = new ArrayList<String>();
		// Test device IDs are set only in debuggable or sandbox builds; otherwise an empty list is
		// passed to the request configuration.
		if (BaseKit.isDebuggable() || BaseKit.usesSandbox()) {
			ArrayList<String> defaultTestDeviceIds = new ArrayList<String>() {
				{
					add("B3EEABB8EE11C2BE770B684D95219ECB");
				}
			};
			testDeviceIds.clear();
			testDeviceIds.addAll(defaultTestDeviceIds);
		}

		Application application = BaseKit.getApplication();
		// SDK initialization runs only on the first call; it throws when the application is
		// null.
		MobileAds.initialize(application);

		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

		loadAdsWithSettings(mAppSettings);
	}

	/* Configuration */

	public void loadAdsWithSettings(AppSettings appSettings) {
		// For each type the Android-specific path is preferred and the generic path is the
		// fallback. A non-empty group is pushed at index 0 and becomes current. Example: the main
		// settings give [A], later settings give [B, C]; the stack is [[B, C], [A]], so B is
		// current and A is the default.
		for (String adTypeString : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Rewarded", "Banner"})) {
			ArrayList<?> unitIDs = appSettings.getArrayAtPath(String.format("AdMob/Android/UnitIDs/%s", adTypeString));
			if (unitIDs == null) {
				unitIDs = appSettings.getArrayAtPath(String.format("AdMob/UnitIDs/%s", adTypeString));
			}
			if (unitIDs != null && unitIDs.size() > 0) {
				ArrayList<Object> systemUnitIDs = mUnitIDs.get(adTypeString);
				systemUnitIDs.add(0, unitIDs);
			}
		}
	}

	/**
	 * Undoes loadAdsWithSettings by reading the same paths, but removes the top group only when
	 * its first ID equals the first ID of this settings' group. Settings must be unloaded in
	 * reverse load order, or nothing is removed. Groups are never empty, since only non-empty ones
	 * are pushed, so get(0) is valid.
	 */
	public void unloadAdsWithSettings(AppSettings appSettings) {
		for (String adTypeString : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Rewarded", "Banner"})) {
			ArrayList<?> unitIDs = appSettings.getArrayAtPath(String.format("AdMob/Android/UnitIDs/%s", adTypeString));
			if (unitIDs == null) {
				unitIDs = appSettings.getArrayAtPath(String.format("AdMob/UnitIDs/%s", adTypeString));
			}
			if (unitIDs != null && unitIDs.size() > 0) {
				ArrayList<Object> systemUnitIDs = mUnitIDs.get(adTypeString);
				ArrayList<?> firstUnitIDGroup = (ArrayList<?>) NSArray.getFirstObject(systemUnitIDs);
				if (firstUnitIDGroup != null && firstUnitIDGroup.get(0).equals(unitIDs.get(0))) {
					systemUnitIDs.remove(0);
				}
			}
		}
	}

	/* Interstitial */

	private InterstitialAdLoadCallback createInterstitialAdLoadCallback(final AdMobStoreInterstitial interstitial) {
		// The callback holds the entry, not the key, and looks the key up when it fires; if the
		// entry was already removed, the key is null and nothing is reported.
		return new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// The entry is removed from mInterstitials, so a later call for this key starts a
				// new load.
				interstitial.ad = null;
				String key = getAdsKeyForInterstitial(interstitial);
				if (key != null) {
					// "__DEFAULT__" is mapped back to null so observers see the same unit ID the
					// caller passed.
					String unitID = !key.equals("__DEFAULT__") ? key : null;
					mInterstitials.remove(key);
					if (interstitial.loadsOnly) {
						if (!interstitial.ignoreNotify) {
							didFailToLoadAdForUnitIDWithError(unitID, loadAdError.getCode());
						}
					} else {
						didFailToShowAdForUnitIDWithError(unitID, loadAdError.getCode());
					}
				}
			}

			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitial.ad = ad;
				String key = getAdsKeyForInterstitial(interstitial);
				// Entries made by showInterstitialWithUnitID get no load notification, and their
				// ad is not shown on arrival; it is shown on the next show call for that key.
				if (key != null && interstitial.loadsOnly && !interstitial.ignoreNotify) {
					didLoadAdForUnitID(!key.equals("__DEFAULT__") ? key : null);
				}
			}
		};
	}

	/**
	 * Linear search by identity, since the callback has the entry but not its key.
	 */
	private String getAdsKeyForInterstitial(AdMobStoreInterstitial interstitial) {
		for (String key : mInterstitials.keySet()) {
			if (mInterstitials.get(key) == interstitial) {
				return key;
			}
		}
		return null;
	}

	private AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	public boolean isReadyForInterstitialAdWithUnitID(String unitID) {
		if (unitID == null) {
			unitID = "__DEFAULT__";
		}
		return mInterstitials.containsKey(unitID) && mInterstitials.get(unitID).ad != null;
	}

	/**
	 * Three cases: no entry starts a load; a loaded ad is reported as loaded; a pending load is
	 * reported as a failure with code -1 while that load keeps running. Both reports go through
	 * performBlockAfterDelay, so observers hear of them after this method returns.
	 */
	public void loadInterstitialAdWithUnitID(final String unitID, final boolean ignoreNotify) {
		String actualUnitID = getActualUnitIDForType("Interstitial", unitID);
		String key = (unitID != null) ? unitID : "__DEFAULT__";
		if (!mInterstitials.containsKey(key)) {
			final AdMobStoreInterstitial interstitial = new AdMobStoreInterstitial(false, true, ignoreNotify);
			InterstitialAdLoadCallback adLoadCallback = createInterstitialAdLoadCallback(interstitial);
			AdRequest adRequest = createAdRequest();
			mInterstitials.put(key, interstitial);
			InterstitialAd.load(BaseKit.getApplication(), actualUnitID, adRequest, adLoadCallback);
		} else if (mInterstitials.get(key).ad != null) {
			if (!ignoreNotify) {
				BaseKit.performBlockAfterDelay(10L, new Runnable() {
					@Override
					public void run() {
						didLoadAdForUnitID(unitID);
					}
				});
			}
		} else {
			if (!ignoreNotify) {
				BaseKit.performBlockAfterDelay(10L, new Runnable() {
					@Override
					public void run() {
						didFailToLoadAdForUnitIDWithError(unitID, -1);
					}
				});
			}
		}
	}

	/**
	 * No entry starts a load marked as a show request. A loaded ad is shown and its entry removed,
	 * so the key is free again; with reloadsWhenDone a silent load starts at once under the same
	 * key. A pending load is reported as a show failure with code -1.
	 */
	public void showInterstitialWithUnitID(final String unitID, boolean reloadsWhenDone) {
		String actualUnitID = getActualUnitIDForType("Interstitial", unitID);
		String key = (unitID != null) ? unitID : "__DEFAULT__";
		if (!mInterstitials.containsKey(key)) {
			final AdMobStoreInterstitial interstitial = new AdMobStoreInterstitial(reloadsWhenDone, false, false);
			InterstitialAdLoadCallback adLoadCallback = createInterstitialAdLoadCallback(interstitial);
			AdRequest adRequest = createAdRequest();
			mInterstitials.put(key, interstitial);
			InterstitialAd.load(BaseKit.getApplication(), actualUnitID, adRequest, adLoadCallback);
		} else {
			AdMobStoreInterstitial interstitial = mInterstitials.get(key);
			InterstitialAd ad = interstitial.ad;
			if (ad != null) {
				ad.show(BaseKit.getMainActivity());
				interstitial.reloadsWhenDone = reloadsWhenDone;
				interstitial.loadsOnly = false;
				mInterstitials.remove(key);
				if (reloadsWhenDone) {
					loadInterstitialAdWithUnitID(unitID, true);
				}
			} else {
				BaseKit.performBlockAfterDelay(10L, new Runnable() {
					@Override
					public void run() {
						didFailToShowAdForUnitIDWithError(unitID, -1);
					}
				});
			}
		}
	}

	/* Rewarded */

	public String getAdsKeyForRewardedAd(RewardedAd ad) {
		Iterator<String> iter = mRewardedAds.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			if (rewardedAd.ad == ad) {
				return key;
			}
		}
		return null;
	}

	/* Rewarded & Rewarded Interstitial Ad */

	public boolean isReadyForRewardedAdWithUnitID(String unitID) {
		if (unitID == null) {
			unitID = "__DEFAULT__";
		}
		mRewardedAds.containsKey(unitID);
		return false;
	}

	/**
	 * Starts a load only when the key has no entry; with a pending or loaded entry it does nothing
	 * and notifies no one.
	 */
	public void loadRewardedAdWithUnitID(final String unitID, final boolean ignoreNotify) {
		String actualUnitID = getActualUnitIDForType("Rewarded", unitID);
		String key = (unitID != null) ? unitID : "__DEFAULT__";
		if (!mRewardedAds.containsKey(key)) {
			final AdMobStoreRewardedAd rewardedAd = new AdMobStoreRewardedAd(false, true, ignoreNotify);
			mRewardedAds.put(key, rewardedAd);
			RewardedAd.load(BaseKit.getApplication(), actualUnitID, createAdRequest(), rewardedAd.adLoadCallback);
		}
	}

	public void showRewardedAdWithUnitID(final String unitID, boolean reloadsWhenDone) {
		String actualUnitID = getActualUnitIDForType("Rewarded", unitID);
		String key = (unitID != null) ? unitID : "__DEFAULT__";
		// With no entry, starts a load marked as a show request; its arrival is not reported to
		// observers.
		if (!mRewardedAds.containsKey(key)) {
			final AdMobStoreRewardedAd rewardedAd = new AdMobStoreRewardedAd(reloadsWhenDone, false, false);
			mRewardedAds.put(key, rewardedAd);
			RewardedAd.load(BaseKit.getApplication(), actualUnitID, createAdRequest(), rewardedAd.adLoadCallback);
		} else {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
		}
	}

	/**
	 * Reports success only for entries made by a load call that were not silenced.
	 */
	public void onRewardedAdLoaded(RewardedAd ad) {
		String key = getAdsKeyForRewardedAd(ad);
		if (key != null) {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			String unitID = !key.equals("__DEFAULT__") ? key : null;
			if (rewardedAd.loadsOnly) {
				if (!rewardedAd.ignoreNotify) {
					didLoadAdForUnitID(unitID);
				}
			}
		}
	}

	private String getAdsKeyForRewardedAdEntry(AdMobStoreRewardedAd entry) {
		for (String key : mRewardedAds.keySet()) {
			if (mRewardedAds.get(key) == entry) {
				return key;
			}
		}
		return null;
	}

	public void onRewardedAdFailedToLoad(RewardedAd ad, int errorCode) {
		onRewardedAdFailedToLoadForKey(getAdsKeyForRewardedAd(ad), errorCode);
	}

	/**
	 * The entry is removed before observers are notified, so an observer that loads again for this
	 * unit ID starts a fresh request.
	 */
	private void onRewardedAdFailedToLoadForKey(String key, int errorCode) {
		if (key != null) {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			String unitID = !key.equals("__DEFAULT__") ? key : null;
			mRewardedAds.remove(key);
			if (rewardedAd.loadsOnly) {
				if (!rewardedAd.ignoreNotify) {
					didFailToLoadAdForUnitIDWithError(unitID, errorCode);
				}
			} else {
				didFailToShowAdForUnitIDWithError(unitID, errorCode);
			}
		}
	}

	public void onRewardedAdFailedToShow(RewardedAd ad, int errorCode) {
		String key = getAdsKeyForRewardedAd(ad);
		if (key != null) {
			String unitID = !key.equals("__DEFAULT__") ? key : null;
			mRewardedAds.remove(key);
			didFailToShowAdForUnitIDWithError(unitID, errorCode);
		}
	}

	/**
	 * Resets the reward flag so a reward from an earlier showing cannot carry over.
	 */
	public void onRewardedAdOpened(RewardedAd ad) {
		String key = getAdsKeyForRewardedAd(ad);
		if (key != null) {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			String unitID = !key.equals("__DEFAULT__") ? key : null;
			rewardedAd.rewardEarned = false;
			didStartShowingAdForUnitID(unitID);
		}
	}

	public void onUserEarnedReward(RewardedAd ad, final RewardItem rewardItem) {
		String key = getAdsKeyForRewardedAd(ad);
		if (key != null) {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			rewardedAd.rewardEarned = true;
		}
	}

	/**
	 * Removes the entry, reports the finish with playable true and the earned flag, then starts a
	 * silent reload if requested; a null unit ID maps back to the "__DEFAULT__" key in
	 * loadRewardedAdWithUnitID.
	 */
	public void onRewardedAdClosed(RewardedAd ad) {
		String key = getAdsKeyForRewardedAd(ad);
		if (key != null) {
			AdMobStoreRewardedAd rewardedAd = mRewardedAds.get(key);
			String unitID = !key.equals("__DEFAULT__") ? key : null;
			mRewardedAds.remove(key);
			didFinishShowingAdForUnitID(unitID, true, rewardedAd.rewardEarned);
			if (rewardedAd.reloadsWhenDone) {
				loadRewardedAdWithUnitID(unitID, true);
			}
		}
	}

	/* Banner */

	public View getBannerViewForAdWithUnitID(final Context context, String unitID) {
		String actualUnitID = getActualUnitIDForType("Banner", unitID);
		BaseAdView adView = new AdView(context);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(actualUnitID);
		AdRequest adRequest = createAdRequest();
		adView.loadAd(adRequest);

		return adView;
	}

	/* UnitID */

	private String getActualUnitIDForType(String adTypeString, String unitID) {
		if (unitID == null) {
			unitID = getCurrentUnitIDForType(adTypeString);
		}
		float fillRate = getFillRate();
		int randNumber = mRandom.nextInt(100);
		if (randNumber > (fillRate * 100.0f)) {
			return getDefaultUnitIDForType(adTypeString);
		} else {
			return unitID;
		}
	}

	/**
	 * First ID of the newest group, or null when no group has been loaded for this type.
	 */
	private String getCurrentUnitIDForType(String adTypeString) {
		ArrayList<?> systemUnitIDs = mUnitIDs.get(adTypeString);
		ArrayList<?> unitIDs = (ArrayList<?>) NSArray.getFirstObject(systemUnitIDs);
		return (unitIDs != null) ? (String) NSArray.getFirstObject(unitIDs) : null;
	}

	/**
	 * First ID of the oldest group, which is the one loaded from the main settings at construction
	 * when those settings provided any.
	 */
	private String getDefaultUnitIDForType(String adTypeString) {
		ArrayList<?> systemUnitIDs = mUnitIDs.get(adTypeString);
		ArrayList<?> unitIDs = (ArrayList<?>) NSArray.getLastObject(systemUnitIDs);
		return (unitIDs != null) ? (String) NSArray.getFirstObject(unitIDs) : null;
	}

	private float getFillRate() {
		// Defaults to 1.0 when the setting is missing.
		return mAppSettings.getFloatValueAtPath("AdMob/FillRate", 1.0f);
	}

	/* Events */

	public void didLoadAdForUnitID(String unitID) {
		synchronized (mObservers) {
			// Iterates over a copy so an observer can add or remove observers during its callback
			// without breaking the iteration; the lock is reentrant for the same thread.
			Iterator<AdMobStoreObserver> iter = new ArrayList<AdMobStoreObserver>(mObservers).iterator();
			while (iter.hasNext()) {
				AdMobStoreObserver observer = iter.next();
				observer.adMobStoreDidLoadAdForUnitID(this, unitID);
			}
		}
	}

	public void didFailToLoadAdForUnitIDWithError(String unitID, int error) {
		synchronized (mObservers) {
			Iterator<AdMobStoreObserver> iter = new ArrayList<AdMobStoreObserver>(mObservers).iterator();
			while (iter.hasNext()) {
				AdMobStoreObserver observer = iter.next();
				observer.adMobStoreDidFailToLoadAdForUnitIDWithError(this, unitID, error);
			}
		}
	}

	public void didStartShowingAdForUnitID(String unitID) {
		synchronized (mObservers) {
			Iterator<AdMobStoreObserver> iter = new ArrayList<AdMobStoreObserver>(mObservers).iterator();
			while (iter.hasNext()) {
				AdMobStoreObserver observer = iter.next();
				observer.adMobStoreDidStartShowingAdForUnitID(this, unitID);
			}
		}
	}

	public void didFinishShowingAdForUnitID(String unitID, boolean playable, boolean rewarded) {
		synchronized (mObservers) {
			Iterator<AdMobStoreObserver> iter = new ArrayList<AdMobStoreObserver>(mObservers).iterator();
			while (iter.hasNext()) {
				AdMobStoreObserver observer = iter.next();
				observer.adMobStoreDidFinishShowingAdForUnitID(this, unitID, playable, rewarded);
			}
		}
	}

	public void didFailToShowAdForUnitIDWithError(String unitID, int error) {
		synchronized (mObservers) {
			Iterator<AdMobStoreObserver> iter = new ArrayList<AdMobStoreObserver>(mObservers).iterator();
			while (iter.hasNext()) {
				AdMobStoreObserver observer = iter.next();
				observer.adMobStoreDidFailToShowAdForUnitIDWithError(this, unitID, error);
			}
		}
	}

	/* Getter */

	public String getAppID() {
		// Reads the application ID stored under the standard AdMob meta-data key through BaseKit.
		return BaseKit.getMetaDataForKey("com.google.android.gms.ads.APPLICATION_ID");
	}

	public String getBasePath() {
		return mBasePath;
	}

}
