/*
 * Adapts drawable descriptions (borders, images, lines, text, filled rectangles) to the inherited
 * canvas primitives, resolving each colour for the active theme first. A colour whose four
 * channels are all zero counts as "no colour": fills then become transparent, while lines and text
 * take the theme's default text colour. In the Night theme every other colour has its luminance
 * inverted while its hue is kept, so dark ink turns light on a dark page. The theme name is read
 * once in the constructor, so a theme change needs a new renderer.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

import net.jalsavo.basekit.UIImage;
import net.jalsavo.sbml.drawable.BorderDrawable;
import net.jalsavo.sbml.drawable.ImageDrawable;
import net.jalsavo.sbml.drawable.LinesDrawable;
import net.jalsavo.sbml.drawable.RectDrawable;
import net.jalsavo.sbml.drawable.ShadowDrawable;
import net.jalsavo.sbml.drawable.TextDrawable;

public class PapyrusPageRendererImpl extends PapyrusCanvas {

    private int mDefaultTextColor;  // 기본 text color
    /**
     * Set only for the exact, case-sensitive theme name "Night"; every colour resolver checks it.
     */
    private boolean mUsesNightTheme;

    public PapyrusPageRendererImpl(String theme) {
        // Looked up once here and handed out for any line or text drawable that has no colour of
        // its own.
        mDefaultTextColor = PapyrusThemeData.getSharedData().getTextColorForTheme(theme);
        mUsesNightTheme = theme.equals("Night");
    }

    /**
     * Each side's colour is resolved separately, so a border can mix explicit colours with
     * defaulted ones.
     */
    public void drawBorders(BorderDrawable drawable) {
        int[] lineColors = getActualLineColors(drawable.lineColor);
        drawBorders(drawable.x, drawable.y, drawable.width, drawable.height, drawable.lineWidth, lineColors, drawable.lineStyle, drawable.radius);
    }

    public void drawImage(ImageDrawable drawable, UIImage image) {
        drawImage(drawable.x, drawable.y, drawable.width, drawable.height, image, drawable.method);
    }

    public void drawLines(LinesDrawable drawable) {
        int lineColor = getActualLineColor(drawable.color);
        drawLines(drawable.points, drawable.width, lineColor);
    }

    public void drawShadow(ShadowDrawable drawable) {

    }

    public void drawText(TextDrawable drawable) {
        int textColor = getActualTextColor(drawable.color);
        drawText(drawable.x, drawable.y, drawable.width, drawable.height, drawable.text, drawable.font, drawable.direction, textColor, drawable.matrix);
    }

    public void fillRect(RectDrawable drawable) {
        int fillColor = getActualFillColor(drawable.color);
        fillRect(drawable.x, drawable.y, drawable.width, drawable.height, fillColor, drawable.radius);
    }

    /**
     * An empty fill becomes Color.TRANSPARENT rather than the default text colour, so an
     * unspecified rectangle paints nothing.
     */
    public int getActualFillColor(int fillColor) {
        if (! isEmptyColor(fillColor)) {
            fillColor = mUsesNightTheme ? invertLuminance(fillColor) : fillColor;
        } else {
            fillColor = Color.TRANSPARENT;
        }
        return fillColor;
    }

    /**
     * Unlike fills, an empty line colour falls back to the theme's default text colour, so
     * unstyled lines stay visible on both light and dark pages.
     */
    public int getActualLineColor(int lineColor) {
        if (! isEmptyColor(lineColor)) {
            lineColor = mUsesNightTheme ? invertLuminance(lineColor) : lineColor;
        } else {
            lineColor = mDefaultTextColor;
        }
        return lineColor;
    }

    /**
     * Builds a new array of the same length, so the drawable's own colour array is left untouched.
     */
    public int[] getActualLineColors(int[] lineColors) {
        int[] actualLineColors = new int[lineColors.length];
        for (int i = 0; i < lineColors.length; i++) {
            int actualLineColor = getActualLineColor(lineColors[i]);
            actualLineColors[i] = actualLineColor;
        }
        return actualLineColors;
    }

    /**
     * Same rule as line colours: empty takes the default text colour, anything else is inverted
     * only in Night.
     */
    public int getActualTextColor(int textColor) {
        if (! isEmptyColor(textColor)) {
            textColor = mUsesNightTheme ? invertLuminance(textColor) : textColor;
        } else {
            textColor = mDefaultTextColor;
        }
        return textColor;
    }

    /**
     * The colour as the renderer paints it in the theme: inverted in luminance in the Night theme,
     * unchanged otherwise.
     */
    public static int getColorForTheme(String theme, int color) {
        return theme.equals("Night") ? invertLuminance(color) : color;
    }

    public int getDefaultTextColor() {
        return mDefaultTextColor;
    }

    /**
     * Converts RGB to YUV (BT.601 weights), flips only the luma (Y becomes 255 - Y), keeps the
     * chroma, and converts back, keeping the alpha. White (255,255,255) gives Y=255, U=V=128, so
     * yn=0 and un=vn=0, which converts back to black.
     */
    public static int invertLuminance(int color) {
        int r0 = Color.red(color);
        int g0 = Color.green(color);
        int b0 = Color.blue(color);
        int a0 = Color.alpha(color);
        float y, u, v;
        y = r0 * 0.299f + g0 * 0.587f + b0 * 0.114f;
        u = r0 * -0.168736f + g0 * -0.331264f + b0 * 0.5f + 128.f;
        v = r0 * 0.5f + g0 * -0.418688f + b0 * -0.081312f + 128.f;

        float yn = 255.f - y;
        float un = u - 128.f;
        float vn = v - 128.f;

        int r1, g1, b1;
        r1 = (int)(yn +             1.402f * vn);
        g1 = (int)(yn + -0.34414f * un + -0.71414f * vn);
        b1 = (int)(yn +  1.772f * un);

        // Saturated colours can leave the 0..255 range after inversion: pure red gives r1 =
        // 178.755 + 1.402 * 127.5, about 357, which is clamped to 255.
        r1 = Math.min(Math.max(r1, 0), 255);
        g1 = Math.min(Math.max(g1, 0), 255);
        b1 = Math.min(Math.max(b1, 0), 255);
        return Color.argb(a0, r1, g1, b1);
    }

    /**
     * True only when the packed int is 0 (transparent black), so an opaque black is still a real
     * colour.
     */
    public boolean isEmptyColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        return (r == 0) && (g == 0) && (b == 0) && (a == 0);
    }

    public boolean usesNightTheme() {
        return mUsesNightTheme;
    }
}
