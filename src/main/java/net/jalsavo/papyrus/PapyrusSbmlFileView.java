/*
 * An object view that hosts a PapyrusSbmlScrollView and loads SBML content into it. The content
 * comes from a file name or a text, given as object properties, as "load" action params, or as
 * later property updates. Activate, deactivate, suspend and resume are passed on to the inner
 * view's objects. Before any load or unload while activated, the old objects are deactivated. When
 * loading finishes, the new objects are activated, and suspended again if this view is suspended.
 * fitContent sizes the view to the loaded page within the min and max sizes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusSbmlFileView extends PapyrusSbmlObjectView {

    /**
     * Created in initSubviews; nearly every method here uses it without a null check, so
     * initSubviews must run first.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public PapyrusSbmlFileView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Always reports a zero size.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public boolean bounces() {
        return mSbmlView.bounces();
    }

    public void clearHighlightWithParams(PapyrusActionParams params) {
        // Does nothing when the params carry no "point".
        Point point = params.pointForProperty("point");
        if (point != null) {
            mSbmlView.clearHighlightAtPoint(point);
        }
    }

    @Override
    public void didActivate() {
        super.didActivate();
        mSbmlView.activateObjects();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        mSbmlView.deactivateObjects();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        String filename = valueForProperty("filename", null);
        // The delegate is asked for the environment even when there is no filename, so a delegate
        // must be set by this point.
        HashMap<String,String> environ = getDelegate().getEnvironmentForObjectView(this);

        if (filename != null) {
            loadContentsOfFileNamed(filename, environ,  null);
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
    public void fitContent() {
        Size size;

        // With no page loaded, the current bounds size is kept, and only the min and max limits
        // below apply.
        if (mSbmlView.getPage() != null) {
            size = mSbmlView.getSizeThatFits(new Size(0, 0));
        } else {
            size = getBounds().size();
        }

        // Example: content 120.3 x 40, min 100 x 50, max 0 x 300. Width is ceil 121, above the
        // min, so 121. Height is raised from 40 to 50. A max width of 0 means no cap, and 50 is
        // under 300, so the result is 121 x 50.
        float width = Math.max((float) Math.ceil(size.width), getMinSize().width);
        float height = Math.max((float) Math.ceil(size.height), getMinSize().height);

        // A max of zero or less means that dimension has no upper limit.
        if (getMaxSize().width > 0) {
            width = Math.min(width, getMaxSize().width);
        }

        if (getMaxSize().height > 0) {
            height = Math.min(height, getMaxSize().height);
        }

        setBounds(new Rect(0, 0, width, height));
    }

    @Override
    public UIScrollView getInnerScrollView() {
        return mSbmlView.getScrollView();
    }

    @Override
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        // Adds the inner SBML view to the list built by the superclass.
        ArrayList<PapyrusSbmlView> views = super.getSbmlViews();
        views.add(mSbmlView.getSbmlView());
        return views;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The inner view handles back first; the superclass is asked only when the inner view
        // doesn't consume it.
        if (mSbmlView.handleBackPressed(backKeyPressed)) {
            return true;
        } else {
            return super.handleBackPressed(backKeyPressed);
        }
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

        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // The flexible mask makes the inner view follow this view's size changes.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this view as delegate so that sbmlViewDidFinishLoading reaches it.
        mSbmlView.setDelegate(this);

        addView(mSbmlView);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public boolean loadContentsOfFileNamed(String name, HashMap<String,String> environ, HashMap<String,String> variables) {
        // Old objects are deactivated before new content replaces them; the new objects are
        // activated later in sbmlViewDidFinishLoading.
        if (isActivated()) {
            mSbmlView.deactivateObjects();
        }
        return mSbmlView.loadContentsOfFileNamed(name, environ, variables);
    }

    public boolean loadSbmlText(String s, HashMap<String, String> environ, HashMap<String,String> variables) {
        if (isActivated()) {
            mSbmlView.deactivateObjects();
        }
        return mSbmlView.loadSbmlText(s, environ, variables);
    }

    public void loadSbmlViewWithParams(PapyrusActionParams params) {
        // "filename" takes priority over "text", and params with neither do nothing. In both cases
        // every param value is passed on as a variable.
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            loadContentsOfFileNamed(filename, getDelegate().getEnvironmentForObjectView(this), NSDictionary.toVariables(params.getAllValues()));
            return;
        }

        String text = params.valueForProperty("text");
        if (text != null) {
            loadSbmlText(text, getDelegate().getEnvironmentForObjectView(this), NSDictionary.toVariables(params.getAllValues()));
            return;
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // Any other action goes to the superclass.
        if (action.equals("load")) {
            loadSbmlViewWithParams(params);
        }
        else if (action.equals("unload")) {
            unloadSbmlView();
        }
        else if (action.equals("highlight")) {
            highlightWithParams(params);
        }
        else if (action.equals("clear-highlight")) {
            clearHighlightWithParams(params);
        }
        else {
            super.performAction(action, params);
        }
    }

    @Override
    public void release() {
        super.release();
        // Detaches itself as delegate before releasing the inner view, so later callbacks from it
        // don't reach this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // Fits only when the "fits-when-loading" property is true; the default is false.
        if (boolValueForProperty("fits-when-loading", false)) {
            fitContent();
        }

        if (isActivated()) {
            sbmlView.activateObjects();

            // Suspension is applied again after activation, so new objects loaded while suspended
            // match the view's state.
            if (isSuspended()) {
                sbmlView.suspendObjects();
            }
        }
    }

    public void setBounces(boolean bounces) {
        mSbmlView.setBounces(bounces);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setBounces(boolValueForProperty("bounces", true));
    }

    @Override
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);

        // If both "filename" and "text" are present, both loads run, in the map's iteration order.
        for (String name: properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);

            if (name.equals("filename")) {
                loadContentsOfFileNamed(value, getDelegate().getEnvironmentForObjectView(this), null);
            } else if (name.equals("text")) {
                loadSbmlText(value, getDelegate().getEnvironmentForObjectView(this), null);
            } else if (name.equals("scroll-enabled")) {
                setScrollEnabled(PapyrusObject.boolForValue(value));
            }
        }
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean unloadSbmlView() {
        if (isActivated()) {
            mSbmlView.deactivateObjects();
        }
        // Unloads by loading an empty SBML text with no environment.
        return mSbmlView.loadSbmlText("", null);
    }

    @Override
    public boolean usesSizeConstraints() {
        return true;
    }
}
