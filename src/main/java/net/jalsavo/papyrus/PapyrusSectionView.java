/*
 * Shows an SBML section, named by the object's "section" property, inside a scrolling child view,
 * and passes lifecycle, touch and action calls on to that view. didLoadObject asks the delegate to
 * load the section into mSbmlView. When that loading runs in the background, didActivate only
 * records a request, and sbmlViewDidFinishLoading runs the activation steps later. Activation and
 * deactivation fire the top section's loaded and unloaded actions and scripts, and a single tap
 * fires its touched ones. The hidden and content-hidden flags are saved and restored through the
 * state-params methods, and most other calls go straight to the inner view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.sbml.Section;

public class PapyrusSectionView
extends PapyrusSbmlObjectView {

    /**
     * Inner scroll view that holds the loaded section. It is created in initSubviews and used
     * without null checks, so initSubviews must run before the other methods.
     */
    private PapyrusSbmlScrollView mSbmlView;
    /**
     * Set when didActivate arrives before background loading has finished, so that
     * sbmlViewDidFinishLoading knows to run the activation steps. It is cleared once loading
     * finishes.
     */
    private boolean mRequestToAppear;
    /**
     * Becomes true in sbmlViewDidFinishLoading and is never reset in this class. Until then,
     * didActivate defers its work whenever background loading is on.
     */
    private boolean mLoadingDone;

    public PapyrusSectionView(Context context, Rect bounds) {
        super(context, bounds);
    }
    
	/**
	 * Reports a zero size for any helper and frame.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		return new Size(0, 0);
	}

    /**
     * Reads the top section's "first-responder" identifier and gives focus to the matching object
     * view. Nothing happens if there is no top section, no identifier or no such view.
     */
    public void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String identifier = (topSection != null) ? topSection.valueForProperty("first-responder", null) : null;
        if (identifier != null) {
            UIView view = mSbmlView.getObjectViewForIdentifier(identifier);
            if (view != null) {
                view.becomeFirstResponder();
            }
        }
    }

    public boolean bounces() {
        return mSbmlView.bounces();
    }
    
    /**
     * Forwards the call only when params carry a "point"; without one it does nothing.
     * highlightWithParams follows the same rule.
     */
    public void clearHighlightWithParams(PapyrusActionParams params) {
        Point point = params.pointForProperty("point");
        if (point != null) {
            mSbmlView.clearHighlightAtPoint(point);
        }
    }

    public void configureScrollFollowerForObjectView(PapyrusObjectView view) {
        if (view.followsScroll()) {
            mSbmlView.addScrollFollower(view);
        }
    }

    /**
     * Registers scroll followers among the views the delegate lists for this view's identifier. An
     * empty identifier skips the lookup, so no followers are added.
     */
    public void configureScrollFollowers() {
        String ownerId = getIdentifier();
        if (ownerId.length() > 0) {
            for (PapyrusObjectView view : getDelegate().objectViewGetObjectViewsForOwner(this, ownerId)) {
                configureScrollFollowerForObjectView(view);
            }
        }
    }

    @Override
    public void didActivate() {
    	super.didActivate();

        // If background loading has not finished, only the request is recorded.
        // sbmlViewDidFinishLoading later runs the same five steps in the same order.
        if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
            return;
        }

        // Objects are activated and scroll followers registered before the loaded action and
        // script fire, and focus is set last.
        mSbmlView.activateObjects();
        configureScrollFollowers();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();
	}

    @Override
    public void didDeactivate() {
    	super.didDeactivate();

        // Mirrors activation: objects are deactivated, the background colour is set back to 0 as
        // in initSubviews, and then the unloaded action and script fire.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(0);
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
	}

	@Override
	public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.didLoadObject(object, helper);
        // Only a "section" property triggers loading. The background-loading flag is set on
        // mSbmlView before the delegate is asked to load the section into it.
        String src = valueForProperty("section", null);
        if (src != null) {
            mSbmlView.setUsesBackgroundLoading(getDelegate().needsBackgroundLoadingForObjectView(this));
            getDelegate().objectViewLoadSectionForIdentifier(this, src, mSbmlView);
        }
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
	public UIScrollView getInnerScrollView() {
		return mSbmlView.getScrollView();
	}
    
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    public PapyrusPage getPage() {
        return mSbmlView.getPage();
    }

	@Override
	public ArrayList<PapyrusSbmlView> getSbmlViews() {
		// Adds the inner view's SBML view to whatever list the superclass returns.
		ArrayList<PapyrusSbmlView> result = super.getSbmlViews();
		result.add(mSbmlView.getSbmlView());
		return result;
	}

    public Section getSectionNode() {
        return mSbmlView.getSectionNode();
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Records at most one flag, and hidden takes precedence: a view that is both hidden and
        // content-hidden stores only "hidden" = "yes". With neither flag set, the result is null
        // rather than an empty map.
        HashMap<String, Object> params = new HashMap<>();
        if (isHidden()) {
            params.put("hidden", "yes");
            return params;
        }
        if (isContentHidden()) {
            params.put("content-hidden", "yes");
            return params;
        }
        return null;
    }

    @Override
	public boolean hasActionWhenTouched() {
        // Returns true when the top section defines "action-when-touched"; otherwise the
        // superclass decides. hasScriptWhenTouched does the same with "script-when-touched".
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched", null) : null;
        if (action != null) {
            return true;
        }
        return super.hasActionWhenTouched();
	}

    @Override
    public boolean hasScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            return true;
        }
        return super.hasScriptWhenTouched();
    }

    public void highlightWithParams(PapyrusActionParams params) {
        Point point = params.pointForProperty("point");
        if (point != null) {
            mSbmlView.highlightAtPoint(point);
        }
    }

	@Override
	public void initSubviews() {
		super.initSubviews();

        // The view is sized to this view's bounds and takes this view as its delegate; release
        // clears that link.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setDelegate(this);

		addView(mSbmlView);
	}

    public boolean isContentHidden() {
        return mSbmlView.isHidden();
    }

	@Override
	public boolean isEqualToObject(PapyrusObject object) {
		return false;
	}

    /**
     * Without a section node the result is false. The third check returns true for any node other
     * than mySection, so the final false is reached only when section is mySection itself and
     * neither ancestor check matched.
     */
    public boolean isFamilySection(Section section) {
        Section mySection = getSectionNode();
        if (mySection == null) {
            return false;
        }
        if (mySection.isAncestorOf(section)) {
            // 先祖
            return true;
        }
        if (section.isAncestorOf(mySection)) {
            // 直系子孫
            return true;
        }
        if (mySection != section) {
            // 傍系
            return true;
        }
        // 自分自身
        return false;
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

	@Override
	public void performAction(String actionName, PapyrusActionParams params) {
        if (actionName.equals("show-content")) {
            // Example: with toggle=true, visible content becomes hidden and hidden content becomes
            // visible. With toggle false or absent, the content is always shown.
            boolean toggleHiding = params.boolValueForProperty("toggle", false);
            if (toggleHiding && !mSbmlView.isHidden()) {
                mSbmlView.setHidden(true);
            } else {
                mSbmlView.setHidden(false);
            }
            return;
        }
        if (actionName.equals("hide-content")) {
            mSbmlView.setHidden(true);
            return;
        }
        // "share" is accepted and ends here with no effect, so it never reaches the superclass.
        if (actionName.equals("share")) {
            return;
        }
        if (actionName.equals("highlight")) {
            highlightWithParams(params);
            return;
        }
        if (actionName.equals("clear-highlight")) {
            clearHighlightWithParams(params);
            return;
        }
        // Any other action name goes to the superclass.
        super.performAction(actionName, params);
	}

    public void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (action != null) {
            // Builds params from "params-when-loaded", then copies each entry of its nested
            // "params" map to the top level, cast to String. For example, a nested {"page": "3"}
            // becomes readable as the property "page".
            HashMap<String, Object> map = topSection.paramsForProperty("params-when-loaded");
            PapyrusActionParams params = new PapyrusDataActionParams(map);
            HashMap<String, Object> params2 = params.paramsForProperty("params");
            for (String key : params2.keySet()) {
                params.setValueForProperty(key, (String) params2.get(key));
            }
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    @Override
    public void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched", null) : null;
        if (action != null) {
            // Unlike the loaded and unloaded variants, the nested "params" map is not flattened
            // here. With no top-section action, the superclass handles the touch.
            HashMap<String, Object> map = topSection.paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(map);
            getDelegate().objectViewDidFireAction(this, action, params);
            return;
        }
        super.performActionWhenTouched();
    }

    public void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded", null) : null;
        if (action != null) {
            // Uses the same flattening as performActionWhenLoaded, reading the "-when-unloaded"
            // properties instead.
            HashMap<String, Object> map = topSection.paramsForProperty("params-when-unloaded");
            PapyrusActionParams params = new PapyrusDataActionParams(map);
            HashMap<String, Object> params2 = params.paramsForProperty("params");
            for (String key : params2.keySet()) {
                params.setValueForProperty(key, (String) params2.get(key));
            }
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performBlockOnObjects(RunBlock blk) {
        // Runs blk once for each object of the inner view, in list order.
        for (Iterator iterator = NSArray.safeArray(mSbmlView.getObjects()).iterator(); iterator.hasNext();) {
            PapyrusObject object = (PapyrusObject) iterator.next();
            blk.run(object);
        }
    }

    public void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Runs the script with the "form-when-loaded" form and an empty params map, and does
        // nothing without a top-section script. The unloaded variant works the same way.
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script != null) {
            String form = topSection.valueForProperty("form-when-loaded", null);
            HashMap<String, Object> params = new HashMap<String, Object>();
            performScript(script, form, params);
        }
    }

    @Override
    public void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            String form = (topSection != null) ? topSection.valueForProperty("form-when-touched", null) : null;
            HashMap<String, Object> params = new HashMap<String, Object>();
            performScript(script, form, params);
            return;
        }
        super.performScriptWhenTouched();
    }

    public void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (script != null) {
            String form = topSection.valueForProperty("form-when-unloaded", null);
            HashMap<String, Object> params = new HashMap<String, Object>();
            performScript(script, form, params);
        }
    }

    @Override
	public void release() {
		super.release();
        // Clearing the delegate first means the inner view no longer calls back into this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
	}

    @Override
    public void resetStateParams() {
        // Restores both flags from the object's properties; each defaults to shown when its
        // property is absent.
        setHidden(boolValueForProperty("hidden", false));
        setContentHidden(boolValueForProperty("content-hidden", false));
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Runs the activation that didActivate deferred, if one was requested. Either way the
        // request is cleared, and later didActivate calls run their steps immediately.
        if (mRequestToAppear) {
            mSbmlView.activateObjects();
            configureScrollFollowers();
            performActionWhenLoaded();
            performScriptWhenLoaded();
            becomeFirstResponderWhenLoaded();
        }

        mRequestToAppear = false;
        mLoadingDone = true;
    }

    public void setBounces(boolean value) {
        mSbmlView.setBounces(value);
    }

    public void setContentHidden(boolean value) {
        mSbmlView.setHidden(value);
    }

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

        // Defaults when a property is absent: content shown, scrolling on, indicator shown (the
        // property is negated) and no bouncing.
        setContentHidden(boolValueForProperty("content-hidden", false));
        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        setBounces(boolValueForProperty("bounces", false));
    }

    public void setScrollEnabled(boolean value) {
        mSbmlView.setScrollEnabled(value);
    }

    public void setShowsScrollIndicator(boolean value) {
        mSbmlView.setShowsScrollIndicator(value);
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // Any key missing from params reads as false, so restoring a map that holds only "hidden"
        // also shows the content.
        setHidden(NSDictionary.getBoolForKey(params, "hidden", false));
        setContentHidden(NSDictionary.getBoolForKey(params, "content-hidden", false));
    }

    public boolean showsScrollIndicator() {
        return mSbmlView.showsScrollIndicator();
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        // Touches on a link, on content that handles touches with a script, or on a section with
        // its own touch action or script stop here and are not passed to the superclass.
        if (mSbmlView.isTouchInLink(event)) {
            return;
        }
        if (mSbmlView.hasScriptWhenTouch()) {
            return;
        }
        if (hasActionWhenTouched()) {
            return;
        }
        if (hasScriptWhenTouched()) {
            return;
        }

        super.touchesBegan(event);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Anything other than a single tap goes straight to the superclass.
        if (!isSingleTapUp(event)) {
            super.touchesEnded(event);
            return;
        }

        if (mSbmlView.isTouchInLink(event)) {
            super.touchesEnded(event);
            return;
        }
        if (mSbmlView.hasScriptWhenTouch()) {
            super.touchesEnded(event);
            return;
        }
        // For a tap on a section with an action or script, the click sound plays once and both
        // touch handlers run. Each handler falls back to the superclass when its own property is
        // absent, so a section with only a script still calls super.performActionWhenTouched.
        if (hasActionWhenTouched() || hasScriptWhenTouched()) {
            playClickSound();
            performActionWhenTouched();
            performScriptWhenTouched();
            return;
        }

        super.touchesEnded(event);
    }

    @Override
    public void updateStatus() {
        // After the superclass updates, the inner view's objects are updated as well.
        super.updateStatus();
        mSbmlView.updateObjects();
    }

}
