/*
 * Holds one embedded object's type, rectangle, node and properties, and answers questions that
 * need the node tree: the nearest id, the offset, the property names and whether an ancestor hides
 * it.
 */
package net.jalsavo.sbml;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalsavo.basekit.graphics.Rect;

public class Object {

	private final String mType;
	private final Rect mRect;
	private final Node mNode;
	private final PropMap mProps;

	public Object(String type, Rect rect, Node node, PropMap props) {
		mType = type;
		mRect = rect;
		mNode = node;
		mProps = props;
	}
	
	/**
	 * Starts at the node's parent rather than the node itself and takes the nearest id found up
	 * the chain.
	 */
	public String getElementID() {
		return mNode.getParent().getDeepProperty("id");
	}

	public Node getNode() {
		return mNode;
	}

	public long getOffset() {
		return mNode.getOffset();
	}

	/**
	 * Copies the keys into a new list in the iterator's order, so changing the list leaves the
	 * PropMap untouched.
	 */
	public ArrayList<String> getProperties() {
		ArrayList<String> result = new ArrayList<String>();
		Iterator<String> it = mProps.keyIterator();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}
	
	public PropMap getProps() {
		return mProps;
	}

	public Rect getRect() {
		return mRect;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Climbs from the node's parent toward the root; any ancestor whose display is "none" hides
	 * the object, and reaching the root without one returns true. The node's own properties are
	 * never checked.
	 */
	public boolean shouldDisplay() {
		Node node = mNode;
		while (true) {
			Section parent = node.getParent();
			if (parent == null)
				return true;
			String display = parent.getProperty("display");
			if (display != null && display.equals("none"))
				return false;
			node = parent;
		}
	}
}
