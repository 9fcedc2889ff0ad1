/*
 * Handle to a native style whose named properties can be read and changed in place.
 */
package net.jalsavo.sbml;

public class Style {
	private final long mNativeStyle;
	
	public Style(long nativeStyle) {
		mNativeStyle = nativeStyle;
	}
	
	/**
	 * Two Style wrappers are equal when they hold the same native handle, even if they are
	 * separate objects.
	 */
	@Override
	public boolean equals(java.lang.Object object) {
		if (object == this)
			return true;
		if (object instanceof Style)
			return ((Style) object).mNativeStyle == mNativeStyle;
		// For objects that are not Style, Object.equals compares identity, which has already
		// failed here.
		return super.equals(object);
	}
	
	public String getName() {
		return nativeGetName(mNativeStyle);
	}
	
	/**
	 * Returns the whole property set as a PropMap. Single properties are read, written and removed
	 * through the native style itself.
	 */
	public PropMap getProperties() {
		return nativeGetProperties(mNativeStyle);
	}
	
	public String getProperty(String name) {
		return nativeGetProperty(mNativeStyle, name);
	}
	
	public void removeProperty(String name) {
		nativeRemoveProperty(mNativeStyle, name);
	}
	
	public void setProperty(String name, String value) {
		nativeSetProperty(mNativeStyle, name, value);
	}
	
	private native String nativeGetName(long nativeStyle);
	private native PropMap nativeGetProperties(long nativeStyle);
	private native String nativeGetProperty(long nativeStyle, String name);
	private native void nativeRemoveProperty(long nativeStyle, String name);
	private native void nativeSetProperty(long nativeStyle, String name, String value);
}
