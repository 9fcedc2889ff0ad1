/*
 * Loads BON text from a file path, a URI or a string and converts the parsed value into native
 * objects. Each entry point returns null when the text can't be read or parsed.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.NSString;
import net.jalsavo.sbml.bon.BonParser;
import net.jalsavo.sbml.bon.BonValue;

public class PapyrusBonParser {

    /* ===== STATIC METHODS ===== */

    public static Object parseContentsOfFile(String path) {
        String contents = NSString.getStringWithContentsOfFile(path);
        if (contents != null) {
            return parseText(contents);
        }
        else {
            return null;
        }
    }

    public static Object parseContentsOfURL(Uri uri) {
        String contents = NSString.getStringWithContentsOfURL(uri);
        if (contents != null) {
            return parseText(contents);
        }
        else {
            return null;
        }
    }

    /**
     * A null string, or a parse that yields no value, both give null; otherwise the parsed value
     * is converted with toNative.
     */
    public static Object parseText(String text) {
        if (text != null) {
            BonValue value = BonParser.parse(text);
            if (value != null) {
                return value.toNative();
            }
        }
        return null;
    }
}
