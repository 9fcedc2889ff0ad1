package net.jalsavo.basekit;

/**
 * Bridge passes this interface's class to the JSObject constructor.
 */
public interface BKJukeBoxExport {
}
