package net.jalsavo.basekit.graphics;

public class FontSpec {
    public String family;
    public float size;
    public int weight;
    public int style;
    public boolean noScale;

    /**
     * Values are stored as given, with no range check on size or weight.
     */
    public FontSpec(String f, float s, int w, int stl, boolean nsc) {
        this.family = f;
        this.size = s;
        this.weight = w;
        this.style = stl;
        this.noScale = nsc;
    }
};
