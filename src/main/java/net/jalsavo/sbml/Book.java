/*
 * Wraps a native book handle produced by compilation and exposes page lookup, offset and page
 * conversion, text search, section lists and per-page drawables, each by passing the handle to a
 * native method. Native results that are node or page handles are wrapped here in Section,
 * Document or Page objects, and a zero page handle becomes null. The root document is fetched once
 * and kept, while every section list is rebuilt on each call. The layout and font factory come in
 * through the constructor and are passed on to pages, and the native book is released only when
 * the object is finalized.
 */
package net.jalsavo.sbml;

import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.DrawableFactory;

public class Book {

	/**
	 * Page geometry and reading direction for a book; every length starts at zero, isTwoSided at
	 * false and the direction at left-to-right until something sets them.
	 */
	public static class Layout {
		public boolean isTwoSided = false;
		/**
		 * Holds one of PAGE_DIRECTION_L2R or PAGE_DIRECTION_R2L.
		 */
		public int pageDirection = PAGE_DIRECTION_L2R;
		public float pageWidth = 0.f;
		public float pageHeight = 0.f;
		public float pageMarginTop = 0.f;
		public float pageMarginBottom = 0.f;
		public float pageMarginLeft = 0.f;
		public float pageMarginRight = 0.f;
		public float pageGutterLeft = 0.f;
		public float pageGutterRight = 0.f;
		public float statusBarHeight = 0.f;
		public float edgeBottom = 0.f;
	}

    public static final int PAGE_DIRECTION_L2R = 0;
    public static final int PAGE_DIRECTION_R2L = 1;

	/**
	 * Passed to every native call in this class and disposed in finalize, so it is live for as
	 * long as this Book is reachable.
	 */
	private final long mNativeBook;
	/**
	 * Null until the first getDocument call, then reused by getText and getVolume.
	 */
	private Document mDocument = null;
	/**
	 * Each section array is replaced by its getter on every call rather than reused, so a caller
	 * holding an earlier array keeps the older wrappers.
	 */
	private Section[] mTocSections = null;
	private Section[] mEpisodeSections = null;
	private Section[] mReadingTrackSections = null;
	private Section[] mAudioTrackSections = null;
	private Section[] mExamSections = null;

	final private Layout mLayout;
	final private FontFactory mFontFactory;
	final private DrawableFactory mDrawableFactory = new DrawableFactory();

	/**
	 * Compiler.compileBook only calls this with a nonzero handle; from then on this Book is the
	 * one that disposes it.
	 */
	public Book(long nativeBook, Layout layout, FontFactory fontFactory) {
		mNativeBook = nativeBook;
		mLayout = layout;
		mFontFactory = fontFactory;
	}

