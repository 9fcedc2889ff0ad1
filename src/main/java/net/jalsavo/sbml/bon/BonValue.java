/*
 * Wraps one node of a parsed document whose data is a String, a BonArray or a BonMap, and converts
 * it both ways. toNative and fromNative map it to and from plain ArrayList, HashMap and String
 * trees, and toJSON writes it as JSON text through JSONBuilder. Each toX accessor returns null for
 * data of another kind, which the getters in BonArray and BonMap rely on.
 */
package net.jalsavo.sbml.bon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BonValue {

    /**
     * Any object can be stored here, but only String, BonArray and BonMap are recognised; other
     * data reads as null and is written as JSON null.
     */
    private Object mData;

    public BonValue(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    public boolean isArray() {
        return mData instanceof BonArray;
    }

    public boolean isMap() {
        return mData instanceof BonMap;
    }

    public boolean isString() {
        return mData instanceof String;
    }

    public BonArray toArray() {
        return isArray() ? (BonArray)mData : null;
    }

    /**
     * An inner class with a private constructor, so it is created only through toJSON, which
     * appends one value tree into a single StringBuilder.
     */
    public class JSONBuilder {

        private StringBuilder sb = new StringBuilder();

        private JSONBuilder() {}

        @Override
        public String toString() {
            return sb.toString();
        }

        private void appendRaw(char c) {
            sb.append(c);
        }

        private void appendRaw(String s) {
            sb.append(s);
        }

        /**
         * Wraps the text in quotes and escapes quote, backslash, CR, LF, tab, form feed and
         * backspace. Every other character, including other control characters, is copied as it
         * is.
         */
        public void appendText(String text) {
            appendRaw("\"");

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                String s;
                switch (c) {
                    case '"':
                        s = "\\\"";
                        break;
                    case '\r':
                        s = "\\r";
                        break;
                    case '\f':
                        s = "\\f";
                        break;
                    case '\n':
                        s = "\\n";
                        break;
                    case '\t':
                        s = "\\t";
                        break;
                    case '\b':
                        s = "\\b";
                        break;
                    case '\\':
                        s = "\\\\";
                        break;
                    default:
                        appendRaw(c);
                        continue;
                }

                appendRaw(s);
            }

            appendRaw("\"");
        }

        /**
         * Writes v recursively. Maps and arrays set their closing bracket in s, which is appended
         * after their elements, while strings return early because appendText adds its own quotes.
         * For example, key a holding an array with the string x gives {"a":["x"]}.
         */
        public void appendValue(BonValue v) {
            String s;

            if (v.isMap()) {
                appendRaw("{");

                BonMap map = v.toMap();

                // Keys come out in HashMap iteration order, so the output order isn't fixed, and a
                // comma is written only when another key follows.
                Iterator<String> iter = map.keyIterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    appendText(key);
                    appendRaw(":");
                    appendValue(map.get(key));

                    if (iter.hasNext()) {
                        appendRaw(",");
                    }
                }

                s = "}";
            } else if (v.isArray()) {
                appendRaw("[");

                BonArray array = v.toArray();
                for (int i = 0; i < array.size(); i++) {
                    appendValue(array.get(i));
                    if (i < array.size() - 1) {
                        appendRaw(",");
                    }
                }

                s = "]";
            } else if (v.isString()) {
                appendText(v.toString());
                return;
            } else {
                s = "null";
            }

            appendRaw(s);
        }

    }

    /**
     * Strings are returned as they are, arrays and maps are rebuilt recursively into new ArrayList
     * and HashMap instances, and any other data gives null.
     */
    public Object toNative() {
        if (isString()) {
            return mData;
        } else if (isArray()) {
            ArrayList<Object> arrayList = new ArrayList<Object>();

            ArrayList<BonValue> valueList = toArray().values();
            for (int i = 0; i < valueList.size(); i++) {
                arrayList.add(valueList.get(i).toNative());
            }

            return arrayList;
        } else if (isMap()) {
            HashMap<String,Object> hashMap = new HashMap<String,Object>();

            BonMap bonMap = toMap();
            Iterator<String> iter = bonMap.keyIterator();
            while (iter.hasNext()) {
                String key = iter.next();
                BonValue value = bonMap.get(key);
                hashMap.put(key, value.toNative());
            }

            return hashMap;
        }

        return null;
    }

    /**
     * Only String, ArrayList and HashMap (or their subclasses) are converted. For a map, entries
     * whose key is not a String are dropped.
     */
    public static BonValue fromNative(Object data) {
        if (data instanceof String) {
            return new BonValue((String) data);
        } else if (data instanceof ArrayList) {
            BonArray array = new BonArray();

            ArrayList<Object> arrayList = (ArrayList<Object>)data;

            for (int i = 0; i < arrayList.size(); i++) {
                array.add(fromNative(arrayList.get(i)));
            }

            return new BonValue(array);
        } else if (data instanceof HashMap) {
            BonMap map = new BonMap();

            HashMap<Object,Object> hashMap = (HashMap<Object,Object>)data;
            for (Map.Entry<Object,Object> entry : hashMap.entrySet()) {
                if (entry.getKey() instanceof String) {
                    map.put((String)entry.getKey(), fromNative(entry.getValue()));
                }
            }

            return new BonValue(map);
        }

        // Anything else, including null or a number, becomes an empty string value rather than
        // null.
        return new BonValue("");
    }

    public String toJSON() {
        JSONBuilder builder = new JSONBuilder();
        builder.appendValue(this);
        return builder.toString();
    }

    public BonMap toMap() {
        return isMap() ? (BonMap)mData : null;
    }

    @Override
    public String toString() {
        return isString() ? (String)mData : null;
    }

}
