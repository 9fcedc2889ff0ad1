package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Typed counterpart of PapyrusObjectViewExport. Every call carries the BKScriptContext, and
 * geometry arrives as Point or Rect instead of Object, while completion dictionaries stay untyped
 * HashMaps.
 */
public interface PapyrusObjectViewExportImpl {
    Object scriptViewForKey( BKScriptContext scriptContext, String name, String property );
    Object scriptFormForIdentifier(BKScriptContext scriptContext, String name, String property);
	Object scriptDataForKey(BKScriptContext scriptContext, String name, Object dataDict);
	String scriptValueForProperty(BKScriptContext scriptContext, String name, Object component);
	void scriptGeometryForType(BKScriptContext scriptContext, String name, String property, Object value);
	void scriptMoveToPoint(BKScriptContext scriptContext, Point point, String animation, HashMap<String, Object> completion);
	void scriptCenterToPoint( BKScriptContext scriptContext, Point point, String animation, HashMap<String, Object> completion );
	void scriptChangeLayout(BKScriptContext scriptContext,Rect layout, String force, HashMap<String, Object> completion);
	String scriptFormatForProperty(BKScriptContext scriptContext, String name);
	void scriptPerformAction(BKScriptContext scriptContext,String identifierWithParams, HashMap<String, Object> completion);
	void scriptPropertyWithDataDict(BKScriptContext scriptContext,HashMap<String, Object> dataDict);
}
