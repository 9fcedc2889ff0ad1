/*
 * Service that registers itself with the default BKNowWorkingInfoCenter on creation and
 * unregisters on destruction. Binding returns a Binder with no methods of its own. Working-info
 * updates, and restarts without an action, are routed to startNotification.
 */
package net.jalsavo.basekit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class WorkerService extends Service {
    public class Binder extends android.os.Binder {

        /* WorkerService.Binder */

    }

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        BKNowWorkingInfoCenter.getDefaultCenter().attachWorkerService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service restarted by the system receives a null intent, so it is given an
        // empty info map.
        if (intent == null || intent.getAction() == null) {
            startNotification(this, new HashMap<>());
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        BKNowWorkingInfoCenter.getDefaultCenter().detachWorkerService();
    }

    /* WorkerService */

    public void setNowWorkingInfo(HashMap<String, Object> workingInfo) {
        startNotification(this, workingInfo);
    }

    public void startNotification(Context context, HashMap<String, Object> workingInfo) {

    }
}
