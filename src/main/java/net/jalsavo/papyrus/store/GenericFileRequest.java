/*
 * Fetches a StoreFile with a GET request, taking both the absolute URL and its path from the
 * file's own URL.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.NSURL;

public class GenericFileRequest extends StoreFileRequest {

    private StoreFile mFile;

    public GenericFileRequest(StoreFile file) {
        // The file must be non-null when a URL is requested, since both URL methods read from it.
        mFile = file;
    }

    //--------------------------------------------------------------------------------
    // Implementations
    //--------------------------------------------------------------------------------

    @Override
    public String getAbsoluteURL() {
        return NSURL.getAbsoluteString(mFile.getURL());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return NSURL.getPath(mFile.getURL());
    }

    //--------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------

    public StoreFile getFile() {
        return mFile;
    }

}
