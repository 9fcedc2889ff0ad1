/*
 * Tells whether the caller runs on the main thread by comparing Loopers.
 */
package net.jalsavo.basekit;

import android.os.Looper;

public class NSThread {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
