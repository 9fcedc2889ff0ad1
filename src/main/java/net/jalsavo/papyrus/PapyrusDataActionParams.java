/*
 * Wraps a dictionary of action data as action params, keeping only non-empty strings and numbers
 * converted to strings. It answers property listing and lookup from that copy, through inherited
 * prefix, property-mapping and extra-value helpers.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;

public class PapyrusDataActionParams extends PapyrusActionParams
{
    private HashMap<String, Object> mDataDict;

    public PapyrusDataActionParams(HashMap<String, Object> dict) {
        // Any other value type is dropped. For example, {a:"x", b:"", c:3, d:true} keeps a as "x"
        // and c as "3".
        HashMap<String, Object> dataDict = new HashMap<String, Object>(dict.size());
        for(String key : dict.keySet()) {
            Object value = dict.get(key);
            if(value instanceof String) {
                if(((String)value).length() > 0) {
                    dataDict.put(key, (String)value);
                }
            } else if(value instanceof Number) {
                String stringValue = value.toString();
                if(stringValue.length() > 0) {
                    dataDict.put(key, stringValue);
                }
            }
        }
        mDataDict = new HashMap<String, Object>(dataDict);
    }

    @Override
    public ArrayList<String> getProperties() {
        // With a prefix set, only keys starting with it are listed.
        if(getPrefix() != null) {
            ArrayList<String> properties = new ArrayList<String>();
            for(String key : mDataDict.keySet()) {
                if(NSString.hasPrefix(key, getPrefix())) {
                    properties.add(key);
                }
            }
            return properties;
        } else {
            return new ArrayList<String>(mDataDict.keySet());
        }
    }

    @Override
    public String valueForProperty(String property) {
        // The property is first mapped by getActualProperty, and an extra value for it takes
        // precedence over the stored data.
        property = getActualProperty(property);
        String extraValue = getExtraValueForProperty(property);
        if(extraValue != null) {
            return extraValue;
        }
        return NSDictionary.getStringForKey(mDataDict, property);
    }
}
