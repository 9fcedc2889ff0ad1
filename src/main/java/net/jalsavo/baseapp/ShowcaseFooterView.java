/*
 * Wraps a single PapyrusSbmlView that fills this footer, and passes most lifecycle, keyboard and
 * lookup calls on to it. setDisplayUnit picks an SBML layout by a fallback chain and loads it with
 * environment and template variables that include the owner's cell count;
 * loadScriptContextWithHandler picks a script by the same chain. mSbmlView is assigned only in
 * initSubviews, and nearly every method dereferences it, so initSubviews must run first. Back,
 * direction and key events, and the screenshot target, go to the inner view first, while
 * identifier lookups and form validation ask the superclass first.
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
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseFooterView extends ShowcaseBaseView {
    /**
     * Inner view that renders the loaded SBML page and is this view's delegate; null until
     * initSubviews creates it, and never replaced afterwards.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseFooterView(Context context) {
        super(context);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseFooterView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // The inner objects are activated after the superclass has handled the appearance, and
        // only then does the didActivateObjects hook run.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // After deactivation the inner background is set back to transparent, the colour
        // initSubviews gives it.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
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
        HashMap<String,String> environment = super.getEnvironment();
        // The superclass may return null here, so an empty map is made; CELL_COUNT is then added,
        // replacing any value the superclass set.
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        environment.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return environment;
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // A non-null superclass result wins, and the inner view is asked only when the superclass
        // has nothing for this identifier.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // The order is reversed here: the inner view's screenshot target is preferred, and the
        // superclass is used only when it returns null.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String identifier) {
        // The superclass list must be non-null, since the inner view's matches are appended to it
        // and the same list is returned, superclass entries first.
        ArrayList<PapyrusObjectView> results = super.getObjectViewsForGroup(identifier);
        results.addAll(mSbmlView.getObjectViewsForGroup(identifier));
        return results;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> results = super.getObjectViewsForOwner(ownerIdentifier);
        results.addAll(mSbmlView.getObjectViewsForOwner(ownerIdentifier));
        return results;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Objects come only from the inner view and are not merged with any the superclass holds.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Tries names in order and returns the first whose resource path resolves: "<unit
     * id>_footer.sbml" if the unit has its own SBML, "<category id>_footer.sbml" if the category
     * has its own, "category_<alternate name>_footer.sbml" whenever a category exists, then
     * "showcase_<alternate name>_footer.sbml". For example, with a null unit, no category and
     * owner name "sale", it tries showcase_sale_footer.sbml. The final default is returned without
     * checking that it exists.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();
        // The owner's alternate name, or its plain name when that is null, fills both the
        // category-level and the showcase-level file names.
        String alternateName = getOwner().getAlternateName()!=null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String sbmlName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_footer.sbml", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_footer.sbml", category.getIdentifier());
                if (loader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("category_%s_footer.sbml", alternateName);
            if (loader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        sbmlName = String.format("showcase_%s_footer.sbml", alternateName);
        if (loader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }
        return "showcase_default_footer.sbml";
    }

    /**
     * Follows the same fallback chain as getSbmlNameForDisplayUnit, with .js names in place of
     * .sbml.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader loader = getResourceLoader();
        String alternateName = getOwner().getAlternateName()!=null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String scriptName;
        // The script candidate for a unit or category is tried only when hasOwnSbml is true, the
        // same gate as for the layout.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_footer.js", displayUnit.getIdentifier());
            if (loader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_footer.js", category.getIdentifier());
                if (loader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("category_%s_footer.js", alternateName);
            if (loader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        scriptName = String.format("showcase_%s_footer.js", alternateName);
        if (loader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }
        // This default is not checked; loadScriptContextWithHandler resolves its path and hands
        // over to the superclass when it is not found.
        return "showcase_default_footer.js";
    }

    @Override
    public Size getSizeThatFits(Size constraintSize) {
        return mSbmlView.getSizeThatFits(constraintSize);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String,String> templateVariables = super.getTemplateVariables();
        // Unlike getEnvironment, there is no null check here, so the superclass must return a map.
        templateVariables.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return templateVariables;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // A true result from the inner view means it consumed the event, and the superclass never
        // sees it.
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
        // The inner view's page is non-null only after a layout has loaded, so this reports false
        // before setDisplayUnit has loaded one.
        return mSbmlView.getPage() != null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The inner view takes this view's bounds and flexible-size resizing so that it keeps
        // filling the footer, and it gets this view as delegate so it can call back.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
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
        DisplayUnit displayUnit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(displayUnit);
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // A null path means no script resource was found, so the superclass loads its own script
        // context for the handler.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object value) {
                    // The loaded value is cast to BKScriptContext before it is handed on; any
                    // other type would raise ClassCastException.
                    BKScriptContext context = (BKScriptContext)value;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void release() {
        super.release();
        // This view is removed as delegate before the inner view is released, dropping the back
        // reference set in initSubviews.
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
        // The name comes from the unit passed in, while the environment and template variables are
        // built after the superclass has taken the new unit and catalog.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap runs the touch action and then the touch script; every touch end, tap or
        // not, still reaches the superclass afterwards.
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
        // Both checks must pass, and the inner view is not asked when the superclass already
        // fails.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

}
