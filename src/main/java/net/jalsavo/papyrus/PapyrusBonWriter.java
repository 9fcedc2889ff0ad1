package net.jalsavo.papyrus;

import a3.j_2;

import h3.q_2;
import h3.r_2;

import net.jalsavo.basekit.NSString;

public class PapyrusBonWriter {

    /* ===== FIELDS ===== */

    private static q_2 sObjectMapper = new q_2();

    /* ===== STATIC METHODS ===== */

    public static String stringWithValue(Object value) {
        try {
            // One static mapper serves every call; a j_2 yields null instead of an exception.
            return new r_2(sObjectMapper, sObjectMapper.p).b(value);
        }
        catch (j_2 e) {
            return null;
        }
    }

    /**
     * False when the value can't be turned into text; otherwise the result of writeToFile.
     */
    public static boolean writeValueToFile(Object value, String path, boolean atomically) {
        String text = stringWithValue(value);
        if (text != null) {
            return NSString.writeToFile(text, path, atomically);
        }
        return false;
    }
}
