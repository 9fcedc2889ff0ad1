/*
 * Canvas subclass that draws into a given Bitmap and adds nothing else.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageCanvas extends Canvas
{
    public ImageCanvas(Bitmap bitmap)
    {
        super(bitmap);
    }
}
