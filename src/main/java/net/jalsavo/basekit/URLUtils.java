package net.jalsavo.basekit;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLUtils {

    /**
     * Opens the URL for reading: an asset URL ("file:///android_asset/…") from the app's assets,
     * a file URL from the file system, a content URL through the content resolver, and any other
     * URL (http, https, ftp) through java.net.URL.
     */
    public static InputStream getInputStream(Uri url) throws IOException {
        if (isAssetURL(url)) {
            return BaseKit.getAssetManager().open(BKAssetManager.getPathAtFileURL(url));
        }
        if (isFileURL(url)) {
            return new FileInputStream(url.getPath());
        }
        if (NSURL.isEqualToScheme(url, "content")) {
            return BaseKit.getContentResolver().openInputStream(url);
        }
        return new URL(url.toString()).openStream();
    }

    public static boolean isAssetURL(Uri url) {
        return BKAssetManager.isFileURL(url);
    }

    public static boolean isFileURL(Uri url) {
        return NSURL.isFileURL(url);
    }
}
