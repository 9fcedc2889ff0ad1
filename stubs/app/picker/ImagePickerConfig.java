/*
 * Stand-in for the image-picker dialog library (Dhaval2404 ImagePicker, served only from JitPack),
 * under the name this build gives it, with only the members the project calls: a chooser dialog
 * and the camera and gallery intents, started with the caller's request code.
 */
package picker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import constant.ImageSource;

public class ImagePickerConfig {

    public final Activity activity;
    public ImageSource imageSource = ImageSource.BOTH;
    public boolean crop;
    public long maxSize;
    public int maxWidth;
    public int maxHeight;

    public ImagePickerConfig(Activity activity) {
        this.activity = activity;
    }

    /** Starts the source in imageSource; BOTH starts the gallery. */
    public void start(int requestCode) {
        Intent intent;
        if (imageSource == ImageSource.CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
