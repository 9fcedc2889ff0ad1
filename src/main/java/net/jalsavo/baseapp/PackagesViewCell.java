/*
 * Showcase cell subclass that adds no behaviour; both constructors pass straight through to the
 * showcase cell.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;

public class PackagesViewCell extends ShowcaseViewCell {

    public PackagesViewCell(Context context) {
        super(context);
    }

    public PackagesViewCell(Context context, Rect frame) {
        super(context, frame);
    }

}
