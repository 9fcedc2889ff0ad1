/*
 * Wraps a stream so that skip keeps going until n bytes are skipped or the end of the stream is
 * reached. It does not stop at the first underlying skip that returns zero.
 */
package net.jalsavo.basekit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException
    {
        long totalNBytesSkipped = 0L;
        while (totalNBytesSkipped < n) {
            long nBytesSkipped = in.skip(n - totalNBytesSkipped);
            // When the underlying skip makes no progress, reading one byte either moves on by one
            // or finds the end of the stream; at the end the total returned can be less than n.
            if (nBytesSkipped == 0L) {
                int b = read();
                if (b < 0) {
                    break;  // we reached EOF
                } else {
                    nBytesSkipped = 1; // we read one byte
                }
            }

            totalNBytesSkipped += nBytesSkipped;
        }
        return totalNBytesSkipped;
    }
}
