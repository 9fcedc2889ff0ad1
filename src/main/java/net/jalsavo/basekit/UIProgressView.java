/*
 * Horizontal progress bar that also works as a frame-based view, with frame, origin, center and
 * bounds setters, alpha-driven hiding, and border and corner styling. Frame changes pass through
 * mFrameToChange, which layout sets and onLayout consumes. Progress is a float fraction mapped
 * onto a 0 to 1000 integer scale. Track and fill images are kept as state lists. They become a
 * layered drawable sized to the view height after the first global layout, and again when a later
 * layout follows a size change.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UIProgressView extends android.widget.ProgressBar implements UIViewBase {

    //------------------------------------------------------------
    //
    //     Public Interface
    //
    //------------------------------------------------------------


    public UIProgressView(Context context) {
        // The platform horizontal style draws a track with a fill instead of a spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mFrame = new Rect(0f, 0f, 0f, 0f);
        mUserInteractionEnabled = true;
        onCreateView(null);
        // Each constructor registers a one-shot global-layout listener that builds the progress
        // drawable once the view has been measured.
        enableGlobalLayout();
    }

    public UIProgressView(Context context, Rect frame) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        mFrame = frame;
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    public UIProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The starting frame comes from the XML position and size attributes; getLayoutFrame falls
        // back to a zero frame.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        enableGlobalLayout();
    }

    public UIProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        enableGlobalLayout();
    }

    @Override
    public Rect getFrame() {
        // A frame handed to layout but not yet applied by onLayout wins, so a read right after
        // setFrame returns the new value.
        if (mFrameToChange != null) {
            return mFrameToChange;
        }
        return mFrame;
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        float x = frame.x;
        float y = frame.y;
        return new Point(x, y);
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        // For a frame at (10, 20) sized 100 x 40 the center is (60, 40).
        float centerX = frame.x + frame.width/2;
        float centerY = frame.y + frame.height/2;
        return new Point(centerX, centerY);
    }

    @Override
    public Rect getBounds() {
        return new Rect(getFrame().size());
    }

    @Override
    public void setFrame(Rect frame) {
        // The position is applied at once and also stored in layout params, so the parent's next
        // layout pass keeps it; UIAnimation receives the same frame only when it reports it is
        // ready.
        layout(frame.origin(), frame.size());
        setLayoutParams(frame);
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();
        layout(origin, frame.size());
        setLayoutParams(origin, frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    @Override
    public void setCenter(Point center) {
        Rect frame = getFrame();
        // Center (50, 50) with a 20 x 10 frame puts the origin at (40, 45).
        float originX = center.x - frame.width/2;
        float originY = center.y - frame.height/2;
        layout(new Point(originX, originY), frame.size());
        setLayoutParams(new Point(originX, originY), frame.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }


    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();
        // Only the size of bounds is used; the frame keeps its origin.
        layout(frame.origin(), bounds.size());
        setLayoutParams(frame.origin(), bounds.size());
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    @Override
    public void sizeToFit() {
        // getSizeThatFits returns the current frame size, so sizeToFit changes nothing unless a
        // subclass overrides it.
        Size size = getSizeThatFits(getBounds().size());
        Rect frame = getFrame();
        layout(frame.origin(), size);
        setLayoutParams(frame.origin(), size);
    }

    @Override
    public Size getSizeThatFits(Size size) {
        return getFrame().size();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Size delta = new Size(0f, 0f);

        // A pending frame is taken as it is, keeping its fractional values; otherwise the frame is
        // rebuilt from the integer edges the parent supplied.
        if (mFrameToChange != null) {
            delta.width = mFrameToChange.width - mFrame.width;
            delta.height = mFrameToChange.height - mFrame.height;
            mFrame = mFrameToChange;

        } else {
            float width = (float) r - (float) l;
            float height = (float) b - (float) t;
            delta.width = width - mFrame.width;
            delta.height = height - mFrame.height;
            mFrame = new Rect (l, t, width, height);
        }
        mFrameToChange = null;

        // The drawable and subviews are rebuilt only after a size change and only once the first
        // global layout has set mGlobalLayout, so this path never runs before the first build.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In a layout pass the platform calls onSizeChanged before onLayout, so the flag set here
        // is seen by that onLayout.
        mSizeChanged = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets touches reach the views underneath; the bar consumes none.
        return false;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    public void initSubviews() {
    }

    public void initAttributes() {
    }

    public void layoutSubviews() {
    }

    public void layout(Point origin, Size size) {
        // Adding 0.5 before truncating rounds to the nearest pixel: origin x 10.4 with width 20.3
        // gives l = 10 and r = 31.
        int l = (int)(origin.x + 0.5f);
        int t = (int)(origin.y + 0.5f);
        int r = (int)(origin.x + size.width + 0.5f);
        int b = (int)(origin.y + size.height + 0.5f);
        // The exact float frame is stored first, so when this layout call reaches onLayout, that
        // frame is recorded instead of the rounded edges.
        mFrameToChange = new Rect(origin, size);
        layout(l, t, r, b);
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    @Override
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    @Override
    public CGAffineTransform getTransform() {
        return CGAffineTransform.identity();
    }

    @Override
    public float zoomTo(UIScrollView scrollView, float zoomScale, Point point) {
        return zoomScale;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        
        if (UIAnimation.isReadyToAnimate()) {
            int visibility = 0;
            // sVisibilities holds the visibility chosen by setHidden or saved when alpha dropped
            // to 0; with no entry the view counts as visible (0).
            if (UIView.sVisibilities.containsKey(this)) {
                visibility = UIView.sVisibilities.get(this);
            }
            // When animating, a positive alpha on a view recorded as hidden is animated to 0
            // instead, so the hidden view does not reappear.
            UIAnimation.setAlpha(this, (alpha > 0 && visibility != 0)?0f:alpha);
        } else {
            if (alpha > 0) {
                int visibility = 0;
                if (UIView.sVisibilities.containsKey(this)) {
                    visibility = UIView.sVisibilities.get(this);
                }
                // A positive alpha restores the recorded visibility, which is VISIBLE when nothing
                // was recorded.
                setVisibility(visibility);
            } else {
                // Skipped when the view is already INVISIBLE, so a second zero alpha cannot
                // overwrite the saved visibility with INVISIBLE.
                if (getVisibility() != View.INVISIBLE) {
                    UIView.sVisibilities.put(this, getVisibility());
                }
                setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        if (UIView.sVisibilities.containsKey(this)) {
            // The recorded visibility wins over the current one, so a view made invisible by a
            // zero alpha is not reported as hidden.
            visibility = UIView.sVisibilities.get(this);
        }
        return visibility != 0;
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden?View.INVISIBLE:View.VISIBLE);
        // Records the choice so a later alpha change restores it instead of making the view
        // visible.
        UIView.sVisibilities.put(this, getVisibility());
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        // Without border or corners a plain color is enough; otherwise a GradientDrawable carries
        // color, stroke and radius together.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public void setBorderWidth(float borderWidth) {
        float oldBorderWidth = mBorderWidth;
        mBorderWidth = borderWidth;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else if (oldBorderWidth > 0) {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setAutoresizingMask(int autoresizingMask) {
        // Zero-frame params are created first when the view has none of the custom kind, so the
        // mask has somewhere to live.
        if ((getLayoutParams() instanceof UIView.UILayoutParams ) == false) {
            Rect frame = new Rect(0, 0, 0, 0);
            setLayoutParams(new UIView.UILayoutParams(frame));
        }
        ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        // A view without the custom params reports no autoresizing.
        return 0;
    }

    public void release() {
        disableGlobalLayout();
    }

    public void removeFromSuperview() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
    }

    public void setProgressValue (float progress) {
        mProgress = progress;
        // The fraction is scaled to the max of 1000 set in onCreateView, so 0.25 gives 250; the
        // platform clamps the integer, but mProgress keeps the raw value.
        int value = (int)((float)1000 * mProgress);
        setProgress(value);
        setSecondaryProgress(value);
    }

    public float getProgressValue() {
        return mProgress;
    }


    public void setTrackImageDrawable (Drawable d) {
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, d);
        // Before the first global layout the image is only stored; the global-layout listener
        // applies it later.
        if (mGlobalLayout) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public void setProgressImageDrawable (Drawable d) {
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, d);
        if (mGlobalLayout) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public Drawable getTrackImageDrawble () {
        return mTrackImage;
    }

    public Drawable getProgressImageDrawble () {
        return mProgressImage;
    }

    public void onInflateView() {
    }

    public void onCreateView(AttributeSet attrs) {
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xff, 0xb6, 0xb5, 0xb6)));
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xff, 0x15, 0x7c, 0xf7)));
        // A max of 1000 gives setProgressValue a resolution of 0.001.
        setMax(1000);
    }

    public void onLayoutChanged() {
        setProgressDrawable(mTrackImage, mProgressImage);
    }

    public void didMoveToSuperview() {
    }

    public void setLayoutParams(Rect frame) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    public void setLayoutParams(Point origin, Size size) {
        UIView.UILayoutParams layoutParams = new UIView.UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            layoutParams.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    public void enableGlobalLayout() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so this build runs once; later
                // rebuilds come from onLayout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // release sets mLayoutCancelled, so a view released before its first layout never
                // builds drawables or sets mGlobalLayout.
                if (mLayoutCancelled == false) {
                    onLayoutChanged();
                    layoutSubviews();
                    mGlobalLayout = true;
                }
            }
        });
    }

    public void disableGlobalLayout() {
        // Clearing mGlobalLayout also stops onLayout rebuilds and the image setters from applying
        // drawables.
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIView);
            // getDimensionPixelOffset truncates to whole pixels, and a missing attribute gives 0.
            float x = typedArray.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            float y = typedArray.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float width = typedArray.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float height = typedArray.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);
            typedArray.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
        }
        // Any failure while reading the attributes leaves a zero frame.
        return new Rect(0f, 0f, 0f, 0f);
    }

    public Drawable getScaledTrackImage (Drawable d) {
        // Renders the drawable into a bitmap as wide as its intrinsic width and as tall as the
        // view, with each side at least 1 dp, and centres it vertically. A ColorDrawable reports
        // -1 for its intrinsic size, so at 1 dp = 2 px and a view 8 px tall it becomes a 2 x 8
        // bitmap filled between (0, 3) and (2, 5).
        int vw = Math.round(DisplayUtils.DP2PX(1.0f));
        int vh = Math.round(DisplayUtils.DP2PX(1.0f));
        int dw = Math.max(d.getIntrinsicWidth(), vw);
        int dh = Math.max(d.getIntrinsicHeight(), vh);
        vw = dw;
        // The height follows the view bounds, which is why the drawable is rebuilt after size
        // changes.
        vh = (int)getBounds().height;
        vh = Math.max(vh, Math.round(DisplayUtils.DP2PX(1.0f)));
        Bitmap bm = BitmapUtils.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        int ox = (vw - dw) / 2;
        int oy = (vh - dh) / 2;
        ox = Math.max(ox, 0);
        // The clamping keeps a drawable taller than the view anchored at the top edge and cut to
        // the view height.
        oy = Math.max(oy, 0);
        int ew = Math.min(ox + dw, vw);
        int eh = Math.min(oy + dh, vh);
        d.setBounds(ox, oy, ew, eh);
        d.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bm);
    }

    public void setProgressDrawable (Drawable trackDrawable, Drawable progressDrawable) {
        Drawable backgroundDrawable = trackDrawable;
        Drawable progressLayerDrawable = progressDrawable;

        backgroundDrawable = getScaledTrackImage(backgroundDrawable);
        progressLayerDrawable = getScaledTrackImage(progressLayerDrawable);

        // ProgressBar sets the ClipDrawable's level from progress, and the clip reveals the fill
        // from the left in proportion to that level.
        progressLayerDrawable = new ClipDrawable(progressLayerDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable d = new LayerDrawable(new Drawable[] { backgroundDrawable, progressLayerDrawable });
        // ProgressBar finds the track and the fill layer to clip by these ids.
        d.setId(0, android.R.id.background);
        d.setId(1, android.R.id.progress);

        setProgressDrawable(d);
    }

    //------------------------------------------------------------
    //
    //     Private Interface
    //
    //------------------------------------------------------------

    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0) {
            // Stroke is at least one pixel wide
            drawable.setStroke((int) Math.max(mBorderWidth, 1.0f), mBorderColor);
        }
        setBackground(drawable);
    }

    //------------------------------------------------------------
    //
    //     Private Fields
    //
    //------------------------------------------------------------

    private Rect mFrame;
    /**
     * A frame handed to layout but not yet applied; onLayout consumes it and sets it back to null.
     */
    private Rect mFrameToChange;
    private boolean mSizeChanged;
    private int mBackgroundColor;
    private float mBorderWidth;
    private float mCornerRadius;
    private int mBorderColor;
    private boolean mLayoutCancelled;
    /**
     * True once the first global layout has built the drawable; it gates the image setters and the
     * rebuilds in onLayout.
     */
    private boolean mGlobalLayout;
    private boolean mUserInteractionEnabled;
    private float mProgress;
    private StateListDrawable mTrackImage;
    private StateListDrawable mProgressImage;
}
