/*
 * Shows the display units of one named store collection as horizontally paged cards, with an
 * optional row of page dots. setObject reads the object's properties into fields: collection name,
 * catalog, category, data source, flags and page-dot styling. reloadData then rebuilds the
 * BKPageScrollView, which calls back into this view as its data source and delegate. Each page
 * view comes from the owner, which must be a StoreBaseView implementing CardObjectView.DataSource.
 * Most lifecycle, keyboard, lookup and reload calls are passed on to every page view that
 * currently exists. The page-dot control is added to the parent view rather than to this view, so
 * its frame is computed in the parent's coordinates.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKPageScrollView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * initSubviews must have run before setObject, because setObject writes to mPagesView and
 * mPageControl without null checks.
 */
public class CardObjectView extends ContainerObjectView implements BKPageScrollView.DataSource, BKPageScrollView.Delegate {

    /**
     * Collection name used for every catalog query. It starts as the "name" property, or the
     * sentinel "__DEFAULT__" when that property is absent, which setObject may replace with the
     * data URL or the data script.
     */
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * Category that narrows the collection, or null for the whole collection. When set it is never
     * null-looking, because getCategoryForIdentifierInSubcatalog falls back to a placeholder unit.
     */
    private DisplayUnit mCategory;
    private Uri mDataURL;
    private String mDataPath;
    private String mDataKey;
    private String mDataScript;
    private boolean mExtendsData;
    /**
     * True when "lazy-loading" is false: pages then load in didLoadObject rather than on every
     * didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mDataDownloadable;
    private BKPageScrollView mPagesView;
    private boolean mHasPageControl;
    private boolean mInnerPageControl;
    private BKPageControl mPageControl;
    /**
     * Zero means the control takes the height of one page dot; see layoutPageControl.
     */
    private float mPageControlHeight;
    private BKGeometry.BKGravity mPageControlPosition;
    private Side mPageControlMargin;
    /**
     * A zero size means layoutPageControl measures the active dot image instead.
     */
    private Size mPageDotSize;
    private float mPageDotSpacing;
    /**
     * Page index saved by pageScrollViewDidMoveToPageAtIndex or restored by setStateParams, and
     * reapplied to the pages view on each reloadData.
     */
    private int mCurrentPage;

