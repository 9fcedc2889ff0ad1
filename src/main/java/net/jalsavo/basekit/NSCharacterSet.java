/*
 * Wraps a regular-expression pattern standing for a set of characters; the whitespace set holds
 * \s.
 */
package net.jalsavo.basekit;

public class NSCharacterSet {
    private String mPattern;

    public NSCharacterSet(String pattern) {
        mPattern = pattern;
    }

    public static NSCharacterSet getWhitespaceCharacterSet() {
        return new NSCharacterSet("\\s");
    }

    public String getPattern() {
        return mPattern;
    }
}
