package net.jalsavo.papyrus.store;

/**
 * `PointsInfo` export interface to JavaScript.
 */
public interface PointsInfoExport
{
}
