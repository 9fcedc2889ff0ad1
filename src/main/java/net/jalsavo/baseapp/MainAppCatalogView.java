/*
 * Connects a catalog screen's lifecycle and navigation events to actions and scripts that are
 * declared as properties on the SBML view's top section. The lifecycle entry points (background,
 * foreground, finish launching, subview switch) each run a configured action, deferred through
 * BaseKit.performBlockAfterDelay, and then a configured script passed to performScript; the script
 * can be gated by validating a named form. The other performScriptWhen* methods look up an
 * event-specific property, often trying a key with an "@type" or "@action" suffix before a plain
 * key. During view creation the class keeps one container view across rebuilds and records the
 * "subview" tab bar, which didSwitchSubView and tab selection use to stay in sync.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusBlankView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.PapyrusTopSection;

public class MainAppCatalogView extends StoreCatalogBaseView {
    /**
     * Set by sbmlViewCreateViewForObject the first time a blank view with id "container" is
     * created. After that it is reused on every later rebuild, so callers of getContainerView keep
     * the same instance. It is null until such a view has been created.
     */
    private PapyrusBlankView mContainerView;
    /**
     * The most recently created tab bar whose "type" property is "subview". It is null until one
     * is created. didSwitchSubView and the tab-selection callback compare against this reference.
     */
    private PapyrusTabBarView mTabBarView;

    //------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------

    public MainAppCatalogView(Context context) {
        // All four constructors only delegate to StoreCatalogBaseView. Both fields start as null
        // and are filled in later by sbmlViewCreateViewForObject.
        super(context);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MainAppCatalogView(Context context, Rect frame) {
        super(context, frame);
    }

    //------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------

    public void didEnterBackground() {
        // The configured action is scheduled before the script runs. The action itself is
        // deferred, so the script, which is called synchronously, can start before the action
        // fires.
        performActionWhenBackground();
        performScriptWhenBackground();
    }

    public void didEnterForeground() {
        // Same order as the background case: the deferred action is scheduled first, then the
        // foreground script runs right away.
        performActionWhenForeground();
        performScriptWhenForeground();
    }

    public void didFinishLaunching() {
        // Same order as the background case, using the finish-launching properties.
        performActionWhenFinishLaunching();
        performScriptWhenFinishLaunching();
    }

    public void didSwitchSubView(String subviewIdentifier) {
        // Moves the recorded tab bar's selection to the new subview so the bar matches a switch
        // that did not come from a tap. The null check skips this when no "subview" tab bar has
        // been created. Any action and script configured for the switch run either way.
        if (mTabBarView != null) {
            mTabBarView.selectItemForIdentifier(subviewIdentifier);
        }
        performActionWhenSwitchSubView(subviewIdentifier);
        performScriptWhenSwitchSubView(subviewIdentifier);
    }

    public UIView getContainerView() {
        return mContainerView;
    }

    public PapyrusTabBarView getTabBarView() {
        return mTabBarView;
    }

    //------------------------------------------------------------------------------------
    // Actions and Scripts
    //------------------------------------------------------------------------------------

    public boolean hasScriptWhenControlForAction(String action) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();
        String script = null;
        if (topSection != null) {
            // The action-specific key is tried first; for example, action "save" looks up
            // "script-when-control@save".
            script = topSection.valueForProperty(String.format("script-when-control@%s", action), null);
        }
        if (script == null) {
            if (topSection != null) {
                // If there is no action-specific entry, the generic key is used for every action.
                script = topSection.valueForProperty("script-when-control", null);
            }
        }
        return script != null;
    }

    public void performActionWhenBackground() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String actionWhenBackground = null;
        if (topSection != null) {
            // Reading the action only when topSection is non-null means a non-null action implies
            // a non-null topSection, so the later calls on topSection inside the if block do not
            // need their own null check.
            actionWhenBackground = topSection.valueForProperty("action-when-background", null);
        }
        if (actionWhenBackground != null) {
            HashMap<String,Object> actionParamsWhenBackground = topSection.paramsForProperty("params-when-background");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsWhenBackground);

            HashMap<String,Object> nestedParams = params.paramsForProperty("params");
            // Copies each entry of the nested "params" map onto the top level of the same params
            // object, replacing any top-level value with the same key. Values are cast to String.
            // For example, {"params": {"tab": "2"}} makes "tab" = "2" readable directly.
            for (String key : nestedParams.keySet()) {
                String value = (String) nestedParams.get(key);
                params.setValueForProperty(key, value);
            }

            final String action = actionWhenBackground;
            // The action, and any popup or bottom-sheet dismissal it requests, runs later through
            // BaseKit rather than on this call stack. The closure captures the params object as it
            // stands after the nested values were merged.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });

            // The post-action is read after the merge, so a "post-action" key given inside the
            // nested "params" map also counts. It gets its own params built from "post-params" and
            // is scheduled with the same delay. The code does not depend on which of the two
            // deferred blocks runs first.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String, Object> postActionParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postActionParams);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    public void performActionWhenFinishLaunching() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String actionWhenFinishLaunching = null;
        if (topSection != null) {
            // Same flow as performActionWhenBackground, using the "action-when-finish-launching"
            // and "params-when-finish-launching" keys.
            actionWhenFinishLaunching = topSection.valueForProperty("action-when-finish-launching", null);
        }
        if (actionWhenFinishLaunching != null) {
            HashMap<String,Object> actionParamsWhenFinishLaunching = topSection.paramsForProperty("params-when-finish-launching");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsWhenFinishLaunching);

            HashMap<String,Object> nestedParams = params.paramsForProperty("params");
            // Nested values overwrite top-level ones with the same key, as in the background case.
            for (String key : nestedParams.keySet()) {
                String value = (String) nestedParams.get(key);
                params.setValueForProperty(key, value);
            }

            final String action = actionWhenFinishLaunching;
            // The deferred block fires the action, then closes the popup and/or bottom sheet if
            // the merged params ask for it.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });

            // An optional follow-up action, with its own "post-params", is deferred by the same
            // amount.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String, Object> postActionParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postActionParams);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    public void performActionWhenForeground() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String actionWhenForeground = null;
        if (topSection != null) {
            // Same flow as performActionWhenBackground, using the foreground keys.
            actionWhenForeground = topSection.valueForProperty("action-when-foreground", null);
        }
        if (actionWhenForeground != null) {
            HashMap<String,Object> actionParamsWhenForeground = topSection.paramsForProperty("params-when-foreground");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsWhenForeground);

            HashMap<String,Object> nestedParams = params.paramsForProperty("params");
            // Nested "params" values are merged into the top level before anything is scheduled.
            for (String key : nestedParams.keySet()) {
                String value = (String) nestedParams.get(key);
                params.setValueForProperty(key, value);
            }

            final String action = actionWhenForeground;
            // Deferral keeps the action off the caller's stack; the close flags are read when the
            // block runs.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });

            // The post-action runs only if the merged params name one.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String, Object> postActionParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postActionParams);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    public void performActionWhenSwitchSubView(String subviewIdentifier) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String actionWhenSwitchSubView = null;
        if (topSection != null) {
            // Same flow as the other lifecycle actions, with one extra step: the target subview
            // identifier is added to the params.
            actionWhenSwitchSubView = topSection.valueForProperty("action-when-switch-subview", null);
        }
        if (actionWhenSwitchSubView != null) {
            HashMap<String,Object> actionParamsWhenSwitchSubView = topSection.paramsForProperty("params-when-switch-subview");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsWhenSwitchSubView);

            HashMap<String,Object> nestedParams = params.paramsForProperty("params");
            for (String key : nestedParams.keySet()) {
                String value = (String) nestedParams.get(key);
                params.setValueForProperty(key, value);
            }

            // This is set after the nested merge, so the real identifier always wins over any
            // "subview" value from the configuration.
            params.setValueForProperty("subview", subviewIdentifier);

            final String action = actionWhenSwitchSubView;
            // The action sees "subview" in its params, for example "subview" = "home" after
            // switching to a tab with that identifier.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                    if (params.boolValueForProperty("close-bottom-sheet", false)) {
                        dismissBottomSheetView();
                    }
                }
            });

            // The post-action params are built only from "post-params", so they do not carry the
            // injected "subview" value.
            String postAction = params.valueForProperty("post-action");
            if (postAction != null) {
                HashMap<String, Object> postActionParams = params.paramsForProperty("post-params");
                PapyrusDataActionParams postParams = new PapyrusDataActionParams(postActionParams);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);
                        if (postParams.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (postParams.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                });
            }
        }
    }

    /**
     * The script runs only when "script-when-background" is set. If "form-when-background" is also
     * set, that form must validate, and its data becomes the script params; without a form, the
     * params are null.
     */
    public void performScriptWhenBackground() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenBackground = null;
        if (topSection != null) {
            scriptWhenBackground = topSection.valueForProperty("script-when-background", null);
        }
        if (scriptWhenBackground != null) {
            String formWhenBackground = null;
            if (topSection != null) {
                formWhenBackground = topSection.valueForProperty("form-when-background", null);
            }
            // An invalid form silently skips the script; no fallback is run.
            if ((formWhenBackground == null) || validateFormDataForIdentifier(formWhenBackground)) {
                HashMap<String, Object> params = null;
                if (formWhenBackground != null) {
                    params = getFormDataForIdentifier(formWhenBackground);
                }
                // The third argument is always false in this class.
                performScript(scriptWhenBackground, params, false);
            }
        }
    }

    /**
     * Lets a script run for a specific close type, with a generic fallback. For example, type
     * "video" tries "script-when-close@video" and then "script-when-close". The caller's params
     * are passed through unchanged.
     */
    public void performScriptWhenCloseForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenClose = null;
        if (topSection != null) {
            scriptWhenClose = topSection.valueForProperty(String.format("script-when-close@%s", type), null);
        }
        if (scriptWhenClose == null) {
            if (topSection != null) {
                scriptWhenClose = topSection.valueForProperty("script-when-close", null);
            }
        }
        if (scriptWhenClose != null) {
            performScript(scriptWhenClose, params, false);
        }
    }

    /**
     * Runs the control script for an action using the same key order that
     * hasScriptWhenControlForAction checks.
     */
    public void performScriptWhenControlForAction(String action, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenControl = null;
        if (topSection != null) {
            scriptWhenControl = topSection.valueForProperty(String.format("script-when-control@%s", action), null);
        }
        if (scriptWhenControl == null) {
            if (topSection != null) {
                scriptWhenControl = topSection.valueForProperty("script-when-control", null);
            }
        }
        if (scriptWhenControl != null) {
            performScript(scriptWhenControl, params, false);
        }
    }

    /**
     * Same gating as the background script: an optional form must validate, and it supplies the
     * params.
     */
    public void performScriptWhenFinishLaunching() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenFinishLaunching = null;
        if (topSection != null) {
            scriptWhenFinishLaunching = topSection.valueForProperty("script-when-finish-launching", null);
        }
        if (scriptWhenFinishLaunching != null) {
            String formWhenFinishLaunching = null;
            if (topSection != null) {
                formWhenFinishLaunching = topSection.valueForProperty("form-when-finish-launching", null);
            }
            // When the form identifier is absent, the script still runs, with null params.
            if ((formWhenFinishLaunching == null) || validateFormDataForIdentifier(formWhenFinishLaunching)) {
                HashMap<String, Object> params = null;
                if (formWhenFinishLaunching != null) {
                    params = getFormDataForIdentifier(formWhenFinishLaunching);
                }
                performScript(scriptWhenFinishLaunching, params, false);
            }
        }
    }

    /**
     * Single-key lookup with no typed variant; the caller's params go straight to the script.
     */
    public void performScriptWhenFirstOpenWithParams(HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-first-open", null);
        }
        if (script != null) {
            performScript(script, params, false);
        }
    }

    /**
     * Same gating as the background script, using the foreground keys.
     */
    public void performScriptWhenForeground() {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenForeground = null;
        if (topSection != null) {
            scriptWhenForeground = topSection.valueForProperty("script-when-foreground", null);
        }
        if (scriptWhenForeground != null) {
            String formWhenForeground = null;
            if (topSection != null) {
                formWhenForeground = topSection.valueForProperty("form-when-foreground", null);
            }
            // A failed validation means the foreground script does not run this time.
            if ((formWhenForeground == null) || validateFormDataForIdentifier(formWhenForeground)) {
                HashMap<String, Object> params = null;
                if (formWhenForeground != null) {
                    params = getFormDataForIdentifier(formWhenForeground);
                }
                performScript(scriptWhenForeground, params, false);
            }
        }
    }

    /**
     * Typed lookup such as "script-when-install@<type>", falling back to "script-when-install".
     */
    public void performScriptWhenInstallForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenInstall = null;
        if (topSection != null) {
            scriptWhenInstall = topSection.valueForProperty(String.format("script-when-install@%s", type), null);
        }
        if (scriptWhenInstall == null) {
            if (topSection != null) {
                scriptWhenInstall = topSection.valueForProperty("script-when-install", null);
            }
        }
        if (scriptWhenInstall != null) {
            performScript(scriptWhenInstall, params, false);
        }
    }

    /**
     * Single-key lookup for link events; nothing happens when "script-when-link" is absent or the
     * top section is null.
     */
    public void performScriptWhenLinkWithParams(HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-link", null);
        }
        if (script != null) {
            performScript(script, params, false);
        }
    }

    /**
     * Single-key lookup for notification events, passing the caller's params through.
     */
    public void performScriptWhenNotifyWithParams(HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-notify", null);
        }
        if (script != null) {
            performScript(script, params, false);
        }
    }

    /**
     * Typed lookup for open events, falling back to the plain "script-when-open" key.
     */
    public void performScriptWhenOpenForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenOpen = null;
        if (topSection != null) {
            scriptWhenOpen = topSection.valueForProperty(String.format("script-when-open@%s", type), null);
        }
        if (scriptWhenOpen == null) {
            if (topSection != null) {
                scriptWhenOpen = topSection.valueForProperty("script-when-open", null);
            }
        }
        if (scriptWhenOpen != null) {
            performScript(scriptWhenOpen, params, false);
        }
    }

    /**
     * Per-action lookup for read events, for example "script-when-read@sync" before
     * "script-when-read".
     */
    public void performScriptWhenReadForAction(String action, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenRead = null;
        if (topSection != null) {
            scriptWhenRead = topSection.valueForProperty(String.format("script-when-read@%s", action), null);
        }
        if (scriptWhenRead == null) {
            if (topSection != null) {
                scriptWhenRead = topSection.valueForProperty("script-when-read", null);
            }
        }
        if (scriptWhenRead != null) {
            performScript(scriptWhenRead, params, false);
        }
    }

    /**
     * Per-action lookup for receive events, using the same two-step fallback as the other suffixed
     * keys.
     */
    public void performScriptWhenReceiveForEventAction(String action, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenReceive = null;
        if (topSection != null) {
            scriptWhenReceive = topSection.valueForProperty(String.format("script-when-receive@%s", action), null);
        }
        if (scriptWhenReceive == null) {
            if (topSection != null) {
                scriptWhenReceive = topSection.valueForProperty("script-when-receive", null);
            }
        }
        if (scriptWhenReceive != null) {
            performScript(scriptWhenReceive, params, false);
        }
    }

    /**
     * Single-key lookup for notification registration.
     */
    public void performScriptWhenRegisterNotificationsWithParams(HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-register-notifications", null);
        }
        if (script != null) {
            performScript(script, params, false);
        }
    }

    /**
     * Typed lookup for start events, falling back to the plain "script-when-start" key.
     */
    public void performScriptWhenStartForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenStart = null;
        if (topSection != null) {
            scriptWhenStart = topSection.valueForProperty(String.format("script-when-start@%s", type), null);
        }
        if (scriptWhenStart == null) {
            if (topSection != null) {
                scriptWhenStart = topSection.valueForProperty("script-when-start", null);
            }
        }
        if (scriptWhenStart != null) {
            performScript(scriptWhenStart, params, false);
        }
    }

    /**
     * Typed lookup for stop events, falling back to the plain "script-when-stop" key.
     */
    public void performScriptWhenStopForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenStop = null;
        if (topSection != null) {
            scriptWhenStop = topSection.valueForProperty(String.format("script-when-stop@%s", type), null);
        }
        if (scriptWhenStop == null) {
            if (topSection != null) {
                scriptWhenStop = topSection.valueForProperty("script-when-stop", null);
            }
        }
        if (scriptWhenStop != null) {
            performScript(scriptWhenStop, params, false);
        }
    }

    public void performScriptWhenSwitchSubView(String subviewIdentifier) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenSwitchSubView = null;
        if (topSection != null) {
            scriptWhenSwitchSubView = topSection.valueForProperty("script-when-switch-subview", null);
        }
        // Like the other form-gated scripts, except that the subview identifier is always added to
        // the params.
        if (scriptWhenSwitchSubView != null) {
            String formWhenSwitchSubView = null;
            if (topSection != null) {
                formWhenSwitchSubView = topSection.valueForProperty("form-when-switch-subview", null);
            }
            if ((formWhenSwitchSubView == null) || validateFormDataForIdentifier(formWhenSwitchSubView)) {
                HashMap<String, Object> params = null;
                if (formWhenSwitchSubView != null) {
                    params = getFormDataForIdentifier(formWhenSwitchSubView);
                }

                // The possibly-null form data is wrapped in a fresh HashMap, so the "subview"
                // entry is written into a new map instead of the one returned by
                // getFormDataForIdentifier.
                params = new HashMap<>(NSDictionary.safeDictionary(params));
                // If the form has its own "subview" field, it is overwritten by the identifier
                // being switched to.
                params.put("subview", subviewIdentifier);

                performScript(scriptWhenSwitchSubView, params, false);
            }
        }
    }

    /**
     * Typed lookup for uninstall events, falling back to the plain "script-when-uninstall" key.
     */
    public void performScriptWhenUninstallForType(String type, HashMap<String, Object> params) {
        PapyrusTopSection topSection = getSbmlView().getTopSection();

        String scriptWhenUninstall = null;
        if (topSection != null) {
            scriptWhenUninstall = topSection.valueForProperty(String.format("script-when-uninstall@%s", type), null);
        }
        if (scriptWhenUninstall == null) {
            if (topSection != null) {
                scriptWhenUninstall = topSection.valueForProperty("script-when-uninstall", null);
            }
        }
        if (scriptWhenUninstall != null) {
            performScript(scriptWhenUninstall, params, false);
        }
    }

    //------------------------------------------------------------------------------------
    // PapyrusSbmlViewDelegate
    //------------------------------------------------------------------------------------

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // The base class builds the view. This override only inspects the result, and in the
        // container case may swap it for the retained instance.
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);

        if (objectView instanceof PapyrusBlankView) {
            PapyrusBlankView view = (PapyrusBlankView) objectView;
            // A blank view is treated specially only when its "id" property is exactly
            // "container". Other blank views pass through untouched.
            if ("container".equals(view.valueForProperty("id"))) {
                if (mContainerView != null) {
                    // Copy the properties of the new view into the existing view.
                    mContainerView.setFrame(view.getFrame());
                    // Owner, delegate and autoresizing mask also come from the new view, so the
                    // retained container behaves as if it had been freshly created in the new
                    // layout.
                    mContainerView.setOwner(view.getOwner());
                    mContainerView.setDelegate(view.getDelegate());
                    mContainerView.setAutoresizingMask(view.getAutoresizingMask());
                    // The retained container takes the new object's content through replaceObject.
                    // Returning it instead of the new view keeps one container instance, and its
                    // view id, across rebuilds.
                    mContainerView.replaceObject(object, helper);
                    objectView = mContainerView;
                } else {
                    mContainerView = view;
                    // The generated id is assigned only on first creation. Reuse then keeps that
                    // same id, because later rebuilds return this same instance.
                    objectView.setId(View.generateViewId());
                }
            }
        }
        else if (objectView instanceof PapyrusTabBarView) {
            PapyrusTabBarView tabBarView = (PapyrusTabBarView) objectView;
            // Only a tab bar whose "type" is "subview" is recorded. A later one of that type
            // replaces the earlier reference.
            if ("subview".equals(tabBarView.valueForProperty("type"))) {
                mTabBarView = tabBarView;
            }
        }

        return objectView;
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
        // Reference comparison, so taps on any other tab bar are ignored here.
        if (mTabBarView == tabBarView) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("subview", identifier);

            // A tap is reported as a "subview" action with the chosen identifier in its params,
            // for example {"subview": "settings"}.
            didFireAction("subview", null, new PapyrusDataActionParams(params));
        }
    }

    //------------------------------------------------------------------------------------
    // StoreCatalogBaseView
    //------------------------------------------------------------------------------------

    @Override
    public boolean usesModuleLoader() {
        // This catalog view opts out of the module loader that StoreCatalogBaseView checks through
        // this method.
        return false;
    }
}
