package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;

public class ShowcaseObjectView extends ContainerObjectView implements
		BKTileView.DataSource,
		BKTileView.Delegate,
		BKGridView.DataSource,
		BKGridView.Delegate {

	private ShowcaseObjectViewImpl mShowcaseView;
	private BKPageControl mPageControl;
	private ShowcaseToolbarView mToolbarView;
	
	private ArrayList<DisplayUnit> mCachedDisplayUnits;
	private ArrayList<Boolean> mSelectedArray;
	private ArrayList<PapyrusObject> mObjectCache;
	private ShowcasePurchasesHelper mPurchasesHelper;

	private int mFirstCell;
	private int mFocusedIndex;

	private int mLoadSignature;
	
	private UIView mReloadView;
	private UIView mLoadMoreView;

	private boolean mReloadingData;
	private boolean mNoMoreCell;
	private boolean mLoadsMore;
	private boolean mDataDownloadable;
	private Uri mDataURL;
	private String mDataScript;

	private UIImage mDividerImage;
	private boolean mSortable;
	private boolean mAutofocus;
	private boolean mHasPageControl;	
	private boolean mHasToolbar;		
	private int mSelectedCount;
	private boolean mFocusingInitially;

	private ShowcaseEmptyView mEmptyView;
	private ShowcaseSearchIntroView mSearchIntroView;

	protected IndexSet mIndexesToPrompt;

	private DisplayUnit mDisplayUnitForSubviews;
	private ContainerObjectView mAlternateToolbarOwner;

	public interface DataSource {
		
		ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int displayIndex);
		ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
		ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
	};

	public interface Delegate extends UIScrollView.Delegate {
		
		void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
		void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
	};

	public void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {

		String scriptFormat = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
		if (scriptFormat.length() > 0) {
			String formIdentifier = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
			// An empty form identifier means no form, so the script runs without validation. If
			// validation fails, the script is skipped.
			if (formIdentifier.length() == 0 || validateFormDataForIdentifier(formIdentifier)) {
				HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
				performScriptForDisplayUnit(scriptFormat, cell.getDisplayUnit(), formData);
			}
		}
	}

	public void performScriptWhenPagingDoneWithUserAction(boolean userAction) {
		
		String scriptFormat = valueForProperty("script-when-paging-done", null);
		if (scriptFormat != null) {
			String formIdentifier = valueForProperty("form-when-paging-done", null);
			HashMap<String, Object> formData = new HashMap<String, Object>();
			// getCurrentPage plus one is sent as text, so current page 0 is reported as "1".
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
		
		if (getNumberOfDisplayUnitsForImpl() == 0) {
			String scriptFormat = valueForProperty("script-when-reload@empty", null);
			if (scriptFormat != null) {
				String formIdentifier = valueForProperty("form-when-reload@empty", null);
				// Here a missing form is null, not an empty string as in the cell handlers.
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
	
	public void playSoundForType(String type) {
		
		// For example, type "selected" plays the sound under the property "sound-when-selected".
		playSoundForProperty(String.format("sound-when-%s", type));
	}
	
	public void prepareCellsForCount(int count) {
		
		// count nulls are appended to both arrays, which keeps them the same length.
		NSArray.addObjectForCount(mCachedDisplayUnits, null, count);
		NSArray.addObjectForCount(mSelectedArray, null, count);
	}
	
	public void promptToDiscardBooksAtIndexes(IndexSet indexes) {

		String format = BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?");
		String message = String.format(format, indexes.size());

		// For a single item, the title-specific message replaces the count message.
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
		
		// The indexes are kept on the view; this method itself does not discard anything.
		this.mIndexesToPrompt = indexes;
	}

	public void purgeCachedObjects() {

		// Each cached view is deactivated, detached and released before its object drops the view
		// reference. The cache is then cleared.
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
		// mPageControl is not null-checked, so it must exist by the time release is called.
		// mToolbarView may be null.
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
	
	public void reloadCells() {

		// The request runs about 10 ms later, after mReloadingData and mNoMoreCell below are
		// already set.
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
			resetMoreData();
			mLoadMoreView = getLoadMoreView();
			mReloadView = getReloadView();
		}

		if (mSortable) {
			sortDisplayUnits();
		}

		// Both arrays are refilled with nulls to the new unit count after sorting, so they stay
		// parallel to the display units.
		NSArray.setObjectForCount(mCachedDisplayUnits, null, getNumberOfDisplayUnits());
		NSArray.setObjectForCount(mSelectedArray, null, getNumberOfDisplayUnits());
		mPurchasesHelper.removeAllDisplayUnits();
		
		mSelectedCount = 0;
		// Integer.MAX_VALUE - 1 marks "no focused cell", the same value used as not-found for
		// identifiers.
		mFocusedIndex = Integer.MAX_VALUE - 1;
		mDisplayUnitForSubviews = getDisplayUnitForSubviews();
		mAlternateToolbarOwner = getAlternateToolbarOwner();

		// The old empty and search-intro views are released here so that updateEmptyView and
		// updateSearchIntroView build fresh ones.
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

		// The signature is whole seconds since the reference date, truncated to int. Two reloads
		// within the same second get the same value. It is set before requestMoreCells below.
		mLoadSignature = (int) NSDate.getTimeIntervalSinceReferenceDate(new Date());
		mNoMoreCell = false;

		// mLoadsMore alone still requests cells, but it does not reset more-data state or fetch
		// the load-more and reload views above.
		if (mDataDownloadable || mDataURL != null || mDataScript != null || mLoadsMore) {
			requestMoreCells();
		}

		if (mHasToolbar) {
			reloadToolbarView();
		}
		
		reloadDataForImpl();
		
		// Autofocus runs after reloadDataForImpl so there are cells to scroll to.
		if (mAutofocus) {
			mFocusingInitially = true;
			scrollToFocusedCell();
		}
		
		if (mHasPageControl) {
			updatePageControl();
		}
		
		updateEmptyView();
		updateSearchIntroView();
		
		// Cached objects are purged only after the new data and subviews are built.
		purgeCachedObjects();
		
		resetControls();
		configureControls();
		
		performActionWhenLoaded();
		performScriptWhenLoaded();
	}

	public void reloadDataForImpl() {
		mShowcaseView.reloadData();
		// didAppear is sent only to a header or footer that has a catalog.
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
	
	public void reloadFooterView() {
		
		// The old footer gets didDisappear before it is replaced, and the new one gets didAppear
		// only when it has a catalog, so the two calls stay paired.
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
	
	public void reloadHeaderView() {
		
		// This follows the same disappear-then-appear pairing as reloadFooterView.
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

		// Every visible cell must be a ShowcaseViewCell, or the cast throws ClassCastException.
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

	public void reloadToolbarView() {
		
		// An existing toolbar is unloaded first so that loadToolbarView never stacks a second one.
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
	
	public void removeCellAtIndex(int index) {
		
		removeCellsAtIndexes(IndexSet.getIndexSetWithIndex(index));
	}
	
	public void removeCellForIdentifier(String identifier) {
		
		int index = getIndexOfCellForIdentifier(identifier);
		// Integer.MAX_VALUE - 1 is the not-found value, the same one reloadData stores in
		// mFocusedIndex.
		if (index != Integer.MAX_VALUE - 1) {
			removeCellsAtIndexes(IndexSet.getIndexSetWithIndex(index));
		}
	}

	/**
	 * Indexes arrive relative to the showcase view, but both cache arrays are offset by
	 * mFirstCell. Positions to remove are collected first and dropped after the loop, because
	 * removing inside it would shift later positions. For example, with mFirstCell 2 and indexes
	 * {0, 3}, array entries 2 and 5 are removed.
	 */
	public void removeCellsAtIndexes(IndexSet indexes) {
	
		final IndexSet indexesToRemove = new IndexSet();

		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				// The cell view is read before any deletion, while it still maps to this index.
				StoreBaseView view = mShowcaseView.getViewForCellAtIndex(index);
				if (view != null) {
					removeDisplayUnit(view.getDisplayUnit());
				}
				// A non-null entry marks a selected cell, so removing it must lower
				// mSelectedCount.
				if (mSelectedArray.get(mFirstCell + index) != null) {
					mSelectedCount = mSelectedCount - 1;
				}
				if (mCachedDisplayUnits.get(mFirstCell + index) != null) {
					mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(mFirstCell + index));
				}
				indexesToRemove.add(mFirstCell + index);
			}
		});

		NSArray.removeObjectsAtIndexes(mCachedDisplayUnits, indexesToRemove);
		NSArray.removeObjectsAtIndexes(mSelectedArray, indexesToRemove);
		// This takes the original view-relative indexes and runs only after both arrays are
		// trimmed, so the arrays already hold the new cell count when the view deletes the cells.
		mShowcaseView.deleteCellsAtIndexes(indexes, true);
		
		if (mHasPageControl) {
			updatePageControl();
		}
	}
	
}
