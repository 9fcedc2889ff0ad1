package net.jalsavo.basekit;

import android.net.Uri;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Static helpers over HashMap<String, ?>. Getters tolerate a null map or key and fall back to
 * null, a zero value or the given default.
 */
public class NSDictionary {

    /**
     * One shared mutable map, returned by the "safe" getters and safeDictionary. Writing to it
     * changes what every later caller receives.
     */
    public final static HashMap<String, ?> EMPTY = new HashMap<String, Object>();

    /**
     * Adds entries to on existing dictionary.
     * 
     * @param dst_dict destination dictionary
     * @param src_dict source dictionary
     * @param prefix prefix text
     */
    public static <T> void addEntriesFromDictionaryWithPrefix(HashMap<String, T> dst_dict, HashMap<String, T> src_dict, String prefix) {
        // Key "b" with prefix "a." is stored as "a.b". Prefixed keys overwrite equal keys already
        // in dst_dict. A null prefix yields keys starting with "null".
        HashMap<String, T> dict = new HashMap<String, T>(src_dict.size());
        for (String key : src_dict.keySet()) {
            String value = String.format("%s%s", prefix, key);
            dict.put(value, src_dict.get(key));
        }
        dst_dict.putAll(dict);
    }

    /**
     * Returns the array associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the array associated with a given key (nil if no value is associated with key).
     */
    public static <T> ArrayList<T> getArrayForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // Returns the stored list itself, not a copy. The element type is not checked.
        if (value instanceof ArrayList<?>) {
            return (ArrayList<T>) value;
        }
        return null;
    }

    /**
     * Returns the Boolean value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the Boolean value associated with a given key (false if a value exists for key but isn’t a Boolean; false if no value is associated with key).
     */
    public static boolean getBoolForKey(HashMap<String, ?> dict, String key) {

        // Only a Boolean or the exact string "yes" gives true. "YES", "true" and numbers such as 1
        // give false.
        Object value = getObjectForKey(dict, key);
        if (value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof String) {
            return ((String)value).equals("yes");
        }

        return false;
    }

    /**
     * Returns the Boolean value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the Boolean value associated with a given key (defaultValue if a value exists for key but isn’t a Boolean; defaultValue if no value is associated with key).
     */
    public static boolean getBoolForKey(HashMap<String, ?> dict, String key, boolean defaultValue) {

        // A string other than "yes" gives false, not defaultValue. defaultValue applies only to
        // absent or non-string, non-Boolean values.
        Object value = getObjectForKey(dict, key);
        if (value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof String) {
            return ((String)value).equals("yes");
        }

        return defaultValue;
    }

    /**
     * Returns the date object associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the date object associated with a given key (nil if a value exists for key but isn’t a date; nil if no value is associated with key).
     */
    public static Date getDateForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Date) {
            return (Date)value;
        }

        long time;

        // Fractional numbers are truncated by longValue before conversion, so 1.9 becomes 1.
        if (value instanceof Number) {
            time = ((Number)value).longValue();
        } else if (value instanceof String) {
            time = NSString.longValue((String)value);
        } else {
            return null;
        }

        return NSDate.getDateWithLong(time);
    }

    public static Date getDateForKey(HashMap<String, ?> dict, String key, Date defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Date) {
            return (Date)value;
        }

        long time;

        // Any value that is not a Date, Number or String, including a missing key, yields
        // defaultValue.
        if (value instanceof Number) {
            time = ((Number)value).longValue();
        } else if (value instanceof String) {
            time = NSString.longValue((String)value);
        } else {
            return defaultValue;
        }

        return NSDate.getDateWithLong(time);
    }

    /**
     * Returns a new dictionary containing the entries from a given *dictionary* and the entries from *dict*.
     * 
     * @param srcDict source dictionary
     * @param dstDict destination dictionary
     * 
     * @return a new dictionary containing the entries from a given *dictionary* and the entries from *dict*.
     */
    public static <T> HashMap<String, T> getDictionaryByAddingEntriesFromDictionary(HashMap<String, T> srcDict, HashMap<String, T> dstDict) {

        // Neither input is modified. On a shared key the entry from dstDict wins: {a=1} and {a=2}
        // give {a=2}.
        HashMap<String, T> dict = new HashMap<String, T>(srcDict);
        dict.putAll(dstDict);

        return dict;
    }

    /**
     * Returns a new dictionary containing the entries from the receiving dictionary minus those identified by objects in a given array.
     * 
     * @param keys array of objects
     * @param srcDict source dictionary
     * 
     * @return a new dictionary containing the entries from the receiving dictionary minus those identified by objects in *keys*.
     */
    public static <T> HashMap<String, T> getDictionaryByRemovingObjectsForKeys(HashMap<String, T> srcDict, ArrayList<String> keys) {

        // Works on a shallow copy. Keys not present are ignored.
        HashMap<String, T> dict = new HashMap<String, T>(srcDict);
        for (String key : keys) {
            dict.remove(key);
        }

        return dict;
    }

    /**
     * Returns the dictionary associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the value associated with a given key (nil if no value is associated with key).
     */
    public static <T> HashMap<String, T> getDictionaryForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // Returns the nested map itself, so changes to it show up in dict.
        if (value instanceof HashMap) {
            return (HashMap<String, T>)value;
        }

        return null;
    }

    /**
     * Creates and returns a dictionary with the contents of the file at a given path.
     * 
     * @param path file path
     * 
     * @return a dictionary with the contents of the file at path (an empty dictionary if there is an error reading the dictionary or if the file doesn’t exist).
     */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> getDictionaryWithContentsOfFile(String path) {

        // Reads a map saved with Java serialization by writeToFile. Entry types are not checked by
        // the cast.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            ObjectInputStream ois = new ObjectInputStream(fis);

            HashMap dict = (HashMap<String, T>)ois.readObject();
            ois.close();

            if (dict != null) {
                return dict;
            }
        } catch (Exception exception) {
        } finally {
            closeQuietly(fis);
        }

        // 처리에 실패한 경우 어떤 데이터도 읽지 않거나 손상된 데이터를 읽었을 경우, 빈 데이터를 반환한다.

        return new HashMap<String, T>();
    }

    /**
     * Returns a string associated with a given key, with only the digits '0' - '9' and the character '.'.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return a string associated with a given key, with only the digits '0' - '9' and the character '.'.
     */
    public static String getDigitsForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof String) {
            // Drops every character except digits and '.', so "1,234.5 kg" becomes "1234.5". A
            // string with no digits becomes "". Non-string values, numbers included, are not
            // converted.
            return ((String)value).replaceAll("[^.0123456789]", "");
        }

        return null;
    }

    /**
     * Returns a string associated with a given key, with only the digits '0' - '9' and the character '.'.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return a string associated with a given key, with only the digits '0' - '9' and the character '.'.
     */
    public static String getDigitsForKey(HashMap<String, ?> dict, String key, String defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof String) {
            return ((String)value).replaceAll("[^.0123456789]", "");
        }

        return defaultValue;
    }

    /**
     * Returns the float value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the float value associated with a given key (0.0 if a value exists for key but isn’t a float; 0.0 if no value is associated with key).
     */
    public static float getFloatForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // A string that Float.valueOf rejects falls through to 0.0f.
        if (value instanceof Number) {
            return ((Number)value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.valueOf((String)value);
            } catch (Exception exception) {
            }
        }
        return 0.0f;
    }

    /**
     * Returns the float value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the float value associated with a given key (default if a value exists for key but isn’t a float; default if no value is associated with key).
     */
    public static float getFloatForKey(HashMap<String, ?> dict, String key, float defaultValue) {

        Object value = getObjectForKey(dict, key);
        // A string that fails to parse returns defaultValue, just like a missing key.
        if (value instanceof Number) {
            return ((Number)value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.valueOf((String)value);
            } catch (Exception exception) {
            }
        }
        return defaultValue;
    }

    /**
     * Returns the integer value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the integer value associated with a given key (0 if a value exists for key but isn’t a integer; 0 if no value is associated with key).
     */
    public static int getIntegerForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // intValue truncates, so 3.9 gives 3. A string such as "3.5" fails Integer.valueOf and
        // gives 0.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.valueOf((String)value);
            } catch (Exception exception) {
            }
        }
        return 0;
    }

    /**
     * Returns the integer value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the integer value associated with a given key (default if a value exists for key but isn’t a integer; default if no value is associated with key).
     */
    public static int getIntegerForKey(HashMap<String, ?> dict, String key, int defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.valueOf((String)value);
            } catch (Exception exception) {
            }
        }
        return defaultValue;
    }

    /**
     * Returns an localized string associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param lang language
     * 
     * @return an localized string associated with a given key.
     */
    public static String getLocalizedStringForKey(HashMap<String, ?> dict, String key, String lang) {

        // Key "title" with lang "ko" looks up "title-ko" first. A missing or non-string localized
        // entry falls back to plain "title".
        Object value = getObjectForKey(dict, String.format("%s-%s", key, lang));
        if (value instanceof String) {
            return (String)value;
        }

        return NSDictionary.getStringForKey(dict, key);
    }

    /**
     * Returns an localized string associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param lang language
     * @param defaultValue default value
     * 
     * @return an localized string associated with a given key.
     */
    public static String getLocalizedStringForKey(HashMap<String, ?> dict, String key, String lang, String defaultValue) {

        Object value = getObjectForKey(dict, String.format("%s-%s", key, lang));
        if (value instanceof String) {
            return (String)value;
        }

        return NSDictionary.getStringForKey(dict, key, defaultValue);
    }

    /**
     * Returns the number object associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the number object associated with a given key (nil if a value exists for key but isn’t a number; nil if no value is associated with key).
     */
    public static Number getNumberForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Number) {
            return (Number)value;
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String)value);
            } catch (Exception exception) {
            }
        }

        return null;
    }

    /**
     * Returns the number object associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the number object associated with a given key (defaultValue if a value exists for key but isn’t a number; defaultValue if no value is associated with key).
     */
    public static Number getNumberForKey(HashMap<String, ?> dict, String key, Number defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Number) {
            return (Number)value;
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String)value);
            } catch (Exception exception) {
            }
        }
        return defaultValue;
    }


    /**
     * Walks nested HashMaps by "/"-separated keys: "a/b/c" reads dict["a"]["b"]["c"]. It stops
     * with null at a missing key or at a non-map before the last component. Unlike
     * getObjectForKey, dict and path must not be null. A leading "/" makes the first lookup use
     * the key "".
     */
    @SuppressWarnings("unchecked")
    public static Object getObjectAtPath(HashMap<String, ?> dict, String path) {

        String[] components = path.split("/");
        Object value;

        for (int i = 0; i < components.length; i++) {
            value = dict.get(components[i]);
            if (value == null) {
                break;
            } else if (i == components.length - 1) {
                return value;
            } else if (value instanceof HashMap) {
                dict = (HashMap)value;
            } else {
                break;
            }
        }

        return null;
    }

    /**
     * Returns the object associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the object associated with a given key (nil if no object is found for key).
    */
    @SuppressWarnings("unchecked")
    public static <T> Object getObjectForKey(HashMap<String, ?> dict, String key) {

        // Every getter relies on this null check to tolerate a missing map or key.
        if (dict == null || key == null) {
            return null;
        }

        return dict.get(key);
    }

    /**
     * Returns the params associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the params associated with a given key (empty params if a value exists for key but isn’t a string; empty params if no value is associated with key).
     */
    public static <T> HashMap<String, T> getParamsForKey(HashMap<String, ?> dict, String key) {

        Object object = NSDictionary.getObjectForKey(dict, key);
        if (object instanceof String) {
            return NSString.params((String)object);
        }
        // A new mutable map on every call.
        return new HashMap<String, T>();
    }

    /**
     * Returns the params associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultParams default params
     * 
     * @return the params associated with a given key (defaultParams if no value is associated with key or the value is not a string).
     */
    public static <T> HashMap<String, T> getParamsForKey(HashMap<String, ?> dict, String key, HashMap<String, T> defaultParams) {

        Object object = NSDictionary.getObjectForKey(dict, key);
        if (object instanceof String) {
            return NSString.params((String)object);
        }
        return defaultParams;
    }

    /**
     * Returns the safe array associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the safe array associated with a given key (empty array if a value exists for key but isn’t a array; empty array if no value is associated with key).
     */
    public static <T> ArrayList<T> getSafeArrayForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // Returns the stored list itself when present. Otherwise it returns NSArray.EMPTY, so
        // callers should not add to the result.
        if (value instanceof ArrayList) {
            return (ArrayList<T>)value;
        }
        return (ArrayList<T>)NSArray.EMPTY;
    }

    /**
     * Returns the safe dictionary associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the safe dictionary associated with a given key (empty dictionary if a value exists for key but isn’t a dictionary; empty dictionary if no value is associated with key).
     */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> getSafeDictionaryForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // The fallback is the shared EMPTY; writing to it affects every other caller that gets it.
        if (value instanceof HashMap) {
            return (HashMap<String, T>)value;
        }
        return (HashMap<String, T>)NSDictionary.EMPTY;
    }

    /**
     * Returns the string associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the string associated with a given key (nil if a value exists for key but isn’t a string; nil if no value is associated with key).
     */
    public static String getStringForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof String) {
            return (String)value;
        }

        return null;
    }

    /**
     * Returns the string associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the string associated with a given key (defaultValue if a value exists for key but isn’t a string; defaultValue if no value is associated with key).
     */
    public static String getStringForKey(HashMap<String, ?> dict, String key, String defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof String) {
            return (String)value;
        }

        return defaultValue;
    }

    /**
     * Returns the URL value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the URL value associated with a given key (nil if a value exists for key but isn’t a URL; nil if no value is associated with key).
     */
    public static Uri getURLForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Uri) {
            return (Uri)value;
        } else if (value instanceof String) {
            return NSURL.getURLWithString((String)value);
        }

        return null;
    }

    /**
     * Returns the URL value associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValue default value
     * 
     * @return the URL value associated with a given key (defaultValue if a value exists for key but isn’t a URL; defaultValue if no value is associated with key).
     */
    public static Uri getURLForKey(HashMap<String, ?> dict, String key, Uri defaultValue) {

        Object value = getObjectForKey(dict, key);
        if (value instanceof Uri) {
            return (Uri)value;
        } else if (value instanceof String) {
            return NSURL.getURLWithString((String)value);
        }

        return defaultValue;
    }

    /**
     * Returns the values associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * 
     * @return the values associated with a given key.
     */
    public static <T> ArrayList<T> getValuesForKey(HashMap<String, ?> dict, String key) {

        Object value = getObjectForKey(dict, key);
        // Each component is trimmed and empty ones are dropped. Non-string values, including
        // lists, return null.
        if (value instanceof String) {
            ArrayList<T> values = new ArrayList<T>();
            ArrayList<String> lines = NSString.getComponentsSeparatedByString((String)value, ","); 
            for (String line : lines) {
                String trimmedLine = NSString.getStringByTrimmingWhitespaces(line);
                if (trimmedLine.length() > 0) {
                    values.add((T)trimmedLine);
                }
            }
            return values;
        }
        return null;
    }

    /**
     * Returns the values associated with a given key.
     * 
     * @param dict dictionary
     * @param key key
     * @param defaultValues default values
     * 
     * @return the values associated with a given key.
     */
    public static <T> ArrayList<T> getValuesForKey(HashMap<String, ?> dict, String key, ArrayList<T> defaultValues) {

        Object value = getObjectForKey(dict, key);
        // Only a missing or non-string value returns defaultValues; a string with no non-empty
        // parts gives an empty list.
        if (value instanceof String) {
            ArrayList<T> values = new ArrayList<T>();
            ArrayList<String> lines = NSString.getComponentsSeparatedByString((String)value, ","); 
            for (String line : lines) {
                String trimmedLine = NSString.getStringByTrimmingWhitespaces(line);
                if (trimmedLine.length() > 0) {
                    values.add((T)trimmedLine);
                }
            }
            return values;
        }
        return defaultValues;
    }

    /**
     * Empties the dictionary of its entries.
     * 
     * @param dict dictionary
     */
    public static void removeAllObjects(HashMap<String, ?> dict) {
        dict.clear();
    }

    /**
     * Removes the given keys and their associated values from the dictionary.
     * 
     * @param dict dictionary
     * @param keys keys
     */
    public static void removeObjectsForKeys(HashMap<String, ?> dict, Collection<String> keys) {
        // Keys not present are ignored.
        for (String key : keys) {
            dict.remove(key);
        }
    }

    /**
     * safe dictionary
     * 
     * @param dict dictionary
     * 
     * @return safe dictionary (empty or dictionary)
     */
    public static <T> HashMap<String, T> safeDictionary(HashMap<String, T> dict) {
        // The null fallback is the shared EMPTY and must not be written to.
        return (dict == null) ? (HashMap<String, T>)NSDictionary.EMPTY : dict;            
    }

    /**
     * Initializes a dictionary with the contents of another dictionary.
     * 
     * @param dstDict destination dictionary
     * @param srcDict source dictionary
     */
    public static <T> void setDictionary(HashMap<String, T> dstDict, HashMap<String, T> srcDict) {

        // Passing the same map as both arguments leaves it empty, because it is cleared before
        // copying.
        dstDict.clear();
        dstDict.putAll(srcDict);
    }

    public static <T> void setValueForKey(HashMap<String, T> dict, T object, String key, String prefix) {
        // Uses the same prefix+key form as addEntriesFromDictionaryWithPrefix.
        dict.put(String.format("%s%s", prefix, key), object);
    }

    /**
     * Collects the entries whose values are strings.
     * 
     * @param dict source dictionary
     * 
     * @return map of string variables
     */
    public static HashMap<String, String> toVariables(HashMap<String, ?> dict) {

        HashMap<String, String> variables = new HashMap<String, String>();

        // Non-string values are dropped, not converted; an Integer 5 does not appear in the
        // result.
        for (String key : dict.keySet()) {
            Object value = dict.get(key);
            if (value instanceof String) {
                variables.put(key, (String)value);
            }
        }

        return variables;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
            }
        }
    }

    /**
     * Write a NSDictionary to the file specified by a given path.
     * 
     * @param dict dictionary
     * @param path path
     * @param useAuxiliaryFile flag
     * 
     * @return true if the file is written successfully, otherwise false.
     */
    public static boolean writeToFile(HashMap<String, ?> dict, String path, boolean useAuxiliaryFile) {

        FileOutputStream fos = null;
        try {
            // With useAuxiliaryFile, "/x/a.dat" is written as "/x/a.dat.tmp" and moved over the
            // target only after the stream closes.
            String actualPath = (useAuxiliaryFile) ? String.format("%s.tmp", path) : path;
            
            String directory = NSString.getStringByDeletingLastPathComponent(path);

            // The parent directory of the target path is created if missing, since
            // FileOutputStream does not create it.
            if (!BKFileManager.directoryExistsAtPath(directory)) {
                BKFileManager.createDirectoryAtPath(directory, true);
            }
            
            fos = new FileOutputStream(actualPath);            
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            // Every value must be Serializable, or writeObject throws and the method returns
            // false.
            oos.writeObject(dict);
            oos.flush();
            oos.close();

            if (useAuxiliaryFile) {
                BKFileManager.moveItemAtPath(actualPath, path);
            }
        } catch (Exception exception) {
            return false;
        } finally {
            closeQuietly(fos);
        }

        return true;
    }
        
}
