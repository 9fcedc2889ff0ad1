/*
 * Node with a tag and string properties read from native code, plus a property lookup that falls
 * back to ancestors.
 */
package net.jalsavo.sbml;

public class ElementNode extends Node {
	
	public ElementNode(long nativeNode) {
		super(nativeNode);
	}

	private native String nativeGetProperty(long nativeNode, String key);
	private native String nativeGetTag(long nativeNode);
	
	/**
	 * Checks this node, then each parent in turn, and returns the first non-null value; for
	 * example, a key unset here but set on the grandparent returns the grandparent's value, and
	 * null means no node up to the root has it.
	 */
	public String getDeepProperty(String key) {
        ElementNode currentNode = this;
		while (currentNode != null) {
			String value = currentNode.getProperty(key);
			if (value != null)
				return value;
			currentNode = currentNode.getParent();
		}
		return null;
	}

	public String getProperty(String key) {
		return nativeGetProperty(mNativeNode, key);
	}

	public String getTag() {
		return nativeGetTag(mNativeNode);
	}
}
