/*
 * Holds app settings read from the Settings.json asset and answers typed lookups by key path.
 * getSharedSettings builds the shared instance inside DispatchOnce on its first call. Each getter
 * resolves the path with NSDictionary.getObjectAtPath, converts the value if its type fits, and
 * otherwise falls back to null, false, 0 or the given default.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class PapyrusSettings {
	private static PapyrusSettings sSharedSettings;
	private static DispatchOnce sSharedSettingsOnce = new DispatchOnce();

	private HashMap<String, Object> mDataDict;

	public PapyrusSettings(HashMap<String, Object> dataDict) {
		mDataDict = NSDictionary.safeDictionary(dataDict);
	}

	public static PapyrusSettings getSharedSettings() {
		sSharedSettingsOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object object) {
				// Runs at most once through DispatchOnce; later calls return the stored instance.
				HashMap<String, Object> dataDict = BKAssetManager.getDictionaryWithContentsOfFile("Settings.json");
				PapyrusSettings.sSharedSettings = new PapyrusSettings(dataDict);
			}
		});
		return sSharedSettings;
	}

	public ArrayList<Object> getArrayAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof ArrayList) {
			return (ArrayList<Object>) object;
		}
		return null;
	}

	public boolean getBoolValueAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue();
		}
		if (object instanceof String) {
			// Only the exact string "yes" counts as true; "YES" or "true" give false.
			return ((String) object).equals("yes");
		}
		return false;
	}

	/**
	 * The default applies only when the value is neither Boolean nor String, so a string other
	 * than "yes" still returns false.
	 */
	public boolean getBoolValueAtPath(String keyPath, boolean defaultValue) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue();
		}
		if (object instanceof String) {
			return ((String) object).equals("yes");
		}
		return defaultValue;
	}

	/**
	 * Returns the nested map for a path, or null if the value is missing or not a HashMap.
	 */
	public HashMap<String, Object> getDictionaryAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof HashMap) {
			return (HashMap<String, Object>) object;
		}
		return null;
	}

	public float getFloatValueAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		// Numbers and numeric strings are accepted; anything else, including a missing key, yields
		// 0.
		if (object instanceof Number) {
			return ((Number) object).floatValue();
		}
		if (object instanceof String) {
			return NSString.floatValue((String) object);
		}
		return 0;
	}

	public float getFloatValueAtPath(String keyPath, float defaultValue) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof Number) {
			return ((Number) object).floatValue();
		}
		if (object instanceof String) {
			return NSString.floatValue((String) object);
		}
		return defaultValue;
	}

	public int getIntValueAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof Number) {
			// intValue truncates a fractional number, e.g. 2.9 becomes 2.
			return ((Number) object).intValue();
		}
		if (object instanceof String) {
			return NSString.integerValue((String) object);
		}
		return 0;
	}

	public int getIntValueAtPath(String keyPath, int defaultValue) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object instanceof Number) {
			return ((Number) object).intValue();
		}
		if (object instanceof String) {
			return NSString.integerValue((String) object);
		}
		return defaultValue;
	}

	/**
	 * Returns the stored value of any type, or null when the path resolves to nothing.
	 */
	public Object getObjectAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		if (object != null) {
			return object;
		}
		return null;
	}

	public ArrayList<String> getStringArrayAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		// Only the container type is checked, not whether the elements are strings.
		if (object instanceof ArrayList) {
			return (ArrayList<String>) object;
		}
		return null;
	}

	public String getStringAtPath(String keyPath) {
		Object object = NSDictionary.getObjectAtPath(mDataDict, keyPath);
		// Non-string values such as numbers give null rather than their text.
		if (object instanceof String) {
			return (String) object;
		}
		return null;
	}
}
