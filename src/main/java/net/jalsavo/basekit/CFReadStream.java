/*
 * Adapts a plain InputStream to ReadStream; openStream returns the same wrapped stream every time.
 */
package net.jalsavo.basekit;

import java.io.InputStream;

public class CFReadStream extends ReadStream {
    private InputStream mStream;

    public CFReadStream(InputStream stream) {
        super();
        mStream = stream;
    }

    @Override
    public InputStream openStream() {
        return mStream;
    }

}
