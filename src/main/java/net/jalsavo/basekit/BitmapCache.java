/*
 * Keeps a pool of mutable bitmaps, held through soft references, so new bitmaps can reuse the
 * pixel memory of old ones. initialize must run before any other method, because each of them
 * synchronizes on the set, and synchronizing on a null set throws. cacheReusableBitmap adds
 * bitmaps to the pool. getReusableBitmap scans for one whose allocation is large enough,
 * reconfigures it to the requested size and config, and takes it out of the pool. Entries the
 * garbage collector has already cleared are dropped during that scan.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapCache {
    /**
     * Null until initialize runs; soft references let the garbage collector reclaim pooled bitmaps
     * under memory pressure.
     */
    private static Set<SoftReference<Bitmap>> sReusableBitmaps;

    public static void cacheReusableBitmap(Bitmap bitmap) {
        synchronized (sReusableBitmaps) {
            // Only mutable bitmaps are kept, because reconfigure works only on mutable bitmaps.
            if (bitmap.isMutable())
                sReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    public static void clear() {
        synchronized (sReusableBitmaps) {
            sReusableBitmaps.clear();
        }
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888)
            return 4;
        if (config == Bitmap.Config.RGB_565)
            return 2;
        if (config == Bitmap.Config.ARGB_4444)
            return 2;
        if (config == Bitmap.Config.ALPHA_8)
            return 1;
        // Any config not matched above is counted as one byte per pixel.
        return 1;
    }

    public static Bitmap getReusableBitmap(int width, int height, Bitmap.Config config) {
        synchronized (sReusableBitmaps) {
            Iterator<SoftReference<Bitmap>> it = sReusableBitmaps.iterator();
            while (it.hasNext()) {
                SoftReference<Bitmap> ref = it.next();
                Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    if (isBitmapSuitable(bitmap, width, height, config)) {
                        /* Reuse an image in the heap. */
                        reconfigureBitmap(bitmap, width, height, config);
                        // Removed so the same bitmap is never handed out to two callers.
                        it.remove();
                        return bitmap;
                    }
                }
                else {
                    // The bitmap behind this reference was reclaimed, so the dead entry is
                    // dropped.
                    it.remove();
                }
            }
        }
        return null;
    }

    public static void initialize() {
        sReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    }

    private static boolean isBitmapSuitable(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        // For example, 100x50 in ARGB_8888 needs 100*4*50 = 20000 bytes, so any pooled bitmap with
        // at least 20000 allocated bytes qualifies.
        int bytesPerRow = width * getBytesPerPixel(config);
        int bytesPerImage = bytesPerRow * height;
        return bytesPerImage <= bitmap.getAllocationByteCount();
    }

    private static void reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        bitmap.reconfigure(width, height, config);
    }

}
