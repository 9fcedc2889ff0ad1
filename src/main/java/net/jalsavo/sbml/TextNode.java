/*
 * Node type for text children from Section.getChildNodeAt, reading its text natively.
 */
package net.jalsavo.sbml;

public class TextNode extends Node {
	public TextNode(long nativeNode) {
		super(nativeNode);
	}
	
	public String getText() {
		return nativeGetText(mNativeNode);
	}
	
	private native String nativeGetText(long nativeNode);
}
