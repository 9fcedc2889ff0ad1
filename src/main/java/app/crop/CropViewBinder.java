/*
 * Wraps one final UCropView reference in a CropStateListener implementation; the constructor only
 * stores it.
 */
package app.crop;

import com.yalantis.ucrop.view.UCropView;

import callbacks.CropStateListener;

public final class CropViewBinder implements CropStateListener {
    public final UCropView cropView;

    public CropViewBinder(final UCropView cropView) {
        this.cropView = cropView;
    }
}
