/*
 * Shows one image with a caption on a page, and lets the reader enlarge the image to fill the host
 * view by tapping it or by pinching past a zoom threshold. setObject copies the object's
 * properties into the fields and into the photo and caption subviews made in initSubviews, and
 * didLoadObject fetches the image. In the normal state the photo view is a child of this view.
 * Maximizing moves it into the host view (attachPhotoToHostView, then maximizePhoto), fades in a
 * dim view below it, freezes the enclosing book view and moves the tap recognizer onto the photo.
 * restorePhoto reverses these steps. The tap, pinch, back-key and setter paths all branch on
 * mPhotoMaximized, which is set when an animation starts rather than when it ends.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKPinchImageView;
import net.jalsavo.basekit.BKPinchZoomView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPhotoZoomView extends PapyrusObjectView implements BKPinchZoomView.Delegate {
    /**
     * The pinch-zoomable image view. Its parent switches between this view and the host view, so
     * every move first checks its ancestry with isDescendantOfView.
     */
    private BKPinchImageView mPhotoView;
    private PapyrusCaptionView mCaptionView;

    /**
     * Image held through retainImage. setImage and release pass the previous one to releaseImage.
     */
    private UIImage mImage;
    private BKGeometry.BKGravity mGravity;
    private UIView.UIViewContentMode mScaleMode;
    /**
     * Scale mode for the maximized photo. It is applied only after the grow animation ends
     * (applyMaximizeScaleMode); during that animation the photo keeps mScaleMode.
     */
    private UIView.UIViewContentMode mMaximizeScaleMode;
    private int mBorderColor;
    private float mBorderWidth;
    private int mShadowColor;

    /**
     * When true, the caption overlaps the bottom of the photo instead of taking its own strip
     * below it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    private NSText.NSTextAlignment mCaptionAlignment;
    /**
     * Fixed caption height from the "caption-height" property. A value of 0 means the caption
     * view's measured height is used.
     */
    private float mCaptionHeight;

    /**
     * The photo's frame in host-view coordinates, saved just before it is moved into the host
     * view. restorePhoto animates back to it.
     */
    private Rect mNormalPhotoFrame;
    private boolean mPhotoMaximized;
    /**
     * The most recent dim overlay. Each dimOutBackground call creates a new one.
     */
    private BKView mDimView;
    private int mDimColor;
    /**
     * One recognizer, attached to this view in the normal state and to the photo view while
     * maximized.
     */
    private UITapGestureRecognizer mTapRecognizer;

    public PapyrusPhotoZoomView(Context context, Rect rect) {
        super(context, rect);
    }

    // region Lifecycle

    @Override
    public void release() {
        super.release();

        // If this view is released while maximized, the delegate still gets the restore call, so
        // it does not stay in its maximized state.
        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }

        mPhotoView.release();

        mCaptionView.release();

        // The field is cleared after the release, so it no longer refers to the released image.
        releaseImage(mImage);
        mImage = null;
    }

    @Override
    public void initAttributes() {
        // These defaults become the fallbacks that setObject passes for properties the object does
        // not define.
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setClipsToBounds(true);
        mBorderColor = Color.TRANSPARENT;
        mShadowColor = Color.TRANSPARENT;
        mDimColor = Color.WHITE;
        mCaptionColor = Color.BLACK;
        mSubcaptionColor = Color.BLACK;
        mCaptionBackgroundColor = Color.TRANSPARENT;
        mScaleMode = UIView.UIViewContentMode.FILL;
        mMaximizeScaleMode = UIView.UIViewContentMode.FIT;
        mGravity = BKGeometry.BKGravity.Center;
        mCaptionAlignment = NSText.NSTextAlignment.Left;

        // The recognizer is on this view from the start, so taps work before any maximize.
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        {
            // The photo starts at this view's bounds. Autoresizing is off because layoutSubviews
            // sets its frame explicitly, and the delegate is this view so pinch callbacks arrive
            // here.
            mPhotoView = new BKPinchImageView(getContext(), getBounds());
            mPhotoView.setAutoresizingMask(UIViewAutoresizingNone);
            mPhotoView.setBackgroundColor(Color.TRANSPARENT);
            mPhotoView.setScaleMode(mScaleMode);
            mPhotoView.setPinchEnabled(true);
            mPhotoView.setDelegate(this);
            addView(mPhotoView);
        }

        {
            // The caption starts with a zero size. layoutSubviews measures it with sizeToFit while
            // it is still zero-sized and no fixed height is set.
            mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0.0F, 0.0F, 0.0F, 0.0F));
            mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            // The caption is added after the photo, so it draws above it. putPhotoBackInPlace
            // re-adds the photo and then brings the caption back to the front to keep this order.
            addView(mCaptionView);
        }
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // A back press while maximized runs the same steps as tapping the maximized photo and
        // consumes the key. Otherwise the superclass decides.
        if (mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    public void didMoveToWindow() {
        // The host view is set as the photo's base view only when this view has a parent and the
        // photo already has a base view.
        if (getParent() != null && mPhotoView.getBaseView() != null) {
            mPhotoView.setBaseView((BKView) getHostView());
        }
    }

    @Override
    public void didMoveToSuperview() {
        // When maximized, the photo and the dim view live in the host view and would not follow
        // this view, so they are detached here, once the window has done attaching or detaching
        // the tree it is passing over.
        post(new Runnable() {
            public void run() {
                if (mPhotoMaximized) {
                    mPhotoView.removeFromSuperview();
                }
                if (mDimView != null) {
                    mDimView.removeFromSuperview();
                }
            }
        });
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // With an outer caption, the Night theme gets a transparent background. An inner caption
        // is styled with the White theme even at night; for example, Night with an inner caption
        // colors it as "White".
        if (mInnerCaption == false && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
        else {
            if (mInnerCaption == true && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusPageRendererImpl.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // The caption is measured only while it has no size yet and no fixed height applies.
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, mCaptionView.getBounds().size()) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = (mCaptionHeight == 0 ? mCaptionView.getHeight() : mCaptionHeight);

        // A caption of zero height never counts as outer, so the photo then takes the full height.
        boolean	outerCaption = (captionHeight > 0) && !mInnerCaption;

        float photoViewWidth = getBounds().width;
        // Example: bounds 300x400 with an outer caption 40 high give a photo 300 wide and 400 - 40
        // - DP2PX(8) high. With an inner caption the photo stays 400 high and the caption covers
        // its bottom 40.
        float photoViewHeight = getBounds().height - (outerCaption ? captionHeight + DisplayUtils.DP2PX(8.0F) : 0);
        // The frame is left alone while maximized, because the photo then sits in the host view at
        // the host's size.
        if (mPhotoView.getBounds().size().equals(new Size(photoViewWidth, photoViewHeight)) == false &&
                mPhotoMaximized == false) {
            mPhotoView.setFrame(new Rect(0, 0, photoViewWidth, photoViewHeight));
        }

        // The caption is always pinned to the bottom edge. Frames are set only when they differ,
        // so a layout pass that changes nothing sets no frame.
        float captionViewY = getBounds().height - captionHeight;
        float captionViewWidth = getBounds().width;
        if (mCaptionView.getOrigin().equals(new Point(0, captionViewY)) == false
                || mCaptionView.getBounds().width != captionViewWidth
                || mCaptionView.getBounds().height != captionHeight) {
            mCaptionView.setFrame(new Rect(0, captionViewY, captionViewWidth, captionHeight));
        }

        resizeShadow();
    }

    // endregion

    // region PapyrusObjectView implementation

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A lazy-loading object gets no image here; didLoadObject fetches it later. Each property
        // falls back to the current field value, so missing properties keep the defaults from
        // initAttributes.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setGravity(gravityForProperty("content-gravity", mGravity));
        setBorderColor(colorForProperty("content-border-color", mBorderColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // Applied after the colors are read. The border width comes from setContentBorderWidth.
        normalBorder();
        normalShadow();

        requestLayout();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        // Loading happens only if setObject left no image. An "image-url" is tried first: a cached
        // copy is used at once, otherwise it is loaded asynchronously under the same cache name.
        // Without a URL, the "filename" property is loaded instead.
        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                String uniqueString = getImageCacheNameForURL(url);
                UIImage image = getResourceLoader().cachedImageNamed(uniqueString);
                if (image != null) {
                    didLoadImage(image);
                }
                else {
                    loadImageAtURL(url, uniqueString, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            UIImage image = (UIImage)arg;
                            didLoadImage(image);
                        }
                    });
                }
            }
            else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        UIImage image = (UIImage)arg;
                        didLoadImage(image);
                    }
                });
            }

            // If neither path has set an image by now, the default image is shown. A later
            // didLoadImage call replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Sizing is delegated to PapyrusPhotoView, so both photo views measure the same way.
        return PapyrusPhotoView.getSizeWithHelper(helper, frame);
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gesture) {
        // In the normal state, a tap inside the drawn image maximizes it when canMaximizeContent
        // allows, and a tap outside the image goes to the superclass. While maximized, the
        // recognizer sits on the photo view and any tap restores it.
        if (mPhotoMaximized == false) {
            if (mPhotoView.isPointInsideImage(gesture.getLocationInView(mPhotoView))) {
                if (canMaximizeContent()) {
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideShadow();
                }
            }
            else {
                super.didTapWithGestureRecognizer(gesture);
            }
        }
        else {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
        }
    }

    // endregion

    // region PapyrusPhotoZoomView Module

    public void didLoadImage(UIImage image) {
        setImage(image);
    }

    private void applyMaximizeScaleMode() {
        // This runs after the grow animation. Changing the scale mode between lockLayout and
        // commitLayout lets the 1200 ms animation carry the change.
        BKAnimator.animateWithDuration(1200L,
                new Runnable() {
                    @Override
                    public void run() {
                        mPhotoView.lockLayout();
                        mPhotoView.setScaleMode(mMaximizeScaleMode);
                        mPhotoView.commitLayout();
                    }
                }
        );
    }

    /**
     * The frame is converted from this view's coordinates to the host's, so the photo does not
     * jump when it is re-parented. That frame is saved for restorePhoto. Nothing happens if the
     * photo already left this view.
     */
    private void attachPhotoToHostView() {
        ViewGroup hostView = getHostView();

        if (UIView.isDescendantOfView(mPhotoView, this)) {
            mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), this, hostView));
            mNormalPhotoFrame = mPhotoView.getFrame();
            hostView.addView(mPhotoView);
            mPhotoView.setTouchResponder(this);
        }
    }

    /**
     * A 300 ms animation resets the zoom and grows the photo to the host's bounds. On completion
     * it switches to the maximize scale mode, re-enables pinch and moves the tap recognizer to the
     * photo. The flag is set and pinch disabled as soon as the animation starts, and the delegate
     * hears "will maximize" before it ends.
     */
    private void maximizePhoto() {
        final ViewGroup hostView = getHostView();
        final Rect hostViewFrame = UIView.getBounds(hostView);

        if (UIView.isDescendantOfView(mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(300L,
                    new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.resetZoom();
                            mPhotoView.lockLayout();
                            mPhotoView.setFrame(hostViewFrame);
                            mPhotoView.setScaleMode(mScaleMode);
                            mPhotoView.commitLayout();

                            resizeShadow();
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            applyMaximizeScaleMode();
                            hideShadow();
                            mPhotoView.setPinchEnabled(true);

                            PapyrusPhotoZoomView.this.removeGestureRecognizer(mTapRecognizer);
                            mPhotoView.addGestureRecognizer(mTapRecognizer);
                        }
                    }
            );

            mPhotoMaximized = true;
            mPhotoView.setPinchEnabled(false);

            if (getDelegate() != null) {
                getDelegate().objectViewWillMaximizeContent(this);
            }
        }
    }

    /**
     * Animates the zoom back to its reset state, with pinch off until the animation completes. The
     * photo returns to this view only if the view is not maximized at completion.
     */
    private void resetPhotoZoom() {
        BKAnimator.animateWithDuration(300L,
                new Runnable() {
                    @Override
                    public void run() {
                        mPhotoView.resetZoom();
                    }
                },
                new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        if (mPhotoMaximized == false) {
                            putPhotoBackInPlace();
                        }
                        mPhotoView.setPinchEnabled(true);
                    }
                }
        );
        mPhotoView.setPinchEnabled(false);
    }

    private void putPhotoBackInPlace() {
        ViewGroup hostView = getHostView();

        // This is the inverse of attachPhotoToHostView: the frame is converted from host
        // coordinates back to this view's. It does nothing if the photo is already a child here.
        if (UIView.isDescendantOfView(mPhotoView, this) == false) {
            mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), hostView, this));
            addView(mPhotoView);
            bringChildToFront(mCaptionView);
            mPhotoView.setTouchResponder(null);
        }
    }

    private void restorePhoto() {
        ViewGroup hostView = getHostView();

        // A 500 ms animation shrinks the photo to mNormalPhotoFrame with the normal scale mode. On
        // completion the photo is re-parented, the border and shadow are restored, and the tap
        // recognizer moves back to this view. The flag is cleared and the delegate notified right
        // away.
        if (UIView.isDescendantOfView(mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(500L,
                    new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.resetZoom();
                            mPhotoView.lockLayout();
                            mPhotoView.setFrame(mNormalPhotoFrame);
                            mPhotoView.setScaleMode(mScaleMode);
                            mPhotoView.commitLayout();

                            resizeShadow();
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            putPhotoBackInPlace();
                            normalBorder();
                            normalShadow();
                            mPhotoView.setPinchEnabled(true);

                            mPhotoView.removeGestureRecognizer(mTapRecognizer);
                            PapyrusPhotoZoomView.this.addGestureRecognizer(mTapRecognizer);
                        }
                    }
            );
            mPhotoMaximized = false;
            mPhotoView.setPinchEnabled(false);

            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    public void hideBorder() {
        // Used while pinching or maximized. normalBorder puts back the configured width and color.
        mPhotoView.setBorderWidth(0);
        mPhotoView.setBorderColor(Color.TRANSPARENT);
    }

    public void normalBorder() {
        mPhotoView.setBorderWidth(mBorderWidth);
        mPhotoView.setBorderColor(mBorderColor);
    }

    public void hideShadow() {
    }

    public void normalShadow() {
    }

    public void resizeShadow() {
    }

    public void floatingShadow() {
    }

    public void dimOutBackground() {
        ViewGroup hostView = getHostView();

        // The overlay covers the host's bounds, starts invisible and fades to full alpha in
        // mDimColor (white by default) over 500 ms.
        mDimView = new BKView(getContext(), UIView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        // Place the dim view right below the photo in the host view
        if (mPhotoView.getParent() == hostView) {
            // Inserting at the photo's index puts the overlay just below the photo. If the photo
            // is not in the host view, the overlay is created but never attached.
            hostView.addView(mDimView, hostView.indexOfChild(mPhotoView));
        }

        BKAnimator.animateWithDuration(500L,
                new Runnable() {
                    @Override
                    public void run() {
                        mDimView.setAlpha(1.0f);
                    }
                }
        );
    }

    public void dimUpBackground() {
        // Does nothing if dimOutBackground never ran.
        if (mDimView == null) {
            return;
        }

        // The completion acts on this captured instance, not on whatever mDimView points to when
        // the fade ends.
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration(500L,
                new Runnable() {
                    @Override
                    public void run() {
                        dimView.setAlpha(0);
                    }
                },
                new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        // Removed only after the fade finishes, and only the faded view: a dim view
                        // made since stays. The mDimView reference is kept, so didMoveToSuperview
                        // can still detach it.
                        dimView.removeFromSuperview();
                    }
                }
        );
    }

    public void freezeBookView() {
        // Does nothing when this view has no enclosing book view. unfreezeBookView mirrors it.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    public void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        // Setting this view as delegate makes gestureRecognizerShouldReceiveTouch filter the
        // recognizer's touches.
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(mTapRecognizer);
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(
            UIGestureRecognizer gestureRecognizer,
            MotionEvent touch)
    {
        // Tap recognizers always receive touches; recognizers of any other type never do.
        if (gestureRecognizer instanceof UITapGestureRecognizer) {
            return true;
        }
        else {
            return false;
        }
    }

    // endregion

    // region Properties

    public String getCaption() { return mCaptionView.getCaption(); }
    public void setCaption(String caption) {
        // The layout is redone because the caption's measured height can change. The subcaption
        // setter does the same.
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }
    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    /**
     * A fixed height wins if positive; otherwise the caption's fitting height is returned.
     */
    public float getCaptionHeight() { return mCaptionHeight > 0 ? mCaptionHeight : mCaptionView.getHeightThatFits(); }
    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public int getCaptionColor() { return mCaptionColor; }
    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionBackgroundColor() { return mCaptionBackgroundColor; }
    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public int getSubcaptionColor() { return mSubcaptionColor; }
    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public UIImage getImage() { return mImage; }
    public void setImage(UIImage image) {
        // The photo view gets the new image first, then the old image is released and the new one
        // retained.
        mPhotoView.setImage(image);
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public BKGeometry.BKGravity getGravity() { return mGravity; }
    public void setGravity(BKGeometry.BKGravity gravity) {
        mGravity = gravity;

        // While maximized the gravity is only stored; the photo view is not updated.
        if (mPhotoMaximized == false) {
            mPhotoView.setGravity(mGravity);
        }
    }

    public UIView.UIViewContentMode getScaleMode() { return mScaleMode; }
    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;

        // While maximized the mode is only stored. restorePhoto applies mScaleMode on the way
        // back.
        if (mPhotoMaximized == false) {
            mPhotoView.setScaleMode(mScaleMode);
        }
    }

    private UIView.UIViewContentMode getMaximizeScaleMode() { return mMaximizeScaleMode; }
    public void setMaximizeScaleMode(UIView.UIViewContentMode maximizeScaleMode) {
        mMaximizeScaleMode = maximizeScaleMode;

        // Takes effect at once only while maximized; otherwise it is used at the next maximize.
        if (mPhotoMaximized) {
            mPhotoView.setScaleMode(mMaximizeScaleMode);
        }
    }

    public boolean isInnerCaption() { return mInnerCaption; }
    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption) {
            // A translucent white backing for a caption over the photo. setCaptionBackgroundColor
            // or didChangeTheme can later replace it.
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    @Override
    public void setContentBorderWidth(float borderWidth) { mBorderWidth = borderWidth; }
    @Override
    public void setContentBorderColor(int borderColor) { mBorderColor = borderColor; }

    public UIFont getCaptionFont() { return mCaptionView.getCaptionFont(); }
    public void setCaptionFont(UIFont captionFont) { mCaptionView.setCaptionFont(captionFont); }

    public UIFont getSubcaptionFont() { return mCaptionView.getSubcaptionFont(); }
    public void setSubcaptionFont(UIFont subcaptionFont) { mCaptionView.setSubcaptionFont(subcaptionFont); }

    public NSText.NSTextAlignment getCaptionAlignment() { return mCaptionView.getTextAlignment2(); }
    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) { mCaptionView.setTextAlignment(captionAlignment); }

    // endregion

    // region BKPinchZoomView Delegate

    @Override
    public void zoomViewPinchBegunWithEvent(BKPinchZoomView zoomView, MotionEvent event) {
        // In the normal state, a pinch moves the photo into the host view and freezes the book
        // view, so it can grow past this view's clipped bounds. Any dim overlay fades out and the
        // border is hidden.
        if (mPhotoMaximized == false) {
            attachPhotoToHostView();
            freezeBookView();
        }

        dimUpBackground();
        hideBorder();
        floatingShadow();
    }

    @Override
    public void zoomViewPinchEndedWithEvent(BKPinchZoomView zoomView, MotionEvent event) {
        // Example: ending at scale 1.5 in the normal state maximizes and dims when allowed; when
        // not allowed, the zoom resets, the photo goes back and the border returns. Ending at 0.6
        // while maximized restores the photo. Any other case, such as 1.0, or 0.7 in the normal
        // state, resets the zoom.
        if (zoomView.getZoomScale() > 1.2 && mPhotoMaximized == false) {
            if (canMaximizeContent()) {
                maximizePhoto();
                dimOutBackground();
            }
            else {
                resetPhotoZoom();
                unfreezeBookView();
                normalBorder();
                normalShadow();
                return;
            }
        }
        else if (zoomView.getZoomScale() < 0.8 && mPhotoMaximized){
            restorePhoto();
            unfreezeBookView();
        }
        else {
            boolean wasMaximized = mPhotoMaximized;
            // resetPhotoZoom returns the photo to this view only when not maximized. A maximized
            // photo stays in the host view and gets its dim overlay back.
            resetPhotoZoom();
            if (wasMaximized == false) {
                unfreezeBookView();
                normalBorder();
                normalShadow();
                return;
            }
            else {
                dimOutBackground();
            }
        }

        // The maximize, restore and stay-maximized paths end here. On restore, the completion of
        // restorePhoto later calls normalBorder, which brings the border back after this.
        hideBorder();
        hideShadow();
    }

    // endregion
}
