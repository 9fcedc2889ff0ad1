/*
 * Shows one store cell by hosting a PapyrusSbmlView inside a StoreBaseView. The cell picks which
 * sbml layout and which script to load for its DisplayUnit by working down a chain of resource
 * names. It passes lifecycle, input, form and object queries on to the hosted view, or combines
 * them with the inherited behaviour. Environment and template variables are merged from the base
 * class, the owning CellObjectView and the unit. initSubviews must run before any other override,
 * and setOwner before setDisplayUnit, because both the name lookups and the variable building
 * dereference mOwner.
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
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreViewCell extends StoreBaseView {
    /**
     * Created in initSubviews; nearly every override dereferences it with no null check.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Assigned only in setOwner; used for alternate names, environment, template variables and
     * owner-targeted actions.
     */
    private CellObjectView mOwner;
    /**
     * Set on each setDisplayUnit call; when non-null it replaces the inherited loader in
     * getResourceLoader, so every resource name is resolved against it.
     */
    private PapyrusResourceLoader mModuleLoader;

    public StoreViewCell(Context context) {
        super(context);
    }

    public StoreViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated first, and only then is didActivateObjects notified.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        // Teardown runs after the base class: objects are deactivated and the background cleared,
        // then slave views, data binding and pending subview reloads are dropped, and last the
        // unload action and unload script run.
        super.didDisappear();
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didFireAction(String actionName, PapyrusActionDispatcher src, PapyrusActionParams params) {
        // An action goes to mOwner only when target is "owner" and the owner property is missing
        // or "self". For example, target=owner with no owner calls mOwner.performAction, while
        // target=owner with owner="list", or no target at all, goes to super.
        String target = params.valueForProperty("target");
        if (target != null && target.equals("owner")) {
            String owner = params.valueForProperty("owner");
            if (owner != null && !owner.equals("self")) {
                super.didFireAction(actionName, src, params);
            } else {
                mOwner.performAction(actionName, params);
            }
        } else {
            super.didFireAction(actionName, src, params);
        }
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
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> env = super.getEnvironment();
        DisplayUnit displayUnit = getDisplayUnit();
        // Later putAll calls overwrite earlier keys, so owner values replace base values, and unit
        // values replace both; the transient unit adds no unit values.
        env.putAll(mOwner.getEnvironment());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            HashMap<String, String> unitEnv = mOwner.getEnvironmentForDisplayUnit(displayUnit);
            env.putAll(unitEnv);
        }
        return env;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // Form data from the base view wins; the sbml view is asked only when the base returns
        // null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView ov = super.getObjectViewForIdentifier(identifier);
        if (ov != null) {
            return ov;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The order is reversed here: the sbml view's object is preferred and super is the
        // fallback.
        PapyrusObjectView ov = mSbmlView.getObjectViewForScreenshot();
        if (ov != null) {
            return ov;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> ovs = super.getObjectViewsForGroup(group);
        // Appends to the list that super returned, so base views come before sbml views.
        ovs.addAll(mSbmlView.getObjectViewsForGroup(group));
        return ovs;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> ovs = super.getObjectViewsForOwner(owner);
        ovs.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return ovs;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public CellObjectView getOwner() {
        return mOwner;
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
        // A module loader set for the current unit takes priority over the inherited one.
        if (mModuleLoader != null) {
            return mModuleLoader;
        }
        return super.getResourceLoader();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * A unit with its own sbml first tries "<identifier>_cell.sbml" and keeps it only if the
     * loader finds it. Otherwise banner, showcase and collection types use the typed chain, and
     * any other type gets the catalog default name without an existence check.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        if (displayUnit.hasOwnSbml()) {
            String name = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            return "catalog_default_cell.sbml";
        }
    }

    /**
     * Candidates are tried in order and the first found wins. With typeName "banner", alternate
     * name "home" and template "grid" the order is showcase_home_grid_cell.sbml,
     * banner_home_cell.sbml, banner_default_grid_cell.sbml, and then banner_default_cell.sbml,
     * which is returned without a check.
     */
    public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name, when set, takes precedence over the unit's own owner string.
        String alternateName = (mOwner.getAlternateName() != null) ? mOwner.getAlternateName() : displayUnit.getOwner();
        String name;
        // A missing template gives "", which skips both template-based candidates.
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        if (template.length() > 0) {
            name = String.format("showcase_%s_%s_cell.sbml", alternateName, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        name = String.format("%s_%s_cell.sbml", typeName, alternateName);
        if (resourceLoader.getResourcePathWithName(name) != null) {
            return name;
        }
        if (template.length() > 0) {
            name = String.format("%s_default_%s_cell.sbml", typeName, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        return String.format("%s_default_cell.sbml", typeName);
    }

    /**
     * Follows the same selection as the sbml lookup, with the .js suffix, so a layout and its
     * script are chosen by the same rules.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        if (displayUnit.hasOwnSbml()) {
            String name = String.format("%s_cell.js", displayUnit.getIdentifier());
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
        } else {
            return "catalog_default_cell.js";
        }
    }

    public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String alternateName = (mOwner.getAlternateName() != null) ? mOwner.getAlternateName() : displayUnit.getOwner();
        String name;
        // As in the sbml chain, an empty template leaves only the typed name and the type default.
        String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        if (template.length() > 0) {
            name = String.format("showcase_%s_%s_cell.js", alternateName, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        name = String.format("%s_%s_cell.js", typeName, alternateName);
        if (resourceLoader.getResourcePathWithName(name) != null) {
            return name;
        }
        if (template.length() > 0) {
            name = String.format("%s_default_%s_cell.js", typeName, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        return String.format("%s_default_cell.js", typeName);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Merged in the same order as getEnvironment: base, then owner, then non-transient unit
        // values.
        HashMap<String, String> vars = super.getTemplateVariables();
        DisplayUnit displayUnit = getDisplayUnit();
        vars.putAll(mOwner.getTemplateVariables());
        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            HashMap<String, String> unitVars = mOwner.getTemplateVariablesForDisplayUnit(displayUnit);
            vars.putAll(unitVars);
        }
        return vars;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The hosted sbml view gets the first chance at each input, and super runs only when the
        // sbml view does not consume it.
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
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
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the sbml view has a loaded page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The view is sized to the current bounds, and the autoresizing mask keeps it filling the
        // cell afterwards.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width | flexible height
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this cell the sbml view's delegate; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name comes from the same chain as the layout. If the loader resolves it, the
        // file is loaded and its context is handed to the caller's handler; otherwise the
        // inherited loading runs.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptFile = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptFile != null) {
            loadScriptContentsOfFileWithHandler(scriptFile, new RunBlock() {
                @Override
                public void run(Object userData) {
                    BKScriptContext ctx = (BKScriptContext)userData;
                    handler.run(ctx);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public boolean needsBackgroundLoading() {
        // A transient unit always loads in the background; any other unit defers to the owner.
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        }
        return getOwner().needsBackgroundLoading();
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before release so the released sbml view holds no reference back
        // to this cell.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        // The loader must be set before the name lookup, because getSbmlNameForDisplayUnit
        // resolves names through getResourceLoader; a null unit still resets it.
        mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            // The environment and template variables are built at this point from the owner and
            // the new unit, so the owner must already be set.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setOwner(CellObjectView owner) {
        // The base class is told of the owner first; the field is then kept with its
        // CellObjectView type for the owner-specific calls made here.
        super.setOwner(owner);
        mOwner = owner;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap the touch action runs before the touch script; super.touchesEnded runs
        // for every touch.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both validations must pass, and the sbml view is not consulted once the base check has
        // failed.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
