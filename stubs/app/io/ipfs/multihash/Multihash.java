/*
 * Stand-in for java-multihash's io.ipfs.multihash.Multihash (served only from JitPack), only the
 * members the project calls.
 */
package io.ipfs.multihash;

public class Multihash {

    private final byte[] mBytes;

    private Multihash(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] toBytes() {
        return mBytes.clone();
    }
}
