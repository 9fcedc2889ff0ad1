/*
 * Carries the inputs for compiling a book: source file list, page layout, property map, screen
 * density and a spacing scale. Instances come from load, which hands parsing of the text, together
 * with the files and screen spec, to native code. The private constructor sets spacingScale to 1,
 * so spacing is unscaled unless a caller changes the public field.
 */
package net.jalsavo.sbml;

import java.util.ArrayList;

public class BookCompileParams {

	public float density;
	public ArrayList<String> files;
	public Book.Layout layout;
	public PropMap props;
	public float spacingScale;

	private BookCompileParams(ArrayList<String> files, Book.Layout layout, PropMap props, float density) {
		this.files = files;
		this.layout = layout;
		this.props = props;
		this.density = density;
		this.spacingScale = 1.f;
	}

	// static methods /////////////////////////////////////////////////////////////////////////////

	private static native BookCompileParams nativeLoad(String text, ArrayList<String> files,
		ScreenSpec screenSpec);

	// public methods /////////////////////////////////////////////////////////////////////////////

	public static BookCompileParams load(String text, ArrayList<String> files,
		ScreenSpec screenSpec) {
		return nativeLoad(text, files, screenSpec);
	}
}
