/*
 * Wraps a graphics Point for scripts. The constructor passes the empty BKScriptPointExport type to
 * JSObject and sets keys x and y from the point, and getPoint returns that Point.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Point;

public class BKScriptPoint extends JSObject
implements BKScriptPointExport {

    public BKScriptPoint(BKScriptContext scriptContext, Point point) {
        super(scriptContext, BKScriptPointExport.class);
        mPoint = point;
        JSObjectUtils.setValueForKey(scriptContext, this, "x", point.x);
        JSObjectUtils.setValueForKey(scriptContext, this, "y", mPoint.y);
    }

    // Properties

    public Point getPoint() {
        return mPoint;
    }

    private Point mPoint;
}
