package device;

/*
 * Stands in for what the device's cameras see and the frames they write. Robolectric's cameras configure capture
 * sessions but send no frame, and its native ImageReader takes only what a canvas draws (RGBA), which a YUV_420_888
 * reader refuses. Here Robolectric's plain ImageReader (ShadowImageReader) stands for the reader: it counts the frames
 * sent and not yet taken, and its images, which have no planes of their own, get the planes of the frame the camera
 * last sent that reader. These shadows and that one are registered in robolectric.properties, so the tests'
 * device has them too. The cameras see the picture given to them (show; code draws a QR code of a text with zxing's
 * writer). While a capture session repeats a request (Sessions), send() sends that picture as a frame to each
 * ImageReader the request targets that has taken its last frame: the picture fitted, centred, into a white frame of
 * the reader's size, in YUV_420_888 (a Y plane, then U and V planes of half the width and height).
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.util.reflector.Reflector.reflector;

public class CameraFrames {
    /** The request each open camera's capture session repeats. */
    private static final Map<CameraDevice, CaptureRequest> sRepeating = new ConcurrentHashMap<>();
    /** The planes of the frame each reader was last sent. */
    private static final Map<ImageReader, byte[][]> sFrames = new WeakHashMap<>();
    private static volatile Bitmap sPicture;

    /** The cameras see this picture (null: nothing, no frames). */
    public static void show(Bitmap picture) {
        sPicture = picture;
    }

    /** A QR code of the text in UTF-8, drawn by zxing's writer, black on white. */
    public static Bitmap code(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap code = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return code;
    }

    /** The request the camera's capture session repeats, or null. */
    public static CaptureRequest getRepeatingRequest(CameraDevice camera) {
        return sRepeating.get(camera);
    }

    /** Each camera capturing sends the picture to the ImageReaders of its request that took their last frame. */
    public static void send() {
        Bitmap picture = sPicture;
        if (picture == null) {
            return;
        }
        for (CaptureRequest request : sRepeating.values()) {
            for (Surface target : request.getTargets()) {
                if (!target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                    continue;
                }
                ShadowImageReader shadow = ReflectionHelpers.getField(target, "this$0");
                ImageReader reader = ReflectionHelpers.getField(shadow, "imageReader");
                AtomicLong waiting = ReflectionHelpers.getField(shadow, "availableBuffers");
                if (waiting.get() == 0) {
                    synchronized (sFrames) {
                        sFrames.put(reader, planes(picture, reader.getWidth(), reader.getHeight()));
                    }
                    waiting.incrementAndGet();
                    ((AtomicLong) ReflectionHelpers.getField(shadow, "imageCount")).incrementAndGet();
                    // As Android's reader does, its listener hears of the frame unless by then the reader was closed or
                    // the listener removed (Robolectric's surface calls the listener it had when the frame came).
                    Handler handler = ReflectionHelpers.getField(reader, "mListenerHandler");
                    if (handler != null) {
                        handler.post(() -> {
                            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
                            if (listener != null && ((AtomicBoolean) ReflectionHelpers.getField(shadow, "readerValid")).get()) {
                                listener.onImageAvailable(reader);
                            }
                        });
                    }
                }
            }
        }
    }

    /** The picture fitted and centred in a white frame of that size, as YUV_420_888 planes. */
    private static byte[][] planes(Bitmap picture, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
        float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
        canvas.drawBitmap(picture, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        byte[][] planes = {new byte[width * height], new byte[cw * ch], new byte[cw * ch]};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                planes[0][y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (x % 2 == 0 && y % 2 == 0) {
                    planes[1][y / 2 * cw + x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    planes[2][y / 2 * cw + x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return planes;
    }

    /** The cameras' capture sessions: one repeating a request captures, until it stops repeating or closes. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Sessions extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession mSession;

        @Resetter
        public static void reset() {
            sRepeating.clear();
            sPicture = null;
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            sRepeating.put(mSession.getDevice(), request);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() throws CameraAccessException {
            sRepeating.remove(mSession.getDevice());
            reflector(SessionReflector.class, mSession).stopRepeating();
        }

        @Implementation
        @Override
        protected void close() {
            sRepeating.remove(mSession.getDevice());
            super.close();
        }
    }

    @ForType(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    interface SessionReflector {
        @Direct
        void stopRepeating() throws CameraAccessException;
    }

    /** An image of a reader has the planes of the frame the camera last sent the reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Images extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object mImage;

        @Implementation
        @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]")
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            ImageReader reader = ReflectionHelpers.getField(mImage, "this$0");
            byte[][] frame;
            synchronized (sFrames) {
                frame = sFrames.get(reader);
            }
            Class<?> type = ReflectionHelpers.loadClass(reader.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(type, frame.length);
            for (int i = 0; i < frame.length; i++) {
                int rowStride = i == 0 ? reader.getWidth() : (reader.getWidth() + 1) / 2;
                java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(type,
                        ReflectionHelpers.ClassParameter.from(mImage.getClass(), mImage),
                        ReflectionHelpers.ClassParameter.from(int.class, rowStride),
                        ReflectionHelpers.ClassParameter.from(int.class, 1),
                        ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame[i].clone()))));
            }
            return planes;
        }
    }
}
