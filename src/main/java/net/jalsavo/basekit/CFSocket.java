/*
 * Wraps Java TCP sockets behind a callback-style API. createSocket registers an ACCEPT callback.
 * setAddress binds a ServerSocket and starts a thread that accepts connections in a loop. Each
 * accepted connection is wrapped in its own CFSocket and handed to the callback on the main looper
 * thread; that client object exposes input and output streams and the peer address. invalidate
 * closes both sockets and sets a volatile flag that ends the accept loop. The object's own monitor
 * guards its fields across the caller, the accept thread and the main thread.
 */
package net.jalsavo.basekit;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class CFSocket {
    /**
     * The constructor ignores the type, so both kinds behave as the TCP code below.
     */
    static public enum SockType {
        STREAM,
        DGRAM,
    }

    /**
     * ACCEPT is the only callback kind.
     */
    static public enum CallbackType {
        ACCEPT,
    }

    static public class SockAddr {
        public InetAddress host;
        public int port;
    }

    /**
     * Read on the main thread inside posted runnables, always under the CFSocket lock.
     */
    private HashMap<CallbackType, RunBlock> mCallbacks = new HashMap<CallbackType, RunBlock>();
    /**
     * Wildcard host with port 0, which asks the system to choose a free port when binding.
     */
    private SockAddr mAddress = getDefaultAddress();
    private ServerSocket mServerSocket;
    /**
     * Set only on CFSocket objects created for accepted connections.
     */
    private Socket mClientSocket;
    private boolean mReuseAddress;
    /**
     * Volatile so the accept thread sees a close request made on another thread.
     */
    private volatile boolean mRequestToClose;

    private CFSocket(SockType type) {
        super();
    }

    private CFSocket(Socket clientSocket) {
        this(SockType.STREAM);
        mClientSocket = clientSocket;
    }

    public static CFSocket createSocket(SockType type, CallbackType callbackType, RunBlock callback) {
        CFSocket socket = new CFSocket(type);
        socket.setCallback(callbackType, callback);
        return socket;
    }

    public static InetAddress getAddressAny() {
        try {
            // A literal address parses without any name lookup; binding to it listens on all
            // interfaces.
            return InetAddress.getByName("0.0.0.0");
        }
        catch (Exception e) {
            return null;
        }
    }

    private SockAddr getDefaultAddress() {
        SockAddr sockAddr = new SockAddr();
        sockAddr.host = getAddressAny();
        sockAddr.port = 0;
        return sockAddr;
    }

    private void setCallback(CallbackType type, RunBlock callback) {
        mCallbacks.put(type, callback);
    }

    public SockAddr getAddress() {
        synchronized (this) {
            if (mServerSocket != null) {
                SockAddr sockAddr = new SockAddr();
                sockAddr.host = mAddress.host;
                // The real bound port is reported, so a bind with port 0 returns the port the
                // system picked.
                sockAddr.port = mServerSocket.getLocalPort();
                return sockAddr;
            }
            return mAddress;
        }
    }

    public NSInputStream getInputStream() {
        synchronized (this) {
            if (mClientSocket != null) {
                try {
                    InputStream stream = mClientSocket.getInputStream();
                    // A new wrapper is made on each call, each around the same socket stream.
                    return new CFReadStream(stream);
                }
                catch (IOException e) {
                    return null;
                }
            }
            return null;
        }
    }

    public NSOutputStream getOutputStream() {
        synchronized (this) {
            if (mClientSocket != null) {
                try {
                    OutputStream stream = mClientSocket.getOutputStream();
                    return new CFWriteStream(stream);
                }
                catch (IOException e) {
                    return null;
                }
            }
            return null;
        }
    }

    public SockAddr getPeerAddress() {
        synchronized (this) {
            if (mClientSocket != null) {
                InetSocketAddress socketAddress = (InetSocketAddress)mClientSocket.getRemoteSocketAddress();
                SockAddr sockAddr = new SockAddr();
                sockAddr.host = socketAddress.getAddress();
                sockAddr.port = socketAddress.getPort();
                return sockAddr;
            }
            return null;
        }
    }

    public void invalidate() {
        synchronized (this) {
            // Closing the server socket makes a blocked accept throw, which lets the accept loop
            // see the flag and stop.
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                }
                catch (Exception e) {

                }
            }
            if (mClientSocket != null) {
                try {
                    mClientSocket.close();
                }
                catch (Exception e) {

                }
            }
            mServerSocket = null;
            mClientSocket = null;
            mRequestToClose = true;
        }
    }

    /**
     * Does nothing: accept callbacks always go to the main looper, whatever run loop is passed.
     */
    public void scheduleInRunLoop(NSRunLoop runLoop) {

    }

    /**
     * Binds at once, so false means the bind failed, then starts a listening thread on the bound
     * socket.
     */
    public boolean setAddress(SockAddr address) {
        synchronized (this) {
            mAddress = address;
            try {
                // Backlog of 256 pending connections.
                ServerSocket serverSocket = new ServerSocket();
                try {
                    // Address reuse must be set before bind for it to apply.
                    serverSocket.setReuseAddress(mReuseAddress);
                    serverSocket.bind(new InetSocketAddress(mAddress.host, mAddress.port), 256);
                }
                catch (IOException e) {
                    // The socket is closed so a failed bind does not leave it open.
                    serverSocket.close();
                    return false;
                }
                mServerSocket = serverSocket;
                // Each successful bind starts its own accept thread on that socket.
                new Thread(new ServerThread(serverSocket)).start();
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    public void setReuseAddress(boolean reuseAddress) {
        synchronized (this) {
            try {
                if (mServerSocket != null) {
                    mServerSocket.setReuseAddress(reuseAddress);
                }
            }
            catch (Exception e) {

            }
            // Kept for the next setAddress, which applies it before binding.
            mReuseAddress = reuseAddress;
        }
    }

    /**
     * Accept loop for one bound ServerSocket; it runs until invalidate sets the close flag.
     */
    public class ServerThread implements Runnable {
        private final ServerSocket mSocket;

        private ServerThread(ServerSocket serverSocket) {
            mSocket = serverSocket;
        }

        @Override
        public void run() {
            // Locks only this runnable, so the CFSocket methods stay callable while accept blocks.
            synchronized (this) {
                while (!mRequestToClose) {
                    try {
                        // Blocks until a client connects or the socket is closed.
                        final Socket socket = mSocket.accept();
                        // The callback is posted to the main thread instead of running on the
                        // accept thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Takes the CFSocket lock so the callback map is read consistently
                                // with other socket calls.
                                synchronized (CFSocket.this) {
                                    CallbackType type = CallbackType.ACCEPT;
                                    if (mCallbacks.containsKey(type)) {
                                        CFSocket clientSocket = new CFSocket(socket);
                                        RunBlock callback = mCallbacks.get(type);
                                        callback.run(clientSocket);
                                    }
                                }
                            }
                        });
                    }
                    catch (IOException e) {

                    }
                }
            }
        }
    }

}
