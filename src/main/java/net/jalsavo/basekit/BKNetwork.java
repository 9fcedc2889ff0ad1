package net.jalsavo.basekit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network reachability through ConnectivityManager. Once startNotifier has run, every change of
 * the default network is told, on the main thread, to the network observers of the app delegate.
 */
public class BKNetwork {

    public interface Observer {
        void networkDidChangeRechability();
    }

    // Lasts for the run only: the app turns it off each time it becomes active.
    private static volatile boolean sCellularNetworkAllowed = true;
    private static BKAppDelegate sAppDelegate;
    private static ConnectivityManager.NetworkCallback sNetworkCallback;

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkReachable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * True when the connected network is mobile data.
     */
    public static boolean isCellularNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isCellularNetworkAllowed() {
        return sCellularNetworkAllowed;
    }

    public static void setAllowCellularNetwork(boolean allowed) {
        sCellularNetworkAllowed = allowed;
    }

    /**
     * The device's IPv4 address on its local network, e.g. "192.168.0.12"; null when it has none.
     */
    public static String getLocalIPAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // No address to report.
        }
        return null;
    }

    /**
     * Starts watching the default network for the given delegate's observers. Later calls only
     * change the delegate.
     */
    public static void startNotifier(BKAppDelegate appDelegate) {
        synchronized (BKNetwork.class) {
            sAppDelegate = appDelegate;
            if (sNetworkCallback != null) {
                return;
            }
            ConnectivityManager manager = (ConnectivityManager) BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            sNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    didChangeReachability();
                }

                @Override
                public void onLost(Network network) {
                    didChangeReachability();
                }
            };
            manager.registerDefaultNetworkCallback(sNetworkCallback);
        }
    }

    private static void didChangeReachability() {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                BKAppDelegate appDelegate;
                synchronized (BKNetwork.class) {
                    appDelegate = sAppDelegate;
                }
                if (appDelegate != null) {
                    appDelegate.enumerateNetworkObserversWithHandler(new RunBlock() {
                        @Override
                        public void run(Object observer) {
                            ((Observer) observer).networkDidChangeRechability();
                        }
                    });
                }
            }
        });
    }
}
