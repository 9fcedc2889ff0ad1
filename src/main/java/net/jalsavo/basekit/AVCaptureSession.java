/*
 * Runs one Android camera2 camera behind a session API. Inputs pick the camera, outputs decide
 * whether frames are copied for video consumers and/or scanned for barcodes with ZXing, and a
 * preview layer shows the live picture. The usual order is addInput (which picks the widest output
 * size), addOutput, setPreviewLayer and startRunning. Opening then proceeds asynchronously through
 * the permission check, CameraManager.openCamera, onCameraDeviceOpened, createCaptureSession and
 * onCaptureSessionConfigured, which starts the repeating preview request. beginConfiguration and
 * stopRunning close the session and raise mCameraClosing for 500 ms, during which
 * commitConfiguration and startRunning postpone reopening by the same 500 ms.
 */
package net.jalsavo.basekit;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;


public class AVCaptureSession {
    private ArrayList<AVCaptureInput> mInputs = new ArrayList<>();
    private ArrayList<AVCaptureOutput> mOutputs = new ArrayList<>();
    private boolean mConfigurationBegan;
    /**
     * Keyed by media type, but only the Video key is ever written, so it holds at most one camera.
     */
    private HashMap<AVMediaFormat.AVMediaType, AVCaptureDevice> mDevices = new HashMap<>();
    private boolean mStarted;
    /**
     * True from closing a session until 500 ms later; while set, any reopen is deferred by 500 ms.
     */
    private boolean mCameraClosing;
    private AVCaptureDevice mActiveDevice;
    private AVCaptureVideoPreviewLayer mCameraPreviewLayer;
    private Rect mCameraPreviewRect;
    private Surface mCameraPreviewSurface;
    /**
     * Widest size the device offers for SurfaceTexture output; it sets the preview buffer size,
     * the layout aspect ratio and the ImageReader height.
     */
    private Size mCameraOutputSize;
    private ImageReader mCameraImageReader;
    private boolean mVideoDataEnabled;
    private boolean mMetadataEnabled;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * Holds the video buffer currently handed to outputs; while it is non-empty new frames are
     * dropped, and the buffer removes itself from here when its data is freed.
     */
    private ArrayList<CVImageBuffer> mAcquiredImages = new ArrayList<>();
    /**
     * Static, so a recorded refusal stops permission prompts for every session in the process.
     */
    private static boolean sPermissionRejected;
    private static HandlerThread sCaptureThread;
    private static Handler sCaptureHandler;
    private MultiFormatReader mFormatReader;
    /**
     * Success is forwarded through BaseKit.performBlockInBackground; on disconnect or error the
     * device is just closed, so the open sequence ends there.
     */
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            BaseKit.performBlockInBackground(() -> onCameraDeviceOpened(camera));
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }
    };
    private CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession captureSession) {
            BaseKit.performBlockInBackground(() -> onCaptureSessionConfigured(captureSession));
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession captureSession) {
            // The failed session is still stored, so a later stopRunning or beginConfiguration
            // sees it as non-null and runs the close path.
            mCameraCaptureSession = captureSession;
        }
    };
    private CameraCaptureSession.CaptureCallback mCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // Partial and final results go to the same hook, so an override receives both, on the
            // capture thread.
            onCaptureRequestProgressed(result);
        }
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            super.onCaptureProgressed(session, request, result);
            onCaptureRequestProgressed(result);
        }
    };
    private ImageReader.OnImageAvailableListener mCameraImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            CVImageBuffer imageBuffer = null;

            // A frame is copied out of the reader only when a video or metadata output was added.
            if (mVideoDataEnabled || mMetadataEnabled) {
                imageBuffer = acquireLatestImage(imageReader);
            }
            // The copy is taken before the mStarted check, so frames arriving after stopRunning
            // are pulled from the reader but not passed on.
            if (imageBuffer == null || !mStarted) {
                return;
            }
            // Decoding runs first on the same buffer, so metadata outputs see a code before video
            // outputs receive or drop that frame.
            if (mMetadataEnabled) {
                LuminanceSource luminanceSource = getLuminanceSource(imageBuffer, BaseKit.getRotation());
                String payload = decodeReadableCode(luminanceSource);
                if (payload != null) {
                    onDecodeReadableCode(payload);
                }
            }
            if (mVideoDataEnabled) {
                // One buffer at a time: the first frame is tracked and delivered, and every frame
                // arriving while it is still held goes to onDropLatestImage instead; freeing the
                // held buffer fires the listener, which empties the list and lets the next frame
                // through.
                if (mAcquiredImages.size() == 0) {
                    imageBuffer.setOnFreeDataListener(new CVImageBuffer.OnFreeDataListener() {
                        @Override
                        public void onFreeData(CVImageBuffer imageBuffer) {
                            mAcquiredImages.remove(imageBuffer);
                        }
                    });
                    mAcquiredImages.add(imageBuffer);
                    onAcquireLatestImage(imageBuffer);
                } else {
                    onDropLatestImage(imageBuffer);
                }
            } else {
                // With no video consumer, the copy made for decoding is released right away.
                imageBuffer.freeData();
            }
        }
        // acquireLatestImage skips to the newest queued image; its pixels are copied into a
        // CVImageBuffer and the Image is closed at once, returning its slot to the reader, which
        // has only two. Any exception is printed and yields null, which the caller treats as no
        // frame.
        private CVImageBuffer acquireLatestImage(ImageReader imageReader) {
            Image image;
            CVImageBuffer imageBuffer;

            try {
                imageBuffer = new CVImageBuffer();
                image = imageReader.acquireLatestImage();
                imageBuffer.copyImage(image);
                image.close();
                return imageBuffer;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // decodeWithState reuses the hints set in createFormatReader; reset runs after both
        // success and failure so reader state does not carry into the next frame. Any failure,
        // including no code found, returns null.
        private String decodeReadableCode(LuminanceSource luminanceSource) {
            BinaryBitmap binaryBitmap;
            Result result;

            binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
            try {
                result = mFormatReader.decodeWithState(binaryBitmap);
                mFormatReader.reset();
                return result.getText();
            } catch (Exception e) {
                mFormatReader.reset();
            }
            return null;
        }
        private LuminanceSource getLuminanceSource(CVImageBuffer imageBuffer, int rotation) {
            return getLuminanceSource(imageBuffer.getData(), imageBuffer.getWidth(), imageBuffer.getHeight(), rotation);
        }
        // For ROTATION_90 or ROTATION_270 the plane is used as captured; for ROTATION_0 and
        // ROTATION_180 it is turned 90 degrees clockwise and width and height swap.
        private LuminanceSource getLuminanceSource(byte[] luminanceBytes, int width, int height, int rotation) {
            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                // ZXing reads the first width*height bytes as the luminance plane and ignores the
                // rest.
                return new PlanarYUVLuminanceSource(luminanceBytes, width, height, 0, 0, width, height, false);
            }
            // Source pixel (x, y) lands in row x, column height-1-y of a height-wide image. With
            // width 4 and height 2, pixel (0,0) goes to index 1, and pixel (3,1) goes to 3*2+2-1-1
            // = 6, which is row 3, column 0.
            byte[] rotatedBytes = new byte[luminanceBytes.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotatedBytes[x * height + height - y - 1] = luminanceBytes[x + y * width];
                }
            }
            return new PlanarYUVLuminanceSource(rotatedBytes, height, width, 0, 0, height, width, false);
        }
    };;

    /**
     * Creates the capture thread once for all instances; locking on the class stops two sessions
     * built at the same time from starting two threads. Camera, session and ImageReader callbacks
     * of every instance run on sCaptureHandler.
     */
    public AVCaptureSession() {
        synchronized (AVCaptureSession.class) {
            if (sCaptureThread == null) {
                sCaptureThread = new HandlerThread(AVCaptureSession.class.getSimpleName());
                sCaptureThread.start();
                sCaptureHandler = new Handler(sCaptureThread.getLooper());
            }
        }
    }

    /**
     * Only AVCaptureDeviceInput is accepted; other inputs are ignored and not listed by getInputs.
     * A second video device is listed but not stored in mDevices, so the first camera stays in
     * use. Outside a configuration block, with a preview layer set, the preview surface is rebuilt
     * at once for the new size.
     */
    public void addInput(AVCaptureInput input) {
        AVCaptureDevice device;

        if (input instanceof AVCaptureDeviceInput) {
            device = ((AVCaptureDeviceInput)input).getDevice();
            if (device.hasMediaType(AVMediaFormat.AVMediaType.Video)) {
                if (!mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
                    mCameraOutputSize = getCameraOutputSize(device);
                    mDevices.put(AVMediaFormat.AVMediaType.Video, device);
                    if (!mConfigurationBegan && mCameraPreviewLayer != null) {
                        createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
                    }
                }
            }
            synchronized (mInputs) {
                mInputs.add(input);
            }
        }
    }

    /**
     * These flags are set only here and removeOutput does not clear them, so once such an output
     * is added, the ImageReader is created on every later open.
     */
    public void addOutput(AVCaptureOutput output) {
        if (output instanceof AVCaptureVideoDataOutput) {
            mVideoDataEnabled = true;
        }
        if (output instanceof AVCaptureMetadataOutput) {
            mMetadataEnabled = true;
        }
        synchronized (mOutputs) {
            mOutputs.add(output);
        }
    }

    /**
     * The flag is raised after the reset is scheduled; the reset runs 500 ms later, so the flag
     * still ends false. While mConfigurationBegan is true, addInput and setPreviewLayer leave
     * preview surface creation to commitConfiguration.
     */
    public void beginConfiguration() {
        if (mCameraCaptureSession != null) {
            closeCameraCaptureSession();
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                mCameraClosing = false;
                }
            });
            mCameraClosing = true;
        }
        mConfigurationBegan = true;
    }

    public boolean canAddInput(AVCaptureInput input) {
        AVCaptureDevice device;

        if (input instanceof AVCaptureDeviceInput) {
            device = ((AVCaptureDeviceInput) input).getDevice();
            // Only one camera is allowed.
            if (device.hasMediaType(AVMediaFormat.AVMediaType.Video)) {
                if (!mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every output is accepted.
     */
    public boolean canAddOutput(AVCaptureOutput output) {
        return true;
    }

    /**
     * Reopens only when both a camera and a preview layer are set, whether or not startRunning was
     * called. Inside the post-close window it waits 500 ms and reads mDevices again at that time.
     */
    public void commitConfiguration() {
        AVCaptureDevice cameraDevice;

        if (mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
            cameraDevice = mDevices.get(AVMediaFormat.AVMediaType.Video);
            if (mCameraPreviewLayer != null) {
                if (!mCameraClosing) {
                    openCameraCaptureSession(cameraDevice);
                } else {
                    BaseKit.performBlockAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                        } });
                }
            }
        }
        // Builds the preview surface that addInput or setPreviewLayer skipped while configuration
        // was open.
        if (mCameraPreviewLayer != null && mCameraOutputSize != null) {
            createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
        }
        mConfigurationBegan = false;
    }

    public ArrayList<AVCaptureInput> getInputs() {
        synchronized (mInputs) {
            return new ArrayList<>(mInputs);
        }
    }

    public ArrayList<AVCaptureOutput> getOutputs() {
        synchronized (mOutputs) {
            return new ArrayList<>(mOutputs);
        }
    }

    public boolean isRunning() {
        return mStarted;
    }

    /**
     * Sends the frame to each video data output. The list is copied under the lock and delivery
     * also runs inside it, so addOutput or removeOutput on another thread waits until every output
     * returns.
     */
    public void onAcquireLatestImage(CVImageBuffer imageBuffer) {
        ArrayList<AVCaptureOutput> outputs;

        synchronized (mOutputs) {
            outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output : outputs) {
                if (output instanceof AVCaptureVideoDataOutput) {
                    ((AVCaptureVideoDataOutput)output).onAcquireLatestImage(imageBuffer);
                }
            }
        }
    }

    /**
     * Both targets, the preview surface and the ImageReader surface when present, go into the
     * repeating request and into the session; continuous-picture autofocus is requested. A
     * CameraAccessException is printed and the open sequence stops.
     */
    public void onCameraDeviceOpened(CameraDevice cameraDevice) {
        ArrayList<Surface> outputSurfaces;

        try {
            outputSurfaces = getCameraOutputSurfaces();
            mCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            for (Surface outputSurface : outputSurfaces) {
                mCaptureRequestBuilder.addTarget(outputSurface);
            }
            cameraDevice.createCaptureSession(outputSurfaces, mCaptureSessionStateCallback, sCaptureHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void onCaptureRequestProgressed(CaptureResult result) {
    }

    /**
     * The repeating request starts before mCameraCaptureSession is stored, so a
     * CameraAccessException leaves the field unset. mActiveDevice, assigned at the end of
     * openCameraCaptureSession, is then notified with startRunning(this).
     */
    public void onCaptureSessionConfigured(CameraCaptureSession captureSession) {
        try {
            captureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
            mCameraCaptureSession = captureSession;
            mActiveDevice.startRunning(this);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each metadata output receives the decoded text, with the same locking as
     * onAcquireLatestImage.
     */
    public void onDecodeReadableCode(String payload) {
        ArrayList<AVCaptureOutput> outputs;

        synchronized (mOutputs) {
            outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output : outputs) {
                if (output instanceof AVCaptureMetadataOutput) {
                    ((AVCaptureMetadataOutput)output).onDecodeReadableCode(payload);
                }
            }
        }
    }

    public void onDropLatestImage(CVImageBuffer imageBuffer) {
        ArrayList<AVCaptureOutput> outputs;

        synchronized (mOutputs) {
            outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output : outputs) {
                if (output instanceof AVCaptureVideoDataOutput) {
                    ((AVCaptureVideoDataOutput)output).onDropLatestImage(imageBuffer);
                }
            }
        }
    }

    /**
     * removeInput takes the mInputs lock again, which works because Java monitors are reentrant.
     * Iterating a copy keeps the removals from disturbing the loop.
     */
    public void removeAllInputs() {
        ArrayList<AVCaptureInput> inputs;

        synchronized (mInputs) {
            inputs = new ArrayList<>(mInputs);
            for (AVCaptureInput input : inputs) {
                removeInput(input);
            }
        }
    }

    public void removeAllOutputs() {
        ArrayList<AVCaptureOutput> outputs;

        synchronized (mOutputs) {
            outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output : outputs) {
                removeOutput(output);
            }
        }
    }

    /**
     * Removing the active camera closes any open session and forgets the camera, so a later
     * addInput can pick a new size. mCameraClosing is not raised here, so a reopen right after is
     * not delayed.
     */
    public void removeInput(AVCaptureInput input) {
        AVCaptureDevice cameraDevice;

        if (input instanceof AVCaptureDeviceInput) {
            cameraDevice = ((AVCaptureDeviceInput) input).getDevice();
            if (cameraDevice.hasMediaType(AVMediaFormat.AVMediaType.Video)) {
                if (cameraDevice == mDevices.get(AVMediaFormat.AVMediaType.Video)) {
                    if (mCameraCaptureSession != null) {
                        closeCameraCaptureSession();
                    }
                    mDevices.remove(AVMediaFormat.AVMediaType.Video);
                }
            }
            synchronized (mInputs) {
                mInputs.remove(input);
            }
        }
    }

    public void removeOutput(AVCaptureOutput output) {
        synchronized (mOutputs) {
            mOutputs.remove(output);
        }
    }

    /**
     * The frame is read only here, so every later layout uses it; a moved or resized layer needs
     * another setPreviewLayer call. While running with a camera set, opening starts again in the
     * background.
     */
    public void setPreviewLayer(AVCaptureVideoPreviewLayer previewLayer) {
        mCameraPreviewLayer = previewLayer;
        mCameraPreviewRect = UIView.getFrame(previewLayer);
        if (!mConfigurationBegan) {
            if (mCameraOutputSize != null) {
                createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
            }
        }
        if (mStarted && mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                }
            });
        }
    }

    /**
     * Without both a camera and a preview layer nothing opens, but mStarted still becomes true,
     * and a later setPreviewLayer then starts the open.
     */
    public void startRunning() {
        AVCaptureDevice cameraDevice;

        if (mDevices.containsKey(AVMediaFormat.AVMediaType.Video) && mCameraPreviewLayer != null) {
            if (!mCameraClosing) {
                openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
            } else {
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                    }
                });
            }
        }
        mStarted = true;
    }

    /**
     * Closes the session and raises mCameraClosing the same way beginConfiguration does, so a
     * quick restart waits 500 ms.
     */
    public void stopRunning() {
        if (mCameraCaptureSession != null) {
            closeCameraCaptureSession();
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                mCameraClosing = false;
                }
            });
            mCameraClosing = true;
        }
        mStarted = false;
    }

    /**
     * Before onCaptureSessionConfigured, or after a close, the builder or session is null; the
     * resulting exception is caught and printed.
     */
    public void turnFlashOff() {
        try {
            mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnFlashOn() {
        try {
            // Torch keeps the flash lit continuously. Rebuilding the repeating request applies the
            // change, and any failure is only printed.
            mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The repeating request stops before the device and session close, and the reader's listener
     * is detached before the reader closes. Clearing the fields makes the next
     * openCameraCaptureSession build a fresh reader and request builder.
     */
    private void closeCameraCaptureSession() {
        try {
            mCameraCaptureSession.stopRepeating();
            mCameraCaptureSession.getDevice().close();
            mCameraCaptureSession.close();
            if (mCameraImageReader != null) {
                mCameraImageReader.setOnImageAvailableListener(null, null);
                mCameraImageReader.close();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mAcquiredImages.clear();
        mActiveDevice.stopRunning();
        mActiveDevice = null;
        mCameraCaptureSession = null;
        mCameraImageReader = null;
        mCaptureRequestBuilder = null;
    }

    /**
     * Width is fixed at 640 and height keeps the output aspect: 1920x1080 gives 640 * 0.5625 =
     * 360. At most two images are queued.
     */
    private void createCameraImageReader(Size outputSize) {
        ImageReader imageReader;

        float aspectRatio;
        int dstWidth;
        int dstHeight;

        aspectRatio = (float)outputSize.getHeight() / (float)outputSize.getWidth();
        dstWidth = 640;
        dstHeight = (int)(dstWidth * aspectRatio);
        imageReader = ImageReader.newInstance(dstWidth, dstHeight, ImageFormat.YUV_420_888, 2);
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(mCameraImageAvailableListener, sCaptureHandler);
        }
        mCameraImageReader = imageReader;
    }

    /**
     * Matches the texture buffer to the camera output size, lays out the layer and then swaps in a
     * new Surface, releasing the old one. If the layer has no SurfaceTexture yet, only the layout
     * changes and the previous Surface stays.
     */
    private void createCameraPreviewSurface(AVCaptureVideoPreviewLayer cameraPreviewLayer, Rect cameraPreviewRect, Size outputSize) {
        SurfaceTexture surfaceTexture;

        surfaceTexture = cameraPreviewLayer.getSurfaceTexture();
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());
        }
        layoutCameraPreviewLayer(cameraPreviewLayer, cameraPreviewRect, outputSize, BaseKit.getRotation());
        if (surfaceTexture != null) {
            if (mCameraPreviewSurface != null) {
                mCameraPreviewSurface.release();
            }
            mCameraPreviewSurface = new Surface(surfaceTexture);
        }
    }

    /**
     * Collects each distinct format requested by metadata outputs; when none is requested no hints
     * are set, and ZXing tries its default formats.
     */
    private MultiFormatReader createFormatReader(ArrayList<AVCaptureOutput> outputs) {
        MultiFormatReader formatReader;
        HashMap<DecodeHintType, Object> decodeHints;
        ArrayList<BarcodeFormat> possibleFormats;

        formatReader = new MultiFormatReader();
        decodeHints = new HashMap<>();
        possibleFormats = new ArrayList<>();
        for (AVCaptureOutput output : NSArray.safeArray(outputs)) {
            if (output instanceof AVCaptureMetadataOutput) {
                for (AVMetadataObject.AVMetadataObjectType objectType :
                     NSArray.safeArray(((AVCaptureMetadataOutput)output).getMetadataObjectTypes())) {
                    BarcodeFormat format;
                    format = getBarcodeFormatForObjectType(objectType);
                    if (!possibleFormats.contains(format)) {
                        possibleFormats.add(format);
                    }
                }
            }
        }
        if (possibleFormats.size() > 0) {
            decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        if (decodeHints.size() > 0) {
            formatReader.setHints(decodeHints);
        }
        return formatReader;
    }
    
    /**
     * Any type without its own case maps to QR_CODE.
     */
    private BarcodeFormat getBarcodeFormatForObjectType(AVMetadataObject.AVMetadataObjectType objectType) {
        if (objectType == AVMetadataObject.AVMetadataObjectType.EAN8Code) {
            return BarcodeFormat.EAN_8;
        } else
        if (objectType == AVMetadataObject.AVMetadataObjectType.EAN13Code) {
            return BarcodeFormat.EAN_13;
        } else
        if (objectType == AVMetadataObject.AVMetadataObjectType.AztecCode) {
            return BarcodeFormat.AZTEC;
        } else
        if (objectType == AVMetadataObject.AVMetadataObjectType.Code128Code) {
            return BarcodeFormat.CODE_128;
        } else {
            return BarcodeFormat.QR_CODE;
        }
    }

    /**
     * Short side over long side, so the result is at most 1 in either orientation: 1080x1920 and
     * 1920x1080 both give 0.5625.
     */
    private float getCameraAspectRatio(Size size) {
        float short_;
        float long_;

        if (size.getWidth() > size.getHeight()) {
            short_ = size.getHeight();
            long_ = size.getWidth();
        } else {
            short_ = size.getWidth();
            long_ = size.getHeight();
        }
        return (short_ / long_);
    }

    /**
     * Keeps the largest width and, on ties, the first listed: [1280x720, 1920x1080, 1920x1440]
     * gives 1920x1080. An empty list throws at availableSizes[0].
     */
    private Size getCameraOutputSize(AVCaptureDevice cameraDevice) {
        Size[] availableSizes;
        Size size;
        Size outputSize;

        availableSizes = cameraDevice.getStreamConfigs().getOutputSizes(SurfaceTexture.class);
        size = availableSizes[0];
        for (Size availableSize : availableSizes) {
            if (availableSize.getWidth() > size.getWidth()) {
                size = availableSize;
            }
        }
        outputSize = size;
        return outputSize;
    }

    private ArrayList<Surface> getCameraOutputSurfaces() {
        ArrayList<Surface> surfaces;

        surfaces = new ArrayList<>();
        surfaces.add(mCameraPreviewSurface);
        if (mCameraImageReader != null) {
            surfaces.add(mCameraImageReader.getSurface());
        }
        return surfaces;
    }

    /**
     * Sizes the layer to cover viewRect at the camera aspect ratio and centers it, letting the
     * longer side overflow. Portrait example with aspect 0.5625 and a 1200x1920 rect: width
     * 1920*0.5625 = 1080 is less than 1200, so width becomes 1200 and height 1200/0.5625 ≈ 2133.
     */
    private void layoutCameraPreviewLayer(AVCaptureVideoPreviewLayer cameraPreviewLayer, Rect viewRect, Size cameraOutputSize, int rotation) {
        Rect bounds;

        float aspectRatio;
        float viewWidth, viewHeight;

        aspectRatio = getCameraAspectRatio(cameraOutputSize);
        // In landscape the layer is laid out tall and then rotated about its center by 270 degrees
        // for ROTATION_90 or 90 for ROTATION_270. A 1920x1080 rect with aspect 0.5625 gives a
        // 1080x1920 layer that shows as 1920x1080 once turned.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            viewWidth = viewRect.width * aspectRatio;
            viewHeight = viewRect.width;
            if (viewWidth < viewRect.height) {
                viewHeight = viewRect.height / aspectRatio;
                viewWidth = viewRect.height;
            }
            bounds = new Rect(BKGeometry.centeredOffset(viewRect.width, viewWidth, 2, viewRect.x),
                    BKGeometry.centeredOffset(viewRect.height, viewHeight, 2, viewRect.y),
                    viewWidth, viewHeight);
            cameraPreviewLayer.setPivotX(viewWidth / 2);
            cameraPreviewLayer.setPivotY(viewHeight / 2);
            cameraPreviewLayer.setRotation(rotation == Surface.ROTATION_90 ? 270 : 90);
        } else {
            viewWidth = viewRect.height * aspectRatio;
            viewHeight = viewRect.height;
            if (viewWidth < viewRect.width) {
                viewWidth = viewRect.width;
                viewHeight = viewRect.width / aspectRatio;
            }
            bounds = new Rect(BKGeometry.centeredOffset(viewRect.width, viewWidth, 2, viewRect.x),
                    BKGeometry.centeredOffset(viewRect.height, viewHeight, 2, viewRect.y),
                    viewWidth, viewHeight);
        }
        UIView.setFrame(cameraPreviewLayer, bounds);
    }

    /**
     * The reader and the format reader are prepared before the camera opens, so
     * onCameraDeviceOpened and the frame listener find them; the format reader is rebuilt from the
     * current outputs on every open. mActiveDevice is set before the asynchronous open finishes,
     * even while a permission prompt is pending.
     */
    private void openCameraCaptureSession(AVCaptureDevice cameraDevice) {
        if (mCameraImageReader == null && (mVideoDataEnabled || mMetadataEnabled)) {
            createCameraImageReader(mCameraOutputSize);
        }
        if (mMetadataEnabled) {
            mFormatReader = createFormatReader(mOutputs);
        }
        // The permission is asked until the user denies it (a request cancelled, with no answer, is
        // asked again). After a denial, the camera is opened anyway, and openCameraForIdentifier
        // catches the SecurityException.
        if (!BaseKit.checkPermission(Manifest.permission.CAMERA) && !sPermissionRejected) {
            BaseKit.requestPermissions(new String[] {Manifest.permission.CAMERA}, new RunBlock() {
                @Override
                public void run(Object object) {
                    // Any non-empty array counts as a grant; an empty one stores the rationale
                    // answer in sPermissionRejected.
                    String[] permissions = (String[])object;
                    if (permissions.length > 0) {
                        openCameraForIdentifier(cameraDevice.getIdentifier(),
                                mCameraDeviceStateCallback, sCaptureHandler);
                    } else {
                        sPermissionRejected = BaseKit.getMainActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    }
                }
            });
        } else {
            openCameraForIdentifier(cameraDevice.getIdentifier(),
                    mCameraDeviceStateCallback, sCaptureHandler);
        }
        mActiveDevice = cameraDevice;
    }

    /**
     * Results arrive on the given handler. If openCamera throws SecurityException or
     * CameraAccessException, the exception is printed and no state callback follows.
     */
    private void openCameraForIdentifier(String cameraIdentifier, CameraDevice.StateCallback stateCallback, Handler handler) {
        CameraManager cameraManager;

        cameraManager = (CameraManager)BaseKit.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraManager.openCamera(cameraIdentifier, stateCallback, handler);
        } catch (SecurityException | CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
