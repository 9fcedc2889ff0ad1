/*
 * Resolves length specifications against a context node through the native resolveLength. An
 * instance wraps either an existing native resolver, with a null delegate, or a Java delegate,
 * with a zero native handle; each constructor sets one and clears the other.
 */
package net.jalsavo.sbml;

public class LengthResolver {

	public static interface Delegate {
		public float resolveLengthUnit(LengthResolver sender, Node contextNode, String name, String units);
	}

	final private Delegate mDelegate;
	final private long mNativeLengthResolver;

	public LengthResolver(long nativeLengthResolver) {
		mDelegate = null;
		mNativeLengthResolver = nativeLengthResolver;
	}

	public LengthResolver(Delegate delegate) {
		mDelegate = delegate;
		mNativeLengthResolver = 0;
	}

	public native float resolveLength(Node contextNode, String name, String lengthSpec);
}
