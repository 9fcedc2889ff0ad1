/*
 * Native side of the contact iterator; each call receives the calling script context.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public interface BKContactsIteratorExportImpl {
    void scriptMoveToFirst(BKScriptContext context);

    boolean scriptMoveToNext(BKScriptContext context);

    void scriptClose(BKScriptContext context);

    HashMap<String, Object> scriptGetContactInfo(BKScriptContext context);
}
