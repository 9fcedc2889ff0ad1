/*
 * Listens for TCP connections and hands each accepted connection to a delegate as a BKStream.
 * start creates a stream socket with an accept callback, turns on address reuse, and binds to the
 * any-address at mPort. Each accept goes through onAccept and didAcceptFromAddress to the
 * delegate. With port 0 the system picks the port and start reads it back into mPort.
 * attachRunLoop must follow a successful start because it uses the socket that start stores, and
 * stop invalidates that socket and clears it.
 */
package net.jalsavo.basekit;

public class BKTcpServer implements BKTcpServerExport {

    public interface Delegate {
        void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream stream);
    }
    
    /**
     * Constructing a Bridge makes it the server's delegate and replaces any delegate set before.
     */
    public static class Bridge extends JSObject implements BKTcpServerExport, BKTcpServer.Delegate {
        private BKTcpServer mTcpServer;
        
        public Bridge(BKScriptContext context, BKTcpServer tcpServer) {
            super(context, BKTcpServerExport.class);
            
            mTcpServer = tcpServer;
            mTcpServer.setDelegate(this);
        }
        
        @Override
        public void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream stream) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
        }
    }
    
    private CFSocket mSocket;
    private int mPort;
    private Delegate mDelegate;
    
    /**
     * The input and output streams of the accepted connection are wrapped in one BKStream; with no
     * delegate set, the connection is not passed anywhere.
     */
    private void didAcceptFromAddress(CFSocket.SockAddr address, NSInputStream input, NSOutputStream output) {
        BKStream stream = new BKStream(input, output);
        if (mDelegate != null) {
            mDelegate.tcpServerDidAcceptConnectionWithStream(this, stream);
        }
    }
    private CFSocket.SockAddr getAddressWithPort(int port) {
        CFSocket.SockAddr addr = new CFSocket.SockAddr();
        addr.host = CFSocket.getAddressAny();
        addr.port = port;
        return addr;
    }
    private int getPortForSocket(CFSocket socket) {
        CFSocket.SockAddr addr = socket.getAddress();
        return addr.port;
    }
    /**
     * A static trampoline that lets the socket's accept callback reach the instance method with
     * the server passed in explicitly.
     */
    private static void onAccept(final BKTcpServer server, final CFSocket socket) {
        server.didAcceptFromAddress(socket.getPeerAddress(), socket.getInputStream(), socket.getOutputStream());
    }
    private void setReuseAddress(CFSocket socket) {
        socket.setReuseAddress(true);
    }
    
    public Delegate getDelegate() {
        return mDelegate;
    }
    public int getPort() {
        return mPort;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public void setPort(int port) {
        mPort = port;
    }
    
    /**
     * Requires a successful start first, since mSocket is only assigned there.
     */
    public void attachRunLoop(NSRunLoop runLoop) {
        mSocket.scheduleInRunLoop(runLoop);
    }
    public boolean start() {
        CFSocket socket = CFSocket.createSocket(CFSocket.SockType.STREAM, CFSocket.CallbackType.ACCEPT, new RunBlock() {
            @Override
            public void run(Object param) {
                // The callback's parameter is the socket for the accepted connection, not the
                // listening socket.
                CFSocket socket = (CFSocket)param;
                BKTcpServer.onAccept(BKTcpServer.this, socket);
            }
        });
        // Reuse is enabled before binding so that a restart on a port just released can bind
        // again.
        this.setReuseAddress(socket);
        
        // =========================================================================================
        // bind to an address and port
        // =========================================================================================
        if (socket.setAddress(this.getAddressWithPort(mPort)) == false) {
            // On bind failure the new socket is discarded and mSocket keeps its previous value.
            socket.invalidate();
            return false;
        }

        // =========================================================================================
        // if the port was automatically assigned, get the assigned port
        // =========================================================================================
        if (mPort == 0) {
            // Example: setPort(0) and then start() leaves getPort() returning the port the system
            // assigned, not 0.
            mPort = this.getPortForSocket(socket);
        }
        
        mSocket = socket;
        return true;
    }
	public void stop() {
	    // Stop works even if start never succeeded, because the socket is null-checked.
	    if (mSocket != null) mSocket.invalidate();
        mSocket = null;
	}
}
