/*
 * Stand-in for java-ipfs-http-client's io.ipfs.api.IPFS (served only from JitPack), only the members
 * the project calls. There is no IPFS node here: every request fails as an unreachable node does.
 */
package io.ipfs.api;

import java.io.IOException;
import java.util.List;

public class IPFS {

    private final String mMultiaddr;

    public IPFS(String multiaddr) {
        mMultiaddr = multiaddr;
    }

    public String version() throws IOException {
        throw new IOException("No IPFS node at " + mMultiaddr);
    }

    public List<MerkleNode> add(NamedStreamable file) throws IOException {
        throw new IOException("No IPFS node at " + mMultiaddr);
    }
}
