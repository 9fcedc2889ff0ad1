/*
 * Reports the fixed SBML version string "2.0".
 */
package net.jalsavo.sbml;

public class Sbml {
	public static String getSbmlVersion() {
		return "2.0";
	}
}
