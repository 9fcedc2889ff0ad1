/*
 * Declares the script-facing view operations with loosely typed Object arguments: performing
 * actions, moving, centering and laying out objects, reading data, values, formats and views,
 * geometry requests through a handler, and bulk property updates from a dictionary.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

public interface PapyrusObjectViewExport {

	void action(String actionName, HashMap<String, Object> actionParams );
	void center(Object point, Object identifier, HashMap<String, Object> params );
	Object data( String key, Object defaultValue );
	Object form(String objectIdentifier, Object notifier );
	String format( String property );
	void geometry(String type, Object identifier, Object handler );
	void layout(  Object frameStruct, Object identifier, HashMap<String, Object> options);
	void move( Object pointStruct, Object identifier, HashMap<String, Object> options );
	void property( HashMap<String, Object> dataDict );
	Object view(Object objectIdentifier, Object propertyKey );
	String value( Object property, Object handler );

}
