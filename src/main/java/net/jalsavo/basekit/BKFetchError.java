/*
 * Script object carrying an integer error code; its export interface declares no members.
 */
package net.jalsavo.basekit;

public class BKFetchError extends JSObject implements BKFetchErrorExport {
    private int mError;

    public BKFetchError(BKScriptContext scriptContext, int error) {
        super(scriptContext, BKFetchErrorExport.class);
        mError = error;
    }
}
