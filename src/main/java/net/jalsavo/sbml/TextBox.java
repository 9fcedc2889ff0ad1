/*
 * Box type for text boxes from Page.getBoxAt, reading its text through the inherited native
 * handle.
 */
package net.jalsavo.sbml;

public class TextBox extends Box {
	public TextBox(long nativeBox) {
		super(nativeBox);
	}

	public String getText() {
		return nativeGetText(mNativeBox);
	}
	
	private native String nativeGetText(long nativeBox);
}
