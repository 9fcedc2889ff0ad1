/*
 * Wraps a HashMap from string keys to BonValue and offers typed getters that read through
 * getStringForKey, getMapForKey or getArrayForKey. A missing key and a value of another kind are
 * treated alike. Booleans, dates and ints are parsed from string values.
 */
package net.jalsavo.sbml.bon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class BonMap {

    private final HashMap<String,BonValue> mValueMap = new HashMap<String,BonValue>();

    public BonMap() {}

    /**
     * Copies the entries into this map's own HashMap, but the BonValue objects themselves are
     * shared.
     */
    public BonMap(HashMap<String,BonValue> map) {
        mValueMap.putAll(map);
    }

    public void clear() {
        mValueMap.clear();
    }

    public BonValue get(String key) {
        return mValueMap.get(key);
    }

    public BonArray getArrayForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toArray() : null;
    }

    /**
     * True only for the exact string "yes"; anything else, including "YES" or a missing key, gives
     * false.
     */
    public boolean getBoolForKey(String key) {
        String value = getStringForKey(key);
        return value != null && value.equals("yes");
    }

    /**
     * Only "yes" and "no" are recognised; any other string, or a missing key, returns
     * defaultValue.
     */
    public boolean getBoolForKey(String key, boolean defaultValue) {
        String value = getStringForKey(key);
        if (value != null) {
            if (value.equals("yes")) return true;
            if (value.equals("no")) return false;
        }

        return defaultValue;
    }

    /**
     * The string holds seconds since the epoch and is scaled to milliseconds, so "1500" gives
     * 1500000 ms. An empty string gives the epoch itself, and a non-numeric string throws
     * NumberFormatException.
     */
    public Date  getDateForKey(String key) {
        String value = getStringForKey(key);
        if (value != null) {
            long timestamp = 0;

            if (value.length() > 0) {
                timestamp = Long.parseLong(value);
                timestamp *= 1000;
            }

            return new Date(timestamp);
        }

        return null;
    }

    /**
     * Missing keys and non-string values return 0, and a non-numeric string throws
     * NumberFormatException.
     */
    public int getIntForKey(String key) {
        String value = getStringForKey(key);
        if (value != null) {
            return Integer.parseInt(value);
        } else {
            return 0;
        }
    }

    public BonMap getMapForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toMap() : null;
    }

    public String getStringForKey(String key) {
        BonValue value = mValueMap.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * A key stored with a null value counts as absent.
     */
    public boolean hasKey(String key) {
        return mValueMap.get(key) != null;
    }

    public Iterator<String> keyIterator() {
        return mValueMap.keySet().iterator();
    }

    public Set<String> keySet() {
        return mValueMap.keySet();
    }

    public void put(String key, BonValue value) {
        mValueMap.put(key, value);
    }

    public void remove(String key) {
        mValueMap.remove(key);
    }

    public int size() {
        return mValueMap.size();
    }

    /**
     * Returns the backing map, so edits through it change this BonMap.
     */
    public HashMap<String,BonValue> toMap() {
        return mValueMap;
    }

}
