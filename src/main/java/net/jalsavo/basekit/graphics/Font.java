/*
 * Abstract font metrics: subclasses supply text width, ascent and descent, and lineHeight combines
 * the last two.
 */
package net.jalsavo.basekit.graphics;

abstract public class Font {
    public static int STYLE_ITALIC = 0x0001;

    public static int WEIGHT_NORMAL = 400;
    public static int WEIGHT_BOLD = 700;

    public abstract float measureText(String text);

    public abstract float ascent();
    public abstract float descent();

    /**
     * Subtracts descent, so a descent given as a negative offset (ascent 10, descent -3) yields a
     * line height of 13.
     */
    public float lineHeight() {
        return this.ascent() - this.descent();
    }
}
