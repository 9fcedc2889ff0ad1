/*
 * Wraps a graphics Rect for scripts. The constructor passes the empty BKScriptRectExport type to
 * JSObject and sets keys x, y, width and height from the rect, and getRect returns that same Rect.
 * The keys are set only at construction.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Rect;

public class BKScriptRect extends JSObject
implements BKScriptRectExport {

    public BKScriptRect(BKScriptContext scriptContext, Rect rect) {
        super(scriptContext, BKScriptRectExport.class);
        mRect = rect;
        JSObjectUtils.setValueForKey(scriptContext, this, "x", rect.x);
        JSObjectUtils.setValueForKey(scriptContext, this, "y", mRect.y);
        JSObjectUtils.setValueForKey(scriptContext, this, "width", mRect.width);
        JSObjectUtils.setValueForKey(scriptContext, this, "height", mRect.height);
    }

    // Properties

    public Rect getRect() {
        return mRect;
    }

    private Rect mRect;

}
