/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package fd;

import android.app.Application;

/** Posted once in development mode; the stand-in has nothing to announce. */
public class a_2 implements Runnable {

    public a_2(Application application) {
    }

    @Override
    public void run() {
    }
}
