/*
 * A store page that shows one display unit by loading an SBML layout into a scroll view, below an
 * optional shared navigation bar that can hold a page-specific bar of its own. setDisplayUnit
 * drives the main path: it resolves an SBML file name by probing the resource loader through a
 * cascade of candidate names, sizes the scroll view around the navibar, reloads the bars, and
 * loads the file with the merged environment. Back, key, direction and touch events first fire the
 * page's own actions and scripts or go to the SBML view, and fall back to the superclass.
 * Object-view and form-data lookups search the superclass, the SBML view, the page navibar and the
 * shared navibar, in that order. Most methods dereference mSbmlView without a check, so
 * setSbmlView has to run before them.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Holds up to two bars: mNavibarView is supplied from outside through setNavibarView, while
 * mPageNavibar is created here on demand and nested inside it.
 */
public class StorePageBaseView extends StoreNavigationView {
    /**
     * Injected through setSbmlView, never created here; nearly every method below calls into it
     * unguarded.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Null unless the current display unit has its own navibar; loadOwnNavibar creates it as a
     * child of mNavibarView and unloadOwnNavibar clears it.
     */
    private StorePageNavibarView mPageNavibar;
    /**
     * May be null; many callers check it, but loadOwnNavibar, reloadNavibar, updateNavibar and
     * setNavibarVisible read it without a check.
     */
    private SubViewNavibarView mNavibarView;
    /**
     * Only stored and returned here; no method in this class reads it otherwise.
     */
    private StoreBaseView mHostView;

    /**
     * Refreshed on every setDisplayUnit call; when non-null, getEnvironment layers this page's
     * entries over the catalog view's.
     */
    private StoreCatalogBaseView mContainingCatalogView;

    /**
     * Kept so applyScrollsToTop can push the same value to the SBML view again later.
     */
    private boolean mScrollsToTop;

    public StorePageBaseView(Context context) {
        super(context);
    }

    public StorePageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StorePageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public static StorePageBaseView loadFromXml() {
        // Tablet and phone use different layout resources; the root of either layout must be a
        // StorePageBaseView, or the cast below throws ClassCastException.
        String xmlName = BaseKit.isTablet() ? "store_pageview_tablet" : "store_pageview_phone";
        return (StorePageBaseView)BaseKit.loadFromXml(xmlName);
    }

