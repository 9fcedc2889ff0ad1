/*
 * Wraps a native page handle and exposes its content, layout and hit-testing to Java, with almost
 * every method forwarding the handle to a private native call. Returned handles are wrapped in
 * Box, Document, Section or Style objects, and a zero handle means "none". The document and layout
 * are each fetched once and then cached. PageRenderer calls getDrawables to draw a page, and the
 * native page is released only in finalize.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.DrawableFactory;

public class Page {
	/**
	 * Page size, margins and screen edges in the units the native layer reports. Nothing here
	 * updates by itself, so a copy does not follow later native changes.
	 */
	public static class Layout {
		public float width = 0;
		public float height = 0;
		public float marginTop = 0;
		public float marginBottom = 0;
		public float marginLeft = 0;
		public float marginRight = 0;
		public float statusBarHeight = 0;
		public float edgeBottom = 0;
		
		/**
		 * Only the top and bottom margins are subtracted; statusBarHeight and edgeBottom are not.
		 * For example, height 800 with margins 20 and 30 gives 750.
		 */
		public float contentHeight() {
			return height - marginTop - marginBottom;
		}
		
		public float contentWidth() {
			return width - marginLeft - marginRight;
		}
	}

	/**
	 * Both are filled lazily by getDocument and getLayout, then reused for the life of this Page.
	 */
	private Document mDocument = null;
	private Layout mLayout = null;

	private final long mNativePage;
	private final DrawableFactory mDrawableFactory;
	private final FontFactory mFontFactory;

	public static final int PROPGET_ORDER_FIRST = 0;
	public static final int PROPGET_DEPTH_FIRST = 1;
	
	public Page(long nativePage, FontFactory fontFactory) {
		this(nativePage, fontFactory, null);
	}

	/**
	 * A null factory is replaced with a default DrawableFactory, so mDrawableFactory is never
	 * null.
	 */
	public Page(long nativePage, FontFactory fontFactory, DrawableFactory drawableFactory) {
		if (drawableFactory == null)
			drawableFactory = new DrawableFactory();
		mNativePage = nativePage;
		mFontFactory = fontFactory;
		mDrawableFactory = drawableFactory;
	}
	
	public boolean containsLocation(long location) {
		return nativeContainsLocation(mNativePage, location);
	}
	
	/**
	 * The native page is released only when the collector finalizes this object, so the handle
	 * stays valid while any code still references the Page.
	 */
	@Override
	public void finalize() {
		nativeDisposePage(mNativePage);
	}
	
	public PageBackgroundContext getBackgroundContext() {
		return nativeGetBackgroundContext(mNativePage);
	}
	
	/**
	 * The one-element array is an out parameter that the native call fills with a type code. A
	 * zero handle means there is no box at that index and gives null.
	 */
	public Box getBoxAt(int index) {
		char[] boxType = new char[1];
		long nativeBox = nativeGetBoxAt(mNativePage, index, boxType);
		if (nativeBox == 0)
			return null;
		
		final char BOX_TYPE_TEXT = 't';
		final char BOX_TYPE_OBJECT = 'o';
		final char BOX_TYPE_SECTION = 's';
		
		char type = boxType[0];
		if (type == BOX_TYPE_SECTION)
			return new SectionBox(nativeBox);
		
		if (type == BOX_TYPE_TEXT)
			return new TextBox(nativeBox);
		
		if (type == BOX_TYPE_OBJECT)
			return new ObjectBox(nativeBox);
		
		// Any type code other than the three above falls back to a plain Box.
		return new Box(nativeBox);
	}
	
	public int getBoxCount() {
		return nativeGetBoxCount(mNativePage);
	}
	
	/**
	 * The first call wraps the native document and later calls return that same instance.
	 */
	public Document getDocument() {
		if (mDocument == null) {
			long nativeDocument = nativeGetDocument(mNativePage);
			mDocument = new Document(nativeDocument);
		}
		return mDocument;
	}
	
	public Drawable[] getDrawables(Rect rect, Selection[] selections) {
		return getDrawables(rect, selections, null);
	}
	
	public Drawable[] getDrawables(Rect rect, Selection[] selections, String[] taggedStyles) {
		return nativeGetDrawables(mNativePage, rect, selections, taggedStyles);
	}
	
	public float getFitHeight() {
		return nativeGetFitHeight(mNativePage);
	}
	
	public float getFitWidth() {
		return nativeGetFitWidth(mNativePage);
	}
	
	/**
	 * Built once from a native float array that must hold at least 8 values. The same mutable
	 * Layout is returned on every call, so changing its fields affects later callers.
	 */
	public Layout getLayout() {
		if (mLayout == null) {
			mLayout = new Layout();
			// width, height, margins (top, bottom, left, right), status bar height, bottom edge
			float[] values = nativeGetLayout(mNativePage);
			mLayout.width = values[0];
			mLayout.height = values[1];
			mLayout.marginTop = values[2];
			mLayout.marginBottom = values[3];
			mLayout.marginLeft = values[4];
			mLayout.marginRight = values[5];
			mLayout.statusBarHeight = values[6];
			mLayout.edgeBottom = values[7];
		}
		return mLayout;
	}
	
	public Object[] getObjects() {
		return nativeGetObjects(mNativePage);
	}

	public String getProperty(String property, int options) {
		return nativeGetProperty(mNativePage, property, options);
	}

	/**
	 * A zero handle yields null instead of an empty Section.
	 */
	public Section getSectionForProperty(String property, int options) {
		long nativeSection = nativeGetSectionForProperty(mNativePage, property, options);
		if (nativeSection != 0)
			return new Section(nativeSection);
		return null;
	}
	
	public TextRect[] getTextRects(long location, long length) {
		return nativeGetTextRects(mNativePage, location, length);
	}

	/**
	 * Finds the text location under the point first. A result of -1 means no text there, and null
	 * is returned without a native call.
	 */
	public TextRect[] getWordRects(float x, float y, float ex_margin) {
		long location = queryLocationForPoint(x, y, ex_margin);
		if (location != -1)
			return nativeGetWordRects(mNativePage, location);
		return null;
	}
	
	/**
	 * Uses the same -1 "no location" convention as queryLocationForPoint, so -1 gives null.
	 */
	public TextRect[] getWordRects(long location) {
		if (location != -1)
			return nativeGetWordRects(mNativePage, location);
		return null;
	}

	public boolean intersectsWithRange(long location, long length) {
		return nativeIntersectsWithRange(mNativePage, location, length);
	}
    
	public long queryLocationForPoint(float x, float y, float ex_margin) {
		return nativeQueryLocationForPoint(mNativePage, x, y, ex_margin);
	}
	
	/**
	 * Wraps the native style found for the property at the point, or returns null when the handle
	 * is zero.
	 */
	public Style queryStyleForProperty(String property, float x, float y, float ex_margin) {
		long nativeStyle = nativeQueryStyleForProperty(mNativePage, property, x, y, ex_margin);
		if (nativeStyle == 0)
			return null;
		return new Style(nativeStyle);
	}

	private native boolean nativeContainsLocation(long nativePage, long location);
	private native void nativeDisposePage(long nativePage);
	private native PageBackgroundContext nativeGetBackgroundContext(long nativePage);
	private native long nativeGetBoxAt(long nativePage, int index, char[] boxType);
	private native int nativeGetBoxCount(long nativePage);	
	private native long nativeGetDocument(long nativePage);
	private native Drawable[] nativeGetDrawables(long nativePage, Rect rect, Selection[] selections, String[] taggedStyles);
	private native float nativeGetFitHeight(long nativePage);
	private native float nativeGetFitWidth(long nativePage);
	private native float[] nativeGetLayout(long nativePage);
	private native Object[] nativeGetObjects(long nativePage);
	private native String nativeGetProperty(long nativePage, String property, int options);
	private native long nativeGetSectionForProperty(long nativePage, String property, int options);
	private native TextRect[] nativeGetTextRects(long nativePage, long location, long length);
	private native TextRect[] nativeGetWordRects(long nativePage, long location);
	private native boolean nativeIntersectsWithRange(long nativePage, long location, long length);
	private native long nativeQueryLocationForPoint(long nativePage, float x, float y, float ex_margin);
	private native long nativeQueryStyleForProperty(long nativePage, String property, float x, float y, float ex_margin);
}
