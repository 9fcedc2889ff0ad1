/*
 * Shows one banner page by embedding a PapyrusSbmlView that fills the view, then choosing an SBML
 * layout file and a script file for the assigned display unit from a fixed chain of name patterns
 * and loading the layout into it. Lookups, form handling and key, back and direction input ask one
 * of the base class and the embedded view first, and fall back to the other on null or false.
 * initSubviews must run before any other method, since they all use mSbmlView, and setDisplayUnit
 * starts each load. With background loading, didAppear may arrive before loading ends, so
 * activation waits in mRequestToAppear until sbmlViewDidFinishLoading.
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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class BannerPageView extends BannerBaseView
{
    /**
     * Zero-based position of this page, read when building the NUMBER entry as a 1-based string.
     */
    private int mIndex;

    /**
     * Created in initSubviews and used by nearly every method, so none of them may run before it.
     */
    private PapyrusSbmlView mSbmlView;

    /**
     * True while didAppear has come but background loading has not finished; cleared by
     * didDisappear and by sbmlViewDidFinishLoading, and it also stops resume and suspend from
     * being forwarded.
     */
    private boolean mRequestToAppear;
    /**
     * Reset in setDisplayUnit only when background loading is used, and set when loading finishes;
     * it is only consulted when background loading is on.
     */
    private boolean mLoadingDone;

    public BannerPageView(Context context)
    {
        super(context);
    }

    public BannerPageView(Context context, Rect contentRect)
    {
        super(context, contentRect);
    }

    @Override
    public void didAppear()
    {
        super.didAppear();

        // While a background load is still running, activation is deferred to
        // sbmlViewDidFinishLoading; otherwise objects are activated at once.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone)
        {
            mRequestToAppear = true;
        }
        else
        {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
    }

    public void didAppearOnOwner()
    {

    }

    @Override
    public void didDisappear()
    {
        super.didDisappear();

        // With a request still pending, objects were never activated and didActivateObjects was
        // never reported, so only deactivateObjects runs and no didDeactivateObjects is reported,
        // keeping the two notifications paired.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear)
        {
            mSbmlView.deactivateObjects();
        }
        else
        {
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            didDeactivateObjects();
        }

        // Clearing the request keeps a load that finishes after the page has gone from activating
        // its objects.
        mRequestToAppear = false;
    }

    @Override
    public void didResume()
    {
        super.didResume();

        // Objects not yet activated are not resumed; didSuspend skips them in the same way.
        if (!mRequestToAppear)
        {
            mSbmlView.resumeObjects();
        }
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();

        if (!mRequestToAppear)
        {
            mSbmlView.suspendObjects();
        }
    }

    @Override
    public void discardCaches()
    {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    @Override
    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> env = super.getEnvironment();
        // NUMBER is 1-based, so mIndex 2 gives "3"; setIndex therefore has to come before
        // setDisplayUnit for the loaded page to see the right number.
        env.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return env;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        // The base class answers first, and the embedded view is asked only when the base returns
        // null.
        HashMap<String, Object> data = super.getFormDataForIdentifier(identifier);
        if (data != null)
            return data;

        return mSbmlView.getFormDataForIdentifier(identifier);
    }

    public int getIndex()
    {
        return mIndex;
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String name)
    {
        PapyrusObjectView obj = super.getObjectViewForIdentifier(name);
        if (obj != null)
            return obj;

        return mSbmlView.getObjectViewForIdentifier(name);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot()
    {
        // Unlike the other lookups, the embedded view is preferred here and the base class is the
        // fallback.
        PapyrusObjectView obj = mSbmlView.getObjectViewForScreenshot();
        if (obj != null)
            return obj;

        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName)
    {
        ArrayList<PapyrusObjectView> lst;

        // Entries from the base come first, and the embedded view's entries are appended to the
        // list the base returned.
        lst = super.getObjectViewsForGroup(groupName);
        lst.addAll(mSbmlView.getObjectViewsForGroup(groupName));

        return lst;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName)
    {
        ArrayList<PapyrusObjectView> lst;

        lst = super.getObjectViewsForOwner(ownerName);
        lst.addAll(mSbmlView.getObjectViewsForOwner(ownerName));

        return lst;
    }

    @Override
    public ArrayList<PapyrusObject> getObjects()
    {
        return mSbmlView.getObjects();
    }

    /**
     * Returns the first candidate name the resource loader resolves: the unit's own names, the
     * category's own names, category_ names, banner_ names, banner_default with the template, then
     * banner_default_cell.sbml unchecked. Each step tries the template variant first. Example:
     * unit without its own SBML, no category, book "news", template "wide" tries
     * banner_news_wide_cell.sbml, banner_news_cell.sbml, banner_default_wide_cell.sbml, then
     * returns banner_default_cell.sbml.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit unit)
    {
        PapyrusResourceLoader resLoader = this.getResourceLoader();

        DisplayUnit category = this.getOwner().getCategory();
        // The owner's alternate name takes the place of its name whenever it is set.
        String bookName = (this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName());
        // A null unit or a missing "template" key gives an empty name, which skips every template
        // variant below.
        String templateName = (unit != null ? NSDictionary.getStringForKey(unit.getDataDict(), "template", "") : "");
        String result;

        if (unit != null && unit.hasOwnSbml())
        {
            if (templateName.length() > 0)
            {
                result = String.format("%s_%s_cell.sbml", unit.getIdentifier(), templateName);
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }
            result = String.format("%s_cell.sbml", unit.getIdentifier());
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        // The category's own names need hasOwnSbml, but the category_ names are tried whenever a
        // category exists.
        if (category != null)
        {
            if (category.hasOwnSbml())
            {
                if (templateName.length() > 0)
                {
                    result = String.format("%s_%s_cell.sbml", category.getIdentifier(), templateName);
                    if (resLoader.getResourcePathWithName(result) != null)
                        return result;
                }
                result = String.format("%s_cell.sbml", category.getIdentifier());
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }

            // category_{TITLE_ID}_cell

            if (templateName.length() > 0)
            {
                result = String.format("category_%s_%s_cell.sbml", bookName, templateName);
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }
            result = String.format("category_%s_cell.sbml", bookName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        if (templateName.length() > 0)
        {
            result = String.format("banner_%s_%s_cell.sbml", bookName, templateName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }
        result = String.format("banner_%s_cell.sbml", bookName);
        if (resLoader.getResourcePathWithName(result) != null)
            return result;

        // banner_default_{TEMPLATE_NAME}_cell

        if (templateName.length() > 0)
        {
            result = String.format("banner_default_%s_cell.sbml", templateName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        // banner_default_cell

        return "banner_default_cell.sbml";
    }

    /**
     * Walks the same chain as getSbmlNameForDisplayUnit with .js names, still gated on hasOwnSbml;
     * the final default is returned without checking, so callers must resolve the path themselves.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit unit)
    {
        PapyrusResourceLoader resLoader = this.getResourceLoader();

        DisplayUnit category = this.getOwner().getCategory();
        String bookName = (this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName());
        String templateName = (unit != null ? NSDictionary.getStringForKey(unit.getDataDict(), "template", "") : "");
        String result;

        if (unit != null && unit.hasOwnSbml())
        {
            if (templateName.length() > 0)
            {
                result = String.format("%s_%s_cell.js", unit.getIdentifier(), templateName);
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }
            result = String.format("%s_cell.js", unit.getIdentifier());
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        if (category != null)
        {
            if (category.hasOwnSbml())
            {
                if (templateName.length() > 0)
                {
                    result = String.format("%s_%s_cell.js", category.getIdentifier(), templateName);
                    if (resLoader.getResourcePathWithName(result) != null)
                        return result;
                }
                result = String.format("%s_cell.js", category.getIdentifier());
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }

            // category_{TITLE_ID}_cell

            if (templateName.length() > 0)
            {
                result = String.format("category_%s_%s_cell.js", bookName, templateName);
                if (resLoader.getResourcePathWithName(result) != null)
                    return result;
            }
            result = String.format("category_%s_cell.js", bookName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        if (templateName.length() > 0)
        {
            result = String.format("banner_%s_%s_cell.js", bookName, templateName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }
        result = String.format("banner_%s_cell.js", bookName);
        if (resLoader.getResourcePathWithName(result) != null)
            return result;

        // banner_default_{TEMPLATE_NAME}_cell

        if (templateName.length() > 0)
        {
            result = String.format("banner_default_%s_cell.js", templateName);
            if (resLoader.getResourcePathWithName(result) != null)
                return result;
        }

        // banner_default_cell

        return "banner_default_cell.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> vars = super.getTemplateVariables();
        // Uses the same 1-based NUMBER as getEnvironment, so both maps passed to the load agree.
        vars.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return vars;
    }

    @Override
    public PapyrusTopSection getTopSection()
    {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed)
    {
        if (mSbmlView.handleBackPressed(backKeyPressed))
            return true;

        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection dir)
    {
        if (mSbmlView.handleDirection(dir))
            return true;

        return super.handleDirection(dir);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event)
    {
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;

        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean hasValidContents()
    {
        // Contents count as valid only once the embedded view holds a page.
        if (mSbmlView.getPage() == null)
            return false;
        return true;
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // The embedded view starts at this view's bounds and resizes with it; being its delegate
        // is what routes sbmlViewDidFinishLoading back here.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    @Override
    public void keyboardWillHide()
    {
        mSbmlView.keyboardWillHide();
    }

    @Override
    public void keyboardWillShowForHeight(float height)
    {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler)
    {
        String scrName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        // A null path, such as when even the default script is missing, hands the work to the base
        // implementation.
        String scrPath = this.getResourceLoader().getResourcePathWithName(scrName);

        if (scrPath != null)
        {
            this.loadScriptContentsOfFileWithHandler(scrPath, new RunBlock()
            {
                @Override
                public void run(Object obj)
                {
                    // The loader's result is passed on to the caller's handler as a
                    // BKScriptContext.
                    BKScriptContext scrContext = (BKScriptContext) obj;
                    handler.run(scrContext);
                }
            });
        }
        else
            super.loadScriptContextWithHandler(handler);
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // A transient unit, matched by identity with the shared instance, always loads in the
        // background; otherwise the owner decides.
        if (this.getDisplayUnit() == DisplayUnit.getTransient())
        {
            return true;
        }
        else
        {
            return this.getOwner().needsBackgroundLoading();
        }
    }

    @Override
    public void release()
    {
        super.release();

        // Dropping the delegate first keeps a late finish-loading callback from reaching this
        // released view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
    
    @Override
    public boolean reloadsWhenResize()
    {
        return mSbmlView.reloadsWhenResize();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
    {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Performs the activation deferred by didAppear; afterwards mLoadingDone lets the next
        // didAppear activate directly.
        if (mRequestToAppear)
        {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void setDisplayUnit(DisplayUnit value, StoreCatalog storeCatalog)
    {
        super.setDisplayUnit(value, storeCatalog);

        String sbmlName = this.getSbmlNameForDisplayUnit(value);

        // The background flag is set before loading starts so this load uses it.
        mSbmlView.setUsesBackgroundLoading(this.needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading())
        {
            mLoadingDone = false;
        }
        
        // Environment and template variables are taken now, so the index and owner must already be
        // set.
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }

    public void setIndex(int value)
    {
        mIndex = value;
    }

    @Override
    public void touchesEnded(MotionEvent event)
    {
        // A single tap runs the touch action and then the touch script before the base class
        // handles the event.
        if (this.isSingleTapUp(event))
        {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    @Override
    public void updateStatus()
    {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        // Both must pass; a failure in the base class returns false without asking the embedded
        // view.
        if (super.validateFormDataForIdentifier(identifier) == false)
            return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }
}