    /**
     * Reapplies the cached flag; setScrollsToTop calls this right after storing a new value.
     */
    public void applyScrollsToTop() {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // UIViewController interface
    ////////////////////////////////////////////////////////////////////////////////

    public void didAppear()
    {
        super.didAppear();

        // SBML objects are activated before the didActivateObjects hook runs, so the hook sees
        // live objects; the guide popup comes last, after responder setup.
        mSbmlView.activateObjects();
        didActivateObjects();

        becomeFirstResponderWhenLoaded();

        presentGuidePopup();
    }

    public void didDisappear()
    {
        super.didDisappear();

        // Detach SBML resources
        mSbmlView.deactivateObjects();
        // Deactivation comes before the background reset and the release of slave views, bindings
        // and pending subview reloads; the unload action and script run after all cleanup.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);

        // Release temporary resources
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();

        // Perform final action & script
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didResume()
    {
        super.didResume();

        // The SBML objects and, when present, the shared navibar are resumed after the superclass
        // has resumed.
        mSbmlView.resumeObjects();

        if (mNavibarView != null)
            mNavibarView.didResume();
    }

    public void didSuspend()
    {
        super.didSuspend();

        // Mirrors didResume: the superclass suspends first, then the SBML objects and the shared
        // navibar.
        mSbmlView.suspendObjects();

        if (mNavibarView != null)
            mNavibarView.didSuspend();
    }

    public void discardCaches()
    {
        super.discardCaches();

        // Cache discarding cascades from the superclass to the SBML view and then the shared
        // navibar.
        mSbmlView.discardCaches();

        if (mNavibarView != null)
            mNavibarView.discardCaches();
    }

    public HashMap<String,String> getEnvironment()
    {
        if (mContainingCatalogView != null) {
            // Starts from the catalog view's map and overlays this view's entries with putAll, so
            // on a duplicate key the page wins; e.g. catalog {a=1, b=2} and page {b=3} give {a=1,
            // b=3}.
            HashMap<String,String> environment = mContainingCatalogView.getEnvironment();
            environment.putAll(super.getEnvironment());
            return environment;
        } else {
            return super.getEnvironment();
        }
    }

    public HashMap<String,Object> getFormDataForIdentifier(String identifier)
    {
        // Returns the first non-null result in the order superclass, SBML view, page navibar,
        // shared navibar; null only when no source knows the identifier.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);

        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(identifier);

        if (formData == null && mPageNavibar != null)
            formData = mPageNavibar.getFormDataForIdentifier(identifier);

        if (formData == null && mNavibarView != null)
            formData = mNavibarView.getFormDataForIdentifier(identifier);

        return formData;
    }

    public StoreBaseView getHostView()
    {
        return mHostView;
    }

    public UIScrollView getInnerScrollView()
    {
        return mSbmlView.getScrollView();
    }

    public SubViewNavibarView getNavibarView()
    {
        return mNavibarView;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        // Same first-hit search order as getFormDataForIdentifier, so a superclass view shadows an
        // SBML view with the same identifier.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);

        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);

        if (objectView == null && mPageNavibar != null)
            objectView = mPageNavibar.getObjectViewForIdentifier(identifier);

        if (objectView == null && mNavibarView != null)
            objectView = mNavibarView.getObjectViewForIdentifier(identifier);

        return objectView;
    }

    public PapyrusObjectView getObjectViewForScreenshot()
    {
        // Screenshot target is chosen by the same priority chain; the first non-null source wins.
        PapyrusObjectView objectView = super.getObjectViewForScreenshot();

        if (objectView == null)
            objectView = mSbmlView.getObjectViewForScreenshot();

        if (objectView == null && mPageNavibar != null)
            objectView = mPageNavibar.getObjectViewForScreenshot();

        if (objectView == null && mNavibarView != null)
            objectView = mNavibarView.getObjectViewForScreenshot();

        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String identifier)
    {
        // The superclass's list is extended in place and returned; results from every source are
        // concatenated and duplicates are kept.
        ArrayList<PapyrusObjectView> collector = super.getObjectViewsForGroup(identifier);
        collector.addAll(mSbmlView.getObjectViewsForGroup(identifier));

        if (mPageNavibar != null)
            collector.addAll(mPageNavibar.getObjectViewsForGroup(identifier));

        if (mNavibarView != null)
            collector.addAll(mNavibarView.getObjectViewsForGroup(identifier));

        return collector;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String identifier)
    {
        // Concatenates owner matches from every source, in the same order as
        // getObjectViewsForGroup.
        ArrayList<PapyrusObjectView> collector = super.getObjectViewsForOwner(identifier);
        collector.addAll(mSbmlView.getObjectViewsForOwner(identifier));

        if (mPageNavibar != null)
            collector.addAll(mPageNavibar.getObjectViewsForOwner(identifier));

        if (mNavibarView != null)
            collector.addAll(mNavibarView.getObjectViewsForOwner(identifier));

        return collector;
    }

    public ArrayList<PapyrusObject> getObjects()
    {
        return mSbmlView.getObjects();
    }

    public ArrayList<PapyrusObject> getReusableObjects()
    {
        return mSbmlView.getReusableObjects();
    }

    /**
     * A unit with its own SBML tries "<identifier>_page.sbml" first; otherwise banner, showcase
     * and collection go through the type cascade, and any other type gets
     * "catalog_default_page.sbml" without a resource probe.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit unit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 1. Check if unit has own sbml-file.
        if (unit.hasOwnSbml()) {
            String fileName = String.format("%s_page.sbml", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (unit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(unit, "banner");
        }
        else if (unit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(unit, "showcase");
        }
        else if (unit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(unit, "collection");
        }
        else {
            return "catalog_default_page.sbml";
        }
    }

    /**
     * Tries ever more generic names until the loader finds one; e.g. type "banner", owner "home",
     * template "wide" and no category probes banner_home_wide_page.sbml, then
     * banner_home_page.sbml, then banner_default_wide_page.sbml, and finally returns
     * banner_default_page.sbml.
     */
    public String getSbmlNameForDisplayUnitWithType(DisplayUnit unit, String unitType)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String subcatalog = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryId = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        // When present, the "alternate-name" environment entry replaces the unit's owner in every
        // category and type file name below.
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        // Defaults to "", so each template-specific candidate is skipped when no template is set.
        String template = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        // With a category in the environment, category names are tried first: the category's own
        // files when it has its own SBML (template placed after "page" there), then
        // category_<name>[_<template>]_page.sbml.
        if (categoryId != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryId, subcatalog);
            if (category.hasOwnSbml()) {
                if (template.length() > 0) {
                    String fileName = String.format("%s_page_%s.sbml", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(fileName) != null) {
                        return fileName;
                    }
                }

                String fileName = String.format("%s_page.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }

            if (template.length() > 0) {
                String fileName = String.format("category_%s_%s_page.sbml", alternateName, template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }

            String fileName = String.format("category_%s_page.sbml", alternateName);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (template.length() > 0) {
            String fileName = String.format("%s_%s_%s_page.sbml", unitType, alternateName, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        String fileName = String.format("%s_%s_page.sbml", unitType, alternateName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        if (template.length() > 0) {
            fileName = String.format("%s_default_%s_page.sbml", unitType, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        // The last fallback is returned without checking the loader, so this method always yields
        // a name.
        return String.format("%s_default_page.sbml", unitType);
    }

    public PapyrusSbmlScrollView getSbmlView()
    {
        return mSbmlView;
    }

    @Override
    public String getScreenName()
    {
        // With a display unit, the screen name is the resolved SBML file name; without one it
        // defers to the superclass.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        } else {
            return super.getScreenName();
        }
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with .js names, so a page's script is looked up along the
     * same cascade as its layout.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit unit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 1. Check if unit has own sbml-file.
        if (unit.hasOwnSbml()) {
            String fileName = String.format("%s_page.js", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (unit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(unit, "banner");
        }
        else if (unit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(unit, "showcase");
        }
        else if (unit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(unit, "collection");
        }
        else {
            return "catalog_default_page.js";
        }
    }

    /**
     * Same candidate order as getSbmlNameForDisplayUnitWithType with .js suffixes; the final
     * default is not probed, and loadScriptContextWithHandler checks whether a path exists.
     */
    public String getScriptNameForDisplayUnitWithType(DisplayUnit unit, String unitType)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String subcatalog = NSDictionary.getStringForKey(unit.getEnvironment(), "subcatalog");
        String categoryId = NSDictionary.getStringForKey(unit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(unit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = unit.getOwner();
        }

        String template = NSDictionary.getStringForKey(unit.getDataDict(), "template", "");

        if (categoryId != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryId, subcatalog);
            if (category.hasOwnSbml()) {
                if (template.length() > 0) {
                    String fileName = String.format("%s_page_%s.js", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(fileName) != null) {
                        return fileName;
                    }
                }

                String fileName = String.format("%s_page.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }

            if (template.length() > 0) {
                String fileName = String.format("category_%s_%s_page.js", alternateName, template);
                if (resourceLoader.getResourcePathWithName(fileName) != null) {
                    return fileName;
                }
            }

            String fileName = String.format("category_%s_page.js", alternateName);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        if (template.length() > 0) {
            String fileName = String.format("%s_%s_%s_page.js", unitType, alternateName, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        String fileName = String.format("%s_%s_page.js", unitType, alternateName);
        if (resourceLoader.getResourcePathWithName(fileName) != null) {
            return fileName;
        }

        if (template.length() > 0) {
            fileName = String.format("%s_default_%s_page.js", unitType, template);
            if (resourceLoader.getResourcePathWithName(fileName) != null) {
                return fileName;
            }
        }

        return String.format("%s_default_page.js", unitType);
    }

    public PapyrusTopSection getTopSection()
    {
        return mSbmlView.getTopSection();
    }

    public boolean handleBackPressed(boolean backKeyPressed)
    {
        // The user's back key, on a page with a back action or script, is consumed here before the
        // SBML view sees it. Otherwise the back goes on to the SBML view, then the base view.
        if (backKeyPressed == true && (hasActionWhenBack() || hasScriptWhenBack())) {
            // The action fires before the script, and returning true keeps the SBML view and
            // superclass from seeing this back press.
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        }

        // Without a page back handler, the SBML view gets the first chance, then the superclass.
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    public boolean handleDirection(BKGeometry.BKDirection direction)
    {
        // The SBML view gets directions first; the superclass only sees those it declines.
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }

        return super.handleDirection(direction);
    }

    public boolean handleKeyDown (int keyCode, KeyEvent event)
    {
        // Key-down actions and scripts fire for every key, even when the SBML view or a later
        // handler then consumes the key.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);

        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }

        // Direction keys the SBML view did not consume are turned into directional handling before
        // the superclass gets the event.
        if (isDirectionKeyCode(keyCode)) {
            if (handleDirectionKeyCode(keyCode)) {
                return true;
            }
        }

        return super.handleKeyDown(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        // Like handleKeyDown, but with no direction-key step between the SBML view and the
        // superclass.
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);

        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }

        return super.handleKeyUp(keyCode, event);
    }

    public boolean hasValidContents()
    {
        // Content counts as valid only once the SBML view has a loaded page.
        return mSbmlView.getPage() != null;
    }

    public void initAttributes()
    {
        super.initAttributes();
    }

    public void initSubviews()
    {
        super.initSubviews();

        // Registering as the SBML view's delegate here pairs with release, which clears it; the
        // shared navibar is switched to popup mode.
        mSbmlView.setDelegate(this);

        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }

    public boolean isScrollEnabled()
    {
        return mSbmlView.isScrollEnabled();
    }

    public void keyboardWillHide()
    {
        mSbmlView.keyboardWillHide();
    }

    public void keyboardWillShowForHeight(float height)
    {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    public void loadOwnNavibar()
    {
        // The page bar takes the shared navibar's bounds and is added as its child, so it overlays
        // the same area and follows its size through the flexible mask.
        mPageNavibar = new StorePageNavibarView(getContext(), mNavibarView.getBounds());
        // Flexible width and height
        mPageNavibar.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mPageNavibar.setBackgroundColor(Color.TRANSPARENT);
        mPageNavibar.setDelegate(getDelegate());
        mPageNavibar.setLayout(getLayout());
        // The shared navibar is handed in as the page bar's touch responder.
        mPageNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mPageNavibar);
    }

    public void loadScriptContextWithHandler(final RunBlock handler)
    {
        // Resolves the script name from the current display unit; the name is only used when the
        // loader returns a path for it.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptPath != null) {
            // The loaded context is passed straight to the caller's handler; without a script file
            // the superclass builds the context instead.
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object param) {
                    BKScriptContext context = (BKScriptContext)param;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    public void release()
    {
        super.release();

        // The delegate is cleared before release so the SBML view keeps no reference back to this
        // page.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public void reloadNavibar()
    {
        // Cycling the shared navibar through disappear, setSubView and appear rebinds it to the
        // containing subview under the "page" key; a unit with its own title then overrides the
        // bar's title.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();
        if (getDisplayUnit().hasOwnTitle()) {
            mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());
        }

        // A unit with its own navibar reuses or creates the page bar and rebinds it to the unit
        // and catalog; a unit without one removes any page bar left from an earlier unit.
        if (getDisplayUnit().hasOwnNavibar()) {
            if (mPageNavibar == null)
                loadOwnNavibar();
            mPageNavibar.didDisappear();
            mPageNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mPageNavibar.didAppear();
            if (getDisplayUnit().hasOwnTitle()) {
                mPageNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            }

            // Each of the shared navibar's back buttons is added to the page bar so it appears on
            // top of the page bar.
            for (PapyrusButton backButton : mNavibarView.getBackButtons()) {
                mPageNavibar.addView(backButton);
            }
        }
        else if (mPageNavibar != null) {
            unloadOwnNavibar();
        }
    }

    public boolean reloadsWhenResize()
    {
        // Resize behaviour is decided entirely by the SBML view.
        return mSbmlView.reloadsWhenResize();
    }

    public boolean scrollsToTop()
    {
        return mScrollsToTop;
    }

    public void setDelegate(Delegate delegate)
    {
        // The shared navibar, when present, gets the same delegate as the page.
        super.setDelegate(delegate);

        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        // Refreshed even when displayUnit is null, so getEnvironment follows the current
        // containing catalog view.
        mContainingCatalogView = getContainingCatalogView();

        // With a null unit, nothing is loaded and the navibar and SBML frame stay as they were.
        if (displayUnit != null) {
            String sbmlFileName = getSbmlNameForDisplayUnit(displayUnit);
            boolean hidesNavibar = displayUnit.hidesNavibar();
            // The navibar is shown only when it exists and the unit does not ask to hide it; this
            // also sets the SBML frame before loading.
            setNavibarVisible(mNavibarView != null && !hidesNavibar);

            if (mNavibarView != null) {
                reloadNavibar();
            }

            // The keep-position setting is applied before the load so this load honours it.
            mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
            // The SBML load receives the merged environment from getEnvironment together with the
            // template variables.
            mSbmlView.loadContentsOfFileNamed(sbmlFileName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setHostView(StoreBaseView hostView)
    {
        mHostView = hostView;
    }

    public void setNavibarView(SubViewNavibarView navibarView)
    {
        mNavibarView = navibarView;
    }

    public void setNavibarVisible(boolean visible)
    {
        // The SBML view starts below the navibar's bottom edge when visible; e.g. bounds height
        // 800 and navibar maxY 56 give a frame at y 56 of height 744, and hidden gives y 0 of
        // height 800.
        float sbmlOriginY = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float sbmlWidth = getBounds().width;
        float sbmlHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
        mSbmlView.setFrame(new Rect(0, sbmlOriginY, sbmlWidth, sbmlHeight));

        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView)
    {
        mSbmlView = sbmlView;
    }

    public void setScrollEnabled(boolean enabled)
    {
        mSbmlView.setScrollEnabled(enabled);
    }

    public void setScrollsToTop(boolean scrollsToTop)
    {
        // Stored before applying so scrollsToTop reports the value that was pushed to the SBML
        // view.
        mScrollsToTop = scrollsToTop;
        applyScrollsToTop();
    }

    public void touchesEnded(MotionEvent event)
    {
        // Only a single tap-up fires the touch action and script; the superclass sees every touch
        // end.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    public void unloadOwnNavibar()
    {
        // Nulling the field lets reloadNavibar create a fresh page bar the next time a unit has
        // its own navibar.
        mPageNavibar.removeFromSuperview();
        mPageNavibar = null;
    }

    public void updateNavibar()
    {
        // Status and subviews are refreshed on the shared navibar, then on the page bar if one is
        // loaded.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();

        if (mPageNavibar != null) {
            mPageNavibar.updateStatus();
            mPageNavibar.updateSubviews();
        }
    }

    public void updateStatus()
    {
        super.updateStatus();

        // Navibar refresh is skipped when no shared navibar is set, since updateNavibar reads it
        // unguarded.
        if (mNavibarView != null)
            updateNavibar();
    }

    public boolean validateFormDataForIdentifier(String identifier)
    {
        // Validation stops at the first failing source; every present source (superclass, SBML
        // view, page navibar, shared navibar) must pass for true.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;
        if (!mSbmlView.validateFormDataForIdentifier(identifier))
            return false;
        if (mPageNavibar!=null && !mPageNavibar.validateFormDataForIdentifier(identifier))
            return false;
        if (mNavibarView!=null && !mNavibarView.validateFormDataForIdentifier(identifier))
            return false;
        return true;
    }
}
