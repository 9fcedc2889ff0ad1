/*
 * Presents the properties of an object's view as action parameters. The properties are copied into
 * a private map when the params are built, so later changes to the view's map are not seen. A view
 * that is absent gives an empty parameter set.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;

public class PapyrusObjectActionParams extends PapyrusActionParams {
    private HashMap<String,Object> mDataDict;

    public PapyrusObjectActionParams(PapyrusObject object) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        // The cast requires the object's view to be a PapyrusObjectView, or be null; any other
        // view type throws ClassCastException.
        PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
        if (objectView != null) {
            // Copy the view's current property -> value dictionary.
            dataDict.putAll(objectView.getProperties());
        }
        mDataDict = new HashMap<String,Object>(dataDict);
    }

    @Override
    public ArrayList<String> getProperties() {
        // With a prefix set, only keys that begin with that prefix are listed. Without one, every
        // key is listed, in HashMap order.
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
        // An extra value for the resolved name takes precedence over the copied view properties;
        // the copied map is used only when no extra value exists.
        String value = getExtraValueForProperty(actualProperty);
        if (value != null) {
            return value;
        }
        return NSDictionary.getStringForKey(mDataDict, actualProperty);
    }
}
