/*
 * Drives the passcode screen of the main app catalog. It picks a tablet or phone layout, exposes
 * the passcode and screen-lock flags to the store view environment, and turns the register, reset,
 * verify and biometric actions fired from that view into calls on the user settings. Each handled
 * action takes the follow-up action and script from its params and runs them with a result
 * context, so the view can react to the outcome. A successful verify or biometric check also
 * notifies the main view controller through didVerifyPasscode, and actions with any other name go
 * to the superclass.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKBiometricManager;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PasscodeViewBaseController extends StoreViewBaseController
{
    public PasscodeViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void release() {
        super.release();
    }

    //-------------------------------------------------------------------------
    // XML Definitions

    public String getXmlName() {
        return BaseKit.isTablet() ? "passcodeview_controller_tablet" : "passcodeview_controller_phone";
    }

    //-------------------------------------------------------------------------
    // Manage Environment

    @Override
    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        HashMap<String,String> environ = super.getEnvironmentForStoreView(storeView);

        // Keys are added only when a setting is on, so a view tests for the key's presence; a
        // disabled setting leaves the key absent rather than holding another value.
        if (getUserSettings().isPasscodeEnabled())
            environ.put("PASSCODE_ENABLED", "yes");
        if (getUserSettings().isScreenLockEnabled())
            environ.put("SCREENLOCK_ENABLED", "yes");

        return environ;
    }

    //-------------------------------------------------------------------------
    // Manage Template Variables

    @Override
    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        return super.getTemplateVariablesForStoreView(storeView);
    }

    //-------------------------------------------------------------------------
    // Manage View Hierarchy

    public StoreCatalog getDefaultCatalog() {
        // The passcode screen is the subcatalog named by getDefaultSubcatalog inside the MainApp
        // catalog.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    public String getDefaultSubcatalog() {
        return "passcode";
    }

    //-------------------------------------------------------------------------
    // Handle User Actions

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("register")) {
            String password = params.valueForProperty("passcode");
            // A register action without a passcode property does nothing: it is not passed to the
            // superclass and no follow-up action or script runs. The salt may be null and is
            // passed through as is.
            if (password != null) {
                String salt = params.valueForProperty("salt");

                registerPasscode(password, salt);

                // Each schedule call takes the follow-up from params and the matching perform call
                // runs it; register passes a null result because there is no outcome to report.
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        }
        else if (action.equals("reset")) {
            resetPasscode();

            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
        }
        else if (action.equals("verify")) {
            String password = params.valueForProperty("passcode");
            if (password != null) {
                HashMap<String, Object> context = new HashMap<String, Object>();
                // The outcome goes to the follow-up action and script under the key result, as
                // verified or failed; on failure only the follow-ups run and the main controller
                // is not told.
                boolean success = verifyPasscode(password, params.valueForProperty("salt"));
                context.put("result", (success ? "verified" : "failed"));

                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(context);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(context);
                if (success) {
                    getMainViewController().didVerifyPasscode();
                }
            }
        }
        else if (action.equals("biometric")) {
            // With biometrics disabled in settings nothing is scheduled or performed. When the
            // device cannot authenticate, the follow-ups are scheduled but nothing here performs
            // them.
            if (getUserSettings().isBiometricEnabled()) {
                BKBiometricManager manager = BKBiometricManager.getSharedInstance();
                String reason = BKResources.getLocalizedString(R.string.msg_biometric_002, "보안을 위해 생체 인증으로 인증하세요.");
                if (manager.canAuthenticate()) {
                    manager.authenticateForReasonWithHandler(reason, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            // The handler's context is unboxed as a boolean, true meaning the user
                            // authenticated. The result reads authenticated or failed, and these
                            // perform calls do not schedule again; they run the follow-ups
                            // recorded by the schedule calls below.
                            boolean success = (boolean)context;
                            HashMap<String,Object> script = new HashMap<String,Object>();
                            script.put("result", (success ? "authenticated" : "failed"));
                            performActionWhenDoneWithResult(script);
                            performScriptWhenDoneWithResult(script);
                            if (success) {
                                getMainViewController().didVerifyPasscode();
                            }
                        }
                    });
                }
                // These record the follow-up action and script from params that the authentication
                // handler's perform calls run.
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    //-------------------------------------------------------------------------
    // Passcode Management

    public void resetPasscode() {
        // Passcode storage and checking are delegated entirely to the user settings; these three
        // methods add no logic of their own.
        getUserSettings().clearPasscode();
    }

    public void registerPasscode(String password, String salt) {
        getUserSettings().setPasscode(password, salt);
    }

    public boolean verifyPasscode(String password, String salt) {
        if (getUserSettings().verifyPasscode(password, salt)) {
            return true;
        }
        else {
            return false;
        }
    }
}
