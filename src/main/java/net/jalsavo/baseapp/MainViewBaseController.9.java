package net.jalsavo.baseapp;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.Tag;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJob;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Hosts the main app's sub-views and popups, routes back and key events through them in a fixed
 * order, and serves as delegate and observer for the stores, storages and book views it
 * implements.
 */
public class MainViewBaseController extends BKViewController
		implements MainStore.StoreObserver,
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
	private SharedPreferences mUserDefaults;
	private UserSettings mUserSettings;

	private BKWebProcessPool mWebProcessPool;

	private String mIdentifier;
	private String mCurrentSubView;
	private SubViewController.SubViewOrientation mSubViewOrientation;
	private BKJobQueue mJobQueue;
	private boolean mIsFreezing;
	/**
	 * Blocks queued while mInitializeDone is false, so URL handling is deferred until setup
	 * completes.
	 */
	private ArrayList<RunBlock> mInitialHandlers;
	/**
	 * Non-popup sub-view controllers keyed by sub-view name; popup controllers are never stored
	 * here.
	 */
	private HashMap<String, SubViewController> mSubViewControllers;
	/**
	 * Popup stack; the last element is the newest popup.
	 */
	private ArrayList<SubViewController> mPopupControllers;
	private SidebarViewBaseController mSidebarController;
	private UIView mPopupView;
	/**
	 * Controllers that see back and key events before any popup or the current sub-view, in list
	 * order.
	 */
	private ArrayList<SubViewController> mOwnersForKeyEvent;

	private boolean mInitializeDone;
	private SubViewThrobberView mThrobberView;

	private MainAppViewBaseController mMainController;

	MainStore mMainStore;
	MyBooksStorage mBooksStorage;
	private BookcaseStorage mBookcaseStorage;

	private WorkManager mWorkManager;
	private ReadingSeries mReadingSeries;
	private WishList mWishList;

	public ArrayList<PapyrusTabBarItem> getTabBarItems()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		ArrayList<DisplayUnit> displayUnits = catalog.getDisplayUnitsForAllSubViews();
		String language = Locale.getDefault().getLanguage().toLowerCase();
		ArrayList<PapyrusTabBarItem> tabBarItems = new ArrayList<>();
		for (DisplayUnit displayUnit : NSArray.safeArray(displayUnits)) {
			if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "is-tabbar-item")) {
				PapyrusTabBarItem tabBarItem = new PapyrusTabBarItem();
				tabBarItem.setIdentifier(displayUnit.getIdentifier());
				tabBarItem.setTitle(NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "title", language));
				tabBarItem.setImage(NSDictionary.getStringForKey(displayUnit.getDataDict(), "icon"));
				tabBarItem.setSelectedImage(NSDictionary.getStringForKey(displayUnit.getDataDict(), "selected-icon"));
				tabBarItems.add(tabBarItem);
			}
		}

		// Returns null rather than an empty list when no display unit is flagged "is-tabbar-item",
		// so callers must check for null.
		return (tabBarItems.size() > 0) ? tabBarItems : null;
	}

	public String getTargetForDefaultSubView()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		String target = NSDictionary.getStringForKey(catalog.getDataDict(), "default-subview-target");
		// An empty target counts as unset.
		return ((target != null) && (target.length() > 0)) ? target : null;
	}

	public SubViewController getSubViewControllerForCatalog(StoreCatalog catalog, boolean popupMode)
	{
		SubViewController subViewController = null;

		// Each call creates a new controller and never caches it, unlike the sub-view lookup
		// below.
		Class clazz = getClassForCatalog(catalog);
		if (clazz != null) {
			subViewController = createSubViewController(clazz);
			if (subViewController instanceof StoreViewBaseController) {
				((StoreViewBaseController)subViewController).setCatalog(catalog);
			}
			subViewController.setPopupMode(popupMode);
			mJobQueue.addJobHandler(subViewController);
		}

		return subViewController;
	}

	public SubViewController getSubViewControllerForSubView(String subView)
	{
		// A popup showing the same sub-view hides the cached non-popup controller.
		for (SubViewController subViewController: mPopupControllers) {
			if (subViewController.getSubView().equals(subView)) {
				return subViewController;
			}
		}
		return mSubViewControllers.get(subView);
	}

	public SubViewController getSubViewControllerForSubView(String subView, boolean popupMode)
	{
		SubViewController subViewController = null;
		// Popup controllers are always new instances, so one sub-view can be open as a popup more
		// than once. Non-popup controllers are created once and then reused from the cache.
		if (!popupMode) {
			subViewController = mSubViewControllers.get(subView);
		}
		if (subViewController == null) {
			Class clazz = getClassForSubView(subView);
			if (clazz != null) {
				subViewController = createSubViewController(clazz);
				subViewController.setSubView(subView);
				subViewController.setPopupMode(popupMode);
				mJobQueue.addJobHandler(subViewController);
				if (!popupMode) {
					mSubViewControllers.put(subView, subViewController);
				}
			}
		}
		return subViewController;
	}

	public SubViewController getTopmostSubViewController()
	{
		SubViewController subViewController = getCurrentSubViewController();

		// If every popup is minimized, this falls back to the current sub-view.
		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				subViewController = popupSubViewController;
			}
		}

		return subViewController;
	}

	public SubViewController getTopmostPopupController()
	{
		// Walks from the newest popup down, skipping minimized ones. Returns null when none is
		// visible.
		for (int i = mPopupControllers.size(); i > 0; i--) {
			SubViewController subViewController = mPopupControllers.get(i - 1);
			if (!subViewController.isViewMinimized()) {
				return subViewController;
			}
		}
		return null;
	}

	public SharedPreferences getUserDefaults()
	{
		return mUserDefaults;
	}

	public UserSettings getUserSettings()
	{
		return mUserSettings;
	}

	public BKWebProcessPool getWebProcessPool()
	{
		return mWebProcessPool;
	}

	public HashMap<String, SubViewController> getSubViewControllers()
	{
		return mSubViewControllers;
	}

	public String getSubViewForType(String type)
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		String subView = catalog.getSubViewForType(type);
		return ((subView != null) && (subView.length() > 0)) ? subView : null;
	}

	public String getSubViewForDisplayUnit(DisplayUnit displayUnit)
	{
		String subView = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview");
		if (subView == null) {
			// Falls back first to the newest popup (even a minimized one), then to the current
			// sub-view. The result can still be null.
			SubViewController subViewController = (SubViewController)NSArray.getLastObject(mPopupControllers);
			if (subViewController != null) {
				subView = subViewController.getSubView();
			}
		}
		if (subView == null) {
			subView = mCurrentSubView;
		}
		return subView;
	}

	public String getSubcatalogForSubView(String subView)
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(subView);
		if (displayUnit != null) {
			String subcatalog = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
			if (subcatalog.length() > 0) {
				return subcatalog;
			}
		}
		return null;
	}

	public SubViewController.SubViewOrientation getSubViewOrientation()
	{
		SubViewController.SubViewOrientation orientation = mSubViewOrientation;
		// Unknown is resolved from the live interface orientation on every call and is never
		// stored.
		if (orientation == SubViewController.SubViewOrientation.Unknown) {
			orientation = SubViewController.SubViewOrientation.Portrait;
			if (UIApplication.UIInterfaceOrientation.isLandscape(getInterfaceOrientation())) {
				orientation = SubViewController.SubViewOrientation.Landscape;
			}
		}

		return orientation;
	}

	public WishList getWishList()
	{
		return mWishList;
	}

	public WorkManager getWorkManager()
	{
		return mWorkManager;
	}

	public boolean ignoresAddingItems()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		boolean ignoresAddingItems = NSDictionary.getBoolForKey(catalog.getDataDict(), "ignores-adding-items");
		return ignoresAddingItems;
	}

	public boolean ignoresAddingItemsForProduct(StoreProduct product, String usage)
	{
		if (product != null) {
			// Because of short-circuit evaluation, usage is read only for instant-preview products
			// and may be null otherwise. Instant preview skips adding only for the "preview"
			// usage, while an instant item always skips.
			boolean instantPreview = product.instantPreview() && usage.equals("preview");
			if (instantPreview) {
				return true;
			}
			boolean instantItem = product.instantItem();
			if (instantItem) {
				return true;
			}
		}
		return false;
	}

	public void guideToSatisfyPreconditionsForProduct(StoreProduct product, PapyrusActionParams actionParams)
	{
		// Precedence: a precondition action runs first, then a precondition script (no action
		// here), and only otherwise a message alert with a localized default.
		String precondition_action = actionParams.valueForProperty("precondition-action");
		if (precondition_action != null) {
			HashMap<String, Object> precondition_params = actionParams.paramsForProperty("precondition-params");
			PapyrusActionParams params = new PapyrusDataActionParams(precondition_params);
			performActionWithParams(precondition_action, params, null, null);
		} else if (actionParams.valueForProperty("precondition-script") != null) {
			// Nothing is done when a precondition script is given
		} else {
			String message = actionParams.valueForProperty("precondition-message");
			if (message == null) {
				message = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
			}
			alertMessage(message);
		}
	}

	public StoreToken getTokenForParams(PapyrusActionParams params)
	{
		StoreToken storeToken = null;

		String tokenValue = params.valueForProperty("token");
		if (tokenValue != null) {
			storeToken = new StoreToken(tokenValue, "action", null);
		}

		return storeToken;
	}

	public SubViewThrobberView getThrobberView()
	{
		return mThrobberView;
	}

	public HashMap<String, Object> getWorkInfoForParams(PapyrusActionParams params, String subView)
	{
		HashMap<String, Object> workInfo = new HashMap<>();

		DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
		String controlSubView = params.valueForProperty("control-subview");
		// An explicit "control-subview" param overrides the display unit's value. The key is left
		// out when neither is set.
		if ((controlSubView == null) && (displayUnit != null)) {
			controlSubView = NSDictionary.getStringForKey(displayUnit.getDataDict(), "control-subview");
		}
		if (controlSubView != null) {
			workInfo.put("control-subview", controlSubView);
		}

		return workInfo;
	}

	public boolean hasEnoughStorage()
	{
		boolean hasEnoughStorage = true;

		int maximumStorageSize = mUserSettings.getMaximumStorageSize();
		// A limit of zero or less means unlimited.
		if (maximumStorageSize > 0) {
			// Bytes are converted to whole megabytes by truncating integer division. For example,
			// 157286400 bytes is 150 MB, which fails a limit of 100. Anything up to just under 101
			// MB still counts as 100 and passes.
			long storageSize = mBooksStorage.getStorageSize() / (1024 * 1024);
			if (maximumStorageSize < storageSize) {
				hasEnoughStorage = false;
			}
		}

		return hasEnoughStorage;
	}

	public boolean hasScriptWhenControlForAction(String action)
	{
		boolean hasScriptWhenControl = false;

		// Assumes the main controller is set and its catalog view is a MainAppCatalogView;
		// otherwise the cast throws.
		hasScriptWhenControl = ((MainAppCatalogView)(mMainController.getCatalogView())).hasScriptWhenControlForAction(action);

		return hasScriptWhenControl;
	}

	public void importBookForItemWithZippedFile(final String filePath, final RunBlock handler)
	{
		String info_processing = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
		// The freeze covers the background work, and each result branch unfreezes on the main
		// thread.
		freezeWithMessage(info_processing);

		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				Runnable runnable;

				final PapyrusBook importingBook = PapyrusBook.getBookWithZippedFile(filePath);
				if (importingBook.getVersion() != null) {
					runnable = new Runnable() {
						@Override
						public void run() {
							String msg_data_001 = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
							alertMessage(msg_data_001);
							unfreeze();
						}
					};
				} else {
					MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();

					MyBooksItem item = mBooksStorage.getItemForIdentifier(importingBook.getIdentifier());
					item.setType("private");
					item.setTitle(importingBook.getTitle());
					item.setAuthor(importingBook.getAuthor());
					item.setPublisher(importingBook.getPublisher());
					item.setExpiredDate(null);
					item.synchronize();

					// Prevents a duplicate bookcase entry when a book with the same identifier is
					// imported again. The bookcase is only synchronized when it changes.
					if (!mBookcaseStorage.containsItemInBookcase(item, bookcase)) {
						mBookcaseStorage.addItemToBookcase(item, bookcase);
						mBookcaseStorage.synchronize();
					}

					runnable = new Runnable() {
						@Override
						public void run() {
							reloadMyBooksView();
							unfreeze();

							String msg_data_007 = BKResources.getLocalizedString(R.string.msg_data_007, "가져오기가 완료되었습니다.");
							showMessage(msg_data_007);

							handler.run(null);
						}
					};
				}
				// Alerts, view reloads and unfreezing must run on the main thread, not on this
				// background thread.
				BaseKit.performBlockOnMainThread(runnable);
			}
		});
	}

	public boolean hasExpiryItems(ArrayList<MyBooksItem> items)
	{
		for (MyBooksItem item: items) {
			if (item.getExpiredDate() != null) {
				return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// PapyrusBookViewController.Delegate

	@Override
	public long getTotalPointsForBookViewController(PapyrusBookViewController controller)
	{
		// Yields 0 when the book is not in the store, has no points product, or points are
		// unavailable for it.
		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			StoreProduct pointsProduct = mMainStore.getProductForPointsContainsItem(storeItem);
			if ((pointsProduct != null) && mMainStore.isPointsAvailableForProduct(pointsProduct)) {
				return mMainStore.getAmountOfPointsForProduct(pointsProduct);
			}
		}
		return 0L;
	}

	@Override
	public boolean hasNextItemForBookViewController(PapyrusBookViewController controller)
	{
		// The reading series is checked before the store item's own series.
		if (mReadingSeries.hasNextTrack()) {
			return true;
		}

		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			storeItem.getSeries();
			if (storeItem.getNextItem() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasPrevItemForBookViewController(PapyrusBookViewController controller)
	{
		if (mReadingSeries.hasPrevTrack()) {
			return true;
		}

		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			storeItem.getSeries();
			if (storeItem.getPrevItem() != null) {
				return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder

	@Override
	public boolean handleBackPressed(boolean animated)
	{
		// While frozen, back never reaches the UI underneath. In progress mode it cancels the
		// download; otherwise the task is sent to the background.
		if (mIsFreezing) {
			if ((mThrobberView == null) || !mThrobberView.getProgressMode()) {
				moveTaskToBack(true);
			} else {
				// Cancel current downloading
				cancelCurrentDownloading();
			}
			return true;
		}

		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleBackPressed(animated)) {
				return true;
			}
		}

		if (mPopupView != null) {
			// The popup view gets the first chance at back, and is dismissed only if it does not
			// consume the event. Either way the event stops here.
			if (!mPopupView.handleBackPressed(animated)) {
				// Dismiss popup view
				dismissPopupView();
			}
			return true;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				// Likewise, a popup controller that ignores back is dismissed.
				if (!popupSubViewController.handleBackPressed(animated)) {
					// Dismiss popup sub-view
					dismissPopupViewController();
				}
				return true;
			}
		}

		if (mSidebarController != null) {
			// Dismiss sidebar view
			dismissSidebarView();
			return true;
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleBackPressed(animated)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleBackPressed(animated)) {
				return true;
			}
		}

		// Back always ends here as consumed, so it never falls through to default handling. A
		// controller with an identifier dismisses itself; otherwise the task moves to the
		// background.
		if (mIdentifier != null) {
			dismissViewController(true);
			return true;
		} else {
			moveTaskToBack(true);
			return true;
		}
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder
	// Basic implementation

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (mPopupView != null) {
			if (mPopupView.handleKeyDown(keyCode, event)) {
				return true;
			}
			// An open popup view takes the key exclusively, and an unhandled key is not passed to
			// views beneath it.
			return false;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				if (popupSubViewController.handleKeyDown(keyCode, event)) {
					return true;
				}
				// A visible popup controller also blocks keys from reaching the current sub-view
				// and the main controller.
				return false;
			}
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder
	// Basic implementation

	@Override
	public boolean handleKeyUp(int keyCode, KeyEvent event)
	{
		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		if (mPopupView != null) {
			if (mPopupView.handleKeyUp(keyCode, event)) {
				return true;
			}
			// Same exclusivity as key-down, so down and up events reach the same receiver.
			return false;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				if (popupSubViewController.handleKeyUp(keyCode, event)) {
					return true;
				}
				return false;
			}
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKJobHandler
	//---------------------------------------------------------------------------------------------

	@Override
	public boolean handleJob(final BKJob job)
	{
		if (job.getName().equals("MainView:SwitchToSubView")) {
			String subView = (String)job.getContext();
			if (subView != null) {
				setSubView(subView);
			}
			// Finish the job after a short delay (0.3 sec).
			BaseKit.performBlockAfterDelay(300L, new Runnable() {
				@Override
				public void run() {
					job.finish();
				}
			});
			return true;
		}
		return super.handleJob(job);
	}

	//---------------------------------------------------------------------------------------------
	// Opening tags and URLs

	public boolean handleOpenTag(Tag tag)
	{
		// NFC tags are never handled here.
		return false;
	}

	public boolean handleOpenURL(final Uri url)
	{
		// Only URLs with a host are handled; the rest return false.
		if (url.getHost() != null) {
			RunBlock runBlock = new RunBlock() {
				@Override
				public void run(Object object) {
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					// Query params go in first, so the "host" and "path" entries overwrite any
					// query params with those names.
					dataDict.putAll(NSURL.parseParams(NSURL.getQuery(url)));
					dataDict.put("host", url.getHost());
					if (url.getPath() != null) {
						dataDict.put("path", url.getPath());
					}
					performScriptWhenLinkForDataDict(dataDict);
				}
			};
			// Before initialization the URL is queued, but it still reports as handled.
			if (! mInitializeDone) {
				mInitialHandlers.add(runBlock);
			} else {
				runBlock.run(null);
			}
			return true;
		}
		return false;
	}
}
