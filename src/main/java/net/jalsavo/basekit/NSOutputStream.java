package net.jalsavo.basekit;

public interface NSOutputStream extends NSStream {

    /**
     * Implementations write the first length bytes of buffer.
     */
    void write(byte[] buffer, int length);
}
