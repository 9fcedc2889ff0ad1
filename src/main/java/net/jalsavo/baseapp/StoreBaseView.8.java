package net.jalsavo.baseapp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store page view that serves as data source and delegate for the pane, banner, showcase, card,
 * cell and widget object views it hosts. It also runs the page's actions and scripts.
 */
@SuppressWarnings("unchecked")
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {

    private HashMap<String,HashMap<String,ArrayList<Object>>> mProductsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mItemsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mFilesDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mMembershipsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mPointsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mCatalogsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mURLsDict;
    private HashMap<String,HashMap<String,ArrayList<Object>>> mTimesDict;
    private HashMap<String,ArrayList<PapyrusLabel>> mInfosDict;
    private HashMap<PapyrusLabel,Date> mDatesDict;                                                      // label -> date
    private ArrayList<PapyrusLabel> mDateLabels;                                                        // [labels]
    private ArrayList<PapyrusButton> mActionButtons;                                                    //[buttons]
    private ArrayList<ContainerObjectView> mContainerViews;                                             // [views]

    private HashMap<String,HashMap<String,Object>> mDeferredBindingData;

    private ArrayList<PapyrusObjectView> mDownloadingItemViews;
    private ArrayList<PapyrusObjectView> mDownloadingFileViews;
    private Timer mDownloadingTimer;
    private boolean mNeedsInquiringPoints;

    /**
     * Script context state. While mLoadingScript is true, mScriptContext is null and requests wait
     * in mDeferredScripts. Once loading completes, the context is set and requests run on it
     * directly.
     */
    private boolean mLoadingScript;
    private BKScriptContext mScriptContext;
    private ArrayList<RunBlock> mDeferredScripts;

    private Delegate mDelegate;
    private DisplayUnit mDisplayUnit;
    private StoreCatalog mCatalog;
    private boolean mDisappeared;
    private boolean mKeepsPositionWhenLoading;

    private UIView mDefaultCoverView;

    private ArrayList<PapyrusObject> mObjectCache;
    private boolean mCancelExtending;

    /**
     * Runs the top section's "action-when-loaded". Each entry of its nested "params" map is copied
     * up into a top-level property. The cast means those values must be strings.
     */
    public void performActionWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded", null) : null;
        if (actionWhenLoaded != null) {
            HashMap<String,Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            // The action itself fires after a 10 ms delay. The post-action is scheduled below with
            // its own 10 ms delay, and the post-script is only queued on the script context.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenLoaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-touched" properties.
     */
    public void performActionWhenTouched() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched", null) : null;
        if (actionWhenTouched != null) {
            HashMap<String,Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenTouched, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-unloaded" properties.
     */
    public void performActionWhenUnloaded() {
        PapyrusTopSection topSection = getTopSection();
        String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded", null) : null;
        if (actionWhenUnloaded != null) {
            HashMap<String,Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String,Object> propertiesParams = params.paramsForProperty("params");
            for (String name : propertiesParams.keySet()) {
                String value = (String)propertiesParams.get(name);
                params.setValueForProperty(name, value);
            }
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenUnloaded, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Fires "post-action" with "post-params" after a 10 ms delay. Nothing happens when
     * "post-action" is absent.
     */
    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String,Object> paramsPostWhenLoaded = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(paramsPostWhenLoaded);
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    // mDisappeared is checked when the block runs, not when it is scheduled. A
                    // view that disappears within the delay drops the post-action and also skips
                    // the popup and bottom-sheet dismissal.
                    if (!mDisappeared) {
                        didFireAction(postAction, dispatcher, postParams);
                        // The close flags are read from the outer params, not from postParams.
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (params.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs "post-script" unless "post-action" is "script". When "post-action" is missing it
     * defaults to "noop", so the script still runs.
     */
    public void performPostScriptForParams(final PapyrusActionParams params) {
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        if (postScript != null && !postAction.equals("script")) {
            final String postForm = params.valueForProperty("post-form");
            if (postForm == null || validateFormDataForIdentifier(postForm)) {
                // With a "post-form", the script receives only that form's data and none of the
                // action params. A form that fails validation stops the script.
                HashMap<String,Object> scriptParams = postForm != null ? getFormDataForIdentifier(postForm) : params.getAllValues();
                performScript(postScript, scriptParams, true);
            }
        }
    }

    /**
     * Calls the named global script function with params as its single argument, or with no
     * arguments when params is null. A missing function is silently ignored.
     */
    public void performScript(final String script, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        String sourceAppName = NSDictionary.getStringForKey(params, "source-app");
                        // A "source-app" entry makes the function be looked up on the context's
                        // "exports" object instead of the global scope.
                        boolean useExports = sourceAppName != null;
                        Object exports = useExports ? context.getObjectForKeyedSubscript("exports") : null;
                        Object function = useExports ? context.getObjectForKeyedSubscript(exports, script) : context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(context.toValue(params)));
                            } else {
                                context.callWithArguments(function, null);
                            }
                            // The looked-up function is released after each call, so every run
                            // fetches it again.
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Same as performScript, but the display unit's data dictionary is always the first argument
     * and params, when present, the second.
     */
    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object function = context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{displayUnit.getDataDict(), context.toValue(params)}));
                            } else {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{displayUnit.getDataDict()}));
                            }
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Same as performScript, but the identifier is always the first argument and params, when
     * present, the second.
     */
    public void performScriptForIdentifier(final String script, final String identifier, final HashMap<String,Object> params, boolean skipWhenDisappeared) {
        prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object param) {
                final BKScriptContext context = (BKScriptContext)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object function = context.getObjectForKeyedSubscript(script);
                        if (function != null) {
                            if (params != null) {
                                context.callWithArguments(function, NSArray.getArrayWithObjects((Object)identifier, context.toValue(params)));
                            } else {
                                context.callWithArguments(function, NSArray.getArrayWithObjects(new Object[]{identifier}));
                            }
                            context.releaseValue(function);
                        }
                    }
                });
            }
        }, skipWhenDisappeared);
    }

    /**
     * Runs "script" unless "action" is "script"; a missing "action" counts as "noop". This differs
     * from the post-script path: form data is merged over the action params, so a form field
     * overrides a param of the same name.
     */
    public void performScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        if (script != null && !action.equals("script")) {
            final String form = params.valueForProperty("form");
            HashMap<String,Object> scriptParams;
            if (form != null) {
                if (!validateFormDataForIdentifier(form)) {
                    // A form that fails validation cancels the script without any further notice.
                    return;
                }
                scriptParams = params.getAllValues();
                HashMap<String,Object> formParams = getFormDataForIdentifier(form);
                if (formParams != null) {
                    scriptParams.putAll(formParams);
                }
            } else {
                scriptParams = params.getAllValues();
            }
            performScript(script, scriptParams, true);
        }
    }

    /**
     * Runs even after the view has disappeared (skipWhenDisappeared is false). The script gets the
     * form data, or null params when no form is named.
     */
    public void performScriptWhenBack() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-back", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-back", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    /**
     * Runs even after the view has disappeared, like performScriptWhenBack.
     */
    public void performScriptWhenCancel() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-cancel", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-cancel", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    /**
     * The data-changed script always receives the identifier plus a map: the form data overlaid
     * with the changed data.
     */
    public void performScriptWhenDataChanged(String identifier, HashMap<String,Object> data) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-data-changed", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-data-changed", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                // Copying into a new HashMap keeps putAll from writing into the map returned for
                // the form.
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                params.putAll(data);
                performScriptForIdentifier(script, identifier, params, true);
            }
        }
    }

    public void performScriptWhenKeyDown(int keyCode) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-key-down", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-key-down", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                // The key code is passed as a string under "key" and replaces any form field with
                // that name.
                params.put("key", NSString.getStringWithInteger(keyCode));
                // Key scripts run even after the view has disappeared.
                performScript(script, params, false);
            }
        }
    }

    public void performScriptWhenKeyUp(int keyCode) {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-key-up", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-key-up", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> formParams = form != null ? getFormDataForIdentifier(form) : null;
                HashMap<String,Object> params = new HashMap<String,Object>(NSDictionary.safeDictionary(formParams));
                params.put("key", NSString.getStringWithInteger(keyCode));
                performScript(script, params, false);
            }
        }
    }

    /**
     * Skipped if the view has disappeared by the time the context is ready.
     */
    public void performScriptWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-loaded", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-loaded", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, true);
            }
        }
    }

    public void performScriptWhenTouched() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-touched", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-touched", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, true);
            }
        }
    }

    /**
     * Runs even after the view has disappeared, since unloading normally follows disappearance.
     */
    public void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = getTopSection();
        String script = topSection != null ? topSection.valueForProperty("script-when-unloaded", null) : null;
        if (script != null) {
            String form = topSection != null ? topSection.valueForProperty("form-when-unloaded", null) : null;
            if (form == null || validateFormDataForIdentifier(form)) {
                HashMap<String,Object> params = form != null ? getFormDataForIdentifier(form) : null;
                performScript(script, params, false);
            }
        }
    }

    public void playSound(Number soundId) {
        if (mDelegate != null) {
            mDelegate.storeViewPlaySound(this, soundId);
        }
    }

    /**
     * Hands handler the script context, creating it lazily. Only one load is started. Requests
     * made during the load are queued and run in order once it completes. With skipWhenDisappeared
     * set, a request from a disappeared view is dropped rather than queued.
     */
    public void prepareScriptContextWithHandler(RunBlock handler, boolean skipWhenDisappeared) {
        synchronized (this) {
            if (mScriptContext == null) {
                if (!mLoadingScript) {
                    // The queue must exist before the load starts, because the completion block
                    // drains it.
                    mDeferredScripts = new ArrayList<RunBlock>();
                    loadScriptContextWithHandler(new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BKScriptContext context = (BKScriptContext)param;
                            synchronized (this) {
                                // If resetScriptContext ran during the load, mLoadingScript is
                                // false by now. The new context is then deactivated instead of
                                // installed, and queued requests are not run.
                                if (mLoadingScript) {
                                    mScriptContext = context;
                                    for (RunBlock deferredScript : mDeferredScripts) {
                                        deferredScript.run(mScriptContext);
                                    }
                                    mDeferredScripts.clear();
                                    mLoadingScript = false;
                                } else {
                                    deactivateScriptContext(context);
                                }
                            }
                        }
                    });
                    if (!skipWhenDisappeared || !mDisappeared) {
                        mDeferredScripts.add(handler);
                    }
                    mLoadingScript = true;
                } else {
                    if (!skipWhenDisappeared || !mDisappeared) {
                        mDeferredScripts.add(handler);
                    }
                }
            } else {
                if (!skipWhenDisappeared || !mDisappeared) {
                    handler.run(mScriptContext);
                }
            }
        }
    }

    public void presentGuidePopup() {
        PapyrusTopSection topSection = getTopSection();
        String guidePopupId = topSection != null ? topSection.valueForProperty("guide-popup", null) : null;
        if (guidePopupId != null) {
            if (mDelegate != null) {
                mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guidePopupId);
            }
        }
    }

    /**
     * Deactivates, detaches and releases each cached object's view and unlinks it from its object.
     * The cache is null afterwards.
     */
    public void purgeCachedObjects() {
        for (PapyrusObject object : NSArray.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
            object.setView(null);
        }
        mObjectCache = null;
    }

    @Override
    public void release() {
        super.release();
        mCancelExtending = true;
    }

    /**
     * Rebuilds the page from the current display unit and catalog. Objects are cached before
     * didDisappear tears the page down and setDisplayUnit rebuilds it.
     */
    public void reloadData() {
        cacheObjects();
        didDisappear();
        setDisplayUnit(mDisplayUnit, mCatalog);
        didAppear();
        // The keep-position request applies to one reload only.
        mKeepsPositionWhenLoading = false;
    }

    public void reloadMyBooksView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadMyBooksView();
        }
    }

    public void reloadPackagesView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadPackagesView();
        }
    }

    public void reloadPurchasesView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadPurchasesView();
        }
    }

    public void reloadReadingsView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadReadingsView();
        }
    }

    public void reloadWorksView() {
        for (ContainerObjectView containerView : mContainerViews) {
            containerView.reloadWorksView();
        }
    }

    public boolean reloadsWhenResize() {
        return false;
    }

    /**
     * Drops the lists of downloading item and file views and stops the download timer if one is
     * running.
     */
    public void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    /**
     * After this, the next prepareScriptContextWithHandler starts a new load. Any load still in
     * flight discards its context when it completes.
     */
    public void resetScriptContext() {
        synchronized (this) {
            if (mScriptContext != null) {
                deactivateScriptContext(mScriptContext);
            }
            mScriptContext = null;
            if (mDeferredScripts != null) {
                mDeferredScripts.clear();
            }
            mDeferredScripts = null;
            mLoadingScript = false;
        }
    }

    /**
     * Empties all binding tables and assumes each collection is non-null. The default cover view
     * is only forgotten, not removed. Downloading views and the script context are left untouched.
     */
    public void resetSubviews() {
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();
        mMembershipsDict.clear();
        mPointsDict.clear();
        mCatalogsDict.clear();
        mURLsDict.clear();
        mTimesDict.clear();
        mInfosDict.clear();
        mDateLabels.clear();
        mDatesDict.clear();
        mContainerViews.clear();
        mActionButtons.clear();
        mDeferredBindingData.clear();
        mDefaultCoverView = null;
        mNeedsInquiringPoints = false;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        addOperation(operation);
    }
}
