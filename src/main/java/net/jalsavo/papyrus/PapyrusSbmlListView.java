/*
 * Shows a vertical stack of SBML child views inside a scroll view and handles the actions that
 * load, remove, clear, highlight and scroll them. Loading finds or creates a child and places it
 * in mSbmlViews by the "before" and "after" params, then starts loading a file or text. The child
 * joins the scroll view only in sbmlViewDidFinishLoading, which sizes it, recomputes and pushes
 * the content size, restacks the children and fires the loaded hooks. Layout and content size
 * count only children already attached to the scroll view. Activation, suspension and release of
 * this list are passed on to every child.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusSbmlListView extends PapyrusSbmlObjectView
        implements UIScrollView.Delegate
{
    /**
     * Display order of the direct children; a child enters this list on insertion but is attached
     * to the scroll view only after it finishes loading.
     */
    protected ArrayList<PapyrusSbmlView> mSbmlViews;
    /**
     * Created in initSubviews; bounces, scroll enabling and indicators are read from and written
     * to it.
     */
    protected BKScrollView mScrollView;
    /**
     * Cached by recalcContentSize; the scroll view sees it only after updateContentSize, so both
     * are called in that order.
     */
    protected Size mContentSize;
    /**
     * Set from "content-margin" in setObject; getSbmlSize, layoutSbmlViews and recalcContentSize
     * read it, so they rely on setObject having run first.
     */
    private Side mContentMargin;
    private boolean mScrollsWhenLoading;

    /**
     * Returns a 0 by 0 size; neither the helper nor the frame is read.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public PapyrusSbmlListView(Context context, Rect frame)
    {
        super(context, frame);
    }

    ///////////////////////////////////////////////////////////////////////////
    public boolean bounces() {
        return mScrollView.bounces();
    }

    ///////////////////////////////////////////////////////////////////////////
    public void clearHighlightWithParams(PapyrusActionParams params) {
        // The lookup also finds nested views; a missing view or a missing "point" makes this a
        // no-op.
        String sbmlId = params.valueForProperty("sbml-id");
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlId);
        if (sbmlView != null) {
            Point point = params.pointForProperty("point");
            if (point != null) {
                sbmlView.clearHighlightAtPoint(point);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void didActivate() {
        super.didActivate();
        // Each child activates its objects only after the superclass has activated this list.
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.activateObjects();
        }
    }

    public void didDeactivate() {
        super.didDeactivate();
        // Children stay in the list and attached; each is only deactivated, has its background
        // reset and fires its unloaded action and script.
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(0);
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);
        }
    }

    public void didResume() {
        super.didResume();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.resumeObjects();
        }
    }

    public void didSuspend() {
        super.didSuspend();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.suspendObjects();
        }
    }

    public void discardCaches() {
        super.discardCaches();
    }

    ///////////////////////////////////////////////////////////////////////////
    public Side getContentMargin() {
        return mContentMargin;
    }

    ///////////////////////////////////////////////////////////////////////////
    public int getIndexOfSbmlViewForIdentifier(String sbmlViewId) {
        // Compares only the direct children, not nested ones; e.g. ids [a, b, c] and "b" give 1,
        // and no match gives BaseKit.NotFound.
        for (int i = 0; i < mSbmlViews.size(); i++) {
            PapyrusSbmlView sbmlView = mSbmlViews.get(i);
            if (NSString.isEqualToString(sbmlView.getIdentifier(), sbmlViewId)) {
                return i;
            }
        }
        return BaseKit.NotFound;
    }

    public UIScrollView getInnerScrollView() {
        return mScrollView;
    }

    public Size getSbmlSize() {
        // Bounds minus margins, e.g. width 320 with left and right margins of 10 gives 300; new
        // children start at this size.
        float width = getBounds().width - mContentMargin.left - mContentMargin.right;
        float height = getBounds().height - mContentMargin.top - mContentMargin.bottom;
        return new Size(width, height);
    }

    @Override
    public PapyrusSbmlView getSbmlViewForIdentifier(String sbmlViewId) {
        PapyrusSbmlView foundSbmlView = null;
        // Each child searches itself and its descendants, so the result may be nested; the first
        // match in list order wins.
        for(PapyrusSbmlView sbmlView : mSbmlViews) {
            foundSbmlView = sbmlView.getSbmlViewForIdentifier(sbmlViewId);
            if (foundSbmlView != null) {
                return foundSbmlView;
            }
        }
        return null;
    }

    @Override
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        // The superclass list with the direct children appended after it.
        ArrayList<PapyrusSbmlView> list = super.getSbmlViews();
        list.addAll(mSbmlViews);
        return list;
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void highlightWithParams(PapyrusActionParams params) {
        // The same lookup and point rules as clear-highlight.
        String sbmlId = params.valueForProperty("sbml-id");
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlId);
        if (sbmlView != null) {
            Point point = params.pointForProperty("point");
            if (point != null) {
                sbmlView.highlightAtPoint(point);
            }
        }
    }

    public void initAttributes() {
        super.initAttributes();
        // Starts with no children and a zero content size.
        mSbmlViews = new ArrayList<>();
        mContentSize = new Size(0, 0);
    }

    public void initSubviews() {
        super.initSubviews();
        // The scroll view starts at this view's bounds and its flexible size mask keeps it
        // matching on resize; as its delegate this view receives the scroll callbacks below.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(0);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    public void insertSbmlViewWithParams(PapyrusSbmlView sbmlView, PapyrusActionParams params) {
        // "before" wins when its id matches a direct child, then "after", else the view is
        // appended; e.g. [a, b] with before=b gives [a, new, b], with after=b gives [a, b, new],
        // and an unknown id falls through to append.
        String beforeSbmlViewId = params.valueForProperty("before");
        if (beforeSbmlViewId != null) {
            int index = getIndexOfSbmlViewForIdentifier(beforeSbmlViewId);
            if (index != BaseKit.NotFound) {
                mSbmlViews.add(index, sbmlView);
                return;
            }
        }

        String afterSbmlViewId = params.valueForProperty("after");
        if (afterSbmlViewId != null) {
            int index = getIndexOfSbmlViewForIdentifier(afterSbmlViewId);
            if (index != BaseKit.NotFound) {
                mSbmlViews.add(index+1, sbmlView);
                return;
            }
        }

        mSbmlViews.add(sbmlView);
    }

    ///////////////////////////////////////////////////////////////////////////
    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void layoutSbmlViews() {
        // Stacks attached children down from the top-left margin at their own heights; e.g. top
        // margin 8 and heights 100 and 50 put them at y 8 and 108. Widths are left as they are,
        // and unattached children take no space.
        float x = mContentMargin.left;
        float y = mContentMargin.top;
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            if (UIView.isDescendantOfView(sbmlView, mScrollView)) {
                sbmlView.setFrame(new Rect(new Point(x, y), sbmlView.getBounds().size()));
                y += sbmlView.getBounds().size().height;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void loadSbmlViewWithParams(PapyrusActionParams params) {
        // An existing view with this id, nested or not, is reloaded in place; only a new view is
        // inserted into the list.
        String sbmlViewId = params.valueForProperty("sbml-id");
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlViewId);
        if (sbmlView == null) {
            // No autoresizing, so after this frame the size changes only through sizeToFit when
            // loading finishes.
            sbmlView = new PapyrusSbmlView(getContext(), new Rect(getSbmlSize()));

            boolean useBackgroundLoading = params.boolValueForProperty("background-loading", false);
            sbmlView.setUsesBackgroundLoading(useBackgroundLoading);

            sbmlView.setAutoresizingMask(UIViewAutoresizingNone);
            sbmlView.setBackgroundColor(0);
            // Makes this list the child's delegate; sbmlViewDidFinishLoading is overridden below
            // to attach and lay out the child.
            sbmlView.setDelegate(this);
            sbmlView.setIdentifier(sbmlViewId);
            insertSbmlViewWithParams(sbmlView, params);
        }
        loadSbmlViewWithParams(sbmlView, params);
    }

    public void loadSbmlViewWithParams(PapyrusSbmlView sbmlView, PapyrusActionParams params) {
        // "filename" takes precedence over "text"; with neither, nothing is loaded and a reused
        // view keeps its content.
        String sbmlFilename = params.valueForProperty("filename");
        if (sbmlFilename != null) {
            // The loader gets this child's environment as symbols plus every action param
            // converted to variables.
            HashMap<String, String> symbolMap = getEnvironmentForSbmlView(sbmlView);
            HashMap<String, String> params0 = NSDictionary.toVariables(params.getAllValues());

            // Old objects are deactivated before their content is replaced; the new objects are
            // activated again in sbmlViewDidFinishLoading.
            if (isActivated() && sbmlView.hasObjects()) {
                sbmlView.deactivateObjects();
            }

            sbmlView.loadContentsOfFileNamed(sbmlFilename, symbolMap, params0);
            return;
        }

        String sbmlText = params.valueForProperty("text");
        if (sbmlText != null) {
            HashMap<String, String> symbolMap = getEnvironmentForSbmlView(sbmlView);
            HashMap<String, String> params0 = NSDictionary.toVariables(params.getAllValues());

            if (isActivated() && sbmlView.hasObjects()) {
                sbmlView.deactivateObjects();
            }

            sbmlView.loadSbmlText(sbmlText, symbolMap, params0);
            return;
        }
    }

    @Override
    public void performAction(String actionId, PapyrusActionParams params) {
        // Unknown action ids go to the superclass; "top" and "bottom" scroll with animation.
        if (actionId.equals("load")) {
            loadSbmlViewWithParams(params);
        } else if (actionId.equals("remove")) {
            removeSbmlViewWithParams(params);
        } else if (actionId.equals("clear")) {
            removeAllSbmlViews();
        } else if (actionId.equals("highlight")) {
            highlightWithParams(params);
        } else if (actionId.equals("clear-highlight")) {
            clearHighlightWithParams(params);
        } else if (actionId.equals("top")) {
            scrollToTopAnimated(true);
        } else if (actionId.equals("bottom")) {
            scrollToBottomAnimated(true);
        } else {
            super.performAction(actionId, params);
        }
    }

    public void performActionWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        // The top section's "action-when-loaded" names an action that is fired through this list's
        // delegate with this list as source.
        PapyrusTopSection delegate = sbmlView.getTopSection();
        String actionToSetInsteadOfLoading = null;
        if (delegate != null) {
            actionToSetInsteadOfLoading = delegate.valueForProperty("action-when-loaded", null);
        }
        if (actionToSetInsteadOfLoading != null) {
            HashMap<String, Object> paramsForDelegate = delegate.paramsForProperty("params-when-loaded");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(paramsForDelegate);

            HashMap<String, Object> paramsForParams = actionParams.paramsForProperty("params");
            // Lifts each entry of the nested "params" map to a top-level property, casting its
            // value to String; e.g. params {x: "1"} adds x = "1".
            for (String key: paramsForParams.keySet()) {
                String value = (String)paramsForParams.get(key);
                actionParams.setValueForProperty(key, value);
            }
            getDelegate().objectViewDidFireAction(this,
                    actionToSetInsteadOfLoading,
                    actionParams);
        }
    }

    public void performActionWhenUnloadedForSbmlView(PapyrusSbmlView sbmlView) {
        // Mirrors the loaded action, reading "action-when-unloaded" and "params-when-unloaded".
        PapyrusTopSection delegate = sbmlView.getTopSection();
        String actionToSetInsteadOfUnloading = null;
        if (delegate != null) {
            actionToSetInsteadOfUnloading = delegate.valueForProperty("action-when-unloaded", null);
        }
        if (actionToSetInsteadOfUnloading != null) {
            HashMap<String, Object> paramsForDelegate = delegate.paramsForProperty("params-when-unloaded");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(paramsForDelegate);

            HashMap<String, Object> paramsForParams = actionParams.paramsForProperty("params");
            for (String key: paramsForParams.keySet()) {
                String value = (String)paramsForParams.get(key);
                actionParams.setValueForProperty(key, value);
            }
            getDelegate().objectViewDidFireAction(this,
                    actionToSetInsteadOfUnloading,
                    actionParams);
        }
    }

    public void performScriptWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        // "script-when-loaded" is the script and "form-when-loaded" its resource id; the script
        // gets an empty param map.
        PapyrusTopSection delegate = sbmlView.getTopSection();
        String scriptWhenLoading = null;
        if (delegate != null) {
            scriptWhenLoading = delegate.valueForProperty("script-when-loaded", null);
        }
        if (scriptWhenLoading != null) {
            String scriptResourceId = delegate.valueForProperty("form-when-loaded", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            performScript(scriptWhenLoading, scriptResourceId, scriptParams);
        }
    }

    public void performScriptWhenUnloadedForSbmlView(PapyrusSbmlView sbmlView) {
        // Mirrors the loaded script, reading the "-when-unloaded" keys.
        PapyrusTopSection delegate = sbmlView.getTopSection();
        String scriptWhenUnloading = null;
        if (delegate != null) {
            scriptWhenUnloading = delegate.valueForProperty("script-when-unloaded", null);
        }
        if (scriptWhenUnloading != null) {
            String scriptResourceId = delegate.valueForProperty("form-when-unloaded", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            performScript(scriptWhenUnloading, scriptResourceId, scriptParams);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void recalcContentSize() {
        // Width is this view's width; height is the top and bottom margins plus the attached
        // children's heights, e.g. 8 + 8 + 100 + 50 = 166.
        float contentWidth = getBounds().width;
        float contentHeight = mContentMargin.top + mContentMargin.bottom;
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            if (UIView.isDescendantOfView(sbmlView, mScrollView)) {
                contentHeight += sbmlView.getBounds().size().height;
            }
        }
        mContentSize = new Size(contentWidth, contentHeight);
    }

    @Override
    public void release()
    {
        // Each child is released after this list.
        super.release();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.release();
        }
    }

    public void removeAllSbmlViews() {
        // Each child is deactivated, detached and released before its unloaded hooks fire; the
        // list is cleared only after the loop, so the loop iterates the full list.
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(0);
            sbmlView.removeFromSuperview();
            sbmlView.release();
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);
        }
        mSbmlViews.clear();
        // With no children the content size becomes the margins alone; it is pushed to the scroll
        // view, which jumps to the top without animation.
        recalcContentSize();
        updateContentSize();
        scrollToTopAnimated(false);
    }

    public void removeSbmlViewForIdentifier(String sbmlViewId) {
        // Walks the attached subviews, casting each to PapyrusSbmlView, and tears down every one
        // whose id matches.
        ArrayList<View> subviews = mScrollView.getSubviews();
        for (int i = 0; i < subviews.size(); i++) {
            PapyrusSbmlView sbmlView = (PapyrusSbmlView)subviews.get(i);
            if (NSString.isEqualToString(sbmlView.getIdentifier(), sbmlViewId)) {
                sbmlView.deactivateObjects();
                sbmlView.setBackgroundColor(0);
                sbmlView.removeFromSuperview();
                sbmlView.release();
                performActionWhenUnloadedForSbmlView(sbmlView);
                performScriptWhenUnloadedForSbmlView(sbmlView);
            }
        }
    }

    public void removeSbmlViewWithParams(PapyrusActionParams params) {
        String sbmlId = params.valueForProperty("sbml-id");
        // The found view may be nested; removing it from mSbmlViews changes the list only when it
        // is a direct child.
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlId);
        if (sbmlView != null) {
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(0);
            sbmlView.removeFromSuperview();
            sbmlView.release();
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);
            mSbmlViews.remove(sbmlView);
        }
        // The content size is recomputed and pushed even when no view matched.
        recalcContentSize();
        updateContentSize();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // Sizing comes first so the height is final; attaching next makes the child count in the
        // content size and layout that follow.
        sbmlView.sizeToFit();
        mScrollView.addView(sbmlView);
        recalcContentSize();
        updateContentSize();
        layoutSbmlViews();
        // The hooks run once the child is attached and laid out, so a first responder named by the
        // child is already in place.
        performActionWhenLoadedForSbmlView(sbmlView);
        performScriptWhenLoadedForSbmlView(sbmlView);
        becomeFirstResponderWhenLoadedForSbmlView(sbmlView);

        if (mScrollsWhenLoading) {
            scrollToBottomAnimated(true);
        }

        // A child of an inactive list is not activated here; one loaded while the list is
        // suspended is activated and then suspended at once, so its state matches the list.
        if (isActivated()) {
            sbmlView.activateObjects();
            if (isSuspended()) {
                sbmlView.suspendObjects();
            }
        }
    }

    public void becomeFirstResponderWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        PapyrusTopSection topSection = sbmlView.getTopSection();
        String firstRespnder = null;
        if (topSection != null) {
            // "first-responder" names an object view inside this child; an unknown name is
            // ignored.
            firstRespnder = topSection.valueForProperty("first-responder", null);
        }
        if (firstRespnder != null) {
            UIView view = sbmlView.getObjectViewForIdentifier(firstRespnder);
            if (view != null) {
                view.becomeFirstResponder();
            }
        }
    }

    public void scrollToBottomAnimated(boolean animated) {
        // Offset is content height minus this view's height, e.g. 900 - 600 gives 300; it relies
        // on mContentSize being current.
        float maxOffsetY = mContentSize.height - getBounds().height;
        mScrollView.setContentOffset(new Point(0, maxOffsetY), animated);
    }

    public void scrollToTopAnimated(boolean animated) {
        mScrollView.setContentOffset(new Point(0, 0), animated);
    }

    /**
     * The scroll delegate callbacks take no action.
     */
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomingView, float scale) {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View zoomingView) {
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setContentMargin(Side contentMargin) {
        mContentMargin = contentMargin;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Defaults: scrolling enabled, indicators shown, bounces on and scrolling to the bottom on
        // each load.
        setContentMargin(helper.resolveSideForProperty("content-margin"));
        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        setBounces(boolValueForProperty("bounces", true));
        mScrollsWhenLoading = boolValueForProperty("scrolls-when-loading", true);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        // One flag sets both indicators, and the getter reads only the vertical one.
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsVerticalScrollIndicator();
    }

    ///////////////////////////////////////////////////////////////////////////
    public void updateContentSize() {
        // Pushes the cached size, so call this after recalcContentSize.
        mScrollView.setContentSize(mContentSize);
    }
}
