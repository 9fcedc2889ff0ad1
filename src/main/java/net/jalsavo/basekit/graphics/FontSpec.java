/*
 * Plain mutable record of the attributes that describe a font request; the constructor copies its
 * arguments into public fields with no validation.
 */
package net.jalsavo.basekit.graphics;

public class FontSpec {
    public String family;
    public float size;
    public int weight;
    public int style;
    public boolean noScale;

    public FontSpec(String family, float size, int weight, int style, boolean noScale) {
        this.family = family;
        this.size = size;
        this.weight = weight;
        this.style = style;
        this.noScale = noScale;
    }
};
