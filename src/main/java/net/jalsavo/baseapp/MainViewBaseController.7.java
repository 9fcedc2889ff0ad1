package net.jalsavo.baseapp;
import android.net.Uri;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.tracker.MainTracker;

public class MainViewBaseController
		extends BKViewController
		implements
		MainStore.StoreObserver,
		MainCloud.CloudObserver,
		MainTracker.TrackerObserver,
		ArticleStore.StoreObserver,
		AdsStore.AdsStoreObserver,
		PackageStorage.Delegate,
		MyBooksStorage.Delegate,
		StoreFileStorage.Delegate,
		UserSuggestHelper.Delegate,
		JalsavoBillingClient.Delegate,
		PaymentViewBaseController.Delegate,
		AdultViewBaseController.Delegate,
		PapyrusBookViewController.Delegate,
		PapyrusContentsView.Delegate,
		PapyrusMarksView.Delegate,
		BKDevice.Observer,
		BKNetwork.Observer
{
	private String mIdentifier = null;
	private SubViewThrobberView mThrobberView = null;
	MainStore mMainStore = null;
	MyBooksStorage mBooksStorage = null;
	SubViewController mActionDispatcher = null;
	private MainAppViewBaseController mMainController = null;
	private boolean mIsFreezing = false;
	private String mCurrentSubView = null;
	private HashMap<String, SubViewController> mSubViewControllers = null;
	private PackageStorage mPackageStorage = null;
	private PapyrusPackage mAppPackage = null;
	private ArticleStore mArticleStore = null;
	private AppSettings mAppSettings = null;
	private BookcaseStorage mBookcaseStorage = null;
	private UserSettings mUserSettings = null;
	private UserSuggestHelper mSuggestHelper = null;
	private String mAppVersionToPrompt = null;

	/**
	 * Only a successful registration is stored in the user settings. A refusal leaves the setting
	 * unchanged. The handler always receives the result.
	 */
	public void enableRemoteNotificationsWithHandler(final RunBlock handler) {
		BKAppDelegate.getSharedDelegate().registerRemoteNotificationsWithHandler(new RunBlock() {
			@Override
			public void run(Object object) {
				boolean enabled = (Boolean)object;
				if (enabled)
					mUserSettings.setRemoteNotificationEnabled(true);
				handler.run(enabled);
			}
		});
	}

	public void enableShortcutForPackage(PapyrusPackage pkg) {
		BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		// Does nothing unless this controller has an identifier. The work is delegated to the
		// app's main controller.
		if (mIdentifier != null)
			appDelegate.getMainController().enableShortcutForPackage(pkg);
	}

	/**
	 * Freezes before the request. This method never unfreezes, so the screen stays frozen until
	 * something else calls unfreeze.
	 */
	public void exchangeCoupon(StoreCoupon coupon) {
		String message = BKResources.getLocalizedString(R.string.info_exchanging_coupon, "쿠폰 교환 중...");
		freezeWithMessage(message);
		mMainStore.exchangeCoupon(coupon);
	}

	/**
	 * The "target" defaults to "url" and "freezes" defaults to true. Any other target, or an "app"
	 * whose identifier is missing or unknown, does nothing and runs no done-actions or scripts.
	 */
	public void exportFileWithParams(final PapyrusActionParams params, final String filePath) {
		String target = params.valueForProperty("target", "url");
		final boolean freezes = params.boolValueForProperty("freezes", true);

		if (target.equals("url")) {
			exportURLAtPath(filePath, freezes, new RunBlock() {
				@Override
				public void run(Object object) {
					Uri uri = (Uri)object;
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("url", NSURL.getAbsoluteString(uri));

					// Each done-action and done-script is scheduled from the params before it is
					// performed with the result.
					scheduleActionWhenDoneWithParams(params, mActionDispatcher);
					performActionWhenDoneWithResult(result, mActionDispatcher);
					scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
					performScriptWhenDoneWithResult(result, mActionDispatcher);
				}
			});
		}
		else if (target.equals("app")) {
			String identifier = params.valueForProperty("app");
			PapyrusPackage pkg = null;
			if (identifier != null)
				pkg = mPackageStorage.getPackageForIdentifier(identifier);
			if (pkg != null) {
				exportPackageToPath(pkg, filePath, freezes, new RunBlock() {
					@Override
					public void run(Object object) {
						scheduleActionWhenDoneWithParams(params, mActionDispatcher);
						performActionWhenDoneWithResult(null, mActionDispatcher);
						scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
						performScriptWhenDoneWithResult(null, mActionDispatcher);
					}
				});
			}
		}
	}

	/**
	 * Writes the zip in the background. The unfreeze, the completion message and the handler
	 * always run on the main thread. The message is shown only when this call froze the screen.
	 */
	public void exportPackageToPath(final PapyrusPackage pkg, final String filePath, final boolean freezes, final RunBlock handler) {
		if (freezes) {
			String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
			freezeWithMessage(message);
		}
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				mPackageStorage.writePackageToZippedFile(pkg, filePath);

				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (freezes) {
							unfreeze();

							String message = BKResources.getLocalizedString(R.string.msg_data_008, "내보내기가 완료되었습니다.");
							showMessage(message);
						}
						handler.run(null);
					}
				});
			}
		});
	}

	public void exportURLAtPath(final String filePath, final boolean freezes, final RunBlock handler) {
		if (freezes) {
			String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
			freezeWithMessage(message);
		}
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				// For "/a/b/c.zip" the relay server is based at "/a/b" and the URL names "c.zip".
				// The URL is passed to the handler.
				String basePath = NSString.getStringByDeletingLastPathComponent(filePath);
				final Uri uri = getMediaRelayServerForBasePath(basePath)
						.getURLWithFilename(NSString.getLastPathComponent(filePath));

				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (freezes) {
							unfreeze();

							String message = BKResources.getLocalizedString(R.string.msg_data_008, "내보내기가 완료되었습니다.");
							showMessage(message);
						}
						handler.run(uri);
					}
				});
			}
		});
	}

	public void forceToUpdateApp(String newVersion) {
		String message;
		String labelClose = BKResources.getLocalizedString(R.string.label_close, "닫기");
		String labelUpdate = BKResources.getLocalizedString(R.string.label_update, "업데이트");

		message = BKResources.getLocalizedString(R.string.msg_app_004, "업데이트해야 계속 이용하실 수 있습니다.");
		// Alert number 1006 offers close and update. The version is kept in mAppVersionToPrompt
		// after the prompt is shown.
		promptMessageWithNumber(1006,
				BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
				labelClose, labelUpdate, null);

		mAppVersionToPrompt = newVersion;
	}

	/**
	 * Shows the throbber with a text message and blocks input. The flag is set right away, but the
	 * view is attached 10 ms later. The delayed block checks the flag again, so an unfreeze within
	 * that window means the throbber never appears.
	 */
	public void freezeWithMessage(final String message) {
		if (mThrobberView != null) {
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					AppViewBaseController subViewController = null;
					// While an app view controller is presented, the throbber goes on that
					// controller's root view and the controller is frozen for this owner.
					// Otherwise it goes on this controller's root view.
					if (isAppViewControllerPresented())
						subViewController = getPresentedAppViewController();
					UIView rootView = (subViewController != null) ?
						subViewController.getRootView() : getRootView();
					if (mIsFreezing) {
						if (subViewController != null)
							subViewController.freezeForOwner(MainViewBaseController.this);
						mThrobberView.setProgressMode(false);
						mThrobberView.setMessage(message);
						// Repeated freezes reuse the one throbber. It is only added when it has no
						// parent and only resumed when suspended, so it is never added twice.
						if (mThrobberView.getParent() == null)
							rootView.addView(mThrobberView);
						if (mThrobberView.isSuspended())
							mThrobberView.didResume();
					}
				}
			});
		}
		mIsFreezing = true;
		// This runs even when there is no throbber view, so the suggest helper always learns of
		// the freeze.
		mSuggestHelper.didFreeze();
	}

	/**
	 * Same as freezeWithMessage, but in progress mode. Total size and progress are reset to 0 on
	 * every call, so progress from an earlier task never carries over.
	 */
	public void freezeWithProgressMessage(final String message) {
		if (mThrobberView != null) {
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					AppViewBaseController subViewController = null;
					if (isAppViewControllerPresented())
						subViewController = getPresentedAppViewController();
					UIView rootView = (subViewController != null) ?
						subViewController.getRootView() : getRootView();
					if (mIsFreezing) {
						if (subViewController != null)
							subViewController.freezeForOwner(MainViewBaseController.this);
						mThrobberView.setProgressMode(true);
						mThrobberView.setMessage(message);
						mThrobberView.setTotalSize(0L);
						mThrobberView.setProgress(0L);
						if (mThrobberView.getParent() == null)
							rootView.addView(mThrobberView);
						if (mThrobberView.isSuspended())
							mThrobberView.didResume();
					}
				}
			});
		}
		mIsFreezing = true;
		mSuggestHelper.didFreeze();
	}

	public PapyrusPackage getAppPackage() {
		return mAppPackage;
	}

	public AppSettings getAppSettings() {
		return mAppSettings;
	}

	public String getAppVersion() {
		if (mAppPackage != null)
			return mAppPackage.getVersion();
		return null;
	}

	public ArticleStore getArticleStore() {
		return mArticleStore;
	}

	public BKAudioSession.BKAudioSessionType getAudioSessionTypeForSubView(String identifier) {
		DisplayUnit displayUnit = getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			// A missing or empty "audio-session-type" gives None.
			String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "audio-session-type", "");
			if (value.length() > 0)
				return PapyrusObject.audioSessionTypeForValue(value);
		}
		return BKAudioSession.BKAudioSessionType.None;
	}

	/**
	 * Uses the topmost sub view controller, falling back to the main controller. Portrait support
	 * enables both portrait and upside-down. Landscape support enables all landscape orientations.
	 */
	@Override
	public int getAvailableInterfaceOrientations() {
		int mask = 0;
		SubViewController subViewController = getTopmostSubViewController();
		if (subViewController == null)
			subViewController = mMainController;
		if (subViewController != null) {
			int supportedOrientations = subViewController.getSupportedOrientations();
			if ((supportedOrientations & SubViewController.SubViewOrientationMaskPortrait) != 0) {
				mask |= BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskPortraitUpsideDown;
			}
			if ((supportedOrientations & SubViewController.SubViewOrientationMaskLandscape) != 0) {
				mask |= BKInterfaceOrientationMaskLandscapeAll;
				if ((supportedOrientations & SubViewController.SubViewOrientationMaskPortrait) != 0)
					mask |= BKInterfaceOrientationMaskPortraitUpsideDown;
			}
			// The result can only narrow what the superclass allows, never widen it.
			mask &= super.getAvailableInterfaceOrientations();
		}
		else {
			mask = super.getAvailableInterfaceOrientations();
		}
		return mask;
	}

	public String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
		// The root path defaults to "catalog", and an empty "dir-path" is treated as absent.
		String rootPath = params.valueForProperty("root-path", "catalog");
		String dirPath = params.valueForProperty("dir-path");
		if (dirPath != null && dirPath.length() > 0)
			return getPathForRootPath(rootPath, dirPath, catalog);
		else
			return getPathForRootPath(rootPath, null, catalog);
	}

	public String getBookViewControllerNameForBook(PapyrusBook book) {
		// Checks run in order, so a book matching several kinds gets the first match.
		if (book.isComic())
			return "ComicViewController";
		if (book.isWebtoon())
			return "WebtoonViewController";
		if (book.isStory())
			return "StoryViewController";
		if (book.isAudio())
			return "AudioBookViewController";
		return "BookViewController";
	}

	public BookcaseStorage getBookcaseStorage() {
		return mBookcaseStorage;
	}

	public MyBooksStorage getBooksStorage() {
		return mBooksStorage;
	}

	/**
	 * Unlike getDisplayUnitForSubView, "__MAIN__" without a catalog redirect falls back to the
	 * "MainApp" catalog itself.
	 */
	public StoreCatalog getCatalogForSubView(String identifier) {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			final String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog");
			if (catalogIdentifier != null && catalogIdentifier.length() > 0)
				return mMainStore.getCatalogForIdentifier(catalogIdentifier);
		}
		if (identifier.equals("__MAIN__"))
			return catalog;
		return null;
	}

	public Class getClassForCatalog(StoreCatalog catalog) {
		String controllerName = null;
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
		if (displayUnit != null)
			controllerName = getControllerNameForDisplayUnit(displayUnit);
		if (controllerName != null) {
			// A controller name "Foo" looks up namespace "foo" and class "FooController".
			return getClassForName(controllerName.toLowerCase(), String.format("%sController", controllerName));
		}
		return null;
	}

	public Class getClassForName(String ns, String className) {
		return BaseKit.getClassFromString(getPackageName(), ns, className);
	}

	public Class getClassForSubView(String identifier) {
		String controllerName = null;
		DisplayUnit displayUnit = null;
		if (identifier != null)
			displayUnit = getDisplayUnitForSubView(identifier);
		if (displayUnit != null)
			controllerName = getControllerNameForDisplayUnit(displayUnit);
		if (controllerName != null) {
			return getClassForName(controllerName.toLowerCase(), String.format("%sController", controllerName));
		}
		return null;
	}

	public String getControllerNameForDisplayUnit(DisplayUnit displayUnit) {
		String controllerName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "controller");
		// An empty "controller" value counts as no controller.
		if (controllerName != null && controllerName.length() > 0)
			return controllerName;
		return null;
	}

	public StoreCoupon getCouponForParams(PapyrusActionParams params) {
		String couponId = params.valueForProperty("coupon");
		// Any non-null id, even an empty one, yields a coupon. No lookup is done here.
		if (couponId != null)
			return new StoreCoupon(couponId);
		return null;
	}

	public String getCurrentSubView() {
		return mCurrentSubView;
	}

	public SubViewController getCurrentSubViewController() {
		if (mCurrentSubView != null)
			return mSubViewControllers.get(mCurrentSubView);
		return null;
	}

	public String getDefaultSubView() {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		String identifier = NSDictionary.getStringForKey(catalog.getDataDict(), "default-subview");
		// An empty "default-subview" value is treated as unset.
		if (identifier != null && identifier.length() > 0)
			return identifier;
		return null;
	}

	public DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {
		String catalogIdentifier = params.valueForProperty("catalog");
		String displayUnitIdentifier = params.valueForProperty("display-unit");

		StoreCatalog catalog = mMainStore.getDefaultCatalog();
		// Without a "catalog" param the default catalog is used. Without "display-unit" the result
		// is null.
		if (catalogIdentifier != null)
			catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);

		if (displayUnitIdentifier != null)
			return catalog.getDisplayUnitForIdentifier(displayUnitIdentifier);
		return null;
	}

	public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {
		DisplayUnit displayUnit = catalog.getDisplayUnitForPromoOfPoints(points);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	/**
	 * Purchase units for the item's series take precedence over the unit for the item. Series are
	 * tried in listed order, the first match wins, and unknown series are skipped.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {
		for (String seriesIdentifier : NSArray.safeArray(item.getSeries())) {
			StoreSeries series = mMainStore.getSeriesForIdentifier(seriesIdentifier);
			if (series != null) {
				DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfSeries(series);
				if (displayUnit != null)
					return displayUnit;
			}
		}
		DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfItem(item);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {
		DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfPoints(points);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	/**
	 * Resolves a sub view of the "MainApp" catalog through its "catalog" redirect. The result is
	 * that catalog's "subcatalog" unit, or its "__MAIN__" unit when none is named. A unit without
	 * a "catalog" value yields null here, even though the unit exists.
	 */
	public DisplayUnit getDisplayUnitForSubView(String identifier) {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			final String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
			if (catalogIdentifier.length() > 0) {
				catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
				final String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
				if (subcatalogIdentifier.length() > 0)
					return catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
				else
					return catalog.getDisplayUnitForSubcatalog("__MAIN__");
			}
		}
		return null;
	}

}
