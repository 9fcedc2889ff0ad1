/*
 * Holds custom font faces described by plain dictionaries and registers their files with UIFont on
 * demand. The constructor parses the data into faces keyed by lowercased family, weight and style.
 * getFontFaceWithFontFamily looks a face up with weight and style fallbacks.
 * getFontNameForFontFace asks the Delegate for the face's file path, registers it once and
 * remembers the resulting font name per src. release unregisters each loaded face's file again.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.graphics.Font;

public class PapyrusFontLoader {

    /**
     * Maps a face's src value to a file path; returning null means that face is not registered or
     * unregistered.
     */
    public interface Delegate {
        public String fontLoaderGetResourcePathWithName(PapyrusFontLoader fontLoader, String name);
    }

    public PapyrusFontLoader(Delegate delegate, ArrayList<Object> fontsData) {
        mDelegate = delegate;

        mFontFaces = new HashMap<String, PapyrusFontFace>();
        mFontNames = new HashMap<String, Object>();

        loadFontFacesWithFontsData(fontsData);
    }

    public void release() {
        unloadFontFaces();
    }

    public String getIdentifier() {
        return null;
    }

    public String getUniqueKeyForFontFamily(String family, int weight, int style) {
        // The family is lowercased so lookups ignore case; e.g. "Garamond" with weight 400 and
        // style 0 gives "garamond:400:0".
        return String.format("%s:%d:%d", family.toLowerCase(), weight, style);
    }

    public void loadFontFacesWithFontsData(ArrayList<Object> fontsData) {
        ArrayList<Object> safeFontsData = (ArrayList<Object>) NSArray.safeArray(fontsData);

        for (Object fontData : safeFontsData) {
            // Entries that are not maps, or that lack font-family or src, are skipped; only the
            // exact values "bold" and "italic" change weight and style, and a later entry with the
            // same key replaces an earlier one.
            if (!(fontData instanceof HashMap))
                continue;

            HashMap fontDict = (HashMap)fontData;
            String family = NSDictionary.getStringForKey(fontDict, "font-family");
            String src = NSDictionary.getStringForKey(fontDict, "src");

            if (family != null && src != null) {
                int weight = Font.WEIGHT_NORMAL;
                int style = 0;

                if (NSString.isEqualToString(NSDictionary.getStringForKey(fontDict, "font-weight"), "bold"))
                    weight = Font.WEIGHT_BOLD;

                if (NSString.isEqualToString(NSDictionary.getStringForKey(fontDict, "font-style"), "italic"))
                    style = Font.STYLE_ITALIC;

                PapyrusFontFace fontFace = new PapyrusFontFace(family, weight, style, src);
                String key = getUniqueKeyForFontFamily(family, weight, style);
                mFontFaces.put(key, fontFace);
            }
        }
    }

    public void unloadFontFaces() {
        for (PapyrusFontFace fontFace : mFontFaces.values()) {
            String resourcePath = mDelegate.fontLoaderGetResourcePathWithName(this, fontFace.src);

            if (resourcePath != null)
                UIFont.unregisterCustomFontAtPath(resourcePath, fontFace.family);
        }
    }

    public PapyrusFontFace getFontFaceWithFontFamily(String family, int weight, int style) {
        PapyrusFontFace fontFace = null;
        int targetWeight = weight;
        int targetStyle = style;

        // Example: bold italic tries bold/italic, then normal/italic, and skips the third pass;
        // bold regular tries bold/regular, normal/regular, then normal/italic. Null is returned
        // when none of these is declared.
        for (int i = 0; i < 3; i++) {
            String key;

            // i == 0: Find an exact match.
            // i == 1: Find a normal weight match.
            // i == 2: Find a normal weight, italic style match.

            if (i == 1) {
                if (targetWeight == Font.WEIGHT_NORMAL)
                    continue;

                targetWeight = Font.WEIGHT_NORMAL;
            } else if (i == 2) {
                if (targetStyle == Font.STYLE_ITALIC)
                    continue;

                targetStyle = Font.STYLE_ITALIC;
            }

            key = getUniqueKeyForFontFamily(family, targetWeight, targetStyle);
            fontFace = mFontFaces.get(key);

            if (fontFace != null)
                break;
        }

        return fontFace;
    }

    public String getFontNameForFontFace(PapyrusFontFace fontFace) {
        String fontName = NSDictionary.getStringForKey(mFontNames, fontFace.src);

        if (fontName == null) {
            String resourcePath = mDelegate.fontLoaderGetResourcePathWithName(this, fontFace.src);

            if (resourcePath != null)
                fontName = UIFont.registerCustomFontAtPath(resourcePath, fontFace.family);

            // A failed registration is stored as the "__INVALID__" marker, so later calls for the
            // same src skip the delegate and registration and simply get null.
            fontName = fontName != null ? fontName : "__INVALID__";
            mFontNames.put(fontFace.src, fontName);
        }

        if (fontName.equals("__INVALID__"))
            fontName = null;

        return fontName;
    }

    private Delegate mDelegate;
    private HashMap<String, PapyrusFontFace> mFontFaces;
    private HashMap<String, Object> mFontNames;
}
