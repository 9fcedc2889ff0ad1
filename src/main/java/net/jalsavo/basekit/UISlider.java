/*
 * Implements a slider view on top of the AppCompat seek bar. It maps a float range onto integer
 * progress in hundredths, draws the thumb and tracks from per-state images rescaled to the view
 * height, and reports drags to a delegate. The committed frame lives in mFrame, while
 * mFrameToChange holds a frame requested by layout(Point, Size) until onLayout adopts it. Track
 * and thumb drawables are first built by a one-shot global layout listener, after which image
 * setters and size changes seen in onLayout rebuild them. Hide and alpha state is shared with
 * other views through UIView.sVisibilities.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UISlider extends AppCompatSeekBar implements UIViewBase, SeekBar.OnSeekBarChangeListener {

    public interface Delegate {
        /**
         * Called only for progress changes made by the user, with progress converted back from
         * hundredths to the float range.
         */
        void sliderDidChangeValue(UISlider slider, float value);
        /**
         * Mapped from the seek bar's start-of-tracking callback; sliderTouchUp is mapped from its
         * stop-of-tracking callback.
         */
        void sliderTouchDown(UISlider slider);
        void sliderTouchUp(UISlider slider);
    }

    /**
     * Committed frame, rewritten in onLayout; getFrame prefers mFrameToChange while that pending
     * frame is non-null.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);
    private Rect mFrameToChange;

    /**
     * The getThumbDrawable-style getters and the set*Image methods read keys 0, 1 and 4, so each
     * map must keep those entries or those calls throw NullPointerException.
     */
    private HashMap<Integer, UIImage> mThumbImages;
    private StateListDrawable mThumbImage;
    private HashMap<Integer, UIImage> mMinimumTrackImages;
    private StateListDrawable mMinimumTrackImage;
    private HashMap<Integer, UIImage> mMaximumTrackImages;
    private StateListDrawable mMaximumTrackImage;
    private float mMinimumValue;
    private float mMaximumValue;
    /**
     * Set only through setValue; getValue reads the seek bar's progress instead, so after a user
     * drag the two can differ.
     */
    private float mValue;
    private int mMinimumTrackTintColor;
    private int mMaximumTrackTintColor;
    private int mThumbTintColor;

    /**
     * These four feed reloadBackgroundDrawable; a GradientDrawable is used only while the border
     * width or corner radius is above zero.
     */
    private int mBackgroundColor;
    private int mBorderColor;
    private float mBorderWidth;
    private float mCornerRadius;
    private boolean mContinuous;
    /**
     * Set by disableGlobalLayout and never cleared here, so every global layout listener
     * registered after a release also skips its work.
     */
    private boolean mLayoutCancelled;
    /**
     * Becomes true after the first global layout pass has built the drawables; until then setters
     * only store images and state lists.
     */
    private boolean mGlobalLayout;
    /**
     * Set in onSizeChanged and cleared at the end of each onLayout, so it marks a size change
     * within the current layout pass.
     */
    private boolean mSizeChanged;
    private boolean mUserInteractionEnabled = true;

    private Delegate mDelegate;

    /**
     * No inflation happens on this path, so global layout is enabled right away; the frame stays
     * at zero until the first onLayout.
     */
    public UISlider(Context context) {
        super(context);
        onCreateView(null);
        enableGlobalLayout();
    }

    public UISlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The frame comes from the layout attributes; global layout is enabled later by
        // onFinishInflate instead of here.
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    public UISlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    public UISlider(Context context, @NonNull Rect frame) {
        super(context);
        mFrame = frame;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0)
            backgroundDrawable.setCornerRadius(mCornerRadius);
        if (mBorderWidth > 0)
            backgroundDrawable.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        setBackground(backgroundDrawable);
    }

    public void didMoveToSuperview() {
    }

    public void disableGlobalLayout() {
        // A listener still pending then removes itself without building drawables, and clearing
        // mGlobalLayout stops setters from rebuilding them.
        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first callback, so each enableGlobalLayout
                // call builds the drawables at most once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!mLayoutCancelled) {
                    // Runs here because the scaled drawables need the view height, which is only
                    // known after layout.
                    onLayoutChanged();
                    layoutSubviews();

                    mGlobalLayout = true;
                }
            }
        });
    }

    // The seek bar works in hundredths of the value range.
    public int getActualMax() {
        // For example, a range of 0 to 1 gives 100 and -2 to 3 gives 500; a maximum of 0.333 gives
        // 33.3, truncated to 33.
        return (int) (mMaximumValue * 100 - mMinimumValue * 100);
    }

    public int getActualProgress() {
        // Progress is measured from the minimum, e.g. value 0.5 with minimum 0 gives 50.
        return (int) (mValue * 100 - mMinimumValue * 100);
    }

    public int getAutoresizingMask() {
        // Returns 0 when the layout params are not UILayoutParams.
        return (getLayoutParams() instanceof UIView.UILayoutParams) ? ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask : 0;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    @Override
    public @NonNull Rect getBounds() {
        // Built from the frame size alone, so it does not carry the frame origin.
        return new Rect(getFrame().size());
    }

    @Override
    public @NonNull Point getCenter() {
        Rect frame = getFrame();
        // For example, frame (10, 20, 100, 40) gives center (60, 40).
        return new Point(frame.x + frame.width / 2, frame.y + frame.height / 2);
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public Drawable getDefaultThumbDrawable() {
        // Called from onCreateView before any custom thumb is set, so it yields the seek bar's own
        // theme thumb.
        return getThumb();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public @NonNull Rect getFrame() {
        // Preferring the pending frame lets reads made after layout(Point, Size), but before
        // onLayout commits it, see the new frame.
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    @NonNull
    public Rect getLayoutFrame(@NonNull Context context, @NonNull AttributeSet attrs) {
        TypedArray arr = null;
        try {
            // Position and size are read as pixel offsets and default to 0; any exception yields a
            // zero rect, and the typed array is recycled on both paths.
            arr = context.obtainStyledAttributes(attrs, R.styleable.UIView);
            float frameX = arr.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            float frameY = arr.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float frameWidth = arr.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float frameHeight = arr.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);
            return new Rect(frameX, frameY, frameWidth, frameHeight);
        } catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        } finally {
            if (arr != null) {
                arr.recycle();
            }
        }
    }

    public Drawable getMaximumTrackDrawable(int state) {
        // Throws NullPointerException for a state key with no entry.
        return mMaximumTrackImages.get(state).getDrawable();
    }

    public UIImage getMaximumTrackImage(int state) {
        return mMaximumTrackImages.get(state);
    }

    public int getMaximumTrackTintColor() {
        return mMaximumTrackTintColor;
    }

    public float getMaximumValue() {
        return mMaximumValue;
    }

    public Drawable getMinimumTrackDrawable(int state) {
        return mMinimumTrackImages.get(state).getDrawable();
    }

    public UIImage getMinimumTrackImage(int state) {
        return mMinimumTrackImages.get(state);
    }

    public int getMinimumTrackTintColor() {
        return mMinimumTrackTintColor;
    }

    public float getMinimumValue() {
        return mMinimumValue;
    }

    @Override
    public @NonNull Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    public Drawable getScaledThumbImage(Drawable thumbDrawable) {
        // Each side is at least 1dp, since drawables with no intrinsic size report a negative
        // value.
        int originWidth = Math.max(thumbDrawable.getIntrinsicWidth(), Math.round(DisplayUtils.DP2PX(1)));
        int originHeight = Math.max(thumbDrawable.getIntrinsicHeight(), Math.round(DisplayUtils.DP2PX(1)));
        int targetHeight = Math.max((int) getBounds().height, Math.round(DisplayUtils.DP2PX(1)));
        // The bitmap height is the view height and its width keeps the drawable's aspect ratio,
        // e.g. a 40x40 thumb in a 60-pixel view gives a 60x60 bitmap.
        int targetWidth = Math.round((float) originWidth / (float) originHeight * targetHeight);
        Bitmap targetBitmap = BitmapUtils.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBitmap);

        // A smaller drawable is centered at its intrinsic size with transparent padding (offset 10
        // in the example above). A larger one has negative offsets clamped to the bitmap, e.g.
        // 80x80 into 40x40 gives bounds 0..40 and the drawable is shrunk to fit.
        int offsetX = (targetWidth - originWidth) / 2;
        int offsetY = (targetHeight - originHeight) / 2;
        int thumbLeft = Math.max(offsetX, 0);
        int thumbTop = Math.max(offsetY, 0);
        int thumbRight = Math.min(offsetX + originWidth, targetWidth);
        int thumbBottom = Math.min(offsetY + originHeight, targetHeight);

        thumbDrawable.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
        thumbDrawable.draw(targetCanvas);

        targetCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);

        return new BitmapDrawable(BaseKit.getResources(), targetBitmap);
    }

    public Drawable getScaledTrackImage(Drawable trackDrawable) {
        // Color drawables report no intrinsic size, so they become 1dp wide and 1dp tall. The
        // bitmap is later stretched across the track width.
        int originWidth = Math.max(trackDrawable.getIntrinsicWidth(), Math.round(DisplayUtils.DP2PX(1)));
        int originHeight = Math.max(trackDrawable.getIntrinsicHeight(), Math.round(DisplayUtils.DP2PX(1)));
        int targetWidth = originWidth;
        int targetHeight = Math.max((int) getBounds().height, Math.round(DisplayUtils.DP2PX(1)));
        Bitmap targetBitmap = BitmapUtils.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBitmap);

        // The track is centered vertically at its intrinsic height, e.g. a 2-pixel track in a
        // 48-pixel view is drawn on rows 23 to 25.
        int offsetY = (targetHeight - originHeight) / 2;
        int trackLeft = 0;
        int trackTop = Math.max(offsetY, 0);
        int trackRight = targetWidth;
        int trackBottom = Math.min(offsetY + originHeight, targetHeight);

        trackDrawable.setBounds(trackLeft, trackTop, trackRight, trackBottom);
        trackDrawable.draw(targetCanvas);

        return new BitmapDrawable(BaseKit.getResources(), targetBitmap);
    }

    @Override
    public @NonNull Size getSizeThatFits(@NonNull Size size) {
        // Returns the current frame size whatever size is passed in, so sizeToFit keeps the
        // current size.
        return getFrame().size();
    }

    public Drawable getThumbDrawable(int state) {
        return mThumbImages.get(state).getDrawable();
    }

    public UIImage getThumbImage(int state) {
        return mThumbImages.get(state);
    }

    public int getThumbTintColor() {
        return mThumbTintColor;
    }

    @Override
    public @NonNull CGAffineTransform getTransform() {
        // Always the identity; setTransform only forwards to animation and stores nothing.
        return CGAffineTransform.identity();
    }

    public float getValue() {
        // For example, progress 250 with minimum -2 gives 0.5.
        return (float) getProgress() / (float) 100 + mMinimumValue;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    public boolean isContinuous() {
        return mContinuous;
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // A stored visibility wins over the real one, because setAlpha(0) forces INVISIBLE while
        // keeping the intended visibility in the map.
        if (UIView.sVisibilities.containsKey(this)) {
            visibility = UIView.sVisibilities.get(this);
        }
        return (visibility != View.VISIBLE);
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    public void layout(@NonNull Point origin, @NonNull Size size) {
        float left = origin.x, top = origin.y;
        float right = left + size.width, bottom = top + size.height;
        // Recorded before layout so onLayout, when it runs, adopts the float frame instead of the
        // rounded integer edges.
        mFrameToChange = new Rect(origin, size);
        // Adding 0.5 and truncating rounds each edge, e.g. left 10.4 gives 10 and right 30.7 gives
        // 31. Truncation goes toward zero, so -1.7 gives -1.
        layout((int) (left + 0.5f), (int) (top + 0.5f), (int) (right + 0.5f), (int) (bottom + 0.5f));
    }

    public void layoutSubviews() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same hook runs on both attach and detach.
        didMoveToSuperview();
    }

    public void onCreateView(AttributeSet attrs) {
        mThumbImages = new HashMap<>();
        mMinimumTrackImages = new HashMap<>();
        mMaximumTrackImages = new HashMap<>();

        // The default range of 0 to 1 gives a seek bar max of 100 and progress 0.
        mMinimumValue = 0f;
        mMaximumValue = 1f;
        mValue = 0f;

        // Images are kept for the normal (0), highlighted (1) and selected (4) states.
        Drawable thumbDrawable = getDefaultThumbDrawable();
        mThumbImages.put(0, new UIImage(thumbDrawable, 1));
        mThumbImages.put(1, new UIImage(thumbDrawable, 1));
        mThumbImages.put(4, new UIImage(thumbDrawable, 1));
        mThumbImage = new StateListDrawable();
        // The wildcard state matches every state, so the default thumb is shown in all of them.
        mThumbImage.addState(StateSet.WILD_CARD, thumbDrawable);

        // Solid-color tracks have no intrinsic size, so getScaledTrackImage draws each one as a
        // thin centered line.
        ColorDrawable minimumTrackDrawable = new ColorDrawable(Color.argb(255, 21, 124, 247));
        mMinimumTrackImages.put(0, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImages.put(1, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImages.put(4, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(StateSet.WILD_CARD, minimumTrackDrawable);

        ColorDrawable maximumTrackDrawable = new ColorDrawable(Color.argb(255, 182, 181, 182));
        mMaximumTrackImages.put(0, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImages.put(1, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImages.put(4, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(StateSet.WILD_CARD, maximumTrackDrawable);

        // Max is set before progress so progress is clamped against the new range rather than the
        // old one.
        setMax(getActualMax());
        setProgress(getActualProgress());
        setSecondaryProgress(getActualProgress());
        // Turning off the split track stops the thumb from cutting a gap into the track.
        setSplitTrack(false);

        // Delegate callbacks depend on this registration; another listener set on the seek bar
        // would replace it.
        setOnSeekBarChangeListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Only the inflation path reaches here, which is why the attribute constructors do not
        // enable global layout themselves.
        onInflateView();
        enableGlobalLayout();
    }

    public void onInflateView() {
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Size autoresizingScale = new Size(0, 0);

        // With no pending frame, the framework's integer edges become the frame; a pending frame
        // from layout(Point, Size) takes precedence and keeps its float values.
        if (mFrameToChange == null) {
            float newWidth = (float) (right - left), newHeight = (float) (bottom - top);
            autoresizingScale.width = newWidth - mFrame.width;
            autoresizingScale.height = newHeight - mFrame.height;
            mFrame = new Rect(left, top, newWidth, newHeight);
        } else {
            autoresizingScale.width = mFrameToChange.width - mFrame.width;
            autoresizingScale.height = mFrameToChange.height - mFrame.height;
            mFrame = mFrameToChange;
        }
        mFrameToChange = null;

        // Drawables are rebuilt only after the first global layout, since that first build is left
        // to the listener.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    public void onLayoutChanged() {
        // Both tracks and the thumb are rescaled from the current state lists to the current
        // bounds height.
        setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        setThumb(getScaledThumbImage(mThumbImage));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Programmatic setValue calls do not reach the delegate, e.g. a drag to progress 37
            // with minimum 0 reports 0.37.
            float value = (float) progress / (float) 100 + mMinimumValue;
            if (mDelegate != null) {
                mDelegate.sliderDidChangeValue(this, value);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The framework calls onSizeChanged before onLayout in the same layout pass, so onLayout
        // sees this flag.
        mSizeChanged = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchDown(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDelegate != null) {
            mDelegate.sliderTouchUp(this);
        }
    }

    @Override
    public void release() {
        // Releasing only cancels global layout; the delegate and images stay set.
        disableGlobalLayout();
    }

    @Override
    public void removeFromSuperview() {
        ViewGroup superview = (ViewGroup) getParent();
        if (superview != null) {
            superview.removeView(this);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        // Falls back to VISIBLE when no visibility is stored for this view.
        int storedVisibility = UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : View.VISIBLE;

        if (UIAnimation.isReadyToAnimate()) {
            // When animating, a slider whose stored visibility is not VISIBLE is animated to alpha
            // 0 instead of the requested alpha.
            boolean visible = (alpha > 0 && storedVisibility != View.VISIBLE);
            UIAnimation.setAlpha(this, (visible ? 0 : alpha));
        } else {
            if (alpha > 0) {
                setVisibility(storedVisibility);
            } else {
                // Saving is skipped when already INVISIBLE, so a second setAlpha(0) does not
                // replace a saved VISIBLE with INVISIBLE, and setAlpha(1) can still restore it.
                if (getVisibility() != View.INVISIBLE) {
                    UIView.sVisibilities.put(this, getVisibility());
                }
                setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            // Installs zero-frame params when needed so the mask has somewhere to be stored.
            setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        // A plain color is enough without a border or radius; otherwise the color must go into the
        // shaped GradientDrawable.
        if ((mBorderWidth > 0) || (mCornerRadius > 0)) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(color);
        }
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        // With no border or radius, the color is only stored until one of them is set.
        if ((mBorderWidth > 0) || (mCornerRadius > 0)) {
            reloadBackgroundDrawable();
        }
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;
        if ((mBorderWidth > 0) || (mCornerRadius > 0)) {
            reloadBackgroundDrawable();
        } else {
            // Dropping to zero width with no radius replaces the GradientDrawable with a plain
            // color background.
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        Rect frame = getFrame();
        // Only the size of the bounds is used; the current origin is kept.
        layout(frame.origin(), bounds.size());
        setLayoutParams(frame.origin(), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    @Override
    public void setCenter(@NonNull Point center) {
        Rect frame = getFrame();
        // For example, center (60, 40) with a 100x40 frame gives origin (10, 20).
        float x = center.x - frame.width / 2, y = center.y - frame.height / 2;
        layout(new Point(x, y), frame.size());
        setLayoutParams(new Point(x, y), frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    public void setContinuous(boolean continuous) {
        this.mContinuous = continuous;
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        if ((mBorderWidth > 0) || (mCornerRadius > 0)) {
            reloadBackgroundDrawable();
        }
    }

    public void setDelegate(Delegate mDelegate) {
        this.mDelegate = mDelegate;
    }

    @Override
    public void setFrame(@NonNull Rect frame) {
        // Lays out at once for immediate effect, then stores matching layout params so later
        // passes by the parent keep the frame.
        layout(frame.origin(), frame.size());
        setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // Recording the resulting visibility lets isHidden and setAlpha see it.
        UIView.sVisibilities.put(this, getVisibility());
    }

    public void setLayoutParams(@NonNull Point origin, @NonNull Size size) {
        UIView.UILayoutParams params = new UIView.UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            // The existing autoresizing mask is copied so replacing the params keeps it.
            params.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    public void setLayoutParams(@NonNull Rect frame) {
        UIView.UILayoutParams params = new UIView.UILayoutParams(frame);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            params.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    public void setMaximumTrackImage(UIImage image, int state) {
        mMaximumTrackImages.put(state, image);
        mMaximumTrackImage = new StateListDrawable();
        // Pressed uses key 1, selected key 4 and the wildcard key 0. The wildcard is added last
        // because a StateListDrawable picks the first matching entry, and images stored under any
        // other key are not shown.
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_pressed}, getMaximumTrackDrawable(1));
        mMaximumTrackImage.addState(new int[]{android.R.attr.state_selected}, getMaximumTrackDrawable(4));
        mMaximumTrackImage.addState(StateSet.WILD_CARD, getMaximumTrackDrawable(0));
        // Before the first global layout, only the state list is stored and the listener builds it
        // later.
        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public void setMaximumTrackTintColor(int color) {
        mMaximumTrackTintColor = color;
        ColorDrawable maximumTrackDrawable = new ColorDrawable(color);
        // A tint replaces custom images for every state with one solid color.
        mMaximumTrackImages.clear();
        mMaximumTrackImages.put(0, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImages.put(1, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImages.put(4, new UIImage(maximumTrackDrawable, 1));
        mMaximumTrackImage = new StateListDrawable();
        mMaximumTrackImage.addState(StateSet.WILD_CARD, maximumTrackDrawable);
        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public void setMaximumValue(float value) {
        mMaximumValue = value;
        // Equal minimum and maximum give a seek bar max of 0.
        setMax(getActualMax());
        setProgress(getActualProgress());
    }

    public void setMinimumTrackImage(UIImage image, int state) {
        mMinimumTrackImages.put(state, image);
        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_pressed}, getMinimumTrackDrawable(1));
        mMinimumTrackImage.addState(new int[]{android.R.attr.state_selected}, getMinimumTrackDrawable(4));
        mMinimumTrackImage.addState(StateSet.WILD_CARD, getMinimumTrackDrawable(0));
        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public void setMinimumTrackTintColor(int color) {
        mMinimumTrackTintColor = color;
        ColorDrawable minimumTrackDrawable = new ColorDrawable(color);
        mMinimumTrackImages.clear();
        mMinimumTrackImages.put(0, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImages.put(1, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImages.put(4, new UIImage(minimumTrackDrawable, 1));
        mMinimumTrackImage = new StateListDrawable();
        mMinimumTrackImage.addState(StateSet.WILD_CARD, minimumTrackDrawable);
        if (mGlobalLayout) {
            setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
        }
    }

    public void setMinimumValue(float value) {
        mMinimumValue = value;
        // Progress is recomputed against the new minimum, so the stored value keeps its position
        // within the new range.
        setMax(getActualMax());
        setProgress(getActualProgress());
    }

    @Override
    public void setOrigin(@NonNull Point origin) {
        Rect frame = getFrame();
        layout(origin, frame.size());
        setLayoutParams(origin, frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public void setProgressDrawable(@NonNull Drawable maximumTrackDrawable, @NonNull Drawable minimumTrackDrawable) {
        Drawable scaledMaximumTrackDrawable = getScaledTrackImage(maximumTrackDrawable);
        Drawable scaledMinimumTrackDrawable = getScaledTrackImage(minimumTrackDrawable);
        // The minimum track is clipped from the left as the seek bar sets the clip level from
        // progress, e.g. progress 30 of 100 shows the left 30 percent. The layer ids let the seek
        // bar find the background and progress layers.
        LayerDrawable progressDrawable = new LayerDrawable((new Drawable[]{scaledMaximumTrackDrawable, new ClipDrawable(scaledMinimumTrackDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)}));
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        setProgressDrawable(progressDrawable);
    }

    public void setThumbImage(UIImage image, int state) {
        mThumbImages.put(state, image);
        mThumbImage = new StateListDrawable();
        mThumbImage.addState(new int[]{android.R.attr.state_pressed}, getThumbDrawable(1));
        mThumbImage.addState(new int[]{android.R.attr.state_selected}, getThumbDrawable(4));
        mThumbImage.addState(StateSet.WILD_CARD, getThumbDrawable(0));
        if (mGlobalLayout) {
            // The thumb is rescaled only once the view has been laid out; earlier calls just
            // update the state list.
            setThumb(getScaledThumbImage(mThumbImage));
        }
    }

    public void setThumbTintColor(int color) {
        mThumbTintColor = color;
    }

    @Override
    public void setTransform(@NonNull CGAffineTransform transform) {
        // Nothing is applied unless an animation is ready.
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public void setUserInteractionEnabled(boolean enabled) {
        mUserInteractionEnabled = enabled;
    }

    public void setValue(float value) {
        mValue = value;
        // For example, 0.25 gives progress 25 and 0.256 also gives 25, since the product is
        // truncated.
        setProgress(getActualProgress());
        setSecondaryProgress(getActualProgress());
    }

    @Override
    public void sizeToFit() {
        // getSizeThatFits returns the frame size, so this lays the view out again at its current
        // frame.
        Size size = getSizeThatFits(getBounds().size());
        Rect frame = getFrame();
        layout(frame.origin(), size);
        setLayoutParams(frame.origin(), size);
    }

    @Override
    public float zoomTo(@NonNull UIScrollView scrollView, float scale, @NonNull Point center) {
        // Returns the requested scale unchanged.
        return scale;
    }

}
