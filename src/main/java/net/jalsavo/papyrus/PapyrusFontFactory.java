/*
 * Turns a font request of family list, size, weight and style into a PapyrusFont, caching each
 * result per factory. createFont scales the size and tries each comma-separated family through
 * createFontWithFamily. That method prefers a face declared to the optional PapyrusFontLoader and
 * otherwise tries names from the shared PapyrusFontsMap. When no family resolves,
 * createFontWithSize supplies a system font. Factories are themselves shared through a static map,
 * so getFontFactoryWithFontLoader reuses both a factory and its font cache.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.graphics.Font;
import net.jalsavo.sbml.FontFactory;

public class PapyrusFontFactory extends FontFactory {

    @Override
    public Font createFont(String name, float size, int weight, int style, boolean validated) {
        PapyrusFont font = null;

        // The requested size multiplies the base size, and the scale applies only to requests not
        // flagged validated; e.g. size 1.2, base 14 and scale 1.5 give 25.2 unvalidated and 16.8
        // validated.
        float newFontSize = size * mBaseSize * (validated ? 1 : mFontScale);

        if (name == null || name.length() == 0)
            name = "serif";

        // The key holds the whole family list as passed, the size to three decimals and the weight
        // packed above the style; e.g. "serif", 16.8, weight 400 and style 0 give
        // "serif_16.800_26214400".
        String identifier = String.format(Locale.US, "%s_%.3f_%d", name, newFontSize, (weight << 16) + style);
        font = mFontMap.get(identifier);

        if (font == null) {
            // Families are tried left to right and the first that resolves wins; name is reused
            // for each trimmed entry, but the cache key already holds the full list.
            String[] list = name.split(",");

            for (int i = 0; i < list.length; i++) {
                name = list[i].trim();
                font = createFontWithFamily(name, newFontSize, weight, style, validated);

                if (font != null) {
                    break;
                }
            }

            // With no family resolved a system font is used, so the font cached and returned is
            // never null.
            if (font == null)
                font = createFontWithSize(newFontSize, weight, style);

            mFontMap.put(identifier, font);
        }

        return font;
    }

    public PapyrusFont createFontWithFamily(String name, float size, int weight, int style, boolean validated) {
        final int kSupportedStyle = (Font.STYLE_ITALIC);
        boolean bBold = (weight >= Font.WEIGHT_BOLD);
        boolean bItalic = ((style & kSupportedStyle) != 0);
        UIFont font = null;

        if (mFontLoader != null) {
            PapyrusFontFace fontFace = mFontLoader.getFontFaceWithFontFamily(name, weight, style);
            final String fontName = fontFace != null ? mFontLoader.getFontNameForFontFace(fontFace) : null;
            font = fontName != null ? UIFont.getFontWithName(fontName, size) : null;

            if (font != null) {
                return new PapyrusFont(font);
            }
        }

        // Without a usable loader face, the fonts map lists candidate names for the family and
        // style, and the first one UIFont can create is returned; null tells createFont to try the
        // next family.
        ArrayList<Object> fontNames = (ArrayList<Object>) NSArray.safeArray(PapyrusFontsMap.getSharedFontsMap().getFontsNamesWithFamily(name, bBold, bItalic));

        for (Object fontName : fontNames) {
            font = UIFont.getFontWithName((String)fontName, size);

            if (font != null) {
                return new PapyrusFont(font);
            }
        }

        return null;
    }

    public PapyrusFont createFontWithSize(float size, int weight, int style) {
        PapyrusFont font = null;
        boolean bBold = (weight >= Font.WEIGHT_BOLD);
        boolean bItalic = ((style & Font.STYLE_ITALIC) != 0);

        // Italic is checked first, so a bold italic request gets the italic system font.
        if (bItalic)
            font = new PapyrusFont(UIFont.getItalicSystemFontOfSize(size));
        else if (bBold)
            font = new PapyrusFont(UIFont.getBoldSystemFontOfSize(size));
        else
            font = new PapyrusFont(UIFont.getSystemFontOfSize(size));

        return font;
    }

    public PapyrusFontFactory(PapyrusFontLoader fontLoader, float baseSize, float fontScale) {
        mBaseSize = baseSize;
        mFontScale = fontScale;
        mFontLoader = fontLoader;
    }

    public void release() {

    }

    public static float getDefaultFontSize() {
        return DEFAULT_FONT_SIZE;
    }

    public static PapyrusFontFactory getFontFactoryWithFontLoader(PapyrusFontLoader fontLoader, float baseSize, float fontScale) {
        HashMap<String, PapyrusFontFactory> fontFactories = getSharedCache();
        // Factories are shared per loader identifier, base size and scale; e.g. no loader, 14 and
        // 1 give "__DEFAULT__:14.000:1.000" in a locale that uses a decimal point.
        String identifier = String.format("%s:%.3f:%.3f", fontLoader != null ? fontLoader.getIdentifier() : "__DEFAULT__", baseSize, fontScale);
        PapyrusFontFactory fontFactory = fontFactories.get(identifier);

        if (fontFactory == null) {
            fontFactory = new PapyrusFontFactory(fontLoader, baseSize, fontScale);
            fontFactories.put(identifier, fontFactory);
        }

        return fontFactory;
    }

    private static HashMap<String, PapyrusFontFactory> sSharedCache;
    private static DispatchOnce sSharedCacheOnce = new DispatchOnce();

    public static HashMap<String, PapyrusFontFactory> getSharedCache() {
        sSharedCacheOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sSharedCache = new HashMap<String, PapyrusFontFactory>();
            }
        });

        return sSharedCache;
    }

    private float mBaseSize;
    private float mFontScale;

    private PapyrusFontLoader mFontLoader;

    private final HashMap<String, PapyrusFont> mFontMap = new HashMap<String, PapyrusFont>();

    private static final float DEFAULT_FONT_SIZE = 14.f;
}
