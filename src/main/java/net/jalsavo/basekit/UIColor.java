package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class UIColor {

    /**
     * Reads "#RGB", "#RRGGBB" or "#RRGGBBAA" (the alpha comes last, as in CSS, so "#00000077" is
     * black at 0x77). The "#" may be left out. Anything else gives Color.TRANSPARENT.
     */
    public static int getColorFromString(String string) {
        if (string == null) {
            return Color.TRANSPARENT;
        }
        String hex = string.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            if (hex.length() == 3) {
                int r = Integer.parseInt(hex.substring(0, 1), 16);
                int g = Integer.parseInt(hex.substring(1, 2), 16);
                int b = Integer.parseInt(hex.substring(2, 3), 16);
                return Color.rgb(r * 17, g * 17, b * 17);
            }
            if (hex.length() == 6) {
                return (int) (0xFF000000L | Long.parseLong(hex, 16));
            }
            if (hex.length() == 8) {
                long rgba = Long.parseLong(hex, 16);
                return (int) (((rgba & 0xFF) << 24) | (rgba >> 8));
            }
        } catch (NumberFormatException e) {
        }
        return Color.TRANSPARENT;
    }

    /**
     * Replaces the alpha of color with alpha (0 to 255); 0x4C gives about 30 % opacity.
     */
    public static int getColorWithAlphaComponent(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * A drawable that tiles the image in both directions. An image without a bitmap (a stretched
     * image) gives its own drawable; no image gives a transparent drawable.
     */
    public static Drawable getColorWithPatternImage(UIImage image) {
        Bitmap bitmap = (image != null) ? image.getBitmap() : null;
        if (bitmap == null) {
            return (image != null) ? image.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
        }
        BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return drawable;
    }
}
