package net.jalsavo.basekit;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers over android.net.Uri, named after the members of iOS's NSURL.
 */
public class NSURL {

    /**
     * Null or empty text gives null.
     */
    public static Uri getURLWithString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        return Uri.parse(string);
    }

    /**
     * "/a/b c.txt" gives "file:///a/b%20c.txt".
     */
    public static Uri getFileURLWithPath(String path) {
        if (path == null) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    public static String getAbsoluteString(Uri url) {
        return (url != null) ? url.toString() : null;
    }

    /**
     * An asset URL ("file:///android_asset/a/b.html") gives the asset's path ("a/b.html"), which
     * BKAssetManager and the resource loaders open; any other URL its path.
     */
    public static String getPath(Uri url) {
        String assetPath = BKAssetManager.getPathAtFileURL(url);
        return (assetPath != null) ? assetPath : url.getPath();
    }

    /**
     * The extension of the last path segment, by NSString.getPathExtension; "" when the URL has no
     * path.
     */
    public static String getPathExtension(Uri url) {
        String path = url.getPath();
        return (path != null) ? NSString.getPathExtension(path) : "";
    }

    /**
     * The query as it stands in the URL, still percent-encoded; null when there is none.
     */
    public static String getQuery(Uri url) {
        return url.getEncodedQuery();
    }

    /**
     * As on iOS, a rooted path starts with "/": "app://app/store/item" gives ["/", "store", "item"].
     */
    public static ArrayList<String> getPathComponents(Uri url) {
        ArrayList<String> components = new ArrayList<>();
        String path = url.getPath();
        if (path != null && path.startsWith("/")) {
            components.add("/");
        }
        components.addAll(url.getPathSegments());
        return components;
    }

    public static boolean isFileURL(Uri url) {
        return isEqualToScheme(url, "file");
    }

    /**
     * Schemes compare without regard to case.
     */
    public static boolean isEqualToScheme(Uri url, String scheme) {
        return (url != null) && (url.getScheme() != null) && url.getScheme().equalsIgnoreCase(scheme);
    }

    /**
     * Splits "a=1&b=x%20y&c" into {a: "1", b: "x y", c: ""}; names and values are percent-decoded.
     * A null or empty query gives an empty map, so callers may add to it.
     */
    public static HashMap<String, Object> parseParams(String query) {
        HashMap<String, Object> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int index = pair.indexOf('=');
                String name = (index >= 0) ? pair.substring(0, index) : pair;
                String value = (index >= 0) ? pair.substring(index + 1) : "";
                params.put(Uri.decode(name), Uri.decode(value));
            }
        }
        return params;
    }
}
