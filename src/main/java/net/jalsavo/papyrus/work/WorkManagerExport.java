package net.jalsavo.papyrus.work;

/**
 * Script-visible surface of WorkManager.Bridge. It declares no members, like
 * WorkManagerExportImpl.
 */
public interface WorkManagerExport {
}
