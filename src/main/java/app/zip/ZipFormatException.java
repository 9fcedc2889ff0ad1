/*
 * An IOException subtype for zip-format failures. One constructor wraps an IOException cause under
 * a fixed headers-not-found message; the others pass a message, a cause, or both straight to
 * IOException.
 */
package app.zip;

import java.io.IOException;

public final class ZipFormatException extends IOException {
    public ZipFormatException(IOException cause) {
        super("Zip headers not found. Probably not a zip file or a corrupted zip file", cause);
    }

    public ZipFormatException(String error) {
        super(error);
    }

    public ZipFormatException(String error, int code) {
        super(error);
    }

    public ZipFormatException(String error, Throwable cause) {
        super(error, cause);
    }

    public ZipFormatException(Exception e) {
        super(e);
    }
}
