/*
 * Loads app settings from the bundled AppInfo.json asset into one shared instance, created on the
 * first getSharedInfo call. Values are looked up by slash-separated paths such as General/AppID.
 * Each typed getter returns null, false, or the supplied default when the value is missing or of
 * another type.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;

public class PapyrusAppInfo
{
    /**
     * Used with dispatchOnce in getSharedInfo, so the asset is parsed on the first call and later
     * calls reuse sSharedInfo.
     */
    private static DispatchOnce sSharedInfoOnce = new DispatchOnce();
    private static PapyrusAppInfo sSharedInfo;

    private HashMap<String, Object> mDataDict;

    public PapyrusAppInfo(HashMap<String, Object> data) {
        // Every path lookup below runs against this stored dictionary.
        mDataDict = NSDictionary.safeDictionary(data);
    }

    public static PapyrusAppInfo getSharedInfo() {
        sSharedInfoOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                // Whatever this call returns is wrapped, so a shared instance is created even when
                // the file yields no dictionary.
                HashMap<String, Object> data = BKAssetManager.getDictionaryWithContentsOfFile("AppInfo.json");
                sSharedInfo = new PapyrusAppInfo(data);
            }
        });
        return sSharedInfo;
    }

    public String getAppID() {
        return this.getStringAtPath("General/AppID");
    }

    // ** JAVA NOTE **
    // No difference with BaseKit.getAppVersion() method.
    public String getAppVersion() {
        return BaseKit.getAppVersion();
    }

    public ArrayList<Object> getArrayAtPath(String path) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if(value instanceof ArrayList) {
            return (ArrayList<Object>)value;
        }
        return null;
    }

    public boolean getBoolValueAtPath(String path) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if(value instanceof String) {
            // Only the exact lowercase string "yes" counts as true. "YES", "true", or a JSON
            // boolean all read as false.
            return ((String)value).equals("yes");
        }
        return false;
    }

    public boolean getBoolValueAtPath(String path, boolean defaultValue) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if(value instanceof String) {
            return ((String)value).equals("yes");
        }
        // The default is used only when the value is absent or not a string. A string other than
        // "yes" still gives false.
        return defaultValue;
    }

    public HashMap<String, Object> getDictionaryAtPath(String path) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        // This is an unchecked cast: the nested map holds whatever value types the parser
        // produced.
        if(value instanceof HashMap) {
            return (HashMap<String, Object>)value;
        }
        return null;
    }

    public String getStringAtPath(String path) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if(value instanceof String) {
            return (String)value;
        }
        return null;
    }

    public String getStringAtPath(String path, String defaultValue) {
        Object value = NSDictionary.getObjectAtPath(mDataDict, path);
        if(value instanceof String) {
            return (String)value;
        }
        return defaultValue;
    }
}
