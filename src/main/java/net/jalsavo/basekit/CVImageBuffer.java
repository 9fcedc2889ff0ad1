/*
 * Copies a media Image into one byte array, together with its format and size. The planes are
 * concatenated in plane order, each plane's remaining bytes after the previous one. freeData drops
 * the array and then tells an optional listener.
 */
package net.jalsavo.basekit;

import android.media.Image;

import java.nio.ByteBuffer;

public class CVImageBuffer {
    public interface OnFreeDataListener {
        public void onFreeData(CVImageBuffer imageBuffer);
    }

    private byte[] mData;
    private int mFormat;
    private int mWidth;
    private int mHeight;
    private OnFreeDataListener mOnFreeDataListener;

    private int getByteCountForPlanes(Image.Plane[] planes) {
        int totalSize = 0;
        for (int i=0; i<planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            // Counts from the buffer's current position without moving it, so the later copy gets
            // the same sizes.
            int size = buffer.remaining();
            totalSize += size;
        }
        return totalSize;
    }

    private byte[] getDataFromPlanes(Image.Plane[] planes) {
        // For example, planes of 100, 25 and 25 bytes give a 150-byte array filled at offsets 0,
        // 100 and 125.
        byte[] data = new byte[getByteCountForPlanes(planes)];
        int startPosition = 0;
        for (int i=0; i<planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            int size = buffer.remaining();
            // Advances the plane buffer's position by the copied amount.
            buffer.get(data, startPosition, size);
            startPosition += size;
        }
        return data;
    }

    public void copyImage(Image image) {
        mData = getDataFromPlanes(image.getPlanes());
        mFormat = image.getFormat();
        mWidth = image.getWidth();
        mHeight = image.getHeight();
    }

    public void freeData() {
        // Cleared before the listener runs, so getData returns null inside the callback.
        mData = null;
        if (mOnFreeDataListener != null)
            mOnFreeDataListener.onFreeData(this);
    }

    public byte[] getData() {
        return mData;
    }

    public int getFormat() {
        return mFormat;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setOnFreeDataListener(OnFreeDataListener onFreeDataListener) {
        mOnFreeDataListener = onFreeDataListener;
    }
}
