/*
 * Describes a GET request for a single ad, whose URL path is ads/ followed by the identifier
 * (identifier abc gives ads/abc), and carries a handler alongside it.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreAdDataRequest extends StoreDataRequest
{
	private String mIdentifier;
	private RunBlock mHandler;
	
	public StoreAdDataRequest(String identifier, RunBlock handler)
	{
		mIdentifier = identifier;
		mHandler    = handler;
	}
	
	public RunBlock getHandler() { return mHandler; }
	public String getHttpMethod() { return "GET"; }
	public String getIdentifier() { return mIdentifier; }
	public String getPathForURL() { return String.format("ads/%s", mIdentifier); }
}
