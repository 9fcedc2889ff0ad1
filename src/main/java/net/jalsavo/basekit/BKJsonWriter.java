package net.jalsavo.basekit;

import a3.j_2;

import h3.r_2;

/**
 * Writes any value as JSON text. It never throws on values that cannot be serialized.
 */
public class BKJsonWriter {
    /**
     * Created once and reused for every call.
     */
    private static h3.q_2 sObjectMapper = new h3.q_2();
    public static String stringWithValue(Object o) {
        // Starts as the JSON literal null, so a failed write still returns parseable text.
        String s = "null";
        try {
            s = new r_2(sObjectMapper, sObjectMapper.p).b(o);
        } catch (j_2 e) {
            // values that cannot be serialized are written as "null"
        }
        return s;
    }
}
