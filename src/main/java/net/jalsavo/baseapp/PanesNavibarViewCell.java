/*
 * One numbered, selectable cell of a panes navigation bar, drawn through an embedded
 * PapyrusSbmlView. It adds its one-based position and, when selected, a "selected" state to the
 * environment, so the markup loaded in setDisplayUnit can differ per cell and per state. Changing
 * the selection reloads the data when a catalog is set. Markup and script files are resolved
 * through a unit, owner, default fallback using navibar_cell names. Lifecycle, input, keyboard,
 * lookup and validation calls are forwarded to the embedded view, which initSubviews must create
 * before most overrides run.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesNavibarViewCell extends PanesBaseView {

    /**
     * Selection flag; it feeds the STATE environment entry and isSelected.
     */
    private boolean mSelected;
    /**
     * Zero-based position set by setIndex, exposed in the environment as a one-based NUMBER.
     */
    private int mIndex;
    private PapyrusSbmlView mSbmlView;

    public PanesNavibarViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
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
        HashMap<String, String> env = super.getEnvironment();
        // Example: index 0 gives NUMBER "1", index 4 gives "5".
        env.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        // STATE is added only for a selected cell; for an unselected cell this method adds no
        // STATE entry.
        if (mSelected)
            env.put("STATE", "selected");
        return env;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Base form data wins, and the embedded view answers only when the base has none.
        HashMap<String, Object> data = super.getFormDataForIdentifier(formIdentifier);
        if (data != null)
            return data;
        else
            return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    public int getIndex() {
        return mIndex;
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
        // The screenshot lookup reverses the usual order: the embedded view first, the base only
        // if that returns null.
        PapyrusObjectView screenView = mSbmlView.getObjectViewForScreenshot();
        if (screenView != null)
            return screenView;
        else
            return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        // Results are merged into the list the base returned, with base matches first, so that
        // list has to be non-null.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);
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
        // Reports the embedded view's objects alone, without consulting super.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Probes up to two candidate names with the resource loader, then falls back to a default that
     * is returned unchecked, so callers always get a name. The owner's alternate name takes
     * precedence over its plain name.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        String result;
        PapyrusResourceLoader loader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null)? getOwner().getAlternateName() : getOwner().getName();

        //
        // 1. display_unit_ID_navibar_cell.sbml
        //
        if (unit != null && unit.hasOwnSbml()) {
            // Example: unit identifier "tab2" with its own markup tries "tab2_navibar_cell.sbml".
            // If the loader has no path for it, the owner file is tried next.
            result = String.format("%s_navibar_cell.sbml", unit.getIdentifier());
            if (loader.getResourcePathWithName(result) != null)
                return result;
        }

        //
        // 2. panes_{ownerName}_navibar_cell.sbml
        //
        result = String.format("panes_%s_navibar_cell.sbml", ownerName);
        // Example: alternate name "main" yields "panes_main_navibar_cell.sbml".
        if (loader.getResourcePathWithName(result) != null)
            return result;

        //
        // 3. panes_default_navibar_cell.sbml
        //
        return "panes_default_navibar_cell.sbml";
    }

    /**
     * Mirrors the markup lookup with a .js suffix, and the unit step is still gated on hasOwnSbml.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit unit) {
        String result;
        PapyrusResourceLoader loader = getResourceLoader();
        String ownerName = (getOwner().getAlternateName() != null)? getOwner().getAlternateName() : getOwner().getName();

        //
        // 1. display_unit_ID_navibar_cell.js
        //
        if (unit != null && unit.hasOwnSbml()) {
            result = String.format("%s_navibar_cell.js", unit.getIdentifier());
            if (loader.getResourcePathWithName(result) != null)
                return result;
        }

        //
        // 2. panes_{ownerName}_navibar_cell.js
        //
        result = String.format("panes_%s_navibar_cell.js", ownerName);
        if (loader.getResourcePathWithName(result) != null)
            return result;

        //
        // 3. panes_default_navibar_cell.js
        //
        return "panes_default_navibar_cell.js";
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The embedded view handles the back press first, and only an unconsumed press reaches the
        // base. Direction and key handlers below follow the same order.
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
        // True only after the embedded view holds a loaded page.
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

        // Sized to the current bounds with a flexible mask so it tracks this cell's size. It is
        // kept transparent and delegates to this cell.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void keyboardWillHide() {
        // Only the embedded view is told about keyboard changes; super is not called.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        mSbmlView.keyboardWillShowForHeight(keyboardHeight);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        // The name may be the unchecked default, so a null path sends loading to the base
        // implementation.
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object parameter) {
                    // The loaded result is cast to a script context before it is handed to the
                    // caller's handler.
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
        super.release();

        // The delegate is cleared before release, so the embedded view keeps no reference to this
        // cell.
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

        // Resolved after the base takes the new unit, and loaded with the environment built at
        // this moment. The current NUMBER and STATE values therefore go into the markup.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    /**
     * Only stores the index; nothing is reloaded here, so the new NUMBER appears the next time the
     * environment is built.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public void setSelected(boolean selected) {
        // Calls with the current value do nothing. A real change updates the flag and triggers
        // reloadData only when a catalog is set.
        if (mSelected != selected) {
            mSelected = selected;
            if (getCatalog() != null)
                reloadData();
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap runs the touch action, then the touch script; super.touchesEnded still runs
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
        // Embedded objects are updated after the base status update.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // The base check runs first, and a failure there skips the embedded view's validation.
        if (super.validateFormDataForIdentifier(formIdentifier) == false)
            return false;
        if (mSbmlView.validateFormDataForIdentifier(formIdentifier) == false)
            return false;
        return true;
    }

}
