/*
 * Script-facing body readers: each takes a charset and returns a promise.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public interface BKFetchBodyExport {
    Object json(Object charset);
    Object text(Object charset);
    Object xml(HashMap<String, Object> namespaces, Object charset);
}
