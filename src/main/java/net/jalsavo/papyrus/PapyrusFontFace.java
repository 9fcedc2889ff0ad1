package net.jalsavo.papyrus;

/**
 * One entry of a book's fonts.bon: a font family at a weight and style, and the file it comes
 * from.
 */
public class PapyrusFontFace {
    public String family;
    public int weight;
    public int style;
    public String src;

    public PapyrusFontFace(String family, int weight, int style, String src) {
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.src = src;
    }
}
