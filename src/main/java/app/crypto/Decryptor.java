package app.crypto;

import app.zip.ZipFormatException;

/**
 * Decrypts part of a byte array in place; the method docs describe the arguments.
 */
public interface Decryptor {

  /**
   * Decrypts the encrypted memory buffer in place.
   * @param start the start of the byte buffer
   * @param size size of the byte buffer
   * @param buf the input/output byte buffer
   * @return the number of decrypted bytes
   * @throws ZipFormatException thrown when start or size is negative
   */
  public int decrypt(int start, int size, final byte[] buf) throws ZipFormatException;
}
