/*
 * Context-taking counterparts of the store view's script operations. Each method receives the
 * calling BKScriptContext plus typed arguments. The methods pair with those of StoreBaseViewExport
 * by role, with points, frames, animations and identifiers narrowed to Point, Rect and String.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObjectView;

public interface StoreBaseViewExportImpl {
    Object scriptDataForKey(BKScriptContext context, String key, Object defaultValue);

    void scriptDidFireAction(BKScriptContext context, String name, HashMap<String, Object> data);

    /**
     * Unlike geometry in the export interface, value here is a String rather than an Object.
     */
    void scriptGeometryForType(BKScriptContext context, String key, String value, Object defaultValue);

    void scriptPropertyWithDataDict(BKScriptContext context, HashMap<String, Object> data);

    void scriptMoveToPoint(BKScriptContext context, Point point, String animation, HashMap<String, Object> data);

    void scriptCenterToPoint(BKScriptContext context, Point point, String animation, HashMap<String, Object> data);

    void scriptChangeLayout(BKScriptContext context, Rect frame, String animation, HashMap<String, Object> data);

    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);

    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);

    Object scriptGroupForIdentifier(BKScriptContext context, String identifier);

    /**
     * Both identifiers are Strings here, whereas the export's form takes ownerId and an untyped
     * back identifier.
     */
    Object scriptFormForIdentifier(BKScriptContext context, String identifier, String backIdentifier);
}
