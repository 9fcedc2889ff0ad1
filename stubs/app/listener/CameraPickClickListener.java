/*
 * Stand-in for the image-picker dialog library (Dhaval2404 ImagePicker, served only from JitPack),
 * under the name this build gives it, with only the members the project calls: a chooser dialog
 * and the camera and gallery intents, started with the caller's request code.
 */
package listener;

import android.app.Dialog;
import android.view.View;

import picker.PickerDialog;

public class CameraPickClickListener implements View.OnClickListener {

    private final PickerDialog mDialog;
    private final Dialog mAlertDialog;

    public CameraPickClickListener(PickerDialog dialog, Dialog alertDialog) {
        mDialog = dialog;
        mAlertDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        mAlertDialog.dismiss();
        mDialog.startCamera();
    }
}
