/*
 * Toolbar counterpart of the pane view: it hosts a non-scrolling SBML view and passes object
 * lookups, form data, input and lifecycle events through to it. setDisplayUnit resolves the SBML
 * file by the same three-step fallback, with a toolbar suffix, and loads it directly without
 * background-loading flags. Because of that, didAppear and didDisappear activate and deactivate at
 * once with no deferral state. An optional navibar tile can be inserted beneath the SBML content,
 * and the toolbar's fitted size comes from the SBML view. initSubviews must run first, since every
 * forwarding method dereferences the SBML view.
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
import net.jalsavo.basekit.BKTileView;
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

public class PanesToolbarView extends PanesBaseView {

    /**
     * Created once in initSubviews. Unlike the pane, it is a plain SBML view rather than a
     * scrolling one.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Stays null until attachNavibarView is called; the rest of this class does not read it.
     */
    private BKTileView mNavibarView;

    public PanesToolbarView(Context context) {
        super(context);
    }

    public PanesToolbarView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //----------------------------------------------------------------------------------------------
    // BKView overrides.
    //----------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Transparent so that content behind the toolbar shows through.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The frame is taken from current bounds; the flexible-size mask keeps it matched when
        // this view resizes.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // 幅と高さを自動的にリサイズする.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registering as delegate routes SBML view callbacks to this view and its base class.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    //----------------------------------------------------------------------------------------------
    // Navibar view attachment.
    //----------------------------------------------------------------------------------------------

    public void attachNavibarView(BKTileView navibarView) {
        mNavibarView = navibarView;
        // Inserted at index 0, making it the first child of the SBML view, ahead of the loaded
        // content. Each call adds another view, and the field keeps only the last one.
        mSbmlView.addView(mNavibarView, 0);
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectView overrides.
    //----------------------------------------------------------------------------------------------

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The base status is updated first, then the objects in the SBML view.
        mSbmlView.updateObjects();
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectHolder implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the SBML view's objects are reported; the base list is not merged in.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectHolder implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // まず、自身が保持する objects から検索する.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        // Own objects take precedence; the SBML view is searched only when the base search returns
        // null.
        if (objectView != null) {
            return(objectView);
        }
        // 次に、sbml view が保持する objects から検索する.
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // まず、sbml view が保持する objects の画像を取得する.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        // The SBML view is checked first for the screenshot object, the reverse of the identifier
        // lookup order.
        if (objectView != null) {
            return(objectView);
        }
        // 次に、自身が保持する objects から画像を取得する.
        return(super.getObjectViewForScreenshot());
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String identifier) {
        // まず、自身が保持する objects から検索する.
        ArrayList<PapyrusObjectView> results = super.getObjectViewsForOwner(identifier);
        // 次に、sbml view が保持する objects から検索する.
        results.addAll(mSbmlView.getObjectViewsForOwner(identifier));
        // Own matches come first, then the SBML view's, with no duplicate removal. The base list
        // must accept addAll.
        return(results);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String identifier) {
        // まず、自身が保持する objects から検索する.
        ArrayList<PapyrusObjectView> results = super.getObjectViewsForGroup(identifier);
        // 次に、sbml view が保持する objects から検索する.
        results.addAll(mSbmlView.getObjectViewsForGroup(identifier));
        return(results);
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusFormItem implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // まず、自身が保持する objects から検索する.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        // A null result from the base class means no own match, so the SBML view is queried next.
        if (formData != null) {
            return(formData);
        }
        // 次に、sbml view が保持する objects から検索する.
        return(mSbmlView.getFormDataForIdentifier(identifier));
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusFormItemContainer implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both levels must pass. When the base validation fails, the SBML view is never asked.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return(false);
        }
        return(mSbmlView.validateFormDataForIdentifier(identifier));
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusSbmlScreen implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean hasValidContents() {
        // Valid once the SBML view holds a loaded page.
        return mSbmlView.getPage() != null;
    }

    @Override
    public void keyboardWillHide() {
        // Keyboard notifications go only to the SBML view.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // Unlike the pane, no background-loading or position flags are set before this load. No
        // NUMBER variable is added either, since getEnvironment and getTemplateVariables are not
        // overridden here.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Activates immediately, because there is no deferred-loading state to wait for.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        // The transparent background is restored after deactivation, before didDeactivateObjects
        // runs.
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Suspend and resume are always forwarded; there is no pending-activation check as in the
        // pane.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override
    public boolean reloadsWhenResize() {
        // Whether a resize reloads content is decided entirely by the SBML view.
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The script name falls back to a default that may not exist, so the path is checked
        // again; a null path hands over to the base loader.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                public void run(Object object) {
                    // The result is cast before it reaches the caller's handler; a value of
                    // another type would throw ClassCastException.
                    BKScriptContext scriptContext = (BKScriptContext)object;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name, when set, replaces its name in the scene-based file names.
        // getOwner must not return null.
        String sceneDef = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        // 1. 単体コンテンツを優先する.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // A unit identifier such as "unit7" gives "unit7_toolbar.sbml". It is used only if the
            // unit has its own SBML and the loader finds the file.
            String specifiedSbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
            String specifiedSbmlPath = resourceLoader.getResourcePathWithName(specifiedSbmlName);
            if (specifiedSbmlPath != null) {
                return(specifiedSbmlName);
            }
        }
        // 2. sbml を参照する.
        String normalSbmlName = String.format("panes_%s_toolbar.sbml", sceneDef);
        // A sceneDef of "news" gives "panes_news_toolbar.sbml", which is tried when no
        // unit-specific file applies.
        String normalSbmlPath = resourceLoader.getResourcePathWithName(normalSbmlName);
        if (normalSbmlPath != null) {
            return(normalSbmlName);
        }
        // 3. 上記２ファイルが存在しない場合はデフォルトを返す.
        return("panes_default_toolbar.sbml");
    }

    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sceneDef = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        // 1. 単体コンテンツを優先する.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // The script lookup is also gated on hasOwnSbml; there is no separate flag for
            // scripts.
            String specifiedScriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
            String specifiedScriptPath = resourceLoader.getResourcePathWithName(specifiedScriptName);
            if (specifiedScriptPath != null) {
                return(specifiedScriptName);
            }
        }
        // 2. script を参照する.
        String normalScriptName = String.format("panes_%s_toolbar.js", sceneDef);
        // Same scene-based fallback as the SBML name, with a .js suffix.
        String normalScriptPath = resourceLoader.getResourcePathWithName(normalScriptName);
        if (normalScriptPath != null) {
            return(normalScriptName);
        }
        // 3. 上記２ファイルが存在しない場合はデフォルトを返す.
        return("panes_default_toolbar.js");
    }

    @Override
    public Size getSizeThatFits(Size newSize) {
        // The toolbar's size is whatever the loaded SBML content reports for the proposed size.
        return mSbmlView.getSizeThatFits(newSize);
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap, the action runs and then the script, before the base class receives the
        // event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML view gets the first chance at input; the base class is consulted only when it
        // returns false. The key and back handlers below follow the same order.
        if (mSbmlView.handleDirection(direction)) {
            return(true);
        }
        return(super.handleDirection(direction));
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return(true);
        }
        return(super.handleBackPressed(backKeyPressed));
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyDown(keyCode, event)) {
            return(true);
        }
        return(super.handleKeyDown(keyCode, event));
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (mSbmlView.handleKeyUp(keyCode, event)) {
            return(true);
        }
        return(super.handleKeyUp(keyCode, event));
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before the SBML view is released, so this view is detached from
        // it first.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
