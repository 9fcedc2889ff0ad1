/*
 * Adapts a UIFont to the graphics Font type: ascent and descent come from the font's ascender and
 * descender, and text width comes from NSString's size measurement with that font.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.graphics.Font;

public class PapyrusFont extends Font {

    private UIFont mUIFont;

    public PapyrusFont(UIFont font) {
        mUIFont = font;
    }

    @Override
    public float ascent() {
        return mUIFont.ascender();
    }

    @Override
    public float descent() {
        return mUIFont.descender();
    }

    public UIFont getUIFont() {
        return mUIFont;
    }

    @Override
    public float measureText(String text) {
        return NSString.getSizeWithFont(text, mUIFont).width;
    }
}
