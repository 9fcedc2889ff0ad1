package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;

/**
 * Action parameters read from the properties of a style on a page, taken when constructed.
 */
public class PapyrusPageActionParams extends PapyrusActionParams {
    private HashMap<String, Object> mDataDict;

    public PapyrusPageActionParams(PapyrusPage page, String styleName) {
        mDataDict = new HashMap<String, Object>(page.getParamsForStyle(styleName));
    }

    @Override
    public ArrayList<String> getProperties() {
        // With a prefix set, only keys starting with it are listed.
        if (getPrefix() != null) {
            ArrayList<String> properties = new ArrayList<String>();
            for (String key : mDataDict.keySet()) {
                if (NSString.hasPrefix(key, getPrefix())) {
                    properties.add(key);
                }
            }
            return properties;
        }
        return new ArrayList<String>(mDataDict.keySet());
    }

    @Override
    public String valueForProperty(String property) {
        String actualProperty = getActualProperty(property);
        // Extra values take precedence over the style's properties.
        String value = getExtraValueForProperty(actualProperty);
        if (value != null) {
            return value;
        }
        return NSDictionary.getStringForKey(mDataDict, actualProperty);
    }
}
