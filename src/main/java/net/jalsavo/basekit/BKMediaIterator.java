/*
 * Walks a MediaStore image cursor one row at a time and exposes each row as a map, both to Java
 * callers and to scripts through Bridge. Bridge forwards first, next, info and close to the
 * matching script methods. Those methods ignore the context and call the plain cursor operations.
 */
package net.jalsavo.basekit;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;

public class BKMediaIterator implements BKMediaIteratorExportImpl {

    /**
     * Owned by this iterator once passed in, and closed only by scriptClose.
     */
    private Cursor mIterator;

    public BKMediaIterator(Cursor iterator) {
        mIterator = iterator;
    }

    /**
     * The current row: id, url (a file URL), date (taken, in milliseconds), width and height.
     */
    public HashMap<String, Object> getMediaInfo() {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("id", mIterator.getString(mIterator.getColumnIndex(MediaStore.Images.Media._ID)));
        info.put("url", "file://" + mIterator.getString(mIterator.getColumnIndex(MediaStore.Images.Media.DATA)));
        info.put("date", mIterator.getLong(mIterator.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
        info.put("width", mIterator.getInt(mIterator.getColumnIndex(MediaStore.Images.Media.WIDTH)));
        info.put("height", mIterator.getInt(mIterator.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
        return info;
    }

    /**
     * Returns nothing, so on an empty cursor info() has no row to read. moveToNext signals the end
     * by returning false.
     */
    public void moveToFirst() {
        mIterator.moveToFirst();
    }

    /**
     * Returns false once past the last row. From the cursor's starting position, the first call
     * lands on the first row.
     */
    public boolean moveToNext() {
        return mIterator.moveToNext();
    }

    public void scriptClose(BKScriptContext context) {
        mIterator.close();
    }

    public HashMap<String, Object> scriptGetMediaInfo(BKScriptContext context) {
        return getMediaInfo();
    }

    public void scriptMoveToFirst(BKScriptContext context) {
        moveToFirst();
    }

    public boolean scriptMoveToNext(BKScriptContext context) {
        return moveToNext();
    }

    public static class Bridge extends JSObject implements BKMediaIteratorExport {

        private BKMediaIterator mMediaIterator;

        public Bridge(BKScriptContext context, BKMediaIterator mediaIterator) {
            super(context, BKMediaIteratorExport.class);
            mMediaIterator = mediaIterator;
        }

        @Override
        public void close() {
            BKScriptContext context = (BKScriptContext)getContext();
            mMediaIterator.scriptClose(context);
        }

        @Override
        public void first() {
            BKScriptContext context = (BKScriptContext)getContext();
            mMediaIterator.scriptMoveToFirst(context);
        }

        @Override
        public Object info() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mMediaIterator.scriptGetMediaInfo(context);
        }

        @Override
        public boolean next() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mMediaIterator.scriptMoveToNext(context);
        }

    }

}
