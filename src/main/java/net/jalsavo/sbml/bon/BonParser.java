/*
 * Turns JSON text into a BonValue tree. The stream and reader overloads read all the text into one
 * string and hand it to the native parser.
 */
package net.jalsavo.sbml.bon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BonParser {

    public static BonValue parse(String json) {
        return nativeParseValue(json);
    }

    public static BonValue parse(InputStream inputStream) throws IOException {
        return parse(new InputStreamReader(inputStream, "UTF-8"));
    }

    /**
     * Each line is followed by a newline, so CRLF endings become LF and a final newline is always
     * added. The reader is closed once the text is read.
     */
    public static BonValue parse(InputStreamReader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);

        StringBuilder builder = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }

        bufferedReader.close();

        return parse(builder.toString());
    }

    /**
     * Implemented outside Java through JNI; every parse overload ends here.
     */
    private native static BonValue nativeParseValue(String json);

}
