/*
 * Contract for a stream that reads up to a given number of bytes into a buffer.
 */
package net.jalsavo.basekit;

public interface NSInputStream extends NSStream {

    public abstract int read(byte[] buffer, int maxLength);

}
