/*
 * Text range from offset to offset plus length, with colors and decoration used when drawing it.
 */
package net.jalsavo.sbml;

public class Selection {
	public long offset;
	public long length;
	public int textColor;
	public String textDecoration;
	public int highlightColor;
	
	public Selection() {
		offset = 0;
		length = 0;
		textColor = 0;
		textDecoration = "";
		highlightColor = 0;
	}
}
