/*
 * Process-wide store of theme settings and theme images. On first access the shared instance
 * parses themes/theme.bon into a map keyed by theme name. The color and status bar getters read
 * that theme's sub-map and answer transparent or Default when an entry is missing. Images come
 * from registries cached per theme and per file name, and a lookup that misses in a non-Paper
 * theme is retried in Paper.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.AssetUtils;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;

public class PapyrusThemeData {

	private static PapyrusThemeData sSharedData;
	/**
	 * Runs the constructor once, so getSharedData hands the same instance to every caller.
	 */
	private static DispatchOnce sSharedDataOnce = new DispatchOnce();
	/**
	 * Stays null if theme.bon does not parse to a map.
	 */
	private HashMap<String, Object> mThemeInfo;

	/**
	 * Maps theme name, then file name, to a registry that getImageRegistry builds lazily and keeps
	 * for the life of the instance.
	 */
	private HashMap<String, HashMap<String, PapyrusImageRegistry>> mImageRegistries = new HashMap<>();

	private PapyrusThemeData() {
		loadThemeInfo();
	}

	public static PapyrusThemeData getSharedData() {
		sSharedDataOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object object) {
				PapyrusThemeData.sSharedData = new PapyrusThemeData();
			}
		});
		return sSharedData;
	}

	/**
	 * Asks the registry for a matching spec and loads that file from the registry's base path. The
	 * drawable is rewrapped when the loaded scale differs from the spec's, so callers see the
	 * spec's scale. Returns null when no spec matches or the loader returns null.
	 */
	private UIImage loadImageNamed(String name, String theme, String fileName, boolean respectScale) {
		PapyrusImageRegistry registry = getImageRegistry(theme, fileName);
		PapyrusImageSpec spec = registry.selectImageNamed(name, respectScale, false);
		if (spec != null) {
			String filePath = NSString.getStringByAppendingPathComponent(registry.getBasePath(), spec.fileName);
			UIImage image = AssetUtils.getImageWithContentsOfFile(filePath);
			if (image != null && image.getScale() != spec.scale) {
				image = new UIImage(image.getDrawable(), spec.scale);
			}
			return image;
		} else {
			return null;
		}
	}

	public int getBackgroundColorForTheme(String theme) {
		HashMap<String, Object> dictionary = NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme);
		String colorString = NSDictionary.getStringForKey(dictionary, "background-color");
		return (colorString != null ? UIColor.getColorFromString(colorString) : Color.TRANSPARENT);
	}

	public UIImage getImageNamed(String imageName, String theme, String fileName) {
		// Both the theme lookup and the Paper lookup use respectScale false.
		UIImage image = loadImageNamed(imageName, theme, fileName, false);

		// 기본테마에서 검색
		if (image == null && !theme.equals("Paper")) {
			image = loadImageNamed(imageName, "Paper", fileName, false);
		}

		return image;
	}

	public UIImage getImageNamed(String imageName, String theme, String fileName, boolean respectScale) {
		UIImage image = loadImageNamed(imageName, theme, fileName, respectScale);

		// 기본테마에서 검색
		if (image == null && !theme.equals("Paper")) {
			// The Paper fallback passes the same respectScale the caller asked for.
			image = loadImageNamed(imageName, "Paper", fileName, respectScale);
		}

		return image;
	}

	public String getImagePathForTheme(String theme, String fileName) {
		// For theme Night and file icons this gives themes/Night/icons.
		String basePath = NSString.getStringByAppendingPathComponent("themes", theme);
		return NSString.getStringByAppendingPathComponent(basePath, fileName);
	}

	public PapyrusImageRegistry getImageRegistry(String theme, String fileName) {
		HashMap<String, PapyrusImageRegistry> themeRegistries = mImageRegistries.get(theme);
		if (themeRegistries == null) {
			themeRegistries = new HashMap<>();
			mImageRegistries.put(theme, themeRegistries);
		}

		PapyrusImageRegistry registry = themeRegistries.get(fileName);
		if (registry == null) {
			String basePath = getImagePathForTheme(theme, fileName);
			registry = new PapyrusAssetImageRegistry(basePath);
			themeRegistries.put(fileName, registry);
		}
		return registry;
	}

	public int getLabelColorForTheme(int index, String theme) {
		HashMap<String, Object> dictionary = NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme);
		// A missing theme or a missing label-colors array gives transparent; otherwise the string
		// at index is parsed as a color.
		ArrayList<Object> colors = NSDictionary.getArrayForKey(dictionary, "label-colors");
		String colorString = (colors != null ? NSArray.getStringAtIndex(colors, index) : null);
		return (colorString != null ? UIColor.getColorFromString(colorString) : Color.TRANSPARENT);
	}

	public int getMenuColorForTheme(int index, String theme) {
		HashMap<String, Object> dictionary = NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme);
		// Same lookup as the label colors, read from the menu-colors array.
		ArrayList<Object> colors = NSDictionary.getArrayForKey(dictionary, "menu-colors");
		String colorString = (colors != null ? NSArray.getStringAtIndex(colors, index) : null);
		return (colorString != null ? UIColor.getColorFromString(colorString) : Color.TRANSPARENT);
	}

	public UIApplication.UIStatusBarStyle getStatusBarStyleForTheme(String theme) {
		HashMap<String, Object> dictionary = NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme);
		String styleName = NSDictionary.getStringForKey(dictionary, "statusbar-style");
		// Only the exact names DarkContent and LightContent are recognized; anything else,
		// including no entry, gives Default.
		if (styleName != null && styleName.equals("DarkContent")) {
			return UIApplication.UIStatusBarStyle.DarkContent;
		} else if (styleName != null && styleName.equals("LightContent")) {
			return UIApplication.UIStatusBarStyle.LightContent;
		} else {
			return UIApplication.UIStatusBarStyle.Default;
		}
	}

	public int getTextColorForTheme(String theme) {
		HashMap<String, Object> dictionary = NSDictionary.getSafeDictionaryForKey(mThemeInfo, theme);
		String colorString = NSDictionary.getStringForKey(dictionary, "text-color");
		return (colorString != null ? UIColor.getColorFromString(colorString) : Color.TRANSPARENT);
	}

	public void loadThemeInfo() {
		// theme.bon 파일 로딩
		String theming = BKAssetManager.getStringWithContentsOfFile("themes/theme.bon");
		Object object = PapyrusBonParser.parseText(theming);
		// Any other parse result leaves mThemeInfo as it was.
		if (object instanceof HashMap) {
			mThemeInfo = (HashMap<String, Object>) object;
		}
	}
}
