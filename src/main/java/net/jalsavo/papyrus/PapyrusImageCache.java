/*
 * Keeps tinted bitmaps in memory under string keys, along with each image's scale, and counts how
 * many holders each bitmap has. setImageForKey stores a bitmap with one count owned by the cache
 * and puts it in a release pool. The first retainImage on a pooled bitmap takes over that count by
 * removing it from the pool, and later retains add to the count. When the LruCache drops an entry,
 * the cache's pooled count goes too, and a bitmap no one counts any more is passed to BitmapCache
 * for reuse.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BitmapCache;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;

public class PapyrusImageCache
{
    /**
     * getSharedCache builds sSharedCache inside the RunBlock passed to this object's dispatchOnce.
     */
    private static DispatchOnce sSharedCacheOnce = new DispatchOnce();
    private static PapyrusImageCache sSharedCache;

    private LruCache<String, Bitmap> mMemoryCache;
    private HashMap<String, Float> mImageScales;
    /**
     * Bitmaps whose only count is still the one setImageForKey added, matched with equals and
     * removed one occurrence at a time.
     */
    private ArrayList<Bitmap> mReleasePool;
    /**
     * Holder counts keyed by the bitmap's hashCode, where a bitmap with no entry counts as free.
     */
    private HashMap<Integer, Integer> mRefCounts;

    private void discardScheduledBitmap(Bitmap bitmap)
    {
        synchronized (mReleasePool) {
            mReleasePool.remove(bitmap);
        }
    }

    private int getCacheSize()
    {
        // One eighth of the heap limit in kilobytes, the same unit sizeOf uses, so a
        // 268435456-byte limit gives 268435456 / 8 / 1024 = 32768.
        return (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);
    }

    public static PapyrusImageCache getSharedCache() {
        PapyrusImageCache.sSharedCacheOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sSharedCache = new PapyrusImageCache();
            }
        });

        return sSharedCache;
    }

    private boolean isBitmapFree(Bitmap bitmap)
    {
        synchronized (mRefCounts) {
            return !(mRefCounts.containsKey(bitmap.hashCode()));
        }
    }

    private boolean isScheduledBitmap(Bitmap bitmap)
    {
        synchronized (mReleasePool) {
            return mReleasePool.contains(bitmap);
        }
    }

    private void releaseBitmap(Bitmap bitmap)
    {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                // At a count of 1 the entry is removed rather than stored as 0, which is what
                // makes isBitmapFree true, and an unknown bitmap is left alone.
                int refcount = mRefCounts.get(bitmap.hashCode());
                if (refcount > 1) {
                    mRefCounts.put(bitmap.hashCode(), refcount - 1);
                } else {
                    mRefCounts.remove(bitmap.hashCode());
                }
            }
        }
    }

    private void retainBitmap(Bitmap bitmap)
    {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                int refcount = mRefCounts.get(bitmap.hashCode());
                mRefCounts.put(bitmap.hashCode(), refcount + 1);
            } else {
                mRefCounts.put(bitmap.hashCode(), 1);
            }
        }
    }

    private void scheduleToReleaseBitmap(Bitmap bitmap)
    {
        synchronized (mReleasePool) {
            mReleasePool.add(bitmap);
        }
    }

    public PapyrusImageCache()
    {
        mMemoryCache = new LruCache<String, Bitmap>(getCacheSize()) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Kilobytes, rounded down, so a 512x512 ARGB_8888 bitmap of 1048576 bytes costs
                // 1024.
                return (bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Only bitmaps nobody holds go back for reuse; a scheduled one leaves the pool
                // either way and drops the count set by setImageForKey.
                if (newValue == null) {
                    // newValue is null on eviction or removal, so the scale goes, while on
                    // replacement setImageForKey writes the new scale right after the put.
                    mImageScales.remove(key);
                }

                if (isScheduledBitmap(oldValue)) {
                    discardScheduledBitmap(oldValue);
                    releaseBitmap(oldValue);
                }

                // A bitmap put again under its own key stays in use and is not handed out for
                // reuse.
                if (oldValue != newValue && isBitmapFree(oldValue)) {
                    BitmapCache.cacheReusableBitmap(oldValue);
                }
            }
        };

        mImageScales = new HashMap<String, Float>();
        mReleasePool = new ArrayList<Bitmap>();
        mRefCounts = new HashMap<Integer, Integer>();
    }

    public void clear()
    {
        // Evicting first lets entryRemoved still see the pool and counts, so scheduled bitmaps are
        // released and free ones handed to BitmapCache before the maps are wiped.
        mMemoryCache.evictAll();
        mImageScales.clear();
        mRefCounts.clear();
        mReleasePool.clear();
    }

    public UIImage getImageForKey(String key)
    {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            return null;
        }

        // Every call wraps the bitmap in a new drawable and changes no count, so a caller that
        // keeps the image should call retainImage.
        BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);

        // Keys stored without a scale fall back to 1.0.
        float scale = 1.0f;
        if (mImageScales.containsKey(key)) {
            scale = mImageScales.get(key);
        }

        return new UIImage(drawable, scale);
    }

    public void releaseImage(UIImage image)
    {
        Drawable drawable = image.getDrawable();

        // Images not backed by a BitmapDrawable are left out of the counting.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // A pooled bitmap's count still belongs to the cache, so it is only logged here rather
            // than decremented.
            if (isScheduledBitmap(bitmap)) {
                Log.w("PapyrusImageCache", "Scheduled bitmap is about to release!");
            } else {
                releaseBitmap(bitmap);
            }
        }
    }

    public void retainImage(UIImage image)
    {
        Drawable drawable = image.getDrawable();

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (isScheduledBitmap(bitmap)) {
                discardScheduledBitmap(bitmap);
            } else {
                retainBitmap(bitmap);
            }
        }
    }

    public void setImageForKey(String key, UIImage image)
    {
        Drawable drawable = image.getDrawable();

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            mMemoryCache.put(key, bitmap);
            mImageScales.put(key, image.getScale());
            // Storing the same bitmap twice adds two counts and two pool entries, which later
            // retains and evictions remove one at a time.
            retainBitmap(bitmap);
            scheduleToReleaseBitmap(bitmap);
        }
    }
}