	public int convertOffsetToPageIndex(long offset) {
		return nativeConvertOffsetToPageIndex(mNativeBook, offset);
	}
	public long convertPageIndexToOffset(int pageIndex) {
		return nativeConvertPageIndexToOffset(mNativeBook, pageIndex);
	}
	private native int nativeConvertOffsetToPageIndex(long nativeBook, long offset);
	private native long nativeConvertPageIndexToOffset(long nativeBook, int pageIndex);
    private native void nativeDisposeBook(long nativeBook);
	/**
	 * Wraps each native node handle in a new Section in the order native code returns them; an
	 * empty native array gives an empty array, not null.
	 */
	public Section[] getAudioTrackSections() {
		long[] sectionNodes = nativeGetAudioTrackSections(mNativeBook);
		mAudioTrackSections = new Section[sectionNodes.length];
		for (int i = 0; i < sectionNodes.length; i++) {
			mAudioTrackSections[i] = new Section(sectionNodes[i]);
		}
		return mAudioTrackSections;
	}
	/**
	 * Creates the Document wrapper on first use only, so repeated calls return the same object.
	 */
	public Document getDocument() {
		if (mDocument == null)
			mDocument = new Document(nativeGetDocument(mNativeBook));
		return mDocument;
	}
	public Section[] getEpisodeSections() {
		long[] sectionNodes = nativeGetEpisodeSections(mNativeBook);
		mEpisodeSections = new Section[sectionNodes.length];
		for (int i = 0; i < sectionNodes.length; i++) {
			mEpisodeSections[i] = new Section(sectionNodes[i]);
		}
		return mEpisodeSections;
	}
	public Section[] getExamSections() {
		long[] sectionNodes = nativeGetExamSections(mNativeBook);
		mExamSections = new Section[sectionNodes.length];
		for (int i = 0; i < sectionNodes.length; i++) {
			mExamSections[i] = new Section(sectionNodes[i]);
		}
		return mExamSections;
	}
	public Layout getLayout() {
		return mLayout;
	}
	/**
	 * A zero handle from native code becomes null; otherwise the new Page shares this book's font
	 * factory and drawable factory.
	 */
	public Page getPageAt(int pageIndex) {
		long nativePage = nativeGetPageAt(mNativeBook, pageIndex);
		if (nativePage != 0)
			return new Page(nativePage, mFontFactory, mDrawableFactory);
		else
			return null;
	}
	private native long nativeGetPageAt(long nativeBook, int pageIndex);
	public PageBackgroundContext getPageBackgroundContext(int pageIndex) {
		return nativeGetPageBackgroundContext(mNativeBook, pageIndex);
	}
	private native PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex);
	public int getPageCount() {
		return nativeGetPageCount(mNativeBook);
	}
	private native int nativeGetPageCount(long nativeBook);
	/**
	 * Convenience overload that passes null for drawnIDs.
	 */
	public Drawable[] getPageDrawables(int pageIndex, boolean drawBackground,
                                       String marker, int titleColor, int markerColor, Selection[] selections) {
		return getPageDrawables(pageIndex, drawBackground, marker, titleColor, markerColor, selections, null);
	}
	/**
	 * The marker, colours and selections are forwarded unchanged to native code, which builds the
	 * whole drawable list.
	 */
	public Drawable[] getPageDrawables(int pageIndex, boolean drawBackground,
                                       String marker, int titleColor, int markerColor, Selection[] selections, String[] drawnIDs) {
		return nativeGetPageDrawables(mNativeBook, pageIndex, drawBackground, marker, titleColor, markerColor, selections, drawnIDs);
	}
	private native Drawable[] nativeGetPageDrawables(long nativeBook, int pageIndex, boolean drawBackground,
													 String marker, int titleColor, int markerColor, Selection[] selections, String[] drawnIDs);
	public Section[] getReadingTrackSections() {
		long[] sectionNodes = nativeGetReadingTrackSections(mNativeBook);
		mReadingTrackSections = new Section[sectionNodes.length];
		for (int i = 0; i < sectionNodes.length; i++) {
			mReadingTrackSections[i] = new Section(sectionNodes[i]);
		}
		return mReadingTrackSections;
	}
	/**
	 * Goes through the root document, so the first call also creates the cached Document.
	 */
	public String getText(long start, long len) {
		return getDocument().getText(start, len);
	}
	public Section[] getTocSections() {
		long[] sectionNodes = nativeGetTocSections(mNativeBook);
		mTocSections = new Section[sectionNodes.length];
		for (int i = 0; i < sectionNodes.length; i++) {
			mTocSections[i] = new Section(sectionNodes[i]);
		}
		return mTocSections;
	}
	public long searchText(String text, long offset) {
		return nativeSearchText(mNativeBook, text, offset);
	}
	private native long nativeSearchText(long nativeBook, String text, long offset);
	private native long[] nativeGetAudioTrackSections(long nativeBook);
	private native long nativeGetDocument(long nativeBook);
	private native long[] nativeGetEpisodeSections(long nativeBook);
	private native long[] nativeGetExamSections(long nativeBook);
	private native Layout nativeGetLayout(long nativeBook);
	private native long[] nativeGetReadingTrackSections(long nativeBook);
	private native long[] nativeGetTocSections(long nativeBook);
	public long getVolume() {
		return getDocument().getVolume();
	}
	/**
	 * No other method releases the native book, so disposal waits on garbage collection.
	 */
	@Override
	public void finalize() {
		nativeDisposeBook(mNativeBook);
	}
}
