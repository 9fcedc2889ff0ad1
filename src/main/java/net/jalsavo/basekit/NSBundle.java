/*
 * Lazily created single NSBundle that answers version and resource queries by delegating to
 * BaseKit and BKAssetManager.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class NSBundle {
    private static NSBundle sMainBundle;

    public static NSBundle getMainBundle() {
        if (sMainBundle == null) {
            sMainBundle = new NSBundle();
        }
        return sMainBundle;
    }

    public String getBundleVersion() {
        return BaseKit.getAppVersion();
    }

    public HashMap<String, Object> getDictionaryWithContentsOfFile(String path) {
        HashMap<String, Object> dic = BKAssetManager.getDictionaryWithContentsOfFile(path);
        if (dic != null) {
            return dic;
        }
        return null;
    }

    /**
     * Joins the name and type as a path extension and returns that name only when BKAssetManager
     * reports it exists, otherwise null.
     */
    public String getPathForResourceOfType(String fileName, String fileType) {
        String resourceName = NSString.getStringByAppendingPathExtension(fileName, fileType);
        if (BKAssetManager.fileExistsAtPath(resourceName)) {
            return resourceName;
        }
        return null;
    }
}
