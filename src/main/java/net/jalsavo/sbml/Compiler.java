/*
 * Turns SBML input into native books and pages, passing the stored version, delegate, font factory
 * and environment variables to each native compile call. There are three entry points: a whole
 * book from BookCompileParams, a page from PageCompileParams, and a page from an existing section
 * with a page layout. Each returns null when native compilation yields a zero handle and otherwise
 * wraps the handle in a Book or Page that shares this compiler's font factory.
 */
package net.jalsavo.sbml;

import java.util.Vector;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class Compiler {

	/**
	 * Callbacks handed to every native compile call, on top of the parser callbacks it inherits.
	 */
	public static interface Delegate extends Parser.Delegate {
		public Size getDynamicObjectSize(Compiler sender, String src);
		public Size getObjectOutline(Compiler sender, String type, PropMap props,
			boolean strict, Vector<Float> resultOutline);
		public Size getObjectSize(Compiler sender, Rect bounds, LengthResolver lengthResolver,
			Node node, String src, PropMap props);
	}

	/**
	 * All four fields are fixed at construction, so one compiler compiles every input with the
	 * same version, fonts and environment.
	 */
	final private Compiler.Delegate mDelegate;
	final private float mSbmlVersion;
	final private FontFactory mFontFactory;
	final private PropMap mEnvVariables;

	public Compiler(Compiler.Delegate delegate, float sbmlVersion, FontFactory fontFactory,
		PropMap envVariables) {
		mDelegate = delegate;
		mSbmlVersion = sbmlVersion;
		mFontFactory = fontFactory;
		mEnvVariables = envVariables;
	}

	// native methods /////////////////////////////////////////////////////////////////////////////

	private native long nativeCompileBook(float sbmlVersion, Delegate delegate,
		FontFactory fontFactory, PropMap envVariables, BookCompileParams params);
	private native long nativeCompilePage(float sbmlVersion, Delegate delegate,
		FontFactory fontFactory, PropMap envVariables, PageCompileParams params);
	private native long nativeCompileSection(float sbmlVersion, Delegate delegate,
		FontFactory fontFactory, long nativeSection, Page.Layout layout);

	// public methods /////////////////////////////////////////////////////////////////////////////

	public Book compileBook(BookCompileParams params) {
		// The resulting Book keeps params.layout itself, the same object the caller passed in.
		long nativeBook = nativeCompileBook(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
		if (nativeBook != 0)
			return new Book(nativeBook, params.layout, mFontFactory);
		else
			return null;
	}

	public Page compilePage(PageCompileParams params) {
		long nativePage = nativeCompilePage(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
		if (nativePage != 0)
			return new Page(nativePage, mFontFactory);
		else
			return null;
	}

	/**
	 * Reads the section's native handle straight from its protected field, so a null section
	 * throws NullPointerException before any native call.
	 */
	public Page compilePage(Section section, Page.Layout layout) {
		long nativePage = nativeCompileSection(mSbmlVersion, mDelegate, mFontFactory,
				section.mNativeNode, layout);
		if (nativePage != 0)
			return new Page(nativePage, mFontFactory);
		else
			return null;
	}
}
