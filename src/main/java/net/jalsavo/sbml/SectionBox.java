/*
 * Box type that Page.getBoxAt returns for section boxes; it adds nothing to Box.
 */
package net.jalsavo.sbml;

public class SectionBox extends Box {
	public SectionBox(long nativeBox) {
		super(nativeBox);
	}
	
}
