/*
 * parse reads only the first value in the text and passes its token to readValue, which recurses
 * into maps and arrays. A null value leaves its key out of a map. Any parser error, or a map or
 * array that is never closed, makes parse return null.
 */
package net.jalsavo.sbml.bon;

/*
 * Stands in for the BON reader inside the native library libsbml: BON is lenient JSON whose
 * scalars all come back as strings (numbers keep their written text, true/false become yes/no,
 * null is left out). Parsing is handed on to Jackson's lenient read features. Null on an error.
 */
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class BonReader {

    private static final JsonFactory sFactory = JsonFactory.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_YAML_COMMENTS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
            .enable(JsonReadFeature.ALLOW_MISSING_VALUES)
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_TRAILING_DECIMAL_POINT_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
            .build();

    private BonReader() {}

    public static BonValue parse(String text) {
        if (text == null)
            return null;
        try (JsonParser parser = sFactory.createParser(text)) {
            JsonToken token = parser.nextToken();
            if (token == null)
                return null;
            return readValue(parser, token);
        } catch (Exception e) {
            return null;
        }
    }

    private static BonValue readValue(JsonParser parser, JsonToken token) throws java.io.IOException {
        switch (token) {
            case START_OBJECT: {
                BonMap map = new BonMap();
                JsonToken t;
                while ((t = parser.nextToken()) == JsonToken.FIELD_NAME) {
                    String key = parser.currentName();
                    BonValue value = readValue(parser, parser.nextToken());
                    if (value != null)
                        map.put(key, value);
                }
                if (t != JsonToken.END_OBJECT)
                    throw new java.io.IOException("unterminated map");
                return new BonValue(map);
            }
            case START_ARRAY: {
                BonArray array = new BonArray();
                JsonToken t;
                while ((t = parser.nextToken()) != JsonToken.END_ARRAY) {
                    if (t == null)
                        throw new java.io.IOException("unterminated array");
                    array.add(readValue(parser, t));
                }
                return new BonValue(array);
            }
            case VALUE_TRUE:
                return new BonValue("yes");
            case VALUE_FALSE:
                return new BonValue("no");
            case VALUE_NULL:
                return null;
            case VALUE_STRING:
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return new BonValue(parser.getText());
            default:
                throw new java.io.IOException("unexpected " + token);
        }
    }
}
