/*
 * Shows the store navigation bar for a catalog, a subcatalog or a category by hosting a full-size
 * SBML child view and loading into it a layout file chosen from the current selection. The
 * setCatalog and setCategory overloads build a synthetic catalog display unit and record the
 * subcatalog and category. Unless updating is suppressed, they then resolve the SBML name and load
 * it with environment and template variables that expose those two fields. Lifecycle, cache and
 * status calls go to the superclass and then to the child. Key, direction and back presses go to
 * the child first, and most object and form lookups ask the superclass before the child. A script
 * file is resolved with the same naming fallback as the layout.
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
import net.jalsavo.basekit.UIResponder;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * ストアカタログナビゲーションバービュー。
 */
public class StoreCatalogNavibarView extends StoreNavibarView {
    /**
     * Child that renders the loaded SBML layout; it is created in initSubviews, and the forwarding
     * methods here dereference it without a null check.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Category given to the last setCategory call; null after either setCatalog. It drives the
     * category branch of file-name resolution and the CATEGORY variable.
     */
    private DisplayUnit mCategory;
    /**
     * Subcatalog name from the last setter, or null when none was given; it selects
     * subcatalog-specific file names and the SUBCATALOG variable.
     */
    private String mSubcatalog;
    /**
     * When true, the setters still update the display unit and both fields but skip reloading the
     * SBML layout.
     */
    private boolean mAvoidsUpdating;

