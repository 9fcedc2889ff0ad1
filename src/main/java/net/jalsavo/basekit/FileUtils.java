/*
 * Copies bytes in 4096-byte chunks into a local file named by a path. The source is either a
 * content Uri, opened through BaseKit's ContentResolver, or an InputStream the caller supplies.
 * Both methods return true only when the whole copy finishes; on an error they print the stack
 * trace and return false.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    public static boolean writeToFile(Uri uri, String filename)
    {
        boolean res = false;
        // try-with-resources closes both streams even when the copy fails; a null stream from
        // openInputStream fails on the first read and gives false.
        try (InputStream inputStream = BaseKit.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(filename)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean writeToFile(InputStream inputStream, String filename)
    {
        boolean res = false;
        // Only the output stream is managed by try; the caller's inputStream is closed by the
        // explicit close on success but stays open when an exception occurs.
        try (OutputStream outputStream = new FileOutputStream(filename)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
