/*
 * Wraps a native layout box handle and reads its rectangle and its section from native code.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.Rect;

public class Box {
	final protected long mNativeBox;

	public Box(long nativeBox) {
		mNativeBox = nativeBox;
	}
	public Rect getRect() {
		return nativeGetRect(mNativeBox);
	}
	private native Rect nativeGetRect(long nativeBox);
	/**
	 * A zero section handle from native code becomes null.
	 */
	public Section getSection() {
		long sectionNode = nativeGetSection(mNativeBox);
		if (sectionNode != 0)
			return new Section(sectionNode);
		else
			return null;
	}
	private native long nativeGetSection(long nativeBox);
}
