package net.jalsavo.basekit;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses JSON text into plain Java values: objects become HashMap (LinkedHashMap, keeping the key
 * order), arrays ArrayList, and numbers Integer, Long or Double.
 */
public class JsonParser {

    private static final ObjectMapper sObjectMapper = new ObjectMapper();

    public JsonParser() {
    }

    /**
     * Returns null for text that is not JSON.
     */
    public Object parseText(String text) {
        try {
            return sObjectMapper.readValue(text, Object.class);
        } catch (Exception ex) {
            return null;
        }
    }
}
