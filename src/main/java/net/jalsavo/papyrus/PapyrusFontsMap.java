/*
 * Loads FontsMap.json from the main bundle once into a shared singleton and answers which concrete
 * font names to try for a family and style. Family names first pass through the optional "Aliases"
 * table, and then the family's entry supplies per-style name lists.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSBundle;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;

public class PapyrusFontsMap {

    public static PapyrusFontsMap getSharedFontsMap() {
        sSharedFontsMapOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sSharedFontsMap = new PapyrusFontsMap();
            }
        });

        return sSharedFontsMap;
    }

    private static PapyrusFontsMap sSharedFontsMap;
    private static DispatchOnce sSharedFontsMapOnce = new DispatchOnce();

    public PapyrusFontsMap() {
        loadFontsMap();
    }

    public void loadFontsMap() {
        String filePath = NSBundle.getMainBundle().getPathForResourceOfType("FontsMap", "json");

        if (filePath != null) {
            mFontsMap = NSBundle.getMainBundle().getDictionaryWithContentsOfFile(filePath);
        }
    }

    public ArrayList<Object> getFontsNamesWithFamily(String family, boolean bold, boolean italic) {
        HashMap familyList = NSDictionary.getDictionaryForKey(mFontsMap, resolveAliasForFamily(family));
        ArrayList<Object> fontsNames;

        if (familyList != null) {
            fontsNames = null;

            // Lists are tried from most to least specific: bolditalic when both flags are set,
            // then italic, bold and finally normal; if the family has none of these the result is
            // null.
            if (bold && italic)
                fontsNames = NSDictionary.getArrayForKey(familyList, STYLE_BOLDITALIC);

            if (fontsNames == null && italic)
                fontsNames = NSDictionary.getArrayForKey(familyList, STYLE_ITALIC);

            if (fontsNames == null && bold)
                fontsNames = NSDictionary.getArrayForKey(familyList, STYLE_BOLD);

            if (fontsNames == null)
                fontsNames = NSDictionary.getArrayForKey(familyList, STYLE_REGULAR);
        } else {
            // A family absent from the map comes back as a one-name list holding the name as
            // given, not its alias, so UIFont can try it directly.
            fontsNames = NSArray.getArrayWithObjects(new Object[] { family });
        }

        return fontsNames;
    }

    public String resolveAliasForFamily(String family) {
        HashMap aliases = NSDictionary.getDictionaryForKey(mFontsMap, "Aliases");
        // When an Aliases table exists, the family itself is passed as the default for names it
        // does not list.
        return aliases != null ? NSDictionary.getStringForKey(aliases, family, family) : family;
    }

    private HashMap<String, Object> mFontsMap;

    private static final String STYLE_BOLD = "bold";
    private static final String STYLE_ITALIC = "italic";
    private static final String STYLE_BOLDITALIC = "bolditalic";
    private static final String STYLE_REGULAR = "normal";
}
