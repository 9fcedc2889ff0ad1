/*
 * Script-callable methods of BKScriptImage; each returns a promise object made by the context.
 */
package net.jalsavo.basekit;

public interface BKScriptImageExport {
    public Object resize(int width, int height);
    public Object bytes();
}
