/*
 * Hosts one PapyrusSbmlView that fills the cell and passes lifecycle, input, lookup and form calls
 * to it, usually trying the parent class first for lookups and the SBML view first for input.
 * setDisplayUnit picks an SBML file by trying resource names from most to least specific, then
 * starts loading it, in the background when the owner asks for that and the unit isn't transient.
 * With background loading, a didAppear that comes before loading finishes only sets
 * mRequestToAppear, and sbmlViewDidFinishLoading does the activation later. Selection and focus
 * set the STATE environment value and trigger reloadData, while a separate overlay view shows
 * highlighting through its alpha.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * A cell to show single SBML page.
 */
public class ShowcaseViewCell extends ShowcaseBaseView {

    /**
     * Created in initSubviews; every forwarding method below assumes that has already run.
     */
    private PapyrusSbmlView mSbmlView;
    private boolean mSelected;
    private boolean mFocused;
    private boolean mHighlighted;
    /**
     * Position of the cell, given to SBML and templates as mIndex+1, so index 0 shows as NUMBER
     * "1".
     */
    private int mIndex;
    /**
     * Only stored and returned here; the cell itself never reads it.
     */
    private int mLoadSignature;
    /**
     * Overlay shown while highlighted; it is kept at alpha 0 otherwise instead of being removed.
     */
    private UIView mSelectedView;
    /**
     * Reset to false only when a background load starts, and set to true when any load finishes.
     */
    private boolean mLoadingDone;
    /**
     * True while didAppear has arrived but the background load hasn't finished; while it is set,
     * resume and suspend are not passed on and the finish callback activates the objects.
     */
    private boolean mRequestToAppear;

    public ShowcaseViewCell(Context context) {
        super(context);
    }

    public ShowcaseViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Builds the cell through the (Context, Rect) constructor with a frame of the given size; any
     * failure, such as a missing constructor or a class that isn't a ShowcaseViewCell, returns
     * null.
     */
    public static ShowcaseViewCell createViewForClass(Class cls, Context context, Size size) {
        try {
            return (ShowcaseViewCell)cls.getConstructor(new Class[]{Context.class,Rect.class}).newInstance(context, new Rect(size));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects can't be activated before the page exists, so the call is recorded and done
        // later in sbmlViewDidFinishLoading.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        } else {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // A pending appear request means the page never finished loading, so didDeactivateObjects
        // is skipped to match the didActivateObjects call that never happened.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            // This routine is called, before the page is loaded.
            mSbmlView.deactivateObjects();
        } else {
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            didDeactivateObjects();
        }

        // Cleared so that a load finishing after the cell has disappeared doesn't activate objects
        // on an invisible cell.
        mRequestToAppear = false;
    }

