/*
 * Loads images from a URI on an NSOperationQueue and hands the result to a callback.
 * getSharedLoader creates one shared instance through DispatchOnce and returns it on every call.
 * loadImageAtURL queues a task that opens a stream, decodes a bitmap, wraps it as a UIImage and
 * runs the handler with it, or with null when opening or decoding fails.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.InputStream;

public class BKImageLoader {
    private static BKImageLoader sSharedLoader;
    /**
     * Gates the lazy creation in getSharedLoader so later calls return the same instance.
     */
    private static DispatchOnce sSharedLoaderOnce = new DispatchOnce();

    public static BKImageLoader getSharedLoader() {
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sSharedLoader = new BKImageLoader();
            }
        });

        return sSharedLoader;
    }

    private NSOperationQueue mQueue;

    public BKImageLoader() {
        mQueue = new NSOperationQueue();
    }

    private BitmapDrawable loadDrawableAtURL(Uri uri) {
        BitmapDrawable drawable = null;
        Bitmap bitmap;

        // Both streams are closed by try-with-resources; BitmapFactory reads through the
        // FlushedInputStream wrapper.
        try (InputStream inputStream = URLUtils.getInputStream(uri);
             InputStream bufferedInputStream = new FlushedInputStream(inputStream)) {
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            if (bitmap != null) {
                drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the method returns null and the caller passes
            // null on.
            e.printStackTrace();
        }

        return drawable;
    }

    public void loadImageAtURL(Uri url, RunBlock handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = loadDrawableAtURL(url);
                UIImage image = null;

                if (drawable != null) {
                    image = new UIImage(drawable, 1.0f);
                }

                // Runs from the queued task and receives null whenever loading or decoding failed.
                handler.run(image);
            }
        };
        mQueue.addOperation(task);
    }
}
