/*
 * Hosts one PapyrusSbmlView that fills this navigation bar and loads into it an SBML layout and a
 * script, both chosen from a subview name and an optional type. setSubView builds a display unit
 * for the subview and stores the names. It then picks the layout file and loads it with
 * environment and template variables that carry SUBVIEW and the catalog's data for that subview.
 * Back, direction and key events go to the embedded view first and reach the superclass only when
 * it declines them. Identifier and screenshot lookups also try the embedded view first, while
 * group and owner lookups merge both sides.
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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SubViewNavibarView extends StoreNavibarView {
    /**
     * Subview name; when null, no subview-specific file names, environment entry or catalog data
     * are used.
     */
    private String mSubView;
    /**
     * Optional variant; when set, type-specific file names are tried before the generic ones.
     */
    private String mType;
    /**
     * Null until initSubviews runs; nearly every override dereferences it, so those calls need
     * initSubviews to have run first.
     */
    private PapyrusSbmlView mSbmlView;

    public SubViewNavibarView(Context context) {
        super(context);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubViewNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubViewNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated after the superclass has appeared, and didActivateObjects runs
        // only once activation is done.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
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

    /**
     * A null subView returns null without touching the catalog, so catalog is read only when a
     * subview is set.
     */
    public DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        if (subView != null) {
            return catalog.getDisplayUnitForSubView(subView);
        }
        return null;
    }

    /**
     * Hands out the inherited list itself, so callers see and share the bar's live back buttons.
     */
    public ArrayList<PapyrusButton> getBackButtons() {
        return mBackButtons;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // The superclass may return null, so a fresh map is used and SUBVIEW can still be added.
        if (environment == null) {
            environment = new HashMap<>();
        }
        if (mSubView != null) {
            environment.put("SUBVIEW", mSubView);
        }
        return environment;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = mSbmlView.getObjectForIdentifier(identifier);
        if (object != null) {
            return (PapyrusObjectView)object.getView();
        } else {
            return super.getObjectViewForIdentifier(identifier);
        }
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView view = mSbmlView.getObjectViewForScreenshot();
        if (view != null) {
            return view;
        } else {
            return super.getObjectViewForScreenshot();
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Superclass views come first and embedded views are appended; nothing is de-duplicated.
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(group);
        views.addAll(mSbmlView.getObjectViewsForGroup(group));
        return views;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(owner);
        views.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return views;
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
     * Tries four names in order and returns the first that the resource loader resolves. For
     * subview "news" and type "dark" that is news_dark_navibar.sbml, subview_dark_navibar.sbml,
     * news_navibar.sbml, and then subview_navibar.sbml. The last one is returned without checking
     * whether it exists. A null type skips the first two names, and a null subview skips the
     * subview-named ones.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String file;

        if (mType != null) {
            if (mSubView != null) {
                file = String.format("%s_%s_navibar.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(file) != null) {
                    return file;
                }
            }

            file = String.format("subview_%s_navibar.sbml", mType);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        if (mSubView != null) {
            file = String.format("%s_navibar.sbml", mSubView);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        return "subview_navibar.sbml";
    }

    /**
     * Same lookup order as getSbmlNameForDisplayUnit, but for .js script files; the final
     * subview_navibar.js is returned unchecked.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String file;

        if (mType != null) {
            if (mSubView != null) {
                file = String.format("%s_%s_navibar.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(file) != null) {
                    return file;
                }
            }

            file = String.format("subview_%s_navibar.js", mType);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        if (mSubView != null) {
            file = String.format("%s_navibar.js", mSubView);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        return "subview_navibar.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();

        StoreCatalog catalog = getCatalog();
        // getCatalog returns the catalog given to setDisplayUnit, so this data depends on
        // setSubView having run.
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            variables.putAll(NSDictionary.toVariables(auxiliary.getDataDict()));
        }

        // Put after putAll, so SUBVIEW overrides any SUBVIEW key in the catalog's data dictionary.
        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }

        return variables;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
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
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The embedded view starts at this view's bounds and resizes with it, so it always covers
        // the bar.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this view as the delegate so the embedded view calls back into it; release
        // clears this again.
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
        String script = getScriptNameForDisplayUnit(displayUnit);
        // Even the unchecked default name is resolved here, so the superclass loader runs when no
        // candidate script file exists at all.
        String filePath = getResourceLoader().getResourcePathWithName(script);
        if (filePath != null) {
            loadScriptContentsOfFileWithHandler(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The loader's untyped result is cast to a script context before the caller's
                    // handler gets it.
                    BKScriptContext context = (BKScriptContext)result;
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
        // The delegate is cleared before releasing so the embedded view stops calling back into
        // this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void reloadData() {
        // Full teardown, a reload with the same subview and type, then reactivation, so the layout
        // is rebuilt with fresh variables.
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();
    }

    public void setSubView(String subView, String type) {
        // Uses the fixed "MainApp" catalog and a new display unit with an empty dictionary on each
        // call.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<>());
        setDisplayUnit(displayUnit, catalog);
        // The fields are set after setDisplayUnit but before the name lookup, which reads mSubView
        // and mType. getTemplateVariables also needs the catalog set just above.
        mSubView = subView;
        mType = type;
        String sbml = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbml, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap runs the touch action and then the touch script; the superclass sees
        // every touch end either way.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Embedded objects refresh after the superclass status update.
        mSbmlView.updateObjects();
    }
}
