/*
 * Shows a rotating banner whose pages are views built by the owner, one per display unit of a
 * store catalog, with optional page dots placed in the parent view next to the banner. setObject
 * reads the configuration properties: name, catalog, subcatalog, category, data source, transition
 * and page control. Then either didLoadObject (eager) or every didActivate (lazy) calls
 * reloadData. reloadData first shows what the catalog already holds. When the data comes from a
 * URL, a script or is downloadable, it then refreshes the catalog entry and reloads the pages
 * again on the main thread. The catalog entry is keyed by mName, and the "collection" flag picks
 * collection or banner storage for both reading and writing. Most remaining overrides forward
 * lifecycle, lookup, form and key calls to each page the banner has loaded.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKBannerView;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.JSFunction;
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
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as BKBannerView's delegate and data source itself; page views come from the owner through
 * this class's own DataSource interface, and the owner hears about page changes through this
 * class's Delegate if it implements it.
 */
public class BannerObjectView extends ContainerObjectView implements BKBannerView.Delegate, BKBannerView.DataSource {

    /**
     * Taken from getMainStore in setOwner; used only by updateDataOfNameWithHandler to refresh
     * store-backed banners.
     */
    protected MainStore mMainStore;
    /**
     * Created in initSubviews to fill the bounds; this view is its delegate and data source only
     * between didActivate and didDeactivate.
     */
    protected BKBannerView mBannerView;
    /**
     * Not a subview of this view: didMoveToSuperview adds it to the parent, so its frame is in
     * parent coordinates and may lie outside the banner.
     */
    protected BKPageControl mPageControl;
    /**
     * Key of the catalog entry read and written for this banner; "__DEFAULT__" when unnamed,
     * unless a data URL or script name replaces it.
     */
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * When non-null, every catalog read and write goes to the categorized entry for this
     * category's identifier.
     */
    private DisplayUnit mCategory;
    /**
     * Key whose array is used when the parsed URL data is a map rather than an array.
     */
    private String mDataPath;
    /**
     * Field whose value becomes the "id" of a data item that has none; checked before the
     * generated name-based id.
     */
    private String mDataKey;
    /**
     * Name of a script-context global that is called to produce the page data; takes precedence
     * over mDataURL when loading.
     */
    private String mDataScript;
    private Uri mDataURL;
    private boolean mDataDownloadable;
    private boolean mBackgroundLoading;
    private boolean mExtendsData;
    /**
     * Set when the configured name contains "collection"; switches every catalog and store call
     * from the banner variant to the collection variant.
     */
    protected boolean mUsesCollection;
    private boolean mHasPageControl;
    /**
     * Moves the dots from just outside the banner to just inside, by the margins plus the control
     * height.
     */
    private boolean mInnerPageControl;
    /**
     * A zero size means the active dot image's own size is used in layoutPageControl.
     */
    private Size mPageDotSize;
    private float mPageDotSpacing;
    /**
     * Zero means the dot height is used instead.
     */
    private float mPageControlHeight;
    private Side mPageControlMargin;
    private BKGeometry.BKGravity mPageControlPosition;
    /**
     * The inverse of "lazy-loading": true reloads once in didLoadObject, false reloads on each
     * didActivate.
     */
    private boolean mLoadsImmediately;

    public BannerObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * The owner must be a StoreBaseView; any other owner makes this cast throw when the banner
     * asks for a page view.
     */
    public net.jalsavo.baseapp.BannerObjectView.DataSource getDataSource() { return (StoreBaseView) getOwner(); }

    /**
     * Optional owner callback; it is called only when the owner implements this interface.
     */
    public interface Delegate {
        void bannerViewDidAppearPageAtIndex(BannerObjectView sender, int index);
    }

