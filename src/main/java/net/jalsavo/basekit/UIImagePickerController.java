/*
 * Provides an image picker controller that reports through a delegate. startActivity configures an
 * ImagePickerConfig with cropping and size limits, then either shows a chooser dialog for camera
 * or gallery or starts the picker directly with request code 2404. onActivityResult turns a
 * successful result's Uri into an image through BKImageLoader and hands the delegate an info map
 * holding it under the "Image" key. Other result codes report a cancel. Set the source type before
 * startActivity, because it decides whether the camera is forced.
 */
package net.jalsavo.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import picker.ImagePickerConfig;
import picker.PickerDialog;

import constant.ImageSource;

import listener.CameraPickClickListener;
import listener.CancelClickListener;
import listener.DialogCancelListener;
import listener.DialogDismissListener;
import listener.GalleryPickClickListener;

import java.util.HashMap;

public class UIImagePickerController extends UINativeController {

    /**
     * Key under which onActivityResult stores the loaded image and getImageForInfo reads it back.
     * It is a non-final public static, so reassigning it changes both.
     */
    public static String UIImagePickerControllerImage = "Image";

    public interface Delegate {

        void imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController controller, HashMap<String, Object> info);

        void imagePickerControllerDidCancel(UIImagePickerController controller);
    }

    public enum SourceType { PhotoLibrary, PhotosAlbum, Camera }

    public enum CameraDevice { Rear, Front }

    public static boolean isSourceTypeAvailable(SourceType sourceType) {
        // Reports every source type as available without checking the device.
        return true;
    }

    private Delegate mDelegate;
    private SourceType mSourceType;
    private CameraDevice mCameraDevice;
    private boolean mAllowsEditing;

    public boolean allowsEditing() {
        return mAllowsEditing;
    }

    public void setAllowsEditing(boolean allowsEditing) {
        mAllowsEditing = allowsEditing;
    }

    public void dismissViewController(boolean animated,final Runnable completion) {
        // Only schedules the completion through BaseKit.performBlockAfterDelay with a delay of 10;
        // this body performs no dismissal, and a null completion makes the call do nothing.
        if( completion != null)
            BaseKit.performBlockAfterDelay( 10, new Runnable() {
                public void run() {
                    completion.run();
                }
            });

    }

    public CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    public void setCameraDevice(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public UIImage getImageForInfo(HashMap<String,Object> info) {
        // A missing key returns null; a value of another type throws ClassCastException.
        return (UIImage)info.get( UIImagePickerControllerImage);
    }

    public SourceType getSourceType() {
        return mSourceType;
    }

    public void setSourceType(SourceType sourceType) {
        mSourceType = sourceType;
    }

    @Override
    public void startActivity(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Activity activity = (Activity)context;

        ImagePickerConfig config = new ImagePickerConfig(activity);
        config.crop = true;
        // 1024 * 1024L is 1,048,576, computed as a long.
        config.maxSize = 1024 * 1024L;
        config.maxWidth = 1080;
        config.maxHeight = 1080;
        // The camera source starts the camera; the library sources leave both sources allowed.
        if( mSourceType == SourceType.Camera )
            config.imageSource = ImageSource.CAMERA;
        // The chooser is built only while the config's source is BOTH. The cancel, negative-button
        // and dismiss listeners are attached before create. The two click listeners are attached
        // after show and receive both the picker dialog and the alert dialog.
        if( config.imageSource == ImageSource.BOTH ) {
            final PickerDialog dialog = new PickerDialog( config );
            Activity pickerActivity = config.activity;

            View dialogView = LayoutInflater.from( pickerActivity ).inflate( R.layout.dialog_choose_app, null );
            AlertDialog.Builder builder = new AlertDialog.Builder( pickerActivity )
                    .setTitle( R.string.title_choose_image_provider )
                    .setView( dialogView )
                    .setOnCancelListener( new DialogCancelListener( dialog ) )
                    .setNegativeButton( R.string.action_cancel, new CancelClickListener( dialog ) )
                    .setOnDismissListener( new DialogDismissListener() );
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            dialogView.findViewById( R.id.lytCameraPick ).setOnClickListener( new CameraPickClickListener( dialog, alertDialog ) );
            dialogView.findViewById( R.id.lytGalleryPick ).setOnClickListener( new GalleryPickClickListener( dialog, alertDialog ) );
        }
        else
            config.start(2404);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is handled here. Only RESULT_OK loads an image, and every other result
        // code calls imagePickerControllerDidCancel when a delegate is set.
        if( resultCode == Activity.RESULT_OK) {

            // Get the Uri of data
            Uri _uri = data.getData();
            // The info map is built and the delegate notified inside the loader callback, with
            // whatever object the loader passes cast to UIImage.
            BKImageLoader.getSharedLoader().loadImageAtURL(_uri, new RunBlock() {
                @Override
                public void run(Object image) {
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put(UIImagePickerControllerImage, (UIImage)image);

                    if (mDelegate != null)
                        mDelegate.imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController.this, info);
                }
            });
        }
        else {
            if( mDelegate != null)
                mDelegate.imagePickerControllerDidCancel(this);
        }
    }

}
