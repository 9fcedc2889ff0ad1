/*
 * Shows an image object inside a Papyrus object view, using an inner BKImageView that fills the
 * bounds and an optional mask image view stacked on the image. setObject configures scale mode,
 * gravity, mask, effects and loading settings from the object's properties. didLoadObject and
 * setProperties then fetch the image from a URL, a cached name, a filename or a data URL. Every
 * load path ends in didLoadImageWithName, which installs the image and fires the configured
 * when-loaded action and script. The shown image is held in mImage, and each setImage and
 * release() releases the previous image before retaining the next.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIVisualEffect;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusImageView extends PapyrusObjectView {

    /**
     * Inner view that draws the image and carries content styling; it is created in initSubviews,
     * so every setter that forwards to it relies on initSubviews having run.
     */
    private BKImageView mImageView;
    /**
     * Mask overlay created by setMaskImage and null while no mask is set; it is a child of
     * mImageView and its frame is kept equal to the inner view's image frame.
     */
    private UIImageView mMaskView;

    /**
     * Image currently shown, kept through retainImage so it can be released when it is replaced
     * and in release().
     */
    private UIImage mImage;
    /**
     * Loading duration in seconds; above zero, didLoadImageWithName uses the timed setImage, which
     * converts it to milliseconds.
     */
    private float mLoadingDuration;

    /**
     * Computes the preferred size before a view exists, trying each source in turn: content-size,
     * then the image named by filename (or the cache name of url), then default-image, then
     * default-size. For example, with content-size 0x0, an empty filename and a url whose cached
     * image is 400x300, a 320x480 frame gives 320x300.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (EmptySizeTest.isSizeEqual(0,0,size)) {
            String filename = helper.valueForProperty("filename");
            if (filename.length() == 0) {
                Uri url = helper.URLForProperty("url");
                if (url != null) {
                    // The cache name lets an image already downloaded for this URL supply the
                    // size.
                    filename = helper.getImageCacheNameForURL(url);
                }
            }
            if (filename.length() > 0) {
                size = getSizeForImageNamed(filename, helper);
            }
            if (EmptySizeTest.isSizeEqual(0,0,size)) {
                filename = helper.valueForProperty("default-image");
                if (filename.length() > 0) {
                    size = getSizeForImageNamed(filename, helper);
                }
                if (EmptySizeTest.isSizeEqual(0,0,size)) {
                    size = helper.resolveSizeForProperty("default-size");
                }
            }
        }
        // Each dimension is clamped to the frame on its own, so the aspect ratio is not kept when
        // only one side is too large.
        size.width = Math.min(size.width, frame.width);
        size.height = Math.min(size.height, frame.height);
        return size;
    }

    public PapyrusImageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
        // Clipping keeps scaled or offset image content inside this view's bounds.
        setClipsToBounds(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds; flexible autoresizing keeps it matched to this view when
        // the view is resized.
        mImageView = new BKImageView(getContext(), getBounds());
        mImageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setBorderColor(Color.BLACK);
        // FIT and Center are the defaults that setObject keeps when scale-mode or content-gravity
        // is absent.
        mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        addView(mImageView);
    }

    @Override
    public void release() {
        super.release();
        // The held image is released before the field is cleared so the retain taken in setImage
        // is balanced.
        releaseImage(mImage);
        mImage = null;
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // The mask follows the image frame, which can change with layout, so it is realigned on
        // each layout pass.
        if (mMaskView != null)
            mMaskView.setFrame(mImageView.getImageFrame());
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // The property setters below run between lockLayout and commitLayout on the inner view, so
        // the commit must come after the last setter.
        mImageView.lockLayout();
        // Lazy-loading objects start with no image here, and didLoadObject loads one later.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        // The mask is set before scale mode and gravity, because those setters realign the mask
        // only if it already exists.
        setMaskImage(stretchedImageForProperty("mask-image"));
        // Current values act as defaults, so an absent property keeps what initSubviews set.
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setGravity(gravityForProperty("content-gravity", mImageView.getGravity()));
        setVisualEffect(visualEffectForProperty("visual-effect", null));
        setScalesInBackground(boolValueForProperty("scales-in-background", false));
        // Read here so it applies to the later loads started by didLoadObject and setProperties.
        setLoadingDuration(floatValueForProperty("loading-duration", 0.0f));
        setConstraintEnabled(boolValueForProperty("constraint-enabled", false));
        setConstraintSize(helper.resolveSizeForProperty("constraint-size"));
        mImageView.commitLayout();
        requestLayout();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // Loads only when setObject left no image, such as for lazy loading or when filename gave
        // nothing.
        if (getImage() == null) {
            // A url property takes precedence over filename.
            Uri url = URLForProperty("url");
            if (url != null) {
                String imageName = getImageCacheNameForURL(url);
                // On a cache hit the image is applied at once; on a miss a download starts and its
                // callback applies the result.
                UIImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    loadImageAtURL(url, imageName, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            UIImage image = (UIImage) context;
                            didLoadImageWithName(image, imageName);
                        }
                    });
                }
                else {
                    didLoadImageWithName(image, imageName);
                }
            }
            else {
                final String imageName = valueForProperty("filename", null);
                if (imageName != null) {
                    loadImageForName(imageName, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            UIImage image = (UIImage) context;
                            didLoadImageWithName(image, imageName);
                        }
                    });
                }
            }
            // If no load has delivered an image by now, the default image is shown. A later
            // callback replaces it through didLoadImageWithName.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Keys are handled one by one, so if both url and filename are present, both loads start
        // and each completion calls didLoadImageWithName.
        for (String key: properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            // url and image-url are treated as the same key.
            if (key.equals("url") || key.equals("image-url")) {
                Uri url = NSURL.getURLWithString(value);
                final String imageName = getImageCacheNameForURL(url);
                UIImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    loadImageAtURL(url, imageName, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            UIImage image = (UIImage) context;
                            didLoadImageWithName(image, imageName);
                        }
                    });
                }
                else {
                    didLoadImageWithName(image, imageName);
                }
            }
            else if (key.equals("filename")) {
                final String imageName = NSString.safeString(value);
                // An empty or missing filename starts no load.
                if (imageName.length() > 0) {
                    loadImageForName(value, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            UIImage image = (UIImage) context;
                            didLoadImageWithName(image, imageName);
                        }
                    });
                }
            }
            else if (key.equals("data")) {
                // An inline data URL has no image name, so the callback passes null and the action
                // and script get no filename.
                final String dataURL = NSString.safeString(value);
                if (dataURL.length() > 0) {
                    loadImageWithDataURL(dataURL, new RunBlock() {
                        @Override
                        public void run(Object context) {
                            UIImage image = (UIImage) context;
                            didLoadImageWithName(image, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Common completion point for every load. It installs the image, timed when a loading duration
     * is set, and then fires the when-loaded action and the when-loaded script, in that order.
     */
    public void didLoadImageWithName(UIImage image, String imageName) {
        if (mLoadingDuration > 0.0f)
            setImage(image, mLoadingDuration);
        else
            setImage(image);
        performActionWhenLoadedForImageName(imageName);
        performScriptWhenLoadedForImageName(imageName);
    }

    public void performActionWhenLoadedForImageName(String imageName) {
        String action = valueForProperty("action-when-loaded", null);
        if (action != null) {
            // Params come from params-when-loaded, and a non-null image name is added as filename.
            HashMap<String, Object> properties = paramsForProperty("params-when-loaded");
            PapyrusActionParams actionParams = new PapyrusDataActionParams(properties);
            if (imageName != null)
                actionParams.setValueForProperty("filename", imageName);
            getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenLoadedForImageName(String imageName) {
        String script = valueForProperty("script-when-loaded", null);
        if (script != null) {
            // form-when-loaded is optional and passed through as null when absent.
            String form = valueForProperty("form-when-loaded", null);
            HashMap<String, Object> scriptContext = new HashMap<String, Object>();
            if (imageName != null)
                scriptContext.put("filename", imageName);
            performScript(script, form, scriptContext);
        }
    }

    //// ACTIONS
    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        if (action.equals("reset")) {
            // Reset restores the default image, not the last loaded one.
            setImage(getDefaultImage());
        }
        else if (action.equals("save")) {
            saveImageWithParams(actionParams);
        }
        else {
            super.performAction(action, actionParams);
        }
    }

    /**
     * Writes the current image under the filename from actionParams; if either is missing, nothing
     * is written and no when-done callbacks are registered.
     */
    public void saveImageWithParams(PapyrusActionParams actionParams) {
        final String filename = actionParams.valueForProperty("filename");
        // Captured in a final local so the queued write uses the image shown when the action ran,
        // even if setImage runs again before it executes.
        final UIImage image = mImage;
        if (filename != null && image != null) {
            addOperation(
                new Runnable() {
                    @Override
                    public void run() {
                        getResourceLoader().writeImageForName(filename, image);
                        // The when-done action and script are fired back on the main thread with a
                        // null result after the write.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                performActionWhenDoneWithResult(null);
                                performScriptWhenDoneWithResult(null);
                            }
                        });
                    }
                }
            );
            // Registers the when-done action and script from actionParams, which the queued
            // operation triggers after writing.
            scheduleActionWhenDoneWithParams(actionParams);
            scheduleScriptWhenDoneWithParams(actionParams);
        }
    }

    //// GETTERS
    public UIImage getImage() {
        return mImage;
    }

    public boolean isConstraintEnabled() {
        return mImageView.isConstraintEnabled();
    }

    public Size getConstraintSize() {
        return mImageView.getConstraintSize();
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public UIVisualEffect getVisualEffect() {
        return mImageView.getVisualEffect();
    }

    public boolean getScalesInBackground() {
        return mImageView.getScalesInBackground();
    }

    public float getLoadingDuration() {
        return mLoadingDuration;
    }

    public void setConstraintEnabled(boolean constraintEnabled) {
        mImageView.setConstraintEnabled(constraintEnabled);
    }

    public void setConstraintSize(Size constraintSize) {
        mImageView.setConstraintSize(constraintSize);
    }

    public void setImage(UIImage image) {
        // The inner view gets the image first so getImageFrame reflects the new image when the
        // mask is realigned.
        mImageView.setImage(image);
        if (mMaskView != null)
            mMaskView.setFrame(mImageView.getImageFrame());
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public void setImage(UIImage image, float duration) {
        // Converts seconds to milliseconds; for example, 0.35 becomes 350.
        mImageView.setImage(image, (long) (duration * 1000.0f));
        if (mMaskView != null)
            mMaskView.setFrame(mImageView.getImageFrame());
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        // The image frame depends on gravity, so the mask is realigned after each change.
        mImageView.setGravity(gravity);
        if (mMaskView != null)
            mMaskView.setFrame(mImageView.getImageFrame());
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        // The image frame depends on scale mode, so the mask is realigned after each change.
        mImageView.setScaleMode(scaleMode);
        if (mMaskView != null)
            mMaskView.setFrame(mImageView.getImageFrame());
    }

    public void setVisualEffect(UIVisualEffect visualEffect) {
        mImageView.setVisualEffect(visualEffect);
    }

    public void setScalesInBackground(boolean scalesInBackground) {
        mImageView.setScalesInBackground(scalesInBackground);
    }

    public void setLoadingDuration(float loadingDuration) {
        mLoadingDuration = loadingDuration;
    }

    public UIImage getMaskImage() {
        return (mMaskView != null ? mMaskView.getImage() : null);
    }

    /**
     * A null image removes and drops the mask view. A non-null image creates the view once and
     * reuses it after that.
     */
    public void setMaskImage(UIImage image) {
        if (image != null) {
            if (mMaskView == null) {
                mMaskView = new UIImageView(getContext(), mImageView.getImageFrame());
                mMaskView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
                mMaskView.setBackgroundColor(Color.TRANSPARENT);
                // SCALE stretches the mask to cover the image frame exactly, whatever the mask's
                // own size.
                mMaskView.setContentMode(UIView.UIViewContentMode.SCALE);
                mImageView.addView(mMaskView);
            }
        }
        else {
            if (mMaskView != null) {
                mMaskView.removeFromSuperview();
                mMaskView = null;
            }
        }
        if (mMaskView != null) {
            mMaskView.setImage(image);
        }
    }

    @Override
    public int getContentBackgroundColor() {
        // Content styling is read from and applied to the inner image view, while this container
        // stays transparent.
        return mImageView.getBackgroundColor();
    }

    @Override
    public void setContentBackgroundColor(int backgroundColor) {
        mImageView.setBackgroundColor(backgroundColor);
    }

    @Override
    public float getContentBorderRadius() {
        return mImageView.getCornerRadius();
    }

    @Override
    public void setContentBorderRadius(float borderRadius) {
        mImageView.setCornerRadius(borderRadius);
    }

    @Override
    public float getContentBorderWidth() {
        return mImageView.getBorderWidth();
    }

    @Override
    public void setContentBorderWidth(float borderWidth) {
        mImageView.setBorderWidth(borderWidth);
    }

    @Override
    public int getContentBorderColor() {
        return mImageView.getBorderColor();
    }

    @Override
    public void setContentBorderColor(int borderColor) {
        mImageView.setBorderColor(borderColor);
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // For key image, a null value reads the current image. A UIImage value is installed on the
        // main thread through didLoadImageWithName, so the loaded action and script fire too.
        // Other values are ignored, and a write returns null.
        if (key.equals("image")) {
            if (value != null) {
                if (value instanceof UIImage) {
                    final UIImage image = (UIImage) value;
                    performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            didLoadImageWithName(image, null);
                        }
                    });
                }
            }
            else {
                return mImage;
            }
            return null;
        }
        return super.scriptDataForKey(scriptContext, key, value);
    }
}
