/*
 * A block type for the drop target while dragging; adds nothing to the base block.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;

public class PapyrusEditorDropArea extends PapyrusEditorBlock {

    public PapyrusEditorDropArea(Context context, Rect frame) {
        super(context,frame);
    }
}
