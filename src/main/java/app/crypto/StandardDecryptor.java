package app.crypto;

import app.zip.ZipFormatException;

import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;

public final class StandardDecryptor implements Decryptor {

  public final ZipCryptoEngine keys = new ZipCryptoEngine();

  public StandardDecryptor(char[] password, byte[] check, byte[] buf) throws ZipFormatException {

    int i0 = check[3]; // Most significant byte of CRC
    int i1 = check[3] >> 8 & 0xff;
    int i2 = check[3] >> 16 & 0xff;
    int i3 = check[3] >> 24 & 0xff;

    byte b0 = (byte) i0;
    byte b1 = (byte) i1;
    byte b2 = (byte) i2;
    byte b3 = (byte) i3;

    if (b1 > 0 || b2 > 0 || b3 > 0) {
      throw new IllegalStateException("Invalid CRC in File Header");
    }

    if (password == null || password.length <= 0) {
      throw new ZipFormatException("Wrong password!", 0);
    }

    // init decryption
    keys.initKeys(password, false);

    // decrypt first 12 bytes of buf
    int b;
    // Runs the 12-byte header through the cipher to advance the key state and checks its last byte;
    // buf needs at least 12 bytes.
    int i = 0;
    
    b = buf[0];
    while (i < 12) {
      byte d = (byte) (b ^ decryptByte());
      if (i == 11 && d != b0) {
        throw new ZipFormatException("Wrong password!", 0);
      }
      keys.updateKeys(d);
      i++;
      if (i != 12)
        b = buf[i];
    }
  }

  private byte decryptByte() {
    // The keystream byte depends only on the third key and leaves the key state unchanged.
    return keys.decryptByte();
  }

  @Override
  public int decrypt(int start, int size, final byte[] buf) throws ZipFormatException {
    if (start < 0 || size < 0) {
      throw new ZipFormatException("one of the input parameters were null in standard decrypt data");
    }
    byte t;
    // The caller must keep start + size within buf.
    for (int i = start; i < start + size; i++) {
      t = (byte) ((buf[i] & 0xff) ^ decryptByte());
      // Keys advance with the plaintext byte, so each byte must be decrypted exactly once and in
      // order.
      keys.updateKeys(t);
      buf[i] = t;
    }
    return size;
  }
}
