/*
 * Carries a map through an Intent as a JSON string extra. putExtra writes it and
 * getDictionaryExtra parses it back, returning null when the key is absent.
 */
package net.jalsavo.basekit;

import android.content.Intent;

import java.util.HashMap;

public class IntentUtils {

    public static HashMap<String,Object> getDictionaryExtra(Intent intent, String key)
    {
        String text = intent.getStringExtra(key);
        if (text != null) {
            return (HashMap)BKJsonParser.parseText(text);
        }
        return null;
    }

    public static void putExtra(Intent intent, String key, HashMap<String,Object> dictionary)
    {
        intent.putExtra(key, BKJsonWriter.stringWithValue(dictionary) );
    }
}
