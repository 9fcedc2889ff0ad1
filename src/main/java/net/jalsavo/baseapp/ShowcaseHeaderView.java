/*
 * A showcase header view that fills its bounds with one embedded PapyrusSbmlView and passes
 * lifecycle, cache, keyboard, size and object calls on to it. setDisplayUnit picks an SBML file
 * through a chain of resource names and loads it with the environment and template variables, and
 * both of those add the owner's cell count as CELL_COUNT. Form data and object view lookups ask
 * the superclass first and the embedded view second. Key, direction and back handling go the other
 * way round. initSubviews creates the embedded view, so it must run before any method that
 * forwards to it.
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

public class ShowcaseHeaderView extends ShowcaseBaseView {
    /**
     * Created in initSubviews and null before that. Its delegate is this view until release clears
     * it.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseHeaderView(Context context) {
        super(context);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    // Life cycle
    public void didAppear() {
        super.didAppear();
        // Objects are activated after the base appearance work and before the didActivateObjects
        // notification.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // Resets the embedded view's background to transparent each time the header disappears.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
    }

    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    // cache
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    // environment variables
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> variables;

        variables = super.getEnvironment();
        // The superclass may return null, so a new map is made so that CELL_COUNT can always be
        // added.
        if (variables == null) {
            variables = new HashMap<String,String>();
        }

        // The owner's cell count is turned into a string, because the environment map holds only
        // strings.
        variables.put("CELL_COUNT", NSString.getStringWithInteger(this.getOwner().getNumberOfCells()));
        return variables;
    }

    // Accessing data
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        HashMap<String,Object> formData;
        formData = super.getFormDataForIdentifier(identifier);
        // An answer from the superclass wins, and the embedded view is asked only when the
        // superclass returns null.
        if (formData != null) {
            return formData;
        }
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    // Retrieving objects
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;
        objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) {
            return objectView;
        }
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    // Retrieving objects
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView;
        // Here the embedded view is asked first, and the superclass answers only when the embedded
        // view returns null.
        objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }
        return super.getObjectViewForScreenshot();
    }

    // Retrieving objects
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        ArrayList<PapyrusObjectView> objectViews;
        objectViews = super.getObjectViewsForGroup(groupId);
        // Adds the embedded view's matches to the list the superclass returned, so that list must
        // be non-null and mutable.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupId));
        return objectViews;
    }

    // Retrieving objects
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> objectViews;
        objectViews = super.getObjectViewsForOwner(ownerId);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objectViews;
    }

    // Retrieving objects
    public ArrayList<PapyrusObject> getObjects() {
        // Returns only the embedded view's objects, with none from the superclass.
        return mSbmlView.getObjects();
    }

    // Retrieving objects
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    // Search SBML name
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        // Tries names in a fixed order and returns the first one the loader can resolve. For a
        // unit "u1" with its own SBML, in a category "c1" with its own SBML, under showcase name
        // "s", the order is u1_header.sbml, c1_header.sbml, category_s_header.sbml,
        // showcase_s_header.sbml, and finally showcase_default_header.sbml.
        PapyrusResourceLoader resourceLoader;
        String showcaseName, resourceName;
        DisplayUnit category;

        resourceLoader = this.getResourceLoader();
        // The alternate name, when set, is used in place of the owner's name in every name pattern
        // below.
        showcaseName = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName();
        category = this.getOwner().getCategory();

        // A null unit, or one without its own SBML, skips straight to the category step.
        if (unit != null && unit.hasOwnSbml()) {
            resourceName = String.format("%s_header.sbml", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                resourceName = String.format("%s_header.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            // This name uses the showcase name, not the category identifier, and is tried only
            // when the owner has a category.
            resourceName = String.format("category_%s_header.sbml", showcaseName);
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        resourceName = String.format("showcase_%s_header.sbml", showcaseName);
        if (resourceLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        // The default name is returned without asking the loader whether it exists.
        return "showcase_default_header.sbml";
    }

    // Search script name
    public String getScriptNameForDisplayUnit(DisplayUnit unit) {
        // Uses the same search order as getSbmlNameForDisplayUnit but with .js names. It still
        // decides on hasOwnSbml for the unit and the category.
        PapyrusResourceLoader resourceLoader;
        String showcaseName, resourceName;
        DisplayUnit category;

        resourceLoader = this.getResourceLoader();
        showcaseName = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName();
        category = this.getOwner().getCategory();

        if (unit != null && unit.hasOwnSbml()) {
            resourceName = String.format("%s_header.js", unit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                resourceName = String.format("%s_header.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            resourceName = String.format("category_%s_header.js", showcaseName);
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        resourceName = String.format("showcase_%s_header.js", showcaseName);
        if (resourceLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        // Like the SBML default, this name is returned unchecked. loadScriptContextWithHandler
        // checks the path itself and falls back to the superclass when the path is null.
        return "showcase_default_header.js";
    }

    // Size information
    public Size getSizeThatFits(Size size) {
        return mSbmlView.getSizeThatFits(size);
    }

    // environment variables
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> variables;
        variables = super.getTemplateVariables();
        // Unlike getEnvironment, this does not guard against a null map from the superclass.
        variables.put("CELL_COUNT", NSString.getStringWithInteger(this.getOwner().getNumberOfCells()));
        return variables;
    }

    // Screen management
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    // Screen management
    public boolean handleBackPressed(boolean backKeyPressed) {
        // A back press the embedded view handles is consumed there and never reaches the
        // superclass.
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return true;
        }
        return super.handleBackPressed(backKeyPressed);
    }

    // Screen management
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction)) {
            return true;
        }
        return super.handleDirection(direction);
    }

    // Screen management
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.handleKeyDown(keyCode, event);
    }

    // Screen management
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.handleKeyUp(keyCode, event);
    }

    // Loading content
    public boolean hasValidContents() {
        // The contents count as valid only once the embedded view has a loaded page.
        return mSbmlView.getPage() != null;
    }

    // Initialization
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    // Initialization
    public void initSubviews() {
        super.initSubviews();

        // The embedded view starts with this view's bounds as its frame, and the flexible-size
        // mask keeps it matching when this view resizes.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The delegate is this view, so the embedded view's callbacks come back here until release
        // clears the delegate.
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    // Keyboard management
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    // Keyboard management
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    // script environment
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName;
        String filePath;

        // The script name is resolved for the current display unit and then turned into a path.
        // The path is null when the default name has no file behind it.
        scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        filePath = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (filePath != null) {
            this.loadScriptContentsOfFileWithHandler(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The loaded result is cast to a script context and handed to the caller's
                    // handler unchanged.
                    BKScriptContext context = (BKScriptContext)result;
                    handler.run(context);
                }
            });
        } else {
            // With no header script file, the superclass builds the script context.
            super.loadScriptContextWithHandler(handler);
        }
    }

    // Memory management
    public void release() {
        super.release();
        // The delegate is cleared before the embedded view is released, so no callbacks reach this
        // view during or after teardown.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    // Loading data
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    // Loading data
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        String sbmlName;

        // The superclass stores the new unit first, so the SBML name, environment and template
        // variables are built against it.
        super.setDisplayUnit(displayUnit, catalog);

        sbmlName = this.getSbmlNameForDisplayUnit(displayUnit);
        // The view is loaded by resource name. Both variable maps, including CELL_COUNT, are
        // passed in at load time.
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }

    // Touch event handling
    public void touchesEnded(MotionEvent event) {
        // On a single tap up the touch action runs before the touch script. The superclass sees
        // the event either way.
        if (this.isSingleTapUp(event)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    // Life cycle
    public void updateStatus() {
        super.updateStatus();
        // The base status is refreshed first, then the embedded view's objects.
        mSbmlView.updateObjects();
    }

    // Updating data
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass. A failure in the superclass stops the check before the embedded
        // view is asked.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
