/*
 * Backs a scrollable list of store display units, shown either as a tile view or as a grid view
 * through the ShowcaseObjectViewImpl interface, with this class acting as that view's data source
 * and delegate. Units come from a StoreCatalog, a JSON URL or a script function. requestMoreCells
 * fetches them in pages of mMoreCount and mirrors them in mCachedDisplayUnits and mSelectedArray,
 * two lists kept the same length and indexed absolutely, while cell indexes are offset by
 * mFirstCell. reloadData rebuilds this state and stamps mLoadSignature, and searches stamp
 * mSearchSignature, so background results from an older load are dropped. Header, footer, toolbar,
 * empty and search-intro subviews receive lifecycle, key, keyboard and lookup calls in one fixed
 * order, and taps, long presses and named actions become actions, scripts, history records,
 * selection and bookcase changes.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import net.jalsavo.basekit.graphics.EmptySizeTest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScrollVelocity;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.CGAffineTransform;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewBase;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class ShowcaseObjectView extends ContainerObjectView implements
		BKTileView.DataSource, BKTileView.Delegate,
		BKGridView.DataSource, BKGridView.Delegate
{

    /**
     * The tile or grid view that shows the cells, created by loadTileViewWithHelper or
     * loadGridViewWithHelper inside setObject. Most methods dereference it without a null check,
     * so setObject must have run before any of them.
     */
    private ShowcaseObjectViewImpl mShowcaseView;
    /**
     * Pull-to-reload view of type "reload". reloadData rebuilds it when data is downloadable,
     * URL-based or scripted, and the hidden-header callbacks rebuild it too. loadReloadViewForType
     * casts it to ShowcaseMoreView, and scrollViewDidEndDragging measures its height to decide
     * when a pull counts.
     */
    private UIView mReloadView;

    /**
     * Store services taken from the owner in setOwner. Each one keeps its previous value when
     * setOwner is called with a null owner, so detaching the view does not clear them.
     */
    protected MainStore mMainStore;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected ReadingHistory mReadingHistory;
    protected HistoryList mHistoryList;
    protected RecentBookList mRecentBooks;
    protected MainAnalytics mMainAnalytics;

    /**
     * Reusable objects gathered from the header and the visible cells by cacheObjects just before
     * the subviews disappear. getCachedViewForObject hands matching views back during the next
     * load and removes them from the list. purgeCachedObjects tears down whatever is left and sets
     * the list to null.
     */
    private ArrayList<PapyrusObject> mObjectCache;
    /**
     * Display units by absolute index, so the entries skipped by mFirstCell are included. A null
     * slot means the unit has not been fetched yet. Its size is the count the tile and grid views
     * start from, and every change to it is matched in mSelectedArray so the two lists stay the
     * same length.
     */
    private ArrayList<DisplayUnit> mCachedDisplayUnits;

    /**
     * Subcatalog used to resolve the category, and exposed as SUBCATALOG to templates and scripts.
     */
    private String mSubcatalog;
    private String mName;
    private String mAlternateName;
    /**
     * Key path inside a JSON object that leads to the data array. A top-level JSON array is used
     * without it.
     */
    private String mDataPath;

    /**
     * Catalog that every unit lookup, count and cache call goes through. setObject sets it to the
     * default catalog unless a catalog property names another one.
     */
    private StoreCatalog mCatalog;
    /**
     * When set, every catalog query is narrowed to this category, and the header, footer, toolbar,
     * empty and search-intro units fall back to it.
     */
    private DisplayUnit mCategory;
    /**
     * Units cached by identifier when their cells are selected. Every access is synchronized on
     * the map itself, and each entry is also cached in the catalog, so removals must go through
     * discardCachedDisplayUnits, removeDisplayUnit or uncacheDisplayUnit.
     */
    private HashMap<String, DisplayUnit> mDisplayUnitCache;
    /**
     * Number of real cells on display, excluding the filler cells that complete a tile row or
     * page. The count callbacks of the tile and grid views set it, loadMoreCells grows it, and the
     * local search sets it. It is exposed as CELL_COUNT.
     */
    private int mActualNumberOfCells;

    /**
     * JSON source from the data-url property, or a file named by the filename property under the
     * "Texts" resources. Whether it is a file URL decides between catalog search and a background
     * search.
     */
    private Uri mDataURL;
    /**
     * Name of the field whose value becomes an entry's id when the entry has none; see
     * assignIdentifierToDataArray.
     */
    private String mDataKey;
    /**
     * Name of a script function that supplies data or search results. When set, it is used in
     * place of the URL.
     */
    private String mDataScript;
    /**
     * Identifier of the unit to focus, from the focused-cell property. isFocusedCellForDisplayUnit
     * compares unit identifiers with it.
     */
    private String mFocusedCell;
    /**
     * Extra argument passed to every catalog query when non-null, which selects the query variants
     * that take a membership.
     */
    private String mMembership;
    private String mAppearance;

    private boolean mUsesCollection;
    private boolean mEagerLoading;
    private boolean mDataDownloadable;
    private boolean mExtendsData;
    private boolean mClipsCellBounds;
    private boolean mClearsWhenReload;
    /**
     * Set by didEndMoreCells and cleared by reloadData and reloadCells. While it is set, reaching
     * the bottom of the list no longer requests more cells.
     */
    private boolean mNoMoreCell;
    /**
     * Cap on real cells. 0 means no cap.
     */
    private int mMaxCellCount;
    /**
     * Page size of each data request. When 0, it is replaced by the default of the view that was
     * built.
     */
    private int mMoreCount;
    /**
     * Count of leading units that are never shown. setObject stores the 1-based first-cell
     * property minus one. A cell at index i shows the unit at absolute index mFirstCell + i.
     */
    private int mFirstCell;

    /**
     * Makes the next scrollToFocusedCell use animates-when-focus@start in place of the unit's own
     * setting; scrollToFocusedCell clears it once it has been used.
     */
    private boolean mFocusingInitially;
    /**
     * Relative index of the focused cell. reloadData resets it, and didSelectCellAtIndex and the
     * focus methods set it.
     */
    private int mFocusedIndex;

    /**
     * Toolbar slide duration in milliseconds; setObject converts the seconds property, so 0.3
     * becomes 300.
     */
    private long mToolbarAnimateDuration;

    private boolean mHasHeader;
    private boolean mHasFooter;
    /**
     * Configured header size. When both dimensions are 0, layout is redone after the header
     * appears.
     */
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;

    private boolean mSelectable;
    private int mSelectedCount;
    /**
     * Per absolute index: true when the cell is selected, null when it is not. Checks test for
     * non-null, and the list is kept the same length as mCachedDisplayUnits.
     */
    private ArrayList<Boolean> mSelectedArray;
    /**
     * Price labels, purchase buttons, edit views, selected-count labels and slave cells linked to
     * this showcase by configureControlsForObjectViews according to their type property.
     * resetControls empties all of them, and updateControls refreshes the first four.
     */
    private ArrayList<PapyrusLabel> mPriceLabels;
    private ArrayList<PapyrusButton> mPurchaseButtons;
    private ArrayList<PapyrusObjectView> mEditViews;
    private ArrayList<PapyrusLabel> mSelectedCountLabels;
    private ArrayList<CellObjectView> mSlaveCellViews;
    /**
     * Unit last pushed to the slave cells. attachSlaveView gives it to slave cells that attach
     * later.
     */
    private DisplayUnit mDisplayUnitForSlaveCell;
    /**
     * Unit whose data is prepended into the header, footer, toolbar, empty and search-intro units.
     * reloadData sets it from the series history, and updateSubviewsWithDisplayUnit replaces it.
     */
    private DisplayUnit mDisplayUnitForSubviews;
    /**
     * Collects the units of selected cells for purchase price queries, and answers the price
     * lookups of price labels and purchase buttons.
     */
    private ShowcasePurchasesHelper mPurchasesHelper;

    private boolean mSortable;
    /**
     * Shuffled catalog indexes, built only for random order from a database catalog without a
     * category. When non-null, getDisplayUnitAtIndex maps each position through it and
     * getNumberOfDisplayUnits returns its size.
     */
    private ArrayList<Integer> mSortedArray;
    /**
     * Sort key and order. setObject creates it only for sortable lists, so the sort paths that
     * read it run only when mSortable is set.
     */
    CatalogSortRule mSortRule;

    private boolean mHasToolbar;
    /**
     * Container whose toolbar is hidden and shown on scroll in place of this view's own toolbar;
     * reloadData resolves it from the alternate-toolbar-owner property.
     */
    private ContainerObjectView mAlternateToolbarOwner;

    private UIImage mDividerImage;
    private UIImage mHiddenHeaderImage;
    private UIImage mHiddenFooterImage;

    /**
     * Cell border colours from cell-border-color-1, -2 and so on, applied cyclically by index.
     */
    private ArrayList<Integer> mCellBorderColors;
    /**
     * Cell backgrounds, either colours or images, from cell-background-1, -2 and so on, applied
     * cyclically by index.
     */
    private ArrayList<Drawable> mCellBackgroundColors;

    private float mCellBorderWidth;
    private float mCellBorderRadius;
    private int mSelectedColor;
    private int mHiddenHeaderColor;
    private int mHiddenFooterColor;

    /**
     * One-shot callback run after the next page or search result has been applied.
     * didUpdateDisplayUnits and didSearchDisplayUnits clear it whether or not it ran.
     */
    private RunBlock mLoadingHandler;
    /**
     * Stamp taken from the current time on every reloadData. Background work captures it and
     * applies its result only while it is unchanged, so results from an earlier load are dropped.
     */
    private int mLoadSignature;
    /**
     * Stamp of the current search. A new search or a cancel changes it, and search callbacks
     * compare against the value they captured.
     */
    private int mSearchSignature;
    /**
     * True from the moment requestMoreCells starts a request until its completion runs. While
     * true, scrolling does not request another page, and LOADING is exposed as "yes".
     */
    private boolean mLoadingCells;
    private boolean mSearchMode;
    private boolean mSearchingKeyword;
    String mKeywordToSearch;
    /**
     * Set by reloadCells. While true, requestMoreCells asks again from offset 0, and the
     * completion calls resetMoreCells, which clears it.
     */
    private boolean mReloadingData;
    /**
     * Set when a pull goes past the reload view. scrollViewDidEndDecelerating then runs
     * reloadCells once and clears it.
     */
    private boolean mNeedsReloading;
    /**
     * Set when a keyword must be searched at the first load. loadDataInitially consumes it and
     * clears it.
     */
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
    /**
     * Temporarily suppresses mBackgroundLoading while didSelectCellAtIndex refreshes the status,
     * so cell units are fetched directly at that point.
     */
    private boolean mLockBackgroundLoading;
    private boolean mBackgroundLoading;
    /**
     * Scroll speed, in dp, above which tiles are refused or get the transient unit. It defaults to
     * 2000.
     */
    private float mTransientScrollThreshold;
    /**
     * Pool of placeholder cells that held the transient unit when they were unloaded.
     * tileViewGetCellForTileAtIndex reuses them.
     */
    private ArrayList<ShowcaseViewCell> mTransientCells;

    private boolean mAnimatesToolbar;
    private boolean mHasPageControl;
    private boolean mInnerPageControl;
    /**
     * Page indicator added to this view's parent rather than to this view, so layoutPageControl
     * positions it in the parent's coordinates.
     */
    private BKPageControl mPageControl;
    /**
     * Explicit unit list built by sortDisplayUnits. When non-null, it takes priority over the
     * shuffled indexes and the catalog for every lookup and count, and removeDisplayUnit also
     * removes from it.
     */
    private ArrayList<DisplayUnit> mDisplayUnits;
    /**
     * Tells didResume whether configureControls has already run since the last resetControls.
     */
    private boolean mControlsConfigured;
    private ArrayList<String> mSearchKeys;
    /**
     * Matches of the current search. It stays null until searchKeywordForSearchKey creates it, and
     * cell lookups in search mode read from it.
     */
    private ArrayList<DisplayUnit> mSearchResults;
    /**
     * Relative cell indexes waiting on the discard prompt. didClickButtonAtIndex uses them and
     * then clears them.
     */
    protected IndexSet mIndexesToPrompt;
    /**
     * Load-more footer of the tile view. Its type switches between "loadmore" and "nomore".
     */
    private UIView mLoadMoreView;
    private boolean mClearsWhenSearch;
    private ArrayList<PapyrusObjectView> mScrollFollowers;
    private ShowcaseEmptyView mEmptyView;

    private ShowcaseSearchIntroView mSearchIntroView;

    private boolean mPagingEnabled;
    /**
     * Direction of the last accepted scroll step, used to hide or show the toolbar only once per
     * change of direction.
     */
    private boolean mScrollsToForward;
    private boolean mScrollsTopWhenBack;
    private Side mPageControlMargin;
    private Size mPageDotSize;
    private float mPageControlHeight;
    private float mPageDotSpacing;
    private BKGeometry.BKGravity mPageControlPosition;
    /**
     * Scroll offset at the last step that was accepted for toolbar auto-hiding. It only moves when
     * a step is accepted.
     */
    private float mLastScrollOffsetY;
    private float mToolbarHeight;
    private BKGeometry.BKGravity mToolbarPosition;

    private ShowcaseToolbarView mToolbarView;

    /**
     * Callbacks the owner receives when it implements this interface: cell taps and long presses,
     * plus every scroll event forwarded by scrollViewDidScroll.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

	/**
	 * Sizes the control to fit its dots and gaps, then positions it by gravity. Example: 5 pages
	 * with 8-wide dots and a spacing of 4 give a width of 5*8 + 4*4 = 56, centred at (width - 56)
	 * / 2 unless left or right gravity applies. The result is finally shifted by this view's frame
	 * origin, because the control is a sibling in the parent.
	 */
	public void layoutPageControl() {
		Size pageDotSize;

		// An unset dot size (0 x 0) falls back to the size of the active dot image
		if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, mPageDotSize)) {
			pageDotSize = UIImage.safeImage(mPageControl.getActivePageDot()).getSize();
		}
		else {
			pageDotSize = mPageDotSize;
		}

		// Math.max keeps the number of gaps at zero when there are no pages, so zero pages give a
		// width of 0 instead of a negative one.
		float contentWidth = (pageDotSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0) );
		float controlWidth = contentWidth;
		// A page-control-height of 0 makes the band exactly one dot tall.
		float controlHeight = mPageControlHeight;
		if (controlHeight == 0)
			controlHeight = pageDotSize.height;

        float originX = (getBounds().width - controlWidth) / 2.0f;
        float originY = 0.0f;
        float sizeWidth = controlWidth;
        // The frame is always one dot tall; controlHeight only decides where that row of dots sits
        // within its band.
        float sizeHeight = pageDotSize.height;

        // The top, bottom and vertical-centre checks are separate ifs, so a later match overrides
        // an earlier one. For the top: an inner control sits inside this view, centred in its band
        // and lowered by the top margin; an outer one takes a band starting at -controlHeight and
        // is raised further by the margin.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
        	if (mInnerPageControl == true)
                originY = (controlHeight - pageDotSize.height) / 2.0f + mPageControlMargin.top;
        	else
                originY = BKGeometry.centeredOffset(controlHeight, pageDotSize.height, 2.0f, -controlHeight) - mPageControlMargin.top;
        }
        // For the bottom: an inner control takes the band ending at this view's bottom edge and is
        // raised by the bottom margin; an outer one takes a band starting at the bottom edge and
        // is lowered by the margin.
        if (BKGeometry.BKGravity.isBottom(mPageControlPosition)) {
        	if (mInnerPageControl == true)
                originY = BKGeometry.centeredOffset(controlHeight, pageDotSize.height, 2.0f, (getBounds().height - controlHeight)) - mPageControlMargin.bottom;
        	else
                originY = BKGeometry.centeredOffset(controlHeight, pageDotSize.height, 2.0f, getBounds().height) + mPageControlMargin.bottom;
        }
        // Centres the dot row in the full height of the view, ignoring the band; the top margin
        // moves it down and the bottom margin moves it up.
        if (BKGeometry.BKGravity.isVertCenter(mPageControlPosition)) {
            originY = (getBounds().height - pageDotSize.height) / 2.0f + mPageControlMargin.top - mPageControlMargin.bottom;
        }

        if (BKGeometry.BKGravity.isLeft(mPageControlPosition))
        	originX = mPageControlMargin.left;
        // Right gravity measures from the right edge with contentWidth, so the right margin stays
        // the gap to the edge.
        if (BKGeometry.BKGravity.isRight(mPageControlPosition))
        	originX = getBounds().width - (contentWidth + mPageControlMargin.right);

        // Converts to the parent's coordinates, since didMoveToSuperview adds the control to the
        // parent.
        originX += getFrame().x;
        originY += getFrame().y;

        mPageControl.setFrame(new Rect(originX, originY, sizeWidth, sizeHeight));
	}

    public ShowcaseObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Always returns a zero size, whatever the helper or frame.
        return new Size(0.0F, 0.0F);
    }

	public boolean animatesToolbar() {
		return mAnimatesToolbar;
	}

	/**
	 * Rebuilds mObjectCache from the header and the visible cells, replacing the previous list.
	 * Views that ask to be suspended on reuse are suspended, not released, so
	 * getCachedViewForObject can hand them back unchanged during the next load. disappearSubviews
	 * calls this first, while the cells are still attached.
	 */
	public void cacheObjects() {
		mObjectCache = new ArrayList<PapyrusObject>();

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
			mObjectCache.addAll(headerView.getReusableObjects());
		}

		for (View cellView : mShowcaseView.getVisibleCells()) {
			// Each visible cell is cast to ShowcaseViewCell, as everywhere else in this class.
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
			mObjectCache.addAll(showcaseViewCell.getReusableObjects());
		}

		for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView != null && objectView.suspendsWhenReuse() == true)
				objectView.suspend();
		}
	}

	/**
	 * Resolves animates-when-focus in three steps: the unit's own data; then the showcase property
	 * qualified by the unit's template, so template "grid" reads animates-when-focus@grid; then
	 * the plain property with a default of "yes". An empty string at a step means the value is not
	 * set there.
	 */
	public boolean animatesWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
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

	/**
	 * Gives every entry without "id" an identifier: its mDataKey value when present, otherwise
	 * name:number counted from the current cell count plus one. Example: name "new", 3 cells
	 * shown, two entries without id give "new:4" and "new:5". The maps are changed in place, and
	 * the returned list holds the same maps.
	 */
	public ArrayList<Object> assignIdentifierToDataArray(ArrayList<Object> objectDataArray) {
		ArrayList<Object> dataArrayWithIdentifiers = new ArrayList<Object>(objectDataArray.size());

		// Numbering continues after the cells already shown, starting at 1, so generated ids stay
		// distinct across pages of one load.
		int startCellIndex = mShowcaseView.getNumberOfCells() + 1;

		for (HashMap<String, Object> objectData : (ArrayList<HashMap<String, Object>>) (ArrayList) objectDataArray) {
			if (NSDictionary.getStringForKey(objectData, "id") == null) {
				String identifier = String.format("%s:%d", mName, startCellIndex);
				if ((mDataKey != null) && (NSDictionary.getStringForKey(objectData, mDataKey) != null))
					identifier = NSDictionary.getStringForKey(objectData, mDataKey);
				objectData.put("id", identifier);
				// The counter advances for every entry that lacked an id, including one named by
				// mDataKey, so numbers may skip.
				++startCellIndex;
			}
			dataArrayWithIdentifiers.add(objectData);
		}

		return dataArrayWithIdentifiers;
	}

	/**
	 * Registers a newly attached view the same way configureControls does, and gives a slave cell
	 * the unit last selected so it does not stay empty until the next tap.
	 */
	@Override
	public void attachSlaveView(PapyrusObjectView view) {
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

	/**
	 * Drops the explicit list and the shuffled indexes so lookups fall back to the catalog;
	 * sortDisplayUnits may rebuild either afterwards. It also uncaches every unit held for
	 * selection. reloadData calls it first.
	 */
	public void buildDisplayUnits() {
		discardCachedDisplayUnits();
    	mDisplayUnits = null;
    	mSortedArray = null;
	}

	/**
	 * Caches the unit both in the local map and in the catalog; discardCachedDisplayUnits,
	 * removeDisplayUnit and uncacheDisplayUnit undo both.
	 */
	public void cacheDisplayUnit(DisplayUnit displayUnit) {
		synchronized (mDisplayUnitCache) {
			mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
		}
		mCatalog.cacheDisplayUnit(displayUnit);
	}

	/**
	 * cachedIndex is absolute, mFirstCell included. ArrayList.set throws when the slot lies beyond
	 * the list, so the lists must already have been sized.
	 */
	public void cacheDisplayUnitAtIndex(DisplayUnit displayUnit, int cachedIndex) {
		mCachedDisplayUnits.set(cachedIndex, displayUnit);
	}

	/**
	 * Clears the keyword, keys and results and sets the search signature to NotFound, so callbacks
	 * of the abandoned search no longer match, then redraws through reloadData. Search mode itself
	 * stays as it is; the search-cancel action turns it off first.
	 */
	public void cancelSearching() {
		mKeywordToSearch = null;
		mSearchKeys = null;
		mSearchResults = null;
		mSearchSignature = BaseKit.NotFound;
		mSearchingKeyword = false;

		disappearSubviews();
		reloadData();
	}

	/**
	 * Empties both parallel lists together so they keep the same length, which is zero here.
	 */
	public void clearAllCells() {
		mCachedDisplayUnits.clear();
		mSelectedArray.clear();
	}

	public boolean clearWhenReload() { return mClearsWhenReload; }

    public boolean clearWhenSearch() { return mClearsWhenSearch; }

	public boolean clipsCellBounds() { return mClipsCellBounds; }

	/**
	 * Finds the views whose owner is this view's identifier and registers them as controls. An
	 * empty identifier skips the lookup but still marks controls as configured, so didResume does
	 * not retry. reloadData runs this after resetControls.
	 */
	public void configureControls() {
		String ownerID = getIdentifier();

		if (ownerID.length() > 0) {
			ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, ownerID);
			if (objectViews.size() > 0)
				configureControlsForObjectViews(objectViews);
		}

		mControlsConfigured = true;
	}

	/**
	 * Sorts each view into the control lists by its type property: "purchase" and "edit" buttons,
	 * "edit" check boxes, "price" and "selected-count" labels, and "slave" cells. Views of any
	 * other type are only checked for scroll following. Each view lands in at most one list, and
	 * removeControlsForObjectViews mirrors these rules.
	 */
	public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		for (PapyrusObjectView objectView : objectViews) {
			configureScrollFollowerForObjectView(objectView);

			if (objectView instanceof PapyrusButton) {
				PapyrusButton button = (PapyrusButton) objectView;
				String buttonType = button.valueForProperty("type");

				// A purchase button stays disabled until updatePurchaseButton receives a price.
				// The spinner shows only when no label was preset, so a preset label remains
				// visible while the price loads.
				if (buttonType.equals("purchase") == true) {
					String label = button.valueForProperty("label", null);
					mPurchaseButtons.add(button);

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

				// A price label without preset text shows a spinner until updatePriceLabel sets
				// the price text.
				if (labelType.equals("price") == true) {
					String text = label.valueForProperty("text", null);
					mPriceLabels.add(label);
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

	/**
	 * Followers receive the scroll offset from scrollViewDidScroll on every scroll event.
	 */
	public void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
		if (objectView.followsScroll())
			mScrollFollowers.add(objectView);
	}

	public boolean decodesHtml() {
		return mDecodesHtml;
	}

	/**
	 * Only the view's cells change here; mCachedDisplayUnits and mSelectedArray are left
	 * untouched, unlike in removeCellsAtIndexes. The page control is recounted afterwards.
	 */
	public void deleteCellAtIndex(int cellIndex, boolean animated) {
		mShowcaseView.deleteCellAtIndex(cellIndex, animated);
		if (mHasPageControl == true)
			updatePageControl();
	}

	public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
		mShowcaseView.deleteCellsAtIndexes(indexes, animated);
		if (mHasPageControl == true)
            updatePageControl();
	}

	/**
	 * Clears the highlight of the visible cells that have a unit, then every selection slot from
	 * mFirstCell on. Slots are set to null rather than removed, so the list keeps its length. The
	 * purchases helper and the count are reset to match.
	 */
	public void deselectAllCells() {
		for (View cellView : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) cellView;
			if (showcaseViewCell.getDisplayUnit() != null)
				showcaseViewCell.setSelected(false);
		}

		for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
			mSelectedArray.set(mFirstCell + i, null);
		}

		mPurchasesHelper.removeAllDisplayUnits();
		mSelectedCount = 0;
	}

	/**
	 * cellIndex is relative; mFirstCell is added to reach the slot. The count drops only when the
	 * slot was set, so deselecting twice does not lower it twice. The unit leaves the purchases
	 * helper only when it is cached.
	 */
	public void deselectCellAtIndex(int cellIndex) {
		ShowcaseViewCell cellView = mShowcaseView.getViewForCellAtIndex(cellIndex);
		if (cellView != null && cellView.getDisplayUnit() != null)
			cellView.setSelected(false);

		if (mSelectedArray.get(mFirstCell + cellIndex) != null)
			--mSelectedCount;

		mSelectedArray.set(mFirstCell + cellIndex, null);

		if (mCachedDisplayUnits.get(mFirstCell + cellIndex) != null)
			mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(cellIndex + mFirstCell));
	}

	/**
	 * Reverses attachSlaveView by removing the view from whichever control list it was registered
	 * in.
	 */
	@Override
	public void detachSlaveView(PapyrusObjectView objectView) {
		ArrayList<PapyrusObjectView> objectViews = NSArray.getArrayWithObjects(objectView);
		removeControlsForObjectViews(objectViews);
	}

	@Override
	public void didActivate() {
		super.didActivate();
		if (mShowcaseView instanceof BKTileView) {
			((BKTileView) mShowcaseView).setDataSource(this);
			((BKTileView) mShowcaseView).setDelegate(this);
		}
		if (mShowcaseView instanceof BKGridView) {
			((BKGridView) mShowcaseView).setDataSource(this);
			((BKGridView) mShowcaseView).setDelegate(this);
		}
		if (mLoadsImmediately == false)
			loadDataInitially();
	}

	@Override
	public void didClickButtonAtIndex(int buttonIndex, int tag) {
		if (tag == 1001) {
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

			// Cleared whichever button was pressed, so a later answer cannot reuse old indexes.
			mIndexesToPrompt = null;
		}
	}

	@Override
	public void didDeactivate() {
		super.didDeactivate();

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

	/**
	 * Stops scroll-triggered page requests until reloadData or reloadCells clears the flag.
	 */
	public void didEndMoreCells() {
		mNoMoreCell = true;
	}

	/**
	 * Puts a cell whose unit data has been extended into place, but only when it is still
	 * detached, belongs to the current load signature and needs no more background loading. A
	 * result from an older load is dropped.
	 */
	public void didExtendDisplayUnitForCellAtIndex(ShowcaseViewCell cell, int cellIndex) {
		if (cell.getParent() == null && cell.getLoadSignature() == mLoadSignature && cell.needsBackgroundLoading() == false) {
			mShowcaseView.replaceViewForCellAtIndex(cell, cellIndex);
			cell.didAppear();
		}
	}

	/**
	 * An empty view without valid contents is taken out of the hierarchy; a view that is still
	 * attached is told it appeared.
	 */
	public void didExtendDisplayUnitForEmptyView(ShowcaseEmptyView emptyView) {
		if (emptyView.hasValidContents() == false)
			emptyView.removeFromSuperview();

		if (emptyView.getParent() != null) {
			emptyView.didAppear();
		}
	}

	/**
	 * When neither footer-width nor footer-height is set, layout is redone once the footer appears
	 * so its own size is taken into account.
	 */
	public void didExtendDisplayUnitForFooterView(ShowcaseFooterView footerView) {
		if (footerView.getParent() != null) {
			footerView.didAppear();

			if (mFooterWidth == 0 && mFooterHeight == 0)
				updateLayout();
			}
		}

	/**
	 * When neither header-width nor header-height is set, layout is redone once the header appears
	 * so its own size is taken into account.
	 */
	public void didExtendDisplayUnitForHeaderView(ShowcaseHeaderView headerView) {
		if (headerView.getParent() != null) {
			headerView.didAppear();

			if (mHeaderWidth == 0 && mHeaderHeight == 0)
				updateLayout();
			}
		}

	/**
	 * Factory for every cell and subview. getDataSource obtains it by casting the owner to
	 * StoreBaseView, so the owner must be one.
	 */
	public interface DataSource {
		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int position);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
	}

    // == Lifecycle ===============================================================================

    public void didStartLoadingCells() {
        mLoadingCells = true;
    }

    public void didStopLoadingCells() {
        mLoadingCells = false;
    }

    public void didStartSearchingKeyword() {
        mSearchingKeyword = true;
    }

    public void didStopSearchingKeyword() {
        mSearchingKeyword = false;
    }

    @Override
    public void didMoveToSuperview() {
        super.didMoveToSuperview();
        UIView.addView(getParent(), mPageControl);
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        NSArray.removeAllObjects(mTransientCells);
        this.unloadOffscreenCells();
    }

    @Override
    public void didResume() {
        super.didResume();
        if (!mControlsConfigured) {
            this.configureControls();
        }
    }

    // ====[ View ]================================================================================

    public void didUpdateDisplayUnits(NSRange range) {
        if (range.location == 0L && mSortable) this.sortDisplayUnits();

        if (mReloadingData) {
            if (!isDestroyed()) resetMoreCells();
        }

        // Ends the pull-to-refresh spinner of the tile view.
        if (mShowcaseView.isRefreshing()) mShowcaseView.finishRefreshing();

        // Cleared before loadMoreCells so that reaching the bottom of the list can request the
        // next page again.
        didStopLoadingCells();

        if (!isDestroyed()) {
            loadMoreCells();

            if (range.location == 0L && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }

            if (mLoadingHandler != null) mLoadingHandler.run(null);
        }

        // Cleared even when the view was destroyed, so the handler never runs after a later load.
        mLoadingHandler = null;
    }

    /**
     * Completion of a search routed through searchDisplayUnitsForRange. On a reload the earlier
     * results are cleared and the cells reset first. New matches are appended to mSearchResults,
     * which exists only after searchKeywordForSearchKey, and loadMoreCells turns them into cells.
     */
    public void didSearchDisplayUnits(ArrayList<DisplayUnit> displayUnits, NSRange range) {
        if (mReloadingData) {
            if (mSearchResults != null) mSearchResults.clear();
            if (!isDestroyed()) resetMoreCells();
        }

        if (displayUnits != null) {
            if (mSearchResults != null) mSearchResults.addAll(displayUnits);
        }

        if (mShowcaseView.isRefreshing()) mShowcaseView.finishRefreshing();

        didStopLoadingCells();
        didStopSearchingKeyword();

        if (!isDestroyed()) {
            loadMoreCells();

            if (mLoadingHandler != null) mLoadingHandler.run(null);
        }

        mLoadingHandler = null;
    }

    /**
     * For a selectable list whose unit is selectable, runs the long-press action and script after
     * 10 ms, sends the analytics event at once, and vibrates when vibrate-when-long-pressed is
     * set. The owner delegate is told in every case. The cell at index must be loaded, as it is
     * for a cell that was just pressed.
     */
    public void didLongPressCellAtIndex(int index) {
        final ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().isSelectable()) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    performActionWhenLongPressedForCell(cell);
                    performScriptWhenLongPressedForCell(cell);
                }
            });
            sendAnalyticsEventWhenLongPressedForCell(cell);
            if (boolValueForProperty("vibrate-when-long-pressed", false)) {
                BKSystemSound.getSharedInstance().vibrate();
            }
        }

        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            Delegate owner = (Delegate)getOwner();
            owner.showcaseViewDidLongPressCellAtIndex(this, index);
        }
    }

    public void didSelectCellAtIndex(int index) {
        final ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().isSelectable()) {
            // Defaults to true, so the status, including every visible cell's selected and focused
            // state, is refreshed after a tap unless the property turns it off.
            boolean reloadsWhenFocus = boolValueForProperty("reloads-cell-when-focus", true);

            if (!isEditing()) {
                cacheDisplayUnit(cell.getDisplayUnit());
                BaseKit.performBlockAfterDelay(50L, new Runnable() {
                    public void run() {
                        performActionWhenSelectedForCell(cell);
                        performScriptWhenSelectedForCell(cell);
                    }
                });
                sendAnalyticsEventWhenSelectedForCell(cell);

                // The history list is saved right after each record, so a selection survives the
                // view going away.
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                    mHistoryList.synchronize();
                }

                if (!isDestroyed()) {
                    updateSlaveCellsWithDisplayUnitAtIndex(index);
                }

                mFocusedIndex = index;
            } else {
                cell.setSelected(!cell.isSelected());
                // The slot becomes true when the cell ends up selected and null otherwise,
                // matching the non-null checks used elsewhere.
                mSelectedArray.set(mFirstCell + index, cell.isSelected() ? true : null);
                // While editing, reloads-cell-when-focus@editing may override the plain setting;
                // the plain setting serves as its default.
                reloadsWhenFocus = boolValueForProperty("reloads-cell-when-focus@editing", reloadsWhenFocus);
            }

            if (reloadsWhenFocus) {
                // Background loading stays locked while the status is being updated.
                mLockBackgroundLoading = true;
                updateStatus();
                mLockBackgroundLoading = false;
            }
        }

        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            Delegate owner = (Delegate)getOwner();
            owner.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    /**
     * Scans every unit of the list, fetching those that are not cached, so the cost grows with the
     * list length. The first match becomes the focus, is recorded in history, and is scrolled to
     * when autofocus is on. Returns false when no unit has the identifier.
     */
    public boolean focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
            if (displayUnit.getIdentifier().equals(identifier)) {
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }

                mFocusedIndex = i;
                if (mAutofocus) scrollToFocusedCell();
                return true;
            }
        }

        return false;
    }

    /**
     * index is relative. Returns false, changing nothing, when no unit exists there. Otherwise it
     * records history and focuses the cell, scrolling only with autofocus on.
     */
    public boolean focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.recordItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }

            mFocusedIndex = index;
            if (mAutofocus) scrollToFocusedCell();
            return true;
        }

        return false;
    }

    public void didExtendDisplayUnitForSearchIntroView(ShowcaseSearchIntroView searchIntroView) {
        if (!searchIntroView.hasValidContents()) {
            // 유효한 컨텐츠가 없으면 tool-bar 를 표시한다.
            searchIntroView.removeFromSuperview();
            setToolbarHidden(false);
        }

        if (searchIntroView.getParent() != null) searchIntroView.didAppear();
    }

    /**
     * When toolbar-height is 0, layout is redone once the toolbar appears so its own height is
     * taken into account.
     */
    public void didExtendDisplayUnitForToolbarView(ShowcaseToolbarView toolbarView) {
        if (toolbarView.getParent() != null) {
            toolbarView.didAppear();

            if (mToolbarHeight == 0f) updateLayout();
        }
    }

    /**
     * The signature check drops cells that finish loading after a newer reload has started.
     */
    public void didFinishLoadingCellAtIndex(ShowcaseViewCell cell, int index) {
        // 로딩이 완료에 이미 추가 되있으면, 무시한다.
        if (cell.getParent() == null && !isDestroyed()) {
            int newSignature = cell.getLoadSignature();

            if (newSignature == mLoadSignature) {
                mShowcaseView.replaceViewForCellAtIndex(cell, index);
                cell.didAppear();
            }
        }
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper loadedBy) {
        super.didLoadObject(object, loadedBy);
        if (mLoadsImmediately) loadDataInitially();
    }

    // ====[ View ]================================================================================

    @Override
    public void disappearSubviews() {
        cacheObjects();

        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.didDisappear();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.didDisappear();
        }
        if (mToolbarView != null) mToolbarView.didDisappear();
        if (mEmptyView != null) mEmptyView.didDisappear();
        if (mSearchIntroView != null) mSearchIntroView.didDisappear();

        for (View cell : mShowcaseView.getVisibleCells()) {
            ((ShowcaseViewCell)cell).didDisappear();
        }
    }

    @Override
    public void discardCachesForSubViews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.discardCaches();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.discardCaches();
        }
        if (mToolbarView != null) mToolbarView.discardCaches();
        if (mEmptyView != null) mEmptyView.discardCaches();
        if (mSearchIntroView != null) mSearchIntroView.discardCaches();

        for (View cell : mShowcaseView.getVisibleCells()) {
            ((ShowcaseViewCell)cell).discardCaches();
        }
    }

    /**
     * Uncaches each unit from the catalog and clears the map inside one synchronized block, so no
     * unit can be added between the two steps.
     */
    public void discardCachedDisplayUnits() {
        synchronized (mDisplayUnitCache) {
            for (DisplayUnit displayUnit : mDisplayUnitCache.values()) {
                mCatalog.uncacheDisplayUnit(displayUnit);
            }
            mDisplayUnitCache.clear();
        }
    }

    /**
     * For each item: cancels its download when it is the one in progress, removes it from the
     * queue, discards and saves its book, and drops it from the recent list. The queue and the
     * recent list are saved once after the loop. The message shows the count, with a singular
     * wording for exactly one item.
     */
    public void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            // Downloading is cancelled only for the queue's downloading item, before that item is
            // removed from it.
            if (mBooksStorage.isDownloadingItem(item)) mBooksStorage.cancelDownloading();
            mBooksStorage.removeItemInDownloadQueue(item);
            item.discardBook();
            item.synchronize();
            mRecentBooks.removeItem(item);
        }

        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();

        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
        if (items.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.");
        }

        showMessage(message);
    }

    /**
     * Queues each item not already queued, so repeated requests add no duplicates, then saves the
     * queue once and reports the booking.
     */
    public void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            if (!mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.addItemToDownloadQueue(item);
            }
        }
        mBooksStorage.saveDownloadQueue();
        showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
    }

    // ====[ Utilities ]===========================================================================

    public HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> analyticsEvent = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-long-pressed");
        if (analyticsEvent.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template != null && template.length() > 0) {
                analyticsEvent = paramsForProperty(String.format("analytics-event-when-long-pressed@%s", template));
            }

            if (analyticsEvent.size() == 0) {
                analyticsEvent = paramsForProperty("analytics-event-when-long-pressed");
            }
        }
        return analyticsEvent;
    }

    /**
     * Like the long-press lookup, with one more step: the unit's generic "analytics-event" is
     * tried after "analytics-event-when-selected" and before the showcase properties.
     */
    public HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> analyticsEvent = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-selected");
        if (analyticsEvent.size() == 0) {
            analyticsEvent = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "analytics-event");
        }

        if (analyticsEvent.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                analyticsEvent = paramsForProperty(String.format("analytics-event-when-selected@%s", template));
            }

            if (analyticsEvent.size() == 0) {
                analyticsEvent = paramsForProperty("analytics-event-when-selected");
            }
        }
        return analyticsEvent;
    }

    /**
     * Resolves the long-press action from the unit's data, then action-when-long-pressed@template,
     * then the plain property. An empty result means nothing runs.
     */
    public String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-long-pressed", "");
        if (action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                action = valueForProperty(String.format("action-when-long-pressed@%s", template));
            }

            if (action.length() == 0) {
                action = valueForProperty("action-when-long-pressed");
            }
        }
        return action;
    }

    /**
     * Unit data first, "action-when-selected" and then the generic "action", before the showcase
     * properties; e.g. a unit with template "book" and no action of its own reads
     * action-when-selected@book, then action-when-selected.
     */
    public String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action-when-selected", "");
        if (action.length() == 0) {
            action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
        }

        if (action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                action = valueForProperty(String.format("action-when-selected@%s", template));
            }

            if (action.length() == 0) {
                action = valueForProperty("action-when-selected");
            }
        }
        return action;
    }

    /**
     * Cycles through the configured backgrounds: with 3 entries, cell 4 gets 4 % 3 = 1, the
     * second. Transparent when none are configured.
     */
    public Drawable getBackgroundColorForCellAtIndex(int index) {
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            int i = index % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(i);
        }

        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * Cycles through the border colours like the backgrounds; transparent when the list is empty.
     */
    public int getBorderColorForCellAtIndex(int index) {
        if (mCellBorderColors.size() > 0) {
            int i = index % mCellBorderColors.size();
            return mCellBorderColors.get(i);
        }
        return Color.TRANSPARENT;
    }

    /**
     * Returns the first cached view of the same object type that isEqualToObject, after loading
     * the new object into it and detaching it from its old parent; null when none matches or the
     * cache was purged. The loop runs over a copy so the match can be removed from mObjectCache
     * inside it.
     */
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper loadedBy) {
        PapyrusObjectView cachedView = null;
        ArrayList<PapyrusObject> objectCache = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache));

        for (PapyrusObject cachedObject : objectCache) {
            if (cachedObject.getType().equals(object.getType())) {
                PapyrusObjectView cachedObjectView = (PapyrusObjectView) cachedObject.getView();
                if (cachedObjectView != null && cachedObjectView.isEqualToObject(object)) {
                    cachedObjectView.replaceObject(object, loadedBy);
                    cachedObjectView.removeFromSuperview();
                    mObjectCache.remove(cachedObject);

                    cachedView = cachedObjectView;
                    break;
                }
            }
        }

        return cachedView;
    }

    public DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return mDisplayUnitCache.get(identifier);
        }
    }

    /**
     * Returns the bookcase with that identifier, creating and registering an empty one backed by
     * the books storage when none exists, so the result is never null.
     */
    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    // ====[ Attributes ]==========================================================================

    public String getAppearance() {
        return mAppearance;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    /**
     * Only a container view qualifies. A missing identifier or any other kind of view gives null,
     * and auto-hiding then acts on this view's own toolbar.
     */
    public ContainerObjectView getAlternateToolbarOwner() {
        ContainerObjectView alternateToolbarOwner = null;
        String objectViewIdentifier = valueForProperty("alternate-toolbar-owner", null);
        if (objectViewIdentifier != null) {
            PapyrusObjectView objectView = getDelegate().objectViewGetObjectViewForIdentifier(this, objectViewIdentifier);
            if (objectView instanceof ContainerObjectView) alternateToolbarOwner = (ContainerObjectView) objectView;
        }

        return alternateToolbarOwner;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    /**
     * The owner must be a StoreBaseView, which serves as the DataSource for every cell and
     * subview.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    public UIView getCellForDisplayUnitAtIndex(DisplayUnit displayUnit, int index) {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, displayUnit, index);
    }

    public Class getClassForCellAtIndex(int index) {
        return ShowcaseViewCell.class;
    }

    /**
     * Appends the range, keyword and sort to mDataURL, joined with "&" when the URL already has a
     * query and with "?" otherwise. Example: a URL that already has a query, range (0, 20), no
     * keyword and no sort gets "&location=0&length=20" appended.
     */
    public Uri getDataURLForKeyword(String keyword, NSRange range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        String separator = NSURL.getQuery(mDataURL) != null ? "&" : "?";
        return NSURL.getURLWithString(String.format("%s%s%s", NSURL.getAbsoluteString(mDataURL), separator, queryString));
    }

    /**
     * index is absolute. Search mode reads the results; otherwise the list, shuffled indexes or
     * catalog.
     */
    public DisplayUnit getDisplayUnitAtIndexForData(int index) {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }

    /**
     * Chooses one of sixteen catalog queries from four switches: sorted (sortable with no shuffled
     * indexes), category, collection or showcase, and membership, passing the given item
     * identifiers through. The same four-way choice recurs in every catalog query method below.
     */
    public DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> identifiers) {
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
                }
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
            } else if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            } else {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            }
        } else if (mCategory != null) {
            if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
            }
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
        } else if (mUsesCollection) {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, identifiers);
        } else {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, identifiers);
        }
    }

    /**
     * Same sixteen-way choice as the item-list lookup, passing series identifiers.
     */
    public DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> identifiers) {
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
                }
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
            } else if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            } else {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            }
        } else if (mCategory != null) {
            if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
            }
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
        } else if (mUsesCollection) {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, identifiers);
        } else {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, identifiers);
        }
    }

    public DisplayUnit getDisplayUnitForFocusedCell() {
        int index = getIndexOfFocusedCell();
        // Integer.MAX_VALUE - 1 marks "no focused cell"
        return index != BaseKit.NotFound ? getDisplayUnitAtIndexForCell(index) : null;
    }

    /**
     * Converts a relative cell index to the absolute index the data uses by adding mFirstCell;
     * search mode reads the results.
     */
    public DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        return mSearchMode ? getSearchResultAtIndex(mFirstCell + index) : getDisplayUnitAtIndex(mFirstCell + index);
    }

    /**
     * Same four-way choice as the list lookups, with the whole showcase or collection as scope and
     * mSortRule as the sort.
     */
    public DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
        if (mSortable && mSortedArray == null) {
            return mCategory != null ? mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule) : mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule);
        } else {
            return mCategory != null ? mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier()) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier()) : mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership) : mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership) : mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName);
        }
    }

    /**
     * Three sources in priority order: the explicit list, the shuffled indexes mapped into the
     * catalog, then the catalog directly. The first two return null past their end; the catalog
     * decides for the third. Example: mSortedArray [2, 0, 1] maps index 0 to catalog index 2.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mDisplayUnits != null) {
            return index < mDisplayUnits.size() ? mDisplayUnits.get(index) : null;
        } else if (mSortedArray != null) {
            return index < mSortedArray.size() ? getDisplayUnitAtIndexInCatalog(mSortedArray.get(index)) : null;
        } else {
            return getDisplayUnitAtIndexInCatalog(index);
        }
    }

    /**
     * index is absolute and must be inside mCachedDisplayUnits. Returns the cached unit;
     * otherwise, while background loading is needed, the shared transient unit, which is not
     * cached; otherwise it fetches and caches the unit. A null fetch is not cached, so the next
     * call tries again.
     */
    public DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        if (mCachedDisplayUnits.get(index) != null) {
            return mCachedDisplayUnits.get(index);
        } else if (needsBackgroundLoading()) {
            return DisplayUnit.getTransient();
        } else {
            DisplayUnit displayUnit = getDisplayUnitAtIndexForData(index);
            if (displayUnit == null) {
                return displayUnit;
            }
            mCachedDisplayUnits.set(index, displayUnit);
            return displayUnit;
        }
    }

    public MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * Looks the category up in the catalog, then in the given subcatalog. The subcatalog recorded
     * on a built unit is the given one only when the first lookup failed and a subcatalog was
     * given, otherwise the catalog's identifier. When nothing is found, a category unit holding
     * only its id and has-own-sbml "yes" is built, so the result is never null.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryID, String subcatalogID) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryID);
        String catalogID = mCatalog.getIdentifier();
        if (category == null && subcatalogID != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryID, subcatalogID);
        } else {
            subcatalogID = catalogID;
        }
        if (category != null) {
            return category;
        }
        HashMap categoryProps = new HashMap<String, Object>() {
            {
                put("id", categoryID);
                put("has-own-sbml", "yes");
            }
        };
        return new DisplayUnit(categoryID, "category", subcatalogID, categoryProps);
    }

    /**
     * Finds only cached units; the index it passes to the view is relative. It may return null
     * when the view has no cell loaded there.
     */
    public ShowcaseViewCell getCellForIdentifier(String identifier) {
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + i);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return mShowcaseView.getViewForCellAtIndex(i);
            }
        }
        return null;
    }

    /**
     * Same resolution as getCategoryForIdentifierInSubcatalog, reading category and subcatalog
     * from the params; returns null when no category is given.
     */
    public DisplayUnit getCategoryForParams(PapyrusActionParams actionParam) {
        String category = actionParam.valueForProperty("category");
        if (category == null) {
            return null;
        }

        DisplayUnit categoryUnit = mCatalog.getCategoryForIdentifier(category);
        String subcatalog = actionParam.valueForProperty("subcatalog");
        String catalogID = mCatalog.getIdentifier();
        if (categoryUnit == null && subcatalog != null) {
            categoryUnit = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
        } else {
            subcatalog = catalogID;
        }
        if (categoryUnit != null) {
            return categoryUnit;
        }

        HashMap categoryProps = new HashMap<String, Object>() {
            {
                put("id", category);
                put("has-own-sbml", "yes");
            }
        };
        return new DisplayUnit(category, "category", subcatalog, categoryProps);
    }

    /**
     * Reads cell-background-1, -2 and so on until the first missing number; a gap ends the list,
     * so with only -1 and -3 set, only -1 is used.
     */
    public ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Drawable> colorArray = new ArrayList<Drawable>();
        for (int i = 1; ; i++) {
            String propertyName = String.format("cell-background-%d", Integer.valueOf(i));
            String value = valueForProperty(propertyName, null);
            if (value == null) {
                return colorArray;
            }
            colorArray.add(getColorForValue(value));
        }
    }

    /**
     * Same numbering rule as the backgrounds, with cell-border-color-N parsed as colours.
     */
    public ArrayList<Integer> getCellBorderColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Integer> colorArray = new ArrayList<Integer>();
        for (int i = 1; ; i++) {
            String propertyName = String.format("cell-border-color-%d", Integer.valueOf(i));
            String value = valueForProperty(propertyName, null);
            if (value == null) {
                return colorArray;
            }
            colorArray.add(Integer.valueOf(UIColor.getColorFromString(value)));
        }
    }

    /**
     * A value starting with "#" is parsed as a colour; anything else is taken as an image name,
     * and an unknown name gives transparent.
     */
    public Drawable getColorForValue(String stringValue) {
        if (stringValue.startsWith("#")) {
            return new ColorDrawable(UIColor.getColorFromString(stringValue));
        }
        UIImage image = this.getImageNamed(stringValue, false);
        if (image != null) {
            return image.getDrawable();
        }
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * The merge order decides precedence: first the context keys (display-unit, catalog, category,
     * alternate-name), then the unit's data, then the action params, each overwriting the one
     * before. Example: when both the unit data and the params have "title", the params' value
     * wins. A subcatalog is added only together with a category.
     */
    public HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> actionParam, DisplayUnit displayUnit) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("display-unit", displayUnit.getIdentifier());
        p.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            if (mSubcatalog != null) {
                p.put("subcatalog", mSubcatalog);
            }
            p.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName!=null) {
            p.put("alternate-name", mAlternateName);
        }
        p.putAll(displayUnit.getDataDict());
        if (actionParam != null) {
            p.putAll(actionParam);
        }
        return p;
    }

    public ArrayList<Drawable> getCellBackgroundColors() {
        return mCellBackgroundColors;
    }

    public float getCellBorderWidth() {
        return mCellBorderWidth;
    }

    public float getCellBorderRadius() {
        return mCellBorderRadius;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public String getDataScript() {
        return mDataScript;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public ArrayList<Integer> getCellBorderColors() {
        return mCellBorderColors;
    }

    /**
     * Never returns null.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String displayUnitID) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitID);
        if (displayUnit == null) {
            // Not in the catalog: build a showcase unit that carries its own SBML
            displayUnit = new DisplayUnit(displayUnitID, "showcase", mName, new HashMap<String, Object>() {{
                put("id", displayUnitID);
                put("has-own-sbml", "yes");
            }});
        }
        return displayUnit;
    }

    /**
     * Builds a unit for the series history with id and series set to its identifier, plus
     * recent-item when one exists.
     */
    public DisplayUnit getDisplayUnitForSeries(HistoryList historyList) {
        HashMap<String, Object> dataDict = new HashMap<>();
        dataDict.put("id", historyList.getIdentifier());
        dataDict.put("series", historyList.getIdentifier());
        if (historyList.getRecentItem() != null) {
            dataDict.put("recent-item", historyList.getRecentItem());
        }
        return new DisplayUnit(historyList.getIdentifier(), "showcase", "series", dataDict);
    }

    /**
     * Only series mode with a history list yields a unit; reloadData stores the result in
     * mDisplayUnitForSubviews.
     */
    public DisplayUnit getDisplayUnitForSubviews() {
        if (mSeriesMode && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        }
        return null;
    }

    /*
     * mDisplayUnitsが非nilならそれを、そうでなければcatalogから取得する。
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (mDisplayUnits != null) {
            IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
            // The explicit list serves a range only when range.getMax() is at most its size; a
            // range running past the end returns null rather than a partial list.
            if (range.getMax() < mDisplayUnits.size()+1) {
                return NSArray.getObjectsAtIndexes(mDisplayUnits, indexSet);
            } else {
                return null;
            }
        } else {
            return getDisplayUnitsAtRangeInCatalog(range);
        }
    }

    /**
     * Range version of the item-list lookup, with the same sixteen-way choice.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemIdentifiers) {
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                // カテゴリー＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリー＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                }
            } else {
                // カテゴリーなし＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                // カテゴリー＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                } else {
                    // カテゴリー＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                }
            } else {
                // カテゴリーなし＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                }
            }
        }
    }

    /**
     * Range version of the series-list lookup, with the same sixteen-way choice.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesIdentifiers) {
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                // カテゴリー＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリー＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                }
            } else {
                // カテゴリーなし＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                // カテゴリー＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                } else {
                    // カテゴリー＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                }
            } else {
                // カテゴリーなし＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                }
            }
        }
    }

    /**
     * Range version of getDisplayUnitAtIndexInCatalog. sortDisplayUnits uses it to build
     * mDisplayUnits, and getDisplayUnitsAtRange falls back to it.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(NSRange range) {
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                    }
                }
            }
        }
    }

    public UIImage getDividerImage() {
        return mDividerImage;
    }

    /**
     * An empty-display-unit property wins; otherwise the category; otherwise the subview unit. In
     * the first two cases the subview unit's data is passed to prependDataDict of the chosen unit,
     * which for the category is mCategory itself.
     */
    public DisplayUnit getEmptyDisplayUnit() {
        DisplayUnit displayUnit = null;
        String displayUnitID = valueForProperty("empty-display-unit", null);
        if (displayUnitID != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitID);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else {
            if (mCategory != null) {
                displayUnit = mCategory;
                if (mDisplayUnitForSubviews != null) {
                    displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
                }
            } else {
                displayUnit = mDisplayUnitForSubviews;
            }
        }
        return displayUnit;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mAppearance != null) {
            environment.put("APPEARANCE", mAppearance);
        }
        if (mSortable) {
            String sortKey = mSortRule.sortKey;
            if (sortKey != null) {
                environment.put("SORT_KEY", sortKey);
            }
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        if (mSearchMode) {
            environment.put("SEARCH_MODE", "yes");
        }
        if (isEditing()) {
            environment.put("EDITING", "yes");
        }
        if (mLoadingCells)  {
            environment.put("LOADING", "yes");
        }
        if (mSearchingKeyword) {
            environment.put("SEARCHING", "yes");
        }
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            environment.put("IS_EMPTY", "yes");
        }
        environment.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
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

    public int getFirstCell() {
        return mFirstCell;
    }

    public String getFocusedCell() {
        return mFocusedCell;
    }

    /**
     * Same resolution as the empty unit, with the footer-display-unit property.
     */
    public DisplayUnit getFooterDisplayUnit() {
        DisplayUnit displayUnit = null;
        String displayUnitID = valueForProperty("footer-display-unit", null);
        if (displayUnitID != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitID);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else {
            if (mCategory != null) {
                displayUnit = mCategory;
                if (mDisplayUnitForSubviews != null) {
                    displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
                }
            } else {
                displayUnit = mDisplayUnitForSubviews;
            }
        }
        return displayUnit;
    }

    public float getFooterHeight() {
        return mFooterHeight;
    }

    public UIView getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    public float getFooterWidth() {
        return mFooterWidth;
    }

    /**
     * Builds a new "loadmore" view on each call; callers keep it in mLoadMoreView. The owner must
     * be a StoreBaseView, since its delegate is passed on.
     */
    public UIView getLoadMoreView() {

        ShowcaseMoreView loadMoreView = new ShowcaseMoreView(getContext(), getBounds());

        loadMoreView.setDelegate(((StoreBaseView)getOwner()).getDelegate());
        loadMoreView.setOwner(this);
        loadMoreView.setAutoresizingMask(UIViewAutoresizingFlexibleWidth);
        loadMoreView.setType("loadmore", mCatalog);
        loadMoreView.sizeToFit();
        loadMoreView.didAppear();

        return loadMoreView;

    }

    public int getIndexOfCell(ShowcaseViewCell cellView) {

        // This will work only if the cell is currently visible.
        int index = mShowcaseView.getIndexOfCell(cellView);
        if (index != BaseKit.NotFound) return index;

        // Use an alternative way. If the cell is ShowcaseViewCell, it can have its own index.
        return cellView.getIndex();

    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    public UIView getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    public int getNumberOfCells() {
        return mShowcaseView.getNumberOfCells();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {

        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            HashMap<String, Object> formData = ((ShowcaseHeaderView) mShowcaseView.getHeaderView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            HashMap<String, Object> formData = ((ShowcaseFooterView) mShowcaseView.getFooterView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mToolbarView != null) {
            HashMap<String, Object> formData = mToolbarView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mEmptyView != null) {
            HashMap<String, Object> formData = mEmptyView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mSearchIntroView != null) {
            HashMap<String, Object> formData = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        for (View cellView : mShowcaseView.getVisibleCells()) {
            HashMap<String, Object> formData = ((ShowcaseViewCell)cellView).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        return super.getFormDataForIdentifier(identifier);

    }

    @Override
    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {

        synchronized (this) {
            if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                StoreBaseView hostView = ((ShowcaseHeaderView) mShowcaseView.getHeaderView()).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                StoreBaseView hostView = ((ShowcaseFooterView) mShowcaseView.getFooterView()).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mEmptyView != null) {
                StoreBaseView hostView = mEmptyView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mSearchIntroView != null) {
                StoreBaseView hostView = mSearchIntroView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            for (View cellView : mShowcaseView.getVisibleCells()) {
                StoreBaseView hostView = ((ShowcaseViewCell)cellView).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }
        }

        return super.getHostViewForObjectView(objectView);

    }

    /**
     * The unit's own form-when-long-pressed, then the template-qualified property, then the plain
     * property.
     */
    public String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {

        String formName;

        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed", "");
        if (formName.length() > 0) {
            return formName;
        }

        String displayUnitTag = getTemplateForDisplayUnit(displayUnit);

        if (displayUnitTag.length() > 0) {
            formName = valueForProperty(String.format("form-when-long-pressed@%s", displayUnitTag));
        }

        if (formName.length() > 0) {
            return formName;
        }

        return valueForProperty("form-when-long-pressed");

    }

    /**
     * Like the long-press form, with the unit's generic "form" tried after "form-when-selected".
     */
    public String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {

        String formName;

        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-selected", "");
        if (formName.length() > 0) {
            return formName;
        }

        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form", "");
        if (formName.length() > 0) {
            return formName;
        }

        String displayUnitTag = getTemplateForDisplayUnit(displayUnit);

        if (displayUnitTag.length() > 0) {
            formName = valueForProperty(String.format("form-when-selected@%s", displayUnitTag));
        }

        if (formName.length() > 0) {
            return formName;
        }

        return valueForProperty("form-when-selected");

    }

    @Override
    public String getNavibarTitle() {

        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();

        if (displayUnit != null) {
            String title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            if (title == null || title.length() == 0) {
                title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "title");
            }
            return title;
        }

        return super.getNavibarTitle();

    }

    /*
     * The index of a cell which has its representing display unit the focused display unit.
     */
    public int getIndexOfFocusedCell() {

        if (mFocusedIndex == BaseKit.NotFound) {
            if (mFocusedCell != null || mHistoryEnabled) {
                for (int index = 0; index < (getNumberOfDisplayUnits() - mFirstCell); index++) {
                    if (isFocusedCellForDisplayUnit(null, getDisplayUnitAtIndexForCell(index))) {
                        return index;
                    }
                }
            }
        }

        return mFocusedIndex;

    }

    /*
     * The index of a cell which represents a display unit with the given identifier.
     */
    public int getIndexOfCellForIdentifier(String identifier) {

        if (mSearchMode && mSearchResults != null) {
            for (int index = 0; index < (mSearchResults.size() - mFirstCell); index++) {
                DisplayUnit displayUnit = mSearchResults.get(mFirstCell + index);
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return index;
                }
            }
        }

        for (int index = 0; index < (mCachedDisplayUnits.size() - mFirstCell); index++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + index);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return index;
            }
        }

        return BaseKit.NotFound;

    }

    /**
     * Builds new maps in which every value, read through getStringForKey, is HTML-decoded. The
     * input maps are left as they are, and ids assigned earlier are copied along.
     */
    public ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {

        ArrayList<Object> decodedDataArray = new ArrayList<>(dataArray.size());
        for (Object data : dataArray) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dataDict = (HashMap<String, Object>)data;
            HashMap<String, Object> decodedDataDict = new HashMap<>();
            for (String key : dataDict.keySet()) {
                String value = NSDictionary.getStringForKey(dataDict, key);
                decodedDataDict.put(key, NSString.HTMLDecodedString(value));
            }
            decodedDataArray.add(decodedDataDict);
        }

        return decodedDataArray;

    }

    /**
     * Same resolution as the empty unit, with the header-display-unit property.
     */
    public DisplayUnit getHeaderDisplayUnit() {

        // A display unit containing the data for the header.

        DisplayUnit headerDisplayUnit = null;

        String identifier = valueForProperty("header-display-unit", null);

        if (identifier != null) {
            headerDisplayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                headerDisplayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else if (mCategory != null) {
            headerDisplayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                headerDisplayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else if (mDisplayUnitForSubviews != null) {
            headerDisplayUnit = mDisplayUnitForSubviews;
        }
        
        return headerDisplayUnit;
        
    }

    /**
     * The same priority as getDisplayUnitAtIndex, so counts and lookups always read the same
     * source.
     */
    public int getNumberOfDisplayUnits() {

        if (mDisplayUnits != null) {
            return mDisplayUnits.size();
        }

        if (mSortedArray != null) {
            return mSortedArray.size();
        }

        return getNumberOfDisplayUnitsInCatalog();

    }

    /**
     * Counts the slots, the skipped leading ones included; callers subtract mFirstCell when they
     * need the number of cells.
     */
    public int getNumberOfDisplayUnitsForImpl() {
        return mCachedDisplayUnits.size();
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public int getHiddenFooterColor() {
        return mHiddenFooterColor;
    }

    public UIImage getHiddenFooterImage() {
        return mHiddenFooterImage;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    public int getHiddenHeaderColor() {
        return mHiddenHeaderColor;
    }

    public UIImage getHiddenHeaderImage() {
        return mHiddenHeaderImage;
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else
            return null;
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            return getHiddenHeaderView();
        }
    }

    public UIView getHiddenHeaderView() {
        return null;
    }

    public UIView getHiddenFooterView() {
        return null;
    }

    public RunBlock getLoadingHandler() {
        return mLoadingHandler;
    }

    public int getLoadSignature() {
        return mLoadSignature;
    }

    public int getMaxCellCount() {
        return mMaxCellCount;
    }

    public String getName() {
        return mName;
    }

    public String getMembership() {
        return mMembership;
    }

    public int getMoreCount() {
        return mMoreCount;
    }

    /**
     * Returns relative indexes of the set slots, skipping those before mFirstCell.
     */
    public IndexSet getIndexesForSelectedCells() {

        IndexSet indexes = new IndexSet();

        for (int index = 0; index < (mSelectedArray.size() - mFirstCell); index++) {
            if (mSelectedArray.get(mFirstCell + index) != null) {
                indexes.add(index);
            }
        }

        return indexes;

    }

    /**
     * With a display-unit param, returns the single index of that unit, or an empty set when it is
     * not cached; otherwise the selected cells.
     */
    public IndexSet getIndexesForActionWithParams(PapyrusActionParams params) {

        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            int index = getIndexOfCellForIdentifier(identifier);
            if (index != BaseKit.NotFound) {
                return IndexSet.getIndexSetWithIndex(index);
            } else {
                return new IndexSet();
            }
        } else {
            return getIndexesForSelectedCells();
        }

    }

    /**
     * Only series mode with a history list has a current item, the history's recent one.
     */
    public String getIdentifierForCurrentItem() {
        if (mSeriesMode && mHistoryList != null) {
            return mHistoryList.getRecentItem();
        }
        return null;
    }

    /**
     * Takes the item id from the unit's data, falling back to its series id, and looks first in
     * the default bookcase and then in the whole storage. Returns null when the unit names
     * neither.
     */
    public MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {

        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }

        if (identifier.length() > 0) {
            return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
        }

        return null;

    }

    /**
     * Same lookup as getItemForDisplayUnit, fetching the unit of the relative index first.
     */
    public MyBooksItem getItemForDisplayUnitAtIndex(int index) {

        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }

        if (identifier.length() > 0) {
            return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
        }

        return null;

    }

    public MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {

        // Fall back to the storage when the bookcase doesn't hold the item.
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);
        if (item == null) {
            return mBooksStorage.getItemForIdentifier(identifier);
        }

        return item;

    }

    /**
     * Expands a group into its items. An index without an item adds null, so callers receive one
     * entry for each non-group index.
     */
    public ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {

        final ArrayList<MyBooksItem> items = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {

                MyBooksItem item = getItemForDisplayUnitAtIndex(index);

                if (item instanceof MyBooksGroup) {
                    MyBooksGroup group = (MyBooksGroup)item;
                    items.addAll(group.getItems());
                } else {
                    items.add(item);
                }

            }
        });

        return items;

    }

    public String getKeywordToSearch() {
        return mKeywordToSearch;
    }

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        int numberOfCells = getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0 && numberOfCells >= mFirstCell) {
            numberOfCells -= mFirstCell;
        }

        if (mMaxCellCount > 0) {
            numberOfCells = Math.min(mMaxCellCount, numberOfCells);
        }
        // Stored as the tile view's count stores it, so cells loaded after a reload follow the boxes
        // the grid has.
        mActualNumberOfCells = numberOfCells;
        return numberOfCells;
    }

    /**
     * Counts with the category, collection and membership choice but no sort, since sorting leaves
     * the count unchanged.
     */
    public int getNumberOfDisplayUnitsForItemList(ArrayList<String> items) {

        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            }
        } else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, items);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, items);
                }
            }
        }

    }

    public int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList) {
        if (this.mCategory != null) {
            if (this.mUsesCollection) {
                if (this.mMembership != null) {
                    return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), this.mMembership, seriesList);
                }
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), seriesList);
            } else if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), this.mMembership, seriesList);
            } else {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), seriesList);
            }
        } else if (this.mUsesCollection) {
            if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(this.mName, this.mMembership, seriesList);
            }
            return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(this.mName, seriesList);
        } else if (this.mMembership != null) {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(this.mName, this.mMembership, seriesList);
        } else {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(this.mName, seriesList);
        }
    }

    /**
     * Total count in the catalog for this showcase or collection, which every count falls back to
     * when there is neither an explicit list nor shuffled indexes.
     */
    public int getNumberOfDisplayUnitsInCatalog() {
        if (this.mCategory != null) {
            if (this.mUsesCollection) {
                if (this.mMembership != null) {
                    return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(this.mName, this.mCategory.getIdentifier(), this.mMembership);
                }
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(this.mName, this.mCategory.getIdentifier());
            } else if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(this.mName, this.mCategory.getIdentifier(), this.mMembership);
            } else {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(this.mName, this.mCategory.getIdentifier());
            }
        } else if (this.mUsesCollection) {
            if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfName(this.mName, this.mMembership);
            }
            return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfName(this.mName);
        } else if (this.mMembership != null) {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(this.mName, this.mMembership);
        } else {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(this.mName);
        }
    }

    /**
     * Filler cells that complete the last row or page of a tile view; a grid gets none. Rows only:
     * up to a multiple of the rows. Columns only: a multiple of the columns. Both: a multiple of
     * rows times columns. Neither: 0. Example: 3 columns and no rows with 7 cells give 7 % 3 = 1,
     * so 2 fillers.
     */
    public int getNumberOfEmptyCellsForActualCount(int nActualCount) {
        int nMod;
        if (!(this.mShowcaseView instanceof BKTileView)) {
            return 0;
        }
        BKTileView bkTileView = (BKTileView) this.mShowcaseView;
        if (bkTileView.getNumberOfRows() > 0 && bkTileView.getNumberOfColumns() == 0) {
            nMod = nActualCount % bkTileView.getNumberOfRows();
            if (nMod > 0) {
                return bkTileView.getNumberOfRows() - nMod;
            }
            return 0;
        } else if (bkTileView.getNumberOfColumns() <= 0 || bkTileView.getNumberOfRows() != 0) {
            if (bkTileView.getNumberOfRows() <= 0 || bkTileView.getNumberOfColumns() <= 0) {
                return 0;
            }
            nMod = nActualCount % (bkTileView.getNumberOfRows() * bkTileView.getNumberOfColumns());
            if (nMod > 0) {
                return bkTileView.getNumberOfRows() * bkTileView.getNumberOfColumns() - nMod;
            }
            return 0;
        } else {
            nMod = nActualCount % bkTileView.getNumberOfColumns();
            if (nMod > 0) {
                return bkTileView.getNumberOfColumns() - nMod;
            }
            return 0;
        }
    }

    /**
     * Before the first results arrive: 0 when the list clears on search, otherwise the whole list,
     * which stays visible while the search runs.
     */
    public int getNumberOfSearchResults() {
        if (this.mSearchResults != null) {
            return this.mSearchResults.size();
        }
        if (this.mClearsWhenSearch) {
            return 0;
        }
        return getNumberOfDisplayUnits();
    }

    @Override // net.jalsavo.basekit.BKTileView.DataSource
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        int nCount = getNumberOfDisplayUnitsForImpl();
        if (this.mFirstCell > 0) {
            // Math.min keeps the count from going below zero when fewer slots exist than are
            // skipped.
            nCount -= Math.min(this.mFirstCell, nCount);
        }
        if (this.mMaxCellCount > 0) {
            nCount = Math.min(this.mMaxCellCount, nCount);
        }
        this.mActualNumberOfCells = nCount;
        return nCount + getNumberOfEmptyCellsForActualCount(nCount);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;
        synchronized (this) {
            if ((this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) && (objectView = ((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if ((this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) && (objectView = ((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mToolbarView != null && (objectView = this.mToolbarView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mEmptyView != null && (objectView = this.mEmptyView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mSearchIntroView != null && (objectView = this.mSearchIntroView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                PapyrusObjectView cellObjectView = ((ShowcaseViewCell) cellView).getObjectViewForIdentifier(identifier);
                if (cellObjectView != null) {
                    return cellObjectView;
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView;
        synchronized (this) {
            if ((this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) && (objectView = ((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if ((this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) && (objectView = ((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mToolbarView != null && (objectView = this.mToolbarView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mEmptyView != null && (objectView = this.mEmptyView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mSearchIntroView != null && (objectView = this.mSearchIntroView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                PapyrusObjectView cellObjectView = ((ShowcaseViewCell) cellView).getObjectViewForScreenshot();
                if (cellObjectView != null) {
                    return cellObjectView;
                }
            }
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                objectViews.addAll(((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewsForGroup(group));
            }
            if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                objectViews.addAll(((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewsForGroup(group));
            }
            if (this.mToolbarView != null) {
                objectViews.addAll(this.mToolbarView.getObjectViewsForGroup(group));
            }
            if (this.mEmptyView != null) {
                objectViews.addAll(this.mEmptyView.getObjectViewsForGroup(group));
            }
            if (this.mSearchIntroView != null) {
                objectViews.addAll(this.mSearchIntroView.getObjectViewsForGroup(group));
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    objectViews.addAll(((ShowcaseViewCell) cellView).getObjectViewsForGroup(group));
                }
            }
            return objectViews;
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                objectViews.addAll(((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewsForOwner(owner));
            }
            if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                objectViews.addAll(((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewsForOwner(owner));
            }
            if (this.mToolbarView != null) {
                objectViews.addAll(this.mToolbarView.getObjectViewsForOwner(owner));
            }
            if (this.mEmptyView != null) {
                objectViews.addAll(this.mEmptyView.getObjectViewsForOwner(owner));
            }
            if (this.mSearchIntroView != null) {
                objectViews.addAll(this.mSearchIntroView.getObjectViewsForOwner(owner));
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    objectViews.addAll(((ShowcaseViewCell) cellView).getObjectViewsForOwner(owner));
                }
            }
            return objectViews;
        }
    }

    public float getPageControlHeight() {
        return this.mPageControlHeight;
    }

    public Side getPageControlMargin() {
        return this.mPageControlMargin;
    }

    public BKGeometry.BKGravity getPageControlPosition() {
        return this.mPageControlPosition;
    }

    public Size getPageDotSize() {
        return this.mPageDotSize;
    }

    public float getPageDotSpacing() {
        return this.mPageDotSpacing;
    }

    /**
     * The unit's params-when-long-pressed, then the template-qualified property, then the plain
     * one; an empty map at a step means not set.
     */
    public HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                params = paramsForProperty(String.format("params-when-long-pressed@%s", template));
            }
            if (params.size() == 0) {
                return paramsForProperty("params-when-long-pressed");
            }
        }
        return params;
    }

    /**
     * Like the long-press params, with the unit's generic "params" tried after
     * "params-when-selected".
     */
    public HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        if (params.size() == 0) {
            params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                params = paramsForProperty(String.format("params-when-selected@%s", template));
            }
            if (params.size() == 0) {
                return paramsForProperty("params-when-selected");
            }
        }
        return params;
    }

    /**
     * The unit's own position-when-focus, then position-when-focus@template, then the plain
     * property with a default of "center". The two fallback returns give the same value: the first
     * covers an empty template-qualified value, the second a unit without a template.
     */
    public String getPositionWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
        String position = NSDictionary.getStringForKey(displayUnit.getDataDict(), "position-when-focus", "");
        if (position.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (!(template == null || template.length() <= 0 || (position = valueForProperty(String.format("position-when-focus@%s", template), "")).length() != 0)) {
                return valueForProperty("position-when-focus", "center");
            }
            if (position.length() == 0) {
                return valueForProperty("position-when-focus", "center");
            }
            return position;
        }
        return position;
    }

    /**
     * Example: range (20, 10), keyword "novel" and an ascending rule on key "title" give
     * location=20&length=10&keyword=novel&sortkey=title&sortorder=ascending. The keyword is
     * URL-encoded; the sort key is inserted as it is.
     */
    public String getQueryStringAtRange(NSRange range, String keyword, CatalogSortRule sortRule) {
        StringBuilder queryString = new StringBuilder();
        queryString.append(String.format("location=%d", Long.valueOf(range.location)));
        queryString.append("&");
        queryString.append(String.format("length=%d", Long.valueOf(range.length)));
        if (keyword != null) {
            queryString.append("&");
            queryString.append(String.format("keyword=%s", NSString.URLEncodedString(keyword)));
        }
        if (sortRule != null) {
            queryString.append("&");
            queryString.append(String.format("sortkey=%s", sortRule.sortKey));
            String sortOrderStr = valueForSortOrder(sortRule.sortOrder);
            if (sortOrderStr != null) {
                queryString.append("&");
                queryString.append(String.format("sortorder=%s", sortOrderStr));
            }
        }
        return queryString.toString();
    }

    /**
     * Builds a new "reload" view each call; the owner must be a StoreBaseView.
     */
    public UIView getReloadView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());
        moreView.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        moreView.setOwner(this);
        moreView.setAutoresizingMask(UIViewAutoresizingFlexibleWidth);
        moreView.setType("reload", this.mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
        return moreView;
    }

    /**
     * Positional arguments for the data script: keyword, location, length, sort key and sort
     * order. A null keeps the position when a value is absent, and the callers append a callback
     * function as the sixth argument.
     */
    public ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext ctx, String keyword, NSRange range, CatalogSortRule sortRule) {
        String sortOrder = null;
        ArrayList<Object> arguments = new ArrayList<>();
        arguments.add(keyword);
        arguments.add(Long.valueOf(range.location));
        arguments.add(Long.valueOf(range.length));
        if (sortRule != null) {
            arguments.add(sortRule.sortKey);
            sortOrder = valueForSortOrder(sortRule.sortOrder);
        } else {
            arguments.add(null);
        }
        arguments.add(sortOrder);
        return arguments;
    }

    /**
     * The unit's script-when-long-pressed, then the template-qualified property, then the plain
     * one.
     */
    public String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed", "");
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                script = valueForProperty(String.format("script-when-long-pressed@%s", template));
            }
            if (script.length() == 0) {
                return valueForProperty("script-when-long-pressed");
            }
        }
        return script;
    }

    /**
     * Like the long-press script, with the unit's generic "script" tried after
     * "script-when-selected".
     */
    public String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-selected", "");
        if (script.length() == 0) {
            script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script", "");
        }
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                script = valueForProperty(String.format("script-when-selected@%s", template));
            }
            if (script.length() == 0) {
                return valueForProperty("script-when-selected");
            }
        }
        return script;
    }
	
    /**
     * Same resolution as the empty unit, with the search-intro-display-unit property.
     */
    public DisplayUnit getSearchIntroDisplayUnit() {
		String identifier = valueForProperty("search-intro-display-unit", null);
		if (identifier != null) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(identifier);
			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}
			return displayUnit;
		}
		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}
			return mCategory;
		}
		return mDisplayUnitForSubviews;
	}
	
	/**
	 * index is absolute. Before any results exist, it reads the normal list, so a search in
	 * progress still shows the list.
	 */
	public DisplayUnit getSearchResultAtIndex(int index) {
		if (mSearchResults != null) {
			return (index < mSearchResults.size()) ? mSearchResults.get(index) : null;
		}
        return this.getDisplayUnitAtIndex(index);
	}
	
	public int getSearchSignature() {
		return mSearchSignature;
	}

    public int getSelectedColor() {
		return mSelectedColor;
	}

    /**
     * Returns the bookcase entry when it is a group. Otherwise it builds a new group that is not
     * added to the bookcase.
     */
    public MyBooksGroup getSeriesForIdentifierInBookcase(String identifier, MyBooksItemList items) {
		MyBooksItem item = items.getItemForIdentifier(identifier);
		if (item instanceof MyBooksGroup)
			return (MyBooksGroup)item;
		return new MyBooksGroup(identifier, this.mMainStore);
	}

	public Size getSizeForCellAtIndex(int index) {
		return mShowcaseView.getSizeForCellAtIndex(index);
	}
	
	/**
	 * The sortorder param maps through sortOrderForValue; when it is missing, NOORDER.
	 */
	public StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams params) {
		String sortOrder = params.valueForProperty("sortorder");
		if (sortOrder != null) {
			return sortOrderForValue(sortOrder);
		}
		return StoreCatalog.ShowcaseSortOrder.NOORDER;
	}
		
	public CatalogSortRule getSortRule() {
		return mSortRule;
	}
		
	/**
	 * Saves the state for setStateParams. sortOrder is stored as the enum ordinal, and
	 * setStateParams turns it back with values()[n], so the order of the ShowcaseSortOrder
	 * constants must stay the same for saved states to restore correctly. NOORDER and a null sort
	 * key are left out.
	 */
	public HashMap<String, Object> getStateParams() {
		HashMap<String, Object> stateParams = new HashMap<String,Object>();
		if (mSubcatalog != null) {
			stateParams.put("subcatalog", mSubcatalog);
        }
		if (mCategory != null) {
			stateParams.put("category", mCategory.getIdentifier());
        }
		if (mSortable) {
			if (mSortRule.sortKey != null) {
				stateParams.put("sortKey", mSortRule.sortKey);
            }
			if (mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
				stateParams.put("sortOrder", mSortRule.sortOrder.ordinal());
            }
		}
		stateParams.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");
		return stateParams;
	}

    /**
     * Returns the first part holding a store view with this identifier, in the usual order and
     * under the same lock.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                StoreBaseView view = ((ShowcaseHeaderView)mShowcaseView.getHeaderView()).getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
            }
            if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                StoreBaseView view = ((ShowcaseFooterView)mShowcaseView.getFooterView()).getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
            }
            if (mToolbarView != null) {
                StoreBaseView view = mToolbarView.getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
			}
            if (mEmptyView != null) {
                StoreBaseView view = mEmptyView.getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
			}
            if (mSearchIntroView != null) {
                StoreBaseView view = mSearchIntroView.getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
			}
            for (View cell : mShowcaseView.getVisibleCells()) {
                StoreBaseView view = ((ShowcaseViewCell)cell).getStoreViewForIdentifier(identifier);
                if (view != null)
                    return view;
			}
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    public String getSubcatalog() {
		return mSubcatalog;
	}

    public String getSubcatalogForParams(PapyrusActionParams params) {
		String subcatalog = params.valueForProperty("subcatalog");
		return (subcatalog != null ? subcatalog : null);
	}
		
	/**
	 * Returns "" when the unit has no template, which is why the resolvers test the length before
	 * building the qualified property name.
	 */
	public String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
		return NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
	}

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
		if (templateVariables == null)
			templateVariables = new HashMap<String, String>();
        if (mSubcatalog != null) {
			templateVariables.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
			templateVariables.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mKeywordToSearch != null) {
			templateVariables.put("KEYWORD", mKeywordToSearch);
        }
		templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return templateVariables;
    }
    
    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
    	HashMap<String,String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		return (templateVariables != null) ? templateVariables : new HashMap<String, String>();
    }

	public long getToolbarAnimateDuration() {
		return mToolbarAnimateDuration;
	}
	
    /**
     * Same resolution as the empty unit, with the toolbar-display-unit property.
     */
    public DisplayUnit getToolbarDisplayUnit() {
		String identifier = this.valueForProperty("toolbar-display-unit", null);
		if (identifier != null) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(identifier);
			if (mDisplayUnitForSubviews != null) {
				displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}
			return displayUnit;
		}
		if (mCategory != null) {
			if (mDisplayUnitForSubviews != null) {
				mCategory.prependDataDict(mDisplayUnitForSubviews.getDataDict());
			}
			return mCategory;
		}
		return mDisplayUnitForSubviews;
	}
	
    public float getToolbarHeight() {
		return mToolbarHeight;
	}
	
    public BKGeometry.BKGravity getToolbarPosition() {
		return mToolbarPosition;
	}
	
    @Override
    public String getValue() {
        DisplayUnit focusedDisplayUnit = this.getDisplayUnitForFocusedCell();
        if (focusedDisplayUnit != null) {
        	String value = NSDictionary.getStringForKey(focusedDisplayUnit.getDataDict(), "value");
        	if (value != null)
        		return value;
        }
    	return super.getValue();
    }
    
	public ShowcaseViewCell getViewForCellAtIndex(int i) {
		return this.mShowcaseView.getViewForCellAtIndex(i);
	}

    public View getViewForFooterInGridView(BKGridView gridView) {
        return mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null;
    }

    /**
     * A list that loads more always uses the load-more view as its footer, so has-footer is
     * ignored then.
     */
    public UIView getViewForFooterInTileView(BKTileView tileView) {
		if (mLoadsMore) {
			return (mLoadMoreView = getLoadMoreView());
		}
        return mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null;
    }

    public View getViewForHeaderInGridView(BKGridView gridView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    public UIView getViewForHeaderInTileView(BKTileView tileView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }
    
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        // A box is selected as a tile's cell is: its action and script run, then the owner is told.
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        this.didSelectCellAtIndex(index);
    }
    
    /**
     * Unlike tiles, boxes always fetch through getDisplayUnitAtIndexForImpl, which gives the
     * transient unit while background loading is needed; index is relative and mFirstCell is
     * added.
     */
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
    	return this.getCellForDisplayUnitAtIndex(displayUnit, index);
    }

    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        // A box loaded while the grid scrolls holds the transient unit, as a tile does.
        final int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        ShowcaseViewCell cell = (ShowcaseViewCell) gridView.getCellForBoxAtIndex(index);
        if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
            loadDisplayUnitForTransientCellAtIndex(cell, index);
        }
    }

	/**
	 * The parts get the press first, in the usual order. If none takes it, a list with
	 * scrolls-top-when-back consumes it by scrolling up when it is not at the top, so a second
	 * press reaches the superclass.
	 */
	public boolean handleBackPressed(boolean backKeyPressed) {
		if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)this.mShowcaseView.getHeaderView()).handleBackPressed(backKeyPressed)) {
				return true;
			}
		}
		if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)this.mShowcaseView.getFooterView()).handleBackPressed(backKeyPressed)) {
				return true;
			}
		}
		if (this.mToolbarView != null) {
			if (this.mToolbarView.handleBackPressed(backKeyPressed)) {
				return true;
			}
        }
        if (mEmptyView != null) {
            if (mEmptyView.handleBackPressed(backKeyPressed)) {
                return true;
            }
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.handleBackPressed(backKeyPressed)) {
                return true;
            }
        }
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).handleBackPressed(backKeyPressed)) {
                return true;
            }
        }
		if (mScrollsTopWhenBack) {
			if (!mShowcaseView.reachesToTop()) {
				mShowcaseView.scrollToTop();
				return true;
			}
		}
		return super.handleBackPressed(backKeyPressed);
	}
	
	public boolean handleDirection(BKGeometry.BKDirection direction, Rect fromRect) {
		return super.handleDirection(direction, fromRect);
	}

    /**
     * Offers the key to each part in the usual order and stops at the first that handles it.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)this.mShowcaseView.getHeaderView()).handleKeyDown(keyCode, event)) {
				return true;
			}
		}
		if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)this.mShowcaseView.getFooterView()).handleKeyDown(keyCode, event)) {
				return true;
			}
		}
		if (this.mToolbarView != null) {
			if (this.mToolbarView.handleKeyDown(keyCode, event)) {
				return true;
			}
        }
        if (mEmptyView != null) {
            if (mEmptyView.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).handleKeyDown(keyCode, event)) {
                return true;
            }
        }
		return super.handleKeyDown(keyCode, event);
	}

    /**
     * Same order and rule as handleKeyDown.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
		if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)this.mShowcaseView.getHeaderView()).handleKeyUp(keyCode, event)) {
				return true;
			}
		}
		if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)this.mShowcaseView.getFooterView()).handleKeyUp(keyCode, event)) {
				return true;
			}
		}
		if (this.mToolbarView != null) {
			if (this.mToolbarView.handleKeyUp(keyCode, event)) {
				return true;
			}
        }
        if (mEmptyView != null) {
            if (mEmptyView.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).handleKeyUp(keyCode, event)) {
                return true;
            }
        }
		return super.handleKeyUp(keyCode, event);
	}

    public boolean hasFooter() {
		return mHasFooter;
	}
	
    public boolean hasHeader() {
		return mHasHeader;
	}
	
    public boolean hasPageControl() {
		return mHasPageControl;
	}
	
    public boolean hasToolbar() {
		return mHasToolbar;
	}
	
    /**
     * Slides the toolbar just out of sight: above the view for top gravity (y = -height), below it
     * otherwise (y = the view's height). x, width and height stay as they are. The animation runs
     * only when both the caller and the animates-toolbar setting ask for it.
     */
    public void hideToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
			final float x = mToolbarView.getFrame().x;
			final float y = top ? (-mToolbarView.getBounds().height) : (getBounds().height);	// hide bottom
			final float w = mToolbarView.getBounds().width;
			final float h = mToolbarView.getBounds().height;
			if (animated && mAnimatesToolbar) {
				BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
					public void run() {
						mToolbarView.setFrame(new Rect(x, y, w, h));
					}
				});
			} else {
				mToolbarView.setFrame(new Rect(x, y, w, h));
			}
		}
	}

    @Override
    public void initAttributes() {
        super.initAttributes();
        
        mCachedDisplayUnits = new ArrayList<DisplayUnit>();
        mSelectedArray = new ArrayList<Boolean>();
        mDisplayUnitCache = new HashMap<String, DisplayUnit>();
        mEditViews = new ArrayList<PapyrusObjectView>();
        mPurchaseButtons = new ArrayList<PapyrusButton>();
        mPriceLabels = new ArrayList<PapyrusLabel>();
        mSelectedCountLabels = new ArrayList<PapyrusLabel>();
        mSlaveCellViews = new ArrayList<CellObjectView>();
		mTransientCells = new ArrayList<ShowcaseViewCell>();
		mScrollFollowers = new ArrayList<PapyrusObjectView>();
        
        mPurchasesHelper = new ShowcasePurchasesHelper(this);
        mSelectedColor = Color.TRANSPARENT;
    	mPageControlMargin = new Side(0, 0, 0, 0);
    	mPageDotSize = new Size(0, 0);
    	mLastScrollOffsetY = 0;
    	mScrollsToForward = false;
    	this.setClipsToBounds(false);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(UIViewAutoresizingNone);
        mPageControl.setBackgroundColor(Color.TRANSPARENT);
        mPageControl.setHidden(true);
    }

    /**
     * Inserts a cell in the view only; the caller manages the parallel lists. The page control is
     * recounted afterwards.
     */
    public void insertCellAtIndex(int index, boolean animated) {
        mShowcaseView.insertCellAtIndex(index, animated);
        if (mHasPageControl) {
        	this.updatePageControl();
        }
    }

    public void insertCellsAtIndexes(IndexSet indexSet, boolean animated) {
        mShowcaseView.insertCellsAtIndexes(indexSet, animated);
        if (mHasPageControl) {
        	this.updatePageControl();
        }
    }

    public boolean isBackgroundLoading()
    {
        return mBackgroundLoading;
    }

    public boolean isDataDownloadable()
    {
        return mDataDownloadable;
    }

    public boolean isEagerLoading()
    {
        return mEagerLoading;
    }

    @Override
    public boolean isEqualToObjectView(ContainerObjectView objectView)
    {
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseView = (ShowcaseObjectView)objectView;
            if (!mName.equals(showcaseView.getName())) {
                return false;
            }
            if (mAlternateName != null && showcaseView.getAlternateName() != null && !mAlternateName.equals(showcaseView.getAlternateName())) {
                return false;
            }
            if (!mCatalog.getIdentifier().equals(showcaseView.getCatalog().getIdentifier())) {
                return false;
            }
            if (mSubcatalog != null && showcaseView.getSubcatalog() != null && !mSubcatalog.equals(showcaseView.getSubcatalog())) {
                return false;
            }
            if (mCategory != null && showcaseView.getCategory() != null && !mCategory.getIdentifier().equals(showcaseView.getCategory().getIdentifier())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isExpiryLabelsHidden()
    {
        return mExpiryLabelsHidden;
    }

    /**
     * Never focused while editing. Otherwise focused when the unit is the history's recent item,
     * or in series mode its item is, or the cell is at mFocusedIndex, or the unit's id equals
     * mFocusedCell.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (!isEditing()) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
                    return true;
                }
            }
            if (mSeriesMode && mHistoryList != null) {
                String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(identifier)) {
                    return true;
                }
            }
            int index = mFocusedIndex;
            if (index != BaseKit.NotFound && index == getIndexOfCell(cell)) {
                return true;
            }
            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public boolean isHistoryEnabled()
    {
        return mHistoryEnabled;
    }

    public boolean isHorizontalDirection()
    {
        return mShowcaseView.isHorizontalDirection();
    }

    public boolean isInnerPageControl()
    {
        return mInnerPageControl;
    }

    public boolean isLoadingCells()
    {
        return mLoadingCells;
    }

    public boolean isPagingEnabled()
    {
        return mPagingEnabled;
    }

    public boolean isReloadingData()
    {
        return mReloadingData;
    }

    public boolean isSearchMode()
    {
        return mSearchMode;
    }

    public boolean isSearchingKeyword()
    {
        return mSearchingKeyword;
    }

    public boolean isSelectable()
    {
        return mSelectable;
    }

    /**
     * index is relative; mFirstCell is added to reach the slot.
     */
    public boolean isSelectedCellAtIndex(int index)
    {
        return mSelectedArray.get(index + mFirstCell) != null;
    }

    /**
     * Outside editing, selection mirrors history membership: any recorded item counts, not only
     * the most recent. While editing it reads the cell's slot, using the cell's own index when the
     * view cannot locate it.
     */
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (!isEditing()) {
            // Use stored identifiers for history and series items.
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.containsItem(displayUnit.getIdentifier())) {
                    return true;
                }
            }
            if (mSeriesMode && mHistoryList != null) {
                String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(identifier)) {
                    return true;
                }
            }

        } else {
            int index = mShowcaseView.getIndexOfCell(cell);
            if (index == BaseKit.NotFound) {
                index = cell.getIndex();
            }
            return (mSelectedArray.get(index + mFirstCell) != null);
        }
        return false;
    }

    public boolean isSeriesMode()
    {
        return mSeriesMode;
    }

    public boolean isSortable()
    {
        return mSortable;
    }

    /**
     * True when there is no toolbar.
     */
    public boolean isToolbarHidden()
    {
        boolean hidden = true;
        if (mToolbarView != null) {
            hidden = mToolbarView.isHidden();
        }
        return hidden;
    }

    @Override
    public boolean isToolbarVisible()
    {
        boolean visible = false;
        if (mToolbarView != null) {
            visible = mToolbarView.isVisible();
        }
        return visible;
    }

    public boolean isTransientMode()
    {
        return mTransientMode;
    }

    public boolean isVerticalDirection()
    {
        return mShowcaseView.isVerticalDirection();
    }

    /**
     * True in search mode while no search runs. updateSearchIntroView then shows the intro view
     * and updateEmptyView holds back the empty view.
     */
    public boolean isWaitingToSearch()
    {
        return (mSearchMode && !mSearchingKeyword);
    }

    @Override
    public void keyboardWillHide()
    {
        super.keyboardWillHide();

        // 헤더 또는 풋터가 키보드를 이벤트를 받는 경우를 위해
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.keyboardWillHide();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.keyboardWillHide();
        }

        // 툴바 또는 빈 상태 뷰에 대한 처리
        if (mToolbarView != null) {
            mToolbarView.keyboardWillHide();
        }
        if (mEmptyView != null) {
            mEmptyView.keyboardWillHide();
        }

        // 검색 인트로 뷰 처리
        if (mSearchIntroView != null) {
            mSearchIntroView.keyboardWillHide();
        }

        // 현재 화면에 보이는 셀에 대한 처리
        for (UIView _cell : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)_cell;
            cell.keyboardWillHide();
        }
    }

    @Override
    public void keyboardWillShowForHeight(float height)
    {
        super.keyboardWillShowForHeight(height);

        // 헤더 또는 풋터가 키보드를 이벤트를 받는 경우를 위해
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.keyboardWillShowForHeight(height);
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.keyboardWillShowForHeight(height);
        }

        // 툴바 또는 빈 상태 뷰에 대한 처리
        if (mToolbarView != null) {
            mToolbarView.keyboardWillShowForHeight(height);
        }
        if (mEmptyView != null) {
            mEmptyView.keyboardWillShowForHeight(height);
        }

        // 검색 인트로 뷰 처리
        if (mSearchIntroView != null) {
            mSearchIntroView.keyboardWillShowForHeight(height);
        }

        // 현재 화면에 보이는 셀에 대한 처리
        for (UIView _cell : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)_cell;
            cell.keyboardWillShowForHeight(height);
        }
    }

    @Override
    public void layoutSubviews()
    {
        super.layoutSubviews();
        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    /**
     * Pins the toolbar to the top or the bottom at full width, keeping its current height, or
     * toolbar-height when no toolbar exists. Unless the toolbar auto-hides, the cells get the
     * remaining height; an auto-hiding toolbar overlaps them. Example: a view 600 high with a
     * 50-high toolbar at the bottom puts the toolbar at y 550 and the cells at 0 to 550.
     */
    public void layoutToolbarView()
    {
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float toolbarHeight = ((mToolbarView != null) ? mToolbarView.getBounds().height : mToolbarHeight);
        float toolbarY = (top ? 0 : getBounds().height - toolbarHeight);
        float toolbarWidth = getBounds().width;
        float toolbarViewHeight = toolbarHeight;

        if (mToolbarView != null) {
            Rect frame = new Rect(0, toolbarY, toolbarWidth, toolbarViewHeight);
            mToolbarView.setFrame(frame);
        }

        if (!mAutoHidesToolbar) {
            float cellY = (top ? toolbarHeight : 0);
            float cellWidth = getBounds().width;
            float cellHeight = getBounds().height - toolbarHeight;
            Rect frame = new Rect(0, cellY, cellWidth, cellHeight);
            mShowcaseView.setFrame(frame);
        }
    }

    /**
     * A pending keyword runs its search, which reloads by itself; otherwise a plain reload. The
     * flag is cleared afterwards so the stored search runs only once.
     */
    public void loadDataInitially()
    {
        if (mNeedsSearching) {
            searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
        } else {
            reloadData();
        }
        mNeedsSearching = false;
    }

    /**
     * With a data script, the named function is called in the script context with the range and
     * sort arguments plus a callback whose argument list reaches the handler. Otherwise the JSON
     * is read and parsed in the calling thread; updateDisplayUnitsForRange calls this from a
     * background block. A top-level array is used as it is, an object needs data-path to locate
     * the array, and anything else gives null.
     */
    public void loadDataWithHandler(final NSRange range, final CatalogSortRule sortRule, final RunBlock handler)
    {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object data) {
                    final BKScriptContext context = (BKScriptContext)data;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object scriptObject = context.getObjectForKeyedSubscript(mDataScript);
                            if (scriptObject != null) {
                                ArrayList<Object> args = getScriptArgumentsForKeyword(context, null, range, sortRule);
                                JSFunction function = new JSFunction(context, "function") {
                                    public void function(ArrayList<Object> params) {
                                        handler.run(params);
                                    }
                                };
                                args.add(function);
                                context.callWithArguments(scriptObject, args);
                                // The function value is released once it has been called.
                                context.releaseValue(scriptObject);
                            }
                        }
                    });
                }
            });
        } else {
            Object object = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(null, range, mSortRule));
            ArrayList<Object> data = null;
            if (object instanceof ArrayList) {
                data = (ArrayList<Object>)object;
            }
            if (object instanceof HashMap && mDataPath != null) {
                data = NSDictionary.getArrayForKey((HashMap<String,Object>)object, mDataPath);
            }
            handler.run(data);
        }
    }

    /**
     * Builds the grid variant and makes it mShowcaseView, with this object as its data source and
     * delegate.
     */
    public void loadGridViewWithHelper(PapyrusObjectHelper helper)
    {
        ShowcaseGridView view = new ShowcaseGridView(getContext(), getBounds());
        // Boxes take the cell size and spacing the tile view takes; column 0 fits the width.
        view.setNumberOfColumns(intValueForProperty("column-count", 0));
        view.setBoxSize(helper.resolveSizeForProperty("cell-size"));
        view.setBoxSpacing(helper.resolveLengthForProperty("cell-spacing"));
        view.setEagerLoading(mEagerLoading);
        view.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        view.setBounces(boolValueForProperty("bounces", true));
        view.setPagingEnabled(mPagingEnabled);

        // A more-count of 0 takes the grid's default page size.
        if (mMoreCount == 0) {
            mMoreCount = view.getDefaultMoreCount();
        }

        view.setDataSource(this);
        view.setDelegate(this);
        addView(view);
        mShowcaseView = view;
    }

    /**
     * Switches the load-more footer to another type such as "loadmore" or "nomore" by taking it
     * through disappear and appear so it redraws at its new size.
     */
    public void loadLoadMoreViewForType(String type)
    {
        ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
        moreView.didDisappear();
        moreView.setType(type, mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
    }

    /**
     * Inserts cells for units that exist but are not shown. Example: 25 units, max 20, 10 shown
     * and first-cell 0 give 20 - 10 = 10 new cells at indexes 10 to 19. Both parallel lists grow
     * before the insert. When nothing is new, or the view cannot scroll after the insert, the list
     * is marked complete and the load-more footer shows "nomore".
     */
    public void loadMoreCells()
    {
        int contentCount = (mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits());
        // Records whether cells already existed before this batch, which decides how they are
        // inserted below.
        boolean hasUpDown = (mActualNumberOfCells > 0);

        if (mMaxCellCount > 0) {
            contentCount = Math.min(mMaxCellCount, contentCount);
        }
        contentCount -= mActualNumberOfCells;

        // On the first batch the skipped leading units are taken out as well, since no cell shows
        // them.
        if (mShowcaseView.getNumberOfCells() == 0) {
            contentCount -= mFirstCell;
        }

        if (contentCount > 0) {
            final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(new NSRange(mActualNumberOfCells, contentCount));
            mActualNumberOfCells += contentCount;
            prepareCellsForCount(contentCount);
            // Added to an existing list, each cell is inserted in its own main-thread block; the
            // first batch goes in at once as a set.
            if (hasUpDown) {
                indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                    @Override
                    public void run(final int index, BooleanPtr stop) {
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mShowcaseView.insertCellAtIndex(index, false);
                            }
                        });
                    }
                });
            } else {
                mShowcaseView.insertCellsAtIndexes(indexes, false);
            }
            // A list too short to scroll can never reach the bottom-triggered request in
            // scrollViewDidScroll, so it is marked complete.
            performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!mShowcaseView.isScrollable()) {
                        if (mLoadsMore) {
                            loadLoadMoreViewForType("nomore");
                        }
                        didEndMoreCells();
                    }
                }
            });
        } else {
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            didEndMoreCells();
        }

        if (mLoadMoreView != null) {
            mLoadMoreView.setHidden(false);
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        updateEmptyView();
        updateSearchIntroView();
    }

    /**
     * Switches the pull-to-reload view between "reload" and "loading" by taking it through
     * disappear and appear.
     */
    public void loadReloadViewForType(String type)
    {
        ShowcaseMoreView reloadView = (ShowcaseMoreView)mReloadView;
        reloadView.didDisappear();
        reloadView.setType(type, mCatalog);
        reloadView.sizeToFit();
        reloadView.didAppear();
    }

    /**
     * display-type "grid" builds the grid variant; any other value, and the default, builds the
     * tile variant.
     */
    public void loadShowcaseViewWithHelper(PapyrusObjectHelper helper)
    {
        String type = helper.valueForProperty("display-type", "tile");
        if (type.equals("grid")) {
            loadGridViewWithHelper(helper);
        } else {
            loadTileViewWithHelper(helper);
        }
    }

    /**
     * Configures the tile variant from the object's properties and makes it mShowcaseView. Paging
     * turns bounces off, and load-more or reloads-when-pull enables pull-to-refresh, which
     * tileViewDidRequestToRefresh handles. A more-count of 0 takes the tile view's default.
     */
    public void loadTileViewWithHelper(PapyrusObjectHelper helper)
    {
        ShowcaseTileView view = new ShowcaseTileView(getContext(), getBounds());
        view.setNumberOfRows(intValueForProperty("row-count", 0));
        view.setNumberOfColumns(intValueForProperty("column-count", 0));
        view.setTileSize(helper.resolveSizeForProperty("cell-size"));
        view.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
        view.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
        view.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
        view.setMargin(helper.resolveSideForProperty("content-margin"));

        // 셀 로딩 전략
        view.setPreloadCount(intValueForProperty("preload-count", 0));
        view.setKeepCount(intValueForProperty("keep-count", 0));

        // 스타일
        view.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        view.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        view.setHeaderFloating(boolValueForProperty("header-floating", false));
        view.setFooterFloating(boolValueForProperty("footer-floating", false));

        // 구분자 관련
        view.setDividerImage(mDividerImage);
        view.setDividerSize(helper.resolveSizeForProperty("divider-size"));
        view.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));

        // 기타 미화 속성들
        view.setAutoresizesTiles(boolValueForProperty("autoresizes-cells", false));
        view.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        view.setBounces(boolValueForProperty("bounces", true));

        if (mPagingEnabled) {
            view.setPagingEnabled(true);
            view.setBounces(false);
        }
        if (mEagerLoading) {
            view.setEagerLoading(true);
        }
        if (mLoadsMore || boolValueForProperty("reloads-when-pull", false)) {
            view.setRefreshMode(true);
        }

        if (mMoreCount == 0) {
            mMoreCount = view.getDefaultMoreCount();
        }

        view.setDataSource(this);
        view.setDelegate(this);
        addView(view);
        mShowcaseView = view;
    }

    /**
     * Gets the toolbar from the data source, pins it at the top or the bottom with its own width,
     * unlike layoutToolbarView which stretches it, and inserts it just above the cell view. Unless
     * the toolbar auto-hides, the cells shrink to leave room for it.
     */
    public void loadToolbarView()
    {
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());

        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float toolbarY = (top ? 0 : getBounds().height - toolbarView.getBounds().height);
        float toolbarWidth = toolbarView.getBounds().width;
        float toolbarHeight = toolbarView.getBounds().height;

        Rect frame = new Rect(0, toolbarY, toolbarWidth, toolbarHeight);
        toolbarView.setFrame(frame);

        if (!mAutoHidesToolbar) {
            float cellY = (top ? toolbarView.getBounds().height : 0);
            float cellWidth = getBounds().width;
            float cellHeight = getBounds().height - toolbarView.getBounds().height;
            frame = new Rect(0, cellY, cellWidth, cellHeight);
            mShowcaseView.setFrame(frame);
        }

        // Placed right above the cell view in child order, so it draws over the cells.
        addView(toolbarView, indexOfChild((View)mShowcaseView) + 1);
        mToolbarView = toolbarView;

        if (mToolbarView.getCatalog() != null) {
            mToolbarView.didAppear();
        }
    }

    public boolean loadsImmediately()
    {
        return mLoadsImmediately;
    }

    public boolean loadsMore()
    {
        return mLoadsMore;
    }

    /**
     * The paging-started action and script fire with user-action "no" even when already on the
     * last page, where no move happens.
     */
    public void moveToNextPage()
    {
        int lastPage = mShowcaseView.getNumberOfPages() - 1;
        int currentPage = mShowcaseView.getCurrentPage();
        if (currentPage < lastPage) {
            mShowcaseView.moveToPageAtIndex(currentPage + 1, true);
        }
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    public void moveToPrevPage()
    {
        int currentPage = mShowcaseView.getCurrentPage();
        if (currentPage > 0) {
            mShowcaseView.moveToPageAtIndex(currentPage - 1, true);
        }
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        if ((mBackgroundLoading && !mLockBackgroundLoading) || mShowcaseView.isScrolling()) {
            return true;
        }
        return super.needsBackgroundLoading();
    }

	@Override
	public boolean needsInquiringPoints() {
		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)mShowcaseView.getHeaderView()).needsInquiringPoints()) return true;
		}
		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)mShowcaseView.getFooterView()).needsInquiringPoints()) return true;
		}
		if (mToolbarView != null) {
			if (mToolbarView.needsInquiringPoints()) return true;
		}
		if (mEmptyView != null) {
			if (mEmptyView.needsInquiringPoints()) return true;
		}
		if (mSearchIntroView != null) {
			if (mSearchIntroView.needsInquiringPoints()) return true;
		}

		for (View cell : mShowcaseView.getVisibleCells()) {
			if (((ShowcaseViewCell)cell).needsInquiringPoints()) return true;
		}
		return false;
	}

	@Override
	public void performAction(final String actionName, final PapyrusActionParams params) {
		if (actionName.equals("reload")) {
			// skips-clear defaults to the opposite of clears-when-reload. When clearing is skipped
			// and the data is downloadable, URL-based or scripted, only the cells are requested
			// again, keeping those shown; otherwise the superclass handles the reload.
			if (params.boolValueForProperty("skips-clear", !mClearsWhenReload) && (mDataDownloadable || mDataURL != null || mDataScript != null)) {
				this.reloadCells();
			} else super.performAction(actionName, params);
		} else if (actionName.equals("category")) {
			String subcatalog = this.getSubcatalogForParams(params);
			this.setCategory(this.getCategoryForParams(params), subcatalog);
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("search")) {
			String keyword = params.valueForProperty("keyword");
			ArrayList<String> searchKeys = params.valuesForProperty("search-keys");

			// valid-format is a pattern the keyword must match; a mismatch fires the invalid
			// action and script with message-when-invalid and stops before search mode changes.
			String validFormat = params.valueForProperty("valid-format", null);
			if (validFormat != null && !NSString.matchesStringWithPattern(keyword, validFormat)) {
				String message = params.valueForProperty("message-when-invalid", null);
				this.performActionWhenInvalidForReason("invalid", message);
				this.performScriptWhenInvalidForReason("invalid", message);
				return;
			}

			// Search mode is entered even when no keyword is given; only the search itself is
			// skipped. Before the first load of a lazy list (not yet in sight) the keyword is only
			// stored, and that load runs the search, as it does for a keyword the page presets.
			this.setSearchMode(true);
			if (keyword != null && !isActivated() && !mLoadsImmediately) {
				mKeywordToSearch = keyword;
				mSearchKeys = searchKeys;
				mNeedsSearching = true;
			} else if (keyword != null) this.searchKeywordForSearchKey(keyword, searchKeys);
		} else if (actionName.equals("search-cancel")) {
			// Search mode is turned off before cancelSearching reloads, so the reload shows the
			// normal list.
			this.setSearchMode(false);
			this.cancelSearching();
		} else if (actionName.equals("sort")) {
			this.sortBySortKey(params.valueForProperty("sortkey"), this.getSortOrderForParams(params));
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("layout")) {
			this.setLayout(params.valueForProperty("layout"));
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("appearance")) {
			this.setAppearance(params.valueForProperty("appearance"));
			this.updateCatalogView();
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("reload-header")) {
			this.reloadHeaderView();
		} else if (actionName.equals("reload-footer")) {
			this.reloadFooterView();
		} else if (actionName.equals("reload-cells")) {
			this.reloadCells();
		} else if (actionName.equals("next-page")) {
			this.moveToNextPage();
		} else if (actionName.equals("prev-page")) {
			this.moveToPrevPage();
		} else if (actionName.equals("top")) {
			mShowcaseView.scrollToTop();
		} else if (actionName.equals("bottom")) {
			mShowcaseView.scrollToBottom();
		} else if (actionName.equals("edit")) {
			this.setEditing(true);
			this.updateCatalogView();
		} else if (actionName.equals("edit-done")) {
			this.setEditing(false);
			this.updateCatalogView();

		} else if (actionName.equals("select")) {
			// number is 1-based, so number 3 selects cell index 2; 0 means no number was given and
			// nothing happens.
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				int index = this.getIndexOfCellForIdentifier(unitIdentifier);
				// 2147483646 marks an index that was not found
				if (index != BaseKit.NotFound) {
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.selectCellAtIndex(number - 1);
					this.updateStatus();
				}
			}

		} else if (actionName.equals("deselect")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				int index = this.getIndexOfCellForIdentifier(unitIdentifier);
				if (index != BaseKit.NotFound) {
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.deselectCellAtIndex(number - 1);
					this.updateStatus();
				}
			}
		} else if (actionName.equals("select-all")) {
			this.selectAllCells();
			this.updateStatus();
		} else if (actionName.equals("deselect-all")) {
			this.deselectAllCells();
			this.updateStatus();

		} else if (actionName.equals("remove")) {
			// Without an identifier or a number, every selected cell is removed. Each path then
			// refreshes the subviews, the empty view and the page control.
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				this.removeCellForIdentifier(unitIdentifier);
				this.updateSubviews();
				this.updateEmptyView();
				if (mHasPageControl) this.updatePageControl();
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.removeCellAtIndex(number - 1);
					this.updateSubviews();
					this.updateEmptyView();
					if (mHasPageControl) this.updatePageControl();
				} else {
					this.removeSelectedCells();
					this.updateSubviews();
					this.updateEmptyView();
					if (mHasPageControl) this.updatePageControl();
				}
			}

		} else if (actionName.equals("focus")) {
			// Scrolls to the cell after focusing it, whether or not autofocus is on. With neither
			// an identifier nor a number, it only scrolls to the current focus.
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				if (this.focusCellForIdentifier(unitIdentifier)) this.scrollToFocusedCell();
				this.updateStatus();
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					if (this.focusCellAtIndex(number - 1)) this.scrollToFocusedCell();
					this.updateStatus();
				} else {
					this.scrollToFocusedCell();
				}
			}
		} else if (actionName.equals("unfocus")) {
			this.unfocusCell();
			this.updateStatus();

		} else if (actionName.equals("show-expiry")) {
			this.setExpiryLabelsHidden(false);
		} else if (actionName.equals("hide-expiry")) {
			this.setExpiryLabelsHidden(true);
		} else if (actionName.equals("purchase")) {
			// Queries the products under product-key, defaulting to "product", passes their ids
			// joined with commas as "products", and then fires the action upward.
			String productKey = params.valueForProperty("product-key", "product");
			mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
				public void run(Object result) {
					ArrayList<String> productIds = new ArrayList<String>();
					for (StoreProduct product : (ArrayList<StoreProduct>)result) {
						productIds.add(product.getIdentifier());
					}
					params.setValueForProperty("products", NSString.joinValues(productIds, ","));
					ShowcaseObjectView.this.didFireAction(actionName, params);
				}
			});

		} else if (actionName.equals("open")) {
			// "current", "next" and "prev" work from the series history's recent item; next and
			// prev ask the store for the neighbour and fire only when there is one. Any other
			// identifier opens the unit's item, or a group's last item, after recording its
			// reading location.
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier == null || unitIdentifier.equals("current")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					params.setValueForProperty("item", itemIdentifier);
					this.didFireAction(actionName, params);
				}
			} else if (unitIdentifier.equals("next")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					mMainStore.queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
						public void run(Object result) {
							StoreItem item = (StoreItem)result;
							if (item.getNextItem() != null) {
								params.setValueForProperty("item", item.getNextItem());
								ShowcaseObjectView.this.didFireAction(actionName, params);
							}
						}
					});
				}
			} else if (unitIdentifier.equals("prev")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					mMainStore.queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
						public void run(Object result) {
							StoreItem item = (StoreItem)result;
							if (item.getPrevItem() != null) {
								params.setValueForProperty("item", item.getPrevItem());
								ShowcaseObjectView.this.didFireAction(actionName, params);
							}
						}
					});
				}
			} else {
				DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(unitIdentifier);
				MyBooksItem item = (displayUnit != null ? this.getItemForDisplayUnit(displayUnit) : null);
				if (item instanceof MyBooksGroup) item = ((MyBooksGroup)item).getLastItem();

				if (item != null) {
					// The location param overrides the stored location, which is the default; the
					// current date is recorded with it.
					item.setRecentLocationForEpisode(
							params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
							item.getVolume(), null, new Date());
					params.setValueForProperty("item", item.getIdentifier());
					// Preview items fire "preview" in place of the requested action.
					if (item.getType().equals("preview")) {
						this.didFireAction("preview", params);
					} else {
						this.didFireAction(actionName, params);
					}
				}
			}

		} else if (actionName.equals("discard-book")) {
			// With prompts on, which is the default, the done action and script are scheduled now
			// and then run or cancelled in didClickButtonAtIndex. Without a prompt, they are
			// scheduled and performed at once after discarding.
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			} else {
				if (params.boolValueForProperty("prompts", true)) {
					this.promptToDiscardBooksAtIndexes(indexes);
					this.scheduleActionWhenDoneWithParams(params);
					this.scheduleScriptWhenDoneWithParams(params);
				} else {
					this.discardBookForItemsInBookcase(this.getItemsInBookcaseAtIndexes(indexes));
					this.deselectAllCells();
					this.updateCatalogView();
					this.scheduleActionWhenDoneWithParams(params);
					this.performActionWhenDoneWithResult(null);
					this.scheduleScriptWhenDoneWithParams(params);
					this.performScriptWhenDoneWithResult(null);
				}
			}
		} else if (actionName.equals("download")) {
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			} else {
				this.downloadItemsInBookcase(this.getItemsInBookcaseAtIndexes(indexes));
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performScriptWhenDoneWithResult(null);
			}

		} else {
			super.performAction(actionName, params);
		}
	}

	/**
	 * Targets addressed to this view are performed here; all others are fired upward.
	 */
	public void performActionForCell(String actionName, ShowcaseViewCell cell, PapyrusActionParams params) {
		if (this.isOwnerTargetedForParams(params)) {
			this.performAction(actionName, params);
		} else {
			this.didFireAction(actionName, params);
		}
	}

	/**
	 * Fires action-when-begin-dragging with its params to the delegate, when set.
	 */
	public void performActionWhenBeginDragging() {
		String actionName = this.valueForProperty("action-when-begin-dragging", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-begin-dragging"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	public void performActionWhenEndDragging() {
		String actionName = this.valueForProperty("action-when-end-dragging", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-end-dragging"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	@Override
	public void performActionWhenLoaded() {
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String actionName = this.valueForProperty("action-when-loaded@empty", null);
			if (actionName != null) {
				PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-loaded@empty"));
				this.didFireAction(actionName, params);
				return;
			}
		}
		super.performActionWhenLoaded();
	}

	/**
	 * Builds params from the unit and the context, then performs the action here, or fires it
	 * upward marked with ignores-post-action. The post-action and post-script run here in both
	 * cases.
	 */
	public void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
		String actionName = this.getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
		if (actionName.length() > 0) {
			HashMap<String, Object> paramsData = this.getDataDictForActionParams(
					this.getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit()), cell.getDisplayUnit());
			PapyrusActionParams params = new PapyrusDataActionParams(paramsData);
			params.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(params)) {
				this.performActionForCell(actionName, cell, params);
			} else {
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, params);
			}

			this.performPostActionForCell(cell, params);
			this.performPostScriptForCell(cell, params);
		}
	}

	/**
	 * page is 1-based; user-action tells a swipe ("yes") from a programmatic move ("no").
	 */
	public void performActionWhenPagingDoneWithUserAction(boolean userAction) {
		String actionName = this.valueForProperty("action-when-paging-done", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-paging-done"));
			params.setValueForProperty("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			params.setValueForProperty("user-action", (userAction ? "yes" : "no"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	public void performActionWhenPagingStartedWithUserAction(boolean userAction) {
		String actionName = this.valueForProperty("action-when-paging-started", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-paging-started"));
			params.setValueForProperty("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			params.setValueForProperty("user-action", (userAction ? "yes" : "no"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	@Override
	public void performActionWhenReload() {
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String actionName = this.valueForProperty("action-when-reload@empty", null);
			if (actionName != null) {
				PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-reload@empty"));
				this.didFireAction(actionName, params);
				return;
			}
		}
		super.performActionWhenReload();
	}

	public void performActionWhenReloading() {
		String actionName = this.valueForProperty("action-when-reloading", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-reloading"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	/**
	 * Same flow as the long-press version, with the selection action and params.
	 */
	public void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
		String actionName = this.getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
		if (actionName.length() > 0) {
			HashMap<String, Object> paramsData = this.getDataDictForActionParams(
					this.getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit()), cell.getDisplayUnit());
			PapyrusActionParams params = new PapyrusDataActionParams(paramsData);
			params.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(params)) {
				this.performActionForCell(actionName, cell, params);
			} else {
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, params);
			}

			this.performPostActionForCell(cell, params);
			this.performPostScriptForCell(cell, params);
		}
	}

	/**
	 * post-params are merged with the unit's data and the context exactly as for the main action.
	 */
	public void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
		String actionName = params.valueForProperty("post-action");
		if (actionName != null) {
			HashMap<String, Object> actionParamsData = this.getDataDictForActionParams(params.paramsForProperty("post-params"), cell.getDisplayUnit());
			PapyrusActionParams actionParams = new PapyrusDataActionParams(actionParamsData);
			actionParams.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(actionParams)) {
				this.performActionForCell(actionName, cell, actionParams);
			} else {
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, actionParams);
			}
		}
	}

	/**
	 * When a post-form is named, it must validate before the script runs, and its data is passed
	 * along.
	 */
	public void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
		String script = params.valueForProperty("post-script");
		if (script != null) {
			String formId = params.valueForProperty("post-form");
			if (formId == null || this.validateFormDataForIdentifier(formId)) {
				HashMap<String, Object> formData = (formId != null ? this.getFormDataForIdentifier(formId) : null);
				this.performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
			}
		}
	}

	public void performScriptWhenBeginDragging() {
		String script = this.valueForProperty("script-when-begin-dragging", null);
		if (script != null) {
			this.performScript(script, this.valueForProperty("form-when-begin-dragging", null), new HashMap<String, Object>());
		}
	}

	public void performScriptWhenEndDragging() {
		String script = this.valueForProperty("script-when-end-dragging", null);
		if (script != null) {
			this.performScript(script, this.valueForProperty("form-when-end-dragging", null), new HashMap<String, Object>());
		}
	}

	@Override
	public void performScriptWhenLoaded() {
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String script = this.valueForProperty("script-when-loaded@empty", null);
			if (script != null) {
				String formId = this.valueForProperty("form-when-loaded@empty", null);
				if (formId == null || this.validateFormDataForIdentifier(formId)) {
					this.performScript(script, this.getFormDataForIdentifier(formId));
				}
				return;
			}
		}
		super.performScriptWhenLoaded();
	}

	/**
	 * A named form must validate before the script runs. Without one, the script runs with the
	 * form data found under the empty name.
	 */
	public void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {

		String scriptFormat = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
		if (scriptFormat.length() > 0) {
			String formIdentifier = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
			if (formIdentifier.length() == 0 || validateFormDataForIdentifier(formIdentifier)) {
				HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
				performScriptForDisplayUnit(scriptFormat, cell.getDisplayUnit(), formData);
			}
		}
	}

	/**
	 * Passes page (1-based) and user-action as form data, merged with the named form by
	 * performScript.
	 */
	public void performScriptWhenPagingDoneWithUserAction(boolean userAction) {
		
		String scriptFormat = valueForProperty("script-when-paging-done", null);
		if (scriptFormat != null) {
			String formIdentifier = valueForProperty("form-when-paging-done", null);
			HashMap<String, Object> formData = new HashMap<String, Object>();
			formData.put("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			formData.put("user-action", (userAction ? "yes" : "no"));
			performScript(scriptFormat, formIdentifier, formData);
		}
	}
	
	public void performScriptWhenPagingStartedWithUserAction(boolean userAction) {

		String scriptFormat = valueForProperty("script-when-paging-started", null);
		if (scriptFormat != null) {
			String formIdentifier = valueForProperty("form-when-paging-started", null);
			HashMap<String, Object> formData = new HashMap<String, Object>();
			formData.put("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			formData.put("user-action", (userAction ? "yes" : "no"));
			performScript(scriptFormat, formIdentifier, formData);
		}
	}
	
	@Override
	public void performScriptWhenReload() {
		
		// An empty list runs script-when-reload@empty instead, after validating its form when one
		// is named.
		if (getNumberOfDisplayUnitsForImpl() == 0) {
			String scriptFormat = valueForProperty("script-when-reload@empty", null);
			if (scriptFormat != null) {
				String formIdentifier = valueForProperty("form-when-reload@empty", null);
				if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
					HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
					performScript(scriptFormat, formData);
				}
				return;
			}
		}
		super.performScriptWhenReload();
	}

	public void performScriptWhenReloading() {
		
		String scriptFormat = valueForProperty("script-when-reloading", null);
		if (scriptFormat != null) {
			String formIdentifier = valueForProperty("form-when-reloading", null);
			HashMap<String, Object> formData = new HashMap<String, Object>();
			performScript(scriptFormat, formIdentifier, formData);
		}
	}

	public void performScriptWhenSelectedForCell(ShowcaseViewCell cell) {

		String scriptFormat = getScriptWhenSelectedForDisplayUnit(cell.getDisplayUnit());
		if (scriptFormat.length() > 0) {
			String formIdentifier = getFormWhenSelectedForDisplayUnit(cell.getDisplayUnit());
			if (formIdentifier.length() == 0 || validateFormDataForIdentifier(formIdentifier)) {
				HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
				performScriptForDisplayUnit(scriptFormat, cell.getDisplayUnit(), formData);
			}
		}
	}
	
	/**
	 * Plays the sound configured as sound-when-<type>, for example sound-when-reloaded.
	 */
	public void playSoundForType(String type) {
		
		playSoundForProperty(String.format("sound-when-%s", type));
	}
	
	/**
	 * Grows both parallel lists by count null slots, keeping them the same length; loadMoreCells
	 * calls it before inserting cells.
	 */
	public void prepareCellsForCount(int count) {
		
		NSArray.addObjectForCount(mCachedDisplayUnits, null, count);
		NSArray.addObjectForCount(mSelectedArray, null, count);
	}
	
	/**
	 * Names the item's title when exactly one index is prompted; otherwise the message shows the
	 * count. The prompt carries number 1001, which didClickButtonAtIndex checks, and the indexes
	 * are kept for the answer.
	 */
	public void promptToDiscardBooksAtIndexes(IndexSet indexes) {

		String format = BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?");
		String message = String.format(format, indexes.size());

		if (indexes.size() == 1) {
			int index = indexes.get(0);
			MyBooksItem item = getItemForDisplayUnitAtIndex(index);
			String titleFormat = BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?");
			message = String.format(titleFormat, item.getTitle());
		}
 		
		promptMessageWithNumber(1001, 
				BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
				message,
				BKResources.getLocalizedString(R.string.label_no, "아니오"),
				BKResources.getLocalizedString(R.string.label_yes, "예"),
				null);
		
		this.mIndexesToPrompt = indexes;
	}

	/**
	 * Fully tears down the cached views left unused: each is deactivated, detached and released,
	 * and unlinked from its object. The cache becomes null, which every reader tolerates through
	 * safeArray.
	 */
	public void purgeCachedObjects() {

		for (PapyrusObject cachedObject : NSArray.safeArray(this.mObjectCache)) {
			PapyrusObjectView view = (PapyrusObjectView) cachedObject.getView();
			if (view != null) {
				view.deactivate();
				view.removeFromSuperview();
				view.release();
			}
			cachedObject.setView(null);
		}

		this.mObjectCache = null;
	}

	@Override
	public void release() {
		super.release();
		this.mShowcaseView.release();
		if (this.mToolbarView != null) {
			this.mToolbarView.release();
		}
		this.mPageControl.removeFromSuperview();
		this.mPageControl.release();
		releaseImage(mDividerImage);
		mDividerImage = null;
	}
	
	public void reloadCellAtIndex(int index) {
		
		this.mShowcaseView.reloadCellAtIndex(index);
	}
	
	/**
	 * Reloads without clearing: it marks reloading, so the next request starts at offset 0, and
	 * reopens scroll-triggered requests. The request itself runs after 10 ms, once these flags are
	 * set.
	 */
	public void reloadCells() {

		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			@Override
			public void run() {
				requestMoreCells();
			}
		});
		
		this.mReloadingData = true;
		this.mNoMoreCell = false;

		performActionWhenReload();
		performScriptWhenReload();
	}
	
	@Override
	public void reloadData() {

		buildDisplayUnits();

		if (mDataDownloadable || mDataURL != null || mDataScript != null) {
			// Clears the stored showcase or collection so the first page is fetched anew, and
			// builds fresh load-more and reload views.
			resetMoreData();
			mLoadMoreView = getLoadMoreView();
			mReloadView = getReloadView();
		}

		// Sorting runs before sizing, because it may build the explicit list or the shuffled
		// indexes that the count comes from.
		if (mSortable) {
			sortDisplayUnits();
		}

		// Both arrays are refilled with nulls to the new unit count after sorting, so they stay
		// parallel to the display units; in search mode to the search results, which the cells show.
		int count = mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits();
		NSArray.setObjectForCount(mCachedDisplayUnits, null, count);
		NSArray.setObjectForCount(mSelectedArray, null, count);
		mPurchasesHelper.removeAllDisplayUnits();
		
		mSelectedCount = 0;
		// Focus restarts from history or focused-cell on each reload.
		mFocusedIndex = BaseKit.NotFound;
		mDisplayUnitForSubviews = getDisplayUnitForSubviews();
		mAlternateToolbarOwner = getAlternateToolbarOwner();

		if (mEmptyView != null) {
			mEmptyView.removeFromSuperview();
			mEmptyView.release();
			mEmptyView = null;
		}
		
		if (mSearchIntroView != null) {
			mSearchIntroView.removeFromSuperview();
			mSearchIntroView.release();
			mSearchIntroView = null;
		}
		
		if (mLoadMoreView != null) {
			mLoadMoreView.setHidden(true);
		}

		// A fresh stamp from the current time; background results stamped before it are ignored
		// from now on.
		mLoadSignature = (int) NSDate.getTimeIntervalSinceReferenceDate(new Date());
		mNoMoreCell = false;

		// Lists that load more also request here, even from a local catalog, so their first page
		// comes through the paging path.
		if (mDataDownloadable || mDataURL != null || mDataScript != null || mLoadsMore) {
			requestMoreCells();
		}

		if (mHasToolbar) {
			reloadToolbarView();
		}
		
		reloadDataForImpl();
		
		if (mAutofocus) {
			mFocusingInitially = true;
			scrollToFocusedCell();
		}
		
		if (mHasPageControl) {
			updatePageControl();
		}
		
		updateEmptyView();
		updateSearchIntroView();
		
		// Cached views that the reload did not reuse are torn down here.
		purgeCachedObjects();
		
		// Controls are cleared and found again because the reload may have replaced the views that
		// held them.
		resetControls();
		configureControls();
		
		performActionWhenLoaded();
		performScriptWhenLoaded();
	}

	/**
	 * Reloads the cell view, then tells the header and footer they appeared, when they have a
	 * catalog.
	 */
	public void reloadDataForImpl() {
		mShowcaseView.reloadData();
		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView showcaseHeaderView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
			if (showcaseHeaderView.getCatalog() != null) {
				showcaseHeaderView.didAppear();
			}
		}
		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView showcaseFooterView = (ShowcaseFooterView) mShowcaseView.getFooterView();
			if (showcaseFooterView.getCatalog() != null) {
				showcaseFooterView.didAppear();
			}
		}
	}
	
	/**
	 * Reloads only the footer, taking the old one through disappear and the new one through
	 * appear.
	 */
	public void reloadFooterView() {
		
		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView showcaseFooterView = (ShowcaseFooterView) mShowcaseView.getFooterView();
			showcaseFooterView.didDisappear();
		}
		mShowcaseView.reloadFooterView();
		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			ShowcaseFooterView showcaseFooterView = (ShowcaseFooterView) mShowcaseView.getFooterView();
			if (showcaseFooterView.getCatalog() != null) {
				showcaseFooterView.didAppear();
			}
		}
	}
	
	/**
	 * Reloads only the header, taking the old one through disappear and the new one through
	 * appear.
	 */
	public void reloadHeaderView() {
		
		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView showcaseHeaderView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
			showcaseHeaderView.didDisappear();
		}
		mShowcaseView.reloadHeaderView();
		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			ShowcaseHeaderView showcaseHeaderView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
			if (showcaseHeaderView.getCatalog() != null) {
				showcaseHeaderView.didAppear();
			}
		}		
	}
	
	@Override
	public void reloadMyBooksView() {

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			((ShowcaseHeaderView) mShowcaseView.getHeaderView()).reloadMyBooksView();
		}

		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			((ShowcaseFooterView) mShowcaseView.getFooterView()).reloadMyBooksView();
		}
		
		if (mToolbarView != null) {
			mToolbarView.reloadMyBooksView();
		}

		if (mEmptyView != null) {
			mEmptyView.reloadMyBooksView();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadMyBooksView();
		}

		for (View view : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) view;
			showcaseViewCell.reloadMyBooksView();
		}
	}

	@Override
	public void reloadPackagesView() {

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			((ShowcaseHeaderView) mShowcaseView.getHeaderView()).reloadPackagesView();
		}

		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			((ShowcaseFooterView) mShowcaseView.getFooterView()).reloadPackagesView();
		}
		
		if (mToolbarView != null) {
			mToolbarView.reloadPackagesView();
		}

		if (mEmptyView != null) {
			mEmptyView.reloadPackagesView();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadPackagesView();
		}

		for (View view : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) view;
			showcaseViewCell.reloadPackagesView();
		}
	}

	@Override
	public void reloadPurchasesView() {

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			((ShowcaseHeaderView) mShowcaseView.getHeaderView()).reloadPurchasesView();
		}

		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			((ShowcaseFooterView) mShowcaseView.getFooterView()).reloadPurchasesView();
		}
		
		if (mToolbarView != null) {
			mToolbarView.reloadPurchasesView();
		}

		if (mEmptyView != null) {
			mEmptyView.reloadPurchasesView();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadPurchasesView();
		}

		for (View view : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) view;
			showcaseViewCell.reloadPurchasesView();
		}
	}

	@Override
	public void reloadReadingsView() {

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			((ShowcaseHeaderView) mShowcaseView.getHeaderView()).reloadReadingsView();
		}

		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			((ShowcaseFooterView) mShowcaseView.getFooterView()).reloadReadingsView();
		}
		
		if (mToolbarView != null) {
			mToolbarView.reloadReadingsView();
		}

		if (mEmptyView != null) {
			mEmptyView.reloadReadingsView();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadReadingsView();
		}

		for (View view : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) view;
			showcaseViewCell.reloadReadingsView();
		}
	}

	/**
	 * Reloads the cell view and refreshes the toolbar, empty and search-intro views without
	 * rebuilding the data.
	 */
	public void reloadSubviews() {
		
		reloadDataForImpl();
		
		if (mToolbarView != null) {
			mToolbarView.reloadData();
		}
		
		if (mEmptyView != null) {
			mEmptyView.reloadData();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadData();
		}
	}

	/**
	 * Replaces any existing toolbar with a new one from the data source.
	 */
	public void reloadToolbarView() {
		
		if (mToolbarView != null) {
			unloadToolbarView();
		}
		loadToolbarView();
	}
	
	@Override
	public void reloadWorksView() {

		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			((ShowcaseHeaderView) mShowcaseView.getHeaderView()).reloadWorksView();
		}

		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			((ShowcaseFooterView) mShowcaseView.getFooterView()).reloadWorksView();
		}
		
		if (mToolbarView != null) {
			mToolbarView.reloadWorksView();
		}

		if (mEmptyView != null) {
			mEmptyView.reloadWorksView();
		}

		if (mSearchIntroView != null) {
			mSearchIntroView.reloadWorksView();
		}

		for (View view : mShowcaseView.getVisibleCells()) {
			ShowcaseViewCell showcaseViewCell = (ShowcaseViewCell) view;
			showcaseViewCell.reloadWorksView();
		}
	}
	
	/**
	 * index is relative; it removes that single cell through removeCellsAtIndexes.
	 */
	public void removeCellAtIndex(int index) {
		
		removeCellsAtIndexes(IndexSet.getIndexSetWithIndex(index));
	}
	
	/**
	 * Removes nothing when the unit is not cached, since only cached units are found.
	 */
	public void removeCellForIdentifier(String identifier) {
		
		int index = getIndexOfCellForIdentifier(identifier);
		if (index != BaseKit.NotFound) {
			removeCellsAtIndexes(IndexSet.getIndexSetWithIndex(index));
		}
	}

	/**
	 * For each relative index it drops the visible cell's unit from the caches and the explicit
	 * list, adjusts the selected count and the purchases helper, and collects the absolute index.
	 * Both parallel lists lose the same absolute entries before the view deletes its cells, so
	 * they stay aligned.
	 */
	public void removeCellsAtIndexes(IndexSet indexes) {
	
		final IndexSet indexesToRemove = new IndexSet();

		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				// Only a loaded cell drops its unit; the unit of an unloaded cell stays in
				// mDisplayUnits and in the caches.
				StoreBaseView view = mShowcaseView.getViewForCellAtIndex(index);
				if (view != null) {
					removeDisplayUnit(view.getDisplayUnit());
				}
				if (mSelectedArray.get(mFirstCell + index) != null) {
					mSelectedCount = mSelectedCount - 1;
				}
				if (mCachedDisplayUnits.get(mFirstCell + index) != null) {
					mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + index));
				}
				indexesToRemove.add(mFirstCell + index);
			}
		});

		// Uses absolute indexes here, while the view below takes the relative ones.
		NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
		NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
		mShowcaseView.deleteCellsAtIndexes(indexes, true);
		
		if (mHasPageControl) {
			updatePageControl();
		}
	}

    /**
     * Mirrors configureControlsForObjectViews, taking each view out of the list its type put it
     * in.
     */
    public void removeControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView view : views) {
            removeScrollFollowerForObjectView(view);
            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)view;
                String type = button.valueForProperty("type");
                if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                } else if (type.equals("edit")) {
                    mEditViews.remove(button);
                }
            } else if (view instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)view;
                String type = checkBox.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(checkBox);
                }
            } else if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)view;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (view instanceof CellObjectView) {
                CellObjectView slaveCellView = (CellObjectView)view;
                String type = slaveCellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.remove(slaveCellView);
                }
            }
        }
    }

    /**
     * The counterpart of cacheDisplayUnit; a unit of a built list also leaves that list.
     */
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
        mCatalog.uncacheDisplayUnit(displayUnit);
        if (mDisplayUnits != null) {
            mDisplayUnits.remove(displayUnit);
        }
    }

    /**
     * Only views that follow scroll were registered, so only those are removed.
     */
    public void removeScrollFollowerForObjectView(PapyrusObjectView view) {
        if (view.followsScroll())
            mScrollFollowers.remove(view);
    }

    /**
     * Collects the relative indexes of the selected slots and removes those cells.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        int firstCell = mFirstCell;
        for (int i = 0, iend = mSelectedArray.size() - firstCell; i < iend;i++) {
            Boolean selected = mSelectedArray.get(firstCell + i);
            if (selected != null) {
                indexes.add(i);
            }
        }
        removeCellsAtIndexes(indexes);
    }

    @Override
    public void replaceObject(PapyrusObject oldObject, PapyrusObjectHelper objectHelper) {
        super.replaceObject(oldObject, objectHelper);
        resetControls();
    }

    /**
     * Three cases: a keyword search, served from the catalog or a file URL; a search list with
     * clearing on and no search to run, which only refreshes the cells; and a normal page fetch.
     * Reloading requests from 0, otherwise from the current count, and the first page also covers
     * the skipped units. Example: more-count 20, first-cell 2 and nothing loaded give range (0,
     * 22); with 22 loaded, (22, 20).
     */
    public void requestMoreCells() {
        // Captured before the asynchronous search so that its result is dropped if another search
        // starts in the meantime.
        final int lastSignature = mSearchSignature;
        if (mSearchMode && mKeywordToSearch != null && (mDataURL == null || NSURL.isFileURL(mDataURL))) {
            int offset, length;
            if (mReloadingData) {
                offset = 0;
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            } else {
                offset = getNumberOfSearchResults();
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            }
            final NSRange neededRange = new NSRange(offset, length);
            searchDisplayUnitsForRange(neededRange, new RunBlock() {
                @Override
                public void run(Object object) {
                    ArrayList<DisplayUnit> searchedUnits = (ArrayList<DisplayUnit>)object;
                    if (searchedUnits != null && lastSignature == mSearchSignature) {
                        didSearchDisplayUnits(searchedUnits, neededRange);
                    }
                }
            });
            didStartLoadingCells();
            didStartSearchingKeyword();
        } else if (mSearchMode && mClearsWhenSearch) {
            loadMoreCells();
        } else {
            int offset, length;
            if (mReloadingData) {
                offset = 0;
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            } else {
                offset = getNumberOfDisplayUnits();
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            }
            final NSRange neededRange = new NSRange(offset, length);
            // The completion runs didUpdateDisplayUnits whatever the fetch returned, which ends
            // the loading state.
            updateDisplayUnitsForRange(neededRange, new RunBlock() {
                @Override
                public void run(Object object) {
                    didUpdateDisplayUnits(neededRange);
                }
            });
            didStartLoadingCells();
        }
    }

    /**
     * Empties every control list and the placeholder pool; configureControls must run again to
     * fill them.
     */
    public void resetControls() {
        NSArray.removeAllObjects(mEditViews);
        NSArray.removeAllObjects(mPurchaseButtons);
        NSArray.removeAllObjects(mPriceLabels);
        NSArray.removeAllObjects(mSelectedCountLabels);
        NSArray.removeAllObjects(mSlaveCellViews);
        NSArray.removeAllObjects(mTransientCells);
        NSArray.removeAllObjects(mScrollFollowers);
        mControlsConfigured = false;
    }

    /**
     * Empties both lists and reloads the view so cells restart from zero. The content is animated
     * back to the identity transform, after which the reload view returns to "reload"; the
     * load-more view is reset to "loadmore". This ends the reloading phase.
     */
    public void resetMoreCells() {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        reloadDataForImpl();

        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mShowcaseView.getContentView().setTransform(CGAffineTransform.identity());
            }
        }, new RunBlock() {
            @Override
            public void run(Object object) {
                if (mLoadsMore)
                    loadReloadViewForType("reload");
            }
        });

        if (mLoadsMore)
            loadLoadMoreViewForType("loadmore");

        if (mLoadMoreView != null)
            mLoadMoreView.setHidden(false);

        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                playSoundForType("reloaded");
            }
        });

        mReloadingData = false;
    }

    /**
     * Clears the stored showcase or collection of this name in the catalog.
     */
    public void resetMoreData() {
        if (mUsesCollection) {
            mCatalog.resetCollectionOfName(mName);
        } else {
            mCatalog.resetShowcaseOfName(mName);
        }
    }

    @Override
    public void resumeSubviews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.didResume();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.didResume();
        }

        if (mToolbarView != null)
            mToolbarView.didResume();

        if (mEmptyView != null)
            mEmptyView.didResume();

        if (mSearchIntroView != null)
            mSearchIntroView.didResume();

        for (View cellView : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell)cellView;
            viewCell.didResume();
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object oldData) {
        if (key.equals("category")) {
            if (mCategory != null)
                return mCategory.getDataDict();
            return null;
        } else if (key.equals("keyword")) {
            if (mKeywordToSearch != null)
                return mKeywordToSearch;
            return null;
        } else if (key.equals("focused-cell")) {
            DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
            return (displayUnit != null) ? displayUnit.getDataDict() : null;
        } else if (key.equals("selected-cells")) {
            ArrayList<Object> cellsData = new ArrayList<>();
            for (int i = 0, iend = mSelectedArray.size() - mFirstCell; i < iend; i++) {
                if (mSelectedArray.get(mFirstCell + i) == null)
                    continue;
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null)
                    cellsData.add(displayUnit.getDataDict());
            }
            return cellsData;
        }
        return super.scriptDataForKey(context, key, oldData);
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String id) {
        if (key.equals("header")) {
            if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
                return new StoreBaseView.Bridge(context, headerView);
            }
            return null;
        } else if (key.equals("footer")) {
            if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
                return new StoreBaseView.Bridge(context, footerView);
            }
            return null;
        } else if (key.equals("toolbar")) {
            if (mToolbarView != null) {
                return new StoreBaseView.Bridge(context, mToolbarView);
            }
            return null;
        } else if (key.equals("empty")) {
            if (mEmptyView != null) {
                return new StoreBaseView.Bridge(context, mEmptyView);
            }
            return null;
        } else if (key.equals("search-intro")) {
            if (mSearchIntroView != null) {
                return new StoreBaseView.Bridge(context, mSearchIntroView);
            }
            return null;
        } else if (key.equals("cell")) {
            StoreBaseView baseView = getCellForIdentifier(id);
            if (baseView == null || baseView.getDisplayUnit() == DisplayUnit.getTransient())
                return null;
            return new StoreBaseView.Bridge(context, baseView);
        }
        return super.scriptViewForKey(context, key, id);
    }

    /**
     * Scrolls to the focused cell, but not while the view is already scrolling. top, bottom and
     * center always align; their -auto variants only bring the cell into view when it is already
     * partly visible, and align otherwise. Any other value just makes the cell visible.
     */
    public void scrollToFocusedCell() {
        int focusedIndex = getIndexOfFocusedCell();
        // 2147483646 marks that no cell is focused
        if (focusedIndex == BaseKit.NotFound)
            return ;
        if (mShowcaseView.isScrolling())
            return ;
        DisplayUnit focusedDisplayUnit = getDisplayUnitAtIndexForCell(focusedIndex);
        String position = getPositionWhenFocusForDisplayUnit(focusedDisplayUnit);
        boolean animated = this.animatesWhenFocusForDisplayUnit(focusedDisplayUnit);
        ShowcaseViewCell focusedCell = mShowcaseView.getViewForCellAtIndex(focusedIndex);

        // The first scroll after a reload or a first page uses animates-when-focus@start, default
        // true, and the flag is cleared for later scrolls.
        if (mFocusingInitially) {
            animated = this.boolValueForProperty("animates-when-focus@start", true);
            mFocusingInitially = false;
        }
        if (position.equals("top-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToTop(focusedIndex, animated);
            }
        } else if (position.equals("top")) {
            mShowcaseView.scrollCellAtIndexToTop(focusedIndex, animated);
        } else if (position.equals("bottom-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToBottom(focusedIndex, animated);
            }
        } else if (position.equals("bottom")) {
            mShowcaseView.scrollCellAtIndexToBottom(focusedIndex, animated);
        } else if (position.equals("center-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToCenter(focusedIndex, animated);
            }
        } else if (position.equals("center")) {
            mShowcaseView.scrollCellAtIndexToCenter(focusedIndex, animated);
        } else {
            mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    performActionWhenPagingDoneWithUserAction(true);
                    performScriptWhenPagingDoneWithUserAction(true);
                }
            });
        }
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            if (scrollView.getContentOffset().y < -UIView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
        performActionWhenEndDragging();
        performScriptWhenEndDragging();
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    /**
     * Programmatic page moves report paging done with user-action "no".
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
            performActionWhenPagingDoneWithUserAction(false);
            performScriptWhenPagingDoneWithUserAction(false);
        }
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomingCell, float scale) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // 툴바 상태 변경
        if (mAutoHidesToolbar) {
            float scrollOffsetY = scrollView.getScrollY();
            float contentHeight = scrollView.getContentSize().height - scrollView.getBounds().height;
            float diffScrollOffsetY = Math.abs(mLastScrollOffsetY - scrollOffsetY);
            // Steps under 10 dp, and offsets at or past either end, as during a bounce, are
            // ignored. mLastScrollOffsetY moves only when a step is accepted, so slow scrolling
            // adds up until it passes 10 dp.
            if (diffScrollOffsetY > DisplayUtils.DP2PX(10) &&
                    scrollOffsetY > 0 && scrollOffsetY < contentHeight) {
                ContainerObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                // Scrolling forward hides the toolbar and scrolling back shows it;
                // mScrollsToForward keeps repeated events in one direction from acting again.
                if (mLastScrollOffsetY < scrollOffsetY) {
                    if (!mScrollsToForward && toolbarOwner.isToolbarVisible())
                        toolbarOwner.hideToolbarAnimated(true);
                    mScrollsToForward = true;
                } else if (mLastScrollOffsetY > scrollOffsetY) {
                    if (mScrollsToForward && !toolbarOwner.isToolbarVisible())
                        toolbarOwner.showToolbarAnimated(true);
                    mScrollsToForward = false;
                }
                mLastScrollOffsetY = scrollOffsetY;
            }
        }

        // 다음 셀 불러오기
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            if (scrollView.reachesToBottom()) {
                requestMoreCells();
            }
        }

        // 스크롤 컨트롤
        if (mPagingEnabled) {
            // Paging is switched off at the bottom and while a footer is visible, and back on
            // elsewhere.
            boolean scrollDisabled = scrollView.reachesToBottom();
            if (mShowcaseView.getFooterView() != null &&  UIView.isVisible(mShowcaseView.getFooterView()))
                scrollDisabled = true;
            mShowcaseView.setPagingEnabled(!scrollDisabled);
        }

        // 스크롤 따라가는 뷰 갱신
        if (mScrollFollowers.size() > 0) {
            Point offset = ((UIScrollView)scrollView).getScrollOffset();
            for (PapyrusObjectView view : mScrollFollowers) {
                view.followScrollOffset(offset);
            }
        }
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).scrollViewDidScroll(scrollView);
        }

        // 키보드 내림
        if (mHidesKeyboardWhenScroll) {
            if (PapyrusInputControl.hasResponderControl()) {
                PapyrusInputControl.resignResponderControl();
            }
        }
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            performActionWhenPagingStartedWithUserAction(true);
            performScriptWhenPagingStartedWithUserAction(true);
        }
    }

    /**
     * Stores the flag and applies it to the visible cells; cells loaded later are not updated
     * here.
     */
    public void setExpiryLabelsHidden(boolean expiryLabelsHidden) {
        mExpiryLabelsHidden = expiryLabelsHidden;

        // 보여지고 있는 셀뷰들에 전파
        for (View cell : mShowcaseView.getVisibleCells()) {
            ((ShowcaseViewCell)cell).setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // BKScrollViewDelegate
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // Fires the begin-dragging action and script, when set.
        performActionWhenBeginDragging();
        performScriptWhenBeginDragging();
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public boolean scrollsToTop() {
        return mShowcaseView.scrollsToTop();
    }

    /**
     * Hands the search to the main store as a collection or a showcase search.
     */
    public void searchDataOfNameWithHandler(String name, String keyword, String categoryIdentifier, NSRange range, CatalogSortRule sortRule,
                                            StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, categoryIdentifier, range, sortRule, catalog, handler);
        } else {
            mMainStore.searchShowcaseOfName(name, keyword, categoryIdentifier, range, sortRule, catalog, handler);
        }
    }

    /**
     * Like loadDataWithHandler but for searches: the script path passes the keyword among the
     * arguments, and the URL path reads the data in the calling thread, which SearchRunnable runs
     * in the background.
     */
    public void searchDataWithHandler(final String keyword, final NSRange range, final CatalogSortRule sortRule, final RunBlock handler) {
        if (mDataScript != null) {
            // 스크립트 함수를 호출해서 결과를 핸들러로 전달함
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext) object;

                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object fn = context.getObjectForKeyedSubscript(mDataScript);

                            if (fn != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, keyword, range, sortRule);
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(ArrayList<Object> arguments) {
                                        handler.run(arguments);
                                    }
                                });

                                context.callWithArguments(fn, arguments);
                                context.releaseValue(fn);
                            }
                        }
                    });
                }
            });
        } else {
            Uri dataURL = getDataURLForKeyword(mKeywordToSearch, range, mSortRule);
            Object root = BKJsonParser.parseContentsOfURL(dataURL);
            ArrayList<Object> array = (root instanceof ArrayList) ? (ArrayList<Object>) root : null;

            if (root instanceof HashMap) {
                if (mDataPath != null) {
                    array = NSDictionary.getArrayForKey((HashMap<String, Object>) root, mDataPath);
                }
            }

            handler.run(array);
        }
    }

    /**
     * Local search: a background loop walks the list in pages of mMoreCount, and each match is
     * added on the main thread to the results and to both parallel lists and inserted as a cell.
     * The keyword is split at single spaces. The loop stops when the signature changes, and the
     * main-thread blocks check it again because they run later. At the end, filler cells complete
     * the tile layout.
     */
    public void searchDisplayUnits() {
        final int lastSignature = mSearchSignature;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> keywords = NSArray.getArrayWithObjects(mKeywordToSearch.split(" "));
                int count = 0, total = getNumberOfDisplayUnits();

                while (lastSignature == mSearchSignature && total > count) {
                    int moreCount = Math.min(mMoreCount, total - count);
                    NSRange range = new NSRange(count, moreCount);
                    ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(range);

                    for (final DisplayUnit displayUnit : NSArray.<DisplayUnit>safeArray(displayUnits)) {
                        if (displayUnit.containsKeywords(keywords, mSearchKeys)) {
                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lastSignature == mSearchSignature) {
                                        mSearchResults.add(displayUnit);

                                        mCachedDisplayUnits.add(displayUnit);
                                        mSelectedArray.add(null);

                                        // Example: with first-cell 0, the third match sets 3 real
                                        // cells and inserts the cell at index 2.
                                        mActualNumberOfCells = mSearchResults.size() - mFirstCell;
                                        mShowcaseView.insertCellAtIndex(mActualNumberOfCells - 1, true);

                                        updateEmptyView();
                                    }
                                }
                            });
                        }

                        if (lastSignature != mSearchSignature) {
                            break;
                        }

                        ++count;
                    }
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSignature == mSearchSignature) {
                            // Fillers are counted from the real cells only, as
                            // getNumberOfTilesInTileView does.
                            int numberOfEmptyCells = getNumberOfEmptyCellsForActualCount(mSearchResults.size() - mFirstCell);

                            if (numberOfEmptyCells > 0 && mShowcaseView instanceof BKTileView) {
                                IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(
                                        new NSRange(mSearchResults.size() - mFirstCell, numberOfEmptyCells));

                                mShowcaseView.insertCellsAtIndexes(indexSet, true);
                            }

                            mSearchingKeyword = false;
                            updateSubviews();

                            if (mHasPageControl) {
                                updatePageControl();
                            }
                        }
                    }
                });
            }
        });
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(NSRange range, String keyword, ArrayList<String> keys) {
        return new ArrayList<>();
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(NSRange range, String keyword, ArrayList<String> keys) {
        return new ArrayList<>();
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(NSRange range, String identifier) {
        return new ArrayList<>();
    }

    /**
     * A remote URL or a data script searches in the background through SearchRunnable; a file URL
     * or no URL searches the catalog through the main store.
     */
    public void searchDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        String categoryIdentifier = mCategory != null ? mCategory.getIdentifier() : null;

        if ((mDataURL != null && !NSURL.isFileURL(mDataURL)) || mDataScript != null) {
            BaseKit.performBlockInBackground(new SearchRunnable(this, range, categoryIdentifier, handler));
        } else {
            searchDataOfNameWithHandler(mName, mKeywordToSearch, categoryIdentifier, range, mSortRule, mCatalog, handler);
        }
    }

    /**
     * Starts a search: trims the keyword, copies the keys, creates empty results, clears both
     * lists, takes a new signature, and reloads. For remote, scripted or load-more lists, that
     * reload requests the first results; a purely local list without load-more walks its units in
     * searchDisplayUnits instead.
     */
    public void searchKeywordForSearchKey(String keyword, ArrayList<String> searchKeys) {
        mKeywordToSearch = keyword != null ? NSString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchKeys = new ArrayList<>(NSArray.safeArray(searchKeys));
        mSearchResults = new ArrayList<>();

        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        // The new signature makes callbacks of any earlier search miss the comparison and drop
        // their results.
        mSearchSignature = (int) NSDate.getTimeIntervalSinceReferenceDate(new Date());
        mSearchingKeyword = true;

        disappearSubviews();
        reloadData();

        if (!mDataDownloadable && mDataURL == null && mDataScript == null) {
            if (!mLoadsMore) {
                searchDisplayUnits();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // selectCell
    //
    ////////////////////////////////////////////////////////////////////////////////

    public void selectAllCells() {
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).getDisplayUnit() != null) {
                ((ShowcaseViewCell) cell).setSelected(true);
            }
        }

        for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
            mSelectedArray.set(mFirstCell + i, true);
        }

        final int lastSignature = mLoadSignature;

        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    final int index = i;

                    if (displayUnit != null) {
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lastSignature == mLoadSignature) {
                                    mCachedDisplayUnits.set(mFirstCell + index, displayUnit);

                                    if (mSelectedArray.get(mFirstCell + index) != null) {
                                        mPurchasesHelper.addDisplayUnit(displayUnit);
                                    }
                                }
                            }
                        });
                    }
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });

        // Slots before mFirstCell are not counted, and Math.max keeps the count at 0 when the list
        // is shorter than the skip.
        mSelectedCount = Math.max(mSelectedArray.size() - mFirstCell, 0);
    }

    /**
     * index is relative. The count rises only when the slot was empty, so selecting twice counts
     * once. The unit is fetched in the background and added to the purchases helper if the slot is
     * still selected when the result arrives.
     */
    public void selectCellAtIndex(final int index) {
        ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (cell != null && cell.getDisplayUnit() != null) {
            cell.setSelected(true);
        }

        if (mSelectedArray.get(mFirstCell + index) == null) {
            ++mSelectedCount;
        }

        mSelectedArray.set(mFirstCell + index, true);

        final int lastSignature = mLoadSignature;

        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

                if (displayUnit != null) {
                    performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSignature == mLoadSignature) {
                                mCachedDisplayUnits.set(mFirstCell + index, displayUnit);

                                if (mSelectedArray.get(mFirstCell + index) != null) {
                                    mPurchasesHelper.addDisplayUnit(displayUnit);
                                }
                            }
                        }
                    });
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Analytics events for cell
    //
    ////////////////////////////////////////////////////////////////////////////////

    public void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());

        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value"));
        }
    }

    public void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value"));
        }
    }

    public void setAnimatesToolbar(boolean animatesToolbar) {
        mAnimatesToolbar = animatesToolbar;
    }

    public void setAppearance(String appearance) {
        mAppearance = appearance;
    }

    public void setAutoHidesToolbar(boolean autoHidesToolbar) {
        mAutoHidesToolbar = autoHidesToolbar;
    }

    public void setAutoMinimizesToolbar(boolean autoMinimizesToolbar) {
        mAutoMinimizesToolbar = autoMinimizesToolbar;
    }

    public void setAutofocus(boolean autofocus) {
        mAutofocus = autofocus;
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        mBackgroundLoading = backgroundLoading;
    }

    /**
     * Takes effect at once only when activated: search mode reruns the search, otherwise the list
     * reloads. An inactive view picks it up at its first load.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        if (isActivated()) {
            if (mSearchMode) {
                searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    public void setClearsWhenReload(boolean clearsWhenReload) {
        mClearsWhenReload = clearsWhenReload;
    }

    public void setClearsWhenSearch(boolean clearsWhenSearch) {
        mClearsWhenSearch = clearsWhenSearch;
    }

    public void setDataDownloadable(boolean dataDownloadable) {
        mDataDownloadable = dataDownloadable;
    }

    public void setDecodesHtml(boolean decodesHtml) {
        mDecodesHtml = decodesHtml;
    }

    public void setDividerImage(UIImage dividerImage) {
        mDividerImage = dividerImage;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    /**
     * Reloads when activated so every cell redraws with the new editing state and the selection
     * slots are reset.
     */
    @Override
    public void setEditing(boolean editing) {
        super.setEditing(editing);

        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public void setExtendsData(boolean extendsData) {
        mExtendsData = extendsData;
    }

    /**
     * The absolute number of skipped units, unlike the 1-based first-cell property.
     */
    public void setFirstCell(int firstCell) {
        mFirstCell = firstCell;
    }

    public void setFocusedCell(String focusedCell) {
        mFocusedCell = focusedCell;
    }

    public void setHiddenFooterColor(int hiddenFooterColor) {
        mHiddenFooterColor = hiddenFooterColor;
    }

    public void setHiddenFooterImage(UIImage hiddenFooterImage) {
        mHiddenFooterImage = hiddenFooterImage;
    }

    public void setHiddenHeaderColor(int hiddenHeaderColor) {
        mHiddenHeaderColor = hiddenHeaderColor;
    }

    public void setHiddenHeaderImage(UIImage hiddenHeaderImage) {
        mHiddenHeaderImage = hiddenHeaderImage;
    }

    public void setHistoryEnabled(boolean historyEnabled) {
        mHistoryEnabled = historyEnabled;
    }

    public void setKeywordToSearch(String keywordToSearch) {
        mKeywordToSearch = keywordToSearch;
    }

    /**
     * Reloads the owner with the new layout, taking it through disappear and appear around the
     * change. The owner must be a StoreBaseView.
     */
    public void setLayout(String layout) {
        StoreBaseView ownerView = (StoreBaseView) getOwner();

        ownerView.didDisappear();
        ownerView.setLayout(layout);
        ownerView.reloadData();
        ownerView.didAppear();
    }

    public void setLoadingHandler(RunBlock loadingHandler) {
        mLoadingHandler = loadingHandler;
    }

    public void setLoadsMore(boolean loadsMore) {
        mLoadsMore = loadsMore;
    }

    public void setMaxCellCount(int cellCount) {
        mMaxCellCount = cellCount;
    }

    public void setMoreCount(int moreCount) {
        mMoreCount = moreCount;
    }

    @Override
    public void setObject(PapyrusObject papyrusObject, PapyrusObjectHelper objectHelper) {
        super.setObject(papyrusObject, objectHelper);
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryIdentifier = valueForProperty("category", null);
        String membership = valueForProperty("membership", null);

        if (name.endsWith("@collection")) {
            name = name.replace("@collection", "");
            mUsesCollection = true;
        }
        mName = name;
        mAlternateName = alternateName;

        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
        }
        mMembership = membership;

        mDataURL = URLForProperty("data-url");
        // Without a data-url, a filename property is resolved under the "Texts" resources;
        // data-path and data-key are read only when some URL exists.
        if (mDataURL == null && valueForProperty("filename", null) != null) {
            mDataURL = getResourceURLWithName(valueForProperty("filename", null), "Texts");
        }
        if (mDataURL != null) {
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }
        if (mDataURL != null && mName.equals("__DEFAULT__")) {
            mName = NSURL.getAbsoluteString(mDataURL);
        }
        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }
        mEagerLoading = boolValueForProperty("eager-loading", false);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDecodesHtml = boolValueForProperty("decodes-html", false);
        mSearchMode = boolValueForProperty("search-mode", false);
        mTransientMode = boolValueForProperty("transient-mode", false);
        mSeriesMode = boolValueForProperty("series-mode", false);
        mHistoryEnabled = boolValueForProperty("history-enabled", false);
        mSortable = boolValueForProperty("sortable", false);
        mSelectable = boolValueForProperty("selectable", false);
        // Lists clear on reload and on search unless these properties turn that off.
        mClearsWhenReload = boolValueForProperty("clears-when-reload", true);
        mClearsWhenSearch = boolValueForProperty("clears-when-search", true);

        mLoadsMore = boolValueForProperty("loads-more", false);
        mMoreCount = intValueForProperty("more-count", 0);
        mMaxCellCount = intValueForProperty("max-cell-count", 0);
        // first-cell is 1-based: 1, the default, skips nothing and 3 skips two units.
        mFirstCell = intValueForProperty("first-cell", 1) - 1;
        mFocusedCell = valueForProperty("focused-cell", null);
        mAppearance = valueForProperty("appearance", null);
        mHasHeader = boolValueForProperty("has-header", false);
        mHasFooter = boolValueForProperty("has-footer", false);
        mHasPageControl = boolValueForProperty("has-page-control", false);
        mHasToolbar = boolValueForProperty("has-toolbar", false);
        mHiddenHeaderColor = colorForProperty("hidden-header-color", Color.TRANSPARENT);
        mHiddenFooterColor = colorForProperty("hidden-footer-color", Color.TRANSPARENT);
        mHiddenHeaderImage = imageForProperty("hidden-header-image", false);
        mHiddenFooterImage = imageForProperty("hidden-footer-image", false);
        // The image from an earlier setObject is released before the new one is retained.
        releaseImage(mDividerImage);
        mDividerImage = retainImage(imageForProperty("divider-image", false));
        mCellBackgroundColors = getCellBackgroundColorsWithHelper(objectHelper);
        mCellBorderColors = getCellBorderColorsWithHelper(objectHelper);
        mCellBorderWidth = objectHelper.resolveLengthForProperty("cell-border-width");
        mCellBorderRadius = objectHelper.resolveLengthForProperty("cell-border-radius");
        mClipsCellBounds = boolValueForProperty("clips-cell-bounds", false);
        mAutofocus = boolValueForProperty("autofocus", false);
        mPagingEnabled = boolValueForProperty("page-enabled", false);
        mExpiryLabelsHidden = boolValueForProperty("expiry-labels-hidden", true);
        mScrollsTopWhenBack = boolValueForProperty("scrolls-top-when-back", false);
        mHidesKeyboardWhenScroll = boolValueForProperty("hides-keyboard-when-scroll", false);
        mTransientScrollThreshold = floatValueForProperty("transient-scroll-threshold", 2000f);

        if (mSearchMode) {
            mKeywordToSearch = valueForProperty("keyword", null);
            mSearchKeys = valuesForProperty("search-keys");
            // A preset keyword waits in mNeedsSearching for loadDataInitially, except with
            // downloadable data.
            if (mKeywordToSearch != null && !mDataDownloadable) {
                mNeedsSearching = true;
            }
        }
        if (mSeriesMode) {
            String series = valueForProperty("series", null);
            if (series != null) {
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(series);
            }
        }
        // When both series mode and history are enabled, the showcase history replaces the series
        // history read above.
        if (mHistoryEnabled) {
            String historyIdentifier = valueForProperty("history", null);
            if (historyIdentifier != null) {
                mHistoryList = mCatalog.getHistory().getShowcaseHistoryForIdentifier(historyIdentifier);
            }
        }
        if (mSortable) {
            mSortRule = sortRuleForProperties(NSArray.getArrayWithObjects("sortkey", "sortorder"));
        }
        if (mSelectable) {
            mSelectedColor = colorForProperty("selected-color", Color.TRANSPARENT);
        }

        if (mHasHeader) {
            mHeaderWidth = objectHelper.resolveLengthForProperty("header-width");
            mHeaderHeight = objectHelper.resolveLengthForProperty("header-height");
        }
        if (mHasFooter) {
            mFooterWidth = objectHelper.resolveLengthForProperty("footer-width");
            mFooterHeight = objectHelper.resolveLengthForProperty("footer-height");
        }

        // Page control settings are read only when it is enabled; its visibility is set in every
        // case.
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = objectHelper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = objectHelper.resolveSideForProperty("page-control-margin");
            mPageDotSize = objectHelper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = objectHelper.resolveLengthForProperty("page-dot-spacing");
            mPageControl.setActivePageDot(imageForProperty("active-page-dot", false));
            mPageControl.setInactivePageDot(imageForProperty("inactive-page-dot", false));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        mPageControl.setHidden(!mHasPageControl);

        if (mHasToolbar) {
            mToolbarHeight = objectHelper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
            mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
            mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
            mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
            // Converts seconds to milliseconds: 0.3 becomes 300.
            mToolbarAnimateDuration = (long) (1000 * floatValueForProperty("toolbar-animate-duration", 0.3f));
        }

        loadShowcaseViewWithHelper(objectHelper);
        // Keeps the page control above the cell view that was just added.
        bringChildToFront(mPageControl);

        mShowcaseView.setHeaderView(null);
        mShowcaseView.setFooterView(null);

        // lazy-loading defaults to true, so the first load normally waits for didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        mMainStore = owner != null ? getMainStore() : mMainStore;
        mMainAnalytics = owner != null ? getMainAnalytics() : mMainAnalytics;
        mBooksStorage = owner != null ? getBooksStorage() : mBooksStorage;
        mBookcaseStorage = owner != null ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks = owner != null ? getRecentBooks() : mRecentBooks;
        mReadingHistory = owner != null ? getReadingHistory() : mReadingHistory;
    }

    /**
     * Paging and bouncing are set together, bouncing off whenever paging is on.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        mShowcaseView.setPagingEnabled(pagingEnabled);
        mShowcaseView.setBounces(!pagingEnabled);
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("name")) {
                mName = value;
            } else if (key.equals("alternate-name")) {
                mAlternateName = value;
            } else if (key.equals("subcatalog")) {
                mSubcatalog = value;
            } else if (key.equals("category")) {
                mCategory = getCategoryForIdentifierInSubcatalog(value, mSubcatalog);
            } else if (key.equals("scroll-enabled")) {
                mShowcaseView.setScrollEnabled(PapyrusObject.boolForValue(value));
            }
        }
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mShowcaseView.setScrollsToTop(scrollsToTop);
    }

    /**
     * Leaving or entering search mode drops the results, and the signature takes a fixed value, so
     * callbacks stamped with a different one are dropped.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        mSearchSignature = 0x7ffffffe;
        mSearchResults = null;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    public void setSeriesMode(boolean seriesMode) {
        mSeriesMode = seriesMode;
    }

    public void setSortRule(CatalogSortRule sortRule) {
        mSortRule = sortRule;
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        String subcatalog = NSDictionary.getStringForKey(stateParams, "subcatalog");
        String category = NSDictionary.getStringForKey(stateParams, "category");

        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        if (mSortable) {
            String sortKey = NSDictionary.getStringForKey(stateParams, "sortKey");
            if (sortKey != null) {
                mSortRule.sortKey = sortKey;
            }
            Number sortOrderNumber = NSDictionary.getNumberForKey(stateParams, "sortOrder");
            if (sortOrderNumber != null) {
                mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrderNumber.intValue()];
            }
        }

        mExpiryLabelsHidden = NSDictionary.getBoolForKey(stateParams, "expiryLabelsHidden", mExpiryLabelsHidden);
    }

    public void setToolbarAnimateDuration(long animateDuration) {
        mToolbarAnimateDuration = animateDuration;
    }

    /**
     * Does nothing when there is no toolbar.
     */
    public void setToolbarHidden(boolean hidden) {
        if (mToolbarView != null) {
            mToolbarView.setHidden(hidden);
        }
    }

    public void setTransientMode(boolean transientMode) {
        mTransientMode = transientMode;
    }

    @Override
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
            final float x = mToolbarView.getFrame().x;
            final float y = top ? 0 : (getBounds().height - mToolbarView.getBounds().height);
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            if (animated && mAnimatesToolbar) {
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
     * Changes the shared sort rule, which exists only for sortable lists, and then, when
     * activated, reruns the search or reloads.
     */
    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;
        if (isActivated()) {
            if (mSearchMode) {
                searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * A database catalog without a file URL sorts by itself, so nothing is built; the exception is
     * random order without a category, which gets a shuffled index list. Every other case, random
     * with a category or any non-database source, loads the units up to first-cell plus
     * max-cell-count into mDisplayUnits. Example: 100 units, first-cell 2 and max 10 load units 0
     * to 11.
     */
    public void sortDisplayUnits() {
        // dbStorage
        if ((mDataURL == null || !NSURL.isFileURL(mDataURL)) && mCatalog.usesDatabase()) {
            if (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM) {
                if (mCategory == null && mSortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
                    // sortedArray 생성
                    int count = getNumberOfDisplayUnitsInCatalog();
                    ArrayList<Integer> array = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        array.add(i);
                    }
                    mSortedArray = new ArrayList<>(NSArray.getArrayBySortingRandomly(array));
                }
                return;
            }
        }
        // displayUnits 생성
        int count = getNumberOfDisplayUnitsInCatalog();
        if (mMaxCellCount > 0) {
            count = Math.min(mFirstCell + mMaxCellCount, count);
        }
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCatalog(new NSRange(0, count));
        mDisplayUnits = new ArrayList<>(NSArray.safeArray(displayUnits));
    }

    /**
     * A missing property gives NOORDER.
     */
    public StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        String value = valueForProperty(property, null);
        if (value != null) {
            return sortOrderForValue(value);
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * Unknown values also give NOORDER; valueForSortOrder is the inverse mapping.
     */
    public StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        } else if (value.equals("descending")) {
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        } else if (value.equals("random")) {
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        } else {
            return StoreCatalog.ShowcaseSortOrder.NOORDER;
        }
    }

    /**
     * Reads the sort key from the first property name and the order from the second.
     */
    public CatalogSortRule sortRuleForProperties(ArrayList<Object> propertyArray) {
        CatalogSortRule rule = new CatalogSortRule();
        rule.sortKey = valueForProperty(NSArray.getStringAtIndex(propertyArray, 0), null);
        rule.sortOrder = sortOrderForProperty(NSArray.getStringAtIndex(propertyArray, 1));
        return rule;
    }

    // suspendSubviews

    @Override
    public void suspendSubviews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.didSuspend();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.didSuspend();
        }
        if (mToolbarView != null) {
            mToolbarView.didSuspend();
        }
        if (mEmptyView != null) {
            mEmptyView.didSuspend();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.didSuspend();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.didSuspend();
        }
    }

    // BKTileView.DataSource

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return !mTransientMode && !mShowcaseView.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex) {
        // Transient mode, extended data or fast scrolling leave the real unit to
        // tileViewWillDisplayCellAtIndexPath.
        boolean scrollCompensated = (mTransientMode || mExtendsData || mShowcaseView.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold)));
        DisplayUnit displayUnit = null;
        if (tileIndex < mActualNumberOfCells) {
            displayUnit = DisplayUnit.getTransient();
        }

        if (mLoadsImmediately && !scrollCompensated && tileIndex < mActualNumberOfCells) {
            displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + tileIndex);
        }

        // Reuse a cached placeholder cell for transient units
        if (displayUnit == DisplayUnit.getTransient() && mTransientCells.size() > 0) {
            ShowcaseViewCell cell = (ShowcaseViewCell) NSArray.getLastObject(mTransientCells);
            NSArray.removeLastObject(mTransientCells);
            return cell;
        }
        else {
            return this.getCellForDisplayUnitAtIndex(displayUnit, tileIndex);
        }
    }

    // BKTileView.Delegate

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        int index = tileView.getIndexForTileAtIndexPath(indexPath);

        if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
            loadDisplayUnitForTransientCellAtIndex(cell, index);
        }
        else {
            if (!mLoadsImmediately && mExtendsData) {
                cell.schedulePostExtendHandler(new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        cell.didAppear();
                    }
                });
            }
        }
    }

    /** The real unit of a cell that holds the transient one is loaded in the background and put in its place. */
    private void loadDisplayUnitForTransientCellAtIndex(final ShowcaseViewCell cell, final int index) {
        final int lastSignature = mLoadSignature;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops results for a destroyed view or from an older load; a cell
                            // scrolled away meanwhile is unloaded instead of filled.
                            if (!isDestroyed() && lastSignature == mLoadSignature) {
                                // The cache is indexed by absolute position, while index is
                                // relative to the tile or grid view, so mFirstCell is added back.
                                mCachedDisplayUnits.set(mFirstCell + index, displayUnit);
                                if (mShowcaseView.isViewForCellVisible(cell, false)) {
                                    updateDisplayUnitForCellAtIndex(displayUnit, index);
                                }
                                else {
                                    mShowcaseView.unloadViewForCellAtIndex(index);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if (cell != null) {
            if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
                mTransientCells.add(cell);
            }
            else {
                cell.didDisappear();
            }
        }
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        if (mLoadsImmediately) {
            ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
            if (cell == null || cell.getCatalog() == null) {
                return;
            }
            cell.didAppear();
        }
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        this.didSelectCellAtIndex(index);
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        this.didLongPressCellAtIndex(index);
    }

    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {
        this.performActionWhenReloading();
        this.performScriptWhenReloading();
        this.reloadCells();
        this.playSoundForType("reloading");
    }

    // uncacheDisplayUnit

    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }

        mCatalog.uncacheDisplayUnit(displayUnit);
    }

    // unfocusCell

    public void unfocusCell() {
        DisplayUnit displayUnit = this.getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.removeItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            mFocusedIndex = 0x7ffffffe;
        }
    }

    // unloadOffscreenCells

    public void unloadOffscreenCells() {
        mShowcaseView.unloadOffscreenCells();
    }

    // unloadToolbarView

    public void unloadToolbarView() {
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    // updateCollectionOfName

    public void updateCollectionOfName(String name, ArrayList<Object> data, String category, NSRange range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedCollectionOfName(name, category);
            }
            catalog.updateCategorizedCollectionOfNameWithData(name, category, data);
        }
        else {
            if (range.location == 0) {
                catalog.resetCollectionOfName(name);
            }
            catalog.updateCollectionOfNameWithData(name, data);
            catalog.updateCategoryForCollectionOfName(name);
        }
    }

    // updateControls

    public void updateControls() {
        for (PapyrusObjectView item : mEditViews) {
            if (item instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) item;
                if (!button.isDestroyed()) {
                    button.setSelected(isEditing());
                }
            }
            else if (item instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) item;
                if (!checkBox.isDestroyed()) {
                    checkBox.setSelected(isEditing());
                }
            }
        }

        for (PapyrusButton button : mPurchaseButtons) {
            if (!button.isDestroyed()) {
                this.updatePurchaseButton(button);
            }
        }

        for (PapyrusLabel label : mPriceLabels) {
            if (!label.isDestroyed()) {
                this.updatePriceLabel(label);
            }
        }

        for (PapyrusLabel cont : mSelectedCountLabels) {
            if (!cont.isDestroyed()) {
                this.updateSelectedCountLabel(cont);
            }
        }
    }

    // updateDataOfNameWithHandler

    public void updateDataOfNameWithHandler(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    // updateDateLabels

    @Override
    public void updateDateLabels() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateDateLabels();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateDateLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateDateLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateDateLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateDateLabels();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateDateLabels();
        }
    }

    // updateDisplayUnitForCellAtIndex

    public void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int index) {
        ShowcaseViewCell newCell = (ShowcaseViewCell) this.getCellForDisplayUnitAtIndex(displayUnit, index);
        if (newCell.getParent() == null && newCell.getCatalog() != null && !newCell.needsBackgroundLoading()) {

            mShowcaseView.replaceViewForCellAtIndex(newCell, index);
            newCell.didAppear();
        }
    }

    // updateDisplayUnitsForRange

    public void updateDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        final String category = (mCategory != null) ? mCategory.getIdentifier() : null;

        if (mDataURL != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    loadDataWithHandler(range, mSortRule, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            @SuppressWarnings("unchecked")
                            final ArrayList<Object> data = (ArrayList<Object>) arg;
                            if (data != null) {
                                updateWithData(data, category, range);
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.run(null);
                                }
                            });
                        }
                    });
                }
            });
        }
        else {
            this.updateDataOfNameWithHandler(mName, category, range, mSortRule, mCatalog, handler);
        }
    }

    // updateEmptyView

    public void updateEmptyView() {
        if (this.getNumberOfDisplayUnitsForImpl() == 0 && !this.isWaitingToSearch()) {
            if (mEmptyView == null) {
                ShowcaseEmptyView view = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, this.getEmptyDisplayUnit());
                if (view.getCatalog() == null || view.hasValidContents()) {
                    // Insert view right after showcaseView.
                    this.addView(view, indexOfChild((View) mShowcaseView)+1);
                }

                mEmptyView = view;
                if (mEmptyView.getParent() != null) {
                    if (mEmptyView.getCatalog() != null) {
                        mEmptyView.didAppear();
                    }
                }
            }
            else {
                mEmptyView.reloadData();
            }
        }
        else {
            if (mEmptyView != null) {
                mEmptyView.didDisappear();
                mEmptyView.removeFromSuperview();
                mEmptyView.release();
                mEmptyView = null;
            }
        }
    }

    // updateExpiryLabels

    @Override
    public void updateExpiryLabels() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateExpiryLabels();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateExpiryLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateExpiryLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateExpiryLabels();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateExpiryLabels();
        }
    }

    // updateLayout

    @Override
    public void updateLayout() {
        if (mToolbarView != null) {
            this.layoutToolbarView();
        }
        mShowcaseView.updateLayout();
    }

    // updateMediaViews

    @Override
    public void updateMediaViews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateMediaViews();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateMediaViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateMediaViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateMediaViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateMediaViews();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateMediaViews();
        }
    }

    // updatePackagesViewForPackage

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage pp) {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updatePackagesViewForPackage(pp);
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updatePackagesViewForPackage(pp);
        }
        if (mToolbarView != null) {
            mToolbarView.updatePackagesViewForPackage(pp);
        }
        if (mEmptyView != null) {
            mEmptyView.updatePackagesViewForPackage(pp);
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updatePackagesViewForPackage(pp);
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updatePackagesViewForPackage(pp);
        }
    }

    // updatePageControl

    public void updatePageControl() {
        mPageControl.setNumberOfPages(mShowcaseView.getNumberOfPages());
        mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        this.layoutPageControl();
    }

    // updatePriceLabel

    public void updatePriceLabel(PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        StorePoints points = (pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null);
        boolean ignoresCache = priceLabel.boolValueForProperty("ignores-cache", false);

        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoresCache, new RunBlock() {
            @Override
            public void run(Object arg) {
                String value = (String)arg;
                String format = priceLabel.formatForProperty("format", "#_");
                if (value == null) {
                    value = "";
                }

                if (!priceLabel.isDestroyed()) {
                    priceLabel.setText(format.replace("#_", value));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * A non-empty price enables the button and shows the price; an empty price shows the localized
     * purchased label and disables it. A null price changes nothing, so the spinner keeps running.
     */
    public void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        StorePoints points = (pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null);
        boolean ignoresCache = purchaseButton.boolValueForProperty("ignores-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoresCache, new RunBlock() {
            @Override
            public void run(Object arg) {
                String priceDescription = (String) arg;
                if (priceDescription != null && !purchaseButton.isDestroyed()) {
                    if (priceDescription.length() > 0) {
                        purchaseButton.setLabel(priceDescription);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }
                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Shown only while a search waits with clearing on; the toolbar is hidden while it shows and
     * restored when it goes. A view without valid contents is kept but not attached.
     */
    public void updateSearchIntroView() {
        if (isWaitingToSearch() && mClearsWhenSearch) {
            if (mSearchIntroView == null) {
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());
                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    int showcaseViewIndex = this.indexOfChild((View) mShowcaseView);
                    this.addView(searchIntroView, showcaseViewIndex + 1);
                    if (mToolbarView != null) {
                        mToolbarView.setHidden(true);
                    }
                }
                mSearchIntroView = searchIntroView;
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            } else {
                mSearchIntroView.reloadData();
            }
        } else {
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null) {
                    mToolbarView.setHidden(false);
                }
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    /**
     * Example: format "#_ selected" with 3 selected gives "3 selected".
     */
    public void updateSelectedCountLabel(PapyrusLabel countLabel) {
        String format = countLabel.formatForProperty("format", "#_");
        String countString = NSString.getStringWithInteger(mSelectedCount);
        String text = format.replace("#_", countString);
        countLabel.setText(text);
    }

    /**
     * Same reset-then-add rule as updateCollectionOfName, for showcases.
     */
    public void updateShowcaseOfName(String showcaseName, ArrayList<Object> data, String categoryName, NSRange range, StoreCatalog catalog) {
        if (categoryName != null) {
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(showcaseName, categoryName);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(showcaseName, categoryName, data);
        } else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(showcaseName);
            }
            catalog.updateShowcaseOfNameWithData(showcaseName, data);
            catalog.updateCategoryForShowcaseOfName(showcaseName);
        }
    }

    /**
     * Gives every slave cell the unit of the relative index and remembers it for slave cells
     * attached later.
     */
    public void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndexForCell(index);
        for (CellObjectView slaveCell : mSlaveCellViews) {
            slaveCell.setDisplayUnit(displayUnit);
        }
        mDisplayUnitForSlaveCell = displayUnit;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            header.updateStatus();
            header.updateSubviews();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footer.updateStatus();
            footer.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateStatus();
            mEmptyView.updateSubviews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateStatus();
            mSearchIntroView.updateSubviews();
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            if (viewCell.getDisplayUnit() != null) {
                viewCell.setSelected(isSelectedCellForDisplayUnit(viewCell, viewCell.getDisplayUnit()));
                viewCell.setFocused(isFocusedCellForDisplayUnit(viewCell, viewCell.getDisplayUnit()));
            }
            viewCell.updateStatus();
            viewCell.updateSubviews();
        }

        this.updateControls();
    }

    /**
     * An existing unit is kept and receives the new data through prependDataDict; the subview goes
     * through disappear and appear so it redraws.
     */
    public void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit prevDisplayUnit = subview.getDisplayUnit();
        if (prevDisplayUnit != null) {
            prevDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = prevDisplayUnit;
        }

        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    /**
     * Reloads the data of every part except the cells.
     */
    public void updateSubviews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView header = (ShowcaseBaseView) mShowcaseView.getHeaderView();
            header.reloadData();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView footer = (ShowcaseBaseView) mShowcaseView.getFooterView();
            footer.reloadData();
        }

        if (mToolbarView != null) {
            mToolbarView.reloadData();
        }

        if (mEmptyView != null) {
            mEmptyView.reloadData();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.reloadData();
        }
    }

    /**
     * Applies the unit to every part and stores it, so subviews built later start from it.
     */
    public void updateSubviewsWithDisplayUnit(DisplayUnit displayUnit) {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView header = (ShowcaseBaseView) mShowcaseView.getHeaderView();
            this.updateSubviewWithDisplayUnit(header, displayUnit);
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView footer = (ShowcaseBaseView) mShowcaseView.getFooterView();
            this.updateSubviewWithDisplayUnit(footer, displayUnit);
        }

        if (mToolbarView != null) {
            this.updateSubviewWithDisplayUnit(mToolbarView, displayUnit);
        }

        if (mEmptyView != null) {
            this.updateSubviewWithDisplayUnit(mEmptyView, displayUnit);
        }

        if (mSearchIntroView != null) {
            this.updateSubviewWithDisplayUnit(mSearchIntroView, displayUnit);
        }

        mDisplayUnitForSubviews = displayUnit;
    }

    /**
     * Forwards time view updates to every part in the usual order.
     */
    @Override
    public void updateTimeViews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            header.updateTimeViews();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footer.updateTimeViews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateTimeViews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateTimeViews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateTimeViews();
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            viewCell.updateTimeViews();
        }
    }

    /**
     * Assigns ids first, then optionally HTML-decodes; decoding copies the maps, so the assigned
     * ids are carried along. The result is stored as a collection or a showcase.
     */
    public void updateWithData(ArrayList<Object> data, String categoryName, NSRange range) {
        data = assignIdentifierToDataArray(data);
        if (mDecodesHtml) {
            data = getHTMLDecodedDataArray(data);
        }
        boolean usesCollection = mUsesCollection;
        String showcaseName = mName;
        StoreCatalog catalog = mCatalog;
        if (usesCollection) {
            this.updateCollectionOfName(showcaseName, data, categoryName, range, catalog);
        } else {
            this.updateShowcaseOfName(showcaseName, data, categoryName, range, catalog);
        }
    }

    public boolean usesCollection() {
        return mUsesCollection;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            if (!header.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            if (!footer.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mEmptyView != null) {
            if (!mEmptyView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mSearchIntroView != null) {
            if (!mSearchIntroView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            if (!viewCell.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        return super.validateFormDataForIdentifier(formIdentifier);
    }

    /**
     * Inverse of sortOrderForValue. Anything else, NOORDER included, gives "noorder", so a sort
     * rule always yields a sortorder value.
     */
    public String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return "noorder";
    }

    /**
     * Operations this class needs from its cell view, implemented by the tile and grid variants.
     * As used here, cell indexes are relative to the first shown cell, not absolute like
     * mCachedDisplayUnits.
     */
    public static interface ShowcaseObjectViewImpl extends UIViewBase {
        void setEagerLoading(boolean eagerLoading);
        boolean isEagerLoading();

        Size getCellSize();
        int getNumberOfCells();
        int getNumberOfPages();
        int getIndexOfCell(ShowcaseViewCell cell);
        int getCurrentPage();
        void finishRefreshing();

        // views
        UIView getContentView();
        UIView getHeaderView();
        UIView getFooterView();

        // cells
        ArrayList<UIView> getVisibleCells();
        ShowcaseViewCell getViewForCellAtIndex(int index);
        void reloadCellAtIndex(int index);
        boolean isViewForCellVisible(ShowcaseViewCell cell, boolean partially);
        Size getSizeForCellAtIndex(int index);
        void replaceViewForCellAtIndex(ShowcaseViewCell cell, int index);
        void unloadViewForCellAtIndex(int index);
        void unloadOffscreenCells();
        // scrolling
        void scrollToTop();
        void scrollToBottom();
        void scrollCellAtIndexToTop(int index, boolean animated);
        void scrollCellAtIndexToCenter(int index, boolean animated);
        void scrollCellAtIndexToBottom(int index, boolean animated);
        void scrollCellAtIndexToVisible(int index, boolean animated);
        void setScrollsToTop(boolean scrollsToTop);
        boolean scrollsToTop();
        BKScrollVelocity getScrollVelocity();
        boolean isScrollable();
        void setPagingEnabled(boolean pagingEnabled);
        boolean isPagingEnabled();
        void moveToPageAtIndex(int index, boolean animated);
        void reloadData();
        void setScrollEnabled(boolean scrollEnabled);
        boolean isScrollEnabled();
        void setBounces(boolean bounces);
        boolean bounces();
        boolean reachesToTop();

        // refreshing
        boolean isRefreshing();

        // headerView / footerView
        boolean isVerticalDirection();
        boolean isHorizontalDirection();
        boolean isHeaderFloating();
        void setHeaderFloating(boolean isHeaderFloating);
        boolean isFooterFloating();
        void setFooterFloating(boolean isFooterFloating);
        int getDefaultMoreCount();

        void insertCellAtIndex(int index, boolean animated);
        void deleteCellAtIndex(int index, boolean animated);

        void insertCellsAtIndexes(IndexSet indexes, boolean animated);
        void deleteCellsAtIndexes(IndexSet indexes, boolean animated);

        // reset views dimension
        void updateLayout();
        void updateHeaderView(UIView view);
        void setHeaderView(UIView headerView);
        void reloadHeaderView();
        void updateFooterView(UIView view);
        void setFooterView(UIView footerView);
        void reloadFooterView();
        boolean isScrolling();

        @Override
        void release();
    };
}
