/*
 * Header pane that draws its content through an embedded PapyrusSbmlView. When a display unit is
 * set, it picks a markup file name by falling back from a unit-specific file to an owner-named
 * file to a default. It then loads that file with the environment and template variables assembled
 * by PanesBaseView. Lifecycle calls, key and direction input, keyboard changes, object lookups and
 * form validation are forwarded to the embedded view. That view is created in initSubviews, which
 * most overrides rely on having run. Loading the script context resolves a script file by the same
 * fallback rules.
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

public class PanesHeaderView extends PanesBaseView {

    /**
     * Embedded view holding the loaded header content; created in initSubviews, detached and
     * released in release.
     */
    private PapyrusSbmlView mSbmlView;

    public PanesHeaderView(Context context) {
        super(context);
    }

    public PanesHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // The embedded objects are activated after the base appears, and didActivateObjects is
        // signalled only once they are active.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // The background is reset to transparent on each disappearance, matching the value set in
        // initSubviews.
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
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // The base view is asked first and the embedded view only when the base returns null, so
        // base form data wins for a shared identifier.
        HashMap<String, Object> data = super.getFormDataForIdentifier(formIdentifier);
        if (data != null)
            return data;
        else
            return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null)
            return objectView;
        else
            return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike the other lookups, the embedded view takes priority here and the base is only the
        // fallback.
        PapyrusObjectView screenView = mSbmlView.getObjectViewForScreenshot();
        if (screenView != null)
            return screenView;
        else
            return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
        // The embedded view's matches are appended to the list the base returned, so base matches
        // come first. addAll is called on the base result, so that result must be non-null.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Reports only the embedded view's objects; super is not consulted.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Returns the first of three candidate names that the resource loader can find, preferring the
     * owner's alternate name over its plain name. The last candidate is returned without an
     * existence check, so a name is always returned.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        String result;
        PapyrusResourceLoader loader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null)? getOwner().getAlternateName() : getOwner().getName();

        //
        // 1. display_unit_ID_header.sbml
        //
        if (unit != null && unit.hasOwnSbml()) {
            // Example: a unit with identifier "promo" and its own markup yields
            // "promo_header.sbml". It is used only if the loader finds a path for it; otherwise
            // the owner-named file is tried.
            result = String.format("%s_header.sbml", unit.getIdentifier());
            if (loader.getResourcePathWithName(result) != null)
                return result;
        }

        //
        // 2. panes_{ownerName}_header.sbml
        //
        result = String.format("panes_%s_header.sbml", ownerName);
        // Example: an owner with no alternate name and name "home" gives "panes_home_header.sbml".
        if (loader.getResourcePathWithName(result) != null)
            return result;

        //
        // 3. panes_default_header.sbml
        //
        return "panes_default_header.sbml";
    }

    /**
     * Same three-step fallback as the markup name, with a .js suffix. The unit-specific step is
     * also gated on hasOwnSbml, so a unit without its own markup never gets a unit-specific
     * script.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit unit) {
        String result;
        PapyrusResourceLoader loader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null)? getOwner().getAlternateName() : getOwner().getName();

        //
        // 1. display_unit_ID_header.js
        //
        if (unit != null && unit.hasOwnSbml()) {
            result = String.format("%s_header.js", unit.getIdentifier());
            if (loader.getResourcePathWithName(result) != null)
                return result;
        }

        //
        // 2. panes_{ownerName}_header.js
        //
        result = String.format("panes_%s_header.js", ownerName);
        if (loader.getResourcePathWithName(result) != null)
            return result;

        //
        // 3. panes_default_header.js
        //
        return "panes_default_header.js";
    }

    @Override
    public Size getSizeThatFits(Size maximumSize) {
        return mSbmlView.getSizeThatFits(maximumSize);
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The embedded view gets first refusal, and the event reaches the base only when the
        // embedded view does not consume it. Direction and key events below follow the same order.
        if (mSbmlView.handleBackPressed(backKeyPressed))
            return true;
        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction))
            return true;
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the embedded view has a page loaded.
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

        // Created at the current bounds and given a flexible mask so it resizes with this view.
        // This view registers as its delegate before the subview is added.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void keyboardWillHide() {
        // Keyboard changes go only to the embedded view; super is not called here or in
        // keyboardWillShowForHeight.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        mSbmlView.keyboardWillShowForHeight(keyboardHeight);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The resolved name may be the unchecked default, hence the null check on its path. With
        // no script file, the base view's loading is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object parameter) {
                    // The loaded result arrives as an Object and is cast to a script context
                    // before the caller's handler receives it.
                    BKScriptContext scriptContext = (BKScriptContext) parameter;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public void release() {
        // Base release runs first. The delegate is cleared before the embedded view is released,
        // so the embedded view no longer holds a reference back to this view.
        super.release();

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

        // The file name is resolved after super.setDisplayUnit. The fallback choice and the
        // environment and template variables are therefore gathered once the base has taken the
        // new unit.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap fires the pane's touch action and then its touch script. super.touchesEnded
        // runs for every touch, tap or not.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Embedded objects are refreshed after the base updates its own status.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Both validations must pass, and the embedded view is not checked once the base fails.
        if (super.validateFormDataForIdentifier(formIdentifier) == false)
            return false;
        if (mSbmlView.validateFormDataForIdentifier(formIdentifier) == false)
            return false;
        return true;
    }

}
