/*
 * Stand-in for the image-picker dialog library (Dhaval2404 ImagePicker, served only from JitPack),
 * under the name this build gives it, with only the members the project calls: a chooser dialog
 * and the camera and gallery intents, started with the caller's request code.
 */
package listener;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }
}
