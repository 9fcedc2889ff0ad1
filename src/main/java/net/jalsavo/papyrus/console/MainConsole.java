/*
 * Runs a line-based TCP console through a single shared instance that listens on a port and wraps
 * each accepted connection in a ShellStream. Every line received is fed to a ConsoleShell, and the
 * result is written back followed by a "$ " prompt. startWithShell must run before connections
 * arrive, because it creates the shell and stream list the callbacks use; stop closes the streams
 * and clears that state. Every callback and public method locks the instance, so command execution
 * and broadcasts from different connections never interleave.
 */
package net.jalsavo.papyrus.console;

import java.util.ArrayList;

import net.jalsavo.basekit.BKStream;
import net.jalsavo.basekit.BKTcpServer;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;

public class MainConsole implements BKTcpServer.Delegate, ShellStream.Delegate {

    private static MainConsole sMainConsole = null;
    private ConsoleShell mShell;
    private ArrayList<ShellStream> mStreams;
    private BKTcpServer mServer;

    /**
     * Lazily creates the shared instance on the first call and returns it on each later one.
     */
    public static MainConsole getMainConsole() {
        if (sMainConsole == null) {
            sMainConsole = new MainConsole();
        }
        return sMainConsole;
    }

    @Override
    public void shellStreamDidCloseWithError(ShellStream stream, int error) {
        synchronized (this) {
            mStreams.remove(stream);
        }
    }

    @Override
    public void shellStreamDidReceiveLine(ShellStream stream, String line) {
        synchronized (this) {
            String retval = null;
            String trimmedString;
            // Empty lines skip the shell and get only a fresh prompt; ShellStream trims each line
            // before delivery, so a line of spaces also lands here.
            if (line.length() > 0) {
                retval = mShell.executeCommand(line);
            }
            if (retval != null) {
                // Trimming drops the shell's trailing newlines, so exactly one newline precedes
                // the prompt.
                trimmedString = NSString.getStringByTrimmingWhitespaces(retval);
                stream.sendMessage(trimmedString);
                stream.sendMessage("\n");
            }
            stream.sendMessage("$ ");
        }
    }

    public void startWithShell(ConsoleShell shell, int port) {
        synchronized (this) {
            boolean started;
            BKTcpServer server = new BKTcpServer();
            server.setDelegate(this);
            server.setPort(port);
            started = server.start();
            // The server is scheduled on the caller's run loop only when it started; the fields
            // below are assigned either way.
            if (started) {
                server.attachRunLoop(NSRunLoop.getCurrentRunLoop());
            }
            mServer = server;
            mShell = shell;
            mStreams = new ArrayList<ShellStream>();
        }
    }

    public void stop() {
        synchronized (this) {
            for (ShellStream stream : NSArray.safeArray(mStreams)) {
                stream.close();
            }
            mServer.stop();
            mServer = null;
            mShell = null;
            mStreams = null;
        }
    }

    @Override
    public void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream stream) {
        synchronized (this) {
            ShellStream shellStream = new ShellStream(stream);
            shellStream.setDelegate(this);
            shellStream.attachRunLoop(NSRunLoop.getCurrentRunLoop());
            // Each new connection gets a prompt immediately, before it sends any input.
            shellStream.sendMessage("$ ");
            mStreams.add(shellStream);
        }
    }

    public void writeMessage(String message) {
        synchronized (this) {
            // Broadcasts the message, newline-terminated, to every connected stream.
            for (ShellStream stream : NSArray.safeArray(mStreams)) {
                stream.sendMessage(message);
                stream.sendMessage("\n");
            }
        }
    }

}
