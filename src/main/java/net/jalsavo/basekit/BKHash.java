/*
 * Incremental message digest for MD5 or SHA-256 over java.security.MessageDigest. The update
 * methods feed bytes or strings, and digest then returns the hash.
 */
package net.jalsavo.basekit;

import java.security.MessageDigest;

public class BKHash {

    public enum BKHashAlgorithm {
        MD5,
        SHA256
    }

    private MessageDigest mDigest;
    private BKHashAlgorithm mAlgorithm;

    public BKHash(BKHashAlgorithm algorithm) {
        mAlgorithm = algorithm;
        mDigest = createMessageDigest(algorithm);
    }

    private MessageDigest createMessageDigest(BKHashAlgorithm algorithm) {
        try {
            if (algorithm == BKHashAlgorithm.MD5) {
                return MessageDigest.getInstance("MD5");
            }
            else if (algorithm == BKHashAlgorithm.SHA256) {
                return MessageDigest.getInstance("SHA256");
            }
        }
        catch (Exception e) {
        }
        // Null when getInstance throws or no branch matches.
        return null;
    }

    public static BKHash getHashWithAlgorithm(BKHashAlgorithm algorithm) {
        return new BKHash(algorithm);
    }

    public byte[] digest() {
        // MessageDigest.digest also resets the digest, so later updates start a new hash.
        return mDigest.digest();
    }

    public void updateData(byte[] data) {
        mDigest.update(data);
    }

    public void updateString(String string) {
        // getBytes uses the platform default charset.
        mDigest.update(string.getBytes());
    }
}
