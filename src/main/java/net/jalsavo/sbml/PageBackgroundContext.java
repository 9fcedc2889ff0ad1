/*
 * Immutable background of a page: a color plus an image name and type.
 */
package net.jalsavo.sbml;

public class PageBackgroundContext {
	public final int color;
	public final String imageName;
	public final String imageType;

	public PageBackgroundContext(int color, String imageName, String imageType) {
		this.color = color;
		this.imageName = imageName;
		this.imageType = imageType;
	}
}
