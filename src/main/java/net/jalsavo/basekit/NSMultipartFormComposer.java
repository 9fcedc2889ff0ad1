/*
 * Builds a text body in which each map value's encoded part sits between delimiter lines that
 * share one random boundary, followed by a closing boundary line.
 */
package net.jalsavo.basekit;

import java.util.HashMap;
import java.util.UUID;

public class NSMultipartFormComposer {

    public class FilePart {
        public String path;
        public NSRange range;
    }

    private static String encodeFilePart(FilePart part) {
        return "";
    }

    private static String encodePart(Object part) {
        if (part instanceof FilePart) {
            return encodeFilePart((FilePart)part);
        }
        return "";
    }

    public static String composeBody(HashMap<String, Object> body) {
        // A fresh random UUID is drawn on each call, so each body gets its own boundary.
        String boundary = UUID.randomUUID().toString();

        StringBuilder builder = new StringBuilder();
        for (String key : body.keySet()) {
            builder.append("--");
            builder.append(boundary);
            builder.append("\n");
            builder.append(encodePart(body.get(key)));
            builder.append("\n\n");
        }
        // The closing delimiter adds a trailing "--" after the boundary; an empty map yields only
        // this line.
        builder.append("--");
        builder.append(boundary);
        builder.append("--\n");
        
        return builder.toString();        
    }
}
