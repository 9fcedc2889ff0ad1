/*
 * Describes a POST to the path apps that sends a list of app identifiers in one request, with the
 * handler kept alongside.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

public class StoreAppListRequest extends StoreDataRequest
{
	private ArrayList<String> mIdentifiers;
	private RunBlock mHandler;
	
	public StoreAppListRequest(ArrayList<String> identifiers, RunBlock handler)
	{
		mIdentifiers = identifiers;
		mHandler     = handler;
		
		// The same list object is stored under the key apps through the base class, which makes it
		// the request's payload.
		setValueForKey("apps", identifiers);
	}
	
	public RunBlock getHandler() { return mHandler; }
	public String getHttpMethod() { return "POST"; }
	public ArrayList<String> getIdentifiers() { return mIdentifiers; }
	public String getPathForURL() { return "apps"; }
}
