package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKBiometricManager;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller. It routes store, cloud, download, payment and device events to the
 * catalog, popups, sidebar and a presented book viewer, and reports results back through action
 * dispatchers.
 */
public class MainViewBaseController extends BKViewController
	implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
			ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Variables
	MainStore mMainStore;
	private ArticleStore mArticleStore;
	MyBooksStorage mBooksStorage;
	private StoreFileStorage mFileStorage;
	private UserSettings mUserSettings;

	private String mIdentifier;
	private BKJobQueue mJobQueue;

	boolean mIgnoreLocationWhenOpen;
	String mEpisodeToOpen;
	MyBooksItem mItemToOpen;
	SubViewController mActionDispatcher;
	private HashMap<String,SubViewController> mActionDispatchers;
	private HashMap<String,SubscriptionInfo> mLastSubscriptionList;
	private ArrayList<String> mMembershipProducts;

	private boolean mInitializeDone;
	/**
	 * Handlers waiting for initialization to finish. They are used only while mInitializeDone is
	 * false.
	 */
	private ArrayList<RunBlock> mInitialHandlers;

	private RunBlock mHandlerForCatalog;
	private ArrayList<StoreCatalog> mDownloadingCatalogs;
	private ArrayList<String> mVpnServices;

	private PapyrusArticle mDownloadingArticle;
	private StoreFile mDownloadingFile;
	private MyBooksItem mDownloadingItem;
	/**
	 * Delegates replaced while this controller watches a single download.
	 */
	private StoreFileStorage.Delegate mLastFileStorageDelegate;
	private MyBooksStorage.Delegate mLastBooksStorageDelegate;

	private MainAppViewBaseController mMainController;
	private SidebarViewBaseController mSidebarController;

	private ArrayList<SubViewController> mPopupControllers;
	private SubViewController mMinimizedController;
	private UIView mPopupView;

	/**
	 * The "vpn-start" dispatcher is one-shot: it gets the result and is then removed, so a later
	 * start notification with no new request goes to the presented MainViewBaseController instead.
	 * mVpnServices never holds the same name twice.
	 */
	public void didStartVpnServiceForName(String name)
	{
		SubViewController subController = mActionDispatchers.get("vpn-start");
		if (subController != null)
		{
			HashMap<String,Object> result = new HashMap<String,Object>()
			{{
				put("name", name);
			}};
			performActionWhenDoneWithResult(result, subController);
			performScriptWhenDoneWithResult(result, subController);
			mActionDispatchers.remove("vpn-start");

			if (mVpnServices.contains(name) == false)
				mVpnServices.add(name);
		}
		else if (getPresentedViewController() instanceof MainViewBaseController)
			((MainViewBaseController)getPresentedViewController()).didStartVpnServiceForName(name);
	}

	/**
	 * Work notifications that arrive before initialization finishes are queued in mInitialHandlers
	 * instead of run. The handler checks mMainController when it runs, not when it is queued, so a
	 * queued call is dropped if there is still no main controller by then.
	 */
	public void didStartWorkForAppIdentifier(final String appIdentifier, final String subView)
	{
		RunBlock handler = new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				if (mMainController != null)
					performScriptWhenStartWorkForAppIdentifier(appIdentifier, subView);
			}
		};
		if (mInitializeDone == false)
			mInitialHandlers.add(handler);
		else
			handler.run(null);
	}

	/**
	 * Mirrors didStartVpnServiceForName with the "vpn-stop" dispatcher; the name is dropped from
	 * mVpnServices only when a dispatcher was waiting.
	 */
	public void didStopVpnServiceForName(String name)
	{
		SubViewController subController = mActionDispatchers.get("vpn-stop");
		if (subController != null)
		{
			HashMap<String,Object> result = new HashMap<String,Object>()
			{{
				put("name", name);
			}};
			performActionWhenDoneWithResult(result, subController);
			performScriptWhenDoneWithResult(result, subController);
			mActionDispatchers.remove("vpn-stop");

			if (mVpnServices.contains(name))
				mVpnServices.remove(name);
		}
		else if (getPresentedViewController() instanceof MainViewBaseController)
			((MainViewBaseController)getPresentedViewController()).didStopVpnServiceForName(name);
	}

	public void didStopWorkForAppIdentifier(final String appIdentifier, final String subView)
	{
		RunBlock handler = new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				if (mMainController != null)
					performScriptWhenStopWorkForAppIdentifier(appIdentifier, subView);
			}
		};
		if (mInitializeDone == false)
			mInitialHandlers.add(handler);
		else
			handler.run(null);
	}

	public void didSwitchSubView(String subViewName)
	{
		((MainAppCatalogView)mMainController.getCatalogView()).didSwitchSubView(subViewName);
	}

	/**
	 * Memberships that disappeared have their products purged before the catalog reloads. For
	 * example, old products [A, B] and new [B, C] purge [A], then mMembershipProducts becomes [B,
	 * C]. With nothing to purge, the reload runs at once.
	 */
	public void didUpdateMemberships()
	{
		if (isMembershipsChanged(mMainStore.getSubscriptionList()))
		{
			ArrayList<String> productsToPurge = new ArrayList<String>(mMembershipProducts);
			ArrayList<String> productIdentifiers = mMainStore.getProductIdentifiersForMemberships();
			productsToPurge.removeAll(productIdentifiers);
			if (productsToPurge.size() > 0)
			{
				purgeProductListForIdentifiers(productsToPurge, new RunBlock()
				{
					@Override
					public void run(Object data)
					{
						reloadCatalogView();
					}
				});
			}
			else
				reloadCatalogView();
			mMembershipProducts.clear();
			mMembershipProducts.addAll(productIdentifiers);
		}
		else
			updateCatalogView();

		// The subscription snapshot is replaced on every call, whether or not memberships changed.
		mLastSubscriptionList.clear();
		mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
	}

	public void didUpdatePoints()
	{
		if (isBookViewControllerPresented())
			getPresentedBookViewController().didUpdatePoints();
		updateCatalogView();
	}

	public void didVerifyPasscode()
	{
		BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		delegate.didVerifyPasscode();
	}

	public void disableBiometric()
	{
		mUserSettings.setBiometricEnabled(false);
	}

	public void disableBiometricWithParams(PapyrusActionParams params)
	{
		disableBiometric();

		// The action and script are scheduled and then performed immediately with no result, since
		// disabling completes synchronously.
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		performActionWhenDoneWithResult(null, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		performScriptWhenDoneWithResult(null, mActionDispatcher);
	}

	public void disableRemoteNotificationWithParams(PapyrusActionParams params)
	{
		disableRemoteNotifications();

		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		performActionWhenDoneWithResult(null, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		performScriptWhenDoneWithResult(null, mActionDispatcher);
	}

	public void disableRemoteNotifications()
	{
		BKAppDelegate.getSharedDelegate().unregisterRemoteNotifications();

		mUserSettings.setRemoteNotificationEnabled(false);
	}

	public void disableShortcutForPackage(PapyrusPackage pp)
	{
		BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		// Only a controller with an identifier forwards this to the app's main controller.
		// Otherwise the call does nothing.
		if (mIdentifier != null)
		{
			MainViewBaseController parent = delegate.getMainController();
			parent.disableShortcutForPackage(pp);
		}
	}

	public void discardBookForItemWithParams(PapyrusActionParams params, String identifier)
	{
		MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
		// Prompting is the default. When prompting, the action and script are only scheduled here
		// and not performed.
		boolean prompts = params.boolValueForProperty("prompts", true);
		if (prompts)
		{
			promptToDiscardBookForItem(item);

			scheduleActionWhenDoneWithParams(params, mActionDispatcher);
			scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		}
		else
		{
			discardBookForItems(NSArray.getArrayWithObjects(new MyBooksItem[]{ item }));

			scheduleActionWhenDoneWithParams(params, mActionDispatcher);
			performActionWhenDoneWithResult(null, mActionDispatcher);
			scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
			performScriptWhenDoneWithResult(null, mActionDispatcher);
		}
	}

	public void discardBookForItems(ArrayList<MyBooksItem> items)
	{
		for (MyBooksItem item : items)
			item.discardBook();

		String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
		// One item gets the singular message. Any other count, including zero, uses the formatted
		// count, e.g. "3".
		showMessage((items.size() == 1) ? BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
	}

	public void discardDownloads()
	{
		// Clears the Downloads folder under the cache directory, if present.
		String path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
		if (BKFileManager.directoryExistsAtPath(path))
			BKFileManager.removeItemsAtPath(path);
	}

	public void dismissAllPopupViewControllers()
	{
		// Popups are torn down at once without animation, and each is unregistered from the job
		// queue. The controller underneath is then re-shown, or scheduled to be shown if it has
		// not started yet.
		for (SubViewController controller : mPopupControllers)
		{
			controller.disappearSubviews();
			controller.dismissPresentedViews();
			UIView.removeFromSuperview(controller.getView());

			controller.viewDidDisappear();
			controller.release();
			mJobQueue.removeJobHandler(controller);
		}
		mPopupControllers.clear();

		if (getPresentedViewController() == null)
		{
			SubViewController controller = getTopmostSubViewController();
			if (controller != null)
			{
				if (controller.isStarted())
					controller.viewWillAppear();
				else
					controller.scheduleViewWillAppear();
			}
			else
			{
				restoreRecentSubView();
				informPrivacyNotice();
			}
		}

		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		configureOrientation();
	}

	public void dismissContentsView()
	{
		if (mPopupView instanceof PapyrusContentsView)
			dismissPopupView();
	}

	public void dismissMarksView()
	{
		if (mPopupView instanceof PapyrusMarksView)
			dismissPopupView();
	}

	public void dismissPopupView()
	{
		// mPopupView is cleared right away, so the fade and removal act on this captured view; a
		// popup set during the 300 ms fade is not touched.
		final UIView popupView = mPopupView;
		BKAnimator.animateWithDuration(300, new Runnable()
		{
			@Override
			public void run()
			{
				popupView.setAlpha(0.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				popupView.removeFromSuperview();
			}
		});
		mPopupView = null;
	}

	public void dismissPopupViewController()
	{
		// The popup leaves mPopupControllers before its fade ends, so getTopmostSubViewController
		// below already sees the controller beneath it. Its view is torn down and released only
		// when the 300 ms animation completes.
		final SubViewController popupController = (SubViewController) NSArray.getLastObject(mPopupControllers);
		BKAnimator.animateWithDuration(300, new Runnable()
		{
			@Override
			public void run()
			{
				UIView.setAlpha(popupController.getView(), 0.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				UIView.removeFromSuperview(popupController.getView());

				popupController.viewDidDisappear();
				popupController.disappearSubviews();
				popupController.release();
				mJobQueue.removeJobHandler(popupController);
			}
		});
		popupController.dismissPresentedViews();
		NSArray.removeLastObject(mPopupControllers);

		if (getPresentedViewController() == null)
		{
			SubViewController controller = getTopmostSubViewController();
			if (controller != null)
			{
				if (controller.isStarted())
					controller.viewWillAppear();
				else
					controller.scheduleViewWillAppear();
			}
			else
			{
				restoreRecentSubView();
				informPrivacyNotice();
			}
		}

		// A minimized controller is told to reappear unless it is the popup being dismissed.
		if (mMinimizedController != null && mMinimizedController != popupController)
			mMinimizedController.viewWillAppear();

		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		configureOrientation();
	}

	public void dismissSidebarView()
	{
		// The captured controller is used in the completion block because mSidebarController is
		// cleared before the 200 ms animation ends.
		final SidebarViewBaseController sidebarController = mSidebarController;
		BKAnimator.animateWithDuration(200, new Runnable()
		{
			@Override
			public void run()
			{
				// Slides the sidebar fully off the left edge: with 360-wide bounds the frame
				// becomes (-360, 0, 360, height).
				float x = -UIView.getBounds(getView()).width;
				float y = 0.0f;
				float width = UIView.getBounds(getView()).width;
				float height = UIView.getBounds(getView()).height;
				UIView.setFrame(mSidebarController.getView(), new Rect(x, y, width, height));
				UIView.setAlpha(mMainController.getDimView(), 1.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				UIView.setHidden(mMainController.getDimView(), true);
				UIView.removeFromSuperview(sidebarController.getView());

				sidebarController.viewDidDisappear();
				UIView.removeFromSuperview(mMainController.getDimView());
			}
		});
		mJobQueue.removeJobHandler(sidebarController);
		mSidebarController = null;
	}

	public void downloadArticleImmediately(PapyrusArticle article)
	{
		String path = getPathForDownloadArticle(article);
		mArticleStore.downloadArticle(article.getIdentifier(), path);
		mDownloadingArticle = article;
	}

	public void downloadCatalogImmediately(StoreCatalog catalog)
	{
		// Tracks the catalog together with its related catalogs, with the requested one first.
		ArrayList<StoreCatalog> downloadingCatalogs = new ArrayList<StoreCatalog>();
		downloadingCatalogs.add(catalog);
		downloadingCatalogs.addAll(mMainStore.getRelatedCatalogs(catalog));
		mMainStore.updateCatalog(catalog);

		mDownloadingCatalogs = downloadingCatalogs;
	}

	public void downloadCatalogWithHandler(final StoreCatalog catalog, RunBlock handler)
	{
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		freezeWithMessage(message);

		// The 10 ms delay lets the freeze message appear before the download starts. The handler
		// is stored before the delayed block runs.
		BaseKit.performBlockAfterDelay(10, new Runnable()
		{
			@Override
			public void run()
			{
				downloadCatalogImmediately(catalog);
			}
		});

		mHandlerForCatalog = handler;
	}

	public void downloadFileImmediately(StoreFile file)
	{
		// A download already in progress is not restarted. The storage's current delegate is saved
		// before this controller takes over, so it can be handed back later.
		if (mFileStorage.isDownloadingFile(file) == false)
			mFileStorage.downloadFileImmediately(file);
		mLastFileStorageDelegate = mFileStorage.getDelegate();
		mFileStorage.setDelegate(this);

		mDownloadingFile = file;
	}

	public void downloadFileWithParams(PapyrusActionParams params, String filename, StoreCatalog catalog)
	{
		String path = getBasePathForCatalogWithParams(catalog, params);
		final StoreFile file = getFileStorage().getFileForFilename(filename, path, catalog);

		file.setURL(params.URLForProperty("url"));
		file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
		file.setActionWhenDone(params.valueForProperty("action-when-done"));
		file.setParamsWhenDone(params.paramsForProperty("params-when-done"));
		file.setScriptWhenDone(params.valueForProperty("script-when-done"));
		file.setSubViewWhenDone(params.valueForProperty("subview-when-done"));

		boolean freezes = params.boolValueForProperty("freezes", false);

		// Without "freezes" the file is only queued. If it is already queued, the user is asked
		// whether to cancel it instead.
		if (freezes == false)
		{
			if (mFileStorage.containsFileInDownloadQueue(file))
				promptToCancelDownloadingFile(file);
			else
				scheduleDownloadingFile(file);
			return;
		}

		String message;
		// The network check comes before freezing, so an unreachable network never leaves the UI
		// frozen.
		if (BKNetwork.isNetworkReachable() == false)
		{
			message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
			alertMessage(message);
			return;
		}

		message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
		freezeWithProgressMessage(message);

		BaseKit.performBlockAfterDelay(10, new Runnable()
		{
			@Override
			public void run()
			{
				downloadFileImmediately(file);
			}
		});
	}

	public void downloadItemImmediately(MyBooksItem item)
	{
		// Same delegate handover as downloadFileImmediately, for book storage.
		if (mBooksStorage.isDownloadingItem(item) == false)
			mBooksStorage.downloadItemImmediately(item);
		mLastBooksStorageDelegate = mBooksStorage.getDelegate();
		mBooksStorage.setDelegate(this);

		mDownloadingItem = item;
	}

	public void downloadItemWithParams(final PapyrusActionParams params, final String identifier, final StoreCatalog catalog)
	{
		final MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

		queryItemForIdentifier(identifier, false, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				StoreItem storeItem = (StoreItem) data;
				// Free items, items that can download while paying, and purchased items are
				// queued. Otherwise the order ids decide. If both ids are given, the item is
				// queued only when the xorder id belongs to that order. An order id alone is
				// queued. Every other case downloads immediately.
				if (storeItem.getPrice().canBeFree())
				{
					scheduleDownloadingItem(item);
				}
				else if (storeItem.getPrice().canBeDownloadedWhilePaying() || item.isPurchased())
				{
					scheduleDownloadingItem(item);
				}
				else
				{
					String orderId = params.valueForProperty("order-id");
					String xorderId = params.valueForProperty("xorder-id");
					if (orderId != null && xorderId != null)
					{
						ArrayList<String> xorderIds = item.getBook().getXorderIdsForOrderId(orderId);
						if (xorderIds.contains(xorderId))
							scheduleDownloadingItem(item);
						else
							downloadItemImmediately(item);
					}
					else if (orderId != null)
						scheduleDownloadingItem(item);
					else if (xorderId != null)
						downloadItemImmediately(item);
					else
						downloadItemImmediately(item);
				}
			}
		});
	}

	public void downloadMainItemForInvoices(ArrayList<ProductInvoice> invoices)
	{
		StoreItem item = getMainItemForInvoices(invoices);
		if (item != null && item.isDownloadable())
		{
			// Nothing is queued for the item already waiting to be opened. For any other
			// downloadable main item, the pending open state is cleared.
			if (mItemToOpen == null || !item.getIdentifier().equals(mItemToOpen.getIdentifier()))
			{
				MyBooksItem mbs = mBooksStorage.getItemForIdentifier(item.getIdentifier());
				// Queued only when there is no valid book and the item is not already in the
				// download queue.
				if (mbs.hasValidBook() == false)
				{
					if (mBooksStorage.containsItemInDownloadQueue(mbs) == false)
						scheduleDownloadingItem(mbs);
				}

				mItemToOpen = null;
				mEpisodeToOpen = null;
				mIgnoreLocationWhenOpen = false;
			}
		}
	}

	public void enableBiometricWithHandler(final RunBlock handler)
	{
		BKBiometricManager biometricManager = BKBiometricManager.getSharedInstance();
		if (biometricManager.canAuthenticate())
		{
			String message = BKResources.getLocalizedString(R.string.msg_biometric_001, "편리하고 안전한 인증을 위해 생체 인증을 활성화하세요.");
			biometricManager.authenticateForReasonWithHandler(message, new RunBlock()
			{
				@Override
				public void run(Object data)
				{
					boolean result = ((Boolean)data).booleanValue();
					if (result)
						mUserSettings.setBiometricEnabled(true);
					handler.run(result);
				}
			});
		}
		else
		{
			// Without biometrics, the handler still runs asynchronously with false, as on the
			// authenticate path. Callers can rely on their schedule calls having run first.
			BaseKit.performBlockAfterDelay(10, new Runnable()
			{
				@Override
				public void run()
				{
					handler.run(Boolean.valueOf(false));
				}
			});
		}
	}

	public void enableBiometricWithParams(PapyrusActionParams params)
	{
		enableBiometricWithHandler(new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				boolean result = ((Boolean)data).booleanValue();
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("result", result ? "enabled" : "failed");

				performActionWhenDoneWithResult(map, mActionDispatcher);
				performScriptWhenDoneWithResult(map, mActionDispatcher);
			}
		});

		// Scheduling here runs before the handler fires, because the handler is always invoked
		// later. The result is then reported as "enabled" or "failed".
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
	}

	public void enableRemoteNotificationWithParams(PapyrusActionParams params)
	{
		enableRemoteNotificationsWithHandler(new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				boolean result = ((Boolean)data).booleanValue();
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("result", result ? "enabled" : "failed");

				performActionWhenDoneWithResult(map, mActionDispatcher);
				performScriptWhenDoneWithResult(map, mActionDispatcher);
			}
		});

		// Same ordering as enableBiometricWithParams: schedule now, perform when the handler
		// reports.
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
	}
}
