/*
 * Adds nothing to PapyrusBookView: each of the four constructors passes its arguments straight to
 * the matching superclass constructor, so all behaviour comes from the base class.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusBookView;

public class BookView extends PapyrusBookView {
	public BookView(Context context) {
		super(context);
	}
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BookView(Context context, Rect frame) {
		super(context, frame);
	}
}
