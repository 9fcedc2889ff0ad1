/*
 * Shows one card page by hosting a PapyrusSbmlView that fills the card and holds the page's
 * objects. setDisplayUnit picks an SBML file through a fallback search over file names, and
 * loadScriptContextWithHandler picks a script file the same way. When background loading is on, an
 * appear request that arrives before loading has finished is recorded in mRequestToAppear.
 * sbmlViewDidFinishLoading then activates the objects, so suspend and resume skip them until then.
 * Object lookups, form data, template variables and input events combine the superclass's answer
 * with the hosted view's.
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

public class CardPageView extends CardBaseView {

    /**
     * Zero-based position of this page; getTemplateVariables and getEnvironment expose it
     * one-based as NUMBER.
     */
    private int mIndex;
    private PapyrusSbmlView mSbmlView;
    /**
     * Set true by sbmlViewDidFinishLoading and reset to false only when a new background load
     * starts; didAppear reads it only while background loading is on.
     */
    private boolean mLoadingDone;
    /**
     * True while an appear is pending on an unfinished background load; while it is set the
     * objects have not been activated, so suspend, resume and disappear treat them differently.
     */
    private boolean mRequestToAppear;

    public CardPageView(Context context) {
        super(context);
    }

    public CardPageView(Context context, Rect frame) {
        super(context, frame);
    }

    // - Props

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int value) {
        mIndex = value;
    }

    // MARK: - Public Methods

    public void didAppearOnOwner() {
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The view is created at the card's bounds and resizes with it; registering this card as
        // delegate is what routes sbmlViewDidFinishLoading back here.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Flexible width and height
        mSbmlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public boolean hasValidContents() {
        // A card counts as valid only once the hosted view has a loaded page.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // With an unfinished background load, activation is deferred to sbmlViewDidFinishLoading;
        // otherwise objects are activated at once and the subclass hook follows.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            // Background loading !!
            mRequestToAppear = true;
        }
        else {
            mSbmlView.activateObjects();
            didActivateObjects();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // A pending appear means didActivateObjects never ran, so only deactivateObjects is called
        // and the didDeactivateObjects hook and background reset are skipped to keep the hook
        // calls paired.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            // Background loading !!
            mSbmlView.deactivateObjects();
        }
        else {
            mSbmlView.deactivateObjects();
            mSbmlView.setBackgroundColor(Color.TRANSPARENT);
            didDeactivateObjects();
        }

        // Clearing the flag here stops a load that finishes after the card has disappeared from
        // activating its objects.
        mRequestToAppear = false;
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Objects that were never activated because an appear is still pending are not suspended;
        // didResume uses the same guard so the two stay matched.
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
    public void updateStatus() {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    @Override
    public void release() {
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objId) {
        PapyrusObjectView objView;
        // Views owned by the superclass take priority; the hosted view is searched only when the
        // superclass finds nothing.
        if ((objView = super.getObjectViewForIdentifier(objId)) != null) {
            return objView;
        }

        return mSbmlView.getObjectViewForIdentifier(objId);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        ArrayList<PapyrusObjectView> objViews = super.getObjectViewsForGroup(groupId);
        // The hosted view's matches are appended after the superclass's, to the list the
        // superclass returned.
        objViews.addAll(mSbmlView.getObjectViewsForGroup(groupId));
        return objViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> objViews = super.getObjectViewsForOwner(ownerId);
        objViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objViews;
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objView;
        // Unlike the identifier lookup, the hosted view is asked first here and the superclass is
        // the fallback.
        if ((objView = mSbmlView.getObjectViewForScreenshot()) != null) {
            return objView;
        }

        return super.getObjectViewForScreenshot();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> vars = super.getTemplateVariables();
        // NUMBER is one-based: an mIndex of 0 gives "1" and an mIndex of 4 gives "5".
        vars.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return vars;
    }

    @Override
    public boolean validateFormDataForIdentifier(String objId) {
        // Check self first.
        if (!super.validateFormDataForIdentifier(objId)) {
            return false;
        }

        // Check objects.
        if (!mSbmlView.validateFormDataForIdentifier(objId)) {
            return false;
        }

        return true;
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String objId) {
        // A non-null map from the superclass wins; the hosted view's data is used only when the
        // superclass returns null.
        HashMap<String, Object> values = super.getFormDataForIdentifier(objId);
        if (values != null) {
            return values;
        }

        return mSbmlView.getFormDataForIdentifier(objId);
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> vars = super.getEnvironment();
        // The same one-based NUMBER is passed to the SBML loader in setDisplayUnit.
        vars.put("NUMBER", NSString.getStringWithInteger(mIndex + 1));
        return vars;
    }

    /**
     * Returns the first script name the resource loader can resolve, trying names from the most
     * specific to the most general. For unit "u1", template "big" and owner name "x", with no
     * category, it tries u1_big_cell.js, u1_cell.js, card_x_big_cell.js, card_x_cell.js and
     * card_default_big_cell.js. The final card_default_cell.js is returned without checking
     * whether it exists.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name, when non-null, replaces its name in every category_ and
        // card_ pattern; getOwner() must not be null here.
        String identifier = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String name;
        // The template is empty when there is no display unit or its data has no "template" key,
        // and every template-specific name is then skipped.
        String template = (displayUnit != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // Find <displayUnitId>_<template>_cell.js
            if (template.length() > 0) {
                name = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find <displayUnitId>_cell.js
            name = String.format("%s_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // The category's own file names are tried only if the category has its own SBML, but the
        // category_<identifier> names are tried for any non-null category.
        if (category != null) {
            if (category.hasOwnSbml()) {
                // Find <categoryId>_<template>_cell.js
                if (template.length() > 0) {
                    name = String.format("%s_%s_cell.js", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(name) != null) {
                        return name;
                    }
                }

                // Find <categoryId>_cell.js
                name = String.format("%s_cell.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find category_<identifier>_<template>_cell.js
            if (template.length() > 0) {
                name = String.format("category_%s_%s_cell.js", identifier, template);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find category_<identifier>_cell.js
            name = String.format("category_%s_cell.js", identifier);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Find card_<identifier>_<template>_cell.js
        if (template.length() > 0) {
            name = String.format("card_%s_%s_cell.js", identifier, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Find card_<identifier>_cell.js
        name = String.format("card_%s_cell.js", identifier);
        if (resourceLoader.getResourcePathWithName(name) != null) {
            return name;
        }

        // Find card_default_<template>_cell.js
        if (template.length() > 0) {
            name = String.format("card_default_%s_cell.js", template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Returns default card_default_cell.js
        return "card_default_cell.js";
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // A null path happens only when the search fell through to the unchecked default name; the
        // superclass then supplies the context.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object param) {
                    // The loaded result is passed on to the caller's handler as a BKScriptContext.
                    BKScriptContext context = (BKScriptContext) param;
                    handler.run(context);
                }
            });
        } else {
            super.loadScriptContextWithHandler(handler);
        }
    }

    /**
     * Follows the same search order as getScriptNameForDisplayUnit, using the _cell.sbml suffix
     * and card_default_cell.sbml as the unchecked last resort.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String identifier = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();
        String name;
        String template = (displayUnit != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "") : "";

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            // Find <displayUnitId>_<template>_cell.sbml
            if (template.length() > 0) {
                name = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find <displayUnitId>_cell.sbml
            name = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        if (category != null) {
            if (category.hasOwnSbml()) {
                // Find <categoryId>_<template>_cell.sbml
                if (template.length() > 0) {
                    name = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
                    if (resourceLoader.getResourcePathWithName(name) != null) {
                        return name;
                    }
                }

                // Find <categoryId>_cell.sbml
                name = String.format("%s_cell.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find category_<identifier>_<template>_cell.sbml
            if (template.length() > 0) {
                name = String.format("category_%s_%s_cell.sbml", identifier, template);
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }

            // Find category_<identifier>_cell.sbml
            name = String.format("category_%s_cell.sbml", identifier);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Find card_<identifier>_<template>_cell.sbml
        if (template.length() > 0) {
            name = String.format("card_%s_%s_cell.sbml", identifier, template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Find card_<identifier>_cell.sbml
        name = String.format("card_%s_cell.sbml", identifier);
        if (resourceLoader.getResourcePathWithName(name) != null) {
            return name;
        }

        // Find card_default_<template>_cell.sbml
        if (template.length() > 0) {
            name = String.format("card_default_%s_cell.sbml", template);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }

        // Returns default card_default_cell.sbml
        return "card_default_cell.sbml";
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The superclass is updated first, before the file name is chosen and before
        // needsBackgroundLoading reads getDisplayUnit().
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);

        mSbmlView.setUsesBackgroundLoading(needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            // Starting a background load clears mLoadingDone, so a later didAppear defers
            // activation until the finish callback.
            mLoadingDone = false;
        }
        // The environment and template variables carry NUMBER from mIndex, so setIndex has to run
        // before this call for the page number to be right.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    @Override
    public boolean needsBackgroundLoading() {
        DisplayUnit displayUnit = getDisplayUnit();
        // The transient unit is matched by identity, and it always loads in the background
        // whatever the owner says.
        if (displayUnit == DisplayUnit.getTransient()) {
            return true;
        }

        return getOwner().needsBackgroundLoading();
    }

    @Override
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    // MARK: - Input events

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The hosted view gets each input event first; the superclass handles it only if the view
        // did not consume it.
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
    public boolean handleBackPressed(boolean backKeyPressed) {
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
    public void touchesEnded(MotionEvent event) {
        // A single tap runs the touch action and then the touch script; the superclass receives
        // the event in every case.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    // MARK: - Keyboard events

    @Override
    public void keyboardWillShowForHeight(float height) {
        // Keyboard changes go only to the hosted view; the superclass is not called.
        mSbmlView.keyboardWillShowForHeight(height);
    }

    @Override
    public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    // MARK: - Delegation

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView view) {
        super.sbmlViewDidFinishLoading(view);

        // If an appear arrived while loading, it is completed here with the activation didAppear
        // skipped.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            didActivateObjects();
        }

        mRequestToAppear = false;
        mLoadingDone = true;
    }
}
