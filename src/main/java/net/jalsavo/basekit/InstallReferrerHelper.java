package net.jalsavo.basekit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.activity.n_2;

import java.util.List;

import y2.a_2;
import y2.b_2;
import y2.c_2;
import y2.d_2;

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

        final a_2 referrerClient = new b_2(context);
        c_2 listener = new c_2() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case 0:
                        try {
                            // Only response code 0 reads the referrer. Any other code, or a
                            // RemoteException, ends in handler.run(null).
                            d_2 response = referrerClient.a();
                            String referrer = ((Bundle)response.n).getString("install_referrer");
                            handler.run(referrer);

                            // Close the connection to the referrer service
                            b_2 client = (b_2)referrerClient;
                            // State 3 after the handler runs matches the "already closed" branch
                            // below, which refuses reuse.
                            client.a = 3;
                            if (client.d != null) {
                                n_2.a("Unbinding from service.");
                                client.b.unbindService(client.d);
                                client.d = null;
                            }
                            client.c = null;
                            return;
                        } catch (RemoteException e) {
                            // Reported below as no referrer
                        }
                        break;
                }
                handler.run(null);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        };

        b_2 implementation = (b_2)referrerClient;
        // State 2 with both c and d set is reported as connected without binding again.
        if (implementation.a == 2 && implementation.c != null && implementation.d != null) {
            n_2.a("Service connection is valid. No need to re-initialize.");
            listener.onInstallReferrerSetupFinished(0);
            return;
        }

        String responseMessage;

        // States 1 and 3 refuse a new setup and report code 3. Any other state starts a bind.
        switch (implementation.a) {
            case 1:
                responseMessage = "Client is already in the process of connecting to the service.";
                n_2.b(responseMessage);
                listener.onInstallReferrerSetupFinished(3);
                return;
            case 3:
                responseMessage = "Client was already closed and can't be reused. Please create another instance.";
                n_2.b(responseMessage);
                listener.onInstallReferrerSetupFinished(3);
                return;
            default:
                n_2.a("Starting install referrer service setup.");
                Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
                intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
                List<ResolveInfo> intentServices = implementation.b.getPackageManager().queryIntentServices(intent, 0);
                ServiceInfo serviceInfo;
                // Only the first resolved service is checked. Having none, or one without service
                // info, reports code 2.
                if (intentServices != null && !intentServices.isEmpty() && (serviceInfo = intentServices.get(0).serviceInfo) != null) {
                    String packageName = serviceInfo.packageName;
                    String className = serviceInfo.name;
                    // A service from any other package, or without a class name, takes the same
                    // code 2 path.
                    if ("com.android.vending".equals(packageName) && className != null) {
                        PackageManager pm = implementation.b.getPackageManager();
                        boolean isValidBinding = false;
                        PackageInfo packageInfo = null;
                        try {
                            // A missing package leaves packageInfo null, which fails the version
                            // check below.
                            packageInfo = pm.getPackageInfo("com.android.vending", 128);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // Version codes below 80837300 are rejected with code 2.
                        if (packageInfo != null && packageInfo.versionCode >= 80837300) { // 8.3.73
                            isValidBinding = true;
                        }
                        if (!isValidBinding) {
                            n_2.b("Play Store missing or incompatible. Version 8.3.73 or later required.");
                            // Each failure sets the state back to 0, which the switch above treats
                            // as free to start a new setup.
                            implementation.a = 0;
                            listener.onInstallReferrerSetupFinished(2);
                            return;
                        }

                        // d is stored before binding so the closing step can later unbind it.
                        Intent bindIntent = new Intent(intent);
                        implementation.d = implementation.new a_2(listener);
                        boolean isBind;
                        try {
                            isBind = implementation.b.bindService(bindIntent, implementation.d, 1);
                        } catch (SecurityException e) {
                            // A SecurityException from binding reports code 4.
                            n_2.b("No permission to connect to service.");
                            implementation.a = 0;
                            listener.onInstallReferrerSetupFinished(4);
                            return;
                        }
                        // A successful bind returns without calling the listener here. d holds the
                        // listener.
                        if (isBind) {
                            n_2.a("Service was bonded successfully.");
                            return;
                        }

                        // bindService returned false, so code 1 is reported.
                        n_2.b("Connection to service is blocked.");
                        implementation.a = 0;
                        listener.onInstallReferrerSetupFinished(1);
                        return;
                    }

                    n_2.b("Play Store missing or incompatible. Version 8.3.73 or later required.");
                    implementation.a = 0;
                } else {
                    implementation.a = 0;
                    n_2.a("Install Referrer service unavailable on device.");
                }

                listener.onInstallReferrerSetupFinished(2);
                return;
        }
    }
}