    @Override
    public void didResume() {
        super.didResume();

        // While an appear request is pending the objects aren't active yet, so there is nothing to
        // resume.
        if (!mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        if (!mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        // Copying the parent map means the puts below change only this result. Focused is written
        // after selected, so a cell that is both gets STATE "focused".
        HashMap<String,String> environment = new HashMap<String,String>(super.getEnvironment());
        if (mSelected) environment.put("STATE","selected");
        if (mFocused) environment.put("STATE","focused");
        environment.put("NUMBER", NSString.getStringWithInteger(mIndex+1));
        return environment;
    }

    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String name) {
        // The parent class is asked first, and the SBML view is used only when the parent returns
        // null.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(name);
        if (formData != null) return formData;

        return mSbmlView.getFormDataForIdentifier(name);
    }

    public int getIndex() {
        return mIndex;
    }

    public int getLoadSignature() {
        return mLoadSignature;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null) return objectView;

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike the other lookups, the SBML view is asked first here, and the parent class is the
        // fallback.
        PapyrusObjectView objectViewForScreenshot = mSbmlView.getObjectViewForScreenshot();
        if (objectViewForScreenshot != null) return objectViewForScreenshot;

        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Appends the SBML view's matches to the list returned by the parent class, so the
        // parent's views come first.
        ArrayList<PapyrusObjectView> list = super.getObjectViewsForGroup(group);
        list.addAll(mSbmlView.getObjectViewsForGroup(group));
        return list;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String name) {
        ArrayList<PapyrusObjectView> list = super.getObjectViewsForOwner(name);
        list.addAll(mSbmlView.getObjectViewsForOwner(name));
        return list;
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
     * Returns the first name the resource loader can resolve. The search goes from the unit's own
     * name (only if hasOwnSbml), to the owner's category, to the category_<base> name, to the
     * showcase_<base> name, and last to the showcase default, each tried with the template first
     * and then without it. The final fallback is returned without checking that it exists. For
     * example, a unit "X" with template "grid" tries "X_grid_cell.sbml" and then "X_cell.sbml"
     * before any category name.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The alternate name, when the owner has one, replaces the plain name in every base-name
        // pattern.
        String baseName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String path;
        String template = "";

        // A null unit keeps the template empty, so every template variant is skipped.
        if (displayUnit != null) {
            template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        }

        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            if (displayUnit.hasOwnSbml()) {
                if (template.length() > 0) {
                    path = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("%s_cell.sbml", displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (template.length() > 0) {
                        path = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
                        if (resourceLoader.getResourcePathWithName(path) != null) return path;
                    }
                    path = String.format("%s_cell.sbml", category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                if (template.length() > 0) {
                    path = String.format("category_%s_%s_cell.sbml", baseName, template);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("category_%s_cell.sbml", baseName);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (template.length() > 0) {
                path = String.format("showcase_%s_%s_cell.sbml", baseName, template);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            path = String.format("showcase_%s_cell.sbml", baseName);
            if (resourceLoader.getResourcePathWithName(path) != null) return path;

            if (template.length() > 0) {
                path = String.format("showcase_default_%s_cell.sbml", template);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }

            return "showcase_default_cell.sbml";
        } else {
            String type;

            if (displayUnit != null) {
                type = "transient";
            } else {
                type = "empty";
            }

            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (template.length() > 0) {
                        path = String.format("%s_%s_%s_cell.sbml", category.getIdentifier(), template, type);
                        if (resourceLoader.getResourcePathWithName(path) != null) return path;
                    }
                    path = String.format("%s_%s_cell.sbml", category.getIdentifier(), type);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                if (template.length() > 0) {
                    path = String.format("category_%s_%s_%s_cell.sbml", baseName, template, type);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("category_%s_%s_cell.sbml", baseName, type);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (template.length() > 0) {
                path = String.format("showcase_%s_%s_%s_cell.sbml", baseName, template, type);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            path = String.format("showcase_%s_%s_cell.sbml", baseName, type);
            if (resourceLoader.getResourcePathWithName(path) != null) return path;

            return String.format("showcase_default_%s_cell.sbml", type);
        }
    }

    /**
     * Follows the same fallback order as getSbmlNameForDisplayUnit, but with .js names. hasOwnSbml
     * also decides whether names based on the unit or the category are tried here.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String baseName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String path;
        String template = "";

        if (displayUnit != null) {
            template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        }

        if (displayUnit != null && displayUnit != DisplayUnit.getTransient()) {
            if (displayUnit.hasOwnSbml()) {
                if (template.length() > 0) {
                    path = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("%s_cell.js", displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (template.length() > 0) {
                        path = String.format("%s_%s_cell.js", category.getIdentifier(), template);
                        if (resourceLoader.getResourcePathWithName(path) != null) return path;
                    }
                    path = String.format("%s_cell.js", category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                if (template.length() > 0) {
                    path = String.format("category_%s_%s_cell.js", baseName, template);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("category_%s_cell.js", baseName);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (template.length() > 0) {
                path = String.format("showcase_%s_%s_cell.js", baseName, template);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            path = String.format("showcase_%s_cell.js", baseName);
            if (resourceLoader.getResourcePathWithName(path) != null) return path;

            if (template.length() > 0) {
                path = String.format("showcase_default_%s_cell.js", template);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }

            // Returned without an existence check; loadScriptContextWithHandler resolves it and
            // falls back to the parent class if it is missing.
            return "showcase_default_cell.js";
        } else {
            String type;

            if (displayUnit != null) {
                type = "transient";
            } else {
                type = "empty";
            }

            if (category != null) {
                if (category.hasOwnSbml()) {
                    if (template.length() > 0) {
                        path = String.format("%s_%s_%s_cell.js", category.getIdentifier(), template, type);
                        if (resourceLoader.getResourcePathWithName(path) != null) return path;
                    }
                    path = String.format("%s_%s_cell.js", category.getIdentifier(), type);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                if (template.length() > 0) {
                    path = String.format("category_%s_%s_%s_cell.js", baseName, template, type);
                    if (resourceLoader.getResourcePathWithName(path) != null) return path;
                }
                path = String.format("category_%s_%s_cell.js", baseName, type);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            if (template.length() > 0) {
                path = String.format("showcase_%s_%s_%s_cell.js", baseName, template, type);
                if (resourceLoader.getResourcePathWithName(path) != null) return path;
            }
            path = String.format("showcase_%s_%s_cell.js", baseName, type);
            if (resourceLoader.getResourcePathWithName(path) != null) return path;

            return String.format("showcase_default_%s_cell.js", type);
        }
    }

    public UIView getSelectedView() {
        return mSelectedView;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String,String> templateVariables = super.getTemplateVariables();
        // Writes into the map returned by the parent class, unlike getEnvironment, which works on
        // a copy.
        templateVariables.put("NUMBER", NSString.getStringWithInteger(mIndex+1));
        return templateVariables;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The SBML view gets the first chance at back handling, and the parent class only sees the
        // events it doesn't consume.
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return true;
        } else {
            return super.handleBackPressed(backKeyPressed);
        }
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction)) {
            return true;
        } else {
            return super.handleDirection(direction);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.handleKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the SBML view holds a page.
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
        // Sized to the cell's bounds at creation; the autoresizing mask keeps it filling the cell
        // afterwards.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Flexible width and height
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this cell receive sbmlViewDidFinishLoading.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    public boolean isFocusedCell() {
        return mFocused;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float keyboardRatio) {
        mSbmlView.keyboardWillShowForHeight(keyboardRatio);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The name may be the unchecked default, so a null path here sends the request to the
        // parent class.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The loaded result is passed on as a BKScriptContext to the caller's handler.
                    BKScriptContext scriptContext = (BKScriptContext)result;
                    handler.run(scriptContext);
                };
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    public boolean needsBackgroundLoading() {
        // Transient units always load right away, whatever the owner prefers.
        if (getDisplayUnit() == DisplayUnit.getTransient()) return false;
        return getOwner().needsBackgroundLoading();
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before release so the SBML view can't call back into a released
        // cell.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // The owner is told which index finished loading before any deferred activation runs.
        getOwner().didFinishLoadingCellAtIndex(this, mIndex);
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The environment and template variables are taken now, including STATE and NUMBER, so an
        // index set after this call isn't seen until the next reload.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The load mode must be set before loadContentsOfFileNamed, and mLoadingDone is reset only
        // when that mode is background.
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public void setFocused(boolean value) {
        // Reloads only when the value actually changes and a catalog is present, so repeated calls
        // with the same value cost nothing.
        if (mFocused != value) {
            mFocused = value;
            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    public void setHighlighted(boolean value) {
        mHighlighted = value;
        if (mSelectedView != null) {
            // Raised above the SBML view, then faded over a duration of 60 to full or zero
            // opacity.
            bringChildToFront(mSelectedView);
            BKAnimator.animateWithDuration(60, new Runnable() {
                @Override
                public void run() {
                    mSelectedView.setAlpha(mHighlighted ? 1 : 0);
                }
            });
        }
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setLoadSignature(int loadSignature) {
        mLoadSignature = loadSignature;
    }

    public void setSelected(boolean value) {
        if (mSelected != value) {
            mSelected = value;
            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    public void setSelectedColor(int color) {
        // The overlay matches the current bounds and ignores touches, so taps still reach the
        // content below it.
        UIView selectedView = new UIView(getContext(), getBounds());
        selectedView.setBackgroundColor(color);
        selectedView.setUserInteractionEnabled(false);
        setSelectedView(selectedView);
    }

    public void setSelectedView(UIView selectedView) {
        // Removes any previous overlay so only one is ever attached, and the new one starts hidden
        // unless the cell is highlighted.
        if (mSelectedView != null) {
            mSelectedView.removeFromSuperview();
        }
        mSelectedView = selectedView;
        if (!mHighlighted) {
            mSelectedView.setAlpha(0);
        }
        addView(mSelectedView);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap the action runs before the script, and both run before the parent class
        // handles the touch.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The SBML view's objects are refreshed after the parent class updates its status.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String name) {
        // Both checks must pass, and the SBML view isn't asked if the parent check already failed.
        if (!super.validateFormDataForIdentifier(name)) return false;

        return mSbmlView.validateFormDataForIdentifier(name);
    }
}
