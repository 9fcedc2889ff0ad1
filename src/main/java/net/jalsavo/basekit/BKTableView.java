/*
 * A UITableView subclass with no behavior of its own; its four constructors pass context, frame,
 * XML attributes and default style straight to UITableView.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

public class BKTableView extends UITableView {
    /** 인스턴스 메소드
     */
    public BKTableView(Context context) {
        super(context);
    }

    public BKTableView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
