/*
 * Gathers inputs for compiling pages: a mutable copy of the file list, a layout seeded from a
 * ScreenSpec, an empty PropMap and the density.
 */
package net.jalsavo.sbml;

import java.util.ArrayList;
import java.util.Arrays;

public class PageCompileParams {
	public ArrayList<String> files;
	public Page.Layout layout;
	public PropMap props;
	public float density;
	
	public PageCompileParams(String[] files, ScreenSpec screen) {
		// Margins stay 0, and the screen's scale and dpFactor are not copied.
		Page.Layout layout = new Page.Layout();
		layout.width = screen.width;
		layout.height = screen.height;
		layout.statusBarHeight = screen.statusBarHeight;
		layout.edgeBottom = screen.edgeBottom;
		
		this.files = new ArrayList<String>(Arrays.asList(files));
		this.layout = layout;
		this.props = new PropMap();
		this.density = screen.density;
	}
}
