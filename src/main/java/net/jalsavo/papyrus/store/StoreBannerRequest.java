/*
 * Describes a GET request for a named banner in a catalog, with the path built from the catalog's
 * identifier and the banner name, plus an optional category value.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreBannerRequest extends StoreDataRequest
{
	private StoreCatalog mCatalog;
	private String mName, mCategory;
	private RunBlock mHandler;
	
	public StoreBannerRequest(StoreCatalog catalog, String name, String category, RunBlock handler)
	{
		mCatalog  = catalog;
		mName     = name;
		mCategory = category;
		mHandler  = handler;

		// A null category is simply not set, so the request then has no category entry.
		if (category != null) {
			setValueForKey("category", category);
		}
	}
	
	public StoreCatalog getCatalog() { return mCatalog; }
	public String getCategory() { return mCategory; }
	public RunBlock getHandler() { return mHandler; }
	public String getHttpMethod() { return "GET"; }
	public String getName() { return mName; }
	/**
	 * The catalog must be non-null here, e.g. catalog main with name top gives banners/main/top.
	 */
	public String getPathForURL() { return String.format("banners/%s/%s", mCatalog.getIdentifier(), mName); }
}
