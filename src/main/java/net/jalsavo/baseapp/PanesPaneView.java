/*
 * Hosts a scrolling SBML content view that fills the pane, and passes object lookups, form data,
 * keyboard, key and direction input and lifecycle events through to it. setDisplayUnit picks the
 * SBML file by a three-step fallback (unit-specific, scene-specific, default) and loads it with a
 * one-based NUMBER value taken from the pane index. When background loading is on, activation
 * happens in whichever of didAppear and sbmlViewDidFinishLoading runs second; mLoadingDone and
 * mRequestToAppear coordinate the two. initSubviews must run before any other method here, because
 * nearly all of them dereference the SBML view it creates.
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
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesPaneView extends PanesBaseView {

    /**
     * Created once in initSubviews and used by nearly every method. release clears its delegate
     * and releases it.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Zero-based pane position. getEnvironment and getTemplateVariables expose it as a one-based
     * string, so index 0 becomes "1".
     */
    private int mIndex;
    /**
     * Set true by sbmlViewDidFinishLoading. Only setDisplayUnit resets it to false, and only when
     * background loading is used; it starts false by Java default.
     */
    private boolean mLoadingDone;
    /**
     * True while didAppear has arrived but background loading has not finished, so activation is
     * pending. sbmlViewDidFinishLoading and didDisappear clear it, and while it is set, suspend
     * and resume are skipped.
     */
    private boolean mRequestToAppear;

    public PanesPaneView(Context context) {
        super(context);
    }

    public PanesPaneView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesPaneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //----------------------------------------------------------------------------------------------
    // BKView overrides.
    //----------------------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Transparent so that whatever lies behind the pane stays visible.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The frame is taken from this view's bounds at creation time; the autoresizing mask below
        // keeps it matched afterwards.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // 幅と高さを自動的にリサイズする.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registering as delegate is what routes sbmlViewDidFinishLoading back to this view.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectViewDelegate implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView view) {
        super.sbmlViewDidFinishLoading(view);
        // True only if didAppear came first and deferred activation, so the deferred activation is
        // carried out here instead.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
        // Cleared after a possible activation, so that a later didDisappear takes the full
        // deactivation path.
        mRequestToAppear = false;
        // Lets a later didAppear activate objects at once instead of deferring again.
        mLoadingDone = true;
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectView overrides.
    //----------------------------------------------------------------------------------------------

    @Override
    public void updateStatus() {
        super.updateStatus();
        // The base status is updated first, then the objects hosted in the SBML view.
        mSbmlView.updateObjects();
    }

    //----------------------------------------------------------------------------------------------
    // Index accessors.
    //----------------------------------------------------------------------------------------------

    public void setIndex(int index) {
        // Must be set before setDisplayUnit, because loading reads mIndex through getEnvironment
        // and getTemplateVariables.
        mIndex = index;
    }

    public int getIndex() {
        return(mIndex);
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
        // Only the SBML view's objects are reported; the base class's own list is not merged in.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    //----------------------------------------------------------------------------------------------
    // PapyrusObjectHoldable implementations.
    //----------------------------------------------------------------------------------------------

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // まず、自身が保持する objects から検索する.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        // A match among this view's own objects wins; the SBML view is searched only when the base
        // search returns null.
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
        // Reverses the usual order: the SBML view's screenshot object takes priority over this
        // view's own.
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
        // Own matches come first, then the SBML view's. Duplicates are not removed, and the list
        // from the base class must accept addAll.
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
        // A null result means the identifier was not found among own objects, so the search falls
        // through.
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
        // Both levels must pass. Because of the early return, the SBML view is not validated when
        // the base validation fails.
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
        // Contents count as valid once the SBML view holds a page; before a load has produced one,
        // this is false.
        return mSbmlView.getPage() != null;
    }

    @Override
    public void keyboardWillHide() {
        // Keyboard notifications go straight to the SBML view; the base class is not called.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // The name is resolved before the loading flags are set, since loadContentsOfFileNamed
        // needs it below.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // The two flags are set before the load starts, so the load uses them.
        // needsBackgroundLoading reads getDisplayUnit after the base call above.
        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            // Reset only in background mode. In foreground mode the stale value does no harm,
            // because didAppear then ignores mLoadingDone.
            mLoadingDone = false;
        }
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // background loading モードの時、didAppear と sbmlViewDidFinishLoading の
        // いずれか後に呼ばれたほうでオブジェクトを activate する.
        if (!mSbmlView.usesBackgroundLoading() || mLoadingDone) {
            // Taken at once in foreground mode or when loading has already finished. Example: with
            // background loading on, if didAppear runs before loading ends, mLoadingDone is false,
            // so the else branch defers to sbmlViewDidFinishLoading.
            mSbmlView.activateObjects();
            didActivateObjects();
        } else {
            // Defers activation; sbmlViewDidFinishLoading reads this flag and activates then.
            mRequestToAppear = true;
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // オブジェクトを deactivate する.
        // 上述の同じ理由で body 部の deactivate に関してはいずれか後に呼ばれたほうで行う.
        if (!mSbmlView.usesBackgroundLoading() || !mRequestToAppear) {
            // Full deactivation path, used when objects were activated or nothing is pending.
            // Resetting the background to transparent and calling didDeactivateObjects happen only
            // here.
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            didDeactivateObjects();
        } else {
            // Activation is still pending, so didActivateObjects never ran. Only deactivateObjects
            // is called, leaving didDeactivateObjects unpaired with nothing.
            mSbmlView.deactivateObjects();
        }
        // Cleared so that a load finishing after the pane has disappeared does not activate
        // objects.
        mRequestToAppear = false;
    }

    public void didAppearOnOwner() {
        // 導入ポップアップを表示する.
        presentGuidePopup();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // While activation is pending, objects are not yet active, so suspend is skipped.
        // didResume applies the same check.
        if (!mRequestToAppear) {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        if (!mRequestToAppear) {
            mSbmlView.resumeObjects();
        }
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The transient unit is compared by identity and always uses background loading; any other
        // unit follows the owner's setting.
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return(true);
        }
        return(getOwner().needsBackgroundLoading());
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        // The name comes from the fallback chain below, which returns the default name even when
        // no file exists. The path lookup therefore repeats the check, and a null path hands over
        // to the base loader.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                public void run(Object object) {
                    // The result is cast before it reaches the caller's handler; a value of
                    // another type would throw ClassCastException here.
                    BKScriptContext scriptContext = (BKScriptContext)object;
                    handler.run(scriptContext);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // The base map is extended with a one-based pane number. For example, mIndex 2 gives "3".
        environment.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return(environment);
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // Template variables get the same NUMBER key and value as the environment.
        variables.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return(variables);
    }

    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name, when present, replaces its name in the file names below.
        // getOwner must not return null.
        String sceneDef = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        // 1. 単体コンテンツを優先する.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // A unit identifier such as "unit7" gives "unit7_pane.sbml". This form is tried only
            // when the unit has its own SBML and the loader finds the file.
            String specifiedSbmlName = String.format("%s_pane.sbml", displayUnit.getIdentifier());
            String specifiedSbmlPath = resourceLoader.getResourcePathWithName(specifiedSbmlName);
            if (specifiedSbmlPath != null) {
                return(specifiedSbmlName);
            }
        }
        // 2. sbml を参照する.
        String normalSbmlName = String.format("panes_%s_pane.sbml", sceneDef);
        // A sceneDef of "news", for example, gives "panes_news_pane.sbml", which is tried when the
        // unit-specific file is absent.
        String normalSbmlPath = resourceLoader.getResourcePathWithName(normalSbmlName);
        if (normalSbmlPath != null) {
            return(normalSbmlName);
        }
        // 3. 上記２ファイルが存在しない場合はデフォルトを返す.
        return("panes_default_pane.sbml");
    }

    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sceneDef = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        // 1. 単体コンテンツを優先する.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // The unit-specific script is gated on hasOwnSbml as well; there is no separate flag
            // for scripts.
            String specifiedScriptName = String.format("%s_pane.js", displayUnit.getIdentifier());
            String specifiedScriptPath = resourceLoader.getResourcePathWithName(specifiedScriptName);
            if (specifiedScriptPath != null) {
                return(specifiedScriptName);
            }
        }
        // 2. script を参照する.
        String normalScriptName = String.format("panes_%s_pane.js", sceneDef);
        // Same scene-based fallback as the SBML name, with a .js suffix.
        String normalScriptPath = resourceLoader.getResourcePathWithName(normalScriptName);
        if (normalScriptPath != null) {
            return(normalScriptName);
        }
        // 3. 上記２ファイルが存在しない場合はデフォルトを返す.
        return("panes_default_pane.js");
    }

    @Override
    public String getScreenName() {
        // With a unit set, the screen name is the resolved SBML file name, recomputed through the
        // resource loader on each call.
        if (getDisplayUnit() != null) {
            return getSbmlNameForDisplayUnit(getDisplayUnit());
        }
        return(super.getScreenName());
    }

    @Override
    public UIScrollView getInnerScrollView() {
        // The scroll view inside the SBML view is exposed as this screen's inner scroll view.
        return mSbmlView.getScrollView();
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap, the action runs and then the script, both before the base class
        // receives the event.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The SBML view gets the first chance at input; the base class handles it only when the
        // SBML view returns false. The key and back handlers below follow the same order.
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
        // The delegate is cleared before the SBML view is released, so this view is no longer
        // registered for its callbacks.
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
