package net.jalsavo.basekit;

/**
 * Implemented by BKJukebox. It declares no members.
 */
public interface BKJukeBoxExportImpl {
}
