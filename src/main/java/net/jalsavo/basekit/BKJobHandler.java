/*
 * Takes one job and returns a boolean result for it.
 */
package net.jalsavo.basekit;

public interface BKJobHandler {
	boolean handleJob(BKJob job);
}
