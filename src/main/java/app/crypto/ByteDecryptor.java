/*
 * Declares in-place decryption of a byte range, reporting format errors.
 */
package app.crypto;

import app.zip.ZipFormatException;

public interface ByteDecryptor {

  public int decrypt(int start, int size, final byte[] buf) throws ZipFormatException;
}
