/*
 * Android Drawable helpers built on BitmapUtils and BaseKit. They load images from resources,
 * streams and encoded bytes, convert YUV frames, capture views, and make new images by blending,
 * cropping, rotating, rounding, scaling or nine-patch stretching. Most transforms draw the source
 * onto a new ARGB_8888 bitmap through a Canvas and wrap the result in a BitmapDrawable. drawInRect
 * and getBoundingSize share getScaledSize, so the size reported and the size drawn agree.
 */
package net.jalsavo.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class ImageUtils
{
    public static Drawable getResourceImageNamed(int resourceId)
    {
        Resources res = BaseKit.getApplication().getResources();
        return ResourcesCompat.getDrawable(res, resourceId, null);
    }

    public static Drawable getResourceImageNamed(String resourceName)
    {
        Context context = BaseKit.getApplication();
        Resources res = context.getResources();
        // getIdentifier returns 0 when the package has no drawable with that name, so an unknown
        // name gives null.
        int resourceId = res.getIdentifier(resourceName, "drawable", context.getPackageName());
        if (resourceId > 0) {
            return ResourcesCompat.getDrawable(res, resourceId, null);
        }
        return null;
    }

    public static void captureScreenshotForView(final View view, final RunBlock handler)
    {
        // The view's context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        final Window window = ((Activity)view.getContext()).getWindow();
        final Bitmap bitmap = BitmapUtils.createBitmap(view, Bitmap.Config.ARGB_8888);

        // PixelCopy needs API 26; on older versions the handler is still called, with null, from a
        // background task, so the call stays asynchronous.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Copies the view's rectangle, in window coordinates, into the bitmap; the
                // listener runs on BaseKit's thread handler and passes an image only when the
                // result is SUCCESS.
                PixelCopy.request(window,
                        ViewUtils.getRectInWindow(view),
                        bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    handler.run(new BitmapDrawable(BaseKit.getResources(), bitmap));
                                } else {
                                    handler.run(null);
                                }
                            }
                        },
                        BaseKit.getThreadHandler());
            }
            catch (Exception e) {
                // If the request itself throws, the handler is not called at all.
                e.printStackTrace();
            }
        }
        else {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    handler.run(null);
                }
            });
        }
    }

    public static Drawable convertImage(byte[] imageData, int imageFormat, Size imageSize, Bitmap.Config imageConfig)
    {
        // Only the YUV_420_888 to ARGB_8888 pair is converted; every other combination returns
        // null.
        if (imageFormat == ImageFormat.YUV_420_888 && imageConfig == Bitmap.Config.ARGB_8888) {
            // One int per pixel; the float size is truncated, so a width of 640.7 becomes 640.
            int[] imageData2 = new int[(int)imageSize.width * (int)imageSize.height];
            ImageConv.Yuv420ToRgb8888(imageData, imageData2, (int)imageSize.width, (int)imageSize.height);
            return getImageWithData(imageData2, imageSize, imageConfig);
        }
        return null;
    }

    public static Drawable createImageWithRepresentation(byte[] data, Bitmap.CompressFormat compressFormat)
    {
        try {
            // Separate streams over the same bytes feed the size probe and the decode, so one read
            // position cannot disturb the other; PNG decodes with alpha, and any exception returns
            // null.
            return loadImage(new ByteArrayInputStream(data), BitmapUtils.decodeBitmapSize(new ByteArrayInputStream(data)), hasAlphaInImageFormat(compressFormat));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void drawInRect(Drawable image, float scale, Canvas canvas, Rect frame, UIView.UIViewContentMode contentMode, boolean nocrop)
    {
        Size imageSize = getImageSize(image, scale);
        Size frameSize = frame.size();
        // targetSize is the image's size on screen for the mode; sx and sy map frame-sized bounds
        // onto it, and ox and oy center it. For example, a 200x100 frame in FIT mode with a 50x50
        // image gives 100x100, sx 0.5, sy 1, ox 50, oy 0.
        Size targetSize = getScaledSize(frameSize, imageSize, contentMode, nocrop);
        float sx = targetSize.width / frame.width;
        float sy = targetSize.height / frame.height;
        float ox = (frame.width - targetSize.width) / 2;
        float oy = (frame.height - targetSize.height) / 2;
        // CENTER draws at the natural size with no scaling: bounds start at the frame origin and
        // the canvas moves by the centering offset.
        if (contentMode == UIView.UIViewContentMode.CENTER) {
            float mx = frame.x;
            float my = frame.y;
            canvas.save();
            canvas.translate(ox, oy);
            image.setBounds((int)mx, (int)my, (int)(mx + targetSize.width), (int)(my + targetSize.height));
        }
        else {
            float mx = frame.x;
            float my = frame.y;
            canvas.save();
            canvas.translate(mx + ox, my + oy);
            canvas.scale(sx, sy);
            // Other modes give frame-sized bounds and let the canvas scale bring them to
            // targetSize; setBounds changes the caller's Drawable, so its earlier bounds are lost.
            image.setBounds(0, 0, (int)frame.width, (int)frame.height);
        }
        image.draw(canvas);
        // Undoes the translate and scale from either branch, leaving the caller's canvas as it
        // was.
        canvas.restore();
    }

    public static Drawable getBlendedImage(Drawable sourceImage, int color, PorterDuff.Mode mode)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(sourceImage, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        sourceImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        sourceImage.draw(canvas);
        // The color is combined with the drawn pixels using the given mode; for example, SRC_ATOP
        // tints only where the image is opaque.
        canvas.drawColor(color, mode);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getBlendedImage(Drawable sourceImage, Drawable blendingImage)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(sourceImage, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        sourceImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        sourceImage.draw(canvas);
        blendingImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The second image is stretched to the same size and drawn over the first.
        blendingImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Size getBoundingSize(Drawable image, float scale, Rect frame, UIView.UIViewContentMode contentMode, boolean noCrop)
    {
        Size imageSize = getImageSize(image, scale);
        Size frameSize = frame.size();
        // Uses the same sizing as drawInRect, so a caller can learn the drawn size without
        // drawing.
        return getScaledSize(frameSize, imageSize, contentMode, noCrop);
    }

    public static Drawable getCroppedImage(Drawable sourceImage, Rect clippingRect)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(clippingRect, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap has the clip's size, and the negative translation moves that region to the
        // origin. For example, a 30x40 clip at (10,20) maps source pixel (10,20) to (0,0); the
        // source is drawn unscaled at its intrinsic size.
        canvas.translate(-clippingRect.x, -clippingRect.y);
        sourceImage.setBounds(0, 0, sourceImage.getIntrinsicWidth(), sourceImage.getIntrinsicHeight());
        sourceImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static byte[] getImageRepresentation(Drawable image, Bitmap.CompressFormat compressFormat, float compressionQuality)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A drawable that is not a BitmapDrawable makes this cast throw, and the catch turns
            // that into null.
            Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
            // Quality from 0 to 1 becomes 0 to 100, truncated, so 0.857 gives 85; PNG ignores it.
            bitmap.compress(compressFormat, (int)(compressionQuality * 100), out);
            out.close();
            return out.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
    }

    public static Size getImageSize(Drawable image, float scale)
    {
        float width = 0;
        float height = 0;

        if (image != null) {
            // Intrinsic size times density over scale, rounded to the nearest whole number: with
            // density 2, width 24 gives 48 at scale 1 and 24 at scale 2. A null image gives 0 by
            // 0.
            width = image.getIntrinsicWidth();
            width = (int)(DisplayUtils.getDensity() / scale * width + 0.5);
        }

        if (image != null) {
            height = image.getIntrinsicHeight();
            height = (int)(DisplayUtils.getDensity() / scale * height + 0.5);
        }

        return new Size(width, height);
    }

    public static Drawable getImageWithColor(int color, Size imageSize)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getImageWithData(int[] data, Size size, Bitmap.Config config)
    {
        Bitmap bitmap = BitmapUtils.createBitmap((int)size.width, (int)size.height, config);
        // data must hold width*height ints, row by row; the stride equals the width, so rows are
        // packed with no gap.
        bitmap.setPixels(data, 0, (int)size.width, 0, 0, (int)size.width, (int)size.height);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getImageWithView(View view)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(view, Bitmap.Config.ARGB_8888);

        ImageCanvas canvas = new ImageCanvas(bitmap);
        Rect rect = UIView.getBounds(view);
        Drawable background = view.getBackground();

        if (background != null) {
            background.draw(canvas);
        }

        int x = 0, y = 0;
        int w = (int)(rect.width + 0.5f), h = (int)(rect.height + 0.5f);
        // Lays the view out at (0,0) with its bounds size rounded, so 99.6 wide becomes 100; this
        // moves the view itself before it draws into the bitmap.
        view.layout(x, y, w, h);
        view.draw(canvas);

        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    private static byte[] getNinePatchChunk(int stretchTop, int stretchLeft, int stretchBottom, int stretchRight) {
        // 84 bytes: four single bytes followed by twenty 4-byte ints, in native byte order.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 0x11);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) 9);

        buffer.putInt(0); // skip 4 bytes
        buffer.putInt(0); // skip 4 bytes

        buffer.putInt(0); // no padding
        buffer.putInt(0); // no padding
        buffer.putInt(0); // no padding
        buffer.putInt(0); // no padding

        buffer.putInt(0); // skip 4 bytes

        buffer.putInt(stretchLeft);
        buffer.putInt(stretchRight);
        buffer.putInt(stretchTop);
        buffer.putInt(stretchBottom);

        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color
        buffer.putInt(1); // no color

        return buffer.array();
    }

    public static Drawable getRotatedImage(Drawable sourceImage, float angle)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(sourceImage, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Rotation turns about the top-left corner, and the bitmap keeps the source's size, so
        // content turned past its edges is clipped away.
        canvas.rotate(angle);
        sourceImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        sourceImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getRoundedImage(Drawable sourceImage, float cornerRadius)
    {
        Bitmap bitmap = BitmapUtils.createBitmap(sourceImage, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(0, 0, sourceImage.getIntrinsicWidth(), sourceImage.getIntrinsicHeight());
        Path clipPath = new Path();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Everything drawn afterwards is clipped to a rounded rectangle of the intrinsic size,
        // with cornerRadius on both axes.
        canvas.clipPath(clipPath);
        sourceImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        sourceImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getScaledImage(Drawable sourceImage, Size targetSize)
    {
        Bitmap bitmap = BitmapUtils.createBitmap((int)targetSize.width, (int)targetSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The source is stretched to targetSize without keeping its aspect ratio; fractional sizes
        // are truncated.
        sourceImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        sourceImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    private static Size getScaledSize(Size bounds, Size size, UIView.UIViewContentMode contentMode, boolean nocrop)
    {
        // Picks the sizing rule for the mode; any mode other than FIT, FILL, SCALE or CENTER
        // returns exactly the bounds.
        if (contentMode == UIView.UIViewContentMode.FIT) {
            return getSizeAspectFit(bounds, size, nocrop);
        }
        if (contentMode == UIView.UIViewContentMode.FILL) {
            return getSizeAspectFill(bounds, size, nocrop);
        }
        if (contentMode == UIView.UIViewContentMode.SCALE) {
            return getSizeScale(bounds, size, nocrop);
        }
        if (contentMode == UIView.UIViewContentMode.CENTER) {
            return getSizeCenter(bounds, size, nocrop);
        }
        return bounds;
    }

    private static Size getSizeAspectFill(Size bounds, Size size, boolean nocrop)
    {
        float width = size.width;
        float height = size.height;

        // With nocrop set, an image that fits within the bounds on both axes keeps its size;
        // otherwise it covers the bounds and overflows on one axis. For example, bounds 100x100
        // and size 50x25 give aspect 2, so the result is 200 wide by 100 high.
        if (!nocrop || (size.width > bounds.width) || (size.height > bounds.height)) {
            float aspectRatio = size.width / size.height;
            height = bounds.height;
            width = bounds.height * aspectRatio;
            if (width < bounds.width) {
                width = bounds.width;
                height = bounds.width / aspectRatio;
            }
        }

        return new Size(width, height);
    }

    private static Size getSizeAspectFit(Size bounds, Size size, boolean nocrop)
    {
        float width = size.width;
        float height = size.height;

        // Fit keeps the whole image inside the bounds. With bounds 100x100 and size 50x25, the
        // first step gives 200 wide at 100 high; 200 exceeds 100, so the result becomes 100 wide
        // and 50 high.
        if (!nocrop || (size.width > bounds.width) || (size.height > bounds.height)) {
            float aspectRatio = size.width / size.height;
            height = bounds.height;
            width = bounds.height * aspectRatio;
            if (width > bounds.width) {
                width = bounds.width;
                height = bounds.width / aspectRatio;
            }
        }

        return new Size(width, height);
    }

    private static Size getSizeCenter(Size boundingSize, Size size, boolean nocrop)
    {
        // CENTER ignores both the bounds and nocrop and keeps the image's own size.
        float width = size.width;
        float height = size.height;
        return new Size(width, height);
    }

    private static Size getSizeScale(Size boundingSize, Size size, boolean nocrop)
    {
        float width = size.width;
        float height = size.height;

        // SCALE takes the bounds exactly, ignoring aspect ratio, unless nocrop is set and the
        // image already fits.
        if (!nocrop || (size.width > boundingSize.width) || (size.height > boundingSize.height)) {
            width = boundingSize.width;
            height = boundingSize.height;
        }

        return new Size(width, height);
    }

    public static Drawable getStretchedImage(Drawable drawable)
    {
        // Only BitmapDrawables become nine-patches; any other drawable is returned unchanged.
        if (drawable instanceof BitmapDrawable) {
            int x;
            int y;
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // Stretches only the middle row and column, one pixel each: a bitmap 10 wide and 7
            // high gives top 3, bottom 4, left 4 and right 5. The int division has already rounded
            // down before Math.floor runs.
            x = (int)Math.floor((h - 1) / 2);
            y = (int)Math.floor((w - 1) / 2);
            h = x + 1;
            w = y + 1;
            Resources res = BaseKit.getResources();
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            byte[] ninepatchChunk = getNinePatchChunk(x, y, h, w);
            android.graphics.Rect padding = new android.graphics.Rect();
            return new NinePatchDrawable(res, bitmap, ninepatchChunk, padding, null);
        }
        return drawable;
    }

    public static boolean hasAlphaInImageFormat(Bitmap.CompressFormat compressFormat)
    {
        // Only PNG counts, so JPEG or WEBP bytes passed to createImageWithRepresentation decode as
        // RGB_565.
        return (compressFormat == Bitmap.CompressFormat.PNG) ? true : false;
    }

    public static boolean hasAlphaInImageNamed(String filename)
    {
        // Matching ignores case, so a name ending in .PNG counts too.
        String extension = NSString.getPathExtension(filename).toLowerCase();

        if (NSArray.getArrayWithObjects(new String[]{"png"}).contains(extension)) {
            return true;
        }

        return false;
    }

    public static Drawable loadImage(InputStream inputStream, Size imageSize, boolean hasAlpha)
    {
        Drawable image = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 but has no alpha; turning inScaled off keeps
        // density scaling out of the decoded pixel size.
        options.inPreferredConfig = hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        options.inScaled = false;
        // Filling outWidth and outHeight lets getReusableBitmap pick a matching bitmap to pass as
        // inBitmap, so the decode can reuse its memory.
        if (imageSize != null) {
            options.outWidth = (int)imageSize.width;
            options.outHeight = (int)imageSize.height;
            options.inSampleSize = 1;
            options.inBitmap = BitmapUtils.getReusableBitmap(options);
        }

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // A failed decode gives a null bitmap, so the method returns null.
        if (bitmap != null) image = new BitmapDrawable(BaseKit.getResources(), bitmap);

        return image;
    }

    public static boolean writeImageToFile(Drawable image, String filename, Bitmap.CompressFormat compressFormat)
    {
        boolean res = false;
        OutputStream fout = null;
        try {
            fout = new FileOutputStream(filename);
            // Any failure, including a drawable that is not a BitmapDrawable, returns false;
            // quality is fixed at 100.
            Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
            bitmap.compress(compressFormat, 100, fout);
            fout.close();
            res = true;
        }
        catch (Exception e) {
            ;
        }
        finally {
            // After success the stream is already closed, and under the Closeable contract a
            // second close has no effect; after a failure this is the only close.
            if (fout != null) {
                try {
                    fout.close();
                }
                catch (Exception e) {
                    ;
                }
            }
        }
        return res;
    }
}
