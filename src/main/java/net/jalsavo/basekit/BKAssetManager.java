package net.jalsavo.basekit;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class BKAssetManager
{
    public static boolean copyItemAtPath(String srcPath, String dstPath)
    {
        try
        {
            try (InputStream is = BaseKit.getAssetManager().open(srcPath);
                 OutputStream os = new FileOutputStream(dstPath))
            {
                // Copies in 1 KB chunks; try-with-resources closes both streams, and any failure,
                // such as a missing asset or an unwritable target, returns false and may leave a
                // partial file at dstPath.
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1)
                {
                    os.write(buf, 0, len);
                }
            }
            return true;
        }
        catch (Exception ignore)
        {

        }
        return false;
    }

    public static boolean directoryExistsAtPath(String path)
    {
        try
        {
            String[] list = BaseKit.getAssetManager().list(path);
            // Only a non-empty listing counts, so a path that lists no entries returns false.
            if (list != null && list.length > 0)
                return true;
        }
        catch (Exception ignore)
        {

        }
        return false;
    }

    public static boolean fileExistsAtPath(String path)
    {
        try
        {
            // Opening and then closing the stream is the existence test; any failure to open means
            // false.
            InputStream is = BaseKit.getAssetManager().open(path);
            is.close();
            return true;
        }
        catch (Exception ignore)
        {

        }
        return false;
    }

    public static String[] getContentsOfDirectoryAtPath(String path)
    {
        try
        {
            String[] list = BaseKit.getAssetManager().list(path);
            // Returns the listing, which may be empty, or null when listing throws.
            if (list != null)
                return list;
        }
        catch (Exception ignore)
        {

        }
        return null;
    }

    public static byte[] getDataWithContentsOfFile(String path)
    {
        try
        {
            InputStream is = null;
            try
            {
                // Normalizing as a URI collapses dot segments, e.g. "data/./x/../a.bin" opens
                // "data/a.bin"; a path that is not valid URI syntax, such as one containing a
                // space, returns null.
                URI uri = new URI(path);
                is = BaseKit.getAssetManager().open(uri.normalize().getPath());
            }
            catch (Exception e)
            {
                return null;
            }
            if (is != null)
            {
                return DataUtils.getDataWithStream(is);
            }
        }
        catch (Exception ignore)
        {

        }
        return null;
    }

    public static HashMap<String, Object> getDictionaryWithContentsOfFile(String path)
    {
        try
        {
            InputStream is = null;
            try
            {
                URI uri = new URI(path);
                is = BaseKit.getAssetManager().open(uri.normalize().getPath());
            }
            catch (Exception e)
            {
                return null;
            }
            if (is != null)
            {
                String stringValue = StringUtils.getStringFromStream(is);
                if (stringValue != null)
                {
                    // A parse result that is not a HashMap fails the cast and, like any parse
                    // exception, yields null.
                    return (HashMap<String, Object>)BKJsonParser.parseText(stringValue);
                }
            }
        }
        catch (Exception ignore)
        {

        }
        return null;
    }

    public static Uri getFileURLAtPath(String path)
    {
        Uri fileUrl = Uri.parse(String.format("file:///android_asset/%s", path));
        if (fileUrl != null)
            return fileUrl;
        return null;
    }

    public static String getPathAtFileURL(Uri fileUrl)
    {
        // Strips the asset prefix to recover the path; URLs outside the assets give null.
        if (fileUrl.toString().startsWith("file:///android_asset/"))
            return fileUrl.toString().replace("file:///android_asset/", "");
        return null;
    }

    public static String getStringWithContentsOfFile(String path)
    {
        try
        {
            InputStream is = null;
            try
            {
                URI uri = new URI(path);
                is = BaseKit.getAssetManager().open(uri.normalize().getPath());
            }
            catch (Exception e)
            {
                return null;
            }
            if (is != null)
                return StringUtils.getStringFromStream(is);
        }
        catch (Exception ignore)
        {

        }
        return null;
    }

    public static String getStringWithContentsOfFileURL(Uri fileUrl)
    {
        // Only asset URLs are read; any other URL returns null without opening anything.
        String path = getPathAtFileURL(fileUrl);
        if (path != null)
            return getStringWithContentsOfFile(path);
        return null;
    }

    public static boolean isFileURL(Uri fileUrl)
    {
        if (fileUrl.toString().startsWith("file:///android_asset/"))
            return true;
        return false;
    }

    public static AssetFileDescriptor openFdAtPath(String path)
    {
        try
        {
            // openFd succeeds only for assets stored uncompressed; other assets throw and yield
            // null here.
            AssetFileDescriptor fd = BaseKit.getAssetManager().openFd(path);
            if (fd != null)
                return fd;
        }
        catch (Exception ignore)
        {

        }
        return null;
    }

    public static MappedByteBuffer openMapAtPath(String path)
    {
        try
        {
            AssetFileDescriptor fd = BaseKit.getAssetManager().openFd(path);
            if (fd != null)
            {
                try
                {
                    FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
                    FileChannel fileChannel = fis.getChannel();
                    // The descriptor covers the whole containing file, so only the asset's range
                    // is mapped read-only, from its start offset for its declared length; the
                    // mapping stays valid after the descriptor is closed in finally.
                    long startOffset = fd.getStartOffset();
                    long declaredLength = fd.getDeclaredLength();
                    return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
                }
                finally
                {
                    fd.close();
                }
            }
        }
        catch (Exception ignore)
        {

        }
        return null;
    }
}
