/*
 * Box for an embedded object whose direct and deep properties are answered by native code, not by
 * the Java walk in ElementNode.
 */
package net.jalsavo.sbml;

public class ObjectBox extends Box {
	
	public ObjectBox(long nativeBox) {
		super(nativeBox);
	}
	
	private native String nativeGetDeepProperty(long nativeBox, String key);
	private native String nativeGetProperty(long nativeBox, String key);

	public String getDeepProperty(String key) {
		return nativeGetDeepProperty(mNativeBox, key);
	}

	public String getProperty(String key) {
		return nativeGetProperty(mNativeBox, key);
	}
}
