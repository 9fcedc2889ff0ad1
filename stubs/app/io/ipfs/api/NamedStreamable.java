/*
 * Stand-in for java-ipfs-http-client's io.ipfs.api.NamedStreamable (served only from JitPack), only
 * the members the project calls.
 */
package io.ipfs.api;

import java.io.File;

public interface NamedStreamable {

    class FileWrapper implements NamedStreamable {
        private final File mSource;

        public FileWrapper(File source) {
            mSource = source;
        }
    }
}
