/*
 * Shows a showcase's search intro page by loading an sbml file into a PapyrusSbmlScrollView that
 * fills the view and takes this view as its delegate. setDisplayUnit picks the file through a
 * fallback chain of resource names, and loadScriptContextWithHandler picks a script through the
 * matching .js chain. Lifecycle, keyboard and status calls are forwarded to the scroll view. Input
 * goes to the scroll view first and reaches the base view only when unhandled, while identifier
 * lookups ask the base view first. mSbmlView is set only in initSubviews, so every forwarding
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
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseSearchIntroView extends ShowcaseBaseView {

    /**
     * Created in initSubviews and released in release(); holds the loaded page and its objects.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseSearchIntroView(Context context) {
        super(context);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseSearchIntroView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated after the base view's appear handling and before
        // didActivateObjects is reported.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // The background is reset to transparent after the objects are deactivated.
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
    public HashMap<String, Object> getFormDataForIdentifier(final String identifier) {
        // Base view data wins; the sbml view is asked only when the base returns null.
        HashMap<String, Object> data = super.getFormDataForIdentifier(identifier);
        if (data != null)
            return data;

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView != null)
            return objectView;

        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Prefers the sbml view's object view.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null)
            return objectView;

        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(final String groupName) {
        // Returns union of object views.
        ArrayList<PapyrusObjectView> ret = super.getObjectViewsForGroup(groupName);
        // Base results come first and the sbml view's are appended to the same list, with no
        // duplicate removal.
        ret.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        return ret;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(final String ownerName) {
        // Returns union of object views.
        ArrayList<PapyrusObjectView> ret = super.getObjectViewsForOwner(ownerName);
        ret.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        return ret;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the sbml view's objects are returned; the base view's are not included.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Tries names in order and returns the first one the resource loader resolves: the unit's
     * "<id>_search_intro.sbml" if the unit has its own sbml, then, with a category set, the
     * category's own "<id>_search_intro.sbml" and "category_<showcase>_search_intro.sbml", then
     * "showcase_<showcase>_search_intro.sbml". E.g. unit "u1" without its own sbml, no category,
     * showcase "books": "showcase_books_search_intro.sbml" if present, else the default name,
     * which is returned without a lookup.
     */
    public String getSbmlNameForDisplayUnit(final DisplayUnit displayUnit) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName;
        // The owner's alternate name, when non-null, takes the place of its name in the
        // showcase-based file names.
        if (getOwner().getAlternateName() != null)
            showcaseName = getOwner().getAlternateName();
        else
            showcaseName = getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_search_intro.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_search_intro.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }
            // This name uses the showcase name, not the category identifier.
            sbmlName = String.format("category_%s_search_intro.sbml", showcaseName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        sbmlName = String.format("showcase_%s_search_intro.sbml", showcaseName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;
        return "showcase_default_search_intro.sbml";
    }

    /**
     * Same fallback order as getSbmlNameForDisplayUnit with ".js" names; the unit and category
     * steps are still gated by hasOwnSbml.
     */
    public String getScriptNameForDisplayUnit(final DisplayUnit displayUnit) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String showcaseName;
        if (getOwner().getAlternateName() != null)
            showcaseName = getOwner().getAlternateName();
        else
            showcaseName = getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_search_intro.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_search_intro.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }
            scriptName = String.format("category_%s_search_intro.js", showcaseName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }
        scriptName = String.format("showcase_%s_search_intro.js", showcaseName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;
        return "showcase_default_search_intro.js";
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The sbml view gets first chance; the base view handles the event only if the sbml view
        // returns false, and the direction and key handlers below follow the same order.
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
        // Contents count as valid once the sbml view has a loaded page.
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

        // Sized to this view's bounds; the flexible mask lets it follow later size changes.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // Flexible width and height.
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

    /**
     * The chosen name may be the default, which can still fail to resolve; only then does the base
     * view's script loading run.
     */
    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object result) {
                    BKScriptContext context = (BKScriptContext) result;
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
        // The delegate link back to this view is cleared before the scroll view is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // Base setup runs first; the load options are then set before loading, so they apply to
        // this load.
        super.setDisplayUnit(displayUnit, catalog);

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap the configured action runs before the script; the base view still
        // receives every touch end.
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
        // Both the base and the sbml view must accept; the sbml view is not consulted once the
        // base rejects.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

}
