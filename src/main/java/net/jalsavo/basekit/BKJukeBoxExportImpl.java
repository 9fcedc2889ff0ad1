package net.jalsavo.basekit;

/**
 * Implemented by BKJukebox: what its Bridge hands a script's calls on to.
 */
public interface BKJukeBoxExportImpl {
    void scriptPlay(BKScriptContext context);
    void scriptPause(BKScriptContext context);
    void scriptNext(BKScriptContext context);
    void scriptPrev(BKScriptContext context);
}
