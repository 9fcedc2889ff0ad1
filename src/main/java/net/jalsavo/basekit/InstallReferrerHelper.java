package net.jalsavo.basekit;

import android.app.Application;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads the install referrer through a bound service and passes it to the handler, with null on
 * every failure code.
 */
public class InstallReferrerHelper {

    /**
     * On every path except a successful bind, the handler runs before this method returns.
     */
    public static void getInstallReferrer(final RunBlock handler)
    {
        // Stops before any binding when no application context exists, since every later step
        // needs it.
        Application context = BaseKit.getApplication();
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        InstallReferrerStateListener listener = new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // Only response code OK reads the referrer. Any other code, or a
                            // RemoteException, ends in handler.run(null).
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrer = response.getInstallReferrer();
                            handler.run(referrer);

                            // Close the connection to the referrer service; the client refuses
                            // reuse afterwards.
                            referrerClient.endConnection();
                            return;
                        } catch (RemoteException e) {
                            // Reported below as no referrer
                        }
                        break;
                }
                referrerClient.endConnection();
                handler.run(null);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        };

        // A successful bind returns without calling the listener; every failure code reaches it
        // at once.
        referrerClient.startConnection(listener);
    }
}
