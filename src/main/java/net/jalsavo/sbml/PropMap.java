/*
 * String-to-string property map with defaults for missing keys and float parsing on demand.
 */
package net.jalsavo.sbml;

import java.util.HashMap;
import java.util.Iterator;

public class PropMap {
	private final HashMap<String, String> mMap;
	
	public PropMap() {
		mMap = new HashMap<String, String>();
	}
	
	/**
	 * Entries are copied into a new map, so later changes to the argument do not show here.
	 */
	public PropMap(HashMap<String, String> map) {
		mMap = new HashMap<String, String>();
		mMap.putAll(map);
	}
	
	/**
	 * A missing key or a null value gives the empty string.
	 */
	public String get(String key) {
		String value = mMap.get(key);
		if (value != null)
			return value;
		return "";
	}

	public String get(String key, String defaultValue) {
		String value = mMap.get(key);
		if (value != null)
			return value;
		return defaultValue;
	}

	/**
	 * A missing key gives 0. A value that is not a number throws NumberFormatException from
	 * Float.parseFloat.
	 */
	public float getFloat(String key) {
		String value = mMap.get(key);
		if (value != null)
			return Float.parseFloat(value);
		return 0;
	}
	
	public float getFloat(String key, float defaultValue) {
		String value = mMap.get(key);
		if (value != null)
			return Float.parseFloat(value);
		return defaultValue;
	}

	/**
	 * Iterates the live key set, so putting keys while iterating may fail.
	 */
	public Iterator<String> keyIterator() {
		return mMap.keySet().iterator();
	}
	
	public void put(String key, String value) {
		mMap.put(key, value);
	}
	
	public void putAll(HashMap<String, String> map) {
		mMap.putAll(map);
	}
}
