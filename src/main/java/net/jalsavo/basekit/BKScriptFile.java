/*
 * Script object that holds a file path for native code to read back with getPath; its exported
 * interface declares no methods.
 */
package net.jalsavo.basekit;

public class BKScriptFile extends JSObject implements BKScriptFileExport {
    private String mPath;

    public BKScriptFile(BKScriptContext context, String path) {
        super(context, BKScriptFileExport.class);
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
