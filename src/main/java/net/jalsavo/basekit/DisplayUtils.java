/*
 * Converts between dp and pixels by the display density, which is read from BaseKit on every call.
 */
package net.jalsavo.basekit;

public class DisplayUtils
{
    public static float getDensity()
    {
        return BaseKit.getDisplayMetrics().density;
    }

    public static float DP2PX(float dp)
    {
        return dp * getDensity();
    }

    public static float PX2DP(float px)
    {
        return px / getDensity();
    }

    public static float PXROUND(float px)
    {
        // Snaps down to a multiple of the density: at density 2.75, 10px becomes 10 - 1.75 = 8.25.
        return px - (px % getDensity());
    }
}
