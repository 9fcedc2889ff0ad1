/*
 * Static lookups that return a localized font or string, with the given default used when no font
 * is found.
 */
package net.jalsavo.basekit;

public class BKResources {

    public static UIFont getLocalizedFont(String langId, String resourceId, UIFont defaultFont) {
        UIFont font = UIFont.getLocalizedFontForCategory(langId, resourceId);
        return (font != null) ? font : defaultFont;
    }

    public static String getLocalizedString(int resourceId, String defaultString) {
        return BaseKit.getLocalizedString(resourceId, defaultString);
    }

}
