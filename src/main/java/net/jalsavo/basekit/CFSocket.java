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

/**
 * Listening socket. setAddress starts a background accept loop, and each accepted connection is
 * wrapped in its own CFSocket and handed to the ACCEPT callback on the main thread.
 */
public class CFSocket {
    static public enum SockType {
        STREAM,
        DGRAM,
    }

    static public enum CallbackType {
        ACCEPT,
    }

    static public class SockAddr {
        public InetAddress host;
        public int port;
    }

    private HashMap<CallbackType, RunBlock> mCallbacks = new HashMap<CallbackType, RunBlock>();
    /**
     * All interfaces and port 0, which lets the system pick a free port.
     */
    private SockAddr mAddress = getDefaultAddress();
    private ServerSocket mServerSocket;
    private Socket mClientSocket;
    private boolean mReuseAddress;
    private boolean mRequestToClose;

    /**
     * The type is not kept; every instance acts as a TCP socket.
     */
    private CFSocket(SockType type) {
        super();
    }

    /**
     * Wraps one accepted connection. Only such instances return streams and a peer address.
     */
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
            // Wildcard address literal. Null if the lookup throws.
            InetAddress address = InetAddress.getByName("0.0.0.0");
            return address;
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
            return mAddress;
        }
    }

    public NSInputStream getInputStream() {
        synchronized (this) {
            if (mClientSocket != null) {
                try {
                    InputStream stream = mClientSocket.getInputStream();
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

    /**
     * Closes both sockets, ignoring close errors, and sets the flag the accept loop checks.
     * Closing the server socket also wakes a blocked accept().
     */
    public void invalidate() {
        synchronized (this) {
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
     * No-op: accepted connections are always delivered through the main looper.
     */
    public void scheduleInRunLoop(NSRunLoop runLoop) {

    }

    /**
     * Each call starts a new listening thread. true means the thread started, not that the bind
     * succeeded.
     */
    public boolean setAddress(SockAddr address) {
        synchronized (this) {
            mAddress = address;
            try {
                new Thread(new ServerThread()).start();
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Applied right away only if a server socket already exists. Errors from the socket are
     * ignored.
     */
    public void setReuseAddress(boolean reuseAddress) {
        synchronized (this) {
            try {
                if (mServerSocket != null) {
                    mServerSocket.setReuseAddress(reuseAddress);
                }
            }
            catch (Exception e) {

            }
            mReuseAddress = reuseAddress;
        }
    }

    public class ServerThread implements Runnable {
        private ServerThread() {
        }

        @Override
        public void run() {
            // Locks this ServerThread, not the CFSocket, so the blocking loop does not hold up
            // CFSocket's synchronized methods.
            synchronized (this) {
                try {
                    // Backlog of 256 pending connections. If binding fails, the thread ends
                    // quietly and no callback ever fires.
                    mServerSocket = new ServerSocket(mAddress.port, 256, mAddress.host);
                }
                catch (IOException e) {
                    return;
                }
                // The flag is re-checked each time accept() returns or fails.
                while (!mRequestToClose) {
                    try {
                        final Socket socket = mServerSocket.accept();
                        // The callback runs on the main thread while holding the CFSocket lock.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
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
