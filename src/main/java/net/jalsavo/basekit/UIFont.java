package net.jalsavo.basekit;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.File;
import java.util.HashMap;

/**
 * A typeface at a size in points. The paint carries the size in pixels, so views that take a dp
 * size convert it back with DisplayUtils.PX2DP.
 */
public class UIFont {

    private static final HashMap<String, Typeface> sCustomFonts = new HashMap<String, Typeface>();

    private final TextPaint mPaint;

    private UIFont(Typeface typeface, float pointSize) {
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(typeface);
        mPaint.setTextSize(DisplayUtils.DP2PX(pointSize));
    }

    /**
     * Looks the name up among the fonts registered with registerCustomFontAtPath, then among the
     * asset fonts (fonts/NAME.ttf or .otf), then among the system families. An unknown name gives
     * null.
     */
    public static UIFont getFontWithName(String fontName, float fontSize) {
        if (fontName == null) {
            return null;
        }
        Typeface typeface;
        synchronized (sCustomFonts) {
            typeface = sCustomFonts.get(fontName);
        }
        if (typeface == null) {
            typeface = getAssetTypeface(fontName);
        }
        if (typeface == null) {
            Typeface family = Typeface.create(fontName, Typeface.NORMAL);
            // Typeface.create falls back to the default family for a name it does not know.
            if (family != null && !family.equals(Typeface.DEFAULT)) {
                typeface = family;
            }
        }
        return (typeface != null) ? new UIFont(typeface, fontSize) : null;
    }

    public static UIFont getSystemFontOfSize(float fontSize) {
        return new UIFont(Typeface.DEFAULT, fontSize);
    }

    public static UIFont getBoldSystemFontOfSize(float fontSize) {
        return new UIFont(Typeface.DEFAULT_BOLD, fontSize);
    }

    public static UIFont getItalicSystemFontOfSize(float fontSize) {
        return new UIFont(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC), fontSize);
    }

    /**
     * The app carries no table of localized fonts, so every category answers null and callers
     * keep their default font (BKResources.getLocalizedFont).
     */
    public static UIFont getLocalizedFontForCategory(String category, String name) {
        return null;
    }

    /**
     * Loads the font file and returns the name to pass to getFontWithName, or null when the file
     * can't be loaded. The name holds the family and the path, so two files of one family stay
     * apart.
     */
    public static String registerCustomFontAtPath(String path, String family) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            Typeface typeface = Typeface.createFromFile(file);
            if (typeface == null) {
                return null;
            }
            String fontName = getCustomFontName(path, family);
            synchronized (sCustomFonts) {
                sCustomFonts.put(fontName, typeface);
            }
            return fontName;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void unregisterCustomFontAtPath(String path, String family) {
        synchronized (sCustomFonts) {
            sCustomFonts.remove(getCustomFontName(path, family));
        }
    }

    private static String getCustomFontName(String path, String family) {
        return family + "@" + path;
    }

    private static Typeface getAssetTypeface(String fontName) {
        for (String extension : new String[] { ".ttf", ".otf" }) {
            try {
                return Typeface.createFromAsset(BaseKit.getAssetManager(), "fonts/" + fontName + extension);
            } catch (RuntimeException e) {
            }
        }
        return null;
    }

    public TextPaint getPaint() {
        return mPaint;
    }

    /**
     * The distance from the baseline up to the top of the tallest glyphs, positive, in pixels.
     */
    public float ascender() {
        return -mPaint.ascent();
    }

    /**
     * The distance below the baseline, negative as in UIKit, in pixels.
     */
    public float descender() {
        return -mPaint.descent();
    }
}
