package net.jalsavo.baseapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    private int mFirstCell;
    private int mLoadSignature;
    private ShowcaseObjectViewImpl mShowcaseView;
    private BKPageControl mPageControl;
    private float mToolbarHeight;
    private boolean mControlsConfigured;
    private boolean mExtendsData;
    private boolean mSelectable;
    private boolean mSortable;
    private boolean mAutofocus;
    private boolean mFocusingInitially;
    private int mFocusedIndex;
    private boolean mHistoryEnabled;
    protected HistoryList mHistoryList;
    private ArrayList<Boolean> mSelectedArray;
    private ArrayList<Drawable> mCellBackgroundColors;
    private ArrayList<Integer> mCellBorderColors;
    private ShowcaseToolbarView mToolbarView;
    private ShowcaseEmptyView mEmptyView;
    private ShowcaseSearchIntroView mSearchIntroView;

    private ArrayList<DisplayUnit> mSearchResults;
    private RunBlock mLoadingHandler;
    private boolean mLoadingCells;
    private boolean mSearchingKeyword;
    private boolean mLockBackgroundLoading;
    private boolean mReloadingData;
    private boolean mLoadsImmediately;

    private String mAlternateName;
    private String mAppearance;

    private HashMap<String, DisplayUnit> mDisplayUnitCache;
    private DisplayUnit mCategory;
    private ArrayList<ShowcaseViewCell> mTransientCells;
    private ArrayList<PapyrusObject> mObjectCache;

    private StoreCatalog mCatalog;
    protected BookcaseStorage mBookcaseStorage;
    protected MyBooksStorage mBooksStorage;
    protected RecentBookList mRecentBooks;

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
        // The page control is added to the parent rather than to this view, so it sits alongside
        // the showcase.
        UIView.addView(getParent(), mPageControl);
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        // Transient cells are dropped before offscreen cells are unloaded.
        NSArray.removeAllObjects(mTransientCells);
        this.unloadOffscreenCells();
    }

    @Override
    public void didResume() {
        super.didResume();
        // Controls are configured on the first resume only. Later resumes skip this once
        // mControlsConfigured is set.
        if (!mControlsConfigured) {
            this.configureControls();
        }
    }

    // ====[ View ]================================================================================

    public void didUpdateDisplayUnits(NSRange range) {
        // Sorting happens only when the update starts at location 0, the first batch. Later
        // appended ranges keep the order they arrive in.
        if (range.location == 0L && mSortable) this.sortDisplayUnits();

        // On a reload, existing cells are reset before loadMoreCells so the new data does not pile
        // onto the old cells.
        if (mReloadingData) {
            if (!isDestroyed()) resetMoreCells();
        }

        if (mShowcaseView.isRefreshing()) mShowcaseView.finishRefreshing();

        didStopLoadingCells();

        if (!isDestroyed()) {
            loadMoreCells();

            // Autofocus applies only to the first batch, so later pages do not pull the scroll
            // position back to the focused cell.
            if (range.location == 0L && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }

            if (mLoadingHandler != null) mLoadingHandler.run(null);
        }

        // Cleared even when the view is destroyed, so a handler runs at most once and never after
        // destruction.
        mLoadingHandler = null;
    }

    public void didSearchDisplayUnits(ArrayList<DisplayUnit> displayUnits, NSRange range) {
        // On a reload, previous results are cleared before the new batch is appended. If
        // mSearchResults is null, incoming results are not kept.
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

    public void didLongPressCellAtIndex(int index) {
        final ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().isSelectable()) {
            // The action and script run after a short delay. The analytics event and vibration
            // below fire immediately, before them.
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

        // The owner is notified of every long press, even when the cell is not selectable or
        // selection is off.
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            Delegate owner = (Delegate)getOwner();
            owner.showcaseViewDidLongPressCellAtIndex(this, index);
        }
    }

    public void didSelectCellAtIndex(int index) {
        final ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (mSelectable && cell.getDisplayUnit() != null && cell.getDisplayUnit().isSelectable()) {
            boolean reloadsWhenFocus = boolValueForProperty("reloads-cell-when-focus", true);

            // While editing, a tap toggles the cell's selection instead of running its action. The
            // editing-specific reload property falls back to the normal value.
            if (!isEditing()) {
                // The display unit is cached before the delayed action runs, so it stays reachable
                // by identifier through getCachedDisplayUnitForIdentifier.
                cacheDisplayUnit(cell.getDisplayUnit());
                BaseKit.performBlockAfterDelay(50L, new Runnable() {
                    public void run() {
                        performActionWhenSelectedForCell(cell);
                        performScriptWhenSelectedForCell(cell);
                    }
                });
                sendAnalyticsEventWhenSelectedForCell(cell);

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
                // Unselected entries are stored as null, never false, so readers of mSelectedArray
                // must treat null as unselected. The index must already exist in the list, because
                // set() does not grow it.
                mSelectedArray.set(index, cell.isSelected() ? true : null);
                reloadsWhenFocus = boolValueForProperty("reloads-cell-when-focus@editing", reloadsWhenFocus);
            }

            if (reloadsWhenFocus) {
                // Background loading stays locked while the status is being updated.
                mLockBackgroundLoading = true;
                updateStatus();
                mLockBackgroundLoading = false;
            }
        }

        // The owner is notified of every tap, whether or not anything above ran.
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            Delegate owner = (Delegate)getOwner();
            owner.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    public boolean focusCellForIdentifier(String identifier) {
        // Indices here are cell indices, offset from display unit indices by mFirstCell. With 12
        // display units and mFirstCell of 2, cells 0 to 9 are searched. The first match wins.
        for (int i = 0; i < getNumberOfDisplayUnits() - mFirstCell; i++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
            if (displayUnit.getIdentifier().equals(identifier)) {
                // History is recorded even when autofocus is off and no scrolling takes place.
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

    public boolean focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

        // When there is no display unit at the index, focus and history are left unchanged.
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

        // Skipped when the intro view was just removed above for lacking contents.
        if (searchIntroView.getParent() != null) searchIntroView.didAppear();
    }

    public void didExtendDisplayUnitForToolbarView(ShowcaseToolbarView toolbarView) {
        if (toolbarView.getParent() != null) {
            toolbarView.didAppear();

            // A zero toolbar height means the layout has not made room for the toolbar yet.
            if (mToolbarHeight == 0f) updateLayout();
        }
    }

    public void didFinishLoadingCellAtIndex(ShowcaseViewCell cell, int index) {
        // 로딩이 완료에 이미 추가 되있으면, 무시한다.
        if (cell.getParent() == null && !isDestroyed()) {
            int newSignature = cell.getLoadSignature();

            // Only a cell whose load signature still equals mLoadSignature is put in place. A cell
            // finished for an earlier load has a different signature and is dropped, so stale
            // content never replaces current cells.
            if (newSignature == mLoadSignature) {
                mShowcaseView.replaceViewForCellAtIndex(cell, index);
                cell.didAppear();
            }
        }
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper loadedBy) {
        super.didLoadObject(object, loadedBy);
        // With mLoadsImmediately set, data loading starts as soon as the object itself has loaded,
        // rather than waiting to be triggered.
        if (mLoadsImmediately) loadDataInitially();
    }

    // ====[ View ]================================================================================

    @Override
    public void disappearSubviews() {
        // Objects are cached before subviews are told they disappeared.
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

    public void discardCachedDisplayUnits() {
        // Access is synchronized on the map because lookups also lock it. Each entry is uncached
        // from the catalog too, so the catalog does not keep units this view no longer tracks.
        synchronized (mDisplayUnitCache) {
            for (DisplayUnit displayUnit : mDisplayUnitCache.values()) {
                mCatalog.uncacheDisplayUnit(displayUnit);
            }
            mDisplayUnitCache.clear();
        }
    }

    public void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            // Downloading is cancelled only for an item that is in the queue, before that item is
            // removed from it.
            if (mBooksStorage.containsItemInDownloadQueue(item)) mBooksStorage.cancelDownloading();
            mBooksStorage.removeItemInDownloadQueue(item);
            item.discardBook();
            item.synchronize();
            mRecentBooks.removeItem(item);
        }

        // The queue and the recent list are saved once after the loop, not once per item.
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();

        // The counted message is used for any size other than one, including zero. For example, 3
        // items gives the count form with 3 filled in; exactly one item gets the singular message.
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
        if (items.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.");
        }

        showMessage(message);
    }

    public void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            // Items already queued are skipped, so the queue holds no duplicates.
            if (!mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.addItemToDownloadQueue(item);
            }
        }
        mBooksStorage.saveDownloadQueue();
        showMessage(BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다."));
    }

    // ====[ Utilities ]===========================================================================

    public HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        // Lookup order is the unit's own data, then the property suffixed with the unit's template
        // (for example "@grid"), then the plain property. Each later step is tried only while the
        // result is still empty.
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

    public HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // Selection falls back through "analytics-event-when-selected", then "analytics-event" in
        // the unit's data, then the template-suffixed property, then the plain property.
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

    public String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        // Same order as the analytics lookup: the unit's data, then the template-suffixed
        // property, then the plain property.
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

    public String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // "action" in the unit's data is a fallback for "action-when-selected", and it is checked
        // before any view property.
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

    public Drawable getBackgroundColorForCellAtIndex(int index) {
        if (mCellBackgroundColors != null && mCellBackgroundColors.size() > 0) {
            // Colors repeat in a cycle. With 3 colors, index 4 uses 4 % 3 = 1, the second color. A
            // null or empty list gives transparent.
            int i = index % mCellBackgroundColors.size();
            return mCellBackgroundColors.get(i);
        }

        return new ColorDrawable(Color.TRANSPARENT);
    }

    public int getBorderColorForCellAtIndex(int index) {
        // An empty list gives transparent. Otherwise colors repeat by index modulo the list size.
        if (mCellBorderColors.size() > 0) {
            int i = index % mCellBorderColors.size();
            return mCellBorderColors.get(i);
        }
        return Color.TRANSPARENT;
    }

    public PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper loadedBy) {
        PapyrusObjectView cachedView = null;
        // Iterates over a copy because the matching entry is removed from mObjectCache inside the
        // loop. The first match is rebound to the new object, detached from its parent and dropped
        // from the cache, so it is handed out only once. Returns null when nothing matches.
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

    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        // A missing bookcase is created and registered, so later lookups for the same identifier
        // return the same list.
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

    public ContainerObjectView getAlternateToolbarOwner() {
        ContainerObjectView alternateToolbarOwner = null;
        // Returns null when the property is absent or the named view is not a ContainerObjectView.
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
}
