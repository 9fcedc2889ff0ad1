/*
 * Wraps the AndroidX BiometricPrompt so that native code and scripts can ask the user for
 * biometric authentication and get back one true/false answer. The shared instance builds a single
 * prompt bound to the main activity on Android 9 and later. authenticateForReasonWithHandler
 * stores the caller's handler, and this class, acting as the prompt's callback, hands that handler
 * true on success or false on error and then clears it. A failed attempt leaves the handler in
 * place while the prompt waits for another try. The nested Bridge exposes authenticate and
 * available to scripts, and the script-side methods queue the reply onto the script context.
 */
package net.jalsavo.basekit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * The manager is its own AuthenticationCallback, so it tracks the pending request through a single
 * handler field.
 */
public class BKBiometricManager extends BiometricPrompt.AuthenticationCallback implements BKBiometricManagerExportImpl {

    /**
     * Null below Android 9 because the constructor skips creating it there; its only use sits
     * behind the same version check.
     */
    private BiometricPrompt mBiometricPrompt;
    /**
     * Handler for the request in progress. Each new authenticate call replaces it, and success or
     * error clears it so it runs once per request.
     */
    private RunBlock mAuthenticateHandler;

    //------------------------------------------------------------------------------------------------------------------
    // Initializers
    //------------------------------------------------------------------------------------------------------------------

    public BKBiometricManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
            // BiometricPrompt needs a FragmentActivity and an executor. The main executor makes
            // the callbacks below run on the UI thread.
            Context context = BaseKit.getMainActivity();
            Executor executor = ContextCompat.getMainExecutor(context);
            // The cast requires BaseKit's main activity to be a FragmentActivity. The prompt stays
            // bound to that activity because the field is never reassigned.
            mBiometricPrompt = new BiometricPrompt((FragmentActivity)BaseKit.getMainActivity(), executor, this);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public void authenticateForReasonWithHandler(String reason, RunBlock handler) {
        // Below Android 9 this call does nothing, and the handler is never invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
            // The reason becomes the subtitle. The title and negative-button label are looked up
            // through BKResources with Korean default strings.
            String title = BKResources.getLocalizedString(R.string.label_biometric, "생체 인증");
            String negativeButtonText = BKResources.getLocalizedString(R.string.label_cancel, "취소");

            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(reason)
                    .setNegativeButtonText(negativeButtonText);             // DEVICE_CREDENTIAL 과 동시 사용 불가능

            BiometricPrompt.PromptInfo promptInfo = builder.build();

            // Stored before authenticate is called, so the callbacks can find it. Any handler
            // still pending from an earlier call is overwritten here.
            mAuthenticateHandler = handler;

            mBiometricPrompt.authenticate(promptInfo);
        }
    }

    public boolean canAuthenticate() {
        // Returns true only on Android 9 or later and only when BiometricManager reports
        // BIOMETRIC_SUCCESS. Any other status, such as no hardware or nothing enrolled, gives
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
            Activity activity = BaseKit.getMainActivity();
            BiometricManager biometricManager = BiometricManager.from(activity);
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Shared Instance
    //------------------------------------------------------------------------------------------------------------------

    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    private static BKBiometricManager sSharedInstance = null;

    public static BKBiometricManager getSharedInstance() {
        // The instance is built inside the block handed to dispatchOnce and read back from the
        // static field, so every caller receives whatever that block stored.
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sSharedInstance = new BKBiometricManager();
            }
        });
        return sSharedInstance;
    }

    //------------------------------------------------------------------------------------------------------------------
    // BiometricPrompt.AuthenticationCallback
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAuthenticationError (int errorCode, CharSequence errString) {
        // Errors include the user pressing the negative button and the system cancelling the
        // prompt. Both are reported to the handler as false.
        if (mAuthenticateHandler != null) {
            mAuthenticateHandler.run(false);
        }
        mAuthenticateHandler = null;
    }

    /**
     * A rejected biometric is not final because the prompt stays open for another attempt. The
     * handler is kept until success or error.
     */
    @Override
    public void onAuthenticationFailed() {
        // (아무것도 하지 않음)
    }

    @Override
    public void onAuthenticationSucceeded (BiometricPrompt.AuthenticationResult result) {
        if (mAuthenticateHandler != null) {
            mAuthenticateHandler.run(true);
        }
        // Cleared after the call, so a late or repeated callback finds null and does nothing.
        mAuthenticateHandler = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // BKBiometricManagerExportImpl
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void scriptAuthenticateWithHandler(BKScriptContext context, Object handler) {
        // The prompt's boolean reply becomes a script call. The call to handler is queued through
        // context.addOperation rather than made inside the prompt callback, with a one-element
        // argument array holding the success flag.
        String reason = BKResources.getLocalizedString(R.string.msg_biometric_002, "보안을 위해 생체 인증으로 인증하세요.");
        authenticateForReasonWithHandler(reason, new RunBlock() {
            @Override
            public void run(Object param) {
                // param is always the Boolean passed by onAuthenticationSucceeded or
                // onAuthenticationError.
                boolean success = (boolean)param;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        context.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[] { success }));
                    }
                });
            }
        });
    }

    @Override
    public boolean scriptAvailable(BKScriptContext context) {
        // The script context is not used; availability is the same as for native callers.
        return canAuthenticate();
    }

    //------------------------------------------------------------------------------------------------------------------
    // BKBiometricManagerExport
    //------------------------------------------------------------------------------------------------------------------

    public static class Bridge extends JSObject implements BKBiometricManagerExport {

        /**
         * Every script call goes to this manager instance, which is supplied at construction.
         */
        private BKBiometricManager mBiometricManager;

        public Bridge(BKScriptContext context, BKBiometricManager biometricManager) {
            // BKBiometricManagerExport, which this class implements, is passed to JSObject along
            // with the script context.
            super(context, BKBiometricManagerExport.class);

            mBiometricManager = biometricManager;
        }

        @Override
        public void authenticate(Object handler) {
            // The constructor only accepts a BKScriptContext, which makes this cast hold for the
            // context handed to super.
            BKScriptContext context = (BKScriptContext)getContext();
            mBiometricManager.scriptAuthenticateWithHandler(context, handler);
        }

        @Override
        public boolean available() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mBiometricManager.scriptAvailable(context);
        }
    }

}
