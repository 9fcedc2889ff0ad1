/*
 * Gives a script access to the device's image library. A MediaStore image query is wrapped in a
 * BKMediaIterator and handed to JavaScript through a promise. scriptIterate resolves the promise
 * with an iterator bridge, or rejects it when the query yields no cursor. The cursor stays open
 * after resolving; closing it is left to the script through the iterator's close().
 */
package net.jalsavo.basekit;

import android.database.Cursor;
import android.provider.MediaStore;

public class BKMediaAlbum implements BKMediaAlbumExportImpl {

    /**
     * DispatchOnce guards creation, so getSharedInstance builds the shared album only once.
     */
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    private static BKMediaAlbum sSharedInstance;

    public BKMediaAlbum() {
    }

    /**
     * The device's images, newest first; null when the query returns no cursor.
     */
    private BKMediaIterator getMediaIterator() {
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
        Cursor cursor = BaseKit.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        return (cursor != null ? new BKMediaIterator(cursor) : null);
    }

    public static BKMediaAlbum getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override public void run(Object params) {
                sSharedInstance = new BKMediaAlbum();
            }
        });
        return sSharedInstance;
    }

    /**
     * Runs the block synchronously on the caller's thread, passing it the iterator or null.
     */
    public void iterate(RunBlock block) {
        BKMediaIterator iterator = getMediaIterator();
        block.run(iterator);
    }

    /**
     * The executor runs the query at once, then queues the resolve or reject as an operation on
     * the context. The promise settles when the context runs that operation. resolve and reject
     * are released on both paths after being called once.
     */
    public Object scriptIterate(final BKScriptContext context) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(final Object resolve, final Object reject) {
                BKMediaAlbum.this.iterate(new RunBlock() {
                    @Override public void run(Object params) {
                        final BKMediaIterator iterator = (BKMediaIterator)params;
                        Runnable operation = new Runnable() {
                            @Override public void run() {
                                if (iterator != null) {
                                    BKMediaIterator.Bridge bridge = new BKMediaIterator.Bridge(context, iterator);
                                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{bridge}));
                                }
                                else {
                                    context.callWithArguments(reject, null);
                                }
                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        };
                        context.addOperation(operation);
                    }
                });
            }
        });
    }

    /**
     * Script-facing wrapper whose iterate() returns the album's promise for the calling script's
     * context.
     */
    public static class Bridge extends JSObject implements BKContactsExport {

        private BKMediaAlbum mMediaAlbum;

        public Bridge(BKScriptContext context, BKMediaAlbum mediaAlbum) {
            super(context, BKContactsExport.class);
            mMediaAlbum = mediaAlbum;
        }

        @Override public Object iterate() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mMediaAlbum.scriptIterate(context);
        }

    }

}
