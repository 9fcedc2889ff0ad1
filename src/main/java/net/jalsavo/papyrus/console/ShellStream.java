/*
 * Turns a byte stream into a line-oriented channel. Incoming chunks of up to 1024 bytes are
 * decoded to text and buffered, then split on newlines, and each trimmed line is passed to the
 * delegate. Outgoing messages are UTF-8 encoded and written straight to the stream. The
 * constructor makes itself the stream's delegate and opens it, and attachRunLoop must follow for
 * read events to arrive. End of input, a negative read or an error event closes the stream and
 * reports the error to the delegate.
 */
package net.jalsavo.papyrus.console;

import net.jalsavo.basekit.BKStream;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSStream;
import net.jalsavo.basekit.NSString;

public class ShellStream implements BKStream.Delegate {

    public interface Delegate {
        public abstract void shellStreamDidReceiveLine(ShellStream stream, String line);
        public abstract void shellStreamDidCloseWithError(ShellStream stream, int error);
    }

    private BKStream mStream;
    private Delegate mDelegate;
    /**
     * Holds received text not yet ended by a newline, carried over between reads.
     */
    private StringBuilder mLines;

    public ShellStream(BKStream stream) {
        mStream = stream;
        stream.setDelegate(this);
        mLines = new StringBuilder();
        mStream.open();
    }

    public void attachRunLoop(NSRunLoop runLoop) {
        mStream.scheduleInRunLoop(runLoop);
    }

    public void close() {
        mStream.close();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void processData(byte[] data) {
        String buffer;
        String line;
        String trimmedString;

        buffer = NSString.getStringWithData(data);
        if (buffer != null) {
            mLines.append(buffer);
        }
        while (true) {
            // Matches the first line, including its newline, at the start of the buffer. For
            // buffer "ls\npw" this yields "ls\n", and "pw" stays buffered until its newline
            // arrives.
            line = NSString.searchStringWithPattern(mLines.toString(), "^[^\\n]*\\n", 0);
            if (line == null) {
                break;
            }
            trimmedString = NSString.getStringByTrimmingWhitespaces(line);
            // The delegate is called without a null check, so it must be set before data arrives.
            mDelegate.shellStreamDidReceiveLine(this, trimmedString);
            // Deletes the untrimmed match length, so the next pass starts at the following line.
            mLines.delete(0, line.length());
        }
    }

    public void sendMessage(String message) {
        byte bytes[] = NSString.UTF8String(message);
        if (bytes != null) {
            mStream.write(bytes, bytes.length);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void streamHandleEvent(BKStream stream, NSStream.Event event) {
        if (event == NSStream.Event.HasBytesAvailable) {
            byte buffer[] = new byte[1024];
            int length = stream.read(buffer, buffer.length);
            // A negative count is reported with the stream's error code; a zero count is ignored.
            if (length < 0) {
                stream.close();
                mDelegate.shellStreamDidCloseWithError(this, stream.getStreamError());
            } else if (length > 0) {
                byte[] data = NSData.getDataWithBytesNoCopy(buffer, length);
                if (data != null) {
                    processData(data);
                }
            }
        } else if (event == NSStream.Event.ErrorOccurred) {
            stream.close();
            mDelegate.shellStreamDidCloseWithError(this, stream.getStreamError());
        } else if (event == NSStream.Event.EndEncountered) {
            stream.close();
            // A normal end of input is reported with error 0.
            mDelegate.shellStreamDidCloseWithError(this, 0);
        }
    }

}
