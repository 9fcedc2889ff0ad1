/*
 * Root node of a compiled document, adding lookups over the whole tree: section by id or by key
 * and value, anchor and index maps, style names and locations, text ranges and volume. Each method
 * passes the root's native handle to a native call. Section lookups turn a zero handle into null,
 * and the maps and arrays are returned as native code builds them.
 */
package net.jalsavo.sbml;

import java.util.Map;

public class Document extends Section {

	public Document(long nativeNode) {
		super(nativeNode);
	}

	private native long nativeFindSectionById(long nativeNode, String value);
	private native long nativeFindSectionForKey(long nativeNode, String key, String value);
	private native Map<String, long[]> nativeGetAnchorMap(long nativeNode);
	private native Map<String, long[]> nativeGetIndexMap(long nativeNode);
	private native String[] nativeGetOrderedStyleNames(long nativeNode);
	private native long nativeGetStyleLocation(long nativeNode, String style);
	private native Map<String, Style> nativeGetStyleMap(long nativeNode);
	private native String nativeGetText(long nativeNode, long offset, long length);
	private native long nativeGetVolume(long nativeNode);

	/**
	 * Each call makes a new Section wrapper, so two results for the same section match only
	 * through Node.equals(Node), which compares handles.
	 */
	public Section findSectionById(String value) {
		long sectionNode = nativeFindSectionById(mNativeNode, value);
		if (sectionNode != 0)
			return new Section(sectionNode);
		else
			return null;
	}
	public Section findSectionForKey(String key, String value) {
		long sectionNode = nativeFindSectionForKey(mNativeNode, key, value);
		if (sectionNode != 0)
			return new Section(sectionNode);
		else
			return null;
	}
	public Map<String, long[]> getAnchorMap() {
		return nativeGetAnchorMap(mNativeNode);
	}
	public Map<String, long[]> getIndexMap() {
		return nativeGetIndexMap(mNativeNode);
	}
	public String[] getOrderedStyleNames() {
		return nativeGetOrderedStyleNames(mNativeNode);
	}
	public long getStyleLocation(String style) {
		return nativeGetStyleLocation(mNativeNode, style);
	}
	public Map<String, Style> getStyleMap() {
		return nativeGetStyleMap(mNativeNode);
	}
	public String getText(long offset, long length) {
		return nativeGetText(mNativeNode, offset, length);
	}
	/**
	 * Overrides Node.getVolume with a document-level native call instead of the node-level one.
	 */
	@Override
	public long getVolume() {
		return nativeGetVolume(mNativeNode);
	}
}
