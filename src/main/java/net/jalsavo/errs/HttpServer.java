/*
 * Java handle for a native HTTP server. The constructor creates the native object and keeps its
 * handle, startup and shutdown pass that handle to native code, and finalize disposes of it when
 * the object is collected.
 */
package net.jalsavo.errs;

public class HttpServer {
    private final long mNativeHttpServer;

    public HttpServer() {
        mNativeHttpServer = nativeCreateHttpServer();
    }

    @Override
    public void finalize()
    {
        nativeDisposeHttpServer(mNativeHttpServer);
    }

    private native long nativeCreateHttpServer();
    private native void nativeDisposeHttpServer(long ref);
    private native int nativeStartup(long ref, String directory, byte[] secret);
    private native void nativeShutdown(long ref);

    public void shutdown()
    {
        nativeShutdown(mNativeHttpServer);
    }

    public int startup(String directory, byte[] secret)
    {
        // Returns the native status code unchanged; its meaning is defined on the native side.
        return nativeStartup(mNativeHttpServer, directory, secret);
    }
}
