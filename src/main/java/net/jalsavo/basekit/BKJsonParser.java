/*
 * Parses JSON from a string, a file, a URL or a base64 data URL into an object. Each source is
 * read as text and handed to parseText, and any step that yields null text makes the result null.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BKJsonParser {

    public static Object parseText(String text) {
        JsonParser p = new JsonParser();
        if (text != null) {
            return p.parseText(text);
        }
        return null;
    }

    public static Object parseContentsOfFile(String path) {
        Object result = null;
        String text = NSString.getStringWithContentsOfFile(path);
        if (text != null) {
            result = parseText(text);
        }
        return result;
    }

    public static Object parseContentsOfURL(Uri url) {
        Object result = null;
        String text = NSString.getStringWithContentsOfURL(url);
        if (text != null) {
            result = parseText(text);
        }
        return result;
    }

    public static Object parseDataURL(String dataURL) {
        Object result = null;
        if (dataURL == null) {
            return result;
        }
        // The pattern is searched with find, so the prefix may sit anywhere in the string, and the
        // rest of that line after it is taken as base64.
        Pattern p = Pattern.compile("data:application/json;base64,(.+)");
        Matcher m = p.matcher(dataURL);
        if (m.find()) {
            byte []data = NSData.getDataFromBase64String(m.group(1));
            if (data != null) {
                result = parseText(NSString.getStringWithData(data));
            }
        }
        return result;
    }

}
