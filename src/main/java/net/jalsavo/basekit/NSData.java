/*
 * Static conversions for raw byte arrays: Base64 and URL-safe Base64, hex strings, lists of
 * unsigned ints, ByteBuffer contents, MD5 and SHA-256 digests, reading from files or URIs, and
 * writing to files. The Base64 decoders and the file and URL readers return null on failure
 * instead of throwing, and writeToFile drops any error.
 */
package net.jalsavo.basekit;

import android.net.Uri;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class NSData {
    /**
     * NO_WRAP keeps the output on one line with no line breaks.
     */
    public static String base64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * URL_SAFE swaps + and / for - and _.
     */
    public static String base64UrlString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Masking with 0xff gives values 0-255, so byte -1 becomes 255.
     */
    public static ArrayList<Integer> byteArray(byte[] data) {
        ArrayList<Integer> out = new ArrayList<Integer>(data.length);

        for (byte b : data) {
            out.add((int)b & 0xff);
        }

        return out;
    }

    public static byte[] getDataFromBase64String(String base64String) {
        try {
            return Base64.decode(base64String, Base64.NO_WRAP);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] getDataFromBase64UrlString(String base64String) {
        try {
            return Base64.decode(base64String, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The cast keeps the low 8 bits: 255 becomes byte -1 and 256 becomes 0.
     */
    public static byte[] getDataFromByteArray(ArrayList<Integer> byteArray) {
        byte[] data = new byte[byteArray.size()];

        for (int i = 0; i < byteArray.size(); i++) {
            data[i] = (byte)((int)byteArray.get(i));
        }

        return data;
    }

    /**
     * Consumes the buffer from position to limit, leaving its position at the limit.
     */
    public static byte[] getDataFromByteBuffer(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /**
     * Each pair of hex digits makes one byte, high nibble first: "0aff" gives {0x0a, 0xff}. The
     * input needs an even length, or the last charAt throws.
     */
    public static byte[] getDataFromHexString(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        int[] i = new int[2];

        for (int j = 0; j < hexString.length(); j += 2) {
            i[0] = (Character.digit(hexString.charAt(j + 0), 16));
            i[1] = (Character.digit(hexString.charAt(j + 1), 16));
            data[j / 2] = (byte) ((i[0] << 4) + i[1]);
        }

        return data;
    }

    /**
     * Returns a new array of length elements, zero-padded when length exceeds bytes.length; a
     * negative length or null input gives null.
     */
    public static byte[] getDataWithBytesNoCopy(byte[] bytes, int length) {
        try {
            return Arrays.copyOf(bytes, length);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] getDataWithContentsOfFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            return DataUtils.getDataWithStream(in);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] getDataWithContentsOfURL(Uri url) {
        try {
            InputStream in = URLUtils.getInputStream(url);
            return DataUtils.getDataWithStream(in);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * %02x on a byte prints it unsigned, so -1 becomes "ff" and 10 becomes "0a".
     */
    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] md5Hash(byte[] bytes) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.MD5);
        hash.updateData(bytes);
        return hash.digest();
    }

    /**
     * An empty array gives null rather than the digest of no bytes; sha256String does the same.
     */
    public static String md5String(byte[] bytes) {
        return (bytes.length > 0) ? hexString(md5Hash(bytes)) : null;
    }

    public static byte[] safeData(byte[] data) {
        return (data == null) ? new byte[0] : data;
    }

    public static byte[] sha256Hash(byte[] bytes) {
        BKHash hash = BKHash.getHashWithAlgorithm(BKHash.BKHashAlgorithm.SHA256);
        hash.updateData(bytes);
        return hash.digest();
    }

    public static String sha256String(byte[] bytes) {
        return (bytes.length > 0) ? hexString(sha256Hash(bytes)) : null;
    }

    /**
     * With useAuxiliaryFile the bytes go to path plus ".tmp" first and are then moved to path; the
     * caller gets no sign of failure.
     */
    public static void writeToFile(byte[] data, String path, boolean useAuxiliaryFile) {
        try {
            String writePath = (useAuxiliaryFile) ? String.format("%s.tmp", path) : path;

            OutputStream os = new FileOutputStream(writePath);
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }

            if (useAuxiliaryFile) {
                BKFileManager.moveItemAtPath(writePath, path);
            }
        } catch (Exception ex) {}
    }
}