    public boolean avoidsUpdating() {
        return mAvoidsUpdating;
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // The child's objects are activated only after the superclass has appeared, and the hook
        // runs last, once they are active.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Reverses didAppear in the same order: the superclass first, then the child's objects,
        // then the hook. The child's background is also reset to transparent.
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

    public DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
        //
        // 指定したカテゴリがあればそれを、なければサブカタログの表示単位を返す。
        //
        DisplayUnit auxiliary = category;

        if (auxiliary == null) {
            if (subcatalog == null) {
                // A null subcatalog means the main one, so setCatalog(catalog), which passes null
                // for both arguments, gets the "__MAIN__" unit.
                subcatalog = "__MAIN__";
            }

            // May yield null; each caller in this class replaces a null result with an empty data
            // map.
            auxiliary = catalog.getDisplayUnitForSubcatalog(subcatalog);
        }

        return auxiliary;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // Adds the selection on top of the inherited environment; a key is not added when its
        // field is null, rather than being set to an empty value.
        HashMap<String, String> env = super.getEnvironment();

        if (mSubcatalog != null) {
            env.put("SUBCATALOG", mSubcatalog);
        }

        if (mCategory != null) {
            env.put("CATEGORY", mCategory.getIdentifier());
        }

        return env;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // Superclass forms take precedence, and the child is asked only when the superclass
        // returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formIdentifier);
        if (formData != null) {
            return formData;
        }

        return mSbmlView.getFormDataForIdentifier(formIdentifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectIdentifier);
        if (objectView != null) {
            return objectView;
        }

        return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Unlike the other lookups, the child is tried first here, and the superclass only when
        // the child has no view to capture.
        PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView != null) {
            return objectView;
        }

        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupIdentifier);
        // Appends the child's matches to the list the superclass returned, so superclass views
        // come first in the result; getObjectViewsForOwner merges the same way.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupIdentifier));

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerIdentifier) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerIdentifier);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerIdentifier));

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the child's objects are reported; nothing from the superclass is merged in.
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Picks the first layout file the resource loader can find, in this order: "<category
     * identifier>_navibar.sbml" when the category has its own SBML,
     * "category_<subcatalog>_navibar.sbml", "category_navibar.sbml", then, with or without a
     * category, "catalog_<subcatalog>_navibar.sbml". For example, a category without its own SBML
     * under subcatalog "kids" tries category_kids_navibar.sbml, category_navibar.sbml and
     * catalog_kids_navibar.sbml in turn.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName = null;
        
        // The three category names are tried only while a category is selected.
        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                String name = String.format("%s_navibar.sbml", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    sbmlName = name;
                }
            }

            if (sbmlName == null && mSubcatalog != null) {
                String name = String.format("category_%s_navibar.sbml", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    sbmlName = name;
                }
            }

            if (sbmlName == null) {
                if (resourceLoader.getResourcePathWithName("category_navibar.sbml") != null) {
                    sbmlName = "category_navibar.sbml";
                }
            }
        }

        if (sbmlName == null && mSubcatalog != null) {
            String name = String.format("catalog_%s_navibar.sbml", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                sbmlName = name;
            }
        }

        // The last fallback is returned without checking that the resource exists, so callers get
        // a name even when no file matches.
        if (sbmlName == null) {
            sbmlName = "catalog_navibar.sbml";
        }

        return sbmlName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with .js names in the same order, so a layout and its
     * script follow the same rules. The last fallback "catalog_navibar.js" is again returned
     * unchecked, and loadScriptContextWithHandler relies on that to notice when no script file
     * exists.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit unit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String jsName = null;

        if (mCategory != null) {
            if (mCategory.hasOwnSbml()) {
                String name = String.format("%s_navibar.js", mCategory.getIdentifier());
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    jsName = name;
                }
            }

            if (jsName == null && mSubcatalog != null) {
                String name = String.format("category_%s_navibar.js", mSubcatalog);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    jsName = name;
                }
            }

            if (jsName == null) {
                if (resourceLoader.getResourcePathWithName("category_navibar.js") != null) {
                    jsName = "category_navibar.js";
                }
            }
        }

        if (jsName == null && mSubcatalog != null) {
            String name = String.format("catalog_%s_navibar.js", mSubcatalog);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                jsName = name;
            }
        }

        if (jsName == null) {
            jsName = "catalog_navibar.js";
        }

        return jsName;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        // Adds the same two keys as getEnvironment to the inherited template variables, under the
        // same null rules.
        HashMap<String, String> variables = super.getTemplateVariables();

        if (mSubcatalog != null) {
            variables.put("SUBCATALOG", mSubcatalog);
        }

        if (mCategory != null) {
            variables.put("CATEGORY", mCategory.getIdentifier());
        }

        return variables;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        // The top section comes from the loaded layout, not from the superclass.
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The child gets the first chance at back, direction and key input; the superclass sees
        // the event only when the child returns false.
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
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        //
        // SBMLビュー。
        //
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Sized to this view's bounds and resized with it, so the layout fills the navigation bar.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The child reports back to this view as its delegate; release clears this link.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void keyboardWillHide() {
        // Keyboard changes are forwarded only to the child, without calling the superclass.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
    }

    @Override
    public void loadScriptContextWithHandler(RunBlock handler) {
        DisplayUnit displayUnit = getDisplayUnit();
        String scriptName = getScriptNameForDisplayUnit(displayUnit);
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // A null path, which happens when even catalog_navibar.js is missing, hands script loading
        // to the superclass.
        String scriptFile = resourceLoader.getResourcePathWithName(scriptName);
        if (scriptFile != null) {
            loadScriptContentsOfFileWithHandler(scriptFile, new RunBlock() {
                @Override
                public void run(Object context) {
                    // The loaded context is cast to BKScriptContext before it reaches the caller's
                    // handler.
                    BKScriptContext scriptContext = (BKScriptContext) context;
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

        // The delegate link back to this view is cleared before the child is released.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    public void setAvoidsUpdating(boolean avoidsUpdating) {
        mAvoidsUpdating = avoidsUpdating;
    }

    public void setCatalog(StoreCatalog catalog) {
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, null);
        HashMap dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<>();
        // The synthetic unit is built from the literals "__CATALOG__" and "catalog", the catalog
        // identifier and the auxiliary unit's data dictionary. Here that unit is the main
        // subcatalog's unit.
        DisplayUnit unit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        super.setDisplayUnit(unit, catalog);

        // Both fields must be set before the name lookup and the two variable maps below, which
        // all read them. Setting them later would load the layout for the previous selection; the
        // other setters keep the same order.
        mSubcatalog = null;
        mCategory = null;

        if (!mAvoidsUpdating) {
            String sbmlName = getSbmlNameForDisplayUnit(unit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setCatalog(StoreCatalog catalog, String subcatalog) {
        // Same as setCatalog(catalog), except that the data comes from the named subcatalog's unit
        // and the subcatalog is kept for file names and variables.
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
        HashMap dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<>();
        DisplayUnit unit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        super.setDisplayUnit(unit, catalog);

        mSubcatalog = subcatalog;
        mCategory = null;

        if (!mAvoidsUpdating) {
            String sbmlName = getSbmlNameForDisplayUnit(unit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setCategory(DisplayUnit category, StoreCatalog catalog) {
        // The category supplies the data dictionary. The subcatalog is cleared, so only the
        // category's own name, category_navibar and catalog_navibar can match.
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
        HashMap dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<>();
        DisplayUnit unit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        super.setDisplayUnit(unit, catalog);

        mSubcatalog = null;
        mCategory = category;

        if (!mAvoidsUpdating) {
            String sbmlName = getSbmlNameForDisplayUnit(unit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
        // With both a category and a subcatalog every candidate name can be tried; the
        // subcatalog's unit is consulted for data only when the category is null.
        DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
        HashMap dataDict = (auxiliary != null) ? auxiliary.getDataDict() : new HashMap<>();
        DisplayUnit unit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);

        super.setDisplayUnit(unit, catalog);

        mSubcatalog = subcatalog;
        mCategory = category;

        if (!mAvoidsUpdating) {
            String sbmlName = getSbmlNameForDisplayUnit(unit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    /**
     * タッチイベントを処理するレスポンダを設定する。
     */
    @Override
    public void setTouchResponder(UIResponder responder) {
        // Only the child receives the responder; the superclass's setter is not called.
        mSbmlView.setTouchResponder(responder);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // On a single tap the configured action runs before the touch script, and the superclass
        // still processes the end of the touch afterwards.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // The child's objects are refreshed after the superclass updates its own status.
        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Both validations must pass, and the child is not checked once the superclass rejects the
        // form.
        if (!super.validateFormDataForIdentifier(formIdentifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formIdentifier);
    }

    public StoreCatalogNavibarView(Context context) {
        super(context);
    }

    public StoreCatalogNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogNavibarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreCatalogNavibarView(Context context, Rect frame) {
        super(context, frame);
    }
}
