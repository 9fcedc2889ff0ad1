/*
 * Native side of contact iteration, given the calling script context.
 */
package net.jalsavo.basekit;

public interface BKContactsExportImpl {
    Object scriptIterate(BKScriptContext scriptContext);
}
