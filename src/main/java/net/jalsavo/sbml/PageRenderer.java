/*
 * Turns a page's drawables into calls on a Delegate that does the real painting. drawPage asks the
 * Page for drawables inside a rectangle and passes them to drawDrawables, which sends each one to
 * the delegate method that matches its concrete type. Text and line drawables with color 0 are
 * given the renderer's default text color first.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.drawable.BorderDrawable;
import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.ImageDrawable;
import net.jalsavo.sbml.drawable.LinesDrawable;
import net.jalsavo.sbml.drawable.RectDrawable;
import net.jalsavo.sbml.drawable.ShadowDrawable;
import net.jalsavo.sbml.drawable.TextDrawable;

public class PageRenderer {
	public static interface Delegate {
		public void drawBorders(PageRenderer render, BorderDrawable drawable);
		public void drawImage(PageRenderer render, ImageDrawable drawable);
		public void drawLines(PageRenderer render, LinesDrawable drawable);
		public void drawShadow(PageRenderer render, ShadowDrawable drawable);
		public void drawText(PageRenderer render, TextDrawable drawable);
		public void fillRect(PageRenderer render, RectDrawable drawable);
	}
	
	/**
	 * Must be set before drawDrawables is called directly; only drawPage checks it for null.
	 */
	protected Delegate mDelegate;
	/**
	 * Opaque black in ARGB form unless setDefaultTextColor changes it.
	 */
	private int mDefaultTextColor = 0xFF000000;

	/**
	 * Colors of 0 are overwritten in the drawable itself before it is handed over. Each drawable
	 * is recycled right after its delegate call, even if it matches none of the types, so the
	 * delegate must not keep a reference to it.
	 */
	public void drawDrawables(Drawable[] drawables) {
		for (int i = 0; i < drawables.length; i++) {
			Drawable drawable = drawables[i];
			if (drawable instanceof TextDrawable) {
				TextDrawable td = (TextDrawable) drawable;
				if (td.color == 0)
					td.color = mDefaultTextColor;
				mDelegate.drawText(this, td);
			}
			else if (drawable instanceof LinesDrawable) {
				LinesDrawable ld = (LinesDrawable) drawable;
				if (ld.color == 0)
					ld.color = mDefaultTextColor;
				mDelegate.drawLines(this, ld);
			}
			else if (drawable instanceof ImageDrawable) {
				mDelegate.drawImage(this, (ImageDrawable) drawable);
			}
			else if (drawable instanceof RectDrawable) {
				mDelegate.fillRect(this, (RectDrawable) drawable);
			}
			else if (drawable instanceof BorderDrawable) {
				mDelegate.drawBorders(this, (BorderDrawable) drawable);
			}
			else if (drawable instanceof ShadowDrawable) {
				mDelegate.drawShadow(this, (ShadowDrawable) drawable);
			}
			drawable.recycle();
		}
	}

	/**
	 * With no delegate this does nothing, and the page is not even asked for drawables.
	 */
	public void drawPage(Page page, Rect rect, Selection[] selections, String[] taggedStyles) {
		if (mDelegate != null) {
			Drawable[] drawables = page.getDrawables(rect, selections, taggedStyles);
			drawDrawables(drawables);			
		}
	}
	
	public void setDefaultTextColor(int defaultTextColor) {
		mDefaultTextColor = defaultTextColor;
	}
	
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
}
