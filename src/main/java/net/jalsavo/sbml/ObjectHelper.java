/*
 * Builds a FontSpec for a node and its property map in native code.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.FontSpec;

public class ObjectHelper {
	public static native FontSpec makeFontSpec(Node node, PropMap props);
}
