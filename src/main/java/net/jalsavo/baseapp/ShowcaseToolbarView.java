/*
 * Hosts an embedded PapyrusSbmlView that fills this toolbar, and chooses which toolbar markup and
 * script to load for the current display unit. Each name is found by the same fallback chain of
 * resource names, ending in a default. Setting a display unit loads the chosen markup into the
 * embedded view. Lifecycle calls, lookups, keyboard and input events are forwarded to the embedded
 * view, with either it or the base class tried first depending on the method. The embedded view is
 * the only state shared across methods, and it is created in initSubviews, so every forwarding
 * method relies on that having run.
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

public class ShowcaseToolbarView extends ShowcaseBaseView {
    /**
     * Embedded markup viewer created in initSubviews and sized to this view; release clears its
     * delegate and releases it.
     */
    private PapyrusSbmlView mSbmlView;

    //region Constructors
    public ShowcaseToolbarView(Context context) {
        super(context);
    }

    public ShowcaseToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseToolbarView(Context context, Rect frame) {
        super(context, frame);
    }
    //endregion

    //region Lifecycle Methods
    @Override
    public void didAppear() {
        super.didAppear();

        // Embedded objects are activated before the didActivateObjects hook runs, so the hook sees
        // them already active.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        mSbmlView.deactivateObjects();
        // After deactivation the embedded view's background is reset to transparent, matching how
        // initSubviews configures it.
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
    //endregion

    //region Getters
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result = super.getEnvironment();
        // The base may return null here, so a fresh map is created before CELL_COUNT is added.
        if (result == null) {
            result = new HashMap<>();
        }
        result.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return result;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> result;
        // The base class answers first; the embedded view is asked only when the base returns
        // null.
        if ((result = super.getFormDataForIdentifier(identifier)) != null) {
            return result;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectName) {
        PapyrusObjectView result;
        if ((result = super.getObjectViewForIdentifier(objectName)) != null) {
            return result;
        }
        return mSbmlView.getObjectViewForIdentifier(objectName);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView result;
        // Priority is reversed here: the embedded view's screenshot target wins, and the base is
        // only a fallback.
        if ((result = mSbmlView.getObjectViewForScreenshot()) != null) {
            return result;
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> result;
        result = super.getObjectViewsForGroup(groupName);
        // The base's list is extended in place, so the base's views come before the embedded
        // view's matches; this relies on the base returning a non-null, mutable list.
        result.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return result;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> result;
        result = super.getObjectViewsForOwner(ownerName);
        result.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return result;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the embedded view's objects are returned; none from the base class are merged in.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Tries names in order and returns the first one the resource loader resolves. For a unit with
     * its own markup and identifier "news", "news_toolbar.sbml" comes first. Next come the
     * category identifier and then "category_<ownerName>_toolbar.sbml", both only when the owner
     * has a category. Then "showcase_<ownerName>_toolbar.sbml" is tried. The final default is
     * returned without checking that it exists.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;

        // Alternate name of the owner, falling back to its name
        String ownerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // Find by DisplayUnit
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Find by Category
        if (category != null) {
            // Find by Category
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_toolbar.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // Find by Category Name
            sbmlName = String.format("category_%s_toolbar.sbml", ownerName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Find by Showcase Name
        sbmlName = String.format("showcase_%s_toolbar.sbml", ownerName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        // Fallback to default toolbar
        return "showcase_default_toolbar.sbml";
    }

    /**
     * Same chain as getSbmlNameForDisplayUnit but with .js names. The first two steps are still
     * gated on hasOwnSbml, so a script named after the unit or category is only found when it also
     * declares its own markup.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;

        // Alternate name of the owner, falling back to its name
        String ownerName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // Find by DisplayUnit
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // Find by Category
        if (category != null) {
            // Find by Category
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_toolbar.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // Find by Category Name
            scriptName = String.format("category_%s_toolbar.js", ownerName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // Find by Showcase Name
        scriptName = String.format("showcase_%s_toolbar.js", ownerName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        // Fallback to default script
        return "showcase_default_toolbar.js";
    }

    @Override
    public Size getSizeThatFits(Size maxSize) {
        return mSbmlView.getSizeThatFits(maxSize);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> result = super.getTemplateVariables();
        // Unlike getEnvironment, there is no null check, so this assumes the base always returns a
        // map.
        result.put("CELL_COUNT", NSString.getStringWithInteger(getOwner().getNumberOfCells()));
        return result;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }
    //endregion

    //region Event handlers
    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // Each input handler gives the embedded view the first chance; the base class sees the
        // event only when the embedded view returns false.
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
    //endregion

    //region State checkers
    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the embedded view holds a loaded page, for example
        // after setDisplayUnit has loaded a markup file.
        return mSbmlView.getPage() != null;
    }
    //endregion

    //region Initializers
    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Papyrus Viewer
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // The embedded view is built from the current bounds and uses flexible sizing, so it
        // follows later resizes of the toolbar.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // This view becomes the embedded view's delegate; release sets the delegate back to null.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }
    //endregion

    //region Keyboard Event Handlers
    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        mSbmlView.keyboardWillShowForHeight(keyboardHeight);
    }
    //endregion

    //region Loaders
    @Override
    public void loadScriptContextWithHandler(RunBlock handler) {
        // Load Script
        String resourceName = getScriptNameForDisplayUnit(getDisplayUnit());
        // The default script name is returned unchecked, so the path can still be null here, and
        // the base loader is then used instead.
        String resourcePath = getResourceLoader().getResourcePathWithName(resourceName);
        if (resourcePath != null) {
            loadScriptContentsOfFileWithHandler(resourcePath, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loaded result is cast to a script context before it is passed on to the
                    // caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext)object;
                    handler.run(scriptContext);
                }
            });
        }
        else {
            super.loadScriptContextWithHandler(handler);
        }
    }
    //endregion

    //region Setters
    @Override
    public void release() {
        super.release();
        // The delegate is cleared before the embedded view is released, so it cannot call back
        // into this view during its teardown.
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
        // The name comes from the passed unit. The environment and template variables are built at
        // this call, so CELL_COUNT is a snapshot of the owner's cell count at load time.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap, the touch action runs before the touch script, and both run before the
        // base class handles the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    //endregion

    //region Status Updater
    @Override
    public void updateStatus() {
        super.updateStatus();
        // The base status is updated before the embedded objects refresh.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both validations must pass; if the base fails, the embedded view is never asked.
        if (! super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
    //endregion
}
