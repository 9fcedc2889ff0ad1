/*
 * A store catalog screen that shows a scrolling SBML page under an optional navigation bar. The
 * setCatalog and setCategory variants record the subcatalog and category, build a catalog display
 * unit and pass it to setDisplayUnit. That method picks an SBML file from those fields and the
 * search flag, lays the page out below the navibar, rebuilds the navibar and loads the page with
 * environment and template variables. Lifecycle, key, back and direction events go to the SBML
 * view first and fall back to the superclass. Lookups for form data and object views ask the
 * superclass, then the SBML view, then the catalog's own navibar, then the sub-view navibar. Most
 * methods use mSbmlView without a null check, so initSubviews or setSbmlView must have set it
 * first.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreCatalogBaseView extends StoreNavigationView {
    /**
     * When true, setDisplayUnit only updates the superclass state and does not pick or load a
     * page, so a caller can change several settings before one reload.
     */
    private boolean mAvoidsUpdating;
    /**
     * Pushed into both navibars and used by getNavibarType to choose the "catalog" navibar type.
     */
    private boolean mPopupMode;
    private boolean mSearchMode;
    /**
     * Kept here so applyScrollsToTop can apply it again after each SBML load, not only when the
     * setter runs.
     */
    private boolean mScrollsToTop;
    /**
     * Subcatalog and category are read when choosing SBML and script file names, when filling
     * environment and template variables, and when configuring the catalog's own navibar.
     */
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * May be null; every use outside setNavibarVisible, reloadNavibar and updateNavibar checks for
     * null first, and it is assigned only through setNavibarView.
     */
    private SubViewNavibarView mNavibarView;
    /**
     * Created lazily by loadOwnNavibar as a child of mNavibarView and removed by unloadOwnNavibar,
     * so it is null whenever the current display unit has no navibar of its own.
     */
    private StoreCatalogNavibarView mCatalogNavibar;

    public StoreCatalogBaseView(Context context) {
        super(context);
    }

    public StoreCatalogBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreCatalogBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public static StoreCatalogBaseView getCatalogViewForDescendant(View aView) {
        // Starts at the parent, so the view passed in is never returned even when it is itself a
        // catalog view; the nearest matching ancestor wins, and null means none was found.
        for (ViewParent parent = aView.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof StoreCatalogBaseView)
                return (StoreCatalogBaseView) parent;
        }
        return null;
    }

//=============================================================================
// Nib
//-----------------------------------------------------------------------------

    public static StoreCatalogBaseView loadFromXml() {
        // The cast assumes the tablet or phone layout has a StoreCatalogBaseView at its root.
        return (StoreCatalogBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "store_catalogview_tablet" : "store_catalogview_phone");
    }

//=============================================================================
// View
//-----------------------------------------------------------------------------

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The page view is created only when none was supplied already, for example through
        // setSbmlView or the layout. Index 0 places it beneath the other subviews so the navibar
        // draws on top.
        if (mSbmlView == null) {
            mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
            mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            addView(mSbmlView, 0);
        }
        // The delegate is set even when the view came from elsewhere, so load callbacks such as
        // sbmlViewDidFinishLoading still reach this view.
        mSbmlView.setDelegate(this);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    public Class getClassForOwnNavibar() {
        return StoreCatalogNavibarView.class;
    }

    public void loadOwnNavibar() {
        // Needs mNavibarView to be non-null. The new navibar takes the host navibar's bounds and
        // gets the current delegate, layout and popup mode, because the setters for those reach
        // only navibars that already exist.
        mCatalogNavibar = (StoreCatalogNavibarView) UIView.createViewForClass(getClassForOwnNavibar(), getContext(), mNavibarView.getBounds());
        mCatalogNavibar.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mCatalogNavibar.setBackgroundColor(Color.TRANSPARENT);
        mCatalogNavibar.setDelegate(getDelegate());
        mCatalogNavibar.setLayout(getLayout());
        // Touches on the catalog navibar are routed to the host navibar view.
        mCatalogNavibar.setTouchResponder(mNavibarView);
        mCatalogNavibar.setPopupMode(mPopupMode);
        mNavibarView.addView(mCatalogNavibar);
    }

    public void unloadOwnNavibar() {
        // Needs mCatalogNavibar to be non-null; reloadNavibar checks this before calling.
        mCatalogNavibar.removeFromSuperview();
        mCatalogNavibar = null;
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Page objects are activated before the didActivateObjects hook, responder handling and
        // the guide popup, so those later steps see live objects.
        mSbmlView.activateObjects();
        didActivateObjects();
        becomeFirstResponderWhenLoaded();
        presentGuidePopup();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        if (mNavibarView != null)
            mNavibarView.didDisappear();
        // Objects are deactivated before the didDeactivateObjects hook, mirroring the order used
        // in didAppear.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
        if (mNavibarView != null)
            mNavibarView.didResume();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
        if (mNavibarView != null)
            mNavibarView.didSuspend();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
        if (mNavibarView != null)
            mNavibarView.discardCaches();
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before release so the released page view no longer refers back
        // to this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
        if (mCatalogNavibar != null)
            mCatalogNavibar.release();
    }

    @Override
    public String getScreenName() {
        // When a display unit is set, the screen name is the SBML file name chosen for it, warning
        // pages included.
        if (getDisplayUnit() != null)
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        return super.getScreenName();
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        mSbmlView.keyboardWillShowForHeight(keyboardHeight);
    }

    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

