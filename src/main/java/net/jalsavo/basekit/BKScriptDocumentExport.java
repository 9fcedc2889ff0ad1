/*
 * Script-facing call of the document: value reads a key when value is null and writes it
 * otherwise.
 */
package net.jalsavo.basekit;

public interface BKScriptDocumentExport {
    public Object value(String key, Object value);
}
