/*
 * Reaches preference stores through BaseKit, either the default store or one named by a suite, and
 * copies a map of defaults into an editor. setDefaults only queues puts, so the caller must still
 * apply or commit the editor. Null values and values that are not String, Boolean, Integer or
 * Float are skipped without error.
 */
package net.jalsavo.basekit;

import android.content.SharedPreferences;

import java.util.HashMap;

public class NSUserDefaults {

    public static SharedPreferences getStandardUserDefaults() {
        return BaseKit.getDefaultPreferences();
    }

    public static SharedPreferences getUserDefaultsWithSuiteName(String suiteName) {
        return BaseKit.getSharedPreferences(suiteName);
    }

    public static void setDefaults(SharedPreferences.Editor editor, HashMap<String, Object> defaults) {
        for (String key : defaults.keySet()) {
            Object value = defaults.get(key);
            if (value instanceof String) {
                editor.putString(key, (String)value);
            }
            else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean)value);
            }
            else if (value instanceof Integer) {
                editor.putInt(key, (Integer)value);
            }
            else if (value instanceof Float) {
                editor.putFloat(key, (Float)value);
            }
        }
    }
}
