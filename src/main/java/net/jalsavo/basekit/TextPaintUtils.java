/*
 * Returns the tight pixel bounds of the drawn glyphs rather than the advance width, so spacing
 * around the ink is left out.
 */
package net.jalsavo.basekit;

import android.graphics.Rect;
import android.text.TextPaint;

import net.jalsavo.basekit.graphics.Size;

public class TextPaintUtils {

    public static Size getTextSize(TextPaint textPaint, CharSequence str, int width, int height) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(str.toString(), 0, str.length(), bounds);
        return new Size(bounds.width(), bounds.height());
    }
}
