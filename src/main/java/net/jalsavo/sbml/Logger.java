/*
 * Declares the callback through which typed log messages are passed on from a sender.
 */
package net.jalsavo.sbml;

public class Logger {

	public static interface Delegate {
		public void writeLogMessage(java.lang.Object sender, String type, String value);
	}
}
