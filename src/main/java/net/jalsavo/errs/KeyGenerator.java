/*
 * Holds a seed fixed at construction and passes it, with the caller's query map, to a native
 * routine that returns the key bytes; the Java side does no processing of its own.
 */
package net.jalsavo.errs;

import java.util.HashMap;

public class KeyGenerator {
    private final String mSeed;

    public KeyGenerator(String seed)
    {
        mSeed = seed;
    }

    private native byte[] nativeGenerateKey(String seed, HashMap<String, String> query);

    public byte[] generateKey(HashMap<String, String> query)
    {
        return nativeGenerateKey(mSeed, query);
    }
}
