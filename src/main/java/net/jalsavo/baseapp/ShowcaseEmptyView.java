/*
 * Showcase view for an empty state. It fills its bounds with a scroll view that renders an SBML
 * page and passes most work to that scroll view: input, keyboard changes, lifecycle, form data and
 * object lookups. Setting a display unit picks the page by a chain of resource names and loads it
 * with the merged environment and template variables. The companion script is found through the
 * same chain with a ".js" ending. initSubviews must run before any other method, because they use
 * mSbmlView without a null check.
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

public class ShowcaseEmptyView extends ShowcaseBaseView {

    /**
     * Created in initSubviews and released in release; it holds the rendered page and its objects.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseEmptyView(Context context) {
        super(context);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseEmptyView(Context context, Rect rect) {
        super(context, rect);
    }


    //----------------------------------------------------------------------------
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction) {
        // The scroll view gets the first chance at direction, key and back input. The superclass
        // is asked only when the scroll view returns false.
        if ( mSbmlView.handleDirection(direction) )
            return true;
        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if ( mSbmlView.handleKeyDown(keyCode, event))
            return true;
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if ( mSbmlView.handleBackPressed(backKeyPressed ))
            return true;
        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if ( mSbmlView.handleKeyUp(keyCode, event ))
            return true;
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public void keyboardWillHide() {
        // Keyboard changes go only to the scroll view, which can adjust its content for the
        // keyboard height.
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    //----------------------------------------------------------------------------
    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once the scroll view has a loaded page.
        return mSbmlView.getPage() != null;
    }

    //----------------------------------------------------------------------------
    @Override
    public void updateStatus() {
        super.updateStatus();
        // The superclass updates first, then the page's objects are refreshed.
        mSbmlView.updateObjects();
    }

    //----------------------------------------------------------------------------
    @Override
    public void loadScriptContextWithHandler(RunBlock handler) {
        // The chain always gives a name, but that resource may be missing; a null path falls back
        // to the inherited script loading.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String path = getResourceLoader().getResourcePathWithName(scriptName);
        if ( path != null ) {
            loadScriptContentsOfFileWithHandler(path, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The loaded result is cast to a script context before it reaches the caller's
                    // handler.
                    BKScriptContext ctx = (BKScriptContext) object;
                    handler.run(ctx);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    //----------------------------------------------------------------------------
    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // Sized to this view's bounds, with a flexible size mask, so it tracks this view when
        // resized.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // As delegate, this view receives the scroll view's callbacks.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared before release, so the released scroll view no longer calls back
        // into this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    //----------------------------------------------------------------------------
    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader rl = getResourceLoader();
        // An alternate name, when set, replaces the owner's name in the name-based file names.
        String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // Order of tries: the display unit's own "<id>_empty.sbml", then the category's, then
        // "category_<name>_empty.sbml", then "showcase_<name>_empty.sbml". For example, with no
        // category, a name of "deals" and no own SBML, only "showcase_deals_empty.sbml" is tried
        // before the default. The file name is returned, not the path.
        if ( displayUnit != null && displayUnit.hasOwnSbml() ) {
            String filename = String.format("%s_empty.sbml", displayUnit.getIdentifier());
            String path = rl.getResourcePathWithName(filename);
            if (path != null) {
                return filename;
            }
        }

        if ( category != null ) {
            if ( category.hasOwnSbml() ) {
                String filename = String.format("%s_empty.sbml", category.getIdentifier());
                String path = rl.getResourcePathWithName(filename);
                if (path != null) {
                    return filename;
                }
            }
            // Only tried when the owner has a category; it is built from the owner's name, not the
            // category identifier.
            String filename = String.format("category_%s_empty.sbml", name);
            String path = rl.getResourcePathWithName(filename);
            if ( path != null ) {
                return filename;
            }
        }

        String filename = String.format("showcase_%s_empty.sbml", name);
        String path = rl.getResourcePathWithName(filename);
        if ( path != null ) {
            return filename;
        }
        // The default name is returned without checking that the resource exists.
        return "showcase_default_empty.sbml";
    }

    /**
     * Same chain of tries as getSbmlNameForDisplayUnit, with ".js" names in place of ".sbml".
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader rl = getResourceLoader();
        String name = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        if ( displayUnit != null && displayUnit.hasOwnSbml() ) {
            String filename = String.format("%s_empty.js", displayUnit.getIdentifier());
            String path = rl.getResourcePathWithName(filename);
            if (path != null) {
                return filename;
            }
        }

        if ( category != null ) {
            if ( category.hasOwnSbml() ) {
                String filename = String.format("%s_empty.js", category.getIdentifier());
                String path = rl.getResourcePathWithName(filename);
                if (path != null) {
                    return filename;
                }
            }
            String filename = String.format("category_%s_empty.js", name);
            String path = rl.getResourcePathWithName(filename);
            if ( path != null ) {
                return filename;
            }
        }

        String filename = String.format("showcase_%s_empty.js", name);
        String path = rl.getResourcePathWithName(filename);
        if ( path != null ) {
            return filename;
        }
        return "showcase_default_empty.js";
    }

    //----------------------------------------------------------------------------
    @Override
    public void setDisplayUnit(DisplayUnit unit, StoreCatalog catalog) {
        // The superclass stores the unit first, so getEnvironment and getTemplateVariables below
        // include that unit's entries.
        super.setDisplayUnit(unit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(unit);
        // The keep-position flag is set before loading, so the new page can keep the scroll
        // position.
        mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public void touchesEnded(MotionEvent motionEvent) {
        // A single tap runs the touch action, then the touch script. The superclass gets every
        // touch end either way.
        if ( isSingleTapUp(motionEvent) ) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(motionEvent);
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Page objects are deactivated and the background reset before subclasses are told through
        // didDeactivateObjects.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated after the superclass appears, then didActivateObjects is called.
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    //----------------------------------------------------------------------------
    @Override
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        // The superclass's form wins; the page's form is used only when the superclass has none.
        HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
        if ( formData != null )
            return formData;
        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass, and a superclass failure skips the page check.
        if ( super.validateFormDataForIdentifier(identifier) == false )
            return false;
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    //----------------------------------------------------------------------------
    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    //----------------------------------------------------------------------------
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView view = super.getObjectViewForIdentifier(identifier);
        if ( view != null )
            return view;
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    //----------------------------------------------------------------------------
    @Override
    public ArrayList<PapyrusObject> getObjects() {
        // Only the page's objects are reported, not any the superclass holds.
        return mSbmlView.getObjects();
    }

    //----------------------------------------------------------------------------
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // The superclass's views come first, then the page's views for the same owner.
        ArrayList<PapyrusObjectView> mutable = super.getObjectViewsForOwner(owner);
        ArrayList<PapyrusObjectView> sbmlViews = mSbmlView.getObjectViewsForOwner(owner);
        mutable.addAll(sbmlViews);
        return mutable;
    }

    //----------------------------------------------------------------------------
    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> mutable = super.getObjectViewsForGroup(group);
        ArrayList<PapyrusObjectView> sbmlViews = mSbmlView.getObjectViewsForGroup(group);
        mutable.addAll(sbmlViews);
        return mutable;
    }

    //----------------------------------------------------------------------------
    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        // Here the page is tried first, the reverse of getObjectViewForIdentifier.
        PapyrusObjectView objView = mSbmlView.getObjectViewForScreenshot();
        if (objView != null)
            return objView;
        return super.getObjectViewForScreenshot();
    }

}
