/*
 * Base behavior for interactive input controls: an enabled flag, a single responder control shared
 * by all instances, a reflective target-action hook, and actions and scripts fired on pairing,
 * clearing and invalid input. The touch, validate, toggle, clear and answer hooks do nothing here
 * and are meant for subclasses to override. Pairing disables the control and fires the paired or
 * failed action and script. The static responder reference is cleared when it points at a control
 * being released.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusInputControl extends PapyrusObjectView {

    /**
     * Target and method name set by addTargetWithAction and called by reflection in invokeAction.
     */
    private Object mActionTarget;
    private String mAction;
    private boolean mPaired;
    private boolean mEnabled;
    /**
     * Taken from resigns-responder with a default of true; when set, invokeAction resigns the
     * responder control first.
     */
    private boolean mResignsResponder;
    /**
     * Set from the value key in setProperties; when non-empty it overrides super.getValue.
     */
    private String mValue;

    /**
     * Static, so at most one control across all instances is the responder, and it stays
     * referenced until resigned or released.
     */
    private static PapyrusInputControl sResponderControl;

    /**
     * Input controls report no intrinsic size.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    public static void setResponderControl(PapyrusInputControl control) {
        sResponderControl = control;
    }

    /**
     * The field is cleared even if resigning does nothing.
     */
    public static void resignResponderControl() {
        if (sResponderControl != null)
            sResponderControl.resignFirstResponder();
        sResponderControl = null;
    }

    public static boolean hasResponderControl() {
        return (sResponderControl != null);
    }

    public PapyrusInputControl(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Controls start enabled before any properties are applied.
        mEnabled = true;
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // On activation the control restores its saved state params from the delegate's input
        // mark.
        updateStatus();
    }

    @Override
    public void release() {
        // Stops the static field from keeping a released control.
        if (sResponderControl == this)
            sResponderControl = null;
        super.release();
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);
        // Replacing the object re-reads enabled but leaves mResignsResponder as it was.
        setEnabled(boolValueForProperty("enabled", true));
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        setEnabled(boolValueForProperty("enabled", true));
        mResignsResponder = boolValueForProperty("resigns-responder", true);
    }

    @Override
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);
        for (String key: properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("enabled"))
                setEnabled(PapyrusObject.boolForValue(value));
            else if (key.equals("value"))
                mValue = value;
        }
    }

    @Override
    public void updateStatus() {
        // The input mark stores state params by identifier; a null mark or null params leaves the
        // state unchanged.
        PapyrusInputMark inputMark = getDelegate().objectViewGetInputMarkForObject(this, getObject());
        if (inputMark != null) {
            HashMap<String, Object> properties = inputMark.getStateParamsForIdentifier(getIdentifier());
            if (properties != null)
                setStateParams(properties);
        }
    }

    public void relayAction() {
        invokeAction();
    }

    //// RESPONDER
    public boolean isOwnerForTouchAtPoint(PapyrusSbmlView sbmlView, Point point) {
        // By default a control claims no touches, so the touch hooks below are reached only
        // through subclasses that override this.
        return false;
    }
    public void startTouchingAtPoint(PapyrusSbmlView sbmlView, Point point) {}
    public void handleTouchingAtPoint(PapyrusSbmlView sbmlView, Point point) {}
    public void cancelTouchingAtPoint(PapyrusSbmlView sbmlView, Point point) {}
    public void finishTouchingAtPoint(PapyrusSbmlView sbmlView, Point point) {}

    public ArrayList<String> getRelatedObjects() {
        ArrayList<String> relatedObjects = valuesForProperty("related-objects");
        // A missing property yields an empty list so callers can iterate without checking for
        // null.
        return (relatedObjects != null ? relatedObjects : new ArrayList<String>());
    }

    public ArrayList<String> getRelatedSections() {
        ArrayList<String> relatedSections = valuesForProperty("related-sections");
        return (relatedSections != null ? relatedSections : new ArrayList<String>());
    }

    @Override
    public String getValue() {
        // An empty local value falls back to super.getValue in the same way as null.
        return mValue != null && mValue.length() > 0 ? mValue : super.getValue();
    }

    //// INTERACTIONS
    public void addTargetWithAction(Object target, String action) {
        mActionTarget = target;
        mAction = action;
    }

    public void invokeAction() {
        if (mResignsResponder)
            resignResponderControl();
        if (mActionTarget != null && mAction != null) {
            try {
                Class clazz = mActionTarget.getClass();
                // The target must have a public method with this name taking exactly one
                // PapyrusInputControl; a lookup failure or an exception from the call is caught
                // and ignored.
                Method m = clazz.getMethod(mAction, PapyrusInputControl.class);
                m.invoke(mActionTarget, this);
            }
            catch (Exception e) {}
        }
    }

    public void handleInput() {
        PapyrusInputHandler inputHandler = getDelegate().getInputHandlerForObjectView(this);
        // With no input handler from the delegate, input is not handled.
        if (inputHandler != null)
            inputHandler.handleInputForControl(this);
    }

    public boolean validate() {
        return true;
    }

    public void setAnswerVisible(boolean showAnswer) {}

    public void toggleState() {}

    public void clear() {}

    public void didChangeState() {
        if (getDelegate() != null)
            getDelegate().objectViewDidChangeStateForControl(this, this, getObject());
    }

    //// PROPERTIES
    @Override
    public void setEnabled(boolean enabled) {
        // With hides-when-disabled set, visibility follows the enabled state.
        if (boolValueForProperty("hides-when-disabled", false))
            setHidden(!enabled);
        mEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isPaired() {
        return mPaired;
    }

    //// ACTIONS
    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        if (action.equals("toggle")) {
            toggleState();
        }
        else if (action.equals("clear")) {
            clear();
        }
        else if (action.equals("answer")) {
            // The right-answer message is used unless the answer given is wrong. Without a
            // message parameter, the answer is still shown but no alert appears.
            String message = (isWrongAnswer() == false ?
                actionParams.valueForProperty("message-when-right") :
                actionParams.valueForProperty("message-when-wrong"));
            setAnswerVisible(true);
            if (message == null)
                return;
            alertMessage(message);
        }
        else if (action.equals("focus")) {
            becomeFirstResponder();
        }
        else if (action.equals("unfocus")) {
            resignResponderControl();
        }
        else {
            super.performAction(action, actionParams);
        }
    }

    public void setPaired(boolean paired) {
        // Pairing disables the control and unpairing re-enables it, before the paired or failed
        // action and script fire.
        setEnabled(paired == false);
        mPaired = paired;
        performActionWhenPaired(paired);
        performScriptWhenPaired(paired);
    }

    public void performActionWhenPaired(boolean paired) {
        // A false paired value selects the failed action and params instead.
        String action = valueForProperty((paired ? "action-when-paired" : "action-when-failed"));
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty(paired ? "params-when-paired" : "params-when-failed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performActionWhenClear() {
        String action = valueForProperty("action-when-clear", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-clear");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    /**
     * Looks up action-when-reason first. Otherwise it falls back to action-when-invalid, which
     * defaults to alert when a message exists. For example, reason empty with message Required and
     * neither property set fires alert with params-when-invalid and message Required. A reason of
     * invalid with no message fires nothing unless action-when-invalid is set.
     */
    public void performActionWhenInvalidForReason(String reason, String message) {
        String property = String.format("action-when-%s", reason);
        String action = valueForProperty(property, null);
        if (action == null) {
            if (reason.equals("invalid") == false || message != null) {
                action = valueForProperty("action-when-invalid", message != null ? "alert" : null);
                if (action != null)
                    reason = "invalid";
            }
        }
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty(String.format("params-when-%s", reason));
            PapyrusActionParams actionParams = new PapyrusDataActionParams(properties);
            if (message != null)
                actionParams.setValueForProperty("message", message);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    //// SCRIPT
    public void performScriptWhenPaired(boolean paired) {
        String script = valueForProperty(paired ? "script-when-paired" : "script-when-failed", null);
        if (script != null) {
            String form = valueForProperty(paired ? "form-when-paired" : "form-when-failed", null);
            HashMap<String, Object> scriptContext = new HashMap<String, Object>();
            performScript(script, form, scriptContext);
        }
    }

    public void performScriptWhenClear() {
        String script = valueForProperty("script-when-clear", null);
        if (script != null) {
            String form = valueForProperty("form-when-clear", null);
            HashMap<String, Object> scriptContext = new HashMap<String, Object>();
            performScript(script, form, scriptContext);
        }
    }

    /**
     * Looks up script-when-reason and, for reasons other than invalid, falls back to
     * script-when-invalid, with no default script. The form comes from form-when-reason after any
     * fallback, and the message is passed in the script context.
     */
    public void performScriptWhenInvalidForReason(String reason, String message) {
        String property = String.format("script-when-%s", reason);
        String script = valueForProperty(property, null);
        if (script == null) {
            if (reason.equals("invalid") == false) {
                script = valueForProperty("script-when-invalid", null);
                if (script != null)
                    reason = "invalid";
            }
        }
        if (script != null) {
            String form = valueForProperty(String.format("form-when-%s", reason), null);
            HashMap<String, Object> scriptContext = new HashMap<String, Object>();
            if (message != null)
                scriptContext.put("message", message);
            performScript(script, form, scriptContext);
        }
    }
}