//=============================================================================
// Navigation
//-----------------------------------------------------------------------------

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        HashMap<String, Object> formData;

        // The first non-null result wins; later sources are asked only while nothing has been
        // found.
        formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(formIdentifier);
        if (formData == null) {
            if (mCatalogNavibar != null)
                formData = mCatalogNavibar.getFormDataForIdentifier(formIdentifier);
        }
        if (formData == null) {
            if (mNavibarView != null)
                formData = mNavibarView.getFormDataForIdentifier(formIdentifier);
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Every source must accept the form. Checking stops at the first failure, so later sources
        // are not asked.
        if (!super.validateFormDataForIdentifier(formIdentifier))
            return false;
        if (!mSbmlView.validateFormDataForIdentifier(formIdentifier))
            return false;
        if (mCatalogNavibar != null && !mCatalogNavibar.validateFormDataForIdentifier(formIdentifier))
            return false;
        if (mNavibarView != null && !mNavibarView.validateFormDataForIdentifier(formIdentifier))
            return false;
        return true;
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only after the SBML view has a loaded page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Results from every source are appended, so an object view found in several sources
        // appears once for each. The list from the superclass is extended in place and returned.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        if (mCatalogNavibar != null)
            objectViews.addAll(mCatalogNavibar.getObjectViewsForGroup(groupName));
        if (mNavibarView != null)
            objectViews.addAll(mNavibarView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        if (mCatalogNavibar != null)
            objectViews.addAll(mCatalogNavibar.getObjectViewsForOwner(ownerName));
        if (mNavibarView != null)
            objectViews.addAll(mNavibarView.getObjectViewsForOwner(ownerName));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectIdentifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(objectIdentifier);
        if (objectView == null) {
            if (mCatalogNavibar != null)
                objectView = mCatalogNavibar.getObjectViewForIdentifier(objectIdentifier);
        }
        if (objectView == null) {
            if (mNavibarView != null)
                objectView = mNavibarView.getObjectViewForIdentifier(objectIdentifier);
        }
        return objectView;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForScreenshot();
        }
        if (objectView == null) {
            if (mCatalogNavibar != null)
                objectView = mCatalogNavibar.getObjectViewForScreenshot();
        }
        if (objectView == null) {
            if (mNavibarView != null)
                objectView = mNavibarView.getObjectViewForScreenshot();
        }
        return objectView;
    }

//=============================================================================
// Responder
//-----------------------------------------------------------------------------

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (backKeyPressed) {
            // A real back key with a back action or back script runs both performers and consumes
            // the event, so neither the page nor the superclass sees it.
            if (hasActionWhenBack() || hasScriptWhenBack()) {
                performActionWhenBack();
                performScriptWhenBack();
                return true;
            }
        }
        if (mSbmlView.handleBackPressed(backKeyPressed))
            return true;
        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key actions and scripts run for every key, whether or not the page or the superclass
        // then consumes the event.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction))
            return true;
        return super.handleDirection(direction);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touch action and script; the superclass still gets every
        // touch end.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

//=============================================================================
// SbmlScrollViewDelegate
//-----------------------------------------------------------------------------

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // The stored scroll-to-top flag is applied to the SBML view again after each page finishes
        // loading.
        applyScrollsToTop();
    }

