/*
 * Displays a zoomable photo with an optional caption and subcaption, configured from an object's
 * properties. setObject applies the settings and, unless loading is lazy, loads the image at once;
 * otherwise didLoadObject loads it from "image-url" or "filename", using the image cache when it
 * can. layoutSubviews puts the caption either below the photo, shrinking the photo area, or over
 * the photo's bottom edge when it is an inner caption. The caption's colours depend on the theme
 * through didChangeTheme. Images are retained and released in pairs through setImage and release.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKImageScrollView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPhotoScrollView extends PapyrusObjectView {

    private BKImageScrollView mPhotoView;
    private PapyrusCaptionView mCaptionView;
    private UIView.UIViewContentMode mScaleMode;
    /**
     * Fixed caption height; 0 means the caption view measures itself during layout.
     */
    private float mCaptionHeight;
    private UIImage mImage;

    /**
     * When true, the caption overlays the bottom of the photo instead of taking space below it.
     */
    private boolean mInnerCaption;

    private int mCaptionColor;
    private int mSubcaptionColor;
    /**
     * Kept here so didChangeTheme can recompute the theme-adjusted background from the original
     * colour.
     */
    private int mCaptionBackgroundColor;

    public PapyrusPhotoScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return PapyrusPhotoView.getSizeWithHelper(helper, frame);
    }

    /**
     * An outer caption in Night gets a transparent background over the dark page. An inner caption
     * sits on a translucent white panel, so it keeps the White theme to stay readable. In every
     * other case the stored background colour goes through the same Night inversion the page
     * renderer uses.
     */
    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        if (! mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme(theme);
        } else {
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            int backgroundColor = PapyrusPageRendererImpl.getColorForTheme(theme, mCaptionBackgroundColor);
            mCaptionView.setBackgroundColor(backgroundColor);
            mCaptionView.setTheme(theme);
        }
    }

    public void didLoadImage(UIImage image) {
        this.setImage(image);
    }

    /**
     * Runs only if setObject left no image, for example with lazy loading. A URL is looked up in
     * the image cache first and downloaded only on a miss; otherwise the "filename" property is
     * loaded. Both callbacks go through didLoadImage.
     */
    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        if (getImage() == null) {
            Uri imageURL = this.URLForProperty("image-url");
            if (imageURL != null) {
                String imageCacheName = this.getImageCacheNameForURL(imageURL);
                UIImage image = this.getResourceLoader().cachedImageNamed(imageCacheName);
                if (image == null) {
                    this.loadImageAtURL(imageURL, imageCacheName, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            didLoadImage((UIImage)object);
                        }
                    });
                } else {
                    this.didLoadImage(image);
                }
            } else {
                this.loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object object) {
                        didLoadImage((UIImage)object);
                    }
                });
            }
            // Fills the gap while an asynchronous load is pending (or after it fails), and is
            // replaced if didLoadImage arrives later.
            if (this.getImage() == null) {
                this.setImage(this.getDefaultImage());
            }
        }
    }

    /**
     * A fixed height wins. Otherwise a caption view that has not been sized yet is measured
     * against the full bounds first, and the height that fits is returned.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        if (EmptySizeTest.isSizeEqual(0, 0, mCaptionView.getBounds().size())) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }
        return mCaptionView.getHeightThatFits();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public UIImage getImage() {
        return mImage;
    }

    public Rect getImageFrame() {
        return mPhotoView.getImageFrame();
    }

    public float getMaxScale() {
        return mPhotoView.getMaximumImageScale();
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mPhotoView.getScaleMode();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public float getZoomScale() {
        return mPhotoView.getZoomScale();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setEnabled(true);
        // Opaque black caption text and no caption background are the defaults that setObject
        // falls back to.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.TRANSPARENT;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mPhotoView = new BKImageScrollView(this.getContext(), this.getBounds());
        mPhotoView.setAutoresizingMask(UIViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(UIView.UIViewContentMode.FILL);
        // Zoom runs from 1x to 3x by default; setObject can override the maximum with "max-scale".
        mPhotoView.setMaximumImageScale(3.0f);
        mPhotoView.setMinimumImageScale(1.0f);
        mPhotoView.setBounces(false);
        mPhotoView.setBouncesZoom(true);
        this.addView(mPhotoView);

        // Starts with a zero frame; layoutSubviews sizes it to fit the first time it lays out.
        mCaptionView = new PapyrusCaptionView(this.getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        this.addView(mCaptionView);
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public boolean isZoomable() {
        return mPhotoView.isZoomable();
    }

    /**
     * Example with bounds 400 high and a 50 caption: an outer caption adds an 8dp gap (16px at
     * density 2), so the photo gets 400 - 50 - 16 = 334 and the caption sits at y = 350. An inner
     * caption leaves the photo at 400 and draws the caption over it at y = 350.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // Automatic measuring happens only while the caption has no size and no fixed height is
        // set, so an existing measurement is reused.
        if (EmptySizeTest.isSizeEqual(0, 0, mCaptionView.getBounds().size()) && (mCaptionHeight == 0)) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        float contentCaptionHeight = (mCaptionHeight != 0) ? mCaptionHeight : mCaptionView.getHeight();
        boolean visibleCaption = (contentCaptionHeight > 0) && ! mInnerCaption;

        float captionOffsetY = 0;
        if (visibleCaption) {
            captionOffsetY = 8;
            captionOffsetY = DisplayUtils.DP2PX(captionOffsetY);
        }
        float contentHeight = this.getBounds().height - (visibleCaption ? contentCaptionHeight + captionOffsetY : 0);

        Size photoViewSize = new Size(this.getBounds().width, contentHeight);
        if (! mPhotoView.getBounds().equals(photoViewSize)) {
            mPhotoView.setFrame(new Rect(0, 0, photoViewSize.width, photoViewSize.height));
        }

        // do layout: caption view
        float rightCaptionOffsetY = this.getBounds().height - contentCaptionHeight;
        Point captionOrigin = new Point(0, rightCaptionOffsetY);
        Size captionSize = new Size(this.getBounds().width, contentCaptionHeight);
        // The frame is set only when origin or size actually changes, to avoid triggering extra
        // layout passes.
        if (! mCaptionView.getOrigin().equals(captionOrigin)
                || mCaptionView.getBounds().width != captionSize.width
                || mCaptionView.getBounds().height != captionSize.height) {
            mCaptionView.setFrame(new Rect(captionOrigin.x, captionOrigin.y, captionSize.width, captionSize.height));
        }
    }

    @Override
    public void release() {
        super.release();
        // The base release runs first, then the retained image is released and the reference
        // cleared, so no image stays held after teardown.
        this.releaseImage(mImage);
        mImage = null;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        this.requestLayout();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public void setCaptionBackgroundColor(int color) {
        mCaptionBackgroundColor = color;
        mCaptionView.setBackgroundColor(color);
    }

    public void setCaptionColor(int color) {
        mCaptionColor = color;
        mCaptionView.setCaptionColor(color);
    }

    public void setCaptionFont(UIFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public void setCaptionHeight(float height) {
        mCaptionHeight = height;
        this.requestLayout();
    }

    /**
     * The scroll view gets the new image before the old one is released and the new one retained,
     * so the retain count follows what is displayed.
     */
    public void setImage(UIImage image) {
        mPhotoView.setImage(image);
        this.releaseImage(mImage);
        mImage = this.retainImage(image);
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption) {
            // Turning inner captions on sets a translucent white panel; turning them off leaves
            // the background as it was.
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        this.requestLayout();
    }

    public void setMaxScale(float maxScale) {
        mPhotoView.setMaximumImageScale(maxScale);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // With lazy loading no image is fetched here, and didLoadObject loads it later.
        UIImage image = object.isLazyLoading() ? null : this.imageForProperty("filename", this.isImageDownloadable());
        this.setImage(image);

        String caption = this.valueForProperty("caption");
        this.setCaption(caption);

        String subcaption = this.valueForProperty("subcaption");
        this.setSubcaption(subcaption);

        UIView.UIViewContentMode scaleMode = this.contentModeForProperty("scale-mode", mPhotoView.getScaleMode());
        this.setScaleMode(scaleMode);

        float maxScale = this.floatValueForProperty("max-scale", 3.0f);
        this.setMaxScale(maxScale);

        // Font sizes are given as property strings; "0.8" and "0.6" are the fallbacks when the
        // properties are absent.
        UIFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        this.setCaptionFont(captionFont);

        UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
        this.setSubcaptionFont(subcaptionFont);

        NSText.NSTextAlignment captionAlignment = this.textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2());
        this.setCaptionAlignment(captionAlignment);

        // This height is passed to setCaptionHeight, where 0 switches layout to measuring the
        // caption view.
        float captionHeight = helper.resolveLengthForProperty("caption-height");
        this.setCaptionHeight(captionHeight);

        boolean innerCaption = this.boolValueForProperty("inner-caption", false);
        this.setInnerCaption(innerCaption);

        int captionColor = this.colorForProperty("caption-color", mCaptionColor);
        this.setCaptionColor(captionColor);

        int subcaptionColor = this.colorForProperty("subcaption-color", mSubcaptionColor);
        this.setSubcaptionColor(subcaptionColor);

        int captionBackgroundColor = this.colorForProperty("caption-background-color", mCaptionBackgroundColor);
        this.setCaptionBackgroundColor(captionBackgroundColor);

        // Layout runs once after every setter, so caption height, inner-caption mode and text are
        // all in place when the photo and caption frames are computed.
        this.requestLayout();
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        this.requestLayout();
    }

    public void setSubcaptionColor(int color) {
        mSubcaptionColor = color;
        mCaptionView.setSubcaptionColor(color);
    }

    public void setSubcaptionFont(UIFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public void setZoomScale(float scale) {
        mPhotoView.setZoomScale(scale);
    }

    public void setZoomable(boolean zoomable) {
        mPhotoView.setZoomable(zoomable);
    }
}
