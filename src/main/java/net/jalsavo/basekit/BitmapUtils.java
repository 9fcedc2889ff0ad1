/*
 * Builds bitmaps through BitmapCache, so pooled memory is reused when possible, and helps with
 * decoding and pixel export. Every createBitmap overload clamps its width and height to at least 1
 * and ends in the int overload. That overload asks the cache first and allocates a new bitmap only
 * on a miss.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BitmapUtils {
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        // A pooled bitmap comes back already reconfigured to the requested size and config.
        Bitmap bitmap = BitmapCache.getReusableBitmap(width, height, config);
        if (bitmap == null) {
            // Bitmap.createBitmap rejects a width or height of zero or less, which is why every
            // overload clamps to 1.
            bitmap = Bitmap.createBitmap(width, height, config);
        }
        return bitmap;
    }

    public static Bitmap createBitmap(Bitmap bitmap, Bitmap.Config config) {
        return createBitmap(Math.max(bitmap.getWidth(), 1), Math.max(bitmap.getHeight(), 1), config);
    }

    public static Bitmap createBitmap(Drawable drawable, Bitmap.Config config) {
        // A drawable with no intrinsic size reports -1, which the clamp turns into 1.
        return createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), config);
    }

    public static Bitmap createBitmap(View view, Bitmap.Config config) {
        return createBitmap((int)Math.max(UIView.getFrame(view).width, 1), (int)Math.max(UIView.getFrame(view).height, 1), config);
    }

    public static Bitmap createBitmap(Rect bounds, Bitmap.Config config) {
        // The cast happens before the clamp, so a width of 0.6 becomes 0 and then 1.
        return createBitmap(Math.max((int)bounds.width, 1), Math.max((int)bounds.height, 1), config);
    }

    public static Bitmap createBitmap(Size size, Bitmap.Config config) {
        return createBitmap(Math.max((int)size.width, 1), Math.max((int)size.height, 1), config);
    }

    public static Size decodeBitmapSize(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated, but the stream is still
        // consumed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        // When decoding fails, the options report -1 for the size.
        return new Size(options.outWidth, options.outHeight);
    }

    public static Bitmap getReusableBitmap(BitmapFactory.Options options) {
        // Looks up a pooled bitmap for the size that a bounds-only decode reported and the
        // preferred config.
        return BitmapCache.getReusableBitmap(Math.max(options.outWidth, 1), Math.max(options.outHeight, 1), options.inPreferredConfig);
    }

    public static ByteBuffer toByteBuffer(Bitmap bitmap) {
        // Direct buffer sized to exactly the bitmap's pixel bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        ((Buffer)byteBuffer).rewind();
        // The buffer is rewound to position zero, because copyPixelsToBuffer advances the position
        // past the copied pixels.
        return byteBuffer;
    }

}
