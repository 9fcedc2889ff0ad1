/*
 * Thin wrappers over an appending file stream that catch every exception. A failure is visible
 * only as a null stream from the opener; failed writes and closes give no sign at all.
 */
package net.jalsavo.basekit;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileHandle
{
    public static void closeFile(OutputStream stream)
    {
        try {
            stream.close();
        }
        catch (Exception e) {
            ;
        }
    }

    public static OutputStream getFileHandleForUpdatingAtPath(String path)
    {
        try {
            // The true flag appends to an existing file instead of truncating it.
            return new FileOutputStream(path, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void writeData(OutputStream stream, byte[] data, int offset, int length)
    {
        try {
            stream.write(data, offset, length);
        }
        catch (Exception e) {
            ;
        }
    }
}
