/*
 * Element node for an embedded object that adds nothing beyond ElementNode.
 */
package net.jalsavo.sbml;

public class ObjectNode extends ElementNode {
	public ObjectNode(long nativeNode) {
		super(nativeNode);
	}
}
