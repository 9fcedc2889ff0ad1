/*
 * Shows a short toast of a fixed message via the application context.
 */
package net.jalsavo.basekit;

import android.widget.Toast;

public class BKToast {

    private static Toast sToast;

    private String mMessage;

    public BKToast(String message) {
        mMessage = message;
    }

    public void show() {
        // The static toast is cancelled first, so new messages replace old ones.
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(BaseKit.getApplication(), mMessage, Toast.LENGTH_SHORT);
        sToast.show();
    }

}
