/*
 * Describes a GET request for a single app, whose URL path is apps/ followed by the identifier
 * (identifier abc gives apps/abc), and carries a handler alongside it.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreAppDataRequest extends StoreDataRequest
{
	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreAppDataRequest(String identifier, RunBlock handler)
	{
		mIdentifier = identifier;
		mHandler    = handler;
	}
	
	public RunBlock getHandler() { return mHandler; }
	public String getHttpMethod() { return "GET"; }
	public String getIdentifier() { return mIdentifier; }
	public String getPathForURL() { return String.format("apps/%s", mIdentifier); }
}
