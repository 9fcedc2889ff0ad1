/*
 * Wraps a BKCameraView as a Papyrus object view, reads its settings from object properties, and
 * forwards capture state and settings to it. setObject maps properties onto the camera, and the
 * didActivate, didDeactivate, didSuspend and didResume hooks start, stop, pause and restart it.
 * Buttons owned by this view whose "type" is position or flash are collected and kept selected to
 * match the camera position and flash state. On image or metadata output the view may pause and
 * vibrate, then fires a configured action and script on the main thread, where "@image" or
 * "@metadata" keyed properties take precedence over the generic ones.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.AVCaptureDevice.AVCaptureDevicePosition;
import net.jalsavo.basekit.BKCameraView;
import net.jalsavo.basekit.BKCameraView.BKCameraMetadataObjectType;
import net.jalsavo.basekit.BKGeometry.BKGravity;
import net.jalsavo.basekit.BKImageBuffer;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusCameraView extends PapyrusObjectView implements BKCameraView.Delegate {
    /**
     * Every state getter and setter below delegates to this view, so they all need initSubviews to
     * have created it first.
     */
    private BKCameraView mCameraView;
    private UIImageView mFaceMask;
    /**
     * Appended to by configureControlsForObjectViews and emptied by resetControls; updateControls
     * sets the selection of each entry.
     */
    private ArrayList<PapyrusButton> mPositionButtons;
    private ArrayList<PapyrusButton> mFlashButtons;
    /**
     * Holds the last scanned metadata value and is set back to null on image output; getValue
     * prefers it over the superclass value.
     */
    private String mOutputValue;
    /**
     * Captured in didSuspend and read in didResume, so the resume decision reflects the state at
     * suspend time.
     */
    private boolean mShouldStartWhenResume;

    public PapyrusCameraView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0,0);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Both lists must be non-null before configureControlsForObjectViews or updateControls
        // iterate them.
        mPositionButtons = new ArrayList<>();
        mFlashButtons = new ArrayList<>();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Sized to the view bounds, with this view as delegate so the camera's output callbacks
        // arrive here.
        mCameraView = new BKCameraView(getContext(), getBounds());
        // flexible width and height
        mCameraView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mCameraView.setBackgroundColor(Color.TRANSPARENT);
        mCameraView.setDelegate(this);
        addView(mCameraView);

        // Added after the camera so it sits above it, and starts hidden.
        mFaceMask = new UIImageView(getContext(), getBounds());
        mFaceMask.setBackgroundColor(Color.TRANSPARENT);
        mFaceMask.setHidden(true);
        addView(mFaceMask);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // super.setObject runs first so the property lookups below read the new object.
        super.setObject(object, helper);

        /*
            position - enum(^"(front|back)$"): back
         */
        AVCaptureDevicePosition position = positionForProperty("position", AVCaptureDevicePosition.Back);
        setPosition(position);

        /*
            autofocus - boolean: true
         */
        boolean autofocus = boolValueForProperty("autofocus", true);
        setAutofocus(autofocus);

        /*
            continuous-autofocus - boolean: false
         */
        boolean continuousAutofocus = boolValueForProperty("continuous-autofocus", false);
        setContinuousAutofocus(continuousAutofocus);

        /*
            point-of-interest — gravity: center
         */
        BKGravity pointOfInterest = gravityForProperty("point-of-interest", BKGravity.Center);
        setPointOfInterest(pointOfInterest);

        /*
            focus-closely - boolean: true
         */
        boolean focusClosely = boolValueForProperty("focus-closely", true);
        setFocusClosely(focusClosely);

        /*
            image-data-enabled — boolean: NO
         */
        boolean imageDataEnabled = boolValueForProperty("image-data-enabled", false);
        setImageDataEnabled(imageDataEnabled);

        /*
            metadata-enabled — boolean: NO
         */
        boolean metadataEnabled = boolValueForProperty("metadata-enabled", false);
        setMetadataEnabled(metadataEnabled);

        /*
            detects-faces - boolean: false
         */
        boolean detectsFaces = boolValueForProperty("detects-faces", false);
        setDetectsFaces(detectsFaces);

        /*
            metadata-object-types — enum([qrcode,barcode]): qrcode
         */
        if (isMetadataEnabled()) {
            ArrayList<BKCameraMetadataObjectType> metadataObjectTypes = metadataObjectTypesForProperty("metadata-object-types");
            setMetadataObjectTypes(metadataObjectTypes);
        }

        /*
            face-mask — image
         */
        if (detectsFaces()) {
            UIImage image = imageForProperty("face-mask", false);
            mFaceMask.setImage(image);
        }
    }

    public boolean isStopped() {
        return mCameraView.isStopped();
    }

    public boolean isRunning() {
        return mCameraView.isRunning();
    }

    public boolean isPaused() {
        return mCameraView.isPaused();
    }

    public void start() {
        mCameraView.start();
    }

    public void stop() {
        mCameraView.stop();
    }

    public void pause() {
        mCameraView.pause();
    }

    public boolean detectsFaces() {
        return mCameraView.detectsFaces();
    }

    public void setDetectsFaces(boolean detectsFaces) {
        mCameraView.setDetectsFaces(detectsFaces);
    }

    public AVCaptureDevicePosition getPosition() {
        return mCameraView.getPosition();
    }

    public void setPosition(AVCaptureDevicePosition position) {
        mCameraView.setPosition(position);
    }

    public boolean isAutofocus() {
        return mCameraView.isAutofocus();
    }

    public void setAutofocus(boolean autofocus) {
        mCameraView.setAutofocus(autofocus);
    }

    public boolean isContinuousAutofocus() {
        return mCameraView.isContinuousAutofocus();
    }

    public void setContinuousAutofocus(boolean continuousAutofocus) {
        mCameraView.setContinuousAutofocus(continuousAutofocus);
    }

    public BKGravity getPointOfInterest() {
        return mCameraView.getPointOfInterest();
    }

    public void setPointOfInterest(BKGravity pointOfInterest) {
        mCameraView.setPointOfInterest(pointOfInterest);
    }

    public boolean isFocusClosely() {
        return mCameraView.isFocusClosely();
    }

    public void setFocusClosely(boolean focusClosely) {
        mCameraView.setFocusClosely(focusClosely);
    }

    public boolean isFlashOn() {
        return mCameraView.isFlashOn();
    }

    public boolean isImageDataEnabled() {
        return mCameraView.isImageDataEnabled();
    }

    public void setImageDataEnabled(boolean imageDataEnabled) {
        mCameraView.setImageDataEnabled(imageDataEnabled);
    }

    public boolean isMetadataEnabled() {
        return mCameraView.isMetadataEnabled();
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        mCameraView.setMetadataEnabled(metadataEnabled);
    }

    public void setMetadataObjectTypes(ArrayList<BKCameraMetadataObjectType> metadataObjectTypes) {
        mCameraView.setMetadataObjectTypes(metadataObjectTypes);
    }

    public ArrayList<BKCameraMetadataObjectType> getMetadataObjectTypes() {
        return mCameraView.getMetadataObjectTypes();
    }

    /**
     * For example, after a scan outputs "ABC" this returns "ABC"; after an image output clears the
     * field it falls back to the superclass value.
     */
    @Override
    public String getValue() {
        if (mOutputValue != null) {
            return mOutputValue;
        }
        return super.getValue();
    }

    /**
     * Only the exact lowercase strings match, so "Front" or any other text yields defaultValue.
     */
    public AVCaptureDevicePosition positionForProperty(String property, AVCaptureDevicePosition defaultValue) {
        String value = valueForProperty(property);

        if (value.equals("front")) {
            return AVCaptureDevicePosition.Front;
        }

        if (value.equals("back")) {
            return AVCaptureDevicePosition.Back;
        }

        return defaultValue;
    }

    /**
     * Unrecognised values map to QrCode, the same as the default, so a list of "barcode" and "foo"
     * becomes BarCode then QrCode.
     */
    public BKCameraMetadataObjectType metadataObjectTypeForValue(String value) {
        if (NSString.isEqualToString(value, "qrcode")) {
            return BKCameraMetadataObjectType.QrCode;
        } else if (NSString.isEqualToString(value, "barcode")) {
            return BKCameraMetadataObjectType.BarCode;
        }
        return BKCameraMetadataObjectType.QrCode;
    }

    public ArrayList<BKCameraMetadataObjectType> metadataObjectTypesForProperty(String property) {
        /*
            metadata-object-types - enum(^(qrcode|barcode)$): qrcode
         */
        ArrayList<BKCameraMetadataObjectType> metadataObjectTypes = new ArrayList<>();
        // Each listed string is mapped in order, and duplicates are kept as given.
        ArrayList<String> values = (ArrayList<String>) NSArray.safeArray(valuesForProperty(property));
        for (String value : values) {
            BKCameraMetadataObjectType type = metadataObjectTypeForValue(value);
            metadataObjectTypes.add(type);
        }
        // When no values were listed the result is never empty: it falls back to a single QrCode
        // entry.
        if (metadataObjectTypes.size() == 0) {
            metadataObjectTypes.add(BKCameraMetadataObjectType.QrCode);
        }
        return metadataObjectTypes;
    }

    /**
     * The type-specific flag, defaulting to false, is OR-ed with the generic flag, which takes
     * defaultValue. A type-specific false therefore cannot turn off a generic true: with nothing
     * set and defaultValue true, the result is true.
     */
    public boolean vibratesWhenOutputForType(String type, boolean defaultValue) {
        if (boolValueForProperty(String.format("vibrate-when-output@%s", type), false)) {
            return true;
        }
        if (boolValueForProperty("vibrate-when-output", defaultValue)) {
            return true;
        }
        return false;
    }

    /**
     * Same OR rule as vibratesWhenOutputForType, applied to the pause flags.
     */
    public boolean pausesWhenOutputForType(String type, boolean defaultValue) {
        if (boolValueForProperty(String.format("pause-when-output@%s", type), false)) {
            return true;
        }
        if (boolValueForProperty("pause-when-output", defaultValue)) {
            return true;
        }
        return false;
    }

    /**
     * Owned controls are found through the delegate by this view's identifier. An empty identifier
     * skips the lookup, so no buttons are linked.
     */
    public void configureControls() {
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> ownedViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (ownedViews.size() > 0) {
                configureControlsForObjectViews(ownedViews);
            }
        }
    }

    /**
     * Objects that are not buttons, and buttons whose type is neither position nor flash, are
     * ignored. Each call appends without checking for buttons already present; resetControls is
     * what empties the lists.
     */
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        /*
            type - enum(^(position|flash)$)
         */
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");
                if (type.equals("position")) {
                    mPositionButtons.add(button);
                } else if (type.equals("flash")) {
                    mFlashButtons.add(button);
                }
            }
        }
    }

    public void resetControls() {
        mPositionButtons.clear();
        mFlashButtons.clear();
    }

    /**
     * A position button is selected exactly when the front camera is active, and a flash button
     * exactly when the flash is on. Destroyed buttons are skipped but stay in the lists.
     */
    public void updateControls() {
        for (PapyrusButton positionButton : mPositionButtons) {
            if (mCameraView.getPosition() == AVCaptureDevicePosition.Front) {
                if (!positionButton.isDestroyed()) {
                    positionButton.setSelected(true);
                }
            } else {
                if (!positionButton.isDestroyed()) {
                    positionButton.setSelected(false);
                }
            }
        }
        for (PapyrusButton flashButton : mFlashButtons) {
            if (mCameraView.isFlashOn()) {
                if (!flashButton.isDestroyed()) {
                    flashButton.setSelected(true);
                }
            } else {
                if (!flashButton.isDestroyed()) {
                    flashButton.setSelected(false);
                }
            }
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Runs on every status update so the button selection follows the camera state.
        updateControls();
    }

    /**
     * autostart defaults to true. Controls are linked after the camera starts, so they are not
     * refreshed until the next updateControls call.
     */
    @Override
    public void didActivate() {
        super.didActivate();

        /*
            autostart - boolean: true
         */
        boolean autostart = boolValueForProperty("autostart", true);
        if (autostart) {
            start();
        }

        configureControls();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Stops only a running or paused camera, so an already stopped camera gets no second stop
        // call.
        if (!isStopped()) {
            stop();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // The flag must be computed before pausing, because its default comes from isRunning and
        // pausing would make that false.
        mShouldStartWhenResume = shouldStartWhenResume();
        if (isRunning()) {
            pause();
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        // Restarts a paused camera only when the flag saved in didSuspend allows it.
        if (mShouldStartWhenResume && isPaused()) {
            start();
        }
    }

    /**
     * For "start" and "flash-on", toggle=true flips the current state: a running camera pauses and
     * a lit flash turns off. Without toggle, the start or turn-on call is made regardless of the
     * current state. Unmatched actions fall through to the superclass.
     */
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("start")) {
            if (params.boolValueForProperty("toggle", false)) {
                if (isRunning()) {
                    pause();
                } else {
                    start();
                }
            } else {
                start();
            }
            return;
        }

        if (action.equals("pause")) {
            pause();
            return;
        }

        if (action.equals("stop")) {
            stop();
            return;
        }

        if (action.equals("toggle-position")) {
            togglePosition();
            return;
        }

        if (action.equals("flash-on")) {
            if (params.boolValueForProperty("toggle", false)) {
                if (isFlashOn()) {
                    turnFlashOff();
                } else {
                    turnFlashOn();
                }
            } else {
                turnFlashOn();
            }
            return;
        }

        if (action.equals("flash-off")) {
            turnFlashOff();
            return;
        }

        super.performAction(action, params);
    }

    /**
     * starts-when-resume overrides the default, which is whether the camera is running at the time
     * of the call. For example, with the property unset and the camera running, this returns true;
     * with the property set to false, it returns false.
     */
    public boolean shouldStartWhenResume() {
        boolean defaultValue = isRunning();
        if (boolValueForProperty("starts-when-resume", defaultValue)) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the linked buttons after the change so their selection matches the new position.
     */
    public void togglePosition() {
        mCameraView.togglePosition();
        updateControls();
    }

    public void turnFlashOn() {
        mCameraView.turnFlashOn();
        updateControls();
    }

    public void turnFlashOff() {
        mCameraView.turnFlashOff();
        updateControls();
    }


    public void performActionWhenOutputWithImageData(BKImageBuffer imageData) {
        String action = valueForProperty("action-when-output@image", null);
        if (action == null) {
            action = valueForProperty("action-when-output", null);
        }
        if (action != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-output@image");
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-output");
            }
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            String key = valueForProperty("output-key@image", "image");
            actionParams.setValueForProperty(key, "");
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    /**
     * The scanned text is stored in the action params under output-key@metadata, which defaults to
     * "text", before the action fires. The action and its params are chosen the same way as for
     * image output.
     */
    public void performActionWhenOutputWithMetadataValue(String value) {
        String action = valueForProperty("action-when-output@metadata", null);
        if (action == null) {
            action = valueForProperty("action-when-output", null);
        }
        if (action != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-output@metadata");
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-output");
            }
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            String key = valueForProperty("output-key@metadata", "text");
            actionParams.setValueForProperty(key, value);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    /**
     * Unlike the action path, the script receives the image buffer itself, under output-key@image,
     * which defaults to "image". The form comes from form-when-output@image, falling back to the
     * generic form, and may stay null.
     */
    public void performScriptWhenOutputWithImageData(BKImageBuffer imageData) {
        String script = valueForProperty("script-when-output@image", null);
        if (script == null) {
            script = valueForProperty("script-when-output", null);
        }
        if (script != null) {
            String scriptForm = valueForProperty("form-when-output@image", null);
            if (scriptForm == null) {
                scriptForm = valueForProperty("form-when-output", null);
            }
            HashMap<String,Object> scriptParams = new HashMap<String,Object>();
            String key = valueForProperty("output-key@image", "image");
            scriptParams.put(key, imageData);
            performScript(script, scriptForm, scriptParams);
        }
    }

    /**
     * Runs the metadata script with the scanned value in its params under the output key; the
     * script and form are chosen as for images.
     */
    public void performScriptWhenOutputWithMetadataValue(String value) {
        String script = valueForProperty("script-when-output@metadata", null);
        if (script == null) {
            script = valueForProperty("script-when-output", null);
        }
        if (script != null) {
            String scriptForm = valueForProperty("form-when-output@metadata", null);
            if (scriptForm == null) {
                scriptForm = valueForProperty("form-when-output", null);
            }
            HashMap<String,Object> scriptParams = new HashMap<String,Object>();
            String key = valueForProperty("output-key@metadata", "text");
            scriptParams.put(key, value);
            performScript(script, scriptForm, scriptParams);
        }
    }

    /**
     * Clearing mOutputValue makes getValue fall back to the superclass value after an image.
     * Pausing and vibrating happen at once in the calling context and default to off for images,
     * while the action and script are deferred to the main thread.
     */
    @Override
    public void cameraViewDidOutputImageData(BKCameraView cameraView, final BKImageBuffer imageData) {
        mOutputValue = null;

        /*
            pause-when-output@image — boolean: false
            pause-when-output — boolean: false
         */
        if (pausesWhenOutputForType("image", false)) {
            mCameraView.pause();
        }

        /*
            vibrate-when-output@image — boolean: false
            vibrate-when-output — boolean: false
         */
        if (vibratesWhenOutputForType("image", false)) {
            BKSystemSound.getSharedInstance().vibrate();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view may be destroyed before the queued block runs, so the outputs are
                // dropped in that case.
                if (!isDestroyed()) {
                    /*
                        action-when-output@image — string
                        action-when-output — string
                     */
                    performActionWhenOutputWithImageData(imageData);

                    /*
                        script-when-output@image — string
                            form-when-output@image — string
                        script-when-output — string
                            form-when-output — string
                     */
                    performScriptWhenOutputWithImageData(imageData);
                }
            }
        });
    }

    @Override
    public void cameraViewDidOutputMetadataWithValue(BKCameraView cameraView, final String value) {
        mOutputValue = value;

        /*
            pause-when-output@metadata — boolean: false
            pause-when-output — boolean: true
         */
        if (pausesWhenOutputForType("metadata", true)) {
            mCameraView.pause();
        }

        /*
            vibrate-when-output@metadata — boolean: false
            vibrate-when-output — boolean: true
         */
        if (vibratesWhenOutputForType("metadata", true)) {
            BKSystemSound.getSharedInstance().vibrate();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    /*
                        action-when-output@metadata — string
                        action-when-output — string
                     */
                    performActionWhenOutputWithMetadataValue(value);

                    /*
                        script-when-output@metadata — string
                            form-when-output@metadata — string
                        script-when-output — string
                            form-when-output — string
                     */
                    performScriptWhenOutputWithMetadataValue(value);
                }
            }
        });
    }

    /**
     * Captured images produce no action, script or value here.
     */
    @Override
    public void cameraViewDidCaptureImage(BKCameraView cameraView, UIImage image) {

    }

    /**
     * Face detection produces no output here; the face mask is only configured in setObject.
     */
    @Override
    public void cameraViewDidDetectFaces(BKCameraView cameraView) {

    }
}
