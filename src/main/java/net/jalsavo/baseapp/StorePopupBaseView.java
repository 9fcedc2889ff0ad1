/*
 * Shows a popup store screen whose content sits in a scroll view (mSbmlView). It picks the markup
 * and script file names for a display unit by trying candidate names in turn. While a host view is
 * set and has not disappeared, it defers to that host for environment, actions, resources and
 * lookups. Object, form and store view lookups search the popup itself, then the scroll view, then
 * the host's topmost content view, then its own topmost content view. Lifecycle, key and keyboard
 * events are forwarded to the scroll view. Most members use mSbmlView without a null check, so
 * setSbmlView must run before initSubviews or any forwarding call.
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
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePopupBaseView extends StoreBaseView {

    /**
     * Holds the rendered content. It is dereferenced unguarded almost everywhere and gets this
     * view as its delegate between initSubviews and release.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Assigned in setDisplayUnit. When non-null it takes priority over every other source in
     * getResourceLoader.
     */
    private PapyrusResourceLoader mModuleLoader;
    /**
     * Used only while it is non-null and not disappeared, except in the script context, where only
     * non-null is checked.
     */
    private StoreBaseView mHostView;
    /**
     * Source of truth for scrollsToTop(). applyScrollsToTop copies it to the scroll view.
     */
    private boolean mScrollsToTop;
    /**
     * Environment captured by setDisplayUnit and written back to the display unit on every
     * didResume.
     */
    private HashMap<String,Object> mLastEnvironment;

    static public StorePopupBaseView loadFromXml() {
        // Picks the layout by device class. The cast throws ClassCastException if the inflated
        // root is not this type.
        return (StorePopupBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "store_popupview_tablet" : "store_popupview_phone");
    }

    /**
     * Reapplies the stored flag. This is useful after setSbmlView swaps in a new scroll view that
     * has not received it.
     */
    public void applyScrollsToTop() {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    public StorePopupBaseView(Context context) {
        super(context);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StorePopupBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    // Accessors

    public StoreBaseView getHostView() {
        return mHostView;
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogView() {
        // With a live host, returns the host if it is a catalog view, else asks the host, which
        // may in turn climb its own host chain.
        if (mHostView != null && !mHostView.isDisappeared()) {
            StoreBaseView superview = mHostView;
            if (superview instanceof StoreCatalogBaseView) {
                return (StoreCatalogBaseView)superview;
            } else {
                return superview.getContainingCatalogView();
            }
        }
        return super.getContainingCatalogView();
    }

    @Override
    public String getContainingSubview() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            return mHostView.getContainingSubview();
        }
        return super.getContainingSubview();
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

    @Override
    public UIScrollView getInnerScrollView() {
        return mSbmlView.getScrollView();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Host entries are copied first and own entries after, so own values win on duplicate keys.
     * For example, host {a=1} and own {a=2} give {a=2}.
     */
    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> result = new HashMap<>();
        if (mHostView != null && !mHostView.isDisappeared()) {
            result.putAll(mHostView.getEnvironment());
        }
        result.putAll(super.getEnvironment());
        return result;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        // Same merge order as getEnvironment: the popup's own template variables override the
        // host's.
        HashMap<String,String> result = new HashMap<>();
        if (mHostView != null && !mHostView.isDisappeared()) {
            result.putAll(mHostView.getTemplateVariables());
        }
        result.putAll(super.getTemplateVariables());
        return result;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Returns the first non-null result in order: own, scroll view, live host's topmost
        // content view, own topmost content view.
        PapyrusObjectView result = super.getObjectViewForScreenshot();
        if (result == null) {
            result = mSbmlView.getObjectViewForScreenshot();
        }
        if (mHostView != null && !mHostView.isDisappeared()) {
            if (result == null) {
                result = mHostView.getTopmostContentView().getObjectViewForScreenshot();
            }
        }
        if (result == null) {
            result = super.getTopmostContentView().getObjectViewForScreenshot();
        }
        return result;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same lookup order as getObjectViewForScreenshot, stopping at the first non-null view.
        PapyrusObjectView result = super.getObjectViewForIdentifier(identifier);
        if (result == null) {
            result = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        if (mHostView != null && !mHostView.isDisappeared()) {
            if (result == null) {
                result = mHostView.getTopmostContentView().getObjectViewForIdentifier(identifier);
            }
        }
        if (result == null) {
            result = super.getTopmostContentView().getObjectViewForIdentifier(identifier);
        }
        return result;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Appends to the list returned by super, which must be non-null and mutable. No
        // de-duplication is done, so a view reached through two sources is listed twice.
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(groupName);
        result.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        result.addAll(super.getTopmostContentView().getObjectViewsForGroup(groupName));
        if (mHostView != null && !mHostView.isDisappeared()) {
            result.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(groupName));
        }
        return result;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        // Collects from the same sources and in the same order as getObjectViewsForGroup.
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(ownerName);
        result.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        result.addAll(super.getTopmostContentView().getObjectViewsForOwner(ownerName));
        if (mHostView != null && !mHostView.isDisappeared()) {
            result.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(ownerName));
        }
        return result;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        StoreBaseView result = super.getStoreViewForIdentifier(identifier);
        if (result == null) {
            // getTopmostContentView is overridden below, so with a live host this already queries
            // the host's topmost content view. Without one it is the popup's own.
            StoreBaseView superview = getTopmostContentView();
            result = superview.getStoreViewForIdentifier(identifier);
        }
        if (result == null) {
            if (mHostView != null && !mHostView.isDisappeared()) {
                result = mHostView.getTopmostContentView().getStoreViewForIdentifier(identifier);
            }
        }
        if (result == null) {
            // The super call bypasses the override and always reaches the popup's own topmost
            // content view.
            result = super.getTopmostContentView().getStoreViewForIdentifier(identifier);
        }
        return result;
    }

    @Override
    public StoreBaseView getTopmostContentView() {
        // Delegating here also redirects every unqualified getTopmostContentView() call made
        // inside this class while the host is live.
        if (mHostView != null && !mHostView.isDisappeared()) {
            return mHostView.getTopmostContentView();
        } else {
            return super.getTopmostContentView();
        }
    }

    @Override
    public StoreBaseView getTopmostStoreView() {
        if (mHostView != null && !mHostView.isDisappeared()) {
            return mHostView.getTopmostStoreView();
        } else {
            return super.getTopmostStoreView();
        }
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // Returns the first non-null map from own, scroll view, live host's topmost content view,
        // then own topmost content view. It returns null if none has data.
        HashMap<String,Object> result = super.getFormDataForIdentifier(identifier);
        if (result == null) {
            result = mSbmlView.getFormDataForIdentifier(identifier);
        }
        if (result == null) {
            if (mHostView != null && !mHostView.isDisappeared()) {
                result = mHostView.getTopmostContentView().getFormDataForIdentifier(identifier);
            }
        }
        if (result == null) {
            result = super.getTopmostContentView().getFormDataForIdentifier(identifier);
        }
        return result;
    }

    @Override
    public boolean validateFormDataForIdentifier(String exceptIdentifier) {
        // Every source must pass. The first failure returns false and skips the remaining checks.
        if (!super.validateFormDataForIdentifier(exceptIdentifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(exceptIdentifier)) {
            return false;
        }
        if (mHostView != null && !mHostView.isDisappeared()) {
            if (!mHostView.getTopmostContentView().validateFormDataForIdentifier(exceptIdentifier)) {
                return false;
            }
        }
        if (!super.getTopmostContentView().validateFormDataForIdentifier(exceptIdentifier)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean scrollsToTop() {
        // Reports the stored flag, not the scroll view's current setting.
        return mScrollsToTop;
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        // Stores before applying so scrollsToTop() and the scroll view agree.
        mScrollsToTop = scrollsToTop;
        applyScrollsToTop();
    }

    // -----------------------------------------------------------------------------
    // ## Responder
    // -----------------------------------------------------------------------------

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // A configured back action or script takes precedence. Both perform calls run and the
        // event is consumed without consulting the scroll view. A programmatic back (false) skips
        // this branch.
        if (backKeyPressed && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        } else if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return true;
        }
        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key-down action and script fire on every key, before and regardless of whether the
        // scroll view consumes it.
        performActionWhenKeyDown(keyCode);
        performScriptWhenKeyDown(keyCode);
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        } else if (isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Key-up action and script also fire before the scroll view sees the event.
        performActionWhenKeyUp(keyCode);
        performScriptWhenKeyUp(keyCode);
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        // Only the scroll view is told about the keyboard. Super is not called.
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    // -----------------------------------------------------------------------------
    // ## UIView
    // -----------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();
        // popup view는 배경 색상을 지정하지 않는다.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // Wired after super.initSubviews has run, so the scroll view reports to a fully set up
        // view.
        mSbmlView.setDelegate(this);
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before releasing the scroll view so it no longer calls back into
        // this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    // -----------------------------------------------------------------------------
    // ## StoreBaseView
    // -----------------------------------------------------------------------------

    @Override
    public String getScreenName() {
        // Uses the same markup name resolution as content loading, so the screen name matches the
        // file shown.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        }
        return super.getScreenName();
    }

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher actionTarget, PapyrusActionParams actionParams) {
        // With a live host, actions go only to the host and super never sees them.
        if (mHostView != null && !mHostView.isDisappeared()) {
            mHostView.didFireAction(action, actionTarget, actionParams);
        } else {
            super.didFireAction(action, actionTarget, actionParams);
        }
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // Super runs first so getDisplayUnit and getCatalog are set. The module loader is assigned
        // before the markup name is resolved because getResourceLoader prefers it. The environment
        // passed in merges the host's entries with the popup's own.
        super.setDisplayUnit(displayUnit, catalog);
        mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        mLastEnvironment = displayUnit.getEnvironment();
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // If the resolved script exists, it is loaded and the live or not host is exposed to it as
        // "host". Otherwise the base loading is used.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object object) {
                    BKScriptContext context = (BKScriptContext)object;
                    if (mHostView != null) {
                        context.setObjectForKeyedSubscript("host", new StoreBaseView.Bridge(context, mHostView));
                    }
                    handler.run(context);
                }
            });
            return;
        }
        super.loadScriptContextWithHandler(handler);
    }

    // -----------------------------------------------------------------------------
    // ## UIViewController
    // -----------------------------------------------------------------------------

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    // -----------------------------------------------------------------------------
    // ## Notification
    // -----------------------------------------------------------------------------

    @Override
    public void touchesEnded(MotionEvent event) {
        // Touch action and script fire only for a single tap-up, and super always receives the
        // event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated after super.didAppear, and focus is requested only after
        // activation.
        mSbmlView.activateObjects();
        didActivateObjects();
        becomeFirstResponderWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Tears down in reverse of appearing, then runs the unload action and script last.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        // Restores the environment captured in setDisplayUnit, discarding changes made to the
        // display unit's environment since then. It assumes a display unit has been set.
        getDisplayUnit().setEnvironment(mLastEnvironment);
        mSbmlView.resumeObjects();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }
    
    @Override
    public boolean hasValidContents() {
        // Content counts as valid once the scroll view holds a loaded page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // Order: module loader, then the live host's loader only when both catalogs share an
        // identifier, then this catalog's own loader.
        if (mModuleLoader != null) {
            return mModuleLoader;
        } else if (mHostView != null && !mHostView.isDisappeared() && mHostView.getCatalog().getIdentifier().equals(getCatalog().getIdentifier())) {
            return mHostView.getResourceLoader();
        } else {
            return getCatalog().getResourceLoader();
        }
    }

    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // A unit-specific file "<identifier>_popup.sbml" wins when the unit has its own markup and
        // the file exists. Otherwise the unit type picks the fallback chain.
        if (displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_popup.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }
        // An unrecognised type gets this name without checking that it exists.
        return "catalog_default_popup.sbml";
    }

    /**
     * Returns the first existing candidate. For unitType "banner", owner "main" and template
     * "big", with no category, it tries "banner_main_big_popup.sbml", then
     * "banner_main_popup.sbml", then "banner_default_big_popup.sbml". It returns
     * "banner_default_popup.sbml" unchecked.
     */
    public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String unitType) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalogId = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // Without an "alternate-name" entry, the unit's owner names the file.
        if (alternateName == null) {
            alternateName = displayUnit.getOwner();
        }
        // Defaults to an empty string, so the template-specific candidates are skipped by the
        // length checks.
        String templateName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        if (categoryId != null) {
            // Runs once. Every exit inside is a return, so falling out continues to the unit-type
            // names.
            do {
                // The result is dereferenced without a null check, so the category must resolve.
                DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);
                if (categoryUnit.hasOwnSbml()) {
                    if (templateName.length() > 0) {
                        String sbmlName = String.format("%s_%s_popup.sbml", categoryUnit.getIdentifier(), templateName);
                        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                            return sbmlName;
                        }
                    }
                    String sbmlName = String.format("%s_popup.sbml", categoryUnit.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                if (templateName.length() > 0) {
                    // Uses the resolved category unit's identifier.
                    String sbmlName = String.format("category_%s_%s_popup.sbml", categoryUnit.getIdentifier(), templateName);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                // Names the file after alternateName, not after the category.
                String sbmlName = String.format("category_%s_popup.sbml", alternateName);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            } while (false);
        }
        if (templateName.length() > 0) {
            String sbmlName = String.format("%s_%s_%s_popup.sbml", unitType, alternateName, templateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        String sbmlName = String.format("%s_%s_popup.sbml", unitType, alternateName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        if (templateName.length() > 0) {
            sbmlName = String.format("%s_default_%s_popup.sbml", unitType, templateName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        // Final fallback, returned without an existence check.
        sbmlName = String.format("%s_default_popup.sbml", unitType);
        return sbmlName;
    }

    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Mirrors getSbmlNameForDisplayUnit with ".js" names, so markup and script for a unit are
        // resolved by parallel chains.
        if (displayUnit.hasOwnSbml()) {
            String name = String.format("%s_popup.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }
        return "catalog_default_popup.js";
    }

    /**
     * Same order as getSbmlNameForDisplayUnitWithType with ".js" names. The last name is returned
     * unchecked.
     */
    public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String unitType) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalogId = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryId = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = displayUnit.getOwner();
        }
        String templateName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        if (categoryId != null) {
            do {
                DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(categoryId, subcatalogId);
                if (categoryUnit.hasOwnSbml()) {
                    if (templateName.length() > 0) {
                        String scriptName = String.format("%s_%s_popup.js", categoryUnit.getIdentifier(), templateName);
                        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                            return scriptName;
                        }
                    }
                    String scriptName = String.format("%s_popup.js", categoryUnit.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }
                if (templateName.length() > 0) {
                    // Here the raw categoryId is used, whereas the markup chain uses the category
                    // unit's identifier.
                    String scriptName = String.format("category_%s_%s_popup.js", categoryId, templateName);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }
                String scriptName = String.format("category_%s_popup.js", alternateName);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            } while (false);
        }
        if (templateName.length() > 0) {
            String scriptName = String.format("%s_%s_%s_popup.js", unitType, alternateName, templateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        String scriptName = String.format("%s_%s_popup.js", unitType, alternateName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }
        if (templateName.length() > 0) {
            scriptName = String.format("%s_default_%s_popup.js", unitType, templateName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        scriptName = String.format("%s_default_popup.js", unitType);
        return scriptName;
    }
}
