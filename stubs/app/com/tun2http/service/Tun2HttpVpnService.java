/*
 * Stand-in for tun2http's com.tun2http.service.Tun2HttpVpnService (native, not served): a plain
 * VpnService that forwards nothing. Nothing in the project starts BKVpnService.
 */
package com.tun2http.service;

import android.net.VpnService;

public class Tun2HttpVpnService extends VpnService {
}
