/*
 * Wraps an inner BKButton as a Papyrus object view. setObject reads the object's properties and
 * pushes labels, images, colors, background images and paddings into the inner button's per-state
 * tables, and keeps copies in fields so that later setters and the waiting mode can rebuild those
 * tables. didLoadObject then loads images that come from a cache, a URL or a named resource, and
 * setProperties applies runtime updates for a subset of keys. Touch events from the inner button
 * go to buttonPressed and, when the matching properties exist, to touch-down, touch-up and
 * touch-cancel handlers that fire delegate actions and scripts. startActivityIndicator and
 * stopActivityIndicator swap every state to waiting content and back, can overlay an effect view,
 * and disable the inner button while mSavedEnabled remembers the requested enabled value.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKButton;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RiffleEffectView;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIControl;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGeometry;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

/**
 * Numeric state slots passed to mButton follow one mapping throughout: the normal, highlighted,
 * disabled and selected setters write slots 0, 1, 2 and 4. Slot 5 receives highlighted values, and
 * slot 6 receives disabled values, or selected ones when no disabled value exists. Slot 2 likewise
 * falls back to the normal value when no disabled value is set.
 */
public class PapyrusButton extends PapyrusInputControl
{
    /**
     * Owns the per-state title, image and background tables that are actually displayed;
     * alignment, font, line break mode and line count live only here and are read back through
     * getters rather than stored in fields.
     */
    private BKButton mButton;
    /**
     * Stored with retainImage by their setters so that release can free them and
     * hideWaitingContent can rebuild the image slots after waiting.
     */
    private UIImage mImage;
    private UIImage mHighlightedImage;
    private UIImage mSelectedImage;
    private UIImage mDisabledImage;
    /**
     * The waiting image and label replace every slot in showWaitingContent; setWaitingImage stores
     * this image as given, without retainImage.
     */
    private UIImage mWaitingImage;
    private String mLabel;
    private String mHighlightedLabel;
    private String mSelectedLabel;
    private String mDisabledLabel;
    private String mWaitingLabel;
    /**
     * Defaults come from initAttributes; a color value of 0 is treated as "not set" when the
     * setters decide whether to copy a color into a fallback slot.
     */
    private int mLabelColor;
    private int mHighlightedLabelColor;
    private int mSelectedLabelColor;
    private int mDisabledLabelColor;
    /**
     * Mirrors the last setSelected argument; isSelected reads this field, not mButton.
     */
    private boolean mSelected;
    private UIImage mContentBackgroundImage;
    private UIImage mHighlightedBackgroundImage;
    private UIImage mSelectedBackgroundImage;
    private UIImage mDisabledBackgroundImage;
    /**
     * True from startActivityIndicator until stopActivityIndicator; setEnabled checks it so it
     * does not re-enable mButton mid-wait.
     */
    private boolean mActivityIndicatorStarted;
    /**
     * Created lazily inside mButton by setMaskImage on the first non-null mask and removed again
     * when the mask is set to null.
     */
    private UIImageView mMaskView;
    private String mWaitingEffect;
    private Size mWaitingEffectSize;
    private Point mWaitingEffectOffset;
    /**
     * Non-null only while a waiting effect is loaded; loadWaitingView assigns it and
     * unloadWaitingView clears it.
     */
    private PapyrusEffectView.PapyrusEffectViewImpl mWaitingView;
    private NSText.NSTextAlignment mWaitingEffectAlignment;
    /**
     * Last enabled value requested through setEnabled, or captured in didLoadObject;
     * stopActivityIndicator restores mButton to it.
     */
    private boolean mSavedEnabled;
    private boolean mLabelHidden;
    private boolean mRiffleEffectEnabled;
    private RiffleEffectView mRiffleEffectView;

    // styles
    private UIControl.UIControlContentHorizontalAlignment mContentAlignment;
    /**
     * All three paddings start as zero sides in onCreateView, which must run before setObject
     * calls setContentAlignment, because that call reads mImagePadding and mLabelPadding.
     */
    private Side mContentPadding;
    private Side mImagePadding;
    private Side mLabelPadding;
    /**
     * Distributed between image and label insets by updateEdgeInsetsForAlignment according to the
     * content alignment.
     */
    private float mContentSpacing;
    private UIView.UIViewContentMode mScaleMode;
    private UIView.UIViewContentMode mBackgroundScaleMode;
    private float mLineSpacing;