    public CardObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Builds the page view for one display unit. getDataSource obtains this from the owner view.
     */
    public interface DataSource {
        public CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView cardView, DisplayUnit displayUnit, int index);
    }

    /**
     * Optional callback: the owner receives it only if it implements this interface.
     */
    public interface Delegate {
        public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index);
    }

    /**
     * Always reports an empty size, whatever the helper or frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    /**
     * Zero margin and zero dot size are the values used when "has-page-control" is false, since
     * setObject then leaves these fields alone.
     */
    public void initAttributes() {
        super.initAttributes();
        mPageControlMargin = new Side(0, 0, 0, 0);
        mPageDotSize = new Size(0, 0);
    }

    /**
     * The pages view fills the current bounds and is wired to this view. The page control is
     * created hidden and not added here; didMoveToSuperview attaches it to the parent.
     */
    public void initSubviews() {
        super.initSubviews();

        Rect bounds = getBounds();

        mPagesView = new BKPageScrollView(getContext(), bounds);
        mPagesView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPagesView.setBackgroundColor(Color.TRANSPARENT);
        mPagesView.setDataSource(this);
        mPagesView.setDelegate(this);
        addView(mPagesView);

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPageControl.setBackgroundColor(Color.TRANSPARENT);
        mPageControl.setHidden(true);
    }

    /**
     * Reading order matters. The catalog must be resolved before the category, because the
     * category lookup queries mCatalog. mName must be final before anything uses it.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalogId = valueForProperty("catalog", null);
        String subcatalogId = valueForProperty("subcatalog", null);
        String categoryId = valueForProperty("category", null);

        mName = name;
        mAlternateName = alternateName;

        // Default catalog unless a "catalog" identifier is given.
        mCatalog = getDefaultCatalog();
        if (catalogId != null) {
            mCatalog = getCatalogForIdentifier(catalogId);
        }

        mSubcatalog = subcatalogId;

        mCategory = null;
        if (categoryId != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);
        }

        Uri dataURL = URLForProperty("data-url");
        String filename = valueForProperty("filename", null);
        // A "filename" is used only when "data-url" is missing, and is looked up as a resource in
        // "Texts".
        if (dataURL == null && filename != null) {
            dataURL = getResourceURLWithName(filename, "Texts");
        }

        mDataURL = dataURL;
        // Path and key are read only when a data URL exists; otherwise they keep their earlier
        // values.
        if (mDataURL != null) {
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }

        // If data source is given and name is still default, use data source as name.

        if (mDataURL != null && mName.equals("__DEFAULT__")) {
            // The URL is checked before the script, so with no name and both data-url and
            // data-script set, the name becomes the URL string. The script check then sees a
            // non-default name and is skipped.
            mName = NSURL.getAbsoluteString(mDataURL);
        }

        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }

        // Flags.

        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mExtendsData = boolValueForProperty("extends-data", false);

        // Page Scroll View

        mHasPageControl = boolValueForProperty("has-page-control", false);

        // Spacing between pages is always applied, even without a page control.
        float pageSpacing = helper.resolveLengthForProperty("cell-spacing");
        mPagesView.setPageSpacing(pageSpacing);

        // Page Control

        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");

            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");

            UIImage activePageDot = imageForProperty("active-page-dot", false);
            mPageControl.setActivePageDot(activePageDot);
            UIImage inactivePageDot = imageForProperty("inactive-page-dot", false);
            mPageControl.setInactivePageDot(inactivePageDot);

            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }

        mPageControl.setHidden(!mHasPageControl);

        // Content Loading

        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    /**
     * Two card views match when their names are equal, their catalog identifiers are equal, and
     * their alternate names are equal. Alternate names are compared only when both are non-null,
     * so a null on either side does not prevent a match. Any other view type never matches.
     */
    public boolean isEqualToObjectView(ContainerObjectView objectView) {
        if (objectView instanceof CardObjectView) {
            CardObjectView cardView = (CardObjectView)objectView;

            if (!mName.equals(cardView.getName()))
                return false;

            if (mAlternateName != null && cardView.getAlternateName() != null) {
                if (!mAlternateName.equals(cardView.getAlternateName()))
                    return false;
            }

            if (!mCatalog.getIdentifier().equals(cardView.getCatalog().getIdentifier()))
                return false;
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * This and the following fan-out methods walk every page index. They skip indexes for which
     * the pages view returns no view, so only existing page views are reached.
     */
    public void discardCachesForSubViews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    public void disappearSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    public void resumeSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    public void suspendSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    public void updateDateLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    public void updateExpiryLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    public void updateMediaViews() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    public void updatePackagesViewForPackage(PapyrusPackage pkg) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.updatePackagesViewForPackage(pkg);
            }
        }
    }

    /**
     * The parent handles the keyboard first, then every existing page.
     */
    public void keyboardWillShowForHeight(float kbHeight) {
        super.keyboardWillShowForHeight(kbHeight);
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.keyboardWillShowForHeight(kbHeight);
            }
        }
    }

    public void keyboardWillHide() {
        super.keyboardWillHide();
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.keyboardWillHide();
            }
        }
    }

    /**
     * True as soon as any existing page needs inquiring points; false with zero pages.
     */
    public boolean needsInquiringPoints() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null && pageView.needsInquiringPoints()) {
                return true;
            }
        }
        return false;
    }

    public boolean handleDirection(BKGeometry.BKDirection dir, Rect rect) {

        return super.handleDirection(dir, rect);
    }

    /**
     * Pages are offered the key in index order; the first page that consumes it stops the search.
     * The parent sees the key only when no page consumed it.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null && pageView.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null && pageView.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyUp(keyCode, event);
    }

    /**
     * Same first-consumer rule as the key handlers: a page that handles back prevents the parent
     * from handling it.
     */
    public boolean handleBackPressed(boolean backKeyPressed) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null && pageView.handleBackPressed(backKeyPressed)) {
                return true;
            }
        }
        return super.handleBackPressed(backKeyPressed);
    }

    /**
     * Rewires the pages view, which didDeactivate detached. For lazy loading, the data is reloaded
     * on every activation.
     */
    public void didActivate() {
        super.didActivate();
        mPagesView.setDataSource(this);
        mPagesView.setDelegate(this);
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    public void didDeactivate() {
        super.didDeactivate();

        // Detaching stops the pages view from asking this inactive view for pages or reporting
        // page moves to it.
        mPagesView.setDataSource(null);
        mPagesView.setDelegate(null);
    }

    public void didMoveToSuperview() {
        super.didMoveToSuperview();

        // The dots become a sibling of this view, which is why layoutPageControl offsets their
        // frame by this view's frame and may place them outside its bounds.
        UIView.addView(getParent(), mPageControl);
    }

    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        // Immediate loading happens once the object has loaded; the lazy path is in didActivate.
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * Each page gets a status update followed by a subview update.
     */
    public void updateStatus() {
        super.updateStatus();

        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    /**
     * The current page is set after the reload so that a page saved with setStateParams is shown.
     * Downloading, dot refresh and the loaded action and script follow, in that order.
     */
    public void reloadData() {
        mPagesView.reloadData();
        mPagesView.setCurrentPage(mCurrentPage);

        if (mDataDownloadable) {
            requestPages();
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Called when a requestPages download completes; it does nothing in this class.
     */
    public void reloadPages() {
    }

    /**
     * Asks the main store to refresh the collection named mName, filtered by category when one is
     * set, for the range (0, 0) of the chosen catalog.
     */
    public void requestPages() {
        String categoryId = (mCategory != null) ? mCategory.getIdentifier() : null;
        getMainStore().updateCollectionOfName(mName, categoryId, new NSRange(0, 0), null, mCatalog, new RunBlock() {
            public void run(Object value) {
                reloadPages();
            }
        });
    }

    /**
     * Page count used by the pages view: units in the category's part of the collection when a
     * category is set, otherwise units in the whole collection.
     */
    public int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
        }
        else {
            return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
        }
    }

    /**
     * Must use the same category rule as getNumberOfDisplayUnits, or indexes would point into a
     * different list than the count describes.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mCategory != null) {
            return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
        }
        else {
            return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
        }
    }

    public int getNumberOfPages() {
        return mPagesView.getNumberOfPages();
    }

    /**
     * Returns null for a page whose view is not present, which is why every caller checks for
     * null.
     */
    public CardPageView getViewForPageAtIndex(int index) {
        return (CardPageView)mPagesView.getViewForPageAtIndex(index);
    }

    public boolean hasPageControl() {
        return mHasPageControl;
    }

    public boolean isInnerPageControl() {
        return mInnerPageControl;
    }

    public float getPageControlHeight() {
        return mPageControlHeight;
    }

    public BKGeometry.BKGravity getPageControlPosition() {
        return mPageControlPosition;
    }

    public Side getPageControlMargin() {
        return mPageControlMargin;
    }

    public Size getPageDotSize() {
        return mPageDotSize;
    }

    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public void setExtendsData(boolean extendsData) {
        mExtendsData = extendsData;
    }

    public void setDataDownloadable(boolean downloadable) {
        mDataDownloadable = downloadable;
    }

    /**
     * Loading runs in the background while the flag is set or while the pages are scrolling.
     * Otherwise the parent decides.
     */
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading || mPagesView.isScrolling()) {
            return true;
        }
        else {
            return super.needsBackgroundLoading();
        }
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        mBackgroundLoading = backgroundLoading;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    /**
     * The owner must be a StoreBaseView, or the cast throws ClassCastException. The result can be
     * returned as a DataSource only because StoreBaseView implements that interface.
     */
    public CardObjectView.DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    /**
     * Searches the catalog, then the subcatalog if given. If neither has the category, it returns
     * a placeholder unit. The placeholder's catalog id is the subcatalog when that was searched,
     * else the catalog's own. Example: catalog "main", subcatalog "s1", category "c" found in
     * neither gives a placeholder with id "c" in catalog "s1".
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(final String categoryId, String subcatalogId) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryId);
        String catalogId = mCatalog.getIdentifier();

        if (category == null && subcatalogId != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);
            catalogId = subcatalogId;
        }

        // Placeholder category when the catalog has none for this identifier.
        if (category == null) {
            // The anonymous map subclass captures categoryId, which is why that parameter is
            // final.
            HashMap<String, Object> headers = new HashMap<String, Object>() {
                {
                    put("id", categoryId);
                    put("has-own-sbml", "yes");
                }
            };
            category = new DisplayUnit(categoryId, "category", catalogId, headers);
        }

        return category;
    }

    /**
     * This lookup and the following synchronized ones hold this view's monitor while walking
     * pages. The first page returning a non-null result wins; the parent's answer is used only
     * when no page has one.
     */
    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    StoreBaseView hostView = pageView.getHostViewForObjectView(objectView);
                    if (hostView != null) {
                        return hostView;
                    }
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForScreenshot();
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForScreenshot();
    }

    /**
     * The parent's matches come first in the returned list, followed by each existing page's
     * matches in page order.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForGroup(group));
                }
            }
            return objectViews;
        }
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForOwner(owner));
                }
            }
            return objectViews;
        }
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int page = 0; page < numberOfPages; page++) {
                CardPageView pageView = getViewForPageAtIndex(page);
                if (pageView != null) {
                    StoreBaseView storeView = pageView.getStoreViewForIdentifier(identifier);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    /**
     * The first page with form data for the identifier supplies it; pages are not merged.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                HashMap<String, Object> formData = pageView.getFormDataForIdentifier(identifier);
                if (formData != null) {
                    return formData;
                }
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            CardPageView pageView = getViewForPageAtIndex(page);
            if (pageView != null) {
                if (!pageView.validateFormDataForIdentifier(identifier)) {
                    return false;
                }
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    /**
     * CELL_COUNT is the page count as text, for example "7" for seven pages. An empty map is
     * started when the parent supplies none.
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        variables.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));
        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        return variables;
    }

    /**
     * Adds the same CELL_COUNT entry as getTemplateVariables, so templates and the environment see
     * the same count.
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        if (env == null) {
            env = new HashMap<String, String>();
        }
        env.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));
        return env;
    }

    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> env = super.getEnvironmentForDisplayUnit(displayUnit);
        if (env == null) {
            env = new HashMap<String, String>();
        }
        return env;
    }

    /**
     * Mirrors the pages view's count and current page, and sizes the control for that count. The
     * control is hidden for zero or one page.
     */
    public void updatePageControl() {
        mPageControl.setNumberOfPages(mPagesView.getNumberOfPages());
        mPageControl.setCurrentPage(mPagesView.getCurrentPage());
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

    /**
     * Dot-row width is n dots plus n-1 gaps. Example: 5 pages, 10-wide dots and spacing 6 give
     * 5*10 + 6*4 = 74. With 0 pages, Math.max keeps the gap term at 0, so the width is 0.
     */
    public void layoutPageControl() {
        // Sizing

        Size pageDotSize;

        if (EmptySizeTest.isSizeEqual(0, 0, mPageDotSize)) {
            pageDotSize = UIImage.safeImage(mPageControl.getActivePageDot()).getSize();
        }
        else {
            pageDotSize = mPageDotSize;
        }

        int numberOfPages = mPageControl.getNumberOfPages();

        float pd_w = numberOfPages * pageDotSize.width + mPageDotSpacing * Math.max(numberOfPages - 1, 0);
        float pd_h = pageDotSize.height;

        float pc_w = pd_w;
        // An explicit control height is used only for positioning; the frame below still uses the
        // dot height.
        float pc_h = mPageControlHeight == 0 ? pd_h : mPageControlHeight;

        // Positioning

        float x = (getBounds().width - pc_w) / 2;
        // By default the row is centred horizontally and placed vertically by centeredOffset from
        // the control height plus its top and bottom margins.
        float y = BKGeometry.centeredOffset(pc_h + mPageControlMargin.top + mPageControlMargin.bottom, pd_h, 2, getBounds().height);

        // Inner placement moves the row up by the control height and margins, so it sits over the
        // pages instead of below them.
        if (mInnerPageControl) {
            y -= (pc_h + mPageControlMargin.top + mPageControlMargin.bottom);
        }

        // Top gravity replaces the vertical position with a negative offset, putting the row above
        // this view. Inner placement then shifts it back down by the control height and margins.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            y = -(pd_h + pc_h + mPageControlMargin.top + mPageControlMargin.bottom) / 2;
            if (mInnerPageControl) {
                y += (pc_h + mPageControlMargin.top + mPageControlMargin.bottom);
            }
        }

        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            x = mPageControlMargin.left;
        }

        // Right is checked after left, so if both apply the right margin wins.
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            x = getBounds().width - (mPageControlMargin.right + pc_w);
        }

        // Frame

        mPageControl.setFrame(new Rect(getFrame().x + x, getFrame().y + y, pd_w, pd_h));
    }

    /**
     * The dots are positioned from this view's bounds rather than the pages view, so laying them
     * out before resizing the pages view is fine.
     */
    public void layoutSubviews() {
        super.layoutSubviews();

        if (mHasPageControl) {
            layoutPageControl();
        }

        mPagesView.setFrame(getBounds());
        // Each page is exactly as large as this view.
        mPagesView.setPageSize(getBounds().size());
    }

    /**
     * Page views are treated as StoreBaseView here, so each existing page reloads its own readings
     * view.
     */
    public void reloadReadingsView() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            StoreBaseView storeView = getViewForPageAtIndex(page);
            if (storeView != null) {
                storeView.reloadReadingsView();
            }
        }
        // Note that no #super implementation should be called here.
    }

    public void reloadWorksView() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            StoreBaseView storeView = getViewForPageAtIndex(page);
            if (storeView != null) {
                storeView.reloadWorksView();
            }
        }
        // Note that no #super implementation should be called here.
    }

    public void reloadMyBooksView() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            StoreBaseView storeView = getViewForPageAtIndex(page);
            if (storeView != null) {
                storeView.reloadMyBooksView();
            }
        }
        // Note that no #super implementation should be called here.
    }

    public void reloadPackagesView() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            StoreBaseView storeView = getViewForPageAtIndex(page);
            if (storeView != null) {
                storeView.reloadPackagesView();
            }
        }
        // Note that no #super implementation should be called here.
    }

    public void reloadPurchasesView() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int page = 0; page < numberOfPages; page++) {
            StoreBaseView storeView = getViewForPageAtIndex(page);
            if (storeView != null) {
                storeView.reloadPurchasesView();
            }
        }
        // Note that no #super implementation should be called here.
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public String getDataScript() {
        return mDataScript;
    }

    // State Params ================================================================================

    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = new HashMap<String, Object>();
        if (mSubcatalog != null) {
            stateParams.put("subcatalog", mSubcatalog);
        }
        if (mCategory != null) {
            stateParams.put("category", mCategory.getIdentifier());
        }
        stateParams.put("currentPage", mCurrentPage);
        return stateParams;
    }

    /**
     * The subcatalog is always overwritten, even with null. The category is replaced only when an
     * identifier is present. The map must hold a "currentPage" number, because its intValue is
     * read without a check. The page takes effect at the next reloadData.
     */
    public void setStateParams(HashMap<String, Object> stateParams) {
        String subcatalogId = NSDictionary.getStringForKey(stateParams, "subcatalog");
        String categoryId = NSDictionary.getStringForKey(stateParams, "category");

        mSubcatalog = subcatalogId;
        if (categoryId != null) {
            // Resolving against the current mCatalog may produce a placeholder category, as in
            // setObject.
            mCategory = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);
        }

        Number currentPage = NSDictionary.getNumberForKey(stateParams, "currentPage");
        mCurrentPage = currentPage.intValue();
    }

    // BKPageScrollView.DataSource =================================================================

    public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
        return getNumberOfDisplayUnits();
    }

    /**
     * Page views are built by the owner for the unit at the same index used in the count.
     */
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index) {
        return getDataSource().cardViewGetPageViewForDisplayUnit(this, getDisplayUnitAtIndex(index), index);
    }

    // BKPageScrollView.Delegate ===================================================================

    public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {
    }

    public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {
    }

    public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {
    }

    public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {
    }

    /**
     * The dots are refreshed from the pages view's own current page, so setting mCurrentPage
     * afterwards does not affect them.
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean hasScrolled) {
        updatePageControl();

        mCurrentPage = index;

        // The owner is told only when it implements CardObjectView.Delegate.
        if (getOwner() instanceof CardObjectView.Delegate) {
            ((CardObjectView.Delegate)getOwner()).cardViewDidAppearPageAtIndex(this, index);
        }
    }

    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {
    }

    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {
    }

    /**
     * A freshly loaded page is told it appeared only when it already has a catalog;
     * didExtendDisplayUnitForPageViewAtIndex covers the other case.
     */
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null) {
            if (pageView.getCatalog() != null) {
                pageView.didAppear();
            }
        }
    }

    /**
     * Every page about to be unloaded is told it disappeared, which pairs with the didAppear
     * calls.
     */
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    public void release() {
        // The pages view is released after super; the page dots, put beside this view on its
        // page, leave the page with it.
        super.release();
        mPagesView.release();
        mPageControl.removeFromSuperview();
    }

    /**
     * The page is told it appeared only when it is attached to a parent, so pages not yet in the
     * hierarchy are not announced early.
     */
    public void didExtendDisplayUnitForPageViewAtIndex(CardPageView pageView, int index) {
        if (pageView.getParent() != null) {
            pageView.didAppear();
        }
    }
}
