/*
 * Shows a set of swipeable panes, one per display unit taken from a store catalog, with an
 * optional header, a tile-based navigation bar and a toolbar built for the current pane. setObject
 * reads the configuration, didLoadObject builds the header and navibar, and reloadData fills
 * mDisplayUnits from the catalog. That list feeds both the paging view and the navibar through the
 * data-source callbacks, so page i and tile i stand for the same unit. When data comes from a URL,
 * file, script or the main store, requestPanes refreshes the catalog asynchronously and rebuilds
 * the units on the main thread. Each pane change goes through didMoveToPaneAtIndex, which syncs
 * the navibar, swaps the toolbar, resumes the pane, records mCurrentPane and fires the paging
 * action and script, while most lookups fan out to loaded panes, navibar cells, header and toolbar
 * before the superclass.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry.BKDirection;
import net.jalsavo.basekit.BKGeometry.BKGravity;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKPageScrollView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BKTileView.IndexPath;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as data source and delegate for its own paging view and navibar tile view; the pane,
 * navibar cell, header and toolbar views themselves come from the owner through getDataSource.
 */
public class PanesObjectView extends ContainerObjectView implements BKPageScrollView.DataSource, BKPageScrollView.Delegate,
        BKTileView.DataSource, BKTileView.Delegate {

	/**
	 * Optional callbacks for an owner that implements this: scrollViewDidScroll forwards every
	 * scroll event, and didMoveToPaneAtIndex reports each completed pane move.
	 */
	public interface Delegate extends UIScrollView.Delegate {
		void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index);
	}

	/**
	 * Builds the subviews for a display unit; getDataSource obtains it by casting the owner to
	 * StoreBaseView, so the owner must be one.
	 */
	public interface DataSource {
		PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index);
		PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index);
		PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit);
		PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit);
	}

	/**
	 * Store used by updateDataOfNameWithHandler; setOwner updates it only for a non-null owner, so
	 * clearing the owner keeps the previous store.
	 */
	private MainStore mMainStore;
	private StoreCatalog mCatalog;
	private String mName;
	private String mAlternateName;
	/**
	 * Optional category that narrows what getDisplayUnitAtIndex and getNumberOfDisplayUnits read;
	 * null means the whole list.
	 */
	private DisplayUnit mCategory;
	private String mSubcatalog;
	/**
	 * Index last handled by didMoveToPaneAtIndex; BaseKit.NotFound until the first move, unlike
	 * getCurrentPane, which asks the paging view.
	 */
	private int mCurrentPane;
	/**
	 * One-shot target page for the next reloadPanes, set from focused-pane or restored state and
	 * reset to BaseKit.NotFound once used.
	 */
	private int mPaneToFocus;
	/**
	 * Fixed pane count from number-of-panes; 0 means the count comes from the catalog.
	 */
	private int mNumberOfPanes;
	private boolean mHasHeader;
	private boolean mHasNavibar;
	private boolean mHasToolbar;
	private boolean mSingleMode;
	private boolean mWeekdayMode;
	/**
	 * True when lazy-loading is off: data then loads once in didLoadObject instead of on every
	 * didActivate.
	 */
	private boolean mLoadsImmediately;
	private boolean mBackgroundLoading;
	private boolean mExtendsData;
	private boolean mDataDownloadable;
	private boolean mShowsThrobber;
	private boolean mScrollsOverHeader;
	private boolean mAutoHidesToolbar;
	private boolean mAutoMinimizesToolbar;
	private boolean mAnimatesToolbar;
	private float mHeaderWidth;
	private float mHeaderHeight;
	private Size mNavibarCellSize;
	private BKGravity mToolbarPosition;                    // has-toolbar=YES
	private float mToolbarHeight;                            // has-toolbar=YES
	private BKGravity mNavibarPosition;                    // has-navibar=YES
	private boolean mInnerNavibar;                        // has-navibar=YES
	private boolean mNavibarInToolbar;                    // has-navibar=YES
	private boolean mNavibarCenterAlign;                    // has-navibar=YES
	private boolean mVerticalNavibar;                        // has-navibar=YES
	private int mWeekdayOffset;
	private boolean mMondayIsFirst;
	/**
	 * Milliseconds used by hideToolbarAnimated and showToolbarAnimated; set from
	 * toolbar-animate-duration only when animates-toolbar is on, otherwise left at 0.
	 */
	private long mToolbarAnimateDuration;
	private Uri mDataURL;
	private String mDataPath;
	private String mDataKey;
	private String mFilename;
	private String mDataScript;
	private PanesHeaderView mHeaderView;
	private BKTileView mNavibarView;
	private PanesToolbarView mToolbarView;
	/**
	 * Units built by buildDisplayUnits; its size is both the page count and the tile count, and
	 * entries may be null.
	 */
	private ArrayList<DisplayUnit> mDisplayUnits;
	/**
	 * Outer scroll view holding the paging view and, depending on configuration, the header,
	 * navibar and toolbar; its content size is set in layoutSubviews.
	 */
	private BKScrollView mScrollView;
	private BKPageScrollView mPanesView;
	/**
	 * Offset at the last scroll step large enough to count, used by scrollViewDidScroll to tell
	 * direction.
	 */
	private float mLastScrollOffsetY;
	/**
	 * Direction latch for toolbar auto-hide: false after a forward step, true after a backward
	 * one, so hide or show fires only once per change of direction.
	 */
	private boolean mScrollsToForward;

	private boolean mUsesCollection;

	public PanesObjectView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Reports a zero size whatever helper and frame are given.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		return new Size(0, 0);
	}

	/**
	 * Fires action-when-paging, if set, with params from params-when-paging plus every non-empty
	 * string entry of the current pane's data dictionary; e.g. {title:"A", count:3, note:""} adds
	 * only title. Reads mCurrentPane, so it must run after that field is updated.
	 */
	private void performActionWhenPaging() {
		String action = valueForProperty("action-when-paging", null);

		if (action != null) {
			HashMap<String, Object> actionParams = paramsForProperty("params-when-paging");
			PapyrusActionParams params = new PapyrusDataActionParams(actionParams);

			DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
			if (displayUnit != null) {
				HashMap<String, Object> dataDict = displayUnit.getDataDict();
				for (String key : dataDict.keySet()) {
					Object object = dataDict.get(key);
					if (object instanceof String) {
						String value = (String) object;
						if (value.length() > 0) {
							params.setValueForProperty(key, value);
						}
					}
				}
			}

			didFireAction(action, params);
		}
	}

	private void performActionWhenReachWithPosition(String position) {
		String action = valueForProperty(String.format("action-when-reach@%s", position), null);
		if (action == null) {
			action = valueForProperty("action-when-reach", null);
		}

		if (action != null) {
			HashMap<String, Object> actionParams = paramsForProperty(String.format("params-when-reach@%s", position));
			if (actionParams == null || actionParams.size() == 0) {
				actionParams = paramsForProperty("params-when-reach");
			}

			PapyrusActionParams params = new PapyrusDataActionParams(actionParams);

			DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
			if (displayUnit != null) {
				HashMap<String, Object> dataDict = displayUnit.getDataDict();
				for (String key : dataDict.keySet()) {
					Object object = dataDict.get(key);
					if (object instanceof String) {
						String value = (String) object;
						if (value.length() > 0) {
							params.setValueForProperty(key, value);
						}
					}
				}
			}

			didFireAction(action, params);
		}
	}

	/**
	 * Runs script-when-paging for the current pane. If form-when-paging names a form, the script
	 * runs only when validateFormDataForIdentifier passes and then gets that form's data; with no
	 * current display unit it runs without one.
	 */
	private void performScriptWhenPaging() {
		String script = valueForProperty("script-when-paging", null);
		if (script != null) {
			String formIdentifier = valueForProperty("form-when-paging", null);
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
				DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
				if (displayUnit != null) {
					performScriptForDisplayUnit(script, displayUnit, formData);
				} else {
					performScript(script, formData);
				}
			}
		}
	}

	private void performScriptWhenReachWithPosition(String position) {
		String script = valueForProperty(String.format("script-when-reach@%s", position), null);
		if (script == null) {
			script = valueForProperty("script-when-reach", null);
		}

		if (script != null) {
			String formIdentifier = valueForProperty(String.format("form-when-reach@%s", position), null);
			if (formIdentifier == null) {
				formIdentifier = valueForProperty("form-when-reach", null);
			}
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				HashMap<String, Object> formData = formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null;
				DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
				if (displayUnit != null) {
					performScriptForDisplayUnit(script, displayUnit, formData);
				} else {
					performScript(script, formData);
				}
			}
		}
	}

	public boolean animatesToolbar() {
		return mAnimatesToolbar;
	}

	/**
	 * Gives each entry without an "id" a generated one, writing into the same maps. The counter
	 * advances for every entry lacking an id, and a non-null value under mDataKey replaces the
	 * generated text; e.g. with name "news" and key "slug", an entry {slug:"x"} gets "x" and a
	 * following id-less entry without slug gets "news:2". Entries must be maps or the cast fails.
	 */
	public ArrayList<Object> assignIdentifierToDataArray(ArrayList<Object> dataArray) {
		ArrayList<Object> modifiedDataArray = new ArrayList<Object>(dataArray.size());
		int i = 1;
		for (HashMap<String, Object> dataDict : (ArrayList<HashMap<String, Object>>) (ArrayList) dataArray) {
			if (NSDictionary.getStringForKey(dataDict, "id") == null) {
				String identifier = String.format("%s:%d", mName, i++);
				if (mDataKey != null && NSDictionary.getStringForKey(dataDict, mDataKey) != null) {
					identifier = NSDictionary.getStringForKey(dataDict, mDataKey);
				}
				dataDict.put("id", identifier);
			}
			modifiedDataArray.add(dataDict);
		}

		return modifiedDataArray;
	}

	public boolean autoHidesToolbar() {
		return mAutoHidesToolbar;
	}

	public boolean autoMinimizesToolbar() {
		return mAutoMinimizesToolbar;
	}

	/**
	 * Rebuilds mDisplayUnits from index 0; a positive mNumberOfPanes overrides the catalog count,
	 * so with number-of-panes 5 and 3 catalog units, indexes 3 and 4 get whatever
	 * getPaneDisplayUnitAtIndex returns, possibly null. The paging view and navibar must be
	 * reloaded afterwards, since their counts come from this list.
	 */
	public void buildDisplayUnits() {
		int numberOfPanes = getNumberOfDisplayUnits();
		if (mNumberOfPanes > 0) {
			numberOfPanes = mNumberOfPanes;
		}

		mDisplayUnits = new ArrayList<DisplayUnit>();
		for (int i = 0; i < numberOfPanes; i++) {
			DisplayUnit displayUnit = getPaneDisplayUnitAtIndex(i);
			mDisplayUnits.add(displayUnit);
		}
	}

	/**
	 * Reattaches the callbacks dropped by didDeactivate; in lazy mode each activation also reloads
	 * data.
	 */
	@Override
	public void didActivate() {
		super.didActivate();

		mPanesView.setDataSource(this);
		mPanesView.setDelegate(this);
		if (mNavibarView != null) {
			mNavibarView.setDataSource(this);
			mNavibarView.setDelegate(this);
		}

		if (!mLoadsImmediately) {
			reloadData();
		}
	}

	/**
	 * Detaches the callbacks so the paging view and navibar stop calling into this view while it
	 * is inactive.
	 */
	@Override
	public void didDeactivate() {
		super.didDeactivate();

		mPanesView.setDataSource(null);
		mPanesView.setDelegate(null);
		if (mNavibarView != null) {
			mNavibarView.setDataSource(null);
			mNavibarView.setDelegate(null);
		}
	}

	/**
	 * Calls didAppear on the header only while it is attached to a parent.
	 */
	public void didExtendDisplayUnitForHeaderView(PanesHeaderView headerView) {
		if (headerView.getParent() != null) {
			headerView.didAppear();
		}
	}

	public void didExtendDisplayUnitForNavibarCellAtIndex(PanesNavibarViewCell cell, int index) {
		if (cell.getParent() != null) {
			cell.didAppear();
		}
	}

	/**
	 * Only the current pane is told to appear, and only while attached; other panes get didAppear
	 * later from resumePaneAtIndex when they become current.
	 */
	public void didExtendDisplayUnitForPaneViewAtIndex(PanesPaneView paneView, int index) {
		if (paneView.getParent() != null && index == mCurrentPane) {
			paneView.didAppear();
		}
	}

	public void didExtendDisplayUnitForToolbarView(PanesToolbarView toolbarView) {
		if (toolbarView.getParent() != null) {
			toolbarView.didAppear();
		}
	}

	/**
	 * Header and navibar are built after the superclass has loaded the object; with lazy-loading
	 * off, data loads right here instead of in didActivate.
	 */
	@Override
	public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.didLoadObject(object, helper);

		if (mHasHeader) {
			loadHeaderViewWithHelper(helper);
		}
		if (mHasNavibar) {
			loadNavibarViewWithHelper(helper);
		}
		if (mLoadsImmediately) {
			reloadData();
		}
	}

	/**
	 * Order matters: the navibar and toolbar read the paging view's current page, while
	 * mCurrentPane is updated only afterwards, and the paging action and script read mCurrentPane,
	 * as does getStateParams, so they come last. Scroll tracking is reset so toolbar auto-hide
	 * starts fresh on each pane.
	 */
	public void didMoveToPaneAtIndex(int index, boolean animated) {
		if (mHasNavibar) {
			// A horizontal navibar holds tiles in row 0 at column index; a vertical one in column
			// 0 at row index, matching tileViewDidSelectCellAtIndexPath.
			IndexPath indexPath = new IndexPath(0, index);
			if (mVerticalNavibar) {
				indexPath = new IndexPath(index, 0);
			}
			if (mNavibarCenterAlign) {
				mNavibarView.scrollTileAtIndexPathToCenter(indexPath, animated);
			} else {
				mNavibarView.scrollTileAtIndexPathToVisible(indexPath, animated);
			}

			updateNavibarView();
		}

		if (mHasToolbar) {
			reloadToolbarView();
		}

		resumePaneAtIndex(index);

		updateStatus();

		mLastScrollOffsetY = 0f;
		mScrollsToForward = true;
		mCurrentPane = index;

		if (savesState()) {
			saveState();
		}

		performActionWhenPaging();
		performScriptWhenPaging();

		if (getOwner() instanceof Delegate) {
			((Delegate) (getOwner())).panesViewDidAppearPaneAtIndex(this, index);
		}
	}

	/**
	 * Navibar tile i matches page i, so the page count bounds both loops here and in the other
	 * fan-out methods below.
	 */
	@Override
	public void disappearSubviews() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.didDisappear();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.didDisappear();
				}
			}
		}

		if (mHeaderView != null) {
			mHeaderView.didDisappear();
		}

		if (mToolbarView != null) {
			mToolbarView.didDisappear();
		}
	}

	/**
	 * Besides the superclass caches, drops the pages the paging view holds offscreen.
	 */
	@Override
	public void discardCaches() {
		super.discardCaches();

		unloadOffscreenPanes();
	}

	@Override
	public void discardCachesForSubViews() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.discardCaches();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.discardCaches();
				}
			}
		}
	}

	public boolean extendsData() {
		return mExtendsData;
	}

	public String getAlternateName() {
		return mAlternateName;
	}

	public StoreCatalog getCatalog() {
		return mCatalog;
	}

	public DisplayUnit getCategory() {
		return mCategory;
	}

	/**
	 * Looks the category up in the main catalog, then in the named subcatalog; if both fail it
	 * builds a bare unit with has-own-sbml "yes" whose catalog is the subcatalog when one was
	 * searched, else the main catalog. Never returns null.
	 */
	public DisplayUnit getCategoryForIdentifierInSubcatalog(final String categoryIdentifier, String subcatalogIdentifier) {
		DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryIdentifier);

		String catalogIdentifier = mCatalog.getIdentifier();
		if (category == null && subcatalogIdentifier != null) {
			category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
			catalogIdentifier = subcatalogIdentifier;
		}

		if (category == null) {
			HashMap<String, Object> categoryDict = new HashMap<String, Object>() {{
				put("id", categoryIdentifier);
				put("has-own-sbml", "yes");
			}};
			category = new DisplayUnit(categoryIdentifier, "category", catalogIdentifier, categoryDict);
		}
		return category;
	}

	/**
	 * Same resolution as getCategoryForIdentifierInSubcatalog with both identifiers read from
	 * params; returns null when params carry no category, which performAction then stores through
	 * setCategory.
	 */
	public DisplayUnit getCategoryForParams(PapyrusActionParams params) {
		final String categoryIdentifier = params.valueForProperty("category");
		if (categoryIdentifier != null) {
			DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryIdentifier);

			String subcatalogIdentifier = params.valueForProperty("subcatalog");
			String catalogIdentifier = mCatalog.getIdentifier();
			if (category == null && subcatalogIdentifier != null) {
				category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
				catalogIdentifier = subcatalogIdentifier;
			}

			if (category == null) {
				HashMap<String, Object> categoryDict = new HashMap<String, Object>() {{
					put("id", categoryIdentifier);
					put("has-own-sbml", "yes");
				}};
				category = new DisplayUnit(categoryIdentifier, "category", catalogIdentifier, categoryDict);
			}
			return category;
		}
		return null;
	}

	/**
	 * Asks the paging view, so it can differ from mCurrentPane until didMoveToPaneAtIndex has run.
	 */
	public int getCurrentPane() {
		return mPanesView.getCurrentPage();
	}

	/**
	 * One-based pane number, e.g. index 0 gives PANE "1".
	 */
	public HashMap<String, Object> getDataDictForPaneAtIndex(int index) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		dataDict.put("PANE", NSString.getStringWithInteger(index + 1));
		return dataDict;
	}

	public String getDataKey() {
		return mDataKey;
	}

	public String getDataPath() {
		return mDataPath;
	}

	public String getDataScript() {
		return mDataScript;
	}

	/**
	 * The cast throws unless the owner is a StoreBaseView; StoreBaseView must implement DataSource
	 * for this to compile.
	 */
	public DataSource getDataSource() {
		return (StoreBaseView) (getOwner());
	}

	public Uri getDataURL() {
		return mDataURL;
	}

	/**
	 * With a filename, the Texts resource of that name is used; without one, the data URL, which
	 * may be null.
	 */
	public Uri getDataURLForPanes() {
		if (mFilename != null) {
			Uri dataURL = getResourceURLWithName(mFilename, "Texts");

			// INFO: if file is not exist, create dummy url
			if (dataURL == null) {
				dataURL = NSURL.getURLWithString("file://");
			}

			return dataURL;
		} else {
			return mDataURL;
		}
	}

	/**
	 * Reads straight from the catalog rather than mDisplayUnits, picking the collection or panes
	 * list, with or without the category.
	 */
	public DisplayUnit getDisplayUnitAtIndex(int index) {
		if (mCategory != null) {
			if (mUsesCollection) {
				return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
			} else {
				return mCatalog.getDisplayUnitAtIndexInPanesOfNameForCategory(index, mName, mCategory.getIdentifier());
			}
		} else {
			if (mUsesCollection) {
				return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
			} else {
				return mCatalog.getDisplayUnitAtIndexInPanesOfName(index, mName);
			}
		}
	}

	/**
	 * Falls back to a bare "panes" unit with has-own-sbml "yes" under mName, so never returns
	 * null.
	 */
	public DisplayUnit getDisplayUnitForIdentifier(final String displayUnitIdentifier) {
		DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitIdentifier);
		if (displayUnit == null) {
			HashMap<String, Object> displayUnitDict = new HashMap<String, Object>() {{
				put("id", displayUnitIdentifier);
				put("has-own-sbml", "yes");
			}};
			displayUnit = new DisplayUnit(displayUnitIdentifier, "panes", mName, displayUnitDict);
		}
		return displayUnit;
	}

	@Override
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = super.getEnvironment();
		if (environment == null) {
			environment = new HashMap<String, String>();
		}

		// E.g. number-of-panes 0 and a paging view of 4 pages gives "4".
		environment.put("PANE_COUNT", NSString.getStringWithInteger(getNumberOfPanes()));

		return environment;
	}

	@Override
	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
		if (environment == null) {
			environment = new HashMap<String, String>();
		}

		return environment;
	}

	/**
	 * First non-null form data wins: loaded panes in page order, then the toolbar, then the
	 * superclass; header and navibar cells are not searched.
	 */
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				HashMap<String, Object> object = paneView.getFormDataForIdentifier(identifier);
				if (object != null) {
					return object;
				}
			}
		}

		if (mToolbarView != null) {
			HashMap<String, Object> object = mToolbarView.getFormDataForIdentifier(identifier);
			if (object != null) {
				return object;
			}
		}

		return super.getFormDataForIdentifier(identifier);
	}

	public DisplayUnit getHeaderDisplayUnit() {
		String displayUnitIdentifier = valueForProperty("header-display-unit", null);
		if (displayUnitIdentifier != null) {
			return getDisplayUnitForIdentifier(displayUnitIdentifier);
		}
		return null;
	}

	public float getHeaderHeight() {
		return mHeaderHeight;
	}

	public float getHeaderWidth() {
		return mHeaderWidth;
	}

	@Override
	public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
		return null;
	}

	@Override
	public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
		return null;
	}

	/**
	 * Search order is loaded panes, navibar cells, header, toolbar, then the superclass, returning
	 * the first non-null answer; the lookups below use the same order under the same lock on this.
	 */
	@Override
	public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {
		synchronized (this) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
				if (paneView != null) {
					StoreBaseView hostView = paneView.getHostViewForObjectView(objectView);
					if (hostView != null) {
						return hostView;
					}
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						StoreBaseView hostView = cell.getHostViewForObjectView(objectView);
						if (hostView != null) {
							return hostView;
						}
					}
				}
			}

			if (mHeaderView != null) {
				StoreBaseView hostView = mHeaderView.getHostViewForObjectView(objectView);
				if (hostView != null) {
					return hostView;
				}
			}

			if (mToolbarView != null) {
				StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
				if (hostView != null) {
					return hostView;
				}
			}
		}

		return super.getHostViewForObjectView(objectView);
	}

	/**
	 * First matches the identifiers of catalog units, then reads value as a one-based number; e.g.
	 * with 5 panes "3" gives 2, while "0" or "6" give BaseKit.NotFound. value must not be null.
	 */
	public int getIndexOfPaneForIdentifier(String value) {
		int numberOfPanes = getNumberOfDisplayUnits();
		if (mNumberOfPanes > 0) {
			numberOfPanes = mNumberOfPanes;
		}

		for (int i = 0; i < numberOfPanes; i++) {
			DisplayUnit displayUnit = getDisplayUnitAtIndex(i);
			if (displayUnit != null && value.equals(displayUnit.getIdentifier())) {
				return i;
			}
		}

		int index = NSString.integerValue(value);
		if (index > 0) {
			index--;        // index는 0부터
			if (index < numberOfPanes) {
				return index;
			}
		}

		return BaseKit.NotFound;
	}

	/**
	 * Calendar gives 1 for Sunday through 7 for Saturday, shifted here to 0-6. With mondayIsFirst,
	 * (d + 7 - 1) % 7 makes Monday 0 and Sunday 6; e.g. Wednesday 3 becomes 2, and with
	 * weekday-offset 2 the result is 4.
	 */
	public int getIndexOfPaneForWeekday() {
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // (0-6), 0 = Sunday

		if (mMondayIsFirst) {
			dayOfWeek += 7;
			dayOfWeek = (dayOfWeek - 1) % 7;
		}

		return mWeekdayOffset + dayOfWeek;
	}

	public String getName() {
		return mName;
	}

	public Size getNavibarCellSize() {
		if (mNavibarView != null) {
			return mNavibarView.getTileSize();
		}
		return new Size(0f, 0f);
	}

	public BKGravity getNavibarPosition() {
		return mNavibarPosition;
	}

	/**
	 * Same four-way choice as getDisplayUnitAtIndex: collection or panes list, with or without the
	 * category.
	 */
	public int getNumberOfDisplayUnits() {
		if (mCategory != null) {
			if (mUsesCollection) {
				return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
			} else {
				return mCatalog.getNumberOfDisplayUnitsInPanesOfNameForCategory(mName, mCategory.getIdentifier());
			}
		} else {
			if (mUsesCollection) {
				return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
			} else {
				return mCatalog.getNumberOfDisplayUnitsInPanesOfName(mName);
			}
		}
	}

	/**
	 * Both this and getNumberOfTilesInTileView count mDisplayUnits, which keeps page i and tile i
	 * paired.
	 */
	@Override
	public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
		return mDisplayUnits.size();
	}

	/**
	 * A nonzero number-of-panes wins; otherwise the paging view's page count.
	 */
	public int getNumberOfPanes() {
		return mNumberOfPanes == 0 ? mPanesView.getNumberOfPages() : mNumberOfPanes;
	}

	@Override
	public int getNumberOfTilesInTileView(BKTileView tileView) {
		return mDisplayUnits.size();
	}

	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		synchronized (this) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
				if (paneView != null) {
					PapyrusObjectView hostView = paneView.getObjectViewForIdentifier(identifier);
					if (hostView != null) {
						return hostView;
					}
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						PapyrusObjectView hostView = cell.getObjectViewForIdentifier(identifier);
						if (hostView != null) {
							return hostView;
						}
					}
				}
			}

			if (mHeaderView != null) {
				PapyrusObjectView hostView = mHeaderView.getObjectViewForIdentifier(identifier);
				if (hostView != null) {
					return hostView;
				}
			}

			if (mToolbarView != null) {
				PapyrusObjectView hostView = mToolbarView.getObjectViewForIdentifier(identifier);
				if (hostView != null) {
					return hostView;
				}
			}
		}

		return super.getObjectViewForIdentifier(identifier);
	}

	/**
	 * Only the current pane is asked, and only once mCurrentPane is set, before navibar cells,
	 * header and toolbar.
	 */
	@Override
	public PapyrusObjectView getObjectViewForScreenshot() {
		synchronized (this) {
			int numberOfPanes = mPanesView.getNumberOfPages();

			if (mCurrentPane != BaseKit.NotFound) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(mCurrentPane));
				if (paneView != null) {
					PapyrusObjectView hostView = paneView.getObjectViewForScreenshot();
					if (hostView != null) {
						return hostView;
					}
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < numberOfPanes; i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						PapyrusObjectView hostView = cell.getObjectViewForScreenshot();
						if (hostView != null) {
							return hostView;
						}
					}
				}
			}

			if (mHeaderView != null) {
				PapyrusObjectView hostView = mHeaderView.getObjectViewForScreenshot();
				if (hostView != null) {
					return hostView;
				}
			}

			if (mToolbarView != null) {
				PapyrusObjectView hostView = mToolbarView.getObjectViewForScreenshot();
				if (hostView != null) {
					return hostView;
				}
			}
		}

		return super.getObjectViewForScreenshot();
	}

	/**
	 * Adds to the list returned by the superclass the matches of every loaded pane, navibar cell,
	 * header and toolbar.
	 */
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		ArrayList<PapyrusObjectView> objectViewArray = super.getObjectViewsForGroup(group);

		synchronized (this) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
				if (paneView != null) {
					objectViewArray.addAll(paneView.getObjectViewsForGroup(group));
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						objectViewArray.addAll(cell.getObjectViewsForGroup(group));
					}
				}
			}

			if (mHeaderView != null) {
				objectViewArray.addAll(mHeaderView.getObjectViewsForGroup(group));
			}

			if (mToolbarView != null) {
				objectViewArray.addAll(mToolbarView.getObjectViewsForGroup(group));
			}
		}

		return objectViewArray;
	}

	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		ArrayList<PapyrusObjectView> objectViewArray = super.getObjectViewsForOwner(owner);

		synchronized (this) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
				if (paneView != null) {
					objectViewArray.addAll(paneView.getObjectViewsForOwner(owner));
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						objectViewArray.addAll(cell.getObjectViewsForOwner(owner));
					}
				}
			}

			if (mHeaderView != null) {
				objectViewArray.addAll(mHeaderView.getObjectViewsForOwner(owner));
			}

			if (mToolbarView != null) {
				objectViewArray.addAll(mToolbarView.getObjectViewsForOwner(owner));
			}
		}

		return objectViewArray;
	}

	/**
	 * Without pane-display-unit this is the catalog unit. With it, the named unit receives this
	 * pane's PANE number, and its data is appended into the catalog unit, or it takes the catalog
	 * unit's place when there is none.
	 */
	public DisplayUnit getPaneDisplayUnitAtIndex(int index) {
		DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
		String displayUnitIdentifier = valueForProperty("pane-display-unit", null);
		if (displayUnitIdentifier != null) {
			DisplayUnit extendedDisplayUnit = getDisplayUnitForIdentifier(displayUnitIdentifier);
			if (extendedDisplayUnit != null) {
				extendedDisplayUnit.appendDataDict(getDataDictForPaneAtIndex(index));
				if (displayUnit != null) {
					displayUnit.appendDataDict(extendedDisplayUnit.getDataDict());
				} else {
					displayUnit = extendedDisplayUnit;
				}
			}
		}

		return displayUnit;
	}

	public Size getPaneSize() {
		return mPanesView.getPageSize();
	}

	public ArrayList<Object> getScriptArgumentsForPanes(BKScriptContext scriptContext) {
		return new ArrayList<Object>();
	}

	/**
	 * currentPane is stored as decimal text; subcatalog and category are stored only when set.
	 */
	@Override
	public HashMap<String, Object> getStateParams() {
		HashMap<String, Object> stateParams = new HashMap<String, Object>();

		if (mSubcatalog != null) {
			stateParams.put("subcatalog", mSubcatalog);
		}
		if (mCategory != null) {
			stateParams.put("category", mCategory.getIdentifier());
		}
		stateParams.put("currentPane", String.valueOf(mCurrentPane));

		return stateParams;
	}

	@Override
	public StoreBaseView getStoreViewForIdentifier(String identifier) {
		synchronized (this) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
				if (paneView != null) {
					StoreBaseView hostView = paneView.getStoreViewForIdentifier(identifier);
					if (hostView != null) {
						return hostView;
					}
				}
			}

			if (mNavibarView != null) {
				for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
					IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
					PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
					if (cell != null) {
						StoreBaseView involvingView = cell.getStoreViewForIdentifier(identifier);
						if (involvingView != null) {
							return involvingView;
						}
					}
				}
			}

			if (mHeaderView != null) {
				StoreBaseView involvingView = mHeaderView.getStoreViewForIdentifier(identifier);
				if (involvingView != null) {
					return involvingView;
				}
			}

			if (mToolbarView != null) {
				StoreBaseView involvingView = mToolbarView.getStoreViewForIdentifier(identifier);
				if (involvingView != null) {
					return involvingView;
				}
			}
		}

		return super.getStoreViewForIdentifier(identifier);
	}

	public String getSubcatalog() {
		return mSubcatalog;
	}

	public String getSubcatalogForParams(PapyrusActionParams params) {
		String subcatalogIdentifier = params.valueForProperty("subcatalog");
		if (subcatalogIdentifier != null) {
			return subcatalogIdentifier;
		}
		return null;
	}

	@Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		if (variables == null) {
			variables = new HashMap<String, String>();
		}

		variables.put("PANE_COUNT", NSString.getStringWithInteger(getNumberOfPanes()));

		return variables;
	}

	@Override
	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
		HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		if (variables == null) {
			variables = new HashMap<String, String>();
		}

		return variables;
	}

	public long getToolbarAnimateDuration() {
		return mToolbarAnimateDuration;
	}

	public float getToolbarHeight() {
		return mToolbarHeight;
	}

	public BKGravity getToolbarPosition() {
		return mToolbarPosition;
	}

	/**
	 * Uses the non-empty "value" entry of the current pane's catalog unit, else the superclass
	 * value.
	 */
	@Override
	public String getValue() {
		DisplayUnit displayUnit = getDisplayUnitAtIndex(mCurrentPane);
		if (displayUnit != null) {
			HashMap<String, Object> dataDict = displayUnit.getDataDict();
			String value = NSDictionary.getStringForKey(dataDict, "value");
			if (value != null && value.length() > 0) {
				return value;
			}
		}

		return super.getValue();
	}

	@Override
	public UIView getViewForFooterInTileView(BKTileView tileView) {
		return null;
	}

	@Override
	public UIView getViewForHeaderInTileView(BKTileView tileView) {
		return null;
	}

	public PanesPaneView getViewForPaneAtIndex(int index) {
		return (PanesPaneView) (mPanesView.getViewForPageAtIndex(index));
	}

	@Override
	public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
		return null;
	}

	public int getWeekdayOffset() {
		return mWeekdayOffset;
	}

	/**
	 * Back presses go first to loaded panes, then to navibar cells; the first that handles one
	 * stops the search, and key down and key up below follow the same order.
	 */
	@Override
	public boolean handleBackPressed(boolean backKeyPressed) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null && paneView.handleBackPressed(backKeyPressed)) {
				return true;
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null && cell.handleBackPressed(backKeyPressed)) {
					return true;
				}
			}
		}

		return super.handleBackPressed(backKeyPressed);
	}

	@Override
	public boolean handleDirection(BKDirection direction, Rect frame) {
		return super.handleDirection(direction, frame);
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null && paneView.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null && cell.handleKeyDown(keyCode, event)) {
					return true;
				}
			}
		}

		return super.handleKeyDown(keyCode, event);
	}

	@Override
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null && paneView.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null && cell.handleKeyUp(keyCode, event)) {
					return true;
				}
			}
		}

		return super.handleKeyUp(keyCode, event);
	}

	public boolean hasHeader() {
		return mHasHeader;
	}

	public boolean hasNavibar() {
		return mHasNavibar;
	}

	public boolean hasToolbar() {
		return mHasToolbar;
	}

	/**
	 * Moves the toolbar just outside the view: above it when at the top (y = -height), below it at
	 * the bottom (y = view height). The frame change runs inside BKAnimator.animateWithDuration
	 * when animated.
	 */
	@Override
	public void hideToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			boolean isTop = BKGravity.isTop(mToolbarPosition);

			float x = mToolbarView.getFrame().x;
			float y = isTop ? -mToolbarView.getBounds().height : getBounds().height;
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			if (animated) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}

	/**
	 * Starting at BaseKit.NotFound makes the first page report count as a move in
	 * pageScrollViewDidMoveToPageAtIndex.
	 */
	@Override
	public void initAttributes() {
		super.initAttributes();
		mCurrentPane = BaseKit.NotFound;
		mPaneToFocus = BaseKit.NotFound;
		mLastScrollOffsetY = 0f;
		mScrollsToForward = true;
	}

	/**
	 * The paging view gets no autoresizing because layoutSubviews sets its frame and page size
	 * from the header and navibar sizes.
	 */
	@Override
	public void initSubviews() {
		super.initSubviews();

		mScrollView = new BKScrollView(getContext(), getBounds());
		mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		mScrollView.setBounces(false);
		mScrollView.setShowsHorizontalScrollIndicator(false);
		mScrollView.setShowsVerticalScrollIndicator(false);
		addView(mScrollView);

		mPanesView = new BKPageScrollView(getContext(), getBounds());
		mPanesView.setAutoresizingMask(UIViewAutoresizingNone);
		mPanesView.setDataSource(this);
		mPanesView.setDelegate(this);
		mScrollView.addView(mPanesView);
	}

	public boolean isBackgroundLoading() {
		return mBackgroundLoading;
	}

	public boolean isDataDownloadable() {
		return mDataDownloadable;
	}

	/**
	 * Equal when the names match, the alternate names match if both are set, and the catalogs
	 * share an identifier; mCatalog must be non-null on both views.
	 */
	@Override
	public boolean isEqualToObjectView(ContainerObjectView objectView) {
		if (objectView instanceof PanesObjectView) {
			PanesObjectView panesView = (PanesObjectView) objectView;
			if (!mName.equals(panesView.getName())) {
				return false;
			}
			if (mAlternateName != null && panesView.getAlternateName() != null &&
				!mAlternateName.equals(panesView.getAlternateName())) {
				return false;
			}
			if (!mCatalog.getIdentifier().equals(panesView.getCatalog().getIdentifier())) {
				return false;
			}

			return true;
		}

		return false;
	}

	public boolean isInnerNavibar() {
		return mInnerNavibar;
	}

	public boolean isNavibarCenterAlign() {
		return mNavibarCenterAlign;
	}

	public boolean isNavibarInToolbar() {
		return mNavibarInToolbar;
	}

	public boolean isSingleMode() {
		return mSingleMode;
	}

	@Override
	public boolean isToolbarVisible() {
		return (mToolbarView != null && mToolbarView.isVisible());
	}

	public boolean isVerticalNavibar() {
		return mVerticalNavibar;
	}

	public boolean isWeekdayMode() {
		return mWeekdayMode;
	}

	/**
	 * Only the current pane, header and toolbar hear keyboard changes; other panes do not.
	 */
	@Override
	public void keyboardWillHide() {
		super.keyboardWillHide();

		if (mCurrentPane != BaseKit.NotFound) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(mCurrentPane));
			if (paneView != null) {
				paneView.keyboardWillHide();
			}
		}

		if (mHeaderView != null) {
			mHeaderView.keyboardWillHide();
		}

		if (mToolbarView != null) {
			mToolbarView.keyboardWillHide();
		}
	}

	@Override
	public void keyboardWillShowForHeight(float height) {
		super.keyboardWillShowForHeight(height);

		if (mCurrentPane != BaseKit.NotFound) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(mCurrentPane));
			if (paneView != null) {
				paneView.keyboardWillShowForHeight(height);
			}
		}

		if (mHeaderView != null) {
			mHeaderView.keyboardWillShowForHeight(height);
		}

		if (mToolbarView != null) {
			mToolbarView.keyboardWillShowForHeight(height);
		}
	}

	/**
	 * Places the header at the top left, the navibar below it or at the bottom or right edge, and
	 * the panes in the rest. E.g. header 50 high, top navibar with tile 40 and margins 5+5:
	 * navibarY 50, panesY 100, and with view height 800, panesHeight 750; content height 850 then
	 * exceeds the view by the header height, so the outer scroll view can scroll it away.
	 */
	@Override
	public void layoutSubviews() {
		super.layoutSubviews();

		float headerX = 0f;
		float headerY = 0f;
		float headerWidth = 0f;
		float headerHeight = 0f;
		// Requires mHeaderView, loaded in didLoadObject, whenever has-header is set.
		if (mHasHeader) {
			headerWidth = mHeaderView.getBounds().width;
			headerHeight = mHeaderView.getBounds().height;
			mHeaderView.setFrame(new Rect(headerX, headerY, headerWidth, headerHeight));
		}

		boolean positionedTop = true;
		boolean positionedLeft = true;
		float navibarX = 0f;
		float navibarY = headerHeight;
		float navibarWidth = 0f;
		float navibarHeight = 0f;
		// A navibar inside the toolbar takes no space here; loadToolbarView sets its frame.
		if (mHasNavibar && !mNavibarInToolbar) {
			if (!mVerticalNavibar) {
				navibarWidth = mNavibarView.getBounds().width;
				navibarHeight = mNavibarView.getTileSize().height + mNavibarView.getMargin().top + mNavibarView.getMargin().bottom;

				// E.g. view height 800 and navibar height 50 gives y 750; the panes then start
				// right under the header.
				if (BKGravity.isBottom(mNavibarPosition)) {
					navibarY = getBounds().height - navibarHeight;
					positionedTop = false;
				}
			} else {
				// Vertical bar: width is one tile plus left and right margins, height is the view
				// height minus the header.
				navibarWidth = mNavibarView.getTileSize().width + mNavibarView.getMargin().left + mNavibarView.getMargin().right;
				navibarHeight = mNavibarView.getBounds().height - headerHeight;

				if (BKGravity.isRight(mNavibarPosition)) {
					navibarX = getBounds().width - navibarWidth;
					positionedLeft = false;
				}
			}
			mNavibarView.setFrame(new Rect(navibarX, navibarY, navibarWidth, navibarHeight));
		}

		float panesX = 0f;
		float panesY = 0f;
		float panesWidth = 0f;
		float panesHeight = 0f;

		if (!mVerticalNavibar) {
			// 이 경우, panesX, panesY만 확인하면 된다.
			if (positionedTop) {
				panesY = headerY + headerHeight + (mInnerNavibar ? 0f : navibarHeight);
			} else {
				panesY = headerY + headerHeight;
			}
			panesWidth = getBounds().width;
			// The header height is not subtracted in this branch, which is what lets content
			// exceed the view by that height.
			panesHeight = getBounds().height - (mInnerNavibar ? 0f : navibarHeight);
		} else {
			// 이 경우, panesX, panesY만 확인하면 된다.
			if (positionedLeft) {
				panesX = headerX + headerWidth + (mInnerNavibar ? 0f : navibarWidth);
			} else {
				panesX = headerX + headerWidth;
			}
			// E.g. a left navibar 80 wide with no header in a 400 by 800 view puts the panes at
			// (80, 0) sized 320 by 800, and the content size is exactly 400 by 800.
			panesY = headerY + headerHeight;
			panesWidth = getBounds().width - (mInnerNavibar ? 0f : navibarWidth);
			panesHeight = getBounds().height - headerHeight;
		}

		mPanesView.setFrame(new Rect(panesX, panesY, panesWidth, panesHeight));
		mPanesView.setPageSize(new Size(panesWidth, panesHeight));
		// Content reaches the panes' far edges.
		mScrollView.setContentSize(new Size(panesX + panesWidth, panesY + panesHeight));
	}

	/**
	 * Hands the panes data to handler. With data-script, the named script function is looked up
	 * and called on the script context's queue with getScriptArgumentsForPanes plus a callback,
	 * whose argument list reaches handler; if the name resolves to nothing, handler never runs.
	 * Otherwise the JSON at getDataURLForPanes is parsed on the calling thread: an array root is
	 * used as is, an object root needs data-path, and anything else yields null.
	 */
	public void loadDataForPanesWithHandler(final RunBlock handler) {
		if (mDataScript != null) {
			prepareScriptContextWithHandler(new RunBlock() {
				@Override
				public void run(Object value) {
					final BKScriptContext scriptContext = (BKScriptContext) value;
					scriptContext.addOperation(new Runnable() {
						@Override
						public void run() {
							Object function = scriptContext.getObjectForKeyedSubscript(mDataScript);
							if (function != null) {
								ArrayList<Object> arguments = getScriptArgumentsForPanes(scriptContext);
								arguments.add(new JSFunction(scriptContext, "function") {
									public void function(ArrayList<Object> arguments) {
										handler.run(arguments);
									}
								});

								scriptContext.callWithArguments(function, arguments);

								// The function reference is released once the call returns.
								scriptContext.releaseValue(function);
							}
						}
					});
				}
			});
		} else {
			Object rootObject = BKJsonParser.parseContentsOfURL(getDataURLForPanes());

			ArrayList<Object> dataArray = null;
			if (rootObject instanceof ArrayList) {
				dataArray = (ArrayList<Object>) rootObject;
			}

			if (rootObject instanceof HashMap) {
				if (mDataPath != null) {
					dataArray = NSDictionary.getArrayForKey((HashMap<String, Object>) rootObject, mDataPath);
				}
			}

			handler.run(dataArray);
		}
	}

	public void loadHeaderViewWithHelper(PapyrusObjectHelper helper) {
		// helper를 굳이 쓸 필요가 없지 않나?
		PanesHeaderView headerView = getDataSource().panesViewGetHeaderViewForDisplayUnit(this, getHeaderDisplayUnit());
		// Inserting the header at the scroll view's index puts it before the scroll view among the
		// children, so the scroll view draws over it; otherwise the header sits inside the scroll
		// view and scrolls with the panes. didAppear below runs only once the header has a
		// catalog.
		if (mScrollsOverHeader) {
			addView(headerView, indexOfChild(mScrollView));
		} else {
			mScrollView.addView(headerView);
		}
		mHeaderView = headerView;

		if (mHeaderView.getCatalog() != null) {
			mHeaderView.didAppear();
		}
	}

	/**
	 * A horizontal bar gets one row and a vertical bar one column. When the navibar goes in the
	 * toolbar it is not added here; loadToolbarView attaches it.
	 */
	public void loadNavibarViewWithHelper(PapyrusObjectHelper helper) {
		BKTileView navibarView = new BKTileView(getContext(), getBounds());

		navibarView.setNumberOfRows(!mVerticalNavibar ? 1 : 0);    // 가로로 1줄로 나열
		navibarView.setNumberOfColumns(mVerticalNavibar ? 1 : 0);  // 세로로 1줄로 나열
		navibarView.setAutoresizingMask(mVerticalNavibar ? UIViewAutoresizingFlexibleHeight : UIViewAutoresizingFlexibleWidth);
		navibarView.setTileSize(helper.resolveSizeForProperty("navibar-cell-size"));
		navibarView.setTileSpacing(helper.resolveLengthForProperty("navibar-cell-spacing"));
		navibarView.setMargin(helper.resolveSideForProperty("navibar-margin"));
		navibarView.setBackgroundColor(helper.colorForProperty("navibar-background-color", 0));
		navibarView.setEagerLoading(true);
		navibarView.setShowsScrollIndicator(false);
		navibarView.setDataSource(this);
		navibarView.setDelegate(this);

		if (!mNavibarInToolbar) {
			mScrollView.addView(navibarView);
		}
		navibarView.sizeToFit();

		mNavibarView = navibarView;
	}

	/**
	 * Needs a loaded pane at the paging view's current page, whose display unit picks the toolbar.
	 * The toolbar sits at y 0 on top or flush with the bottom, e.g. view 800 and toolbar 60 gives
	 * y 740, and is added only when that unit does not hide it, though mToolbarView is set either
	 * way.
	 */
	public void loadToolbarView() {
		StoreBaseView paneView = getViewForPaneAtIndex(mPanesView.getCurrentPage());

		PanesToolbarView toolbarView = getDataSource().panesViewGetToolbarViewForDisplayUnit(this, paneView.getDisplayUnit());

		float y = BKGravity.isTop(mToolbarPosition) ? 0f : (getBounds().height - toolbarView.getBounds().height);
		float w = toolbarView.getBounds().width;
		float h = toolbarView.getBounds().height;
		toolbarView.setFrame(new Rect(0f, y, w, h));

		if (!paneView.getDisplayUnit().hidesToolbar()) {
			mScrollView.addView(toolbarView);
		}

		// The navibar is one tile row plus margins, at the toolbar's top or, for a bottom
		// position, its bottom edge; e.g. toolbar 100 and navibar 50 gives y 50.
		if (mNavibarInToolbar) {
			if (mNavibarView != null) {
				w = mNavibarView.getBounds().width;
				h = mNavibarView.getTileSize().height;
				h += mNavibarView.getMargin().top + mNavibarView.getMargin().bottom;

				y = 0f;
				if (BKGravity.isBottom(mNavibarPosition)) {
					y = toolbarView.getBounds().height - h;
				}

				mNavibarView.setFrame(new Rect(0f, y, w, h));

				toolbarView.attachNavibarView(mNavibarView);
			}
		}

		mToolbarView = toolbarView;

		if (mToolbarView.getCatalog() != null) {
			mToolbarView.didAppear();
		}
	}

	public boolean loadsImmediately() {
		return mLoadsImmediately;
	}

	public boolean mondayIsFirst() {
		return mMondayIsFirst;
	}

	/**
	 * Forces background loading while the paging view is scrolling.
	 */
	@Override
	public boolean needsBackgroundLoading() {
		if (mBackgroundLoading || mPanesView.isScrolling()) {
			return true;
		}

		return super.needsBackgroundLoading();
	}

	/**
	 * True if any loaded pane or navibar cell asks; the superclass is not consulted.
	 */
	@Override
	public boolean needsInquiringPoints() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null && paneView.needsInquiringPoints()) {
				return true;
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null && cell.needsInquiringPoints()) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {

	}

	@Override
	public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {

	}

	@Override
	public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {

	}

	/**
	 * Only a real change of page runs didMoveToPaneAtIndex; offscreen panes are suspended on every
	 * report.
	 */
	@Override
	public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated) {
		if (index != mCurrentPane) {
			didMoveToPaneAtIndex(index, animated);
		}

		suspendOffscreenPanes();
	}

	/**
	 * Fires the "first" reach action and script; the last-page callback below fires the "last"
	 * ones.
	 */
	@Override
	public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {
		performActionWhenReachWithPosition("first");
		performScriptWhenReachWithPosition("first");
	}

	@Override
	public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {
		performActionWhenReachWithPosition("last");
		performScriptWhenReachWithPosition("last");
	}

	/**
	 * Pane views come from the owner's data source with the unit built for that index.
	 */
	@Override
	public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index) {
		return getDataSource().panesViewGetPaneViewForDisplayUnit(this, mDisplayUnits.get(index), index);
	}

	@Override
	public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {

	}

	@Override
	public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {

	}

	/**
	 * The pane is told to disappear before the paging view drops it.
	 */
	@Override
	public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
		PanesPaneView paneView = getViewForPaneAtIndex(index);
		if (paneView != null) {
			paneView.didDisappear();
		}
	}

	/**
	 * "category" swaps the category, to null when params carry none, and reloads if activated;
	 * "pane" accepts an identifier or a one-based number and ignores unknown values; both save
	 * state when enabled. Other names go to the superclass.
	 */
	@Override
	public void performAction(String actionName, PapyrusActionParams params) {
		if (actionName.equals("category")) {
			String subcatalogIdentifier = getSubcatalogForParams(params);
			DisplayUnit category = getCategoryForParams(params);
			setCategory(category, subcatalogIdentifier);

			if (savesState()) {
				saveState();
			}
		} else if (actionName.equals("pane")) {
			String paneValue = params.valueForProperty("pane");
			if (paneValue != null) {
				int index = getIndexOfPaneForIdentifier(paneValue);
				if (index != BaseKit.NotFound) {
					setCurrentPane(index, false);
				}

				if (savesState()) {
					saveState();
				}
			}
		} else {
			super.performAction(actionName, params);
		}
	}

	@Override
	public void release() {
		super.release();

		mPanesView.release();

		if (mHeaderView != null) {
			mHeaderView.release();
		}

		if (mNavibarView != null) {
			mNavibarView.release();
		}

		if (mToolbarView != null) {
			mToolbarView.release();
		}
	}

	/**
	 * The panes are first rebuilt from what the catalog already holds; when data comes from a
	 * download, file or script, requestPanes refreshes the catalog and rebuilds again later. The
	 * loaded action and script run right after the first rebuild, not after the refresh.
	 */
	@Override
	public void reloadData() {
		buildDisplayUnits();
		reloadPanes();

		if (mDataDownloadable || mFilename != null || mDataScript != null) {
			requestPanes();
		}

		performActionWhenLoaded();
		performScriptWhenLoaded();
	}

	/**
	 * Passes the reload to every loaded pane and navibar cell; header and toolbar are not
	 * included, as in the other reload and update fan-outs below.
	 */
	@Override
	public void reloadMyBooksView() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.reloadMyBooksView();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.reloadMyBooksView();
				}
			}
		}
	}

	@Override
	public void reloadPackagesView() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.reloadPackagesView();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.reloadPackagesView();
				}
			}
		}
	}

	/**
	 * Target page: the previous current pane (0 before any), replaced by today's pane in weekday
	 * mode, replaced again by a pending mPaneToFocus, which is then cleared so it applies once.
	 */
	public void reloadPanes() {
		// INFO: 맨 처음 UnknownPage로 시작해서 데이터가 갱신될 때, 0 페이지로 이동.
		int newPageIndex = (mCurrentPane == BaseKit.NotFound) ? 0 : mCurrentPane;

		// INFO: 요일별
		if (mWeekdayMode) {
			newPageIndex = getIndexOfPaneForWeekday();
		}

		if (mPaneToFocus != BaseKit.NotFound) {
			newPageIndex = mPaneToFocus;
		}

		// The page count is refreshed from the rebuilt mDisplayUnits before the target page is
		// set.
		mPanesView.reloadData();
		mPanesView.setCurrentPage(newPageIndex);

		if (mNavibarView != null) {
			mNavibarView.reloadData();
		}

		mPaneToFocus = BaseKit.NotFound;
	}

	@Override
	public void reloadPurchasesView() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.reloadPurchasesView();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.reloadPurchasesView();
				}
			}
		}
	}

	@Override
	public void reloadReadingsView() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.reloadReadingsView();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.reloadReadingsView();
				}
			}
		}
	}

	/**
	 * Each call replaces the toolbar with one built for the current pane's unit.
	 */
	public void reloadToolbarView() {
		if (mToolbarView != null) {
			unloadToolbarView();
		}

		loadToolbarView();
	}

	@Override
	public void reloadWorksView() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.reloadWorksView();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.reloadWorksView();
				}
			}
		}
	}

	public void requestPanes() {
		updateDisplayUnitsWithHandler(new RunBlock() {
			@Override
			public void run(Object value) {
				// The store agent answers on its own thread; the panes are views, built on the main
				// thread (as the URL, file and script path does).
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						buildDisplayUnits();
						reloadPanes();
					}
				});
			}
		});
	}

	/**
	 * The first visit to a pane that has a catalog gets didAppear; any other call gets didResume.
	 */
	public void resumePaneAtIndex(int index) {
		PanesPaneView paneView = getViewForPaneAtIndex(index);

		if (paneView != null) {
			if (!paneView.isAppeared() && paneView.getCatalog() != null) {
				paneView.didAppear();
			} else {
				paneView.didResume();
			}
		}
	}

	/**
	 * Only the current pane resumes, while every navibar cell, the header and the toolbar do.
	 */
	@Override
	public void resumeSubviews() {
		if (mCurrentPane != BaseKit.NotFound) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(mCurrentPane));
			if (paneView != null) {
				paneView.didResume();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.didResume();
				}
			}
		}

		if (mHeaderView != null) {
			mHeaderView.didResume();
		}

		if (mToolbarView != null) {
			mToolbarView.didResume();
		}
	}

	/**
	 * For "display-unit", a map argument is merged into the current pane's unit and null returned;
	 * any other argument returns that unit's data dictionary. Also null when no pane view exists
	 * at mCurrentPane.
	 */
	@Override
	public Object scriptDataForKey(BKScriptContext scriptContext, String dataIdentifier, Object dataObject) {
		if (dataIdentifier.equals("display-unit")) {
			DisplayUnit displayUnit = null;

			PanesPaneView paneView = getViewForPaneAtIndex(mCurrentPane);
			if (paneView != null) {
				displayUnit = paneView.getDisplayUnit();
			}

			if (displayUnit != null) {
				if (dataObject instanceof HashMap) {
					HashMap dataDict = (HashMap) dataObject;
					displayUnit.appendDataDict(dataDict);
				} else {
					return displayUnit.getDataDict();
				}
			}

			return null;
		}

		return super.scriptDataForKey(scriptContext, dataIdentifier, dataObject);
	}

	@Override
	public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

	}

	@Override
	public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

	}

	@Override
	public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

	}

	@Override
	public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

	}

	/**
	 * Toolbar auto-hide: steps under 10 dp, or offsets at or beyond either end, are ignored and
	 * leave mLastScrollOffsetY unchanged, so small moves add up. E.g. from 0, reaching 40 px
	 * forward (past 10 dp) hides a visible toolbar; moving back by more than 10 dp later shows it
	 * again. Owner delegates get every scroll event either way.
	 */
	@Override
	public void scrollViewDidScroll(UIScrollViewBase scrollView) {
		if (mAutoHidesToolbar) {
			float scrollOffsetY = scrollView.getScrollY();
			float scrollDelta = Math.abs(mLastScrollOffsetY - scrollOffsetY);
			float maximumScrollDelta = scrollView.getContentSize().height - scrollView.getBounds().height;

			if (scrollDelta > DisplayUtils.DP2PX(10.0f) && scrollOffsetY > 0 && scrollOffsetY < maximumScrollDelta) {
				if (mLastScrollOffsetY < scrollOffsetY) {
					if (mScrollsToForward) {
						if (isToolbarVisible()) {
							hideToolbarAnimated(true);
						}
					}

					mScrollsToForward = false;
				} else if (mLastScrollOffsetY > scrollOffsetY) {
					if (!mScrollsToForward) {
						if (!isToolbarVisible()) {
							showToolbarAnimated(true);
						}
					}

					mScrollsToForward = true;
				}

				mLastScrollOffsetY = scrollOffsetY;
			}
		}

		if (getOwner() instanceof Delegate) {
			((Delegate) (getOwner())).scrollViewDidScroll(scrollView);
		}
	}

	@Override
	public void scrollViewDidZoom(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

	}

	public boolean scrollsOverHeader() {
		return mScrollsOverHeader;
	}

	public void setAnimatesToolbar(boolean animatesToolbar) {
		mAnimatesToolbar = animatesToolbar;
	}

	public void setAutoHidesToolbar(boolean autoHidesToolbar) {
		mAutoHidesToolbar = autoHidesToolbar;
	}

	public void setAutoMinimizesToolbar(boolean autoMinimizesToolbar) {
		mAutoMinimizesToolbar = autoMinimizesToolbar;
	}

	public void setBackgroundLoading(boolean backgroundLoading) {
		mBackgroundLoading = backgroundLoading;
	}

	/**
	 * Reloads only when activated; otherwise the new category applies at the next reload.
	 */
	public void setCategory(DisplayUnit category, String subcatalog) {
		mCategory = category;
		mSubcatalog = subcatalog;

		if (isActivated()) {
			reloadData();
		}
	}

	/**
	 * With a throbber, the view is frozen with a loading message and the page change runs in a
	 * later block after a delay of 10, then unfreezes; without one the page changes at once.
	 */
	public void setCurrentPane(final int currentPane, final boolean animated) {
		if (mShowsThrobber) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));

			performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					mPanesView.setCurrentPage(currentPane, animated);

					unfreeze();
				}
			});
		} else {
			mPanesView.setCurrentPage(currentPane, animated);
		}
	}

	public void setDataDownloadable(boolean dataDownloadable) {
		mDataDownloadable = dataDownloadable;
	}

	public void setExtendsData(boolean extendsData) {
		mExtendsData = extendsData;
	}

	public void setMondayIsFirst(boolean mondayIsFirst) {
		mMondayIsFirst = mondayIsFirst;
	}

	public void setNumberOfPanes(int numberOfPanes) {
		mNumberOfPanes = numberOfPanes;
	}

	/**
	 * Catalog and category are resolved before focused-pane, because getIndexOfPaneForIdentifier
	 * counts units through them.
	 */
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		String name = valueForProperty("name", "__NONAME__");
		String alternateName = valueForProperty("alternate-name", null);
		String catalogIdentifier = valueForProperty("catalog", null);
		String subcatalogIdentifier = valueForProperty("subcatalog", null);
		String categoryIdentifier = valueForProperty("category", null);

		// E.g. "books@collection" becomes the name "books" with mUsesCollection set.
		if (name.endsWith("@collection")) {
			name = name.replace("@collection", "");
			mUsesCollection = true;
		}

		mName = name;
		mAlternateName = alternateName;

		mCatalog = getDefaultCatalog();
		if (catalogIdentifier != null && catalogIdentifier.length() > 0) {
			mCatalog = getCatalogForIdentifier(catalogIdentifier);
		}

		mSubcatalog = subcatalogIdentifier;

		mCategory = null;
		if (categoryIdentifier != null) {
			mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
		}

		mHasHeader = boolValueForProperty("has-header", false);
		mHasNavibar = boolValueForProperty("has-navibar", false);
		mHasToolbar = boolValueForProperty("has-toolbar", false);
		mNumberOfPanes = intValueForProperty("number-of-panes", 0);
		mSingleMode = boolValueForProperty("single-mode", false);
		mWeekdayMode = boolValueForProperty("weekday-mode", false);
		// lazy-loading defaults to on, so by default data loads in didActivate.
		mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
		mBackgroundLoading = boolValueForProperty("background-loading", false);    // default로 background-loading을 하지 않는다.
		mExtendsData = boolValueForProperty("extends-data", false);
		mDataDownloadable = boolValueForProperty("data-downloadable", false);    // network에서 panes 데이터를 가져오는 것
		mShowsThrobber = boolValueForProperty("shows-throbber", false);
		mScrollsOverHeader = boolValueForProperty("scrolls-over-header", false);
		mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
		mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
		mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);

		String paneToFocus = valueForProperty("focused-pane", null);
		if (paneToFocus != null) {
			mPaneToFocus = getIndexOfPaneForIdentifier(paneToFocus);
		}

		if (mHasHeader) {
			mHeaderWidth = helper.resolveLengthForProperty("header-width");
			mHeaderHeight = helper.resolveLengthForProperty("header-height");
		}
		if (mHasNavibar) {
			mNavibarPosition = gravityForProperty("navibar-position", BKGravity.Top);
			mNavibarCenterAlign = boolValueForProperty("navibar-center-align", false);
			// The navibar is vertical when its position is left or right.
			mVerticalNavibar = (BKGravity.isLeft(mNavibarPosition) || BKGravity.isRight(mNavibarPosition));
			mInnerNavibar = boolValueForProperty("inner-navibar", false);
			mNavibarInToolbar = boolValueForProperty("navibar-in-toolbar", false);
		}
		if (mHasToolbar) {
			mToolbarHeight = helper.resolveLengthForProperty("toolbar-height");
			mToolbarPosition = gravityForProperty("toolbar-position", BKGravity.Bottom);
		}
		if (mAnimatesToolbar) {
			// Seconds to milliseconds: the default 0.3 gives 300.
			mToolbarAnimateDuration = (long) (floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000f);
		}
		// Single mode turns off page turning and sets the paging view's cache count to 0.
		if (mSingleMode) {
			mPanesView.setTurnEnabled(false);
			mPanesView.setCacheCount(0);
		}
		if (mWeekdayMode) {
			mWeekdayOffset = intValueForProperty("weekday-offset", 0);
			mMondayIsFirst = boolValueForProperty("monday-is-first", false);
		}

		if (mDataDownloadable) {
			mDataURL = URLForProperty("data-url");
			mDataPath = valueForProperty("data-path", null);
			mDataKey = valueForProperty("data-key", null);
			// The default name "__NONAME__" is never replaced; only an explicit "__DEFAULT__" is,
			// by the first set source in the order data URL, filename, data script, since each
			// later check sees the name already changed.
			if (mDataURL != null && mName.equals("__DEFAULT__")) {
				mName = NSURL.getAbsoluteString(mDataURL);
			}
		}
		mFilename = valueForProperty("filename", null);
		if (mFilename != null && mName.equals("__DEFAULT__")) {
			mName = mFilename;
		}
		mDataScript = valueForProperty("data-script", null);
		if (mDataScript != null && mName.equals("__DEFAULT__")) {
			mName = mDataScript;
		}

		// preloads-panes false turns on the paging view's skimming mode.
		boolean preloadsPanes = boolValueForProperty("preloads-panes", true);
		if (!preloadsPanes) {
			mPanesView.setSkimmingMode(true);
		}

		mPanesView.setBounces(boolValueForProperty("bounces", true));

		requestLayout();
	}

	@Override
	public void setOwner(UIView owner) {
		super.setOwner(owner);

		mMainStore = owner != null ? getMainStore() : mMainStore;
	}

	/**
	 * category is resolved against the current mSubcatalog; these keys only replace fields and
	 * trigger no reload.
	 */
	@Override
	public void setProperties(HashMap<String, Object> properties) {
		super.setProperties(properties);

		for (String name : properties.keySet()) {
			String value = NSDictionary.getStringForKey(properties, name);
			if (name.equals("name")) {
				mName = value;
			} else if (name.equals("alternate-name")) {
				mAlternateName = value;
			} else if (name.equals("category")) {
				mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
			}
		}
	}

	public void setShowsThrobber(boolean showsThrobber) {
		mShowsThrobber = showsThrobber;
	}

	/**
	 * Restores the subcatalog, cleared when absent, and the category; a saved page becomes
	 * mPaneToFocus for the next reloadPanes.
	 */
	@Override
	public void setStateParams(HashMap<String, Object> stateParams) {
		String subcatalogIdentifier = NSDictionary.getStringForKey(stateParams, "subcatalog");
		String categoryIdentifier = NSDictionary.getStringForKey(stateParams, "category");

		mSubcatalog = subcatalogIdentifier;
		if (categoryIdentifier != null) {
			mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
		}

		Number currentPane = NSDictionary.getNumberForKey(stateParams, "currentPane", null);
		if (currentPane != null) {
			mPaneToFocus = currentPane.intValue();
		}
	}

	public void setToolbarAnimateDuration(long toolbarAnimateDuration) {
		mToolbarAnimateDuration = toolbarAnimateDuration;
	}

	public void setWeekdayOffset(int weekdayOffset) {
		mWeekdayOffset = weekdayOffset;
	}

	/**
	 * Top toolbar goes to y 0, bottom toolbar to view height minus its height, e.g. 800 - 60 =
	 * 740.
	 */
	@Override
	public void showToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			boolean isTop = BKGravity.isTop(mToolbarPosition);

			float x = mToolbarView.getFrame().x;
			float y = isTop ? 0f : (getBounds().height - mToolbarView.getBounds().height);
			float w = mToolbarView.getBounds().width;
			float h = mToolbarView.getBounds().height;
			if (animated) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
					@Override
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}

	public boolean showsThrobber() {
		return mShowsThrobber;
	}

	/**
	 * Every page except mCurrentPane is suspended, under the lock on this.
	 */
	public void suspendOffscreenPanes() {
		synchronized (this) {
			int numberOfPanes = mPanesView.getNumberOfPages();
			for (int i = 0; i < numberOfPanes; i++) {
				if (i == mCurrentPane) {
					continue;
				}
				suspendPaneAtIndex(i);
			}
		}
	}

	public void suspendPaneAtIndex(int index) {
		PanesPaneView paneView = getViewForPaneAtIndex(index);
		// Skips panes that never appeared or are already suspended, so didSuspend is not repeated.
		if (paneView != null && paneView.isAppeared() && !paneView.isSuspended()) {
			paneView.didSuspend();
		}
	}

	/**
	 * Unlike suspendOffscreenPanes, this suspends every loaded pane, the current one included,
	 * without checking their state.
	 */
	@Override
	public void suspendSubviews() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.didSuspend();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.didSuspend();
				}
			}
		}

		if (mHeaderView != null) {
			mHeaderView.didSuspend();
		}

		if (mToolbarView != null) {
			mToolbarView.didSuspend();
		}
	}

	@Override
	public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {
		return true;
	}

	@Override
	public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

	}

	@Override
	public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

	}

	@Override
	public void tileViewDidRequestToRefresh(BKTileView tileView) {

	}

	@Override
	public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {
		// A vertical navibar indexes by row, a horizontal one by column; selecting the page
		// already shown does nothing.
		int index = mVerticalNavibar ? indexPath.row : indexPath.column;
		if (index != mPanesView.getCurrentPage()) {
			setCurrentPane(index, false);
		}
	}

	/**
	 * The tile for the current page is selected when created, as updateNavibarView does after
	 * later moves.
	 */
	@Override
	public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
		PanesNavibarViewCell cell = getDataSource().panesViewGetNavibarCellForDisplayUnit(this, mDisplayUnits.get(index), index);
		if (index == mPanesView.getCurrentPage()) {
			cell.setSelected(true);
		}
		if (cell.getCatalog() != null) {
			cell.didAppear();
		}
		return cell;
	}

	@Override
	public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

	}

	@Override
	public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, IndexPath indexPath) {

	}

	public void unloadOffscreenPanes() {
		mPanesView.unloadOffscreenPages();
	}

	/**
	 * Disappear, detach, release, then clear the field; a toolbar must exist.
	 */
	public void unloadToolbarView() {
		mToolbarView.didDisappear();
		mToolbarView.removeFromSuperview();
		mToolbarView.release();
		mToolbarView = null;
	}

	/**
	 * Clears and then refills the named collection, scoped to a category when one is given.
	 */
	public void updateCollectionOfName(String name, ArrayList<Object> dataArray, String categoryIdentifier, StoreCatalog catalog) {
		if (categoryIdentifier != null) {
			catalog.resetCategorizedCollectionOfName(name, categoryIdentifier);
			catalog.updateCategorizedCollectionOfNameWithData(name, categoryIdentifier, dataArray);
		} else {
			catalog.resetCollectionOfName(name);
			catalog.updateCollectionOfNameWithData(name, dataArray);
		}
	}

	/**
	 * Asks the main store to refresh the collection, with an empty range, or the panes list for
	 * mName in mCatalog, passing handler on to the store.
	 */
	public void updateDataOfNameWithHandler(final String name, String categoryIdentifier, final StoreCatalog catalog, RunBlock handler) {
		if (mUsesCollection) {
			mMainStore.updateCollectionOfName(mName, categoryIdentifier, new NSRange(0L, 0L), null, mCatalog, handler);
		} else {
			mMainStore.updatePanesOfName(mName, categoryIdentifier, mCatalog, handler);
		}
	}

	@Override
	public void updateDateLabels() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.updateDateLabels();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.updateDateLabels();
				}
			}
		}
	}

	/**
	 * With a data URL, filename or script, loading runs in the background, the catalog is updated
	 * when data arrives, and the rebuild is posted to the main thread; otherwise the main store is
	 * asked and handler is passed on. data-downloadable without a data-url therefore ends up on
	 * the store branch.
	 */
	public void updateDisplayUnitsWithHandler(RunBlock handler) {
		final String categoryIdentifier = (mCategory != null) ? mCategory.getIdentifier() : null;

		if (mDataURL != null || mFilename != null || mDataScript != null) {
			BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
					loadDataForPanesWithHandler(new RunBlock() {
						@Override
						public void run(Object value) {
							ArrayList<Object> dataArray = (ArrayList<Object>) value;

							if (dataArray != null) {
								updateWithData(dataArray, categoryIdentifier);
							}

							BaseKit.performBlockOnMainThread(new Runnable() {
								@Override
								public void run() {
									buildDisplayUnits();
									reloadPanes();
								}
							});
						}
					});
				}
			});
		} else {
			updateDataOfNameWithHandler(mName, categoryIdentifier, mCatalog, handler);
		}
	}

	@Override
	public void updateExpiryLabels() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.updateExpiryLabels();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.updateExpiryLabels();
				}
			}
		}
	}

	@Override
	public void updateMediaViews() {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.updateMediaViews();
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.updateMediaViews();
				}
			}
		}
	}

	/**
	 * Deselects every visible cell, then selects the current page's cell if it is loaded.
	 */
	public void updateNavibarView() {
		IndexPath currIndexPath = mVerticalNavibar ? new IndexPath(mPanesView.getCurrentPage(), 0) : new IndexPath(0, mPanesView.getCurrentPage());
		PanesNavibarViewCell selectedCell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(currIndexPath));

		// unselect
		ArrayList<? extends View> visibleViews = mNavibarView.getVisibleCells();
		for (View visibleView : visibleViews) {
			PanesNavibarViewCell visibleCell = (PanesNavibarViewCell) visibleView;
			visibleCell.setSelected(false);
		}

		// set target view
		if (selectedCell != null) {
			selectedCell.setSelected(true);
		}
	}

	@Override
	public void updatePackagesViewForPackage(PapyrusPackage pp) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.updatePackagesViewForPackage(pp);
			}
		}

		if (mNavibarView != null) {
			for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
				IndexPath indexPath = mNavibarView.getIndexPathForTileAtIndex(i);
				PanesNavibarViewCell cell = (PanesNavibarViewCell) (mNavibarView.getCellForTileAtIndexPath(indexPath));
				if (cell != null) {
					cell.updatePackagesViewForPackage(pp);
				}
			}
		}
	}

	/**
	 * Clears and then refills the named panes list, scoped to a category when one is given.
	 */
	public void updatePanesOfName(String name, ArrayList<Object> dataArray, String categoryIdentifier, StoreCatalog catalog) {
		if (categoryIdentifier != null) {
			catalog.resetCategorizedPanesOfName(name, categoryIdentifier);
			catalog.updateCategorizedPanesOfNameWithData(name, categoryIdentifier, dataArray);
		} else {
			catalog.resetPanesOfName(name);
			catalog.updatePanesOfNameWithData(name, dataArray);
		}
	}

	/**
	 * Updates every loaded pane, the header and the toolbar; navibar cells are not included.
	 */
	@Override
	public void updateStatus() {
		super.updateStatus();

		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null) {
				paneView.updateStatus();
				paneView.updateSubviews();
			}
		}

		if (mHeaderView != null) {
			mHeaderView.updateStatus();
			mHeaderView.updateSubviews();
		}

		if (mToolbarView != null) {
			mToolbarView.updateStatus();
			mToolbarView.updateSubviews();
		}
	}

	/**
	 * Identifiers are assigned before storing, so every stored entry carries an "id".
	 */
	public void updateWithData(ArrayList<Object> dataArray, String categoryIdentifier) {
		ArrayList<Object> modifiedDataArray = assignIdentifierToDataArray(dataArray);
		if (mUsesCollection) {
			updateCollectionOfName(mName, modifiedDataArray, categoryIdentifier, mCatalog);
		} else {
			updatePanesOfName(mName, modifiedDataArray, categoryIdentifier, mCatalog);
		}
	}

	/**
	 * Every loaded pane and the toolbar must pass before the superclass is asked.
	 */
	@Override
	public boolean validateFormDataForIdentifier(String identifier) {
		for (int i = 0; i < mPanesView.getNumberOfPages(); i++) {
			PanesPaneView paneView = (PanesPaneView) (mPanesView.getViewForPageAtIndex(i));
			if (paneView != null && !paneView.validateFormDataForIdentifier(identifier)) {
				return false;
			}
		}

		if (mToolbarView != null && !mToolbarView.validateFormDataForIdentifier(identifier)) {
			return false;
		}

		return super.validateFormDataForIdentifier(identifier);
	}

}
