/*
 * Stand-in for tun2http's com.tun2http.service.Tun2HttpVpnService (native, not served): a plain
 * VpnService that forwards nothing. It reports to the ResultReceiver of its start intent when it has
 * started (for the applications its subclass allows) and when it stops.
 */
package com.tun2http.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;

public class Tun2HttpVpnService extends VpnService {
    /** Extra of the start intent: the ResultReceiver told RESULT_STARTED, then RESULT_STOPPED. */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final int RESULT_STARTED = 1;
    public static final int RESULT_STOPPED = 2;

    private static final String TAG = "Tun2HttpVpnService";

    private ResultReceiver mResultReceiver;

    /** The packages whose traffic goes through the tunnel; the subclass names them. */
    public ArrayList<String> getAllowedApplications() {
        return new ArrayList<String>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mResultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        Log.i(TAG, "started for " + getAllowedApplications());
        mResultReceiver.send(RESULT_STARTED, null);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "stopped");
        mResultReceiver.send(RESULT_STOPPED, null);
        super.onDestroy();
    }
}
