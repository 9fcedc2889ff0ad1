/*
 * Parses "#AARRGGBB" color strings into packed Android color ints; any other form gives opaque
 * black.
 */
package net.jalsavo.basekit;

import android.graphics.Color;

public class AttributeUtils
{
    /**
     * Maps one hex digit of either case to 0–15; any other character counts as 0, so "#GG000000"
     * gets alpha 0.
     */
    private static int fromHex(char ch)
    {
        if (ch >= '0' && ch <= '9')
            return (ch - '0');
        if (ch >= 'a' && ch <= 'f')
            return (ch + 10 - 'a');
        if (ch >= 'A' && ch <= 'F')
            return (ch + 10 - 'A');
        return 0;
    }

    public static int getColorForValue(String value)
    {
        int alpha = 255;
        int red = 0;
        int green = 0;
        int blue = 0;
        // Only exact 9-character strings are decoded, e.g. "#80FF0000" gives alpha 128 and red
        // 255, a half-transparent red; value must not be null.
        if (value.length() == 9 && value.charAt(0) == '#')
        {
            alpha = fromHex(value.charAt(1)) * 16 + fromHex(value.charAt(2));
            red = fromHex(value.charAt(3)) * 16 + fromHex(value.charAt(4));
            green = fromHex(value.charAt(5)) * 16 + fromHex(value.charAt(6));
            blue = fromHex(value.charAt(7)) * 16 + fromHex(value.charAt(8));
        }
        return Color.argb(alpha, red, green, blue);
    }
}
