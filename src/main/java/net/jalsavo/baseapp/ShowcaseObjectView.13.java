package net.jalsavo.baseapp;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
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

/**
 * Shows store catalog or data-driven display units in a tile or grid view. Header, footer, toolbar
 * and page control are configured from object properties.
 */
public class ShowcaseObjectView extends ContainerObjectView implements
        BKTileView.DataSource,
        BKTileView.Delegate,
        BKGridView.DataSource,
        BKGridView.Delegate {

    private String mName;
    private DisplayUnit mCategory;
    private StoreCatalog mCatalog;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private String mDataScript;
    private boolean mExtendsData;
    private boolean mDecodesHtml;
    private String mSubcatalog;
    private boolean mSearchMode;
    String mKeywordToSearch;
    private ArrayList<String> mSearchKeys;
    private boolean mHistoryEnabled;
    protected HistoryList mHistoryList;
    private boolean mSelectable;
    private int mSelectedColor;
    private boolean mSeriesMode;
    private boolean mSortable;
    private boolean mHasHeader;
    private boolean mHasFooter;
    private float mHeaderWidth;
    private float mHeaderHeight;
    private float mFooterWidth;
    private float mFooterHeight;
    private int mHiddenHeaderColor;
    private int mHiddenFooterColor;
    private UIImage mHiddenHeaderImage;
    private UIImage mHiddenFooterImage;
    private String mAlternateName;
    private boolean mUsesCollection;
    private boolean mScrollsTopWhenBack;
    private boolean mEagerLoading;
    private boolean mBackgroundLoading;
    private boolean mDataDownloadable;
    private boolean mLoadsImmediately;
    private boolean mClearsWhenReload;
    private boolean mClearsWhenSearch;
    private boolean mNeedsSearching;
    private boolean mLoadsMore;
    private int mMoreCount;
    private boolean mHidesKeyboardWhenScroll;
    private boolean mAutofocus;
    private BKGeometry.BKGravity mToolbarPosition; // top or bottom
    private long mToolbarAnimateDuration;
    private boolean mHasToolbar;
    private float mToolbarHeight;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAnimatesToolbar;
    private boolean mInnerPageControl;
    private boolean mHasPageControl;
    private float mPageControlHeight;
    private BKGeometry.BKGravity mPageControlPosition;
    private Side mPageControlMargin;
    private Size mPageDotSize;
    private float mPageDotSpacing;
    private BKPageControl mPageControl;
    private boolean mPagingEnabled;
    private String mMembership;
    private boolean mTransientMode;
    private float mTransientScrollThreshold;

    private boolean mExpiryLabelsHidden;
    
    private UIImage mDividerImage;
    private int mMaxCellCount;
    private int mFirstCell;
    private String mFocusedCell;
    private String mAppearance;
    private ArrayList<DisplayUnit> mDisplayUnits;
    private ArrayList<DisplayUnit> mSearchResults;
    private int mSearchSignature;
    private ArrayList<Integer> mSortedArray;
    private ArrayList<Drawable> mCellBackgroundColors;
    private ArrayList<Integer> mCellBorderColors;
    private float mCellBorderWidth;
    private float mCellBorderRadius;
    private boolean mClipsCellBounds;
    private ShowcaseToolbarView mToolbarView;
    private ShowcaseObjectViewImpl mShowcaseView;

    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;
    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected ReadingHistory mReadingHistory;

    CatalogSortRule mSortRule;

    /**
     * Supplies the views for cells and for the header, footer, empty, search-intro and toolbar
     * areas.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit category);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit category);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit category);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit category);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit category);
    }

    /**
     * Receives taps and long presses on cells by index, along with the scroll callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    }

    /**
     * 0 or less means no limit on the number of cells.
     */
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

        // A trailing "@collection" switches on collection use and is stripped from the name, so
        // "news@collection" becomes "news".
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
        // A bundled text file named by "filename" is only a fallback when no data-url is given.
        if (mDataURL == null && valueForProperty("filename", null) != null) {
            mDataURL = getResourceURLWithName("filename", "Texts");
        }
        // Path and key are only read for URL data. Without a URL, earlier values stay.
        if (mDataURL != null) {
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }
        // "__DEFAULT__" marks an unnamed showcase. The data URL names it first. The data script is
        // only used when there is no URL, because the name is no longer the default by then.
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
        mClearsWhenReload = boolValueForProperty("clears-when-reload", true);
        mClearsWhenSearch = boolValueForProperty("clears-when-search", true);

        mLoadsMore = boolValueForProperty("loads-more", false);
        mMoreCount = intValueForProperty("more-count", 0);
        mMaxCellCount = intValueForProperty("max-cell-count", 0);
        // The "first-cell" property is 1-based and stored 0-based, so a value of 3 becomes 2. When
        // the property is absent, the default of 1 gives 0.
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
        // The previous divider is released before the new one is retained, so calling setObject
        // again does not keep the old image.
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
            // Searching is only scheduled up front when a keyword is preset and the data is not
            // downloadable.
            if (mKeywordToSearch != null && !mDataDownloadable) {
                mNeedsSearching = true;
            }
        }
        if (mSeriesMode) {
            String series = valueForProperty("series", null);
            if (series != null) {
                // mReadingHistory is only assigned in setOwner, so the owner must be set before
                // setObject for series mode to work.
                mHistoryList = mReadingHistory.getSeriesHistoryForIdentifier(series);
            }
        }
        // This runs after series mode, so when both are set with identifiers, the showcase history
        // replaces the series history.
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
        // The page control is hidden whenever "has-page-control" is off. This relies on
        // mPageControl already existing.
        mPageControl.setHidden(!mHasPageControl);

        if (mHasToolbar) {
            mToolbarHeight = objectHelper.resolveLengthForProperty("toolbar-height");
            mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
            mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
            mAutoMinimizesToolbar = boolValueForProperty("auto-minimizes-toolbar", false);
            mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
            // The property is in seconds and the field in milliseconds, so the default 0.3 becomes
            // 300.
            mToolbarAnimateDuration = (long) (1000 * floatValueForProperty("toolbar-animate-duration", 0.3f));
        }

        loadShowcaseViewWithHelper(objectHelper);
        // This comes after the showcase view is loaded so the page control stays drawn above it.
        bringChildToFront(mPageControl);

        mShowcaseView.setHeaderView(null);
        mShowcaseView.setFooterView(null);

        // Loading is lazy unless "lazy-loading" is explicitly false.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // Detaching (null owner) keeps the previous services instead of clearing them.
        mMainStore = owner != null ? getMainStore() : mMainStore;
        mMainAnalytics = owner != null ? getMainAnalytics() : mMainAnalytics;
        mBooksStorage = owner != null ? getBooksStorage() : mBooksStorage;
        mBookcaseStorage = owner != null ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks = owner != null ? getRecentBooks() : mRecentBooks;
        mReadingHistory = owner != null ? getReadingHistory() : mReadingHistory;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mShowcaseView.setPagingEnabled(pagingEnabled);
        // Bouncing is turned off while paging and restored when paging is disabled.
        mShowcaseView.setBounces(!pagingEnabled);
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Keys are applied in hash-map order. So when "subcatalog" and "category" arrive together,
        // the category may be resolved against the old subcatalog.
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

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        // Switching mode drops any earlier results and resets their signature together with them.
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

        // The subcatalog is always replaced, including by null, while the category is only
        // replaced when the state supplies one.
        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        // mSortRule is created in setObject whenever "sortable" is set. That is why this block is
        // guarded by mSortable.
        if (mSortable) {
            String sortKey = NSDictionary.getStringForKey(stateParams, "sortKey");
            if (sortKey != null) {
                mSortRule.sortKey = sortKey;
            }
            Number sortOrderNumber = NSDictionary.getNumberForKey(stateParams, "sortOrder");
            if (sortOrderNumber != null) {
                // The number is an ordinal into the enum. A value outside its range throws, and
                // reordering the constants changes the meaning of saved states.
                mSortRule.sortOrder = StoreCatalog.ShowcaseSortOrder.values()[sortOrderNumber.intValue()];
            }
        }

        // When the key is missing, the current setting is kept.
        mExpiryLabelsHidden = NSDictionary.getBoolForKey(stateParams, "expiryLabelsHidden", mExpiryLabelsHidden);
    }

    public void setToolbarAnimateDuration(long animateDuration) {
        mToolbarAnimateDuration = animateDuration;
    }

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
            // Only y changes: 0 for a top toolbar, otherwise the bottom edge. For example, bounds
            // 800 high and a toolbar 56 high give y = 744.
            final float y = top ? 0 : (getBounds().height - mToolbarView.getBounds().height);
            final float w = mToolbarView.getBounds().width;
            final float h = mToolbarView.getBounds().height;
            // Animation needs both the caller's request and "animates-toolbar", which defaults to
            // true.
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

    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;
        // When the view is not active, the new rule is only stored and takes effect on the next
        // load.
        if (isActivated()) {
            if (mSearchMode) {
                // Search mode reruns the same keyword and search keys instead of reloading the
                // catalog.
                searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    public void sortDisplayUnits() {
        // dbStorage
        if ((mDataURL == null || !NSURL.isFileURL(mDataURL)) && mCatalog.usesDatabase()) {
            if (mCategory == null || mSortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM) {
                // With no category and random order, the shuffle is kept as a permutation of
                // catalog indices rather than as loaded units. For example, 4 units may give [2,
                // 0, 3, 1].
                if (mCategory == null && mSortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
                    // sortedArray 생성
                    int count = getNumberOfDisplayUnitsInCatalog();
                    ArrayList<Integer> array = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        array.add(i);
                    }
                    mSortedArray = new ArrayList<>(NSArray.getArrayBySortingRandomly(array));
                }
                // All other database cases return with mDisplayUnits left as it was.
                return;
            }
        }
        // displayUnits 생성
        int count = getNumberOfDisplayUnitsInCatalog();
        // A max-cell-count of 0 or less means no limit. Otherwise enough units are fetched to
        // cover the skipped leading cells plus the limit. For example, first-cell 3 (mFirstCell 2)
        // with a max of 5 fetches 7 units from index 0, capped at the catalog size.
        if (mMaxCellCount > 0) {
            count = Math.min(mFirstCell + mMaxCellCount, count);
        }
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCatalog(new NSRange(0, count));
        mDisplayUnits = new ArrayList<>(NSArray.safeArray(displayUnits));
    }

    public StoreCatalog.ShowcaseSortOrder sortOrderForProperty(String property) {
        String value = valueForProperty(property, null);
        if (value != null) {
            return sortOrderForValue(value);
        }
        return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * Matching is case-sensitive, and any unknown word gives NOORDER. The value must not be null.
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
     * Index 0 names the property holding the sort key, and index 1 names the one holding the
     * order.
     */
    public CatalogSortRule sortRuleForProperties(ArrayList<Object> propertyArray) {
        CatalogSortRule rule = new CatalogSortRule();
        rule.sortKey = valueForProperty(NSArray.getStringAtIndex(propertyArray, 0), null);
        rule.sortOrder = sortOrderForProperty(NSArray.getStringAtIndex(propertyArray, 1));
        return rule;
    }
}
