/*
 * Mark list view that adds nothing to its base class. Each of its four constructors, including the
 * one taking a frame Rect, forwards its arguments unchanged to the matching base constructor.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusMarksView;

/**
 * 인덱스 뷰
 */
public class MarksView extends PapyrusMarksView {
	
	public MarksView(Context context) {
		super(context);
	}
	
    public MarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarksView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public MarksView(Context context, Rect frame) {
        super(context, frame);
    }

}
