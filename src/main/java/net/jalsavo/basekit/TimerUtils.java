package net.jalsavo.basekit;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {

    /**
     * Sends an empty message to handler after interval milliseconds, and again every interval
     * when repeats is set, until the timer is cancelled. isDaemon gives the timer a daemon thread.
     */
    public static Timer createScheduledTimer(long interval, boolean repeats, boolean isDaemon, final Handler handler) {
        Timer timer = new Timer(isDaemon);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage());
            }
        };
        if (repeats) {
            timer.schedule(task, interval, interval);
        } else {
            timer.schedule(task, interval);
        }
        return timer;
    }
}
