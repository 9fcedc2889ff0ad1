/*
 * Result of image selection: the chosen file name and a scale factor.
 */
package net.jalsavo.sbml;

public class ImageSpec {
	public String fileName;
	public float scale;

	public ImageSpec(String fileName, float scale) {
		this.fileName = fileName;
		this.scale = scale;
	}
}
