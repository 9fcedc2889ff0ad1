/*
 * Wraps an NSRange for scripts. The constructor passes the empty BKScriptRangeExport type to
 * JSObject and sets keys location and length from the range, and getRange returns it.
 */
package net.jalsavo.basekit;

public class BKScriptRange extends JSObject
implements BKScriptRangeExport {

    public BKScriptRange(BKScriptContext scriptContext, NSRange range) {
        super(scriptContext, BKScriptRangeExport.class);
        mRange = range;
        JSObjectUtils.setValueForKey(scriptContext, this, "location", range.location);
        JSObjectUtils.setValueForKey(scriptContext, this, "length", mRange.length);
    }

    // Properties

    public NSRange getRange() {
        return mRange;
    }

    private NSRange mRange;

}
