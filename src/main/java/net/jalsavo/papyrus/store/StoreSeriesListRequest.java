/*
 * Describes a POST request that fetches several series at once; the identifier list goes into the
 * request values under "series" rather than into the path. The handler is stored for the caller to
 * read back.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

public class StoreSeriesListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreSeriesListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super();
        mIdentifiers = identifiers;
        mHandler = handler;
        // The same list object handed to the constructor becomes both the "series" request value
        // and what getIdentifiers returns.
        setValueForKey("series", identifiers);
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public String getHttpMethod() {
        return "POST";
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    /**
     * The path is fixed, unlike the single-series request, because the identifiers travel in the
     * POST values.
     */
    public String getPathForURL() {
        return "series";
    }
}
