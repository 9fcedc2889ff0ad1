/*
 * Marks a block that a long press in the editor can pick up; adds no behavior itself.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;

public class PapyrusEditorDraggableBlock extends PapyrusEditorBlock {

    public PapyrusEditorDraggableBlock(Context context, Rect frame) {
        super(context,frame);
    }
}
