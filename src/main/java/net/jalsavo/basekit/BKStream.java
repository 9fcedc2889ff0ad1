/*
 * Pairs an input and an output stream as one object: it forwards open, close, run-loop scheduling,
 * reads and writes to the matching stream, and registers itself as delegate of both so every
 * stream event is relayed to its own single delegate.
 */
package net.jalsavo.basekit;

public class BKStream implements NSStream.Delegate {
    private NSInputStream mInputStream;
    private NSOutputStream mOutputStream;
    private Delegate mDelegate;
    private int mStreamError;

    /** 내부적으로 NSStream.Delegate에서 콜백을 받기 위한 BKStream 추가.
     * 사용자가 이 BKStream.Delegate만 구현하도록.
     */
    public interface Delegate {
        void streamHandleEvent(BKStream stream, NSStream.Event event);
    }

    public BKStream(NSInputStream inputStream, NSOutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        // Because it takes over both delegates, events from either stream arrive at
        // streamHandleEvent below.
        mInputStream.setDelegate(this);
        mOutputStream.setDelegate(this);
    }

    public void close() {
        mInputStream.close();
        mOutputStream.close();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public NSInputStream getInputStream() {
        return mInputStream;
    }

    public NSOutputStream getOutputStream() {
        return mOutputStream;
    }

    public int getStreamError() {
        return mStreamError;
    }

    public void open() {
        mInputStream.open();
        mOutputStream.open();
    }

    public int read(byte[] b, int length) {
        return mInputStream.read(b, length);
    }

    public void scheduleInRunLoop(NSRunLoop aRunLoop) {
        mInputStream.scheduleInRunLoop(aRunLoop);
        mOutputStream.scheduleInRunLoop(aRunLoop);
    }

    public void write(byte[] b, int length) {
        mOutputStream.write(b, length);
    }

    // NSStream.Delegate
    @Override
    public void streamHandleEvent(NSStream stream, NSStream.Event event) {
        // The error of whichever stream raised the event is stored first, so the delegate can read
        // it through getStreamError during the callback; each later event replaces it.
        this.mStreamError = stream.getStreamError();
        mDelegate.streamHandleEvent(this, event);
    }
}
