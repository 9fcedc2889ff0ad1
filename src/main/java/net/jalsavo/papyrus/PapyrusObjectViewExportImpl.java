/*
 * Declares the implementer side of the script operations. Each method has a script prefix and
 * takes the script context first. The lookups for views, forms, data, values and formats return a
 * result, while the geometry, move, center, layout, action and property calls return nothing.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Typed counterpart of PapyrusObjectViewExport. Every call carries the BKScriptContext, and
 * geometry arrives as Point or Rect instead of Object, while option dictionaries stay untyped
 * HashMaps.
 */
public interface PapyrusObjectViewExportImpl {
    /**
     * Unlike the untyped view(), both the object key and the property key are Strings here.
     */
    Object scriptViewForKey( BKScriptContext scriptContext, String key, String property );
    Object scriptFormForIdentifier(BKScriptContext scriptContext, String identifier, String notifier);
	Object scriptDataForKey(BKScriptContext scriptContext, String key, Object defaultValue);
	String scriptValueForProperty(BKScriptContext scriptContext, String property, Object handler);
	void scriptGeometryForType(BKScriptContext scriptContext, String type, String identifier, Object handler);
	void scriptMoveToPoint(BKScriptContext scriptContext, Point point, String identifier, HashMap<String, Object> options);
	void scriptCenterToPoint( BKScriptContext scriptContext, Point point, String identifier, HashMap<String, Object> options );
	void scriptChangeLayout(BKScriptContext scriptContext,Rect layout, String identifier, HashMap<String, Object> options);
	String scriptFormatForProperty(BKScriptContext scriptContext, String property);
	void scriptPerformAction(BKScriptContext scriptContext,String action, HashMap<String, Object> options);
	void scriptPropertyWithDataDict(BKScriptContext scriptContext,HashMap<String, Object> properties);
}
