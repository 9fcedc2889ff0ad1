/*
 * Declares operations callable on a store view: reading data, firing actions, setting geometry and
 * properties, moving, centring and laying out, and looking up views, objects, groups and forms by
 * identifier.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;

public interface StoreBaseViewExport {
    Object data(String key, Object defaultValue);

    void action(String name, HashMap<String, Object> data);

    void geometry(String key, Object value, Object defaultValue);

    void property(HashMap<String, Object> data);

    /**
     * Point, animation and frame arguments are untyped Object here. The context-taking interface
     * uses Point, String and Rect for the same roles.
     */
    void move(Object point, Object animation, HashMap<String, Object> data);

    void center(Object point, Object animation, HashMap<String, Object> data);

    void layout(Object frame, Object animation, HashMap<String, Object> data);

    StoreBaseView.Bridge view(String identifier);

    PapyrusObjectView.Bridge object(String identifier);

    Object group(String identifier);

    Object form(String ownerId, Object backIdentifier);

}
