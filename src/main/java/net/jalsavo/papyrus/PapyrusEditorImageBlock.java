/*
 * Editor block for an image; its size helper returns the given maximum size unchanged, so the
 * image does not change the block size.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusEditorImageBlock extends PapyrusEditorBlock {

    public PapyrusEditorImageBlock(Context context, Rect frame) {
        super(context,frame);
    }

    public static Size getSizeWithImage(UIImage image, Size maxSize) {
        return maxSize;
    }
}
