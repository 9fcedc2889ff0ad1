package net.jalsavo.baseapp;

import android.net.Uri;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Base store view that serves as data source and delegate for its object views. Queries that
 * depend on the delegate answer false when no delegate is set.
 */
public class StoreBaseView extends BKView
		implements PapyrusSbmlView.Delegate,
		PanesObjectView.DataSource, PanesObjectView.Delegate,
		BannerObjectView.DataSource, BannerObjectView.Delegate,
		ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
		CardObjectView.DataSource, CardObjectView.Delegate,
		CellObjectView.DataSource, CellObjectView.Delegate,
		WidgetObjectView.DataSource,
		StoreBaseViewExportImpl {

	private String mLayout;
	private Delegate mDelegate;
	private StoreCatalog mCatalog;
	private Size mLoadingSize;
	private boolean mAppeared;
	private boolean mSuppressActionWhenLoading;
	private boolean mKeepsPositionWhenLoading;
	private boolean mSuspended;
	private boolean mDisappeared;
	private boolean mNeedsInquiringPoints;
	private boolean mExpiryLabelsHidden;
	private String mContextIdentifier;
	private ArrayList<ContainerObjectView> mContainerViews;
	private ArrayList<PapyrusButton> mActionButtons;
	private HashMap<String,HashMap<String,Object>> mDeferredBindingData;

	private HashMap<String,HashMap<String,ArrayList<Object>>> mProductsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mItemsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mFilesDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mMembershipsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mPointsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mCatalogsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mURLsDict;
	private HashMap<String,HashMap<String,ArrayList<Object>>> mTimesDict;

	private HashMap<String,ArrayList<PapyrusLabel>> mInfosDict;
	private ArrayList<PapyrusLabel> mDateLabels;
	private HashMap<PapyrusLabel,Date> mDatesDict;
	private HashMap<PapyrusLabel,HashMap<String,Object>> mTimersDict;
	private PapyrusActionPrompt mActionPrompt;

	public boolean isFloating() {
		if (mDelegate != null)
			return mDelegate.storeViewIsFloating(this);

		return false;
	}

	public boolean isLandscape() {
		if (mDelegate != null)
			return mDelegate.storeViewIsLandscape(this);

		return false;
	}

	public boolean isMinimized() {
		if (mDelegate != null)
			return mDelegate.storeViewIsMinimized(this);

		return false;
	}

	public boolean isRotatingOrientation() {
		if (mDelegate != null)
			return mDelegate.storeViewIsRotatingOrientation(this);

		return false;
	}

	public boolean needsBackgroundLoading() {
		return false;
	}

	@Override
	public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
		return needsBackgroundLoading();
	}

	/**
	 * True if this view or any of its container views needs points.
	 */
	public boolean needsInquiringPoints() {
		if (mNeedsInquiringPoints)
			return true;

		for (ContainerObjectView containerView : mContainerViews) {
			if (containerView.needsInquiringPoints()) {
				return true;
			}
		}

		return false;
	}

	public boolean keepsPositionWhenLoading() {
		return mKeepsPositionWhenLoading;
	}

	public boolean isSuspended() {
		return mSuspended;
	}

	public void handleDownloadingTimer() {
		updateDownloadingViews();
	}

	public boolean isDirectionKeyCode(int keyCode) {
		// Covers DPAD_UP through DPAD_CENTER, so the center key counts as a direction key. The
		// second range covers the four diagonal D-pad keys.
		if (KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
			return true;

		return (KeyEvent.KEYCODE_DPAD_UP_LEFT <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
	}

	public boolean handleDirectionKeyCode(int keyCode) {
		ArrayList<BKGeometry.BKDirection> directions = getDirectionsForKeyCode(keyCode);
		if (handleDirections(directions))
			return true;

		return false;
	}

	/**
	 * Works on a copy because handled directions are removed from the caller's list while
	 * iterating. The caller's list keeps only the directions nobody handled. It returns true only
	 * when every direction was handled, so an empty list also returns true.
	 */
	public boolean handleDirections(ArrayList<BKGeometry.BKDirection> directions) {
		ArrayList<BKGeometry.BKDirection> directionsCpy = new ArrayList<>(directions);
		for (BKGeometry.BKDirection direction : directionsCpy) {
			if (handleDirection(direction)) {
				directions.remove(direction);
			}
		}

		if (directions.isEmpty())
			return true;

		return false;
	}

	public boolean hasActionWhenBack() {
		PapyrusTopSection topSection = getTopSection();
		// Only the presence of the property matters. Its value is not checked.
		Object actionValue = (topSection != null ? topSection.valueForProperty("action-when-back", null) : null);
		return (actionValue != null);
	}

	public boolean hasScriptWhenBack() {
		PapyrusTopSection topSection = getTopSection();
		Object scriptValue = (topSection != null ? topSection.valueForProperty("script-when-back", null) : null);
		return (scriptValue != null);
	}

	public boolean hasValidContents() {
		return false;
	}

	@Override
	public void initAttributes() {
		super.initAttributes();

		// Every lookup map and list is created here, so other methods can use them without null
		// checks.
		mProductsDict = new HashMap<>();
		mItemsDict = new HashMap<>();
		mFilesDict = new HashMap<>();
		mMembershipsDict = new HashMap<>();
		mPointsDict = new HashMap<>();
		mCatalogsDict = new HashMap<>();
		mURLsDict = new HashMap<>();
		mTimesDict = new HashMap<>();
		mInfosDict = new HashMap<>();
		mDateLabels = new ArrayList<>();
		mDatesDict = new HashMap<>();
		mTimersDict = new HashMap<>();

		mContainerViews = new ArrayList<>();
		mActionButtons = new ArrayList<>();
		mDeferredBindingData = new HashMap<>();

		mLoadingSize = new Size(0, 0);
	}

	public boolean isAppeared() {
		return mAppeared;
	}

	public boolean isDisappeared() {
		return mDisappeared;
	}

	public boolean isDownloadingItem(StoreItem item) {
		// The store item is matched to the stored book item by identifier.
		MyBooksItem bookItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());

		if (getBooksStorage().isDownloadingItem(bookItem))
			return true;

		return false;
	}

	public boolean isExpiryLabelsHidden() {
		return mExpiryLabelsHidden;
	}

	public boolean isPlayingBGM() {
		if (mDelegate != null)
			return mDelegate.isPlayingBGMForStoreView(this);

		return false;
	}

	public boolean isPlayingURLForMedia(Uri url, String mediaURLKey) {
		if (getDelegate() != null)
			return getDelegate().storeViewIsPlayingURLForMedia(url, mediaURLKey);
		
		return false;
	}
	
	/**
	 * A delegate answer takes precedence. Without a delegate, the main store decides.
	 */
	public boolean isProductPurchased(StoreProduct product) {
		if (mDelegate != null)
			return mDelegate.storeViewIsProductPurchased(this, product);

		MainStore mainStore = getMainStore();
		return mainStore.isProductPurchased(product);
	}

	public boolean isRecordingURLForMedia(Uri url, String mediaURLKey) {
		if (getDelegate() != null)
			return getDelegate().storeViewIsRecordingURLForMedia(url, mediaURLKey);
		
		return false;
	}
	
	public boolean needsReloadingWhenResize() {
		// When the owner reloads on resize itself, this view returns false so the same resize does
		// not reload twice.
		if (getOwner() != null && getOwner().needsReloadingWhenResize())
			return false;

		return (isLoadingSizeChanged() && reloadsWhenResize());
	}

	public void keyboardWillHide() {}

	public void keyboardWillShowForHeight(float height) {}

	@Override
	public void layoutSubviews() {
		super.layoutSubviews();

		// No reload while disappeared or mid-rotation. Otherwise a reload runs for a size that is
		// about to change again.
		if (mDisappeared || isRotatingOrientation())
			return;

		if (needsReloadingWhenResize())
			reloadData();
	}

	public void loadScriptContextWithHandler(RunBlock handler) {}

	/**
	 * Reading the file and evaluating it run through addOperation. If the file yields no script,
	 * the handler is never called. The handler gets the context only after the script has been
	 * evaluated. For example, filename "main.js", catalog name "Shop" and app ID "app" give the
	 * context name "main.js - Shop :: app". mCatalog must be set by the time the context is
	 * created.
	 */
	public void loadScriptContentsOfFileWithHandler(String path, RunBlock handler) {
		final String _path = path;
		final RunBlock completion = handler;

		addOperation(new Runnable() {
			@Override
			public void run() {
				String script = getResourceLoader().getStringWithContentsOfFile(_path);
				if (script != null) {
					String basePath = NSString.getStringByDeletingLastPathComponent(_path);
					final String filename = NSString.getLastPathComponent(_path);

					getScriptRuntime().createContextForBasePathWithHandler(basePath, new RunBlock() {
						@Override
						public void run(Object object) {
							BKScriptContext scriptContext = (BKScriptContext)object;
							scriptContext.setName(String.format("%s - %s :: %s", filename, mCatalog.getName(), mCatalog.getAppID()));
							scriptContext.setIdentifier(mContextIdentifier);
							scriptContext.setFilename(filename);
							if (BaseKit.isDebuggable()) {
								scriptContext.setSourcePath(getSourcePathForScriptPath(_path));
							}

							// Configured before evaluation, so the script sees whatever this adds
							// to the context.
							configureScriptContext(scriptContext);

							// executes script.
							scriptContext.evaluateScriptAtPath(script, _path);

							// runs completion handler.
							completion.run(scriptContext);
						}	// of run(context)
					});
				}	// of if
			}	// of run()
		});
	}

	@Override
	public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
		PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
		if (paneView != null) {
			paneView.didAppearOnOwner();
		}

		if (mDelegate != null) {
			mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
		}
	}

	@Override
	public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
		final PanesObjectView _panesView = panesView;
		final DisplayUnit _displayUnit = displayUnit;

		final PanesHeaderView headerView = new PanesHeaderView(getContext(), panesView.getBounds());
		Size size = panesView.getBounds().size();
		if (panesView.getHeaderWidth() > 0) {
			size.width = panesView.getHeaderWidth();
		}
		if (panesView.getHeaderHeight() > 0) {
			size.height = panesView.getHeaderHeight();
		}
		int mask = (panesView.isVerticalNavibar() ? 16 : 2);
		headerView.setDelegate(mDelegate);
		headerView.setOwner(panesView);
		headerView.setLayout(mLayout);
		headerView.setFrame(new Rect(size));
		headerView.setAutoresizingMask(mask);

		// When the unit still needs extending, the header is returned at once and filled in only
		// when extension completes. The panes view is told through
		// didExtendDisplayUnitForHeaderView. Otherwise the unit is set right away.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			headerView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					headerView.setDisplayUnit(_displayUnit, _panesView.getCatalog());

					// Sized to its contents only when neither header width nor height is fixed. If
					// either is set, the frame built above is kept.
					if (_panesView.getHeaderWidth() == 0 && _panesView.getHeaderHeight() == 0)
						headerView.sizeToFit();

					_panesView.didExtendDisplayUnitForHeaderView(headerView);
				}
			});
		} else {
			headerView.setDisplayUnit(displayUnit, _panesView.getCatalog());

			if (_panesView.getHeaderWidth() == 0 && _panesView.getHeaderHeight() == 0)
				headerView.sizeToFit();
		}

		return headerView;
	}

	@Override
	public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
		final PanesObjectView _panesView = panesView;
		final DisplayUnit _displayUnit = displayUnit;
		final int _index = index;

		final PanesNavibarViewCell navibarCell = new PanesNavibarViewCell(getContext(), new Rect(panesView.getNavibarCellSize()));
		navibarCell.setDelegate(mDelegate);
		navibarCell.setOwner(panesView);
		navibarCell.setLayout(mLayout);
		navibarCell.setIndex(index);
		navibarCell.setAutoresizingMask(0);

		// The cell is returned before extension finishes.
		// didExtendDisplayUnitForNavibarCellAtIndex reports the same index it was built with.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			navibarCell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					navibarCell.setDisplayUnit(_displayUnit, _panesView.getCatalog());
					_panesView.didExtendDisplayUnitForNavibarCellAtIndex(navibarCell, _index);
				}
			});
		} else {
			navibarCell.setDisplayUnit(_displayUnit, _panesView.getCatalog());
		}

		return navibarCell;
	}

	@Override
	public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
		final PanesObjectView _panesView = panesView;
		final DisplayUnit _displayUnit = displayUnit;
		final int _index = index;

		final PanesPaneView paneView = new PanesPaneView(getContext(), new Rect(panesView.getPaneSize()));
		paneView.setDelegate(mDelegate);
		paneView.setOwner(panesView);
		paneView.setLayout(mLayout);
		paneView.setIndex(index);
		paneView.setAutoresizingMask(18);

		// The pane is returned before extension finishes. didExtendDisplayUnitForPaneViewAtIndex
		// reports the same index it was built with.
		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			paneView.extendDisplayUnit(displayUnit, _panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					paneView.setDisplayUnit(_displayUnit, _panesView.getCatalog());
					_panesView.didExtendDisplayUnitForPaneViewAtIndex(paneView, _index);
				}
			});
		} else {
			paneView.setDisplayUnit(_displayUnit, _panesView.getCatalog());
		}

		return paneView;
	}

	@Override
	public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
		final PanesObjectView _panesView = panesView;
		final DisplayUnit _displayUnit = displayUnit;

		final PanesToolbarView toolbarView = new PanesToolbarView(getContext(), panesView.getBounds());
		Size size = panesView.getBounds().size();
		if (panesView.getToolbarHeight() > 0) {
			size.height = panesView.getToolbarHeight();
		}
		int mask = 2;
		toolbarView.setDelegate(mDelegate);
		toolbarView.setOwner(panesView);
		toolbarView.setLayout(mLayout);
		toolbarView.setFrame(new Rect(size));
		toolbarView.setAutoresizingMask(mask);

		if (displayUnit != null && panesView.extendsData() && !displayUnit.isExtended()) {
			toolbarView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
				@Override
				public void run(Object object) {
					toolbarView.setDisplayUnit(_displayUnit, _panesView.getCatalog());

					// A toolbar with a fixed height keeps its frame. Only height 0 sizes it to its
					// contents.
					if (_panesView.getToolbarHeight() == 0)
						toolbarView.sizeToFit();

					_panesView.didExtendDisplayUnitForToolbarView(toolbarView);
				}
			});
		} else {
			toolbarView.setDisplayUnit(displayUnit, _panesView.getCatalog());

			if (_panesView.getToolbarHeight() == 0)
				toolbarView.sizeToFit();
		}

		return toolbarView;
	}

	public void performAction(String action, PapyrusActionParams actionParams) {
		// Actions not matched below are ignored silently.
		if (action.equals("property")) {
			HashMap<String,Object> props = actionParams.paramsForProperty("properties");
			setProperties(props);
			return;
		}

		if (action.equals("reload")) {
			// Both flags are overwritten on every reload. A reload without them resets them to
			// false.
			mKeepsPositionWhenLoading = actionParams.boolValueForProperty("keeps-position", false);
			mSuppressActionWhenLoading = actionParams.boolValueForProperty("suppress-action", false);
			reloadData();
			return;
		}

		if (action.equals("script")) {
			performScriptForParams(actionParams);
			return;
		}

		if (action.equals("show")) {
			// With toggle, a visible view is hidden. In every other case the view is shown.
			boolean toggle = actionParams.boolValueForProperty("toggle", false);
			if (toggle && !isHidden()) {
				setHidden(true);
			} else {
				setHidden(false);
			}
			return;
		}

		if (action.equals("hide")) {
			setHidden(true);
			return;
		}

		if (action.equals("prompt")) {
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(actionParams, null);
			ArrayList<String> labels = prompt.getButtonLabels();
			// A cancel label is passed only when the prompt asks for a cancel button. The prompt
			// is stored only after it has been shown.
			promptMessageWithNumber(9999, prompt.getTitle(), prompt.getMessage(),
					(prompt.hasCancelButton() ?
							BKResources.getLocalizedString(R.string.label_cancel, "취소") : null), labels);
			mActionPrompt = prompt;
			return;
		}

		if (action.equals("back")) {
			handleBackPressed(false);
			return;
		}
	}

	/**
	 * Does nothing when the params carry no "action". The check of mDisappeared happens when the
	 * delayed block runs, not when it is posted, so a view that went away in between fires
	 * nothing. A popup or bottom sheet is closed only after the action has fired, and both may be
	 * closed.
	 */
	public void performActionForParams(final PapyrusActionParams actionParams, final PapyrusActionDispatcher actionDispatcher) {
		final String action = actionParams.valueForProperty("action");

		if (action != null) {
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					if (!mDisappeared) {
						didFireAction(action, actionDispatcher, actionParams);

						boolean close = actionParams.boolValueForProperty("close-popup", false);
						if (close) {
							dismissPopupView();
						}
						close = actionParams.boolValueForProperty("close-bottom-sheet", false);
						if (close) {
							dismissBottomSheetView();
						}
					}
				}	// of run()
			});
		}
	}

	public void performActionWhenBack() {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? (String)topSection.valueForProperty("action-when-back", null) : null);

		if (action != null) {
			// Entries under "params" are copied up as top-level properties. Each value is cast to
			// String, so a non-string value there throws ClassCastException.
			HashMap<String,Object> paramsWhenBack = topSection.paramsForProperty("params-when-back");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenBack);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			final String actionWhenBack = action;
			// The action is posted to run after a short delay, but the post action and post script
			// below run right away. So both run before didFireAction. Unlike
			// performActionForParams, nothing here checks mDisappeared.
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenBack, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenCancel() {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? (String)topSection.valueForProperty("action-when-cancel", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenCancel = topSection.paramsForProperty("params-when-cancel");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenCancel);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			final String actionWhenCancel = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenCancel, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenDataChanged(String key, HashMap<String,Object> data) {
		PapyrusTopSection topSection = getTopSection();
		// Fires only when the top section defines "action-when-data-changed". With no top section,
		// nothing happens.
		String action = (topSection != null ? (String)topSection.valueForProperty("action-when-data-changed", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenDataChanged = topSection.paramsForProperty("params-when-data-changed");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenDataChanged);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String _key : rawParams.keySet()) {
					actionParams.setValueForProperty(_key, (String)rawParams.get(_key));
				}
			}

			// Runs after the "params" copy, so a changed data key overrides a "params" entry with
			// the same name. Values must be strings.
			for (String _key : data.keySet()) {
				actionParams.setValueForProperty(_key, (String)data.get(_key));
			}

			final String actionWhenDataChanged = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenDataChanged, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenKeyDown(int keyCode) {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? (String)topSection.valueForProperty("action-when-key-down", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenKeyDown = topSection.paramsForProperty("params-when-key-down");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenKeyDown);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			// Set after the "params" copy, so the pressed key code always wins over a "key" entry
			// in params.
			actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

			final String actionWhenKeyDown = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenKeyDown, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

	public void performActionWhenKeyUp(int keyCode) {
		final PapyrusTopSection topSection = getTopSection();
		String action = (topSection != null ? (String)topSection.valueForProperty("action-when-key-up", null) : null);

		if (action != null) {
			HashMap<String,Object> paramsWhenKeyUp = topSection.paramsForProperty("params-when-key-up");
			HashMap<String,Object> rawParams;

			final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(paramsWhenKeyUp);
			rawParams = actionParams.paramsForProperty("params");
			if (!rawParams.isEmpty()) {
				for (String key : rawParams.keySet()) {
					actionParams.setValueForProperty(key, (String)rawParams.get(key));
				}
			}

			// Set after the "params" copy, so the released key code always wins over a "key" entry
			// in params.
			actionParams.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

			final String actionWhenKeyUp = action;
			BaseKit.performBlockAfterDelay(10, new Runnable() {
				@Override
				public void run() {
					didFireAction(actionWhenKeyUp, null, actionParams);
				}
			});

			performPostActionForParams(actionParams, null);
			performPostScriptForParams(actionParams);
		}
	}

}