    /**
     * Implemented by the owner to build the page view for one display unit; index is the page's
     * position in the banner.
     */
    public interface DataSource {
        BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView sender, DisplayUnit displayUnit, int index);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The banner fills this view's bounds; it is added as a subview, unlike the page control.
        mBannerView = new BKBannerView(getContext(), getBounds());
        mBannerView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mBannerView.setBackgroundColor(Color.TRANSPARENT);
        mBannerView.setDelegate(this);
        mBannerView.setDataSource(this);
        addView(mBannerView);

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPageControl.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until setObject reads "has-page-control"; it is only attached to a parent in
        // didMoveToSuperview.
        mPageControl.setHidden(true);
    }

    /**
     * Looks the identifier up in the catalog, then in the subcatalog if one is given. If both
     * miss, it builds a placeholder category unit. For example, identifier "x" with no subcatalog
     * and no match gives DisplayUnit("x", "category", catalog id, {id: "x", has-own-sbml: "yes"}).
     * mCatalog must already be set, which setObject does before calling this.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, final String subcatalogIdentifier) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        final String catalogIdentifier = mCatalog.getIdentifier();
        if (category == null && subcatalogIdentifier != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
        }
        if (category == null) {
            HashMap<String, Object> unitMap = new HashMap(){{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            // The placeholder belongs to the subcatalog when one was given, otherwise to the
            // catalog itself.
            category = new DisplayUnit(identifier, "category", (subcatalogIdentifier != null ? subcatalogIdentifier : catalogIdentifier), unitMap);
        }
        return category;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // The "__DEFAULT__" sentinel lets the later steps tell an absent name apart, so a data URL
        // or script name can replace it.
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);
        String subcatalogIdentifier = valueForProperty("subcatalog", null);
        String categoryIdentifier = valueForProperty("category", null);

        // replace removes every occurrence, not only the suffix: "featuredcollection" becomes
        // "featured" and switches to collection mode.
        if (name.endsWith("collection")) {
            mUsesCollection = true;
            name = name.replace("collection", "");
        }
        mName = name;
        mAlternateName = alternateName;

        // The default catalog applies unless a "catalog" property names another one; the catalog
        // must be set before the category lookup below uses it.
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }

        mSubcatalog = subcatalogIdentifier;

        // Reset first, so an object without a category does not keep one from an earlier
        // setObject.
        mCategory = null;
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, mSubcatalog);
        }

        // An explicit "data-url" wins; otherwise a "filename" is resolved among the "Texts"
        // resources.
        Uri dataURL = URLForProperty("data-url");
        if (dataURL == null) {
            String dataFilename = valueForProperty("filename", null);
            if (dataFilename != null) {
                dataURL = getResourceURLWithName(dataFilename, "Texts");
            }
        }
        mDataURL = dataURL;
        // "data-path" and "data-key" are read only when a URL exists; otherwise the fields are
        // left untouched.
        if (mDataURL != null) {
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
        }

        // The URL is checked before the script, so when both are set, an unnamed banner is keyed
        // by the URL's absolute string.
        if (mDataURL != null && mName.equals("__DEFAULT__")) {
            mName = NSURL.getAbsoluteString(mDataURL);
        }

        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }

        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mExtendsData = boolValueForProperty("extends-data", false);

        mHasPageControl = boolValueForProperty("has-page-control", true);

        // Each property falls back to the banner view's current value, so a missing property keeps
        // BKBannerView's own default.
        mBannerView.setRotateInterval(floatValueForProperty("rotate-interval", mBannerView.getRotateInterval()));
        mBannerView.setTransitionStyle(getTransitionStyleForProperty("transition-style"));
        mBannerView.setTransitionDuration(floatValueForProperty("transition-duration", mBannerView.getTransitionDuration()));

        // Layout properties are read only when the page control is enabled; layoutSubviews and
        // reloadPages call layoutPageControl only in that case, so the margin is never read while
        // unset.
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
        // updatePageControl later hides the control again whenever there are fewer than two pages.
        mPageControl.setHidden(!mHasPageControl);

        // "lazy-loading" defaults to true, so by default data loads on activation rather than on
        // object load.
        mLoadsImmediately = !(boolValueForProperty("lazy-loading", true));
    }

    /**
     * Maps "slide", "dissolve", "cross-dissolve" and "none" to banner styles; a missing or unknown
     * value gives SLIDE.
     */
    private BKBannerView.BKBannerTransitionStyle getTransitionStyleForProperty(String name) {
        String value = valueForProperty(name, null);
        if (value != null) {
            if (value.equals("slide")) {
                return BKBannerView.BKBannerTransitionStyle.SLIDE;
            } else if (value.equals("dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.DISSOLVE;
            } else if (value.equals("cross-dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.CROSS_DISSOLVE;
            } else if (value.equals("none")) {
                return BKBannerView.BKBannerTransitionStyle.NONE;
            }
        }
        return BKBannerView.BKBannerTransitionStyle.SLIDE;
    }

    /**
     * Reattaches the callbacks that didDeactivate removed; lazy banners reload on every
     * activation, so their data is refreshed each time.
     */
    @Override
    public void didActivate() {
        super.didActivate();
        mBannerView.setDelegate(this);
        mBannerView.setDataSource(this);
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * Detaching the data source and delegate stops the banner from calling back while inactive;
     * rotation is stopped as well.
     */
    @Override
    public void didDeactivate() {
        super.didDeactivate();
        mBannerView.setDataSource(null);
        mBannerView.setDelegate(null);
        mBannerView.stopRotating();
    }

    /**
     * Eager banners load exactly once, here, after the superclass has loaded the object.
     */
    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.didLoadObject(object, objectHelper);

        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // A null owner leaves the last store in place rather than clearing it.
        mMainStore = owner != null ? getMainStore() : mMainStore;
    }

    @Override
    public void didMoveToSuperview() {
        super.didMoveToSuperview();
        // Putting the dots in the parent lets a top position place them above the banner, at a
        // negative offset from its frame.
        UIView.addView(getParent(), mPageControl);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    /**
     * Sizes the control to fit all dots and places it by gravity. Example: 10x10 dots, 5 pages,
     * spacing 6 and a width of 320 give 50 + 6*4 = 74 wide and dx = (320-74)/2 = 123. With a zero
     * control height and top and bottom margins of 4, dy = 4+4+10 = 18. Top gravity then gives y =
     * -(10+18)/2 = -14, or -14+18 = 4 when inner. The frame's height is always the dot height.
     */
    public void layoutPageControl() {
        Size pageDotSize;
        // A zero configured size falls back to the size of the active dot image.
        if (EmptySizeTest.isSizeEqual(0, 0, mPageDotSize)) {
            UIImage pageDot = UIImage.safeImage(mPageControl.getActivePageDot());
            pageDotSize = pageDot.getSize();
        } else {
            pageDotSize = mPageDotSize;
        }

        float pageDotsWidth = pageDotSize.width * mPageControl.getNumberOfPages();
        // max(..., 0) keeps zero pages from subtracting a spacing; zero pages give a width of 0.
        float pageControlWidth = pageDotsWidth + mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        float pageControlHeight = (mPageControlHeight != 0) ? mPageControlHeight : pageDotSize.height;

        float dy = mPageControlMargin.top + mPageControlMargin.bottom + pageControlHeight;
        float dx = (getBounds().width - pageControlWidth) / 2.0f;

        float pageControlY = BKGeometry.centeredOffset(dy, pageDotSize.height, 2, getBounds().height);
        if (mInnerPageControl) {
            // Inner placement pulls the control back into the banner by the full
            // margin-plus-height.
            pageControlY = pageControlY - dy;
        }
        // Top gravity replaces the bottom computation entirely rather than adjusting it.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            pageControlY = -(pageDotSize.height + dy) / 2.0f;
            if (mInnerPageControl) {
                pageControlY = pageControlY + dy;
            }
        }

        float pageControlLeftX = BKGeometry.BKGravity.isLeft(mPageControlPosition) ? mPageControlMargin.left : dx;
        // Right gravity is checked last and so wins over left; with neither, the control is
        // centred by dx.
        float pageControlX = BKGeometry.BKGravity.isRight(mPageControlPosition) ? (getBounds().width - (mPageControlMargin.right + pageControlWidth)) : pageControlLeftX;
        // Offset by this view's frame, because the control lives in the parent's coordinates.
        mPageControl.setFrame(new Rect(getFrame().x + pageControlX, getFrame().y + pageControlY, pageControlWidth, pageDotSize.height));
    }

    /**
     * Gives each map lacking "id" an identifier and writes it back into that same map. The
     * mDataKey field's value is used when present, else "name:n". n counts only items that lacked
     * an id. Example with mName "news" and data key "title": [{id:a}, {}, {title:t}] becomes ids
     * a, "news:1", t. Each element must be a HashMap, or the loop throws ClassCastException.
     */
    public ArrayList<Object> assignIdentifierToDataArray(ArrayList<Object> dataArray) {
        int n = 1;
        final ArrayList<Object> returnArray = new ArrayList(dataArray.size());
        for (HashMap<String, Object> dataObject : (ArrayList<HashMap<String, Object>>)(Object)dataArray) {
            String identifier = NSDictionary.getStringForKey(dataObject, "id");
            if (identifier == null) {
                identifier = String.format("%s:%d", mName, n);
                if (mDataKey != null && NSDictionary.getStringForKey(dataObject, mDataKey) != null) {
                    identifier = NSDictionary.getStringForKey(dataObject, mDataKey);
                }
                dataObject.put("id", identifier);
                n++;
            }
            returnArray.add(dataObject);
        }
        return returnArray;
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

    public String getDataKey() {
        return mDataKey;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public String getDataScript() {
        return mDataScript;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    /**
     * Counts what the banner view has loaded, which can differ from getNumberOfDisplayUnits, the
     * count the catalog holds.
     */
    public int getNumberOfPages() {
        return mBannerView.getNumberOfPages();
    }

    public String getName() {
        return mName;
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public float getPageControlHeight() {
        return mPageControlHeight;
    }

    public Side getPageControlMargin() {
        return mPageControlMargin;
    }


    public BKGeometry.BKGravity getPageControlPosition() {
        return mPageControlPosition;
    }

    public Size getPageDotSize() {
        return mPageDotSize;
    }


    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public boolean isInnerPageControl() {
        return mInnerPageControl;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public boolean hasPageControl() {
        return mHasPageControl;
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        mBackgroundLoading = backgroundLoading;
    }

    public void setDataDownloadable(boolean dataDownloadable) {
        mDataDownloadable = dataDownloadable;
    }

    public void setExtendsData(boolean extendsData) {
        mExtendsData = extendsData;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    /**
     * Re-sends didAppear only to a page currently attached to a parent; index is not used.
     */
    public void didExtendDisplayUnitForPageViewAtIndex(BannerPageView pageView, int index) {
        if (pageView.getParent() != null) {
            pageView.didAppear();
        }
    }

    /**
     * Picks one of four catalog lookups from category presence and collection mode; this choice
     * must match getNumberOfDisplayUnits and updateWithData, or pages index a different entry than
     * the one written.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getDisplayUnitAtIndexInBannerOfNameForCategory(index, mName, mCategory.getIdentifier());
            }
        } else if (mUsesCollection) {
            return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
        } else {
            return mCatalog.getDisplayUnitAtIndexInBannerOfName(index, mName);
        }

    }

    /**
     * Mirrors the branch order of getDisplayUnitAtIndex, so the page count and the page lookup
     * read the same entry.
     */
    public int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getNumberOfDisplayUnitsInBannerOfNameForCategory(mName, mCategory.getIdentifier());
            }
        } else if (mUsesCollection) {
            return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
        } else {
            return mCatalog.getNumberOfDisplayUnitsInBannerOfName(mName);
        }

    }

    /**
     * The refresh completes later, so the view may have been destroyed by then; in that case the
     * pages are not reloaded.
     */
    public void requestPages() {
        updateDisplayUnitsWithHandler(new RunBlock(){
            @Override
            public void run(final Object obj) {
                if (!isDestroyed()) {
                    reloadPages();
                }
            }
        });
    }

    /**
     * Always returns to the first page and restarts rotation after a reload.
     */
    public void reloadPages() {
        mBannerView.reloadData();
        mBannerView.setCurrentPage(0);
        mBannerView.startRotating();
        if (mHasPageControl) {
            updatePageControl();
        }
    }

    /**
     * Shows cached catalog content at once, then, for URL, script or downloadable data, refreshes
     * and reloads again when the refresh finishes. The when-loaded action and script are triggered
     * right after the first reload, without waiting for that refresh.
     */
    @Override
    public void reloadData() {
        reloadPages();
        if (mDataDownloadable || mDataURL != null || mDataScript != null) {
            requestPages();
        }
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Zero or one page hides the dots; a layout follows because the width depends on the page
     * count.
     */
    public void updatePageControl() {
        mPageControl.setNumberOfPages(mBannerView.getNumberOfPages());
        mPageControl.setCurrentPage(0);
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

    public void updateDisplayUnitsWithHandler(RunBlock handlerBlock) {
        // The category identifier is captured up front, so the background work uses the category
        // in effect when the refresh began.
        final String categoryIdentifier = (mCategory != null) ? mCategory.getIdentifier() : null;
        // Only a URL or script loads data here; a banner that is merely downloadable goes to the
        // main store instead.
        if (mDataURL != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    loadDataForPagesWithHandler(new RunBlock() {
                        @Override
                        public void run(Object value) {
                            ArrayList<Object> dataArray = (ArrayList<Object>) value;
                            if (dataArray != null) {
                                // Null data skips the catalog write, but handlerBlock still runs,
                                // so the pages reload with what the catalog already holds.
                                updateWithData(dataArray, categoryIdentifier);
                            }
                            // The catalog is written before switching threads, so the reload on
                            // the main thread sees the new entry.
                            performBlockOnMainThread(new Runnable(){
                                @Override
                                public void run() {
                                    handlerBlock.run(null);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            updateDataOfNameWithHandler(mName, categoryIdentifier, mCatalog, handlerBlock);
        }
    }

    /**
     * With a script, a global function named mDataScript is called with getScriptArgumentsForPages
     * plus a completion function as the last argument. Whatever argument list the script passes to
     * the completion function is forwarded to handler as the data. If that name resolves to
     * nothing, handler is never called. Without a script, the URL's contents are parsed as JSON.
     */
    public void loadDataForPagesWithHandler(final RunBlock handler) {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock(){
                @Override
                public void run(Object value) {
                    final BKScriptContext context = (BKScriptContext)value;

                    // The lookup and call run as an operation queued on the script context, not
                    // directly in this callback.
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object func = context.getObjectForKeyedSubscript(mDataScript);
                            if (func != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForPages(context);
                                JSFunction completionHandler = new JSFunction(context, "function") {
                                    public void function(ArrayList<Object> arguments) {
                                        handler.run(arguments);
                                    }
                                };
                                arguments.add(completionHandler);
                                context.callWithArguments(func, arguments);
                                // The looked-up function value is released once it has been
                                // called.
                                context.releaseValue(func);
                            }
                        }
                    });
                }
            });
        } else {
            Object data = BKJsonParser.parseContentsOfURL(mDataURL);
            // A top-level array is used as is; any other parsed value leaves the data null unless
            // the map branch below applies.
            ArrayList<Object> dataArray = (data instanceof ArrayList) ? (ArrayList<Object>)data : null;

            // A map is used only when a data path is configured, through the array at that key.
            if (data instanceof HashMap && mDataPath != null) {
                dataArray = NSDictionary.getArrayForKey((HashMap<String, Object>)data, mDataPath);
            }
            // The URL branch always calls handler, possibly with null.
            handler.run(dataArray);
        }
    }

    /**
     * Returns no leading arguments, so the script gets only the completion function; subclasses
     * can override this to prepend arguments.
     */
    public ArrayList<Object> getScriptArgumentsForPages(BKScriptContext context) {
        return new ArrayList();
    }

    public void updateDataOfNameWithHandler(String name, String category, StoreCatalog catalog, RunBlock handler) {
        if (mUsesCollection) {
            // Collection refreshes go through the main store with an NSRange(0, 0) and a null
            // argument; both modes pass handler through to the store.
            mMainStore.updateCollectionOfName(mName, category, new NSRange(0L, 0L), null, mCatalog, handler);
        } else {
            mMainStore.updateBannerOfName(mName, category, mCatalog, handler);
        }
    }

    /**
     * Identifiers are assigned before storing, so every stored item carries an "id".
     */
    public void updateWithData(ArrayList<Object> list, String category) {
        list = assignIdentifierToDataArray(list);
        if (mUsesCollection) {
            updateCollectionOfName(mName, list, category, mCatalog);
        } else {
            updateBannerOfName(mName, list, category, mCatalog);
        }
    }

    /**
     * Calls the reset method for the entry, then writes list into it; a non-null category selects
     * the categorized entry under the same name.
     */
    public void updateBannerOfName(String name, ArrayList<Object> list, String category, StoreCatalog catalog) {
        if (category != null) {
            catalog.resetCategorizedBannerOfName(name, category);
            catalog.updateCategorizedBannerOfNameWithData(name, category, list);
        } else {
            catalog.resetBannerOfName(name);
            catalog.updateBannerOfNameWithData(name, list);
        }
    }

    /**
     * Same reset-then-write order as updateBannerOfName, for collection entries.
     */
    public void updateCollectionOfName(String name, ArrayList<Object> list, String category, StoreCatalog catalog) {
        if (category != null) {
            catalog.resetCategorizedCollectionOfName(name, category);
            catalog.updateCategorizedCollectionOfNameWithData(name, category, list);
        } else {
            catalog.resetCollectionOfName(name);
            catalog.updateCollectionOfNameWithData(name, list);
        }
    }

    // BKBannerView.Delegate

    @Override
    public void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int index) {
        // Keeps the dots on the shown page before telling the owner.
        mPageControl.setCurrentPage(index);

        if (getOwner() instanceof net.jalsavo.baseapp.BannerObjectView.Delegate) {
            ((net.jalsavo.baseapp.BannerObjectView.Delegate)getOwner()).bannerViewDidAppearPageAtIndex(this, index);
        }
    }

    // BKBannerView.DataSource

    @Override
    public int getNumberOfPagesInBannerView(BKBannerView bannerView) {
        // The page count comes from the catalog entry, not from the pages already loaded.
        return getNumberOfDisplayUnits();
    }

    @Override
    public UIView bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int index) {
        // The display unit for this index is looked up in the catalog; the owner, through
        // getDataSource, turns it into the page view.
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        return getDataSource().bannerViewGetPageViewForDisplayUnit(this, displayUnit, index);
    }

    @Override
    public void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int index) {
        // didAppear is sent only to a page that already has a catalog.
        BannerPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null && pageView.getCatalog() != null) {
            pageView.didAppear();
        }
    }

    @Override
    public void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int index) {
        BannerPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    public BannerPageView getViewForPageAtIndex(int index) {
        // The cast throws if the banner holds a view that is not a BannerPageView.
        return (BannerPageView) mBannerView.getViewForPageAtIndex(index);
    }

    // StoreBaseView

    @Override
    public boolean needsBackgroundLoading() {
        // Background loading is also reported while the banner is scrolling.
        return (mBackgroundLoading || mBannerView.isScrolling() || super.needsBackgroundLoading());
    }

    @Override
    public void suspendSubviews() {
        // Pages the banner has not loaded are null and are skipped here and in the loops below.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    @Override
    public void discardCachesForSubViews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    @Override
    public void resumeSubviews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    @Override
    public void disappearSubviews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect frame) {
        return super.handleDirection(direction, frame);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String name) {
        // Superclass results come first, then each loaded page's results; the page walk is
        // synchronized on this view, as in the other lookups below.
        ArrayList<PapyrusObjectView> returnArray = super.getObjectViewsForGroup(name);
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
                if (pageView != null) {
                    returnArray.addAll(pageView.getObjectViewsForGroup(name));
                }
            }
        }
        return returnArray;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String name) {
        ArrayList<PapyrusObjectView> returnArray = super.getObjectViewsForOwner(name);
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
                if (pageView != null) {
                    returnArray.addAll(pageView.getObjectViewsForOwner(name));
                }
            }
        }
        return returnArray;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Pages are searched before the superclass, so a match inside a page wins.
        synchronized (this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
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

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized(this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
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

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized(this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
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

    @Override
    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {
        synchronized(this) {
            int pageCount = mBannerView.getNumberOfPages();
            for (int n = 0; n < pageCount; n++) {
                BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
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

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // The first page returning non-null form data wins; the superclass is asked only when no
        // page has it.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                HashMap<String, Object> values = pageView.getFormDataForIdentifier(formIdentifier);
                if (values != null) {
                    return values;
                }
            }
        }
        return super.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Validation fails at the first failing page; the superclass validates only when all
        // loaded pages pass.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                if (!pageView.validateFormDataForIdentifier(formIdentifier)) {
                    return false;
                }
            }
        }
        return super.validateFormDataForIdentifier(formIdentifier);
    }

    @Override
    public void keyboardWillHide() {
        super.keyboardWillHide();
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.keyboardWillHide();
            }
        }
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        super.keyboardWillShowForHeight(keyboardHeight);
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.keyboardWillShowForHeight(keyboardHeight);
            }
        }
    }

    @Override
    public boolean needsInquiringPoints() {
        // Only the pages are asked; the superclass is never consulted.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                if (pageView.needsInquiringPoints()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void updateStatus() {
        // The superclass updates first; each page then updates its status and its subviews.
        super.updateStatus();
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage _package) {
        // Forwarded only to the loaded pages; the superclass is not called.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updatePackagesViewForPackage(_package);
            }
        }
    }

    @Override
    public void updateDateLabels() {
        // Forwarded only to the loaded pages; the superclass is not called, as in the other update
        // and reload methods below.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    @Override
    public void updateTimeViews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updateTimeViews();
            }
        }
    }

    @Override
    public void updateMediaViews() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    @Override
    public void updateExpiryLabels() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    @Override
    public void reloadWorksView() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.reloadWorksView();
            }
        }
    }

    @Override
    public void reloadReadingsView() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.reloadReadingsView();
            }
        }
    }

    @Override
    public void reloadPurchasesView() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.reloadPurchasesView();
            }
        }
    }

    @Override
    public void reloadMyBooksView() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.reloadMyBooksView();
            }
        }
    }

    @Override
    public void reloadPackagesView() {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                pageView.reloadPackagesView();
            }
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        // CELL_COUNT is the banner's loaded page count as a decimal string; the map is created
        // when the superclass gives null.
        environment.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            // Guarantees a non-null map for callers that add entries.
            environment = new HashMap<>();
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }
        // Uses the same CELL_COUNT value as getEnvironment.
        templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }
        return templateVariables;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper papyrusObjectHelper, Rect frame) {
        // Always reports a zero size, whatever the helper and frame.
        return new Size(0, 0);
    }

    @Override
    public void release() {
        super.release();

        // The banner view is released after the superclass release; the page dots, put beside
        // this view on its page, leave the page with it.
        mBannerView.release();
        mPageControl.removeFromSuperview();
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The first page that consumes the key stops the search; the superclass sees it only when
        // no page does.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                if (pageView.handleKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                if (pageView.handleKeyUp(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // Back handling follows the same order: pages first, then the superclass.
        int pageCount = mBannerView.getNumberOfPages();
        for (int n = 0; n < pageCount; n++) {
            BannerPageView pageView = (BannerPageView) mBannerView.getViewForPageAtIndex(n);
            if (pageView != null) {
                if (pageView.handleBackPressed(backKeyPressed)) {
                    return true;
                }
            }
        }
        return super.handleBackPressed(backKeyPressed);
    }

}
