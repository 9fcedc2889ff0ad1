/*
 * Turns a value into JSON text through one shared Jackson ObjectMapper; when serialization throws,
 * the text "null" is returned instead.
 */
package net.jalsavo.basekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BKJsonWriter {
    private static ObjectMapper sObjectMapper = new ObjectMapper();
    public static String stringWithValue(Object o) {
        String s = "null";
        try {
            s = sObjectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // values that cannot be serialized are written as "null"
        }
        return s;
    }
}
