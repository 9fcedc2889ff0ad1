/*
 * An image view that also acts like the framework's frame-based views: it keeps its own frame
 * rectangle, places itself through layout calls and UILayoutParams, and passes geometry, alpha and
 * transform changes to UIAnimation while an animation is being prepared. Frame setters go through
 * layout(Point, Size), which records a pending frame in mFrameToChange. onLayout then commits that
 * frame, or the real edges, to mFrame, and on size changes notifies onLayoutChanged and
 * layoutSubviews once the global-layout callback has set mGlobalLayout. Images, frame-by-frame
 * animation from a UIImage list, and a rounded, bordered background are built on top. Visibility
 * set by setHidden is remembered in UIView.sVisibilities so that setAlpha can restore it.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UIImageView extends AppCompatImageView implements UIViewBase {

    /**
     * Committed frame in parent coordinates, replaced in onLayout; starts empty.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);
    /**
     * Frame requested by layout(Point, Size) but not yet committed; getFrame prefers it so that
     * reads right after a setter see the new value, and onLayout clears it.
     */
    private Rect mFrameToChange;
    /**
     * Set by disableGlobalLayout so that a pending one-shot global-layout listener skips its work.
     */
    private boolean mLayoutCancelled;
    /**
     * True once the global-layout callback has run; until then onLayout does not notify
     * onLayoutChanged or layoutSubviews.
     */
    private boolean mGlobalLayout;
    /**
     * Set by onSizeChanged, then read and cleared by the next onLayout.
     */
    private boolean mSizeChanged;
    private boolean mUserInteractionEnabled = true;
    private AnimationDrawable mAnimationDrawable;
    /**
     * Length of one full cycle in milliseconds, split evenly among the frames.
     */
    private long mAnimationDuration;
    private ArrayList<UIImage> mAnimationImages;
    private int mAnimationRepeatCount;
    private UIImage mImage;
    private UIImage mHighlightedImage;
    private int mBackgroundColor;
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;

    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that builds the view.
     */
    private Handler mStopHandler = new Handler();

    /**
     * Reads only the "image" and "contentMode" attributes of the custom namespace; absent
     * attributes leave the defaults alone.
     */
    private void applyAttributes(AttributeSet attrs) {

        String image = attrs.getAttributeValue(UIView.PAPYRUS_NAMESPACE, "image");
        if (image != null) {
            // The attribute value goes through NSString.getStringByDeletingPathExtension before
            // the resource lookup.
            this.setImage(UIImage.getResourceImageNamed(NSString.getStringByDeletingPathExtension(image)));
        }

        String contentMode = attrs.getAttributeValue(UIView.PAPYRUS_NAMESPACE, "contentMode");
        if (contentMode != null) {
            final UIView.UIViewContentMode contentModeValue = UIView.UIViewContentMode.parseValue(contentMode);
            // The content mode is not set inline; it is queued through
            // BaseKit.performBlockAfterDelay with a zero delay.
            BaseKit.performBlockAfterDelay(0, new Runnable() {
                @Override
                public void run() {
                    setContentMode(contentModeValue);
                }
            });
        }
    }

    /**
     * Needs mAnimationImages to be set, and builds a new drawable on each call. Math.max keeps an
     * empty list from dividing by zero and yields a drawable with no frames.
     */
    private AnimationDrawable createAnimationDrawable() {

        AnimationDrawable drawable = new AnimationDrawable();
        // Integer truncation: 1000 ms over 3 images gives 333 ms per frame, so one cycle lasts 999
        // ms.
        int frameDuration = (int)(mAnimationDuration / Math.max(mAnimationImages.size(), 1));
        for (UIImage image : mAnimationImages) {
            drawable.addFrame(image.getDrawable(), frameDuration);
        }

        return drawable;
    }

    /**
     * Builds a new rectangle GradientDrawable on each call from the stored color, radius and
     * border, replacing the current background.
     */
    private void reloadBackgroundDrawable() {

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(mBackgroundColor);

        if (mCornerRadius > 0) {
            backgroundDrawable.setCornerRadius(mCornerRadius);
        }

        if (mBorderWidth > 0) {
            // The stroke is at least 1 px, then truncated: a width of 0.5 gives 1, and a width of
            // 2.7 gives 2.
            backgroundDrawable.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        }

        this.setBackground(backgroundDrawable);
    }

    /**
     * Only this constructor and the frame constructor register the global-layout listener.
     */
    public UIImageView(Context context) {

        super(context);

        this.onCreateView(null);
        this.enableGlobalLayout();
    }

    public UIImageView(Context context, Rect frame) {

        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(mFrame));
        this.onCreateView(null);
        this.enableGlobalLayout();
    }

    /**
     * The frame takes the image's size; no layout params are set here.
     */
    public UIImageView(Context context, UIImage image) {

        this(context);

        if (image != null) {
            mFrame = new Rect(image.getSize());
        }

        this.setImage(image);
    }

    /**
     * The attribute constructors do not call enableGlobalLayout, so mGlobalLayout stays false and
     * onLayout does not notify until a caller enables it.
     */
    public UIImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

        mFrame = this.getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        mFrame = this.getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        this.setLayoutParams(new UIView.UILayoutParams(this.getContext(), attrs));
        this.onCreateView(attrs);
    }

    /**
     * setClipToOutline clips drawing to the view's outline, for example a rounded background.
     */
    public void onCreateView(AttributeSet attrs) {

        if (attrs != null) {
            this.applyAttributes(attrs);
        }

        this.setAdjustViewBounds(true);
        this.setClipToOutline(true);
    }

    /**
     * Empty hooks. The global-layout callback and onLayout call onLayoutChanged and
     * layoutSubviews, and attach and detach both call didMoveToSuperview.
     */
    public void initSubviews() {

    }

    public void initAttributes() {

    }

    public void onInflateView() {

    }

    public void didMoveToSuperview() {

    }

    public void onLayoutChanged() {

    }

    public void layoutSubviews() {

    }

    /**
     * Stops later layout notifications and drops every image reference this view holds.
     */
    @Override
    public void release() {

        this.disableGlobalLayout();

        this.setImageDrawable(null);
        mImage = null;
        mHighlightedImage = null;
    }

    @Override
    public void removeFromSuperview() {

        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        this.didMoveToSuperview();
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Detach calls the same hook as attach, so the hook cannot tell the two apart from this
        // call.
        this.didMoveToSuperview();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    /**
     * When no frame is pending, the frame comes from the real edges. A pending frame is committed
     * as requested and keeps fractional values: x 10.4 stays 10.4 rather than 10.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        Size deltaOfSize = new Size(0, 0);
        if (mFrameToChange == null) {
            float width = right - left;
            float height = bottom - top;
            deltaOfSize.width = width - mFrame.width;
            deltaOfSize.height = height - mFrame.height;
            mFrame = new Rect(left, top, width, height);
        }
        else {
            deltaOfSize.width = mFrameToChange.width - mFrame.width;
            deltaOfSize.height = mFrameToChange.height - mFrame.height;
            mFrame = mFrameToChange;
        }

        // Cleared so that getFrame reports the committed frame until the next setter.
        mFrameToChange = null;

        // Notifies only when the size changed since the last layout. mSizeChanged is reset either
        // way, so a pass that only moves the view does not notify.
        if (mSizeChanged && mGlobalLayout) {
            this.onLayoutChanged();
            this.layoutSubviews();
        }

        mSizeChanged = false;
    }

    /**
     * The listener removes itself on its first callback, so it runs onLayoutChanged and
     * layoutSubviews once and then lets onLayout take over.
     */
    public void enableGlobalLayout() {

        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!mLayoutCancelled) {
                    onLayoutChanged();
                    layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    /**
     * mLayoutCancelled is never cleared in this class, so a listener added later by
     * enableGlobalLayout also skips its work.
     */
    public void disableGlobalLayout() {

        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    @Override
    public Rect getFrame() {

        return mFrameToChange != null ? mFrameToChange : mFrame;
    }

    /**
     * Moves the view at once, stores the frame in layout params that keep the current autoresizing
     * mask, and records the change with UIAnimation when one is being prepared.
     */
    @Override
    public void setFrame(Rect frame) {

        this.layout(frame.origin(), frame.size());
        this.setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    /**
     * For a frame (10, 20, 100, 50) the center is (60, 45).
     */
    @Override
    public Point getCenter() {

        Rect frame = this.getFrame();
        return new Point(frame.x + frame.width / 2, frame.y + frame.height / 2);
    }

    /**
     * Keeps the size and moves the origin: center (60, 45) with size 100x50 gives origin (10, 20).
     */
    @Override
    public void setCenter(Point center) {

        Rect frame = this.getFrame();
        Point newOrigin = new Point(center.x - frame.width / 2, center.y - frame.height / 2);

        this.layout(newOrigin, frame.size());
        this.setLayoutParams(newOrigin, frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    /**
     * Built from the frame size alone, so the frame's origin plays no part.
     */
    @Override
    public Rect getBounds() {

        return new Rect(this.getFrame().size());
    }

    /**
     * Keeps the current origin and changes only the size; the origin of the argument is ignored.
     */
    @Override
    public void setBounds(Rect bounds) {

        Rect frame = this.getFrame();
        this.layout(frame.origin(), bounds.size());
        this.setLayoutParams(frame.origin(), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    @Override
    public Point getOrigin() {

        Rect frame = this.getFrame();
        return new Point(frame.x, frame.y);
    }

    @Override
    public void setOrigin(Point origin) {

        Rect frame = this.getFrame();
        this.layout(origin, frame.size());
        this.setLayoutParams(origin, frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    /**
     * Rounds by adding 0.5 and truncating, with each edge rounded on its own: x 10.6 and width
     * 20.3 give left 11 and right 31. Negative values truncate toward zero, so -2.7 gives -2. The
     * unrounded frame is stored before View.layout so that onLayout commits it.
     */
    public void layout(Point origin, Size size) {

        float x = origin.x;
        float y = origin.y;
        int right = (int)(x + size.width + 0.5F);
        int bottom = (int)(y + size.height + 0.5F);

        mFrameToChange = new Rect(origin, size);
        this.layout((int)(x + 0.5F), (int)(y + 0.5F), right, bottom);
    }

    /**
     * Both overloads carry over the autoresizing mask from existing UILayoutParams; other param
     * types lose nothing, because they have no mask.
     */
    public void setLayoutParams(Point origin, Size size) {

        UIView.UILayoutParams params = new UIView.UILayoutParams(origin, size);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            params.autoresizingMask = ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }

        this.setLayoutParams(params);
    }

    public void setLayoutParams(Rect frame) {

        UIView.UILayoutParams params = new UIView.UILayoutParams(frame);
        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            params.autoresizingMask = ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }

        this.setLayoutParams(params);
    }

    public boolean isUserInteractionEnabled() {

        return mUserInteractionEnabled;
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {

        mUserInteractionEnabled = userInteractionEnabled;
    }

    /**
     * Prefers the remembered visibility, because setAlpha(0) forces INVISIBLE without changing
     * what was remembered.
     */
    @Override
    public boolean isHidden() {

        int visibility = UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : this.getVisibility();
        return visibility != View.VISIBLE;
    }

    @Override
    public void setHidden(boolean hidden) {

        // Uses INVISIBLE, not GONE, so a hidden view still takes its place in the layout.
        this.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        UIView.sVisibilities.put(this, this.getVisibility());
    }

    /**
     * During an animation the alpha is recorded with UIAnimation, but as 0 when the remembered
     * visibility is hidden, so a hidden view is not faded in. Otherwise a positive alpha restores
     * the remembered visibility (VISIBLE by default), and zero remembers the current visibility
     * and then hides the view.
     */
    @Override
    public void setAlpha(float alpha) {

        super.setAlpha(alpha);

        if (UIAnimation.isReadyToAnimate()) {
            if (alpha > 0) {
                int visibility = UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : View.VISIBLE;
                UIAnimation.setAlpha(this, visibility != View.VISIBLE ? 0 : alpha);
            }
            else {
                UIAnimation.setAlpha(this, alpha);
            }
        }
        else {
            if (alpha > 0) {
                int visibility = UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : View.VISIBLE;
                this.setVisibility(visibility);
            }
            else {
                int visibility = this.getVisibility();
                // Skipping INVISIBLE keeps the earlier value: two setAlpha(0) calls in a row still
                // leave VISIBLE remembered, so setAlpha(1) shows the view again.
                if (visibility != View.INVISIBLE) {
                    UIView.sVisibilities.put(this, visibility);
                }

                this.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns 0 when the layout params are not UILayoutParams.
     */
    public int getAutoresizingMask() {

        if (this.getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask;
        }

        return 0;
    }

    /**
     * Any other params are first replaced by UILayoutParams with a zero frame, so a mask can
     * always be stored.
     */
    public void setAutoresizingMask(int autoresizingMask) {

        if (!(this.getLayoutParams() instanceof UIView.UILayoutParams)) {
            this.setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }

        ((UIView.UILayoutParams)this.getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public UIImage getImage() {

        return mImage;
    }

    /**
     * Passing null clears the drawable. Nine-patch images go to the background through the
     * setImageDrawable override.
     */
    public void setImage(UIImage image) {

        Drawable drawable = image != null ? image.getDrawable() : null;
        this.setImageDrawable(drawable);
        mImage = image;
    }

    /**
     * The duration is ignored; the image changes at once.
     */
    public void setImage(UIImage image, long duration) {

        this.setImage(image);
    }

    public UIImage getHighlightedImage() {

        return mHighlightedImage;
    }

    /**
     * Only stored; nothing in this class displays it.
     */
    public void setHighlightedImage(UIImage highlightedImage) {

        mHighlightedImage = highlightedImage;
    }

    /**
     * Cancels any pending stop and rebuilds the drawable, so image and duration changes apply on
     * each start. With a repeat count, a stop is scheduled after duration times count: 500 ms x 3
     * gives 1500 ms. A count of 0 runs until stopAnimating.
     */
    public void startAnimating() {

        mStopHandler.removeCallbacksAndMessages(null);
        mAnimationDrawable = this.createAnimationDrawable();

        this.setImageDrawable(mAnimationDrawable);
        mAnimationDrawable.start();

        if (mAnimationRepeatCount > 0) {
            mStopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnimating();
                }
            }, mAnimationDuration * this.getAnimationRepeatCount());
        }
    }

    /**
     * The stopped animation drawable stays set as the image; only the reference is dropped.
     */
    public void stopAnimating() {

        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();

            if (mAnimationRepeatCount > 0) {
                mStopHandler.removeCallbacksAndMessages(null);
            }
        }

        mAnimationDrawable = null;
    }

    public ArrayList<UIImage> getAnimationImages() {

        return mAnimationImages;
    }

    public void setAnimationImages(ArrayList<UIImage> animationImages) {

        mAnimationImages = animationImages;
    }

    public long getAnimationDuration() {

        return mAnimationDuration;
    }

    public void setAnimationDuration(long animationDuration) {

        mAnimationDuration = animationDuration;
    }

    public int getAnimationRepeatCount() {

        return mAnimationRepeatCount;
    }

    public void setAnimationRepeatCount(int animationRepeatCount) {

        mAnimationRepeatCount = animationRepeatCount;
    }

    /**
     * Returns the current frame size whatever size is passed, so sizeToFit re-lays the view at its
     * current frame.
     */
    @Override
    public Size getSizeThatFits(Size size) {

        return this.getFrame().size();
    }

    @Override
    public void sizeToFit() {

        Size size = this.getSizeThatFits(this.getBounds().size());
        Rect frame = this.getFrame();
        this.layout(frame.origin(), size);
        this.setLayoutParams(frame.origin(), size);
    }

    /**
     * Outside an animation block this reports identity, and setTransform does nothing.
     */
    @Override
    public CGAffineTransform  getTransform() {

        if (UIAnimation.isReadyToAnimate()) {
            return UIAnimation.getTransform(this);
        }

        return CGAffineTransform.identity();
    }

    @Override
    public void setTransform(CGAffineTransform transform) {

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public int getBackgroundColor() {

        return mBackgroundColor;
    }

    /**
     * While a border or corner radius is active, the gradient is rebuilt so that they are kept;
     * otherwise a plain color background is used.
     */
    @Override
    public void setBackgroundColor(int color) {

        mBackgroundColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    public float getBorderWidth() {

        return mBorderWidth;
    }

    /**
     * Padding equals the truncated border width, so the image sits inside the stroke: 2.7 gives 2
     * px of padding and a 2 px stroke.
     */
    public void setBorderWidth(float borderWidth) {

        mBorderWidth = borderWidth;

        if (mBorderWidth > 0) {
            this.setPadding((int)mBorderWidth, (int)mBorderWidth, (int)mBorderWidth, (int)mBorderWidth);
        }
        else {
            this.setPadding(0, 0, 0, 0);
        }

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
        else {
            // With no border and no radius, the gradient is replaced by a plain color background.
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public int getBorderColor() {

        return mBorderColor;
    }

    /**
     * Applied at once only while a border or radius is active; otherwise it is used the next time
     * the gradient is rebuilt.
     */
    public void setBorderColor(int borderColor) {

        mBorderColor = borderColor;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {

        return mCornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {

        mCornerRadius = cornerRadius;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            this.reloadBackgroundDrawable();
        }
    }

    /**
     * Clipping to bounds is mapped onto ImageView's crop-to-padding flag.
     */
    public boolean clipsToBounds() {

        return this.getCropToPadding();
    }

    public void setClipsToBounds(boolean clipsToBounds) {

        this.setCropToPadding(clipsToBounds);
    }

    /**
     * Any mode other than FILL or FIT maps to FIT_XY, which getContentMode reads back as SCALE.
     */
    public void setContentMode(UIView.UIViewContentMode contentMode) {

        ImageView.ScaleType scaleType;

        if (contentMode == UIView.UIViewContentMode.FILL) {
            scaleType = ScaleType.CENTER_CROP;
        }
        else if (contentMode == UIView.UIViewContentMode.FIT) {
            scaleType = ScaleType.FIT_CENTER;
        }
        else {
            scaleType = ScaleType.FIT_XY;
        }

        this.setScaleType(scaleType);
    }

    public UIView.UIViewContentMode getContentMode() {

        ImageView.ScaleType scaleType = this.getScaleType();
        if (scaleType == ScaleType.CENTER_CROP) {
            return UIView.UIViewContentMode.FILL;
        }
        else if (scaleType == ScaleType.FIT_CENTER) {
            return UIView.UIViewContentMode.FIT;
        }
        else {
            return UIView.UIViewContentMode.SCALE;
        }
    }

    /**
     * A nine-patch drawable becomes the background, stretched to the view, and replaces any
     * gradient from reloadBackgroundDrawable.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {

        if (drawable instanceof NinePatchDrawable) {
            this.setBackgroundDrawable(drawable);
        }
        else {
            super.setImageDrawable(drawable);
        }
    }

    /**
     * Accepts the requested zoom scale unchanged.
     */
    @Override
    public float zoomTo(UIScrollView scrollView, float newZoomScale, Point center) {

        return newZoomScale;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {

        // Never consumes the back press.
        return false;
    }

    /**
     * Reads the Android layout_x, layout_y, layout_width and layout_height attributes as pixel
     * offsets. If a read throws, it returns the origin read so far with a zero size. The typed
     * array is recycled on every path.
     */
    public Rect getLayoutFrame(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIView);
        float x = 0;
        float y = 0;
        try {
            x = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            y = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float width = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float height = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);

            return new Rect(x, y, width, height);
        }
        catch (Exception e) {
            return new Rect(x, y, 0, 0);
        }
        finally {
            a.recycle();
        }
    }
}
