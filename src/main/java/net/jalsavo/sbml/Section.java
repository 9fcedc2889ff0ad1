/*
 * Section node of a parsed document that exposes its children, its text and ancestry through
 * native calls on the inherited handle. Child handles are wrapped by type, and a zero handle gives
 * null.
 */
package net.jalsavo.sbml;

public class Section extends ElementNode {
	/**
	 * One-element out buffer for the child type code, created on first use and reused by each
	 * later getChildNodeAt call.
	 */
	private char[] mNodeType = null;

	public Section(long nativeNode) {
		super(nativeNode);
	}
	
	/**
	 * Character codes from native select the wrapper: 's' gives Section, 't' gives TextNode, and
	 * anything else gives a plain Node. Index positions count all child nodes, not only sections.
	 */
	public Node getChildNodeAt(int index) {
		final char NODE_TYPE_TEXT = 't';
		final char NODE_TYPE_SECTION = 's';
		
		if (mNodeType == null)
			mNodeType = new char[1];

		long nativeNode = nativeGetChildNodeAt(mNativeNode, index, mNodeType);
		if (nativeNode != 0) {
			char type = mNodeType[0];
			
			if (type == NODE_TYPE_SECTION)
				return new Section(nativeNode);
			else if (type == NODE_TYPE_TEXT)
				return new TextNode(nativeNode);
			else
				return new Node(nativeNode);
		}
		return null;
	}

	public int getChildNodeCount() {
		return nativeGetChildNodeCount(mNativeNode);
	}
	
	/**
	 * Counts only child sections, so the same index can refer to a different child than
	 * getChildNodeAt.
	 */
	public Section getChildSectionAt(int index) {
		long nativeSection = nativeGetChildSectionAt(mNativeNode, index);
		return nativeSection==0 ? null : new Section(nativeSection);
	}
	
	public int getChildSectionCount() {
		return nativeGetChildSectionCount(mNativeNode);
	}
	
	public String getText() {
		return nativeGetText(mNativeNode);
	}
	
	/**
	 * Reads the other node's handle directly, so passing null throws NullPointerException.
	 */
	public boolean isAncestorOf(Node otherNode) {
		return nativeIsAncestorOf(mNativeNode, otherNode.mNativeNode);
	}
	
	private native long nativeGetChildNodeAt(long nativeNode, int index, char[] nodeType);
	private native int nativeGetChildNodeCount(long nativeNode);
	private native long nativeGetChildSectionAt(long nativeNode, int index);
	private native int nativeGetChildSectionCount(long nativeNode);
	private native String nativeGetText(long nativeNode);
	private native boolean nativeIsAncestorOf(long nativeNode, long otherNativeNode);
}
