package net.jalsavo.papyrus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jalsavo.basekit.NSString;

public class PapyrusBonWriter {

    /* ===== FIELDS ===== */

    private static ObjectMapper sObjectMapper = new ObjectMapper();

    /* ===== STATIC METHODS ===== */

    public static String stringWithValue(Object value) {
        try {
            // One static mapper serves every call; a processing failure yields null instead of an
            // exception.
            return sObjectMapper.writer().writeValueAsString(value);
        }
        catch (JsonProcessingException e) {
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
