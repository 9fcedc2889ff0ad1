/*
 * Wraps a capture session in a view that shows a live camera preview and passes frames,
 * machine-readable codes and face-detection events to a Delegate. Settings are first stored in
 * fields. loadSession then reads them to pick and configure the device, attach a video data output
 * and/or a metadata output, and add a preview layer. start, pause and stop move between three
 * states: stopped (no session), paused (session not running) and running. Starting and stopping
 * the session run in the background, but the running flag changes at once on the calling thread,
 * and capture callbacks are ignored unless a session exists and is flagged running.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.media.FaceDetector;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Acts as its own sample-buffer and metadata delegate; the outputs built in
 * getVideoDataOutputWithPixelFormat and getMetadataOutput register this instance.
 */
public class BKCameraView extends BKView implements
        AVCaptureVideoDataOutput.AVCaptureVideoDataOutputSampleBufferDelegate,
        AVCaptureMetadataOutput.AVCaptureMetadataOutputObjectsDelegate {

    /**
     * Each value selects a group of code formats, not a single type: configureMetadataOutput maps
     * BarCode to seven linear formats and QrCode to QR, PDF417 and Aztec.
     */
    public enum BKCameraMetadataObjectType {
        QrCode,
        BarCode,
    }

    /**
     * Receives results; every call is guarded by a null check, so leaving the delegate unset just
     * discards them. Image and face calls come from the video data output callbacks, which run on
     * that output's own queue.
     */
    public interface Delegate {
        void cameraViewDidCaptureImage(BKCameraView cameraView, UIImage image);
        void cameraViewDidOutputImageData(BKCameraView cameraView, BKImageBuffer imageData);
        void cameraViewDidOutputMetadataWithValue(BKCameraView cameraView, String metadataValue);
        void cameraViewDidDetectFaces(BKCameraView cameraView);
    }

    private Delegate mDelegate;
    /**
     * True from startSession until stopSession, and set at once on the calling thread, so it can
     * read true before the background startRunning has run. Only meaningful while mSession is
     * non-null.
     */
    private boolean mSessionRunning;

    private String mPreset;
    private int mOutputFormat;
    /**
     * Defaults to Back in initAttributes; loadSession, togglePosition and the flash methods use it
     * to choose the device.
     */
    private AVCaptureDevice.AVCaptureDevicePosition mPosition;

    /**
     * Remembered so that configureDevice and startSession reapply the flash whenever a device is
     * configured or the session starts.
     */
    private boolean mFlashOn;
    /**
     * These device settings are read only when a device is configured, in loadSession or
     * changeDeviceInputWithPosition; changing them later leaves the current device as it was until
     * one of those runs.
     */
    private boolean mFocusClosely;
    private boolean mAutofocus;
    private boolean mContinuousAutofocus;
    /**
     * Center, the default, leaves the device's own focus and exposure point unchanged.
     */
    private BKGeometry.BKGravity mPointOfInterest;

    /**
     * Read by configureMetadataOutput whenever metadata is enabled, so in that case it must be set
     * before loadSession.
     */
    private ArrayList<BKCameraMetadataObjectType> mMetadataObjectTypes;

    private boolean mOutputEnabled;
    private boolean mDetectsFaces;

    private boolean mMetadataEnabled;
    private boolean mImageDataEnabled;

    /**
     * Null means stopped; isStopped, isPaused and isRunning all derive from this field together
     * with mSessionRunning.
     */
    private AVCaptureSession mSession;
    private AVCaptureVideoPreviewLayer mPreviewLayer;
    private FaceDetector mFaceDetector;

    public BKCameraView(Context context) {
        super(context);
    }

    public BKCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKCameraView(Context context, Rect frame) {
        super(context, frame);
    }

    // MARK: - Private methods

    private void didOutputMetadataObjectsFromConnection(AVCaptureOutput output, ArrayList<AVMetadataObject> metadataObjects) {
        // Non-code metadata objects are skipped, and each code object gets its own delegate call,
        // so two codes in one batch produce two calls.
        for (AVMetadataObject metadataObject : metadataObjects) {
            if (metadataObject instanceof AVMetadataMachineReadableCodeObject) {
                AVMetadataMachineReadableCodeObject object = (AVMetadataMachineReadableCodeObject)metadataObject;
                if (mDelegate != null) {
                    String metadataValue = object.getStringValue();
                    mDelegate.cameraViewDidOutputMetadataWithValue(this, metadataValue);
                }
            }
        }
    }

    private void didOutputSampleBufferFromConnection(AVCaptureOutput output, CVImageBuffer sampleBuffer) {
        BKImageBuffer imageBuffer = new BKImageBuffer(sampleBuffer);
        // With image data enabled the delegate gets the wrapper and the buffer is not freed here;
        // face detection still sees the same buffer afterwards.
        if (mImageDataEnabled && mDelegate != null) {
            mDelegate.cameraViewDidOutputImageData(this, imageBuffer);
        }
        if (mDetectsFaces) {
            detectFacesWithSampleBuffer(sampleBuffer);
        }
        // A buffer the delegate does not get is freed here, so the session sends the next frame.
        if (!mImageDataEnabled) {
            sampleBuffer.freeData();
        }
    }

    // MARK: - Public methods

    public void changeDeviceInputWithPosition(AVCaptureDevice.AVCaptureDevicePosition devicePosition) {
        // Without a session there is nothing to rewire; togglePosition still records the new
        // position for the next loadSession.
        if (mSession == null) {
            return;
        }
        // Built before beginConfiguration, so the device already carries the current settings when
        // the swap happens.
        AVCaptureDeviceInput deviceInput = getDeviceInputWithPosition(devicePosition);
        mSession.beginConfiguration();

        // All inputs are removed first, so if the new input is null or cannot be added, the
        // session is left with no input.
        mSession.removeAllInputs();
        if (deviceInput != null && mSession.canAddInput(deviceInput)) {
            mSession.addInput(deviceInput);
        }

        // The removal and the addition are applied together at commit.
        mSession.commitConfiguration();
    }

    public void configureDevice(AVCaptureDevice device) {
        // If the lock cannot be taken, nothing is applied, the flash included.
        if (device.lockForConfiguration()) {
            // Example: a gravity for which both isTop and isLeft hold maps to (0.25, 0.25). Focus
            // and exposure each receive the point only where the device supports it.
            if (mPointOfInterest != BKGeometry.BKGravity.Center) {
                Point point = getPointForPointOfInterest(mPointOfInterest);
                if (device.isFocusPointOfInterestSupported()) {
                    device.setFocusPointOfInterest(point);
                }
                if (device.isExposurePointOfInterestSupported()) {
                    device.setExposurePointOfInterest(point);
                }
            }

            // The near-range restriction is applied only when it is both requested and supported.
            if (mFocusClosely && device.isAutoFocusRangeRestrictionSupported()) {
                device.setAutoFocusRangeRestriction(AVCaptureDevice.AVCaptureAutoFocusRangeRestriction.Near);
            }

            // With autofocus off the focus mode is not touched; otherwise mContinuousAutofocus
            // chooses between continuous and single autofocus.
            if (mAutofocus) {
                AVCaptureDevice.AVCaptureFocusMode focusMode = mContinuousAutofocus ?
                        AVCaptureDevice.AVCaptureFocusMode.ContinuousAutoFocus : AVCaptureDevice.AVCaptureFocusMode.AutoFocus;
                device.setFocusMode(focusMode);
            }

            // Flash mode is always written, and it is Off unless mFlashOn is set.
            device.setFlashMode(mFlashOn ? AVCaptureDevice.AVCaptureFlashMode.On : AVCaptureDevice.AVCaptureFlashMode.Off);

            device.unlockForConfiguration();
        }
    }

    public void configureMetadataOutput(AVCaptureMetadataOutput metadataOutput) {
        // Requested groups are intersected with what this output reports, so unsupported formats
        // are dropped silently; with neither group requested the output gets an empty list.
        ArrayList<AVMetadataObject.AVMetadataObjectType> availableObjectTypes = metadataOutput.getAvailableMetadataObjectTypes();
        ArrayList<AVMetadataObject.AVMetadataObjectType> objectTypes = new ArrayList<>();

        // Barcode types are added before the QR group; the two groups share no type, so no
        // duplicates arise.
        if (mMetadataObjectTypes.contains(BKCameraMetadataObjectType.BarCode)) {
            objectTypes.addAll(getBarcodeObjectTypesInAvailableObjectTypes(availableObjectTypes));
        }
        if (mMetadataObjectTypes.contains(BKCameraMetadataObjectType.QrCode)) {
            objectTypes.addAll(getQrCodeObjectTypesInAvailableObjectTypes(availableObjectTypes));
        }

        metadataOutput.setMetadataObjectTypes(objectTypes);
    }

    public void detectFacesWithSampleBuffer(CVImageBuffer sampleBuffer) {
        if (mDelegate != null) {
            mDelegate.cameraViewDidDetectFaces(this);
        }
    }

    public boolean detectsFaces() {
        return mDetectsFaces;
    }

    public ArrayList<AVMetadataObject.AVMetadataObjectType> getBarcodeObjectTypesInAvailableObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> availableObjectTypes) {
        ArrayList<AVMetadataObject.AVMetadataObjectType> types = new ArrayList<>();
        // Only these seven linear formats count as barcodes; the result keeps this order, minus
        // any type that is not available.
        ArrayList<AVMetadataObject.AVMetadataObjectType> barcodeObjectTypes = NSArray.getArrayWithObjects(new AVMetadataObject.AVMetadataObjectType[]{
                AVMetadataObject.AVMetadataObjectType.Code128Code, AVMetadataObject.AVMetadataObjectType.Code39Code, AVMetadataObject.AVMetadataObjectType.Code39Mod43Code,
                AVMetadataObject.AVMetadataObjectType.Code93Code, AVMetadataObject.AVMetadataObjectType.EAN13Code, AVMetadataObject.AVMetadataObjectType.EAN8Code, AVMetadataObject.AVMetadataObjectType.UPCECode});
        for (AVMetadataObject.AVMetadataObjectType objectType : barcodeObjectTypes) {
            if (availableObjectTypes.contains(objectType)) {
                types.add(objectType);
            }
        }
        return types;
    }

    public BKCameraView.Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * The device is configured before it is wrapped, so a newly built input already has the focus,
     * exposure and flash settings.
     */
    public AVCaptureDeviceInput getDeviceInputWithPosition(AVCaptureDevice.AVCaptureDevicePosition devicePosition) {
        AVCaptureDevice device = getDeviceWithPosition(devicePosition);
        if (device != null) {
            configureDevice(device);
        }
        return AVCaptureDeviceInput.getDeviceInputWithDevice(device);
    }

    public AVCaptureDevice getDeviceWithPosition(AVCaptureDevice.AVCaptureDevicePosition devicePosition) {
        // Returns the first video device at the requested position and otherwise falls back to the
        // default video device, so asking for a missing Front camera yields the default one.
        for (AVCaptureDevice device : AVCaptureDevice.getDevicesWithMediaType(AVMediaFormat.AVMediaType.Video)) {
            if (device.getPosition() == devicePosition) {
                return device;
            }
        }
        return AVCaptureDevice.getDefaultDeviceWithMediaType(AVMediaFormat.AVMediaType.Video);
    }

    public FaceDetector getFaceDetectorWithAccuracy() {
        // The detector is sized from the view bounds, cut to ints, so 320.7 x 480.2 gives 320 x
        // 480. It finds at most 5 faces, the third FaceDetector argument.
        int width = (int)getBounds().width;
        int height = (int)getBounds().height;

        return new FaceDetector(width, height, 5);
    }

    public ArrayList<BKCameraMetadataObjectType> getMetadataObjectTypes() {
        return mMetadataObjectTypes;
    }

    /**
     * Only registers this view as the delegate; configureMetadataOutput sets the object types
     * later, once the output has joined a session.
     */
    public AVCaptureMetadataOutput getMetadataOutput() {
        AVCaptureMetadataOutput metadataOutput = new AVCaptureMetadataOutput();
        metadataOutput.setMetadataObjectsDelegate(this);

        return metadataOutput;
    }

    public int getOutputFormat() {
        return mOutputFormat;
    }

    public Point getPointForPointOfInterest(BKGeometry.BKGravity pointOfInterest) {
        // Starts at the centre, (0.5, 0.5), on a 0 to 1 scale, and each side test moves only its
        // own axis to a quarter from that edge. Example: a gravity that is both bottom and right
        // gives (0.75, 0.75); one that is only left gives (0.25, 0.5).
        Point point = new Point(0.5f, 0.5f);

        if (BKGeometry.BKGravity.isLeft(pointOfInterest)) {
            point.x = 0.25f;
        }
        if (BKGeometry.BKGravity.isRight(pointOfInterest)) {
            point.x = 0.75f;
        }
        if (BKGeometry.BKGravity.isTop(pointOfInterest)) {
            point.y = 0.25f;
        }
        if (BKGeometry.BKGravity.isBottom(pointOfInterest)) {
            point.y = 0.75f;
        }

        return point;
    }

    public BKGeometry.BKGravity getPointOfInterest() {
        return mPointOfInterest;
    }

    public AVCaptureDevice.AVCaptureDevicePosition getPosition() {
        return mPosition;
    }

    public String getPreset() {
        return mPreset;
    }

    public ArrayList<AVMetadataObject.AVMetadataObjectType> getQrCodeObjectTypesInAvailableObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> availableObjectTypes) {
        ArrayList<AVMetadataObject.AVMetadataObjectType> types = new ArrayList<>();
        // The QR group also covers PDF417 and Aztec, filtered to what is available and kept in
        // this order.
        ArrayList<AVMetadataObject.AVMetadataObjectType> qrcodeObjectTypes = NSArray.getArrayWithObjects(new AVMetadataObject.AVMetadataObjectType[]{
                AVMetadataObject.AVMetadataObjectType.QRCode, AVMetadataObject.AVMetadataObjectType.PDF417Code, AVMetadataObject.AVMetadataObjectType.AztecCode});
        for (AVMetadataObject.AVMetadataObjectType objectType : qrcodeObjectTypes) {
            if (availableObjectTypes.contains(objectType)) {
                types.add(objectType);
            }
        }
        return types;
    }

    public AVCaptureVideoDataOutput getVideoDataOutputWithPixelFormat() {
        AVCaptureVideoDataOutput videoDataOutput = new AVCaptureVideoDataOutput();
        // Sample-buffer callbacks run on this dedicated queue in single-operation mode instead of
        // on the caller's thread.
        NSOperationQueue dataOutputQueue = new NSOperationQueue();
        dataOutputQueue.setSingleOperationMode(true);
        videoDataOutput.setSampleBufferDelegate(this, dataOutputQueue);
        return videoDataOutput;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Defaults used until setters change them: the back camera and no custom point of
        // interest.
        mPosition = AVCaptureDevice.AVCaptureDevicePosition.Back;
        mPointOfInterest = BKGeometry.BKGravity.Center;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
    }

    public boolean isAutofocus() {
        return mAutofocus;
    }

    public boolean isContinuousAutofocus() {
        return mContinuousAutofocus;
    }

    public boolean isFlashOn() {
        return mFlashOn;
    }

    public boolean isFocusClosely() {
        return mFocusClosely;
    }

    public boolean isImageDataEnabled() {
        return mImageDataEnabled;
    }

    public boolean isMetadataEnabled() {
        return mMetadataEnabled;
    }

    public boolean isOutputEnabled() {
        return mOutputEnabled;
    }

    public boolean isPaused() {
        // A loaded session that is not flagged running counts as paused, which is the state
        // pause() leaves behind.
        return mSession != null && !mSessionRunning;
    }

    public boolean isRunning() {
        return mSession != null && mSessionRunning;
    }

    public boolean isStopped() {
        return mSession == null;
    }

    public void loadPreviewLayerWithSession(AVCaptureSession session) {
        // The preview matches the view bounds and resizes with the view; the layer is kept so
        // unloadPreviewLayer can remove it.
        AVCaptureVideoPreviewLayer previewLayer = new AVCaptureVideoPreviewLayer(getContext(), session);
        UIView.setFrame(previewLayer, getBounds());
        UIView.setAutoresizingMask(previewLayer, UIViewAutoresizingFlexibleSize);

        addView(previewLayer);
        mPreviewLayer = previewLayer;
    }

    public void loadSession() {
        // Held in a local until fully built; mSession is assigned last, so isStopped stays true
        // during setup.
        final AVCaptureSession session = new AVCaptureSession();
        final AVCaptureDeviceInput deviceInput = getDeviceInputWithPosition(mPosition);

        session.beginConfiguration();

        if (deviceInput != null && session.canAddInput(deviceInput)) {
            session.addInput(deviceInput);
        }

        // A video data output is needed whenever frames are used, whether for the delegate or for
        // face detection.
        if (mImageDataEnabled || mDetectsFaces) {
            AVCaptureVideoDataOutput videoDataOutput = getVideoDataOutputWithPixelFormat();
            if (videoDataOutput != null && session.canAddOutput(videoDataOutput)) {
                session.addOutput(videoDataOutput);
            }
        }
        if (mMetadataEnabled) {
            AVCaptureMetadataOutput metadataOutput = getMetadataOutput();
            if (metadataOutput != null && session.canAddOutput(metadataOutput)) {
                session.addOutput(metadataOutput);
                // Object types are configured after the output is added, so the filter in
                // configureMetadataOutput sees the formats the output reports while attached to
                // this session.
                configureMetadataOutput(metadataOutput);
            }
        }

        if (mDetectsFaces) {
            mFaceDetector = getFaceDetectorWithAccuracy();
        }

        session.commitConfiguration();

        loadPreviewLayerWithSession(session);

        mSession = session;
    }

    /**
     * Stops the session but keeps it, so a later start() restarts it without rebuilding the
     * outputs or the preview.
     */
    public void pause() {
        if (mSession != null) {
            stopSession();
        }
    }

    public void setAutofocus(boolean autofocus) {
        mAutofocus = autofocus;
    }

    public void setContinuousAutofocus(boolean continuousAutofocus) {
        mContinuousAutofocus = continuousAutofocus;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDetectsFaces(boolean detectsFaces) {
        mDetectsFaces = detectsFaces;
    }

    public void setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode flashMode, AVCaptureDevice.AVCaptureDevicePosition devicePosition) {
        AVCaptureDevice device = getDeviceWithPosition(devicePosition);
        // Skipped if the device cannot be locked. It does not change mFlashOn, which turnFlashOn
        // and turnFlashOff record.
        if (device != null && device.lockForConfiguration()) {
            device.setFlashMode(flashMode);
            device.unlockForConfiguration();
        }
    }

    public void setFocusClosely(boolean focusClosely) {
        mFocusClosely = focusClosely;
    }

    public void setImageDataEnabled(boolean imageDataEnabled) {
        mImageDataEnabled = imageDataEnabled;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        mMetadataEnabled = metadataEnabled;
    }

    public void setMetadataObjectTypes(ArrayList<BKCameraMetadataObjectType> metadataObjectTypes) {
        mMetadataObjectTypes = metadataObjectTypes;
    }

    public void setOutputEnabled(boolean outputEnabled) {
        mOutputEnabled = outputEnabled;
    }

    public void setOutputFormat(int outputFormat) {
        mOutputFormat = outputFormat;
    }

    public void setPointOfInterest(BKGeometry.BKGravity pointOfInterest) {
        mPointOfInterest = pointOfInterest;
    }

    public void setPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        mPosition = position;
    }

    public void setPreset(String preset) {
        mPreset = preset;
    }

    /**
     * Builds a session only from the stopped state; after pause the existing session is reused.
     */
    public void start() {
        if (mSession == null) {
            loadSession();
        }
        startSession();
    }

    public void startSession() {
        // Captured in a local so the background block still targets this session even if stop()
        // clears mSession in the meantime.
        final AVCaptureSession session = mSession;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                session.startRunning();
                // mFlashOn and mPosition are read when the block runs, so once the session is
                // running the flash is reapplied, after a delay of 500, to whatever position is
                // current then.
                if (mFlashOn) {
                    BaseKit.performBlockAfterDelay(500L, new Runnable() {
                        @Override
                        public void run() {
                            setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode.On, mPosition);
                        }
                    });
                }
            }
        });
        // Set without waiting for startRunning, so callbacks are accepted as soon as frames
        // arrive.
        mSessionRunning = true;
    }

    /**
     * Unlike pause, stop removes the preview and drops the session, returning to the stopped
     * state; the unload also runs when no session exists.
     */
    public void stop() {
        if (mSession != null) {
            stopSession();
        }
        unloadSession();
    }

    public void stopSession() {
        // As in startSession, the captured reference lets stop() null mSession right afterwards
        // without affecting this block.
        final AVCaptureSession session = mSession;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                session.stopRunning();
            }
        });
        mSessionRunning = false;
    }

    /**
     * Front becomes Back and any other position becomes Front. The input is swapped before
     * mPosition is updated, and mPosition changes even when there is no session.
     */
    public void togglePosition() {
        AVCaptureDevice.AVCaptureDevicePosition newPosition =
                (mPosition == AVCaptureDevice.AVCaptureDevicePosition.Front) ?
                        AVCaptureDevice.AVCaptureDevicePosition.Back : AVCaptureDevice.AVCaptureDevicePosition.Front;
        changeDeviceInputWithPosition(newPosition);

        mPosition = newPosition;
    }

    /**
     * Applies to the device at mPosition right away and clears the flag, so later device
     * configuration and startSession keep the flash off.
     */
    public void turnFlashOff() {
        setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode.Off, mPosition);
        mFlashOn = false;
    }

    /**
     * Applies to the device at mPosition right away and sets the flag, so later device
     * configuration and startSession turn the flash back on.
     */
    public void turnFlashOn() {
        setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode.On, mPosition);
        mFlashOn = true;
    }

    public void unloadPreviewLayer() {
        if (mPreviewLayer != null) {
            UIView.removeFromSuperview(mPreviewLayer);
        }
        mPreviewLayer = null;
    }

    /**
     * Clears the detector and the session so that isStopped reports true. It does not stop a
     * running session itself, which is why stop() calls stopSession first.
     */
    public void unloadSession() {
        unloadPreviewLayer();
        mFaceDetector = null;
        mSession = null;
    }

    @Override
    public void captureOutputDidDropSampleBufferFromConnection(AVCaptureOutput captureOutput, CVImageBuffer sampleBuffer) {
        // nop
    }

    @Override
    public void captureOutputDidOutputMetadataObjectsFromConnection(AVCaptureOutput captureOutput, ArrayList<AVMetadataObject> metadataObjects) {
        // Drops metadata delivered while paused or after stop, since the flag changes before the
        // background stopRunning completes.
        if (mSession == null || !mSessionRunning)
            return;

        didOutputMetadataObjectsFromConnection(captureOutput, metadataObjects);
    }

    @Override
    public void captureOutputDidOutputSampleBufferFromConnection(AVCaptureOutput captureOutput, CVImageBuffer sampleBuffer) {
        // The same gate applies to frames; a frame rejected here never reaches
        // didOutputSampleBufferFromConnection.
        if (mSession == null || !mSessionRunning)
            return;

        didOutputSampleBufferFromConnection(captureOutput, sampleBuffer);
    }
}
