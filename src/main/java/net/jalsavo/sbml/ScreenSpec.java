/*
 * Mutable screen metrics; PageCompileParams copies several of them into a layout.
 */
package net.jalsavo.sbml;

public class ScreenSpec {
	public float width;
	public float height;
	public float statusBarHeight;
	public float edgeBottom;
	public float scale;
	public float density;
	public float dpFactor;
}
