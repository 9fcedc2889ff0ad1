/*
 * Limits the tun2http VPN service to this app's own package by returning it as the only allowed
 * application.
 */
package net.jalsavo.basekit;

import com.tun2http.service.Tun2HttpVpnService;

import java.util.ArrayList;

public class BKVpnService extends Tun2HttpVpnService {

    public ArrayList<String> getAllowedApplications() {
        return NSArray.getArrayWithObjects(new String[]{BaseKit.getPackageName()});
    }

}
