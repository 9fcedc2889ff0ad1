/*
 * Creates fonts for the compiler, books and pages; subclasses implement the five-argument
 * createFont, and the FontSpec overload maps spec fields onto it.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.Font;
import net.jalsavo.basekit.graphics.FontSpec;

public abstract class FontFactory {
	public abstract Font createFont(String name, float size, int weight, int variant, boolean fixed);
	/**
	 * fontSpec.style goes into variant and fontSpec.noScale into fixed.
	 */
	public Font createFont(FontSpec fontSpec) {
		return createFont(fontSpec.family, fontSpec.size, fontSpec.weight, fontSpec.style, fontSpec.noScale);
	}
}
