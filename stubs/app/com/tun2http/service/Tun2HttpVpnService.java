/*
 * Stand-in for tun2http's com.tun2http.service.Tun2HttpVpnService (native, not served): a plain
 * VpnService that forwards nothing, for the applications its subclass allows.
 */
package com.tun2http.service;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.util.ArrayList;

public class Tun2HttpVpnService extends VpnService {
    private static final String TAG = "Tun2HttpVpnService";

    /** The packages whose traffic goes through the tunnel; the subclass names them. */
    public ArrayList<String> getAllowedApplications() {
        return new ArrayList<String>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "started for " + getAllowedApplications());
        return START_NOT_STICKY;
    }
}
