package net.jalsavo.papyrus.store;

/**
 * `PointsInfo` export implementation to JavaScript.
 */
public interface PointsInfoExportImpl
{
}