    public PapyrusButton(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Registered for event mask 2 in initSubviews. Plays the sound prepared in didLoadObject
     * before invoking the action, so the sound starts even if the action replaces this view.
     */
    public void buttonPressed(View view)
    {
        this.playSoundForProperty("sound");
        this.invokeAction();
    }

    /**
     * Each touch handler runs the delegate action first and the script second; either step does
     * nothing when its property is absent.
     */
    public void buttonTouchedCancel(View view)
    {
        this.performActionWhenTouchedCancel();
        this.performScriptWhenTouchedCancel();
    }

    public void buttonTouchedDown(View view)
    {
        this.performActionWhenTouchedDown();
        this.performScriptWhenTouchedDown();
    }

    public void buttonTouchedUp(View view)
    {
        this.performActionWhenTouchedUp();
        this.performScriptWhenTouchedUp();
    }

    /**
     * Routes the loaded main image through setImage so that the slot-2 fallback and retain/release
     * bookkeeping happen.
     */
    public void didLoadImage(UIImage image)
    {
        this.setImage(image);
    }

    /**
     * Runs after the base load. It fills the main image only if setObject left it null, for
     * example under lazy loading, then requests every state and background image. It prepares the
     * press sound and snapshots the enabled state.
     */
    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.didLoadObject(object, helper);

        if (this.getImage() == null)
        {
            // An image URL takes precedence over the named "image" property. Its derived cache
            // name is checked first so that an image already in the cache is applied immediately
            // rather than loaded again.
            Uri imageURL = this.URLForProperty("image-url");

            if (imageURL != null)
            {
                String imageName = this.getImageCacheNameForURL(imageURL);
                UIImage cachedImage;

                // A cache miss hands loading to loadImageAtURL; the callback applies the result
                // through didLoadImage whenever it runs.
                if ( (cachedImage=this.getResourceLoader().cachedImageNamed(imageName)) == null )
                {
                    this.loadImageAtURL(imageURL, imageName, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            UIImage image = (UIImage) result;
                            didLoadImage(image);
                        }
                    });
                }
                else
                {
                    this.didLoadImage(cachedImage);
                }
            }
            else
            {
                // Without an image URL, the image is loaded by the name in the "image" property.
                this.loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        didLoadImage(image);
                    }
                });
            }

            // If no callback has set an image by the time the loads return, the default image is
            // shown; a later callback can still replace it through didLoadImage.
            if (this.getImage() == null)
                this.setImage(this.getDefaultImage());
        }

        // Every remaining image goes through its setter, so the slot 5 and slot 6 fallbacks and
        // the retain/release pairing apply exactly as for direct calls.
        this.loadImageForProperty("highlighted-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setHighlightedImage(image);
            }
        });
        this.loadImageForProperty("selected-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setSelectedImage(image);
            }
        });
        this.loadImageForProperty("disabled-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setDisabledImage(image);
            }
        });
        this.loadImageForProperty("waiting-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setWaitingImage(image);
            }
        });
        this.loadImageForProperty("content-background-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setContentBackgroundImage(image);
            }
        });
        this.loadImageForProperty("highlighted-background-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setHighlightedBackgroundImage(image);
            }
        });
        this.loadImageForProperty("selected-background-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setSelectedBackgroundImage(image);
            }
        });
        this.loadImageForProperty("disabled-background-image", new RunBlock() {
            @Override
            public void run(Object result) {
                UIImage image = (UIImage) result;
                setDisabledBackgroundImage(image);
            }
        });

        this.prepareSoundForProperty("sound");
        // Captured here so that stopActivityIndicator can restore a meaningful value even if
        // setEnabled was never called.
        mSavedEnabled = this.isEnabled();
    }

    @Override
    public UIView.UIViewContentMode getBackgroundScaleMode() {
        return mBackgroundScaleMode;
    }

    public UIControl.UIControlContentHorizontalAlignment getContentAlignment() {
        return mContentAlignment;
    }

    @Override
    public UIImage getContentBackgroundImage() {
        return mContentBackgroundImage;
    }

    public Side getContentPadding() {
        return mContentPadding;
    }

    public float getContentSpacing() {
        return mContentSpacing;
    }

    public UIImage getDisabledBackgroundImage() {
        return mDisabledBackgroundImage;
    }

    public UIImage getDisabledImage() {
        return mDisabledImage;
    }

    public String getDisabledLabel() {
        return mDisabledLabel;
    }

    public int getDisabledLabelColor() {
        return mDisabledLabelColor;
    }

    /**
     * Places the waiting effect inside the bounds. Example: bounds 100x40, effect size 24x24,
     * offset (2,0): Right gives x=ceil(76)=76, Left gives x=0, and any other alignment gives
     * x=(100-24)/2=38. In every case y=(40-24)/2=8, and the offset is then added, so Center yields
     * (40,8,24,24).
     */
    public Rect getFrameForWaitingView()
    {
        // mWaitingEffectSize and mWaitingEffectOffset must be non-null here; setObject assigns
        // both before loadWaitingView can call this.
        float screenRightMargin = getBounds().width - mWaitingEffectSize.width;
        float screenLeftMargin = 0;
        float centerHorizontalMargin = (getBounds().width - mWaitingEffectSize.width) / 2;

        float centerVerticalMargin = (getBounds().height - mWaitingEffectSize.height) / 2;
        float effectWidth = mWaitingEffectSize.width;

        float x;

        if (mWaitingEffectAlignment == NSText.NSTextAlignment.Right)
            x = (float) Math.ceil(screenRightMargin);
        else if (mWaitingEffectAlignment == NSText.NSTextAlignment.Left)
            x = screenLeftMargin;
        else
            x = centerHorizontalMargin;

        // Vertical placement is always centered; only the offset can move it.
        float y = centerVerticalMargin;

        x += mWaitingEffectOffset.x;
        y += mWaitingEffectOffset.y;

        return new Rect(x, y, effectWidth, mWaitingEffectSize.height);
    }

    public UIImage getHighlightBackgroundImage() {
        return mHighlightedBackgroundImage;
    }

    public UIImage getHighlightedImage() {
        return mHighlightedImage;
    }

    public String getHighlightedLabel() {
        return mHighlightedLabel;
    }

    public int getHighlightedLabelColor() {
        return mHighlightedLabelColor;
    }

    public UIImage getImage() {
        return mImage;
    }

    public Side getImagePadding() {
        return mImagePadding;
    }

    /**
     * Bounds shrunk by the content padding on each side. Example: bounds 120x44 with padding 10
     * all round gives (10,10,100,24).
     */
    @Override
    public Rect getIndicatorBounds() {
        float x = this.getContentPadding().left;
        float y = this.getContentPadding().top;
        float width = this.getBounds().width - (this.getContentPadding().left + this.getContentPadding().right);
        float height = this.getBounds().height - (this.getContentPadding().top + this.getContentPadding().bottom);
        return new Rect(x, y, width, height);
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Label alignment, font, line break mode and line count are not cached; each getter reads
     * mButton directly.
     */
    public NSText.NSTextAlignment getLabelAlignment() {
        return mButton.getTitleAlignment();
    }

    public int getLabelColor() {
        return mLabelColor;
    }

    public UIFont getLabelFont() {
        return mButton.getTitleFont();
    }

    public Side getLabelPadding() {
        return mLabelPadding;
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return mButton.getLineBreakMode();
    }

    public float getLineSpacing() {
        return 0f;
    }

    /**
     * Returns null when no mask view exists, which is the state after a null mask or before any
     * mask is set.
     */
    public UIImage getMaskImage() {
        return mMaskView!=null ? mMaskView.getImage() : null;
    }

    public int getNumberOfLines() {
        return mButton.getNumberOfLines();
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public UIImage getSelectedBackgroundImage() {
        return mSelectedBackgroundImage;
    }

    public UIImage getSelectedImage() {
        return mSelectedImage;
    }

    public String getSelectedLabel() {
        return mSelectedLabel;
    }

    public int getSelectedLabelColor() {
        return mSelectedLabelColor;
    }

    public String getWaitingEffect() {
        return mWaitingEffect;
    }

    public NSText.NSTextAlignment getWaitingEffectAlignment() {
        return mWaitingEffectAlignment;
    }

    public Point getWaitingEffectOffset() {
        return mWaitingEffectOffset;
    }

    public Size getWaitingEffectSize() {
        return mWaitingEffectSize;
    }

    public UIImage getWaitingImage() {
        return mWaitingImage;
    }

    public String getWaitingLabel() {
        return mWaitingLabel;
    }

    /**
     * Presence checks: any non-null property value counts, even an empty string. setObject uses
     * them to decide which touch targets to register.
     */
    public boolean hasActionWhenTouchedCancel() {
        return this.valueForProperty("action-when-touched-cancel", null)!=null;
    }
    public boolean hasActionWhenTouchedDown() {
        return this.valueForProperty("action-when-touched-down", null)!=null;
    }
    public boolean hasActionWhenTouchedUp() {
        return this.valueForProperty("action-when-touched-up", null)!=null;
    }

    public boolean hasScriptWhenTouchedCancel() {
        return this.valueForProperty("script-when-touched-cancel", null)!=null;
    }
    public boolean hasScriptWhenTouchedDown() {
        return this.valueForProperty("script-when-touched-down", null)!=null;
    }
    public boolean hasScriptWhenTouchedUp() {
        return this.valueForProperty("script-when-touched-up", null)!=null;
    }

    /**
     * Rebuilds every title and image slot from the stored fields after waiting, using the same
     * fallbacks the setters use: highlighted falls back to normal for slot 1 and to selected for
     * slot 5.
     */
    public void hideWaitingContent()
    {
        mButton.setTitleForState(mLabel, 0);
        mButton.setTitleForState(mHighlightedLabel != null ? mHighlightedLabel : mLabel, 1);
        mButton.setTitleForState(mSelectedLabel, 4);
        mButton.setTitleForState(mHighlightedLabel != null ? mHighlightedLabel : mSelectedLabel, 5);
        // The second write to slot 2 replaces the first, so slot 2 ends with the disabled label
        // or, when that is null, the normal label.
        mButton.setTitleForState(mDisabledLabel, 2);
        mButton.setTitleForState(mDisabledLabel != null ? mDisabledLabel : mLabel, 2);
        mButton.setTitleForState(mDisabledLabel != null ? mDisabledLabel : mSelectedLabel, 6);

        mButton.setImageForState(mImage, 0);
        mButton.setImageForState(mHighlightedImage != null ? mHighlightedImage : mImage, 1);
        mButton.setImageForState(mSelectedImage, 4);
        mButton.setImageForState(mHighlightedImage != null ? mHighlightedImage : mSelectedImage, 5);
        // As with titles, the later slot-2 write wins: slot 2 ends with the disabled image, or the
        // normal image when there is none.
        mButton.setImageForState(mDisabledImage, 2);
        mButton.setImageForState(mDisabledImage != null ? mDisabledImage : mImage, 2);
        mButton.setImageForState(mDisabledImage != null ? mDisabledImage : mSelectedImage, 6);
    }

    /**
     * Sets default colors: black for the normal, highlighted and selected labels and light gray
     * for disabled. Because the disabled default is non-zero, setLabelColor and
     * setSelectedLabelColor do not copy their color into slots 2 and 6 unless the disabled color
     * is later set to 0.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        mLabelColor = Color.argb(255, 0, 0, 0);
        mHighlightedLabelColor = Color.argb(255, 0, 0, 0);
        mSelectedLabelColor = Color.argb(255, 0, 0, 0);
        mDisabledLabelColor = Color.argb(255, 179, 179, 179);
        this.setClipsToBounds(true);
    }

    /**
     * The inner button fills the bounds and resizes with them. The defaults set here (centered
     * title, word wrapping, one line, FIT and FILL scale modes) are the fallback values setObject
     * passes to its property lookups.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();
        mButton = new BKButton(this.getContext(), this.getBounds());
        mButton.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mButton.setTitleAlignment(NSText.NSTextAlignment.Center);
        mButton.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.WordWrapping);
        mButton.setNumberOfLines(1);
        mButton.setScaleMode(UIView.UIViewContentMode.FIT);
        mButton.setBackgroundScaleMode(UIView.UIViewContentMode.FILL);
        // buttonPressed is registered unconditionally; touch-down, touch-up and cancel handlers
        // are added later by setObject only when configured.
        mButton.addTargetWithAction(this, "buttonPressed", 2);
        this.addView(mButton);
    }

    public boolean isHighlighted() {
        return mButton.isHighlighted();
    }

    public boolean isLabelHidden() {
        return mLabelHidden;
    }

    public boolean isRiffleEffectEnabled() {
        return mRiffleEffectEnabled;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Builds a transparent, auto-resizing Lottie view and adds it to this view before returning
     * it.
     */
    public PapyrusEffectView.PapyrusEffectViewImpl loadLottieEffectView()
    {
        PapyrusLottieEffectView waitingView = new PapyrusLottieEffectView(getContext(), getBounds());
        waitingView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        waitingView.setBackgroundColor(0);

        addView(waitingView);
        return waitingView;
    }

    /**
     * Loads the effect named by mWaitingEffect from the "Effects" resources, positions it with
     * getFrameForWaitingView and starts playback. The "type" property defaults to "lottie".
     */
    public void loadWaitingView()
    {
        String type = this.valueForProperty("type", "lottie");
        PapyrusEffectView.PapyrusEffectViewImpl waitingView = loadWaitingViewForType(type);
        Uri effectURL = getResourceURLWithName(mWaitingEffect, "Effects");

        waitingView.setFrame(getFrameForWaitingView());
        waitingView.loadWithURL(effectURL);
        waitingView.play();

        // loadLottieEffectView has already attached the view, so this check prevents adding it a
        // second time.
        if (((UIView) waitingView).getParent() == null)
            addView((UIView) waitingView);

        mWaitingView = waitingView;
    }

    /**
     * Both branches return a PapyrusLottieEffectView, so every type string, including an unknown
     * one, gets a Lottie view.
     */
    public PapyrusEffectView.PapyrusEffectViewImpl loadWaitingViewForType(String type)
    {
        if (type.equals("lottie"))
            return loadLottieEffectView();
        return loadLottieEffectView();
    }


    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Zero paddings make the first updateEdgeInsetsForAlignment calls in setObject work before
        // the resolved paddings arrive.
        mContentPadding = new Side(0, 0, 0, 0);
        mImagePadding = new Side(0, 0, 0, 0);
        mLabelPadding = new Side(0, 0, 0, 0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Repeats the measurement once if the first pass yields 0x0; a second 0x0 result is kept.
        if (getMeasuredWidth() == 0 && getMeasuredHeight() == 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Computes a preferred size from properties alone. Example: content-size 0x0, image 24x24,
     * content-spacing 8, label 60x20, content-padding 4 on every side. Width is 24+8+60+4+4=100
     * and height is max(24,20)+4+4=32. A non-zero width or height property then replaces the
     * matching result.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        Size contentSize = helper.resolveSizeForProperty("content-size");
        Size size = new Size(contentSize.width, contentSize.height);

        // Measurement runs when either dimension is unset. Each addition checks its own dimension,
        // so a given content-size width or height keeps its value.
        if (contentSize.width == 0 || contentSize.height == 0)
        {
            String imageName = helper.valueForProperty("image");

            // When "image" is empty, the cache name derived from image-url is used, matching the
            // lookup in didLoadObject.
            if (imageName.length() == 0) {
                Uri imageURL = helper.URLForProperty("image-url");
                if (imageURL != null)
                    imageName = helper.getImageCacheNameForURL(imageURL);
            }

            if (imageName.length() > 0)
            {
                Size imageSize = helper.getSizeForImageNamed(imageName);
                if (!EmptySizeTest.isSizeEqual(0.0F, 0.0F, imageSize))
                {
                    // Width accumulates image, spacing and label side by side, while height takes
                    // the largest of them.
                    if (contentSize.width == 0)
                        size.width += imageSize.width;
                    if (contentSize.height == 0)
                        size.height = Math.max(size.height, imageSize.height);
                }
            }

            float contentSpacing = helper.resolveLengthForProperty("content-spacing");
            // Spacing is added whenever it is positive and the width is unset, even if no image or
            // label contributes.
            if (contentSpacing > 0 && contentSize.width == 0)
                size.width += contentSpacing;

            String labelText = helper.valueForProperty("label", null);
            // Uses the same "1" default font as setObject, so the measured label matches what is
            // displayed.
            UIFont labelFont = helper.resolveFontForProperty("label-font", "1");
            float lineSpacing = helper.resolveLengthForProperty("line-spacing");
            NSParagraphStyle.NSLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.WordWrapping);
            int numberOfLines = helper.intValueForProperty("number-of-lines", 1);

            if (labelText != null)
            {
                Size labelSize = PapyrusObjectView.getSizeForLabel(labelText, labelFont, lineSpacing, lineBreakMode, numberOfLines, helper);

                if (!EmptySizeTest.isSizeEqual(0.0F, 0.0F, labelSize))
                {
                    if (contentSize.width == 0)
                        size.width += labelSize.width;
                    if (contentSize.height == 0)
                        size.height = Math.max(size.height, labelSize.height);
                }
            }
        }

        // Padding is added after measurement and also applies when content-size gave both
        // dimensions.
        Side padding = helper.resolveSideForProperty("content-padding");
        if (!padding.equals(new Side(0, 0, 0, 0)))
        {
            size.width += padding.left + padding.right;
            size.height += padding.top + padding.bottom;
        }

        float width = helper.resolveLengthForProperty("width");
        float height = helper.resolveLengthForProperty("height");

        // A zero width or height property counts as unset; a non-zero one overrides everything
        // above, padding included.
        size.width = width != 0 ? width : size.width;
        size.height = height != 0 ? height : size.height;

        return size;
    }

    /**
     * Fires the configured action through the delegate with params from the matching
     * "params-when-" property. The delegate must be non-null whenever the action property is set.
     */
    public void performActionWhenTouchedCancel()
    {
        String action = this.valueForProperty("action-when-touched-cancel", null);
        if (action != null)
        {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-cancel");
            this.getDelegate().objectViewDidFireAction(this, action, new PapyrusDataActionParams(params));
        }
    }

    public void performActionWhenTouchedDown()
    {
        String action = this.valueForProperty("action-when-touched-down", null);
        if (action != null)
        {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-down");
            this.getDelegate().objectViewDidFireAction(this, action, new PapyrusDataActionParams(params));
        }
    }

    public void performActionWhenTouchedUp()
    {
        String action = this.valueForProperty("action-when-touched-up", null);
        if (action != null)
        {
            HashMap<String, Object> params = this.paramsForProperty("params-when-touched-up");
            this.getDelegate().objectViewDidFireAction(this, action, new PapyrusDataActionParams(params));
        }
    }

    /**
     * Runs the configured script with the method named by the matching "form-when-" property,
     * which may be null, and a fresh empty parameter map on each call.
     */
    public void performScriptWhenTouchedCancel()
    {
        String script = this.valueForProperty("script-when-touched-cancel", null);
        if (script != null)
        {
            String method = this.valueForProperty("form-when-touched-cancel", null);
            this.performScript(script, method, new HashMap<>());
        }
    }

    public void performScriptWhenTouchedDown()
    {
        String script = this.valueForProperty("script-when-touched-down", null);
        if (script != null)
        {
            String method = this.valueForProperty("form-when-touched-down", null);
            this.performScript(script, method, new HashMap<>());
        }
    }

    public void performScriptWhenTouchedUp()
    {
        String script = this.valueForProperty("script-when-touched-up", null);
        if (script != null)
        {
            String method = this.valueForProperty("form-when-touched-up", null);
            this.performScript(script, method, new HashMap<>());
        }
    }

    /**
     * Releases each image a setter stored with retainImage and clears its field, so a later
     * setter's releaseImage call receives null instead of a released image.
     */
    @Override
    public void release()
    {
        super.release();
        this.releaseImage(mImage);
        this.mImage = null;
        this.releaseImage(mHighlightedImage);
        this.mHighlightedImage = null;
        this.releaseImage(mSelectedImage);
        this.mSelectedImage = null;
        this.releaseImage(mDisabledImage);
        this.mDisabledImage = null;
        this.releaseImage(mContentBackgroundImage);
        this.mContentBackgroundImage = null;
        this.releaseImage(mHighlightedBackgroundImage);
        this.mHighlightedBackgroundImage = null;
        this.releaseImage(mSelectedBackgroundImage);
        this.mSelectedBackgroundImage = null;
        this.releaseImage(mDisabledBackgroundImage);
        this.mDisabledBackgroundImage = null;
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.replaceObject(object, helper);
        // Only the selected flag is reapplied, which also re-runs its disables-when-selected and
        // hides-when-selected effects.
        this.setSelected(this.boolValueForProperty("selected", false));
    }

    @Override
    public void setBackgroundScaleMode(UIView.UIViewContentMode backgroundScaleMode)
    {
        mBackgroundScaleMode = backgroundScaleMode;
        mButton.setBackgroundScaleMode(backgroundScaleMode);
    }

    /**
     * Pushes the alignment to mButton, then recomputes the insets with the new alignment and the
     * stored paddings and spacing. The field is assigned last, so the recomputation depends on the
     * argument rather than on the old field.
     */
    public void setContentAlignment(UIControl.UIControlContentHorizontalAlignment contentAlignment) {
        mButton.setContentHorizontalAlignment(contentAlignment);
        this.updateEdgeInsetsForAlignment(contentAlignment, mImagePadding, mLabelPadding, mContentSpacing);
        mContentAlignment = contentAlignment;
    }

    /**
     * Writes slot 0, and also slot 2 when no disabled background exists, so a disabled button
     * keeps the normal background. The old image is released before the new one is retained.
     */
    @Override
    public void setContentBackgroundImage(UIImage backgroundImage) {
        mButton.setBackgroundImageForState(backgroundImage, 0);
        if (backgroundImage != null && mDisabledBackgroundImage == null)
            mButton.setBackgroundImageForState(backgroundImage, 2);
        this.releaseImage(mContentBackgroundImage);
        mContentBackgroundImage = this.retainImage(backgroundImage);
    }

    public void setContentPadding(Side contentPadding)
    {
        // Converts the Side into insets in top, right, bottom, left order, the same order
        // updateEdgeInsetsForAlignment uses.
        mButton.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(contentPadding.top, contentPadding.right, contentPadding.bottom, contentPadding.left));
        mContentPadding = contentPadding;
    }

    public void setContentSpacing(float contentSpacing) {
        // Recomputes the insets with the new spacing before storing it, using the current
        // alignment, which is null until setContentAlignment runs.
        this.updateEdgeInsetsForAlignment(mContentAlignment, mImagePadding, mLabelPadding, contentSpacing);
        mContentSpacing = contentSpacing;
    }

    /**
     * Writes slot 2 and, when non-null, slot 6, so a button that is both selected and disabled
     * also uses it. A null argument clears slot 2 without copying the normal background back.
     */
    public void setDisabledBackgroundImage(UIImage disabledBackgroundImage)
    {
        mButton.setBackgroundImageForState(disabledBackgroundImage, 0x02);
        if (disabledBackgroundImage != null) {
            mButton.setBackgroundImageForState(disabledBackgroundImage, 2);
            mButton.setBackgroundImageForState(disabledBackgroundImage, 6);
        }
        this.releaseImage(mDisabledBackgroundImage);
        mDisabledBackgroundImage = this.retainImage(disabledBackgroundImage);
    }

    /**
     * Same pattern for the image: slot 2 always, and slot 6 only for a non-null image; null leaves
     * slot 2 empty rather than restoring the normal image.
     */
    public void setDisabledImage(UIImage disabledImage)
    {
        mButton.setImageForState(disabledImage, 2);
        if (disabledImage != null) {
            mButton.setImageForState(disabledImage, 2);
            mButton.setImageForState(disabledImage, 6);
        }
        this.releaseImage(mDisabledImage);
        mDisabledImage = this.retainImage(disabledImage);
    }

    /**
     * Same pattern for titles; the disabled label is stored as given without any retain step.
     */
    public void setDisabledLabel(String disabledLabel)
    {
        mButton.setTitleForState(disabledLabel, 0x02);
        if (disabledLabel != null) {
            mButton.setTitleForState(disabledLabel, 2);
            mButton.setTitleForState(disabledLabel, 6);
        }
        mDisabledLabel = disabledLabel;
    }

    public void setDisabledLabelColor(int disabledLabelColor)
    {
        mButton.setTitleColorForState(disabledLabelColor, 2);
        // A color of 0 is treated as "no color", so slot 6 keeps whatever selected color it
        // already had.
        if (disabledLabelColor != 0) {
            mButton.setTitleColorForState(disabledLabelColor, 2);
            mButton.setTitleColorForState(disabledLabelColor, 6);
        }
        mDisabledLabelColor = disabledLabelColor;
    }

    /**
     * Records every requested value in mSavedEnabled, even when the inner button is kept disabled
     * for waiting.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // While waiting with disables-when-wait (default true), mButton stays disabled; the value
        // is applied later by stopActivityIndicator.
        if (!mActivityIndicatorStarted || !this.boolValueForProperty("disables-when-wait", true))
            mButton.setEnabled(enabled);
        mSavedEnabled = enabled;
    }

    public void setHighlighted(boolean highlighted)
    {
        mButton.setHighlighted(highlighted);
    }

    /**
     * Writes slot 1 and, when non-null, slot 5, overriding any value setSelectedBackgroundImage
     * wrote there. The same pattern is used for the highlighted image, label and color below.
     */
    public void setHighlightedBackgroundImage(UIImage highlightedBackgroundImage)
    {
        mButton.setBackgroundImageForState(highlightedBackgroundImage, 1);
        if (highlightedBackgroundImage != null)
            mButton.setBackgroundImageForState(highlightedBackgroundImage, 5);
        this.releaseImage(mHighlightedBackgroundImage);
        mHighlightedBackgroundImage = this.retainImage(highlightedBackgroundImage);
    }

    public void setHighlightedImage(UIImage highlightedImage)
    {
        mButton.setImageForState(highlightedImage, 1);
        if (highlightedImage != null)
            mButton.setImageForState(highlightedImage, 5);
        this.releaseImage(mHighlightedImage);
        mHighlightedImage = this.retainImage(highlightedImage);
    }

    public void setHighlightedLabel(String highlightedLabel)
    {
        mButton.setTitleForState(highlightedLabel, 1);
        if (highlightedLabel != null)
            mButton.setTitleForState(highlightedLabel, 5);
        mHighlightedLabel = highlightedLabel;
    }

    public void setHighlightedLabelColor(int highlightedLabelColor)
    {
        mButton.setTitleColorForState(highlightedLabelColor, 1);
        if (highlightedLabelColor != 0)
            mButton.setTitleColorForState(highlightedLabelColor, 5);
        mHighlightedLabelColor = highlightedLabelColor;
    }

    /**
     * Writes slot 0 and, when there is no disabled image, slot 2 as well, so a disabled button
     * shows the normal image.
     */
    public void setImage(UIImage image)
    {
        mButton.setImageForState(image, 0);
        if (image != null && mDisabledImage == null)
            mButton.setImageForState(image, 2);
        this.releaseImage(mImage);
        mImage = this.retainImage(image);
    }

    public void setImagePadding(Side imagePadding)
    {
        // Insets are recomputed from the argument before the field is stored.
        this.updateEdgeInsetsForAlignment(mContentAlignment, imagePadding, mLabelPadding, mContentSpacing);
        mImagePadding = imagePadding;
    }

    public void setLabel(String label)
    {
        // Slot 2 copies the label only when no disabled label exists; setting a null label leaves
        // slot 2 unchanged.
        mButton.setTitleForState(label, 0);
        if (label != null && mDisabledLabel == null)
            mButton.setTitleForState(label, 2);
        mLabel = label;
    }

    public void setLabelAlignment(NSText.NSTextAlignment alignment)
    {
        mButton.setTitleAlignment(alignment);
    }

    /**
     * Example: with the default gray disabled color, a new label color reaches slot 0 only. Slot 2
     * gets it only when the disabled color is 0.
     */
    public void setLabelColor(int labelColor)
    {
        mButton.setTitleColorForState(labelColor, 0);
        if (labelColor != 0 && mDisabledLabelColor == 0)
            mButton.setTitleColorForState(labelColor, 2);
        mLabelColor = labelColor;
    }

    public void setLabelFont(UIFont labelFont) {
        mButton.setTitleFont(labelFont);
    }

    /**
     * Hiding clears only slots 0 and 4; highlighted, disabled and combined slots keep their
     * titles. Unhiding restores those two slots from mLabel and mSelectedLabel.
     */
    public void setLabelHidden(boolean labelHidden)
    {
        if (labelHidden)
        {
            mButton.setTitleForState(null, 0);
            mButton.setTitleForState(null, 4);
        }
        else
        {
            mButton.setTitleForState(mLabel, 0);
            mButton.setTitleForState(mSelectedLabel, 4);
        }
        mLabelHidden = labelHidden;
    }

    public void setLabelPadding(Side labelPadding)
    {
        this.updateEdgeInsetsForAlignment(mContentAlignment, mImagePadding, labelPadding, mContentSpacing);
        mLabelPadding = labelPadding;
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        mButton.setLineBreakMode(lineBreakMode);
    }

    public void setLineSpacing() {
    }

    /**
     * Keeps at most one mask view inside mButton, sized to its bounds and scaling the image to
     * fit. A non-null image reuses or creates the view, and null removes it.
     */
    public void setMaskImage(UIImage maskImage)
    {
        UIImageView maskView = mMaskView;
        if (maskImage != null)
        {
            if (maskView == null)
            {
                maskView = new UIImageView(getContext(), mButton.getBounds());
                maskView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
                maskView.setBackgroundColor(0);
                maskView.setContentMode(UIView.UIViewContentMode.SCALE);
                mButton.addView(maskView);
                mMaskView = maskView;
            }
        }
        else
        {
            if (maskView != null)
            {
                maskView.removeFromSuperview();
                mMaskView = null;
            }
        }
        // After the branches, mMaskView is non-null exactly when maskImage is non-null.
        if (mMaskView != null)
            mMaskView.setImage(maskImage);
    }

    public void setNumberOfLines(int numberOfLines) {
        mButton.setNumberOfLines(numberOfLines);
    }

    /**
     * Applies the object's properties in a fixed order: labels, main and mask images, background
     * colors, layout modes, font and colors, paddings, waiting configuration, selection, and
     * finally touch targets.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        this.setLabel(this.valueForProperty("label", null));
        this.setHighlightedLabel(this.valueForProperty("highlighted-label", null));
        this.setSelectedLabel(this.valueForProperty("selected-label", null));
        this.setDisabledLabel(this.valueForProperty("disabled-label", null));
        this.setWaitingLabel(this.valueForProperty("waiting-label", null));

        // Under lazy loading the main image stays null here, and didLoadObject fills it later.
        this.setImage(object.isLazyLoading() ? null : this.imageForProperty("image", isImageDownloadable()));
        this.setMaskImage(this.stretchedImageForProperty("mask-image"));

        // Background colors become images at the current bounds size; they are rendered at this
        // size and are not regenerated if the bounds change.
        this.setHighlightedBackgroundImage(this.imageWithColorForProperty("highlighted-background-color", this.getBounds().size()));
        this.setSelectedBackgroundImage(this.imageWithColorForProperty("selected-background-color", this.getBounds().size()));
        this.setDisabledBackgroundImage(this.imageWithColorForProperty("disabled-background-color", this.getBounds().size()));

        // Alignment is applied before the paddings, so its first inset computation uses the zero
        // paddings from onCreateView. setImagePadding, setLabelPadding and setContentSpacing below
        // recompute the insets with the resolved values.
        this.setContentAlignment(this.contentHorizontalAlignmentForProperty("content-align", mButton.getContentHorizontalAlignment()));
        this.setScaleMode(this.contentModeForProperty("scale-mode", mButton.getScaleMode()));
        this.setBackgroundScaleMode(this.contentModeForProperty("background-scale-mode", mButton.getBackgroundScaleMode()));

        this.setLabelFont(helper.resolveFontForProperty("label-font", "1"));
        this.setLabelAlignment(this.textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
        this.setLineBreakMode(this.lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
        this.setNumberOfLines(this.intValueForProperty("number-of-lines", mButton.getNumberOfLines()));

        // Each color falls back to the current field, which holds the initAttributes default on
        // first use.
        this.setLabelColor(this.colorForProperty("label-color", mLabelColor));
        this.setHighlightedLabelColor(this.colorForProperty("highlighted-label-color", mHighlightedLabelColor));
        this.setSelectedLabelColor(this.colorForProperty("selected-label-color", mSelectedLabelColor));
        this.setDisabledLabelColor(this.colorForProperty("disabled-label-color", mDisabledLabelColor));

        this.setLabelHidden(this.boolValueForProperty("label-hidden", false));
        this.setRiffleEffectEnabled(this.boolValueForProperty("riffle-effect-enabled", false));

        this.setContentPadding(helper.resolveSideForProperty("content-padding"));
        this.setImagePadding(helper.resolveSideForProperty("image-padding"));
        this.setLabelPadding(helper.resolveSideForProperty("label-padding"));
        this.setContentSpacing(helper.resolveLengthForProperty("content-spacing"));

        // The waiting configuration must be in place before startActivityIndicator, which reads
        // these fields and passes the size and offset to getFrameForWaitingView.
        this.setWaitingEffect(this.valueForProperty("waiting-effect", null));
        this.setWaitingEffectAlignment(this.textAlignmentForProperty("waiting-effect-align", NSText.NSTextAlignment.Center));
        this.setWaitingEffectSize(helper.resolveSizeForProperty("waiting-effect-size"));
        this.setWaitingEffectOffset(helper.resolvePointForProperty("waiting-effect-offset"));

        // Selection is applied after the other properties, so its hide and disable side effects
        // act on a fully configured button.
        this.setSelected(this.boolValueForProperty("selected", false));

        // Touch targets are added only when an action or script is configured; the touch-up
        // handler shares event mask 2 with buttonPressed.
        if (this.hasActionWhenTouchedDown() || this.hasScriptWhenTouchedDown())
            mButton.addTargetWithAction(this, "buttonTouchedDown", 1);
        if (this.hasActionWhenTouchedUp() || this.hasScriptWhenTouchedUp())
            mButton.addTargetWithAction(this, "buttonTouchedUp", 2);
        if (this.hasActionWhenTouchedCancel() || this.hasScriptWhenTouchedCancel())
            mButton.addTargetWithAction(this, "buttonTouchedCancel", 8);
    }

    /**
     * Applies runtime property updates after the base class handles them. Keys not listed here are
     * ignored by this override.
     */
    @Override
    public void setProperties(HashMap<String, Object> props)
    {
        super.setProperties(props);

        Iterator<String> iter = props.keySet().iterator();

        while(iter.hasNext())
        {
            String key = iter.next();
            // Every value is read as a string and converted per key with boolForValue or
            // colorForValue.
            String value = NSDictionary.getStringForKey(props, key);
            RunBlock logicBlock = null;

            if (key.equals("selected"))
                this.setSelected(PapyrusObject.boolForValue(value));
            else if (key.equals("label"))
                this.setLabel(value);
            else if (key.equals("highlighted-label"))
                this.setHighlightedLabel(value);
            else if (key.equals("selected-label"))
                this.setSelectedLabel(value);
            else if (key.equals("disabled-label"))
                this.setDisabledLabel(value);
            else if (key.equals("image")) {
                // Image keys only choose a callback here; the callback is handed to
                // loadImageForName at the end of the loop with the value as the image name.
                logicBlock = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        didLoadImage(image);
                    }
                };
            }
            else if (key.equals("highlighted-image")) {
                logicBlock = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        setHighlightedImage(image);
                    }
                };
            }
            else if (key.equals("selected-image")) {
                logicBlock = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        setSelectedImage(image);
                    }
                };
            }
            else if (key.equals("disabled-image")) {
                logicBlock = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        setDisabledImage(image);
                    }
                };
            }
            else if (key.equals("waiting-image")) {
                logicBlock = new RunBlock() {
                    @Override
                    public void run(Object result) {
                        UIImage image = (UIImage) result;
                        setWaitingImage(image);
                    }
                };
            }
            else if (key.equals("label-color"))
                this.setLabelColor(PapyrusObject.colorForValue(value));
            else if (key.equals("highlighted-label-color"))
                this.setHighlightedLabelColor(PapyrusObject.colorForValue(value));
            else if (key.equals("selected-label-color"))
                this.setSelectedLabelColor(PapyrusObject.colorForValue(value));
            else if (key.equals("disabled-label-color"))
                this.setDisabledLabelColor(PapyrusObject.colorForValue(value));

            // The main image goes through didLoadImage, and the other images through their
            // setters, so the fallbacks match the initial load.
            if (logicBlock != null)
                this.loadImageForName(value, logicBlock);
        }
    }

    public void setRiffleEffectEnabled(boolean riffleEffectEnabled) {
        mRiffleEffectEnabled = riffleEffectEnabled;
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        mButton.setScaleMode(scaleMode);
    }

    /**
     * Updates mButton before the optional side effects. With disables-when-selected,
     * setEnabled(!selected) also overwrites mSavedEnabled.
     */
    @Override
    public void setSelected(boolean selected)
    {
        mButton.setSelected(selected);
        if (this.boolValueForProperty("disables-when-selected", false))
            this.setEnabled(!selected);
        if (this.boolValueForProperty("hides-when-selected", false))
            this.setHidden(selected);
        mSelected = selected;
    }

    public void setSelectedBackgroundImage(UIImage selectedBackgroundImage)
    {
        // Writes slot 4 and, when there is no disabled background, slot 6 as well; the same
        // pattern follows for the selected image, label and color.
        mButton.setBackgroundImageForState(selectedBackgroundImage, 4);
        if (selectedBackgroundImage != null && mDisabledBackgroundImage == null)
            mButton.setBackgroundImageForState(selectedBackgroundImage, 6);
        this.releaseImage(mSelectedBackgroundImage);
        mSelectedBackgroundImage = this.retainImage(selectedBackgroundImage);
    }

    public void setSelectedImage(UIImage selectedImage)
    {
        mButton.setImageForState(selectedImage, 4);
        if (selectedImage != null && mDisabledImage == null)
            mButton.setImageForState(selectedImage, 6);
        this.releaseImage(mSelectedImage);
        mSelectedImage = this.retainImage(selectedImage);
    }

    public void setSelectedLabel(String selectedLabel)
    {
        mButton.setTitleForState(selectedLabel, 4);
        if (selectedLabel != null && mDisabledLabel == null)
            mButton.setTitleForState(selectedLabel, 6);
        mSelectedLabel = selectedLabel;
    }

    public void setSelectedLabelColor(int selectedLabelColor) {
        mButton.setTitleColorForState(selectedLabelColor, 4);
        if (selectedLabelColor != 0 && mDisabledLabelColor == 0)
            mButton.setTitleColorForState(selectedLabelColor, 6);
        mSelectedLabelColor = selectedLabelColor;
    }

    /**
     * A null effect means startActivityIndicator shows no effect view; the setters below just
     * store values that later calls read.
     */
    public void setWaitingEffect(String waitingEffect)
    {
        mWaitingEffect = waitingEffect;
    }

    public void setWaitingEffectAlignment(NSText.NSTextAlignment alignment)
    {
        mWaitingEffectAlignment = alignment;
    }

    public void setWaitingEffectOffset(Point offset)
    {
        mWaitingEffectOffset = offset;
    }

    public void setWaitingEffectSize(Size size)
    {
        mWaitingEffectSize = size;
    }

    public void setWaitingImage(UIImage waitingImage)
    {
        mWaitingImage = waitingImage;
    }

    public void setWaitingLabel(String waitingLabel)
    {
        mWaitingLabel = waitingLabel;
    }

    /**
     * Puts the waiting label and image into every slot, even when they are null, so a null waiting
     * label blanks all titles while waiting.
     */
    public void showWaitingContent()
    {
        mButton.setTitleForState(mWaitingLabel, 0);
        mButton.setTitleForState(mWaitingLabel, 1);
        mButton.setTitleForState(mWaitingLabel, 4);
        mButton.setTitleForState(mWaitingLabel, 5);
        mButton.setTitleForState(mWaitingLabel, 2);
        mButton.setTitleForState(mWaitingLabel, 2);
        mButton.setTitleForState(mWaitingLabel, 6);

        mButton.setImageForState(mWaitingImage, 0);
        mButton.setImageForState(mWaitingImage, 1);
        mButton.setImageForState(mWaitingImage, 4);
        mButton.setImageForState(mWaitingImage, 5);
        mButton.setImageForState(mWaitingImage, 2);
        mButton.setImageForState(mWaitingImage, 2);
        mButton.setImageForState(mWaitingImage, 6);
    }

    /**
     * Uses the base indicator only when no waiting label, image or effect is configured; otherwise
     * the waiting content and optional effect replace it.
     */
    @Override
    public void startActivityIndicator()
    {
        if (mWaitingLabel == null && mWaitingImage == null && mWaitingEffect == null)
            super.startActivityIndicator();

        this.showWaitingContent();
        if (mWaitingEffect != null) {
            // Restarting while an effect is loaded unloads the old view first, so only one effect
            // view is attached.
            if (mWaitingView != null) {
                this.unloadWaitingView();
            }
            this.loadWaitingView();
        }
        // disables-when-wait defaults to true; the enabled value to restore is already held in
        // mSavedEnabled.
        if (this.boolValueForProperty("disables-when-wait", true)) 
        {
            mButton.setEnabled(false);
        }
        mActivityIndicatorStarted = true;
    }

    @Override
    public void stopActivityIndicator()
    {
        // Mirrors startActivityIndicator: the base indicator is stopped only if it was the one
        // started.
        if (mWaitingLabel == null && mWaitingImage == null && mWaitingEffect == null)
            super.stopActivityIndicator();

        this.hideWaitingContent();
        if (mWaitingEffect != null && mWaitingView != null)
            this.unloadWaitingView();
        if (this.boolValueForProperty("disables-when-wait", true))
        {
            // Restores the last requested enabled value, including any change made through
            // setEnabled during the wait.
            mButton.setEnabled(mSavedEnabled);
        }
        mActivityIndicatorStarted = false;
    }

    /**
     * Touches are forwarded only while mButton is enabled, so they are dropped during a disabling
     * wait or when the button is disabled.
     */
    @Override
    public void touchesBegan(MotionEvent event)
    {
        if (mButton.isEnabled())
            super.touchesBegan(event);
    }

    /**
     * Requires mWaitingView to be non-null; both callers check this before calling.
     */
    public void unloadWaitingView()
    {
        mWaitingView.removeFromSuperview();
        mWaitingView.release();
        mWaitingView = null;
    }

    /**
     * Splits the content spacing between the image and label insets according to the alignment.
     * Example: Center with spacing 10 and zero paddings gives image insets right +5 and left -5,
     * and label insets right -5 and left +5. Right shifts the image insets by the full 10, Left
     * shifts the label insets by 10, and any other alignment applies no spacing.
     */
    public void updateEdgeInsetsForAlignment(
            UIControl.UIControlContentHorizontalAlignment alignment,
            Side imagePadding,
            Side labelPadding,
            float contentSpacing)
    {
        float imgTop = imagePadding.top;
        float imgRight = imagePadding.right;
        float imgBottom = imagePadding.bottom;
        float imgLeft = imagePadding.left;

        if (alignment == UIControl.UIControlContentHorizontalAlignment.Right)
        {
            imgRight += contentSpacing;
            imgLeft -= contentSpacing;
        }
        else if (alignment == UIControl.UIControlContentHorizontalAlignment.Center)
        {
            float between = contentSpacing / 2;
            imgRight += between;
            imgLeft -= between;
        }
        mButton.setImageEdgeInsets(new UIGeometry.UIEdgeInsets(imgTop, imgRight, imgBottom, imgLeft));

        float lblTop = labelPadding.top;
        float lblRight = labelPadding.right;
        float lblBottom = labelPadding.bottom;
        float lblLeft = labelPadding.left;

        if (alignment == UIControl.UIControlContentHorizontalAlignment.Left)
        {
            lblRight -= contentSpacing;
            lblLeft += contentSpacing;
        }
        else if (alignment == UIControl.UIControlContentHorizontalAlignment.Center)
        {
            float between = contentSpacing / 2;
            lblRight -= between;
            lblLeft += between;
        }
        mButton.setTitleEdgeInsets(new UIGeometry.UIEdgeInsets(lblTop, lblRight, lblBottom, lblLeft));
    }

    /**
     * Returns true unconditionally; the background images in this view are placed in mButton's
     * state slots by the background setters.
     */
    @Override
    public boolean usesOwnBackgroundImage() {
        return true;
    }

}
