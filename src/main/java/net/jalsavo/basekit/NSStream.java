package net.jalsavo.basekit;

/**
 * A stream whose events reach its delegate on the run loops it is scheduled in. Implemented through
 * NSInputStream (ReadStream and its subclasses) and NSOutputStream (CFWriteStream).
 */
public interface NSStream {

    enum Event {
        OpenCompleted,
        HasBytesAvailable,
        HasSpaceAvailable,
        ErrorOccurred,
        EndEncountered
    }

    interface Delegate {
        void streamHandleEvent(NSStream stream, Event event);
    }

    void open();

    void close();

    Delegate getDelegate();

    void setDelegate(Delegate delegate);

    /**
     * 0 while no error has occurred.
     */
    int getStreamError();

    void scheduleInRunLoop(NSRunLoop runLoop);

    void removeFromRunLoop(NSRunLoop runLoop);
}
