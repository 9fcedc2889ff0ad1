/*
 * Static byte-array helpers for concatenating, copying at offsets, unboxing a list of Byte,
 * draining an InputStream into memory and resizing. Every method except copyData returns a new
 * array; copyData writes into an array the caller supplies.
 */
package net.jalsavo.basekit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DataUtils
{
    public static byte[] appendData(byte[] data1, byte[] data2)
    {
        // The result length is the sum of both lengths, so appending {1,2} and {3} gives {1,2,3};
        // a null argument throws NullPointerException.
        byte[] data = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data, 0, data1.length);
        System.arraycopy(data2, 0, data, data1.length, data2.length);
        return data;
    }

    public static void copyData(byte[] srcData, int srcOffset, int srcSize, byte[] dstData, int dstOffset)
    {
        // Here the count is the third argument, not the fifth as in System.arraycopy; out-of-range
        // offsets or counts throw IndexOutOfBoundsException.
        System.arraycopy(srcData, srcOffset, dstData, dstOffset, srcSize);
    }

    public static byte[] getDataWithArray(ArrayList<Byte> list)
    {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // A null element in the list throws NullPointerException when it is unboxed.
            data[i] = list.get(i).byteValue();
        }
        return data;
    }

    public static byte[] getDataWithStream(InputStream inputStream)
    {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];

            int nRead;
            // The loop ends when read returns -1 at end of stream; a zero-byte read writes nothing
            // and the loop goes on.
            while ((nRead = inputStream.read(data)) >= 0) {
                buffer.write(data, 0, nRead);
            }

            // The stream is closed after success and after failure alike, and any error returns
            // null rather than a partial array.
            inputStream.close();
            return buffer.toByteArray();
        }
        catch (Exception e) {
            try {
                inputStream.close();
            }
            catch (Exception ignored) {
            }
            return null;
        }
    }

    public static byte[] resizeData(byte[] originalData, int newSize)
    {
        // Shrinking cuts the tail off; growing pads the end with zero bytes.
        return Arrays.copyOf(originalData, newSize);
    }
}
