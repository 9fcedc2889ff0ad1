/*
 * Places a BKImageView over the whole bounds of this BKPinchZoomView subclass and forwards image,
 * gravity, scale-mode, frame and layout calls straight to it. The image view is created in
 * initSubviews, so every forwarding method needs that to have run first. Point tests convert the
 * point into the image view's coordinates before asking it, and release frees the image view after
 * the parent's own release.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class BKPinchImageView extends BKPinchZoomView {

    /**
     * Created in initSubviews and used by every forwarding method; it sizes itself with this view
     * through its flexible autoresizing mask.
     */
    private BKImageView mImageView;

    public BKPinchImageView(Context context) {
        super(context);
    }

    public BKPinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKPinchImageView(Context context, Rect frame) {
        super(context, frame);
    }

    // BKImageView 호출
    public void commitLayout() {
        mImageView.commitLayout();
    }

    // BKImageView 호출
    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    // BKImageView 호출
    public UIImage getImage() {
        return mImageView.getImage();
    }

    // BKImageView 호출
    public Rect getImageFrame() {
        return mImageView.getImageFrame();
    }

    // BKImageView 호출
    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The transparent background lets whatever is behind this view show around the image.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mImageView = new BKImageView(getContext(), this.getBounds());
        mImageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // CENTER stays the scale mode until setScaleMode is called.
        mImageView.setScaleMode(UIView.UIViewContentMode.CENTER);
        this.addView(mImageView);
    }

    // BKImageView 호출
    public boolean isPointInsideImage(Point p) {
        // p is given in this view's coordinates and is converted with convertPoint into
        // mImageView's space before the image test.
        Point pp = BKPinchZoomView.convertPoint(p, this, mImageView);
        return mImageView.pointInsideImage(pp);
    }

    // BKImageView 호출
    public void lockLayout() {
        mImageView.lockLayout();
    }

    @Override
    public void release() {
        super.release();
        // The child image view is released after the parent's release has run.
        mImageView.release();
    }

    // BKImageView 호출
    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
    }

    // BKImageView 호출
    public void setImage(UIImage image) {
        mImageView.setImage(image);
    }

    // BKImageView 호출
    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }

}
