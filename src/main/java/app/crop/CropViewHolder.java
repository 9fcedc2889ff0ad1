/*
 * Wraps one final UCropView reference in a CropImageListener implementation; the constructor only
 * stores it.
 */
package app.crop;

import com.yalantis.ucrop.view.UCropView;

import callbacks.CropImageListener;

public final class CropViewHolder implements CropImageListener {
    public final UCropView cropView;

    public CropViewHolder(final UCropView cropView) {
        this.cropView = cropView;
    }
}
