package net.jalsavo.baseapp;

import geometry.EmptySizeTest;
import layout.LayoutSpacing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    private ShowcaseObjectViewImpl mShowcaseView;
    private UIView mReloadView;

    protected MainStore mMainStore;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected ReadingHistory mReadingHistory;
    protected HistoryList mHistoryList;
    protected RecentBookList mRecentBooks;
    protected MainAnalytics mMainAnalytics;

    private ArrayList<PapyrusObject> mObjectCache;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;

    private String mSubcatalog;
    private String mName;
    private String mAlternateName;
    private String mDataPath;

    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private HashMap<String, DisplayUnit> mDisplayUnitCache;
    private int mActualNumberOfCells;

    private Uri mDataURL;
    private String mDataKey;
    private String mDataScript;
    private String mFocusedCell;
    private String mMembership;
    private String mAppearance;

    private boolean mUsesCollection;
    private boolean mEagerLoading;
    private boolean mDataDownloadable;
    private boolean mExtendsData;
    private boolean mClipsCellBounds;
    private boolean mClearsWhenReload;
    private boolean mNoMoreCell;
    private int mMaxCellCount;
    private int mMoreCount;
    /**
     * Offset of cell index 0 within mSelectedArray and mCachedDisplayUnits. Every cell index into
     * those lists has mFirstCell added.
     */
    private int mFirstCell;

    private boolean mFocusingInitially;
    private int mFocusedIndex;

    private long mToolbarAnimateDuration;

    private boolean mHasHeader;
    private boolean mHasFooter;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;

    private boolean mSelectable;
    private int mSelectedCount;
    private ArrayList<Boolean> mSelectedArray;
    private ArrayList<PapyrusLabel> mPriceLabels;
    private ArrayList<PapyrusButton> mPurchaseButtons;
    private ArrayList<PapyrusObjectView> mEditViews;
    private ArrayList<PapyrusLabel> mSelectedCountLabels;
    private ArrayList<CellObjectView> mSlaveCellViews;
    private DisplayUnit mDisplayUnitForSlaveCell;
    private DisplayUnit mDisplayUnitForSubviews;
    private ShowcasePurchasesHelper mPurchasesHelper;

    private boolean mSortable;
    private ArrayList<Integer> mSortedArray;
    CatalogSortRule mSortRule;

    private boolean mHasToolbar;
    private ContainerObjectView mAlternateToolbarOwner;

    private UIImage mDividerImage;
    private UIImage mHiddenHeaderImage;
    private UIImage mHiddenFooterImage;

    private ArrayList<Integer> mCellBorderColors;
    private ArrayList<Drawable> mCellBackgroundColors;

    private float mCellBorderWidth;
    private float mCellBorderRadius;
    private int mSelectedColor;
    private int mHiddenHeaderColor;
    private int mHiddenFooterColor;

    private RunBlock mLoadingHandler;
    private int mLoadSignature;
    private int mSearchSignature;
    private boolean mLoadingCells;
    private boolean mSearchMode;
    private boolean mSearchingKeyword;
    String mKeywordToSearch;
    private boolean mReloadingData;
    private boolean mNeedsReloading;
    private boolean mNeedsSearching;
    private boolean mAutoHidesToolbar;
    private boolean mHistoryEnabled;
    private boolean mExpiryLabelsHidden;
    private boolean mSeriesMode;
    private boolean mTransientMode;
    private boolean mDecodesHtml;
    private boolean mLoadsMore;
    private boolean mAutoMinimizesToolbar;
    private boolean mLoadsImmediately;
    private boolean mAutofocus;
    private boolean mHidesKeyboardWhenScroll;
    private boolean mLockBackgroundLoading;
    private boolean mBackgroundLoading;
    private float mTransientScrollThreshold;
    private ArrayList<ShowcaseViewCell> mTransientCells;

    private boolean mAnimatesToolbar;
    private boolean mHasPageControl;
    private boolean mInnerPageControl;
    private BKPageControl mPageControl;
    private ArrayList<DisplayUnit> mDisplayUnits;
    private boolean mControlsConfigured;
    private ArrayList<String> mSearchKeys;
    private ArrayList<DisplayUnit> mSearchResults;
    protected IndexSet mIndexesToPrompt;
    private UIView mLoadMoreView;
    private boolean mClearsWhenSearch;
    private ArrayList<PapyrusObjectView> mScrollFollowers;
    private ShowcaseEmptyView mEmptyView;

    private ShowcaseSearchIntroView mSearchIntroView;

    private boolean mPagingEnabled;
    private boolean mScrollsToForward;
    private boolean mScrollsTopWhenBack;
    private Side mPageControlMargin;
    private Size mPageDotSize;
    private float mPageControlHeight;
    private float mPageDotSpacing;
    private BKGeometry.BKGravity mPageControlPosition;
    private float mLastScrollOffsetY;
    private float mToolbarHeight;
    private BKGeometry.BKGravity mToolbarPosition;

    private ShowcaseToolbarView mToolbarView;

    /**
     * Receives cell taps and long presses by cell index, in addition to scroll callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

	public void layoutPageControl() {
		Size pageDotSize;

		// An unset dot size (0 x 0) falls back to the size of the active dot image
		if (EmptySizeTest.isSizeEqualTo(0.0F, 0.0F, mPageDotSize)) {
			pageDotSize = UIImage.safeImage(mPageControl.getActivePageDot()).getSize();
		}
		else {
			pageDotSize = mPageDotSize;
		}

		// Total width is every dot plus one gap between each pair of neighbouring dots. For
		// example, 5 pages of 10-wide dots with spacing 6 give 50 + 24 = 74. The max() keeps the
		// gap term at 0 when there are no pages.
		float contentWidth = (pageDotSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0) );
		float controlWidth = contentWidth;
		float controlHeight = mPageControlHeight;
		if (controlHeight == 0)
			controlHeight = pageDotSize.height;

        float originX = (getBounds().width - controlWidth) / 2.0f;
        float originY = 0.0f;
        float sizeWidth = controlWidth;
        // The height is always the dot height, even when mPageControlHeight is set. controlHeight
        // only affects the vertical offset.
        float sizeHeight = pageDotSize.height;

        // The gravity checks are independent ifs applied in order, so a later match overwrites
        // originY from an earlier one. Vertical centre is checked last and wins over top or
        // bottom.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
        	if (mInnerPageControl == true)
                originY = (controlHeight - pageDotSize.height) / 2.0f + mPageControlMargin.top;
        	else
                originY = LayoutSpacing.centeredOffset(controlHeight, pageDotSize.height, 2.0f, -controlHeight) - mPageControlMargin.top;
        }
        if (BKGeometry.BKGravity.isBottom(mPageControlPosition)) {
        	if (mInnerPageControl == true)
                originY = LayoutSpacing.centeredOffset(controlHeight, pageDotSize.height, 2.0f, (getBounds().height - controlHeight)) - mPageControlMargin.bottom;
        	else
                originY = LayoutSpacing.centeredOffset(controlHeight, pageDotSize.height, 2.0f, getBounds().height) + mPageControlMargin.bottom;
        }
        if (BKGeometry.BKGravity.isVertCenter(mPageControlPosition)) {
            originY = getBounds().height - pageDotSize.height / 2.0f + mPageControlMargin.top - mPageControlMargin.bottom;
        }

        // Without left or right gravity the control stays horizontally centred in the bounds.
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition))
        	originX = mPageControlMargin.left;
        if (BKGeometry.BKGravity.isRight(mPageControlPosition))
        	originX = getBounds().width - (contentWidth + mPageControlMargin.right);

        // The frame's own origin is added, so the page control's frame is in the same coordinate
        // space as this view's frame rather than relative to its bounds.
        originX += getFrame().x;
        originY += getFrame().y;

        mPageControl.setFrame(new Rect(originX, originY, sizeWidth, sizeHeight));
	}

    public ShowcaseObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        // Always returns a zero size, whatever the helper or rect.
        return new Size(0.0F, 0.0F);
    }

	public boolean animatesToolbar() {
		return mAnimatesToolbar;
	}

	/**
	 * Collects the reusable objects of the header and of every visible cell. The views that ask to
	 * be suspended on reuse are then suspended. Every visible cell must be a ShowcaseViewCell.
	 */
	public void cacheObjects() {
		mObjectCache = new ArrayList<PapyrusObject>();

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
			mObjectCache.addAll(headerView.getReusableObjects());
		}

		for (View cellView : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
			mObjectCache.addAll(showcaseViewCell.getReusableObjects());
		}

		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView != null && objectView.suspendsWhenReuse() == true)
				objectView.suspend();
		}
	}

	public boolean animatesWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
		// Lookup order: the display unit's own data first, then the template-specific
		// "animates-when-focus@<template>" property, then the plain property. The plain property
		// defaults to "yes".
		String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "animates-when-focus", "");
		if (value.length() == 0) {
			String template = getTemplateForDisplayUnit(displayUnit);
			if (template != null && template.length() > 0) {
				String propertyKey = String.format("animates-when-focus@%s", template);
				value = valueForProperty(propertyKey, "");
			}
			if (value.length() == 0) {
				String propertyKey =  "animates-when-focus";
				value = valueForProperty(propertyKey, "yes");
			}
		}
		return PapyrusObject.boolForValue(value);
	}

	public ArrayList<Object> assignIdentifierToDataArray(ArrayList<Object> objectDataArray) {
		ArrayList<Object> dataArrayWithIdentifiers = new ArrayList<Object>(objectDataArray.size());

		// Generated identifiers are 1-based and continue after the cells already present. For
		// example, with 3 cells and mName "list", the first generated id is "list:4".
		int startCellIndex = mShowcaseView.getNumberOfCells() + 1;

		// Every element must be a HashMap<String, Object>, or the cast fails with
		// ClassCastException. The maps are modified in place, so the caller's data also gains the
		// "id" entries.
		for (HashMap<String, Object> objectData : (ArrayList<HashMap<String, Object>>) (ArrayList) objectDataArray) {
			if (NSDictionary.getStringForKey(objectData, "id") == null) {
				String identifier = String.format("%s:%d", mName, startCellIndex);
				if ((mDataKey != null) && (NSDictionary.getStringForKey(objectData, mDataKey) != null))
					identifier = NSDictionary.getStringForKey(objectData, mDataKey);
				objectData.put("id", identifier);
				// The counter advances only for entries that lacked an "id", including those whose
				// id came from mDataKey. Entries that already have an id keep it and use no
				// number.
				++startCellIndex;
			}
			dataArrayWithIdentifiers.add(objectData);
		}

		return dataArrayWithIdentifiers;
	}

	@Override
	public void attachSlaveView(PapyrusObjectView view) {
		// Slave views get the same control setup as owned views. A slave cell also receives the
		// current display unit for slave cells, if one is set.
		configureControlsForObjectViews(NSArray.getArrayWithObjects(view));

		if (view instanceof CellObjectView) {
			CellObjectView slaveCellView = (CellObjectView) view;
			if (mDisplayUnitForSlaveCell != null)
				slaveCellView.setDisplayUnit(mDisplayUnitForSlaveCell);
		}
	}

	public boolean autoHidesToolbar() {
		return mAutoHidesToolbar;
	}

	public boolean autoMinimizesToolbar() {
		return mAutoMinimizesToolbar;
	}

	public boolean autofocus() {
		return mAutofocus;
	}

	public void buildDisplayUnits() {
		discardCachedDisplayUnits();
    	mDisplayUnits = null;
    	mSortedArray = null;
	}

	public void cacheDisplayUnit(DisplayUnit displayUnit) {
		// Only the local map is guarded. The catalog cache is updated outside the lock.
		synchronized (mDisplayUnitCache) {
			mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
		}
		mCatalog.cacheDisplayUnit(displayUnit);
	}

	public void cacheDisplayUnitAtIndex(DisplayUnit displayUnit, int cachedIndex) {
		// cachedIndex must already exist in the list. set() does not grow it and throws on an
		// index past the end.
		mCachedDisplayUnits.set(cachedIndex, displayUnit);
	}

	public void cancelSearching() {
		// Search state is cleared before reloadData, so the reload runs without a keyword or
		// search results.
		mKeywordToSearch = null;
		mSearchKeys = null;
		mSearchResults = null;
		mSearchSignature = Integer.MAX_VALUE - 1;
		mSearchingKeyword = false;

		disappearSubviews();
		reloadData();
	}

	public void clearAllCells() {
		mCachedDisplayUnits.clear();
		mSelectedArray.clear();
	}

	public boolean clearWhenReload() { return mClearsWhenReload; }

    public boolean clearWhenSearch() { return mClearsWhenSearch; }

	public boolean clipsCellBounds() { return mClipsCellBounds; }

	public void configureControls() {
		String ownerID = getIdentifier();

		// Controls are looked up only for a view with a non-empty identifier. The configured flag
		// is set either way.
		if (ownerID.length() > 0) {
			ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, ownerID);
			if (objectViews.size() > 0)
				configureControlsForObjectViews(objectViews);
		}

		mControlsConfigured = true;
	}

	public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		for (PapyrusObjectView objectView : objectViews) {
			configureScrollFollowerForObjectView(objectView);

			if (objectView instanceof PapyrusButton) {
				PapyrusButton button = (PapyrusButton) objectView;
				String buttonType = button.valueForProperty("type");

				if (buttonType.equals("purchase") == true) {
					String label = button.valueForProperty("label", null);
					mPurchaseButtons.add(button);

					// Purchase buttons start disabled. Those without a label show an activity
					// indicator until a label is provided.
					button.setEnabled(false);
					if (label == null)
						button.startActivityIndicator();
				}
				else if (buttonType.equals("edit") == true) {
					mEditViews.add(button);
				}
			}
			else if (objectView instanceof PapyrusCheckBox) {
				PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
				if (checkBox.valueForProperty("type").equals("edit") == true)
					mEditViews.add(checkBox);
			}
			else if (objectView instanceof PapyrusLabel) {
				PapyrusLabel label = (PapyrusLabel) objectView;
				String labelType = label.valueForProperty("type");

				if (labelType.equals("price") == true) {
					String text = label.valueForProperty("text", null);
					mPriceLabels.add(label);
					// Price labels without text show an activity indicator until text is provided.
					if (text == null)
						label.startActivityIndicator();
				}
				else if (labelType.equals("selected-count") == true) {
					mSelectedCountLabels.add(label);
				}
			}
			else if (objectView instanceof CellObjectView) {
				CellObjectView slaveCellView = (CellObjectView) objectView;
				if (slaveCellView.valueForProperty("type").equals("slave") == true)
					mSlaveCellViews.add(slaveCellView);
			}
		}
	}

	public void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
		if (objectView.followsScroll())
			mScrollFollowers.add(objectView);
	}

	public boolean decodesHtml() {
		return mDecodesHtml;
	}

	public void deleteCellAtIndex(int cellIndex, boolean animated) {
		mShowcaseView.deleteCellAtIndex(cellIndex, animated);
		// The page count changes with the cell count, so the page control is refreshed after
		// deletion.
		if (mHasPageControl == true)
			updatePageControl();
	}

	public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
		// Same as single deletion: the page control follows the new cell count.
		mShowcaseView.deleteCellsAtIndexes(indexes, animated);
		if (mHasPageControl == true)
            updatePageControl();
	}

	public void deselectAllCells() {
		for (View cellView : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
			if (showcaseViewCell.getDisplayUnit() != null)
				showcaseViewCell.setSelected(false);
		}

		// Only entries from mFirstCell to the end are cleared. Entries before mFirstCell keep
		// their values.
		for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
			mSelectedArray.set(mFirstCell + i, null);
		}

		mPurchasesHelper.removeAllDisplayUnits();
		mSelectedCount = 0;
	}

	public void deselectCellAtIndex(int cellIndex) {
		// A cell that is not on screen has no view, but its selection entry and purchase entry are
		// still cleared below.
		ShowcaseViewCell cellView = mShowcaseView.getViewForCellAtIndex(cellIndex);
		if (cellView != null && cellView.getDisplayUnit() != null)
			cellView.setSelected(false);

		// mSelectedCount drops only when the entry was actually selected, so deselecting the same
		// cell twice does not push the count below the real number.
		if (mSelectedArray.get(mFirstCell + cellIndex) != null)
			--mSelectedCount;

		mSelectedArray.set(mFirstCell + cellIndex, null);

		if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
			mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(cellIndex + mFirstCell));
	}

	@Override
	public void detachSlaveView(PapyrusObjectView objectView) {
		ArrayList<PapyrusObjectView> objectViews = NSArray.getArrayWithObjects(objectView);
		removeControlsForObjectViews(objectViews);
	}

	@Override
	public void didActivate() {
		super.didActivate();
		// With immediate loading off, the initial data load waits until activation.
		if (mLoadsImmediately == false)
			loadDataInitially();
	}

	@Override
	public void didClickButtonAtIndex(int buttonIndex, int tag) {
		// Other tags are ignored. mIndexesToPrompt is cleared only for this tag, after either
		// choice.
		if (tag == 1001) {
			// Button 1 confirms discarding the prompted bookcase items and runs the done action
			// and script. Any other button cancels the scheduled ones instead.
			if (buttonIndex == 1) {
				ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
				discardBookForItemsInBookcase(items);
				updateCatalogView();

				performActionWhenDoneWithResult(null);
				performScriptWhenDoneWithResult(null);
			}
			else {
				cancelScheduledActionWhenDone();
				cancelScheduledScriptWhenDone();
			}

			mIndexesToPrompt = null;
		}
	}

	@Override
	public void didDeactivate() {
		super.didDeactivate();

		// Data source and delegate are detached first, so the grid or tile view stops calling back
		// into this object while its cell lists and caches are emptied below.
		if (mShowcaseView instanceof BKTileView) {
			BKTileView tileView = (BKTileView) mShowcaseView;
			tileView.setDataSource(null);
			tileView.setDelegate(null);
		}

		if (mShowcaseView instanceof BKGridView) {
			BKGridView gridView = (BKGridView) mShowcaseView;
			gridView.setDataSource(null);
			gridView.setDelegate(null);
		}

		clearAllCells();
		discardCachedDisplayUnits();
		purgeCachedObjects();
		resetControls();
	}

	public void didEndMoreCells() {
		mNoMoreCell = true;
	}

	public void didExtendDisplayUnitForCellAtIndex(ShowcaseViewCell cell, int cellIndex) {
		// The cell is only swapped in if it is detached, belongs to the current load signature and
		// needs no more background loading. A cell finishing after a newer load has started is
		// ignored.
		if (cell.getParent() == null && cell.getLoadSignature() == mLoadSignature && cell.needsBackgroundLoading() == false) {
			mShowcaseView.replaceViewForCellAtIndex(cell, cellIndex);
			cell.didAppear();
		}
	}

	public void didExtendDisplayUnitForEmptyView(ShowcaseEmptyView emptyView) {
		// A view without valid contents is removed first, so didAppear below runs only for an
		// empty view that is still attached.
		if (emptyView.hasValidContents() == false)
			emptyView.removeFromSuperview();

		if (emptyView.getParent() != null) {
			emptyView.didAppear();
		}
	}

	public void didExtendDisplayUnitForFooterView(ShowcaseFooterView footerView) {
		if (footerView.getParent() != null) {
			footerView.didAppear();

			// A zero footer size means the footer is sized from its content, so layout is redone
			// once it has appeared.
			if (mFooterWidth == 0 && mFooterHeight == 0)
				updateLayout();
			}
		}

	public void didExtendDisplayUnitForHeaderView(ShowcaseHeaderView headerView) {
		if (headerView.getParent() != null) {
			headerView.didAppear();

			// A zero header size means the header is sized from its content, so layout is redone
			// once it has appeared.
			if (mHeaderWidth == 0 && mHeaderHeight == 0)
				updateLayout();
			}
		}

	/**
	 * Supplies the views built for a display unit: cells, empty view, header, footer, search intro
	 * and toolbar.
	 */
	public interface DataSource {
		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int position);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
	}

}
