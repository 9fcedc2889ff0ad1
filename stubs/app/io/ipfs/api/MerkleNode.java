/*
 * Stand-in for java-ipfs-http-client's io.ipfs.api.MerkleNode (served only from JitPack), only the
 * members the project calls. The stand-in client never returns one.
 */
package io.ipfs.api;

import io.ipfs.multihash.Multihash;

public class MerkleNode {

    public final Multihash hash;

    private MerkleNode(Multihash hash) {
        this.hash = hash;
    }
}
