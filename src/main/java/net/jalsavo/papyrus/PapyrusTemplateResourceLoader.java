/*
 * Wraps another resource loader, forwarding image, data and path calls to it unchanged while
 * rewriting every string it returns. Strings from files, URLs or plain text go through two passes.
 * The first replaces ${name} placeholders from the template variables; the second replaces @{key}
 * placeholders with localized strings from the base loader. Both passes use the device's default
 * language. Because variables are substituted first, a localization key may be built from them:
 * "@{title_${lang}}" becomes "@{title_en}" before its lookup. The environment map is used only for
 * the debug ${__ENV__} dump.
 */
package net.jalsavo.papyrus;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusTemplateResourceLoader extends PapyrusResourceLoader {
	private PapyrusResourceLoader mBaseLoader;
	private HashMap<String, String> mEnvironment;
	private HashMap<String, String> mTemplateVariables;

	public PapyrusTemplateResourceLoader(PapyrusResourceLoader baseLoader, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
		mBaseLoader = baseLoader;
		// Both maps are copied into new HashMaps, so later changes to the caller's maps do not
		// affect substitution.
		mTemplateVariables = new HashMap<String, String>(NSDictionary.safeDictionary(templateVariables));
		mEnvironment = new HashMap<String, String>(NSDictionary.safeDictionary(environment));
	}

	public void cacheImageForName(UIImage image, String imageName, boolean landscape, boolean hiRes) {
		mBaseLoader.cacheImageForName(image, imageName, landscape, hiRes);
	}

	public UIImage cachedImageNamed(String imageName, boolean landscape, boolean hiRes) {
		return mBaseLoader.cachedImageNamed(imageName, landscape, hiRes);
	}

	public boolean downloadAppIconForIdentifier(String identifier) {
		return mBaseLoader.downloadAppIconForIdentifier(identifier);
	}

	public boolean downloadCoverImageForIdentifier(String identifier) {
		return mBaseLoader.downloadCoverImageForIdentifier(identifier);
	}

	public boolean downloadImageNamed(String imageName, boolean landscape, boolean hiRes) {
		return mBaseLoader.downloadImageNamed(imageName, landscape, hiRes);
	}

	public String getDataPathWithName(String name) {
		return mBaseLoader.getDataPathWithName(name);
	}

	public String getDataPathWithName(String name, String subdirectory) {
		return mBaseLoader.getDataPathWithName(name, subdirectory);
	}

	public byte[] getDataWithContentsOfFile(String fileName) {
		return mBaseLoader.getDataWithContentsOfFile(fileName);
	}

	public byte[] getDataWithContentsOfURL(Uri url) {
		return mBaseLoader.getDataWithContentsOfURL(url);
	}

	/**
	 * Renders each entry as "key: value" on its own line, in the order NSArray.getSortedArray
	 * returns the keys, with no trailing newline; {b=2, a=1} gives "a: 1\nb: 2" when sorted
	 * alphabetically.
	 */
	public String getDescriptionForDataDict(HashMap<String, String> dict) {
		StringBuilder builder;
		String value;

		builder = new StringBuilder();
		for (String key : NSArray.getSortedArray(dict.keySet())) {
			value = dict.get(key);
			if (builder.length() > 0) {
				builder.append("\n");
			}
			builder.append(String.format("%s: %s", key, value));
		}

		return builder.toString();
	}

	public PapyrusImageRegistry getImageRegistry() {
		return mBaseLoader.getImageRegistry();
	}

	public String getLocalizedStringForText(String format, String language) {
		HashMap<String, String> replacements;
		String lookupFormat;
		String pattern;
		Pattern keyPattern;
		Matcher matcher;
		String matchedText;
		String matchedKey;
		String matchedValue;

		replacements = new HashMap<String, String>();
		// Matches @{...} where the body may contain whole ${...} segments, so a closing brace
		// inside a template variable does not end the key early.
		pattern = "@\\{((\\$\\{[^}]*\\}|[^}])*)\\}";
		keyPattern = Pattern.compile(pattern);
		matcher = keyPattern.matcher(format);
		while (matcher.find()) {
			matchedText = format.substring(matcher.start(0), matcher.end(0));
			lookupFormat = format.substring(matcher.start(1), matcher.end(1));
			matchedKey = lookupFormat;
			// Looks up the whole bracket body as the key, e.g. "greeting::title" from
			// "@{greeting::title}".
			matchedValue = mBaseLoader.getLocalizedStringForKey(matchedKey, language);
			if (matchedValue == null) {
				// On a missing translation, the key itself is shown with any trailing "::word"
				// suffix removed; "greeting::title" becomes "greeting", while "Hello" stays
				// "Hello".
				matchedValue = NSString.getStringByReplacingMatchesOfPattern(matchedKey, "::\\w+$", "");
			}
			replacements.put(matchedText, matchedValue);
		}

		// Replacement happens after all matches are collected, and String.replace swaps every
		// literal occurrence, so a repeated placeholder is handled once per distinct text.
		for (String key : replacements.keySet()) {
			format = format.replace(key, replacements.get(key));
		}

		return format;
	}

	public String getResourcePathWithName(String name) {
		return mBaseLoader.getResourcePathWithName(name);
	}

	public String getResourcePathWithName(String name, String subdirectory) {
		return mBaseLoader.getResourcePathWithName(name, subdirectory);
	}

	public Uri getResourceURLWithName(String name) {
		return mBaseLoader.getResourceURLWithName(name);
	}

	public Uri getResourceURLWithName(String name, String subdirectory) {
		return mBaseLoader.getResourceURLWithName(name, subdirectory);
	}

	public Size getSizeForImageNamed(String imageName, boolean landscape, boolean hiRes) {
		return mBaseLoader.getSizeForImageNamed(imageName, landscape, hiRes);
	}

	public String getStringByReplacingTemplateVariablesForText(String format, String language) {
		HashMap<String, String> replacements;
		HashMap<String, String> variables;
		String lookupFormat;
		String pattern;
		Pattern keyPattern;
		Matcher matcher;
		String matchedVariable;
		String matchedValue;
		String fixedMatchedText;

		variables = mTemplateVariables != null ? mTemplateVariables : new HashMap<String, String>();
		replacements = new HashMap<String, String>();
		pattern = "\\$\\{([^}]+)\\}";
		keyPattern = Pattern.compile(pattern);
		matcher = keyPattern.matcher(format);
		while (matcher.find()) {
			String matchedText = format.substring(matcher.start(0), matcher.end(0));
			lookupFormat = format.substring(matcher.start(1), matcher.end(1));
			matchedVariable = lookupFormat;
			// Tries a language-specific value first, then the plain value with "" as the default,
			// so an unknown variable is replaced by an empty string rather than left in place.
			matchedValue = NSDictionary.getLocalizedStringForKey(variables, matchedVariable, language);
			if (matchedValue == null) {
				matchedValue = NSDictionary.getStringForKey(variables, matchedVariable, "");
			}
			if (BaseKit.isDebuggable() && matchedValue == null) {
				Log.d("TemplateLoader", String.format("variable not found: %s", matchedVariable));
			}
			replacements.put(matchedText, matchedValue);
		}
		// In debuggable builds these two dumps are added last, so they override any template
		// variable that happens to be named __DATA__ or __ENV__.
		if (BaseKit.isDebuggable()) {
			fixedMatchedText = "${__DATA__}";
			matchedValue = getDescriptionForDataDict(variables);
			replacements.put(fixedMatchedText, matchedValue);
			fixedMatchedText = "${__ENV__}";
			matchedValue = getDescriptionForDataDict(mEnvironment);
			replacements.put(fixedMatchedText, matchedValue);
		}

		for (String key : replacements.keySet()) {
			format = format.replace(key, replacements.get(key));
		}

		return format;
	}

	public String getStringWithContentsOfFile(String fileName) {
		String format;
		format = mBaseLoader.getStringWithContentsOfFile(fileName);
		if (format != null) {
			// Uses the default locale's language code in lowercase, e.g. "en", for both passes.
			String language = Locale.getDefault().getLanguage().toLowerCase();
			// The variable pass must run before localization so that @{...} keys built from ${...}
			// variables are resolved before they are looked up.
			format = getStringByReplacingTemplateVariablesForText(format, language);
			format = getLocalizedStringForText(format, language);
		}
		return format;
	}

	/**
	 * A null text passes through as null; any other text gets the same two passes as file and URL
	 * contents.
	 */
	public String getStringWithContentsOfText(String format) {
		if (format != null) {
			String language = Locale.getDefault().getLanguage().toLowerCase();
			format = getStringByReplacingTemplateVariablesForText(format, language);
			format = getLocalizedStringForText(format, language);
		}
		return format;
	}

	public String getStringWithContentsOfURL(Uri url) {
		String format;
		format = mBaseLoader.getStringWithContentsOfURL(url);
		if (format != null) {
			String language = Locale.getDefault().getLanguage().toLowerCase();
			format = getStringByReplacingTemplateVariablesForText(format, language);
			format = getLocalizedStringForText(format, language);
		}
		return format;
	}

	public UIImage loadImageNamed(String imageName, boolean landscape, boolean hiRes) {
		return mBaseLoader.loadImageNamed(imageName, landscape, hiRes);
	}

	public UIImage loadThumbnailImageNamed(String imageName, boolean landscape, boolean hiRes, Size maxSize) {
		return mBaseLoader.loadThumbnailImageNamed(imageName, landscape, hiRes, maxSize);
	}

	public PapyrusImageSpec selectImageNamed(String imageName, boolean landscape, boolean hiRes) {
		return mBaseLoader.selectImageNamed(imageName, landscape, hiRes);
	}
}
