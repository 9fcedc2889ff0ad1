/*
 * Store page navigation bar that hosts a PapyrusSbmlView covering its bounds and hands most
 * rendering, object lookup and input to it. Setting a display unit picks an SBML layout name
 * through a chain of fallbacks: the unit's own file, then a category file, then a type-specific
 * file, then a type default or catalog default. That layout is loaded with an environment that
 * merges the containing catalog view's values with this view's own. Lifecycle calls run the
 * superclass first and then the embedded view. Script names follow the same fallback chain with
 * ".js" in place of ".sbml".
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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIResponder;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePageNavibarView extends StoreNavibarView {
    /**
     * Constructors.
     */
    public StorePageNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StorePageNavibarView(Context context) {
        super(context);
    }

    public StorePageNavibarView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setPopupMode(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The embedded view is created here and nearly every later method dereferences it, so
        // initSubviews must run before any of them; the flexible-size mask keeps it matching this
        // view's bounds as they change.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Delegating to this view lets the SBML content call back here; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        // Runs only after the embedded objects are active, so anything it triggers sees live
        // objects.
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // Puts the embedded view's background back to transparent, so a colour applied while the
        // page was shown does not remain for the next appearance.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Teardown order: slave views and data binding are detached and pending reloads cancelled
        // before the unload action and unload script run.
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before release so the embedded view cannot call back into this
        // view while it is being torn down.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);
        // Cached before the layout loads because getEnvironment, called just below, reads this
        // field.
        mContainingCatalogView = getContainingCatalogView();
        // With a null unit the superclass still records it, but no layout file is loaded.
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        if (mContainingCatalogView != null) {
            HashMap<String, String> environment = mContainingCatalogView.getEnvironment();
            // Catalog values are added first and this view's values are put over them, so on a
            // shared key this view's value wins. The map returned by the catalog view is the one
            // that receives these entries.
            environment.putAll(super.getEnvironment());
            return environment;
        }

        return super.getEnvironment();
    }

    /**
     * Rendering
     */
    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    /**
     * Script Support
     */
    @Override
    public void loadScriptContextWithHandler(final RunBlock handler)
    {
        // Relies on a display unit being set, because the name lookup calls methods on it.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // If the loader finds no file for the chosen script name, the superclass loads the script
        // context instead.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object data) {
                    BKScriptContext scriptContext = (BKScriptContext) data;
                    handler.run(scriptContext);
                }
            });
        }

        else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData;
        // Form data is looked up in the superclass first; the embedded view is asked only when the
        // superclass returns null.
        if ((formData = super.getFormDataForIdentifier(identifier)) != null)
            return formData;
        else
            return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Screenshot and group lookups ask the embedded view first and fall back to the superclass
        // only on null.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null)
            return objectView;
        else
            return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews;
        if ((objectViews = mSbmlView.getObjectViewsForGroup(groupName)) != null)
            return objectViews;
        else
            return super.getObjectViewsForGroup(groupName);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews;

        // Owner lookup merges both sources: the superclass list comes first and the embedded
        // view's matches are appended to that same list, so the superclass must return a non-null
        // list.
        objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return objectViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        PapyrusObjectView objectView;
        // Identifier lookup asks the superclass first and the embedded view only on null.
        if ((objectView = super.getObjectViewForIdentifier(objectId)) != null)
            return objectView;
        else
            return mSbmlView.getObjectViewForIdentifier(objectId);
    }

    @Override
    public boolean validateFormDataForIdentifier(String objectId) {
        // Both sides must pass. The check short-circuits, so the embedded view is not validated
        // when the superclass already fails.
        if (!super.validateFormDataForIdentifier(objectId))
            return false;
        if (!mSbmlView.validateFormDataForIdentifier(objectId))
            return false;
        return true;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // The object list comes only from the embedded SBML content, not from the superclass.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the embedded view has a loaded page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public void keyboardWillShowForHeight(float inFinalHeight) {
        mSbmlView.keyboardWillShowForHeight(inFinalHeight);
    }

    @Override
    public void keyboardWillHide()
    {
        mSbmlView.keyboardWillHide();
    }

    /**
     * Event Handlers
     */
    @Override
    public void setTouchResponder(UIResponder touchResponder) {
        // The responder goes only to the embedded view, not to the superclass.
        mSbmlView.setTouchResponder(touchResponder);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // Direction, back and key events go to the embedded view first; the superclass sees an
        // event only if the embedded view returns false.
        if (mSbmlView.handleDirection(direction))
            return true;
        else
            return super.handleDirection(direction);
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (mSbmlView.handleBackPressed(backKeyPressed))
            return true;
        else
            return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;
        else
            return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;
        else
            return super.handleKeyUp(keyCode, event);
    }

    @Override
    public void touchesEnded(final MotionEvent event) {
        // A single tap runs the touch action and then the touch script. The superclass handler
        // runs for every touch end, tap or not.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Embedded objects are refreshed after the superclass has updated its own status.
        mSbmlView.updateObjects();
    }

    /**
     * For SBML
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String ownSbmlName, sbmlName;

        // Checks the unit's own file first. For example, a unit with identifier "summer" yields
        // "summer_page_navibar.sbml", but only if the loader can resolve that name.
        if (displayUnit.hasOwnSbml()) {
            ownSbmlName = String.format("%s_page_navibar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(ownSbmlName) != null)
                return ownSbmlName;
        }

        // Only the types "banner", "showcase" and "collection" get the type-specific chain; any
        // other type falls to the catalog default, whose existence is not checked.
        if (displayUnit.getType().equals("banner"))
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        else if (displayUnit.getType().equals("showcase"))
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        else if (displayUnit.getType().equals("collection"))
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        else {
            sbmlName = "catalog_default_page_navibar.sbml";
        }

        return sbmlName;
    }

    public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeStr) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName, ownSbmlName;
        // All three values come from the unit's environment. The "alternate-name" value names the
        // unit in file names, with the owner used when that key is absent.
        String parentCategoryIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String parentIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String displayUnitIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (displayUnitIdentifier == null)
            displayUnitIdentifier = displayUnit.getOwner();

        // With a "category" key, the category's own file is tried, then
        // "category_<name>_page_navibar.sbml". Without that key, both steps are skipped.
        if (parentIdentifier != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(parentIdentifier, parentCategoryIdentifier);
            if (category.hasOwnSbml()) {
                ownSbmlName = String.format("%s_page_navibar.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(ownSbmlName) != null)
                    return ownSbmlName;
            }

            sbmlName = String.format("category_%s_page_navibar.sbml", displayUnitIdentifier);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        // Last step. For example, type "banner" and owner "spring" try
        // "banner_spring_page_navibar.sbml"; if that does not resolve, the result is
        // "banner_default_page_navibar.sbml", returned without a check.
        sbmlName = String.format("%s_%s_page_navibar.sbml", typeStr, displayUnitIdentifier);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;
        else
            return String.format("%s_default_page_navibar.sbml", typeStr);
    }

    /**
     * For Script
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName, ownScriptName;

        // The unit's own script is tried only when hasOwnSbml is true, so a unit without its own
        // SBML never gets a unit-specific script.
        if (displayUnit.hasOwnSbml()) {
            ownScriptName = String.format("%s_page_navibar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(ownScriptName) != null)
                return ownScriptName;
        }

        if (displayUnit.getType().equals("banner"))
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        else if (displayUnit.getType().equals("showcase"))
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        else if (displayUnit.getType().equals("collection"))
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        else {
            scriptName = "catalog_default_page_navibar.js";
        }

        return scriptName;
    }

    /**
     * Follows the same chain as getSbmlNameForDisplayUnitWithType, so a layout and its script
     * resolve at matching levels whenever both files exist at that level.
     */
    public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeStr) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName, ownScriptName;
        String parentCategoryIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String parentIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String displayUnitIdentifier = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (displayUnitIdentifier == null)
            displayUnitIdentifier = displayUnit.getOwner();

        if (parentIdentifier != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(parentIdentifier, parentCategoryIdentifier);
            if (category.hasOwnSbml()) {
                ownScriptName = String.format("%s_page_navibar.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(ownScriptName) != null)
                    return ownScriptName;
            }

            scriptName = String.format("category_%s_page_navibar.js", displayUnitIdentifier);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("%s_%s_page_navibar.js", typeStr, displayUnitIdentifier);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;
        else
            return String.format("%s_default_page_navibar.js", typeStr);
    }

    /**
     * Variables
     */
    protected StoreCatalogBaseView		mContainingCatalogView;
    /**
     * Created in initSubviews and released in release; most overrides in this class delegate to
     * it.
     */
    protected PapyrusSbmlView			mSbmlView;
}