//=============================================================================
// Accessor
//-----------------------------------------------------------------------------

    public DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
        // A given category always wins; otherwise the subcatalog's unit is used, and a null
        // subcatalog means "__MAIN__". For example, category null and subcatalog null look up
        // catalog.getDisplayUnitForSubcatalog("__MAIN__").
        DisplayUnit auxiliary = null;

        if (auxiliary == null) {
            if (category != null)
                auxiliary = category;
        }
        if (auxiliary == null) {
            if (subcatalog == null)
                subcatalog = "__MAIN__";
            auxiliary = catalog.getDisplayUnitForSubcatalog(subcatalog);
        }
        return auxiliary;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment;
        environment = super.getEnvironment();
        // A null map from the superclass is replaced with an empty one, so the SUBCATALOG and
        // CATEGORY keys can always be added.
        if (environment == null)
            environment = new HashMap<String, String>();
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mSubcatalog);
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        return environment;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables;
        variables = super.getTemplateVariables();
        // The same two keys as in getEnvironment, with CATEGORY holding the category's identifier
        // rather than the unit.
        if (mSubcatalog != null)
            variables.put("SUBCATALOG", mSubcatalog);
        if (mCategory != null)
            variables.put("CATEGORY", mCategory.getIdentifier());
        return variables;
    }

    /**
     * Resolution runs from most to least specific. Login, adult and network warning pages come
     * first, and each is used only when its condition holds and the resource exists. After that
     * come category-based names, then catalog-based names. Each candidate is used only if the
     * resource loader finds a path for it, except the two final defaults.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader;

        resourceLoader = getResourceLoader();
        if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn()) {
            String fileName = resourceLoader.getResourcePathWithName("login_warning.sbml");
            if (fileName != null)
                return "login_warning.sbml";
        }
        if (getCatalog().isAdultOnly() && !getMainStore().isAdultVerified()) {
            String fileName = resourceLoader.getResourcePathWithName("adult_warning.sbml");
            if (fileName != null)
                return "adult_warning.sbml";
        }
        if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable()) {
            String fileName = resourceLoader.getResourcePathWithName("network_warning.sbml");
            if (fileName != null)
                return "network_warning.sbml";
        }

        // For example, category "toys" with its own SBML, subcatalog "kids" and search mode on
        // tries toys_search.sbml, toys_page.sbml, category_kids_search.sbml, category_kids.sbml
        // and category_search.sbml, then returns category_page.sbml.
        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                if (mSearchMode) {
                    String fileName = String.format("%s_search.sbml", mCategory.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(fileName) != null)
                        return fileName;
                }
                String fileName = String.format("%s_page.sbml", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            if (mSubcatalog != null) {
                if (mSearchMode) {
                    String fileName = String.format("category_%s_search.sbml", mSubcatalog);
                    if (resourceLoader.getResourcePathWithName(fileName) != null)
                        return fileName;
                }
                String fileName = String.format("category_%s.sbml", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            if (mSearchMode) {
                String fileName = "category_search.sbml";
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            // A category always ends here when nothing more specific exists, so the catalog names
            // below are reached only when mCategory is null.
            return "category_page.sbml";
        }
        // Without a category, subcatalog "kids" in search mode tries catalog_kids_search.sbml,
        // catalog_kids.sbml and catalog_search.sbml, then returns catalog_main.sbml.
        if (mSubcatalog != null) {
            if (mSearchMode) {
                String fileName = String.format("catalog_%s_search.sbml", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            String fileName = String.format("catalog_%s.sbml", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(fileName) != null)
                return fileName;
        }
        if (mSearchMode) {
            String fileName = "catalog_search.sbml";
            if (resourceLoader.getResourcePathWithName(fileName) != null)
                return fileName;
        }
        return "catalog_main.sbml";
    }

    /**
     * Uses the same order of checks and names as getSbmlNameForDisplayUnit with ".js" in place of
     * ".sbml", so a page and its script are picked by the same rules. The final defaults are
     * returned even when no such resource exists.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader;

        resourceLoader = getResourceLoader();
        if (getCatalog().isLoginRequired() && !getMainCloud().isLoggedIn()) {
            String fileName = resourceLoader.getResourcePathWithName("login_warning.js");
            if (fileName != null)
                return "login_warning.js";
        }
        if (getCatalog().isAdultOnly() && !getMainStore().isAdultVerified()) {
            String fileName = resourceLoader.getResourcePathWithName("adult_warning.js");
            if (fileName != null)
                return "adult_warning.js";
        }
        if (getCatalog().needsNetwork() && !BKNetwork.isNetworkReachable()) {
            String fileName = resourceLoader.getResourcePathWithName("network_warning.js");
            if (fileName != null)
                return "network_warning.js";
        }

        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                if (mSearchMode) {
                    String fileName = String.format("%s_search.js", mCategory.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(fileName) != null)
                        return fileName;
                }
                String fileName = String.format("%s_page.js", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            if (mSubcatalog != null) {
                if (mSearchMode) {
                    String fileName = String.format("category_%s_search.js", mSubcatalog);
                    if (resourceLoader.getResourcePathWithName(fileName) != null)
                        return fileName;
                }
                String fileName = String.format("category_%s.js", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            if (mSearchMode) {
                String fileName = "category_search.js";
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            // This default may not exist as a resource; loadScriptContextWithHandler checks the
            // path and falls back to the superclass when it is missing.
            return "category_page.js";
        }
        if (mSubcatalog != null) {
            if (mSearchMode) {
                String fileName = String.format("catalog_%s_search.js", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(fileName) != null)
                    return fileName;
            }
            String fileName = String.format("catalog_%s.js", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(fileName) != null)
                return fileName;
        }
        if (mSearchMode) {
            String fileName = "catalog_search.js";
            if (resourceLoader.getResourcePathWithName(fileName) != null)
                return fileName;
        }
        return "catalog_main.js";
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollsToTop = scrollsToTop;
        // The new value is applied at once, and sbmlViewDidFinishLoading applies it again after
        // every load.
        applyScrollsToTop();
    }

    public void applyScrollsToTop() {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    public void setAvoidsUpdating(boolean avoidsUpdating) {
        mAvoidsUpdating = avoidsUpdating;
    }

    public boolean avoidsUpdating() {
        return mAvoidsUpdating;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Objects on the page are updated before the navibar.
        mSbmlView.updateObjects();
        if (mNavibarView != null)
            updateNavibar();
    }

    /**
     * The frame comes from the page's top-section properties "floating-point" for the origin and
     * "floating-size" for the extent. For example, a point of (10, 20) and a size of 300x400 give
     * Rect(10, 20, 300, 400). With no top section the result is an all-zero rect.
     */
    public Rect getFloatingFrame() {
        PapyrusTopSection topSection;
        Size size;
        Point point;

        topSection = getTopSection();
        if (topSection != null) {
            size = topSection.resolveSizeForProperty("floating-size");
            point = topSection.resolvePointForProperty("floating-point");
            return new Rect(
                    point.x,
                    point.y,
                    size.width,
                    size.height
            );
        }
        return new Rect(0, 0, 0, 0);
    }

    public Side getMinimizeMarginForLandscape(boolean isLandscape) {
        float bottomMargin;
        PapyrusTopSection topSection;
        Side side;

        bottomMargin = isLandscape ? 0 : BaseKit.getScreenEdgeBottom();
        topSection = getTopSection();
        if (topSection != null) {
            // An orientation-specific "minimize-margin@landscape" or "@portrait" value wins over
            // the plain "minimize-margin", which wins over the built-in fallback.
            if (isLandscape) {
                if (topSection.valueForProperty("minimize-margin@landscape", null) != null)
                    return topSection.resolveSideForProperty("minimize-margin@landscape");
            } else {
                if (topSection.valueForProperty("minimize-margin@portrait", null) != null)
                    return topSection.resolveSideForProperty("minimize-margin@portrait");
            }
            if (topSection.valueForProperty("minimize-margin", null) != null)
                return topSection.resolveSideForProperty("minimize-margin");
        }
        // The fallback has only a bottom inset: zero for landscape, the screen's bottom edge
        // otherwise.
        side = new Side(0, 0, bottomMargin, 0);
        return side;
    }

    public boolean isSearchMode() {
        return mSearchMode;
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    // Touch
//-----------------------------------------------------------------------------

    public void setScrollEnabled(boolean scrollEnabled) {
        // Scrolling is stored in the SBML view itself, so these accessors keep no state of their
        // own.
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    @Override
    public UIScrollView getInnerScrollView() {
        return mSbmlView.getScrollView();
    }

    // Script
//-----------------------------------------------------------------------------

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name comes from the same rules as the page name, so a category page loads its
        // matching script when one is present.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptFile = getResourceLoader().getResourcePathWithName(scriptName);
        // Only a script that resolves to a real path is loaded; otherwise the superclass supplies
        // the script context.
        if (scriptFile != null) {
            loadScriptContentsOfFileWithHandler(scriptFile, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loaded object is cast to a script context and passed straight to the
                    // caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext) object;
                    handler.run(scriptContext);
                }
            });
            return;
        }
        super.loadScriptContextWithHandler(handler);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The superclass stores the display unit and catalog first, because getCatalog and the
        // file-name methods below read them. Callers must set mSubcatalog and mCategory before
        // this call, as the setCatalog and setCategory variants do.
        super.setDisplayUnit(displayUnit, catalog);
        if (!mAvoidsUpdating) {
            String sbmlFile;
            boolean navibarHidesForCategory;

            sbmlFile = getSbmlNameForDisplayUnit(displayUnit);
            // A null display unit never hides the navibar.
            navibarHidesForCategory = displayUnit != null ? displayUnit.hidesNavibar() : false;

            // The navibar is shown only when it exists and the unit does not hide it, which also
            // keeps setNavibarVisible from reading a missing navibar's frame.
            setNavibarVisible((mNavibarView != null && !navibarHidesForCategory));
            if (mNavibarView != null)
                reloadNavibar();
            // Keep-position is set before the load starts so that it applies to this load.
            mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
            mSbmlView.loadContentsOfFileNamed(sbmlFile, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public void setLayout(String layout) {
        // Layout is passed to the navibars that exist now; a catalog navibar created later picks
        // it up in loadOwnNavibar.
        super.setLayout(layout);
        if (mNavibarView != null)
            mNavibarView.setLayout(layout);
        if (mCatalogNavibar != null)
            mCatalogNavibar.setLayout(layout);
    }

    @Override
    public void setDelegate(Delegate delegate) {
        // The delegate is passed on the same way as the layout; loadOwnNavibar copies it into
        // navibars created later.
        super.setDelegate(delegate);
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
        if (mCatalogNavibar != null)
            mCatalogNavibar.setDelegate(delegate);
    }

    public boolean isPopupMode() {
        return mPopupMode;
    }

    public void setPopupMode(boolean popupMode) {
        // Popup mode also changes getNavibarType, which takes effect the next time reloadNavibar
        // runs.
        mPopupMode = popupMode;
        if (mNavibarView != null)
            mNavibarView.setPopupMode(popupMode);
        if (mCatalogNavibar != null)
            mCatalogNavibar.setPopupMode(popupMode);
    }

//=============================================================================
// CatalogView
//-----------------------------------------------------------------------------

    public void reloadNavibar() {
        // Needs mNavibarView to be non-null. The auxiliary unit decides the title and whether a
        // catalog navibar is needed, using the same category-first rule as the display unit's
        // data.
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);

        // The host navibar is taken down, pointed at the containing sub-view with the current
        // navibar type, and brought back up, so it reflects the new sub-view.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), getNavibarType());
        mNavibarView.didAppear();
        if (auxiliary != null && auxiliary.getNavibarTitle() != null)
            mNavibarView.setTitle(auxiliary.getNavibarTitle());

        // The catalog navibar is created on first need and reused after that. Its configuration
        // call matches the current state: category with or without a subcatalog, or catalog with
        // or without a subcatalog.
        if (auxiliary != null && auxiliary.hasOwnNavibar()) {
            if (mCatalogNavibar == null) {
                loadOwnNavibar();
            }
            mCatalogNavibar.didDisappear();
            if (mCategory != null) {
                if (mSubcatalog != null)
                    mCatalogNavibar.setCategory(mCategory, getCatalog(), mSubcatalog);
                else
                    mCatalogNavibar.setCategory(mCategory, getCatalog());
            } else {
                if (mSubcatalog != null)
                    mCatalogNavibar.setCatalog(getCatalog(), mSubcatalog);
                else
                    mCatalogNavibar.setCatalog(getCatalog());
            }
            mCatalogNavibar.didAppear();
            if (auxiliary.getNavibarTitle() != null)
                mCatalogNavibar.setTitle(auxiliary.getNavibarTitle());
            // The host navibar's back buttons are added into the catalog navibar as well.
            for (PapyrusButton button : mNavibarView.getBackButtons())
                mCatalogNavibar.addView(button);
        } else {
            // When the unit has no navibar of its own, any existing catalog navibar is removed so
            // it is not left over from an earlier unit.
            if (mCatalogNavibar != null) {
                unloadOwnNavibar();
            }
        }
    }

    public void updateNavibar() {
        // Needs mNavibarView to be non-null; updateStatus checks this before calling.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
        if (mCatalogNavibar != null) {
            mCatalogNavibar.updateStatus();
            mCatalogNavibar.updateSubviews();
        }
    }

    public void setNavibarVisible(boolean navibarVisible) {
        float sbmlViewYforNavibar;
        float sbmlViewWidthForNavibar;
        float sbmlViewHeightForNavibar;

        // Passing true needs mNavibarView to be non-null, because its frame is read before the
        // null check below. For example, a height of 800 and a navibar bottom of 56 give a page
        // frame of (0, 56, width, 744); hidden gives (0, 0, width, 800).
        sbmlViewYforNavibar = navibarVisible ? mNavibarView.getFrame().getMaxY() : 0;
        sbmlViewWidthForNavibar = getBounds().width;
        sbmlViewHeightForNavibar = getBounds().height - (navibarVisible ? mNavibarView.getFrame().getMaxY() : 0);
        mSbmlView.setFrame(new Rect(0, sbmlViewYforNavibar, sbmlViewWidthForNavibar, sbmlViewHeightForNavibar));
        if (mNavibarView != null)
            mNavibarView.setHidden(!navibarVisible);
    }

    public String getNavibarType() {
        // Popup mode gives the "catalog" type; otherwise the type is null.
        return mPopupMode ? "catalog" : null;
    }

    // Reload
//-----------------------------------------------------------------------------

    public void setCatalog(StoreCatalog catalog) {
        // The display unit always has the identifier "__CATALOG__" and type "catalog". Its data
        // comes from the "__MAIN__" unit, or an empty map when the catalog has none.
        DisplayUnit categoryOfCatalog = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
        HashMap<String, Object> dataDict = categoryOfCatalog != null ? categoryOfCatalog.getDataDict() : new HashMap<String, Object>();
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        // Both fields are cleared before setDisplayUnit, because page selection and navibar setup
        // read them during that call.
        mSubcatalog = null;
        mCategory = null;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        // Data comes from the named subcatalog's unit; a null subcatalog behaves like the
        // one-argument setCatalog.
        DisplayUnit categoryOfCatalog = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
        HashMap<String, Object> dataDict = categoryOfCatalog != null ? categoryOfCatalog.getDataDict() : new HashMap<String, Object>();
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        mSubcatalog = subcatalog;
        mCategory = null;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setCategory(DisplayUnit category, StoreCatalog catalog) {
        // The category's own data becomes the display unit's data, because a non-null category
        // always wins in getAuxiliaryForCategoryOfCatalog.
        DisplayUnit categoryOfCatalog = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
        HashMap<String, Object> dataDict = categoryOfCatalog != null ? categoryOfCatalog.getDataDict() : new HashMap<String, Object>();
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        mSubcatalog = null;
        mCategory = category;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
        // Same as the two-argument setCategory, but also records the subcatalog, so file names can
        // fall back to category_<subcatalog> names.
        DisplayUnit categoryOfCatalog = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
        HashMap<String, Object> dataDict = categoryOfCatalog != null ? categoryOfCatalog.getDataDict() : new HashMap<String, Object>();
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        mSubcatalog = subcatalog;
        mCategory = category;
        setDisplayUnit(displayUnit, catalog);
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        // The reload runs only once a catalog is set; before that the flag is only stored and is
        // used by the next setDisplayUnit.
        if (getCatalog() != null)
            reloadData();
    }

//=============================================================================
// Properties
//-----------------------------------------------------------------------------

    @Override
    public PapyrusTopSection getTopSection() {
        // The top section, objects and reusable objects all come from the page currently loaded in
        // the SBML view.
        return mSbmlView.getTopSection();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    public void setNavibarView(SubViewNavibarView navibarView) {
        // Delegate, layout and popup mode are not pushed to the new navibar here, because their
        // setters reach only navibars that exist at the time they are called.
        mNavibarView = navibarView;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        // A page view set here before initSubviews stops initSubviews from creating one, and
        // initSubviews then sets its delegate.
        mSbmlView = sbmlView;
    }
}
