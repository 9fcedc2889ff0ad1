/*
 * Decrypts AES in CBC mode for Papyrus resources in two forms, both through makeCipher.
 * decryptData decrypts a whole PKCS5-padded buffer with a constant IV. decryptComplexData reads a
 * header that gives the plain length, the encrypted length and an IV, then decrypts an unpadded
 * span and copies any bytes after it unchanged.
 */
package net.jalsavo.papyrus;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSData;

public class PapyrusEncryptedData {

    /**
     * Layout: a 4-byte plain length, a 4-byte cipher length, a 16-byte IV, then the ciphertext
     * from offset 24. Example: with dataLength 100 and cipherLength 96, bytes 24 to 119 decrypt
     * into data[0..95], the 4 bytes from offset 120 are copied into data[96..99], and the result
     * is trimmed to 100. With NoPadding, cipherLength must be a multiple of 16.
     */
    public static byte[] decryptComplexData(byte[] encryptedData, byte[] cipherKey) {
        byte[] data = new byte[encryptedData.length];
        int cipherIndex = 0;
        int sourceIndex = 0;
        int destinationIndex = 0;
        // Both header integers are little-endian.
        int dataLength = readInt32(encryptedData, sourceIndex);
        sourceIndex += 4;
        int cipherLength = readInt32(encryptedData, sourceIndex);
        sourceIndex += 4;
        byte[] cipherIv = new byte[16];
        DataUtils.copyData(encryptedData, sourceIndex, 16, cipherIv, cipherIndex);
        sourceIndex += 16;
        Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, cipherKey, cipherIv, false);
        if (cipher != null) {
            try {
                cipher.doFinal(encryptedData, sourceIndex, cipherLength, data, destinationIndex);
                if (dataLength > cipherLength) {
                    destinationIndex = cipherLength;
                    sourceIndex += cipherLength;
                    int remainLength = dataLength - cipherLength;
                    DataUtils.copyData(encryptedData, sourceIndex, remainLength, data, destinationIndex);
                }
                data = DataUtils.resizeData(data, dataLength);
            } catch (Exception e) {
            }
        }
        return data;
    }

    public static byte[] decryptData(byte[] encryptedData, byte[] cipherKey) {
        // The output gets 16 spare bytes; doFinal returns the length after padding is removed,
        // which the resize uses. For example, 32 input bytes ending in 5 padding bytes give 27.
        byte[] data = new byte[encryptedData.length + 16];
        int destinationIndex = 0;
        int dataLength = encryptedData.length;
        Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, cipherKey, new byte[16], true);
        if (cipher != null) {
            try {
                destinationIndex = cipher.doFinal(encryptedData, 0, dataLength, data, 0);
                data = DataUtils.resizeData(data, destinationIndex);
            } catch (Exception e) {
            }
        }
        return data;
    }

    public static byte[] encryptString(String string, byte[] cipherKey) {
        return null;
    }

    /**
     * Base64-decodes the string, then decrypts it; if decoding yields null, the result is null.
     */
    public static byte[] getDataWithBase64String(String string, byte[] cipherKey) {
        byte[] result = null;
        byte[] rawData = NSData.getDataFromBase64String(string);
        if (rawData != null) {
            result = decryptData(rawData, cipherKey);
        }
        return result;
    }

    /**
     * Any setup exception, such as a key that is not 16, 24 or 32 bytes long, gives null instead
     * of propagating.
     */
    private static Cipher makeCipher(int opmode, byte []cipherKey, byte []cipherIv, boolean padding) {
        Cipher cipher;
        try {
            String transformation = "AES/CBC/" + (padding ? "PKCS5Padding" : "NoPadding");
            cipher = Cipher.getInstance(transformation);
            SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(cipherIv);
            cipher.init(opmode, key, iv);
        } catch (Exception e) {
            cipher = null;
        }
        return cipher;
    }

    /**
     * Little-endian: the bytes 0x10 0x00 0x00 0x00 read as 16.
     */
    private static int readInt32(byte []data, int off) {
        int v = 0;
        v |= ((int)data[off + 0] & 0xff) << 0;
        v |= ((int)data[off + 1] & 0xff) << 8;
        v |= ((int)data[off + 2] & 0xff) << 16;
        v |= ((int)data[off + 3] & 0xff) << 24;
        return v;
    }
}
