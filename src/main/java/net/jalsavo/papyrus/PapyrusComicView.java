/*
 * Shows one comic image inside a zoomable, scrollable image view, with an optional gutter image
 * laid over the left or right edge. setObject reads the object's properties: the image (unless
 * loading is lazy), scale mode, zoomability, gutter alignment and gutter visibility. When no image
 * is set yet, didLoadObject fills it in from the cache, a URL or a property, and falls back to a
 * default image. The current image is kept retained in mImage and is released when it is replaced
 * and in release. Gutter placement depends on mGutterAlignment and on the view's bounds, so it is
 * recomputed on every layout pass and whenever the alignment changes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKImageScrollView;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusComicView extends PapyrusObjectView {
    public PapyrusComicView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Reports a zero size whatever the helper or frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public boolean avoidsImageCaching() {
        String strNoCache = valueForProperty("avoids-image-caching");
        if (strNoCache != null && strNoCache.equals("no")) {
            return false;
        }
        return true;
    }

    public void didLoadImage(final UIImage image) {
        setImage(image);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        // Only runs when setObject left no image, for example with lazy loading. A non-null
        // image-url is first looked up in the resource loader's cache under its cache name and is
        // downloaded only on a miss; without a URL the image comes from the "image" property.
        if (getImage() == null) {
            Uri urlNode = URLForProperty("image-url");
            if (urlNode != null) {
                String imageKey = getImageCacheNameForURL(urlNode);
                UIImage image = getResourceLoader().cachedImageNamed(imageKey);
                if (image == null) {
                    loadImageAtURL(urlNode, null, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            UIImage image = (UIImage) arg;
                            didLoadImage(image);
                        }
                    });
                } else {
                    didLoadImage(image);
                }
            } else {
                loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        UIImage image = (UIImage) arg;
                        didLoadImage(image);
                    }
                });
            }

            // If neither path has delivered an image by this point, the default image is shown,
            // and a later callback through didLoadImage replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        super.didTapWithGestureRecognizer(gestureRecognizer);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public Point getContentOffset() {
        return mImageView.getContentOffset();
    }
    @Override
    public void setContentOffset(Point contentOffset) {
        mImageView.setContentOffset(contentOffset);
    }

    //-----------------------------------------------------------------------------------------------------------------

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public PapyrusObject.PapyrusGutterAlignment getGutterAlignment() {
        return mGutterAlignment;
    }

    public UIImage getGutterImage() {
        return UIImage.getResourceImageNamed("comicview_gutter");
    }

    public UIImage getImage() {
        return mImage;
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public float getZoomScale() {
        return mImageView.getZoomScale();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(0);

        mGutterAlignment = PapyrusObject.PapyrusGutterAlignment.None;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view fills the bounds and resizes with this view; bouncing and scroll
        // indicators are off, and zoom starts at 1 with the offset at the origin.
        mImageView = new BKImageScrollView(getContext(), getBounds());
        // flexible width and height
        mImageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(0);
        mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
        mImageView.setZoomable(true);
        mImageView.setZoomScale(1.0f);
        mImageView.setContentOffset(new Point(0, 0));
        mImageView.setBounces(false);
        mImageView.setBouncesZoom(false);
        mImageView.setShowsScrollIndicator(false);

        for (UIGestureRecognizer gestureRecognizer : mImageView.getGestureRecognizers()) {
            gestureRecognizer.setDelegate(this);
        }

        addView(mImageView);

        // The gutter does not autoresize because layoutGutterView sets its frame explicitly; it
        // starts hidden until setObject reads "gutter-hidden".
        mGutterView = new UIImageView(getContext(), getGutterImage());
        mGutterView.setAutoresizingMask(UIViewAutoresizingNone);
        mGutterView.setContentMode(UIView.UIViewContentMode.FILL);
        mGutterView.setHidden(true);

        addView(mGutterView);
    }

    public boolean isGutterHidden() {
        return mGutterView.isHidden();
    }

    public boolean isZoomable() {
        return mImageView.isZoomable();
    }

    /**
     * Centers the gutter on the matching edge and stretches it to full height. For Right, with
     * bounds 600 wide and a gutter image 20 wide, x = 600 - 10 = 590. Left uses half of the gutter
     * view's current width as a negative x. Any other alignment, such as None, leaves the frame
     * untouched.
     */
    private void layoutGutterView() {
        UIImage gutterImage = UIImage.safeImage(mGutterView.getImage());
        Size gutterImageSize = gutterImage.getSize();

        if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Left) {
            mGutterView.setFrame(new Rect(-mGutterView.getBounds().width / 2.0f, 0, gutterImageSize.width, getBounds().height));
        } else if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Right) {
            mGutterView.setFrame(new Rect(getBounds().width - gutterImageSize.width / 2.0f, 0,  gutterImageSize.width, getBounds().height));
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        layoutGutterView();
    }

    @Override
    public void release() {
        super.release();

        mImageView.release();

        releaseImage(mImage);
        mImage = null;
    }

    public void scrollToBottom() {
        mImageView.scrollToBottom();
    }

    public void setGravity(BKGeometry.BKGravity newGravity) {
        mImageView.setGravity(newGravity);
    }

    public void setGutterAlignment(PapyrusObject.PapyrusGutterAlignment gutterAlignment) {
        mGutterAlignment = gutterAlignment;

        layoutGutterView();
    }

    public void setGutterHidden(boolean hidden) {
        mGutterView.setHidden(hidden);
    }

    /**
     * The scroll view gets the new image first; then the retain on the old image is dropped and
     * the new image is retained into mImage.
     */
    public void setImage(UIImage newImage) {
        mImageView.setImage(newImage);

        releaseImage(mImage);
        mImage = retainImage(newImage);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Each property falls back to the view's current value, except gutter-hidden, which
        // defaults to true. With lazy loading the image is cleared here and left for
        // didLoadObject.
        setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setZoomable(boolValueForProperty("zoomable", mImageView.isZoomable()));
        setGutterAlignment(gutterAlignmentForProperty("gutter-align", mGutterAlignment));
        setGutterHidden(boolValueForProperty("gutter-hidden", true));
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }

    public void setZoomScale(float scale) {
        mImageView.setZoomScale(scale);
    }

    public void setZoomable(boolean zoomable) {
        mImageView.setZoomable(zoomable);
    }

    /**
     * Scroll view that displays and zooms the image; most getters and setters here forward to it.
     */
    private BKImageScrollView mImageView;
    private UIImageView mGutterView;

    /**
     * Retained reference to the displayed image, released in setImage and in release.
     */
    private UIImage mImage;

    private PapyrusObject.PapyrusGutterAlignment mGutterAlignment;
}
