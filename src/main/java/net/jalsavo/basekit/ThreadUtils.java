package net.jalsavo.basekit;

import android.os.HandlerThread;

public class ThreadUtils {

    /**
     * Sleeps the current thread; an interruption only ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns once the started thread runs its Looper.
     */
    public static void waitUntilAlive(HandlerThread thread) {
        while (!thread.isAlive()) {
            sleep(1);
        }
        thread.getLooper();
    }
}
