/*
 * Empty interface that WorkManager implements; it declares no methods.
 */
package net.jalsavo.papyrus.work;

public interface WorkManagerExportImpl {
}
