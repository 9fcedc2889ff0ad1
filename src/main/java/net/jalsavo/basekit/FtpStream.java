/*
 * ReadStream subclass whose constructor ignores the given Uri and stores nothing.
 */
package net.jalsavo.basekit;

import android.net.Uri;

public class FtpStream extends ReadStream
{
    public FtpStream(Uri url)
    {
    }
}
