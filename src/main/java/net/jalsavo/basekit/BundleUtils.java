/*
 * Saves a Bundle to a file as raw Parcel bytes and reads such a file back. Each call takes a
 * Parcel from the pool and recycles it in finally. Any exception turns into a null Bundle or a
 * false result, not a thrown error.
 */
package net.jalsavo.basekit;

import android.os.Bundle;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class BundleUtils {

    public static Bundle loadBundle(String path) {
        Parcel parcel = Parcel.obtain();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            FileChannel channel = ((FileInputStream)in).getChannel();
            // The file size decides the buffer length; it is cast to int.
            int length = (int)channel.size();
            byte[] buffer = new byte[length];
            in.read(buffer, 0, length);
            in.close();
            parcel.unmarshall(buffer, 0, length);
            // unmarshall leaves the position at the end of the data, so it is reset before
            // reading.
            parcel.setDataPosition(0);
            return parcel.readBundle();
        }
        catch (Exception e) {
            // Missing files, read errors and bad parcel data all end up here.
            return null;
        }
        finally {
            // The Bundle has already been read out, so recycling the parcel here does not affect
            // the returned value.
            parcel.recycle();
            if (in != null) {
                // The stream may already be closed by the try block; a second close is simply
                // attempted again.
                try { in.close(); } catch (Exception ignored) { }
            }
        }
    }

    public static boolean saveBundle(Bundle bundle, String path) {
        Parcel parcel = Parcel.obtain();
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bundle.writeToParcel(parcel, 0);
            // marshall produces the parcel's raw bytes, which loadBundle later unmarshalls.
            out.write(parcel.marshall());
            out.flush();
            out.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            parcel.recycle();
            if (out != null) {
                try { out.close(); } catch (Exception ignored) { }
            }
        }
    }
}
