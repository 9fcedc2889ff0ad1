/*
 * Exposes a package count and indexed items, chosen by a general flag.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;

public interface PackageStorageExport {
	
	public int count(boolean general);
	
	public Object item(int index, ArrayList<Object> items, boolean general);
	
}
