package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Side;

public class UIGeometry {

    /**
     * The UIKit name of graphics.Side: the same four floats, given (top, right, bottom, left).
     */
    public static class UIEdgeInsets extends Side {
        public UIEdgeInsets(float top, float right, float bottom, float left) {
            super(top, right, bottom, left);
        }
    }
}
