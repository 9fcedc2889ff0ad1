/*
 * Stand-in for the image-picker dialog library (Dhaval2404 ImagePicker, served only from JitPack),
 * under the name this build gives it, with only the members the project calls: a chooser dialog
 * and the camera and gallery intents, started with the caller's request code.
 */
package picker;

import constant.ImageSource;

public class PickerDialog {

    private final ImagePickerConfig mConfig;

    public PickerDialog(ImagePickerConfig config) {
        mConfig = config;
    }

    public void startCamera() {
        mConfig.imageSource = ImageSource.CAMERA;
        mConfig.start(2404);
    }

    public void startGallery() {
        mConfig.imageSource = ImageSource.GALLERY;
        mConfig.start(2404);
    }
}
