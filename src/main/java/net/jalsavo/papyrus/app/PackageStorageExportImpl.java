/*
 * Declares a package count and an indexed package lookup, each taking a BKScriptContext and a
 * general flag.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;

import net.jalsavo.basekit.BKScriptContext;

public interface PackageStorageExportImpl {
	
	int scriptNumberOfPackages(BKScriptContext context, boolean general);
	
	Object scriptPackageAtIndex(BKScriptContext context, int index, ArrayList<Object> params, boolean general);

}
