/*
 * Base wrapper for a native tree node handle, giving offset, volume, parent and root lookups;
 * subclasses add element, section and document behaviour. Each wrapper disposes its handle when it
 * is finalized.
 */
package net.jalsavo.sbml;

public class Node {
	
	protected final long mNativeNode;

	public Node(long nativeNode) {
		mNativeNode = nativeNode;
	}

	/**
	 * Overloads rather than overrides Object.equals, so only calls with a Node-typed argument
	 * compare handles, while collections still use identity.
	 */
	public boolean equals(Node node) {
		return (node != null && mNativeNode == node.mNativeNode);
	}

	private native long nativeGetOffset(long nativeNode);
	private native long nativeGetParent(long nativeNode);
	private native long nativeGetVolume(long nativeNode);

	/**
	 * Follows parent handles until native code returns zero and wraps the last one, so for a root
	 * node it wraps its own handle in a new Document.
	 */
	public Document getDocument() {
		long node = mNativeNode;
		while (true) {
			long parentNode = nativeGetParent(node);
			if (parentNode == 0)
				break;
			node = parentNode;
		}
		return new Document(node);
	}
	
	public long getOffset() {
		return nativeGetOffset(mNativeNode);
	}

	public Section getParent() {
		long sectionNode = nativeGetParent(mNativeNode);
		if (sectionNode != 0)
			return new Section(sectionNode);
		else
			return null;
	}

	public long getVolume() {
		return nativeGetVolume(mNativeNode);
	}

	private native long nativeDisposeNode(long nativeNode);
	@Override
	public void finalize() {
		nativeDisposeNode(mNativeNode);
	}
}
