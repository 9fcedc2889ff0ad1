/*
 * Wraps a CVImageBuffer frame for scripts and converts its raw bytes into a UIImage on request.
 * The Bridge exposes image and free to scripts and forwards both to this object with the current
 * context. image returns a promise whose executor converts the frame, resolving with the image or
 * rejecting when conversion produces nothing. free releases the frame's pixel data held by the
 * wrapped buffer.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import net.jalsavo.basekit.graphics.Size;

public class BKImageBuffer implements BKImageBufferExportImpl {
    private CVImageBuffer mSampleBuffer;



    /**
     * Returns ARGB_8888 whatever format is passed, so every conversion produces 32-bit pixels.
     */
    public Bitmap.Config getBitmapConfigForValue(String format) {
        return Bitmap.Config.ARGB_8888;
    }

    public BKImageBuffer(CVImageBuffer sampleBuffer) {
        mSampleBuffer = sampleBuffer;
    }

    public CVImageBuffer getSampleBuffer() {
        return mSampleBuffer;
    }

    /**
     * Hands the frame's width, height, raw bytes and numeric format to ImageUtils; returns null
     * when no drawable results, otherwise an image at scale 1.0.
     */
    public UIImage convertToImage(String format) {
        Size size = new Size(mSampleBuffer.getWidth(), mSampleBuffer.getHeight());
        Bitmap.Config config = getBitmapConfigForValue(format);
        byte[] data = mSampleBuffer.getData();
        int frameFormat = mSampleBuffer.getFormat();

        Drawable drawable = ImageUtils.convertImage(data, frameFormat, size, config);

        return drawable != null ? new UIImage(drawable, 1.0f) : null;
    }

    public static class Bridge extends JSObject implements BKImageBufferExport {
        private BKImageBuffer mImageBuffer;
        public Bridge(BKScriptContext context, BKImageBuffer imageBuffer) {
            super(context, BKImageBufferExport.class);
            mImageBuffer = imageBuffer;
        }

        @Override
        public Object image(String format) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mImageBuffer.scriptImage(context, format);
        }

        @Override
        public void free() {
            BKScriptContext context = (BKScriptContext)getContext();
            mImageBuffer.scriptFree(context);
        }
    }

    @Override
    public void scriptFree(BKScriptContext context) {
        // Frees the wrapped frame's data, so any image conversion should be requested before this
        // call.
        mSampleBuffer.freeData();
    }

    @Override
    public Object scriptImage(BKScriptContext context, String format) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                UIImage image = convertToImage(format);

                if (image != null) {
                    // Resolve gets one argument, the image; reject gets none, and both handles are
                    // released afterwards.
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{image}));
                } else {
                    context.callWithArguments(reject, null);
                }

                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }
}
