/*
 * Shows a loading overlay: one PapyrusSbmlView fills the view and gets a layout and a script
 * chosen from a subview name and an optional type, with a message and progress fed in from
 * outside. While the embedded view builds its objects, sbmlViewCreateViewForObject sorts message
 * labels, progress labels and progress views into three lists. setMessage, setProgress and
 * setTotalSize store a value and push it into those lists at once. Progress mode reaches the
 * layout as PROGRESS_MODE and also decides whether progress labels get collected. Changing the
 * mode, or a size change followed by setProgressMode, rebuilds the whole layout and reapplies the
 * stored message and progress.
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
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SubViewThrobberView extends StoreBaseView {
    /**
     * Subview name; null disables subview-specific files, variables and catalog data.
     */
    private String mSubView;
    private String mType;
    private PapyrusSbmlView mSbmlView;
    /**
     * Sent to the layout as PROGRESS_MODE and required for progress labels to be collected.
     */
    private boolean mProgressMode;
    private String mMessage;
    /**
     * Together with mProgress this gives the fraction shown; a value of zero or less shows 0%.
     */
    private long mTotalSize;
    private long mProgress;
    /**
     * Set by didChangeSize and cleared by reloadData; setProgressMode, the only reader, uses it to
     * rebuild even when the mode is unchanged.
     */
    private boolean mNeedsReloading;
    /**
     * Filled during view creation and emptied by resetSubviews; only views in these lists get
     * message or progress updates.
     */
    private ArrayList<PapyrusLabel> mMessageLabels;
    private ArrayList<PapyrusLabel> mProgressLabels;
    private ArrayList<PapyrusProgressView> mProgressViews;

    public SubViewThrobberView(Context context) {
        super(context);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubViewThrobberView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    @Override
    public void didChangeSize(Size size) {
        super.didChangeSize(size);
        // A size change only marks the layout stale; the rebuild waits for the next
        // setProgressMode call.
        mNeedsReloading = true;
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        detachSlaveViews();
        detachDataBinding();
        cancelReloadingSubviews();
        // After the teardown, the unload action and script run; the navigation-bar variant has no
        // such step.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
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

    public DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        if (subView != null) {
            return catalog.getDisplayUnitForSubView(subView);
        }
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }
        if (mSubView != null) {
            environment.put("SUBVIEW", mSubView);
        }
        // The key is present only in progress mode; otherwise PROGRESS_MODE is simply absent.
        if (mProgressMode) {
            environment.put("PROGRESS_MODE", "yes");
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

    public boolean getProgressMode() {
        return mProgressMode;
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * Returns the first name the resource loader resolves. For subview "loading" and type "big"
     * the order is loading_big_throbber.sbml, subview_big_throbber.sbml, loading_throbber.sbml,
     * then subview_throbber.sbml. The last is returned without a check. A null type skips the
     * first two, and a null subview skips the subview-named ones.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String file;

        if (mType != null) {
            if (mSubView != null) {
                file = String.format("%s_%s_throbber.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(file) != null) {
                    return file;
                }
            }

            file = String.format("subview_%s_throbber.sbml", mType);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        if (mSubView != null) {
            file = String.format("%s_throbber.sbml", mSubView);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        return "subview_throbber.sbml";
    }

    /**
     * Same order as getSbmlNameForDisplayUnit, but for .js files, ending with an unchecked
     * subview_throbber.js.
     */
    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String file;

        if (mType != null) {
            if (mSubView != null) {
                file = String.format("%s_%s_throbber.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(file) != null) {
                    return file;
                }
            }

            file = String.format("subview_%s_throbber.js", mType);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        if (mSubView != null) {
            file = String.format("%s_throbber.js", mSubView);
            if (resourceLoader.getResourcePathWithName(file) != null) {
                return file;
            }
        }

        return "subview_throbber.js";
    }

    public String getSubView() {
        return mSubView;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();

        StoreCatalog catalog = getCatalog();
        // Only reads the catalog when a subview is set; the catalog comes from the setDisplayUnit
        // call in setSubView.
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            variables.putAll(NSDictionary.toVariables(auxiliary.getDataDict()));
        }

        // Added after the catalog data, so SUBVIEW wins over a same-named data key.
        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }

        return variables;
    }

    @Override
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    public String getType() {
        return mType;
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
        // The lists are created here because view creation adds to them and resetSubviews clears
        // them.
        mMessageLabels = new ArrayList<>();
        mProgressLabels = new ArrayList<>();
        mProgressViews = new ArrayList<>();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The embedded view matches this view's bounds and resizes with it.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Lets the embedded view call this view back, including sbmlViewCreateViewForObject, which
        // fills the three lists.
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
        // If no candidate script resolves, including the unchecked default, loading falls back to
        // the superclass.
        String filePath = getResourceLoader().getResourcePathWithName(script);
        if (filePath != null) {
            loadScriptContentsOfFileWithHandler(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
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
        // Clearing the delegate first keeps the embedded view from calling back during or after
        // release.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    @Override
    public void reloadData() {
        didDisappear();
        // Rebuilds the layout with the current mode in the environment, so the mode decides which
        // labels are collected.
        setSubView(mSubView, mType);
        didAppear();
        // The rebuilt views only hold layout defaults, so the stored message and progress are
        // pushed into whatever the lists now contain.
        updateMessageLabels();
        updateProgressViews();
        mNeedsReloading = false;
    }

    @Override
    public void resetSubviews() {
        super.resetSubviews();
        mMessageLabels.clear();
        mProgressLabels.clear();
        mProgressViews.clear();
    }

    /**
     * Collects views by their "type" property: labels typed "message", labels typed "progress" (in
     * progress mode only, so a message's overlay shows no progress), and progress views typed
     * "progress". Every other view is returned unchanged and never updated by this class.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        PapyrusObjectView view = super.sbmlViewCreateViewForObject(sbmlView, object, helper);
        if (view instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)view;

            String type = label.valueForProperty("type");
            if (type.equals("message")) {
                mMessageLabels.add(label);
            } else if (type.equals("progress") && mProgressMode) {
                mProgressLabels.add(label);
            }
        } else if (view instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView)view;

            String type = progressView.valueForProperty("type");
            if (type.equals("progress")) {
                mProgressViews.add(progressView);
            }
        }
        return view;
    }

    public void setMessage(String message) {
        // Stored before the update so labels created by a later reload get the same text.
        mMessage = message;
        updateMessageLabels();
    }

    public void setProgress(long progress) {
        // The total stays as it is; only the numerator of the shown fraction changes.
        mProgress = progress;
        updateProgressViews();
    }

    public void setProgressMode(boolean mode) {
        // Rebuilds only when the mode changes or the size changed since the last reload. Setting
        // true twice reloads once, unless a size change came in between.
        if (mNeedsReloading || mode != mProgressMode) {
            mProgressMode = mode;
            reloadData();
        }
    }

    public void setSubView(String subView, String type) {
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<>());
        setDisplayUnit(displayUnit, catalog);
        mSubView = subView;
        mType = type;
        String sbml = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbml, getEnvironment(), getTemplateVariables());
    }

    public void setTotalSize(long totalSize) {
        // A new total starts progress over at 0, so the views show 0% until setProgress is called.
        mTotalSize = totalSize;
        mProgress = 0;
        updateProgressViews();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    public void updateMessageLabels() {
        // Every collected message label gets the same text; before any setMessage call that text
        // is null.
        for (PapyrusLabel label: mMessageLabels) {
            label.setText(mMessage);
        }
    }

    public void updateProgressViews() {
        // With a total of zero or less the fraction stays 0, so nothing divides by zero.
        float progressValue = 0;
        if (mTotalSize > 0) {
            progressValue = (float)mProgress / (float)mTotalSize;
        }

        // The int cast truncates: 50 of 200 gives 0.25 and "25%", 199 of 200 gives "99%", and 300
        // of 200 gives "150%", since nothing clamps the fraction.
        String progressText = String.format("%d%%", (int)(progressValue * 100));

        for (PapyrusProgressView progressView: mProgressViews) {
            // Progress views get the raw fraction, which is not clamped to 0..1.
            progressView.setProgress(progressValue);
        }

        // Labels get the percentage string; the list is non-empty only for labels collected in
        // progress mode.
        for (PapyrusLabel label: mProgressLabels) {
            label.setText(progressText);
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Embedded objects refresh after the superclass status update.
        mSbmlView.updateObjects();
    }
}
