/*
 * Iterator operations that take the calling script's context. BKMediaIterator implements them, and
 * its Bridge forwards script calls to them.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public interface BKMediaIteratorExportImpl {

    public void scriptClose(BKScriptContext context);
    public HashMap<String, Object> scriptGetMediaInfo(BKScriptContext context);
    public void scriptMoveToFirst(BKScriptContext context);
    public boolean scriptMoveToNext(BKScriptContext context);
}
