package net.jalsavo.baseapp;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends ContainerObjectView
	implements BKTileView.DataSource,
			   BKTileView.Delegate,
			   BKGridView.DataSource,
			   BKGridView.Delegate {

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit, int index);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit unit);
	}

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
	}

	protected MainStore mMainStore;
	private ShowcaseObjectViewImpl mShowcaseView;
	private boolean mSortable;
	CatalogSortRule mSortRule;
	private int mSelectedColor;
	private ArrayList<DisplayUnit> mCachedDisplayUnits;
	private ArrayList<Boolean> mSelectedArray;
	private HashMap<String, DisplayUnit> mDisplayUnitCache;
	private DisplayUnit mDisplayUnitForSubviews;
	private DisplayUnit mCategory;
	private String mSubcatalog;
	String mKeywordToSearch;
	private boolean mExpiryLabelsHidden;
	private boolean mLoadsMore;
	private UIView mLoadMoreView;
	private boolean mScrollsTopWhenBack;
	private boolean mHasHeader;
	private boolean mHasFooter;
	private boolean mHasToolbar;
	private boolean mHasPageControl;
	private BKPageControl mPageControl;
	private Side mPageControlMargin;
	private Size mPageDotSize;
	private ArrayList<PapyrusObjectView> mEditViews;
	private ShowcasePurchasesHelper mPurchasesHelper;
	private ArrayList<PapyrusButton> mPurchaseButtons;
	private ArrayList<PapyrusLabel> mPriceLabels;
	private ArrayList<PapyrusLabel> mSelectedCountLabels;
	private ArrayList<CellObjectView> mSlaveCellViews;
	private ArrayList<PapyrusObjectView> mScrollFollowers;
	private int mFirstCell;
	private int mActualNumberOfCells;
	private ShowcaseSearchIntroView mSearchIntroView;
	private ShowcaseEmptyView mEmptyView;
	private ShowcaseToolbarView mToolbarView;
	private BKGeometry.BKGravity mToolbarPosition;
	private float mToolbarHeight;
	private boolean mAnimatesToolbar;	
	private long mToolbarAnimateDuration;
	private ArrayList<ShowcaseViewCell> mTransientCells;
	private float mLastScrollOffsetY;
	private boolean mScrollsToForward;
	
    /**
     * Picks the unit for the search intro: the "search-intro-display-unit" property first, then
     * mCategory, then mDisplayUnitForSubviews. Returns null only when all three are absent.
     */
    public DisplayUnit getSearchIntroDisplayUnit() {
		String identifier = valueForProperty("search-intro-display-unit", null);
		if (identifier != null) {
			DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(identifier);
			// The subview unit's data is prepended on every call, and this mutates the returned
			// unit itself (mCategory in the second branch) rather than a copy.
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

	private ArrayList<DisplayUnit> mSearchResults;
	
	/**
	 * While search results are set, an out-of-range index gives null instead of throwing. Without
	 * search results, the regular display units are used.
	 */
	public DisplayUnit getSearchResultAtIndex(int index) {
		if (mSearchResults != null) {
			return (index < mSearchResults.size()) ? mSearchResults.get(index) : null;
		}
        return this.getDisplayUnitAtIndex(index);
	}
	
	private int mSearchSignature;
	
	public int getSearchSignature() {
		return mSearchSignature;
	}

    public int getSelectedColor() {
		return mSelectedColor;
	}

    /**
     * Returns the existing group when the item under this identifier is one. Otherwise it returns
     * a new group that is not taken from items.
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
	 * A missing "sortorder" property maps to NOORDER rather than null.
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
	 * Sort state is saved only when mSortable is set, and mSortRule must then be non-null. NOORDER
	 * and a null key are left out of the map.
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
				// Stored as the enum ordinal, so reordering ShowcaseSortOrder changes how saved
				// state reads back.
				stateParams.put("sortOrder", mSortRule.sortOrder.ordinal());
            }
		}
		// Always present, as the strings "yes" or "no" rather than a boolean.
		stateParams.put("expiryLabelsHidden", mExpiryLabelsHidden ? "yes" : "no");
		return stateParams;
	}

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        // Searches header, footer, toolbar, empty view, search intro, then visible cells, and the
        // first non-null match wins. The superclass is asked only when none of them has the
        // identifier.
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
            // Every visible cell is cast to ShowcaseViewCell, so the showcase must only ever hand
            // out that cell type.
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
	 * Returns an empty string, never null, when the unit has no "template" entry.
	 */
	public String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
		return NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
	}

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // The superclass may return null, so a fresh map is created before adding the showcase
        // variables.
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
		// CELL_COUNT is always set and uses mActualNumberOfCells, not the number of visible cells.
		templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return templateVariables;
    }
    
    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
    	// Never returns null, so callers can put entries into the result directly.
    	HashMap<String,String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
		return (templateVariables != null) ? templateVariables : new HashMap<String, String>();
    }

	public long getToolbarAnimateDuration() {
		return mToolbarAnimateDuration;
	}
	
    /**
     * Same lookup order as getSearchIntroDisplayUnit, keyed by "toolbar-display-unit", with the
     * same in-place prepend of the subview data.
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
        // The focused cell's "value" entry takes precedence. The superclass value is used when no
        // cell is focused or the entry is missing.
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
     * Load-more replaces the footer entirely while mLoadsMore is set, and the view returned is
     * kept in mLoadMoreView. The grid variant above never shows load-more.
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
        // The flat box index is passed to the owner as is, with no mFirstCell offset.
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate)getOwner()).showcaseViewDidSelectCellAtIndex(this, index);
        }
    }
    
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        // The data index is shifted by mFirstCell but the cell is built with the unshifted box
        // index. For example, with mFirstCell 3, box 0 shows display unit 3.
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
    	UIView cell = this.getCellForDisplayUnitAtIndex(displayUnit, index);
		return cell;
    }

    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
    }

	/**
	 * Back is offered to the same chain as key events, in the same order. Only if nobody consumes
	 * it does scrolling to the top apply.
	 */
	public boolean handleBackPressed(boolean capture) {
		if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)this.mShowcaseView.getHeaderView()).handleBackPressed(capture)) {
				return true;
			}
		}
		if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)this.mShowcaseView.getFooterView()).handleBackPressed(capture)) {
				return true;
			}
		}
		if (this.mToolbarView != null) {
			if (this.mToolbarView.handleBackPressed(capture)) {
				return true;
			}
        }
        if (mEmptyView != null) {
            if (mEmptyView.handleBackPressed(capture)) {
                return true;
            }
        }
        if (mSearchIntroView != null) {
            if (mSearchIntroView.handleBackPressed(capture)) {
                return true;
            }
        }
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).handleBackPressed(capture)) {
                return true;
            }
        }
		// Consumes the back press only when a scroll actually happens. Once at the top, back falls
		// through to the superclass.
		if (mScrollsTopWhenBack) {
			if (!mShowcaseView.reachesToTop()) {
				mShowcaseView.scrollToTop();
				return true;
			}
		}
		return super.handleBackPressed(capture);
	}
	
	public boolean handleDirection(BKGeometry.BKDirection direction, Rect fromRect) {
		return super.handleDirection(direction, fromRect);
	}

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
     * Moves the toolbar just outside this view and keeps its x and size. For a 44-high toolbar in
     * a 600-high view, y becomes -44 when top-gravity and 600 otherwise.
     */
    public void hideToolbarAnimated(boolean animated) {
		if (mToolbarView != null) {
			boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
			final float x = mToolbarView.getFrame().x;
			final float y = top ? (-mToolbarView.getBounds().height) : (getBounds().height);	// hide bottom
			final float w = mToolbarView.getBounds().width;
			final float h = mToolbarView.getBounds().height;
			// Both the caller's flag and mAnimatesToolbar must be true to animate; otherwise the
			// frame jumps at once.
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
        
        // All collections are created here, so the rest of the class uses them without null
        // checks.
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
        // Starts transparent until a selected colour is configured.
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

        // The page control starts hidden with no autoresizing; its frame and visibility are
        // managed explicitly.
        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(0);
        mPageControl.setBackgroundColor(Color.TRANSPARENT);
        mPageControl.setHidden(true);
    }

    public void insertCellAtIndex(int index, boolean animated) {
        mShowcaseView.insertCellAtIndex(index, animated);
        // The page count depends on the cell count, so the control is refreshed after every insert
        // when a page control is in use.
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

}
