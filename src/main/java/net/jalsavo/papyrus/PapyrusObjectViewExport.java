package net.jalsavo.papyrus;

import java.util.HashMap;

/**
 * Arguments arrive as untyped Object and HashMap values; converting them is left to each
 * implementation.
 */
public interface PapyrusObjectViewExport {

	void action(String action, HashMap<String, Object> dict );
	void center(Object any, Object view, HashMap<String, Object> dict );
	Object data( String name, Object any );
	Object form(String formName, Object any );
	String format( String name );
	void geometry(String name, Object any, Object any2 );
	void layout(  Object any, Object view, HashMap<String, Object> dict);
	void move( Object any, Object view, HashMap<String, Object> dict );
	void property( HashMap<String, Object> dict );
	Object view(Object any, Object viewName );
	String value( Object any, Object string );

}
