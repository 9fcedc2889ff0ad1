/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package yc;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

/** The service binding helper; the stand-in never binds, so h and i stay null. */
public class a_2 {

    public final WeakReference<Context> a;
    public final ServiceConnection d = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    public Object h;
    public Object i;

    public a_2(Context context) {
        a = new WeakReference<>(context);
    }
}
