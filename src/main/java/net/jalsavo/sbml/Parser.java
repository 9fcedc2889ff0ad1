/*
 * Parses named files into a Document through a native parser. The parser receives the delegate,
 * whose getTextWithContentsOfFileNamed supplies the file text, together with the version number
 * and two attribute maps.
 */
package net.jalsavo.sbml;

public class Parser {
	public static interface Delegate extends Logger.Delegate {		
		public String getTextWithContentsOfFileNamed(Parser parser, String fileName);
	}

	private final Delegate mDelegate;
	private final float mSbmlVersion;
	
	public Parser(Delegate delegate, float sbmlVersion) {
		mDelegate = delegate;
		mSbmlVersion = sbmlVersion;
	}
	
	/**
	 * A zero native handle means parsing failed, and null is returned.
	 */
	public Document parseFiles(String[] fileNames, PropMap globalAttrs, PropMap localAttrs) {
		long nativeDocument = nativeParseFiles(mSbmlVersion, mDelegate, globalAttrs, localAttrs, fileNames);
		if (nativeDocument != 0)
			return new Document(nativeDocument);
		
		return null;
	}
	
	private native long nativeParseFiles(float sbmlVersion, Delegate delegate, PropMap globalAttrs, PropMap localAttrs, String[] fileNames);
}
