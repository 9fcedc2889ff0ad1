/*
 * An editable text field that keeps its own float frame alongside Android's layout, and reports
 * focus and text edits to an optional delegate that can reject an edit. The frame setters round
 * the requested frame to pixel edges and call layout. They then replace the layout params, keeping
 * the autoresizing mask, and pass the value on to UIAnimation when it is ready. onLayout settles
 * any pending frame and, after the first global layout pass, runs onLayoutChanged and
 * layoutSubviews when the size changed. Hiding through alpha or setHidden records the earlier
 * visibility in UIView's static sVisibilities map, keyed by this view.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatEditText;

import net.jalsavo.basekit.NSText.NSTextAlignment;
import net.jalsavo.basekit.UIView.UILayoutParams;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

import static net.jalsavo.basekit.UIView.sVisibilities;

public class UITextView extends AppCompatEditText implements View.OnFocusChangeListener,
        TextWatcher, UIViewBase {
    /**
     * Whole text captured in beforeTextChanged so that a rejected edit can be rolled back; cleared
     * again in afterTextChanged.
     */
    private String mTextBeforeChanged;
    /**
     * Reset to false in beforeTextChanged and afterTextChanged, and set true once onTextChanged
     * has handled a change, so a second onTextChanged in the same cycle is not reported.
     */
    private boolean mShouldIgnoreChanged;
    /**
     * Mirrors focus and is updated at the end of onFocusChange; text changes reach the delegate
     * only while it is true.
     */
    private boolean mEditing;

    /**
     * These four values are combined into a GradientDrawable whenever the border width or the
     * corner radius is above zero.
     */
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;
    private int mBackgroundColor;

    /**
     * Set by disableGlobalLayout so that a pending global layout listener does nothing when it
     * fires.
     */
    private boolean mLayoutCancelled;
    /**
     * Becomes true after the first global layout pass, and only then does onLayout run the layout
     * callbacks.
     */
    private boolean mGlobalLayout;

    /**
     * Set by onSizeChanged and consumed and cleared by the next onLayout.
     */
    private boolean mSizeChanged;
    /**
     * Frame requested through layout(Point, Size) before Android has laid the view out; getFrame
     * prefers it, and onLayout adopts it and then clears it.
     */
    private Rect mFrameToChange;
    private Rect mFrame = new Rect(0,0,0,0);

    private UIFont mFont;
    private Delegate mDelegate;

    private boolean mUserInteractionEnabled = true;

    /**
     * Inflation constructors take the frame from layout_x, layout_y, layout_width and
     * layout_height and register no global layout listener, so mGlobalLayout stays false unless
     * enableGlobalLayout is called.
     */
    public UITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    public UITextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    /**
     * Starts with a zero frame and registers the one-shot global layout listener.
     */
    public UITextView(Context context) {
        super(context);
        mFrame = new Rect(0,0,0,0);
        onCreateView(null);
        enableGlobalLayout();
    }

    public UITextView(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
    }

    public void onInflateView() {
    }

    /**
     * When the attributes carry no font, mFont stays null and the default typeface is kept. Top
     * gravity places text at the top of a tall field, and the view listens to its own focus and
     * text changes.
     */
    public void onCreateView(AttributeSet attrs) {
        mFont = UIView.getFontWithAttributes(attrs);

        if (mFont != null) {
            configureWithFont(mFont);
        }

        setGravity(Gravity.TOP);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * The paint's pixel text size is truncated to an int, converted with DisplayUtils.PX2DP and
     * applied in dip units.
     */
    private void configureWithFont(UIFont font) {
        Paint paint = font.getPaint();
        setTypeface(paint.getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int) paint.getTextSize()));
    }

    public void enableGlobalLayout() {
        // The listener removes itself before doing any work, so it runs once per call; each
        // further call adds another one-shot listener.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
     * Once called, later global layout listeners skip their work, because mLayoutCancelled is not
     * reset anywhere in this class.
     */
    public void disableGlobalLayout() {
        mLayoutCancelled = true;
        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    public void onLayoutChanged() {
    }

    public void layoutSubviews() {
    }

    /**
     * Each dimension defaults to 0 when absent, and any exception while reading the attributes
     * yields a zero rectangle.
     */
    public Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIView);
            float layoutX = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            float layoutY = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float layoutWidth = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float layoutHeight = (float) a.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);
            a.recycle();

            return new Rect(layoutX, layoutY, layoutWidth, layoutHeight);
        }
        catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Size diff = new Size(0,0);

        // With no pending frame, the frame comes from the real bounds: l=10, t=20, r=110, b=70
        // gives Rect(10, 20, 100, 50).
        if (mFrameToChange == null) {
            float dw = (float) (r - l);
            float dh = (float) (b - t);

            diff.width = dw - mFrame.width;
            diff.height = dh - mFrame.height;

            mFrame = new Rect(l, t, dw, dh);
        }
        else {
            diff.width = mFrameToChange.width - mFrame.width;
            diff.height = mFrameToChange.height - mFrame.height;

            // A pending frame is kept exactly, fractions included, rather than being rebuilt from
            // the rounded pixel edges.
            mFrame = mFrameToChange;
        }

        mFrameToChange = null;

        // Callbacks run only when the size changed since the last layout and the first global
        // layout pass has finished.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }

        mSizeChanged = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSizeChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mTextBeforeChanged = s.toString();
        mShouldIgnoreChanged = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The delegate receives NSRange(start, count), which is the span just inserted, together
        // with the whole new text rather than only the inserted characters.
        if (mEditing && !mShouldIgnoreChanged) {
            if (mDelegate != null && !mDelegate.textViewShouldChangeTextInRange(this, new NSRange(start, count), s.toString())) {
                // The delegate refused the edit, so restore the previous text without notifying again
                removeTextChangedListener(this);
                setText(mTextBeforeChanged);
                // The cursor is placed at start + before. For example, typing "X" at index 1 of
                // "abc" gives start=1, before=0, count=1, so a rejection restores "abc" with the
                // cursor at 1.
                setSelection(start + before);
                addTextChangedListener(this);
                return;
            }

            if (mDelegate != null)
                mDelegate.textViewDidChange(this);
        }

        // Marks this change as handled until the next beforeTextChanged or afterTextChanged.
        mShouldIgnoreChanged = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        mTextBeforeChanged = null;
        mShouldIgnoreChanged = false;
    }

    @Override
    public void release() {
        disableGlobalLayout();
    }

    /**
     * Keeps the size of the current frame, pending or committed, and moves only the origin.
     */
    @Override
    public void setOrigin(Point point) {
        Rect rect = getFrame();
        Size oldSize = rect.size();

        layout(point, oldSize);
        setLayoutParams(point, oldSize);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, point);
        }
    }

    /**
     * Keeps the current origin and takes only the size from rect; the rect's own origin reaches
     * UIAnimation alone.
     */
    @Override
    public void setBounds(Rect rect) {
        Rect frame = getFrame();
        Point origin = frame.origin();
        Size oldSize = rect.size();

        layout(origin, oldSize);
        setLayoutParams(origin, oldSize);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, rect);
        }
    }

    /**
     * Nothing changes on the view itself here, and getTransform keeps returning identity.
     */
    @Override
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    @Override
    public void setCenter(Point point) {
        Rect frame = getFrame();
        Size oldSize = frame.size();

        // The origin is the center minus half the size, so a center of (100, 50) with a 40x20
        // frame gives an origin of (80, 40).
        Point origin = new Point(point.x - frame.width / 2f,
                point.y - frame.height / 2f);

        layout(origin, oldSize);
        setLayoutParams(origin, oldSize);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, point);
        }
    }

    @Override
    public void setFrame(Rect frame) {
        Point origin = frame.origin();
        Size size = frame.size();

        layout(origin, size);
        setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    /**
     * Each edge is rounded by adding 0.5 and truncating: x=10.4 with width 20.3 gives l=10 and
     * r=31. Negative values truncate toward zero, so -0.7 gives 0.
     */
    public void layout(Point origin, Size size) {
        int l = (int) (origin.x + 0.5f);
        int t = (int) (origin.y + 0.5f);
        int r = (int) (origin.x + size.width + 0.5f);
        int b = (int) (origin.y + size.height + 0.5f);

        // Recorded before layout so that onLayout and getFrame see the exact float frame instead
        // of the rounded pixels.
        mFrameToChange = new Rect(origin, size);
        layout(l, t, r, b);
    }

    /**
     * Carries over the autoresizing mask from the current UILayoutParams; any other params type is
     * replaced and its mask starts at the new params' default.
     */
    public void setLayoutParams(Point origin, Size size) {
        UILayoutParams layoutParams = new UILayoutParams(origin, size);
        if (getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    public void setLayoutParams(Rect rect) {
        UILayoutParams layoutParams = new UILayoutParams(rect);
        if (getLayoutParams() instanceof UILayoutParams) {
            layoutParams.autoresizingMask = ((UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(layoutParams);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stored so that later drawable rebuilds use it; with no border or radius, the plain
        // platform color background is used.
        mBackgroundColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;

        // Setting both the width and the radius back to zero leaves the last drawable in place
        // until setBackgroundColor is called.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    public CGAffineTransform getTransform() {
        return CGAffineTransform.identity();
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    @Override
    public Rect getBounds() {
        // Built from the frame's size alone, so the origin of the frame is dropped.
        return new Rect(getFrame().size());
    }

    @Override
    public Rect getFrame() {
        // The pending frame wins, so a read straight after a setter sees the new value before
        // Android has laid the view out.
        if (mFrameToChange != null) {
            return mFrameToChange;
        }
        return mFrame;
    }

    @Override
    public Point getCenter() {
        Rect bounds = getFrame();
        return new Point(bounds.x + bounds.width / 2f, bounds.y + bounds.height / 2f);
    }

    @Override
    public Size getSizeThatFits(Size size) {
        // Ignores the requested size and returns the current frame size, so sizeToFit reapplies
        // the size the view already has.
        return getFrame().size();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (UIAnimation.isReadyToAnimate()) {
            // While animating, a view recorded with a visibility other than VISIBLE is animated to
            // 0 even when the requested alpha is positive.
            UIAnimation.setAlpha(this, alpha > 0 && (sVisibilities.containsKey(this) ? sVisibilities.get(this) : View.VISIBLE) != View.VISIBLE ? 0f : alpha);
        }
        else {
            // A positive alpha restores the recorded visibility, or VISIBLE when none is recorded.
            // An alpha of zero records the current visibility unless it is already INVISIBLE, then
            // hides the view: a GONE view set to alpha 0 becomes INVISIBLE, and alpha 1 restores
            // GONE.
            if (alpha > 0) {
                setVisibility((sVisibilities.containsKey(this) ? sVisibilities.get(this) : View.VISIBLE));
            }
            else {
                if (getVisibility() != View.INVISIBLE) {
                    sVisibilities.put(this, getVisibility());
                }
                setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // The recorded visibility takes precedence over the view's current visibility.
        return (sVisibilities.containsKey(this) ? sVisibilities.get(this) : visibility) != View.VISIBLE;
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // Recording the result means a later setAlpha with a positive value restores this state
        // instead of showing a hidden view.
        sVisibilities.put(this, getVisibility());
    }

    @Override
    public void removeFromSuperview() {
        // The parent is cast to ViewGroup; when the view has no parent nothing happens.
        ViewGroup parent = (ViewGroup) getParent();

        if (parent != null) {
            parent.removeView(this);
        }
    }

    public void setAutoresizingMask(int autoresizingMask) {
        // Params of another type are first replaced by a zero-frame UILayoutParams so that the
        // mask has somewhere to be stored.
        if (!(getLayoutParams() instanceof UILayoutParams)) {
            setLayoutParams(new UILayoutParams(new Rect(0,0,0,0)));
        }
        ((UILayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UILayoutParams) {
            return ((UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        return 0;
    }

    @Override
    public void sizeToFit() {
        Size fittingSize = getSizeThatFits(getBounds().size());
        Point origin = getFrame().origin();
        Size oldSize = fittingSize;

        layout(origin, fittingSize);
        setLayoutParams(origin, oldSize);
    }

    @Override
    public float zoomTo(UIScrollView scrollView, float newScale, Point translation) {
        return newScale;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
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

    public void didMoveToSuperview() {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The delegate hears only real transitions; repeated callbacks with the same focus state
        // are ignored.
        if (hasFocus && !mEditing) {
            if (mDelegate != null)
                mDelegate.textViewDidBeginEditing(this);
        }
        else if (!hasFocus && mEditing) {
            if (mDelegate != null)
                mDelegate.textViewDidEndEditing(this);
        }

        mEditing = hasFocus;
    }

    public boolean becomeFirstResponder() {
        return UIView.becomeFirstResponder(this);
    }

    public boolean resignFirstResponder() {
        // Clearing focus first lets onFocusChange report the end of editing before UIView records
        // the resignation.
        if (isFocused()) {
            clearFocus();
        }
        return UIView.resignFirstResponder(this);
    }

    private void reloadBackgroundDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(mBackgroundColor);

        if (mCornerRadius > 0) {
            gd.setCornerRadius(mCornerRadius);
        }

        if (mBorderWidth > 0) {
            // The stroke is at least 1 pixel, and the width is truncated after the max: 0.4 gives
            // 1, 2.7 gives 2.
            gd.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        }

        setBackground(gd);
    }

    public void setDisabledTextColor(int color) {
    }

    public int getTextColor() {
        return getCurrentTextColor();
    }

    /**
     * Only flips the interaction flag that isEditable reads back.
     */
    public void setEditable(boolean value) {
        setUserInteractionEnabled(value);
    }

    public boolean isEditable() {
        return isUserInteractionEnabled();
    }

    public UIFont getFont() {
        return mFont;
    }

    public void setFont(UIFont font) {
        mFont = font;
        if (font != null) {
            configureWithFont(font);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setTextAlignment(NSTextAlignment textAlignment) {
        // Any alignment other than Left or Right becomes centered.
        setTextAlignment(textAlignment == NSTextAlignment.Left ? TEXT_ALIGNMENT_TEXT_START :
                textAlignment == NSTextAlignment.Right ? TEXT_ALIGNMENT_TEXT_END : TEXT_ALIGNMENT_CENTER);
    }

    /**
     * The reverse mapping of setTextAlignment: any platform value other than center or text end
     * reads as Left.
     */
    public NSTextAlignment getTextAlignment2() {
        int textAlignment =  getTextAlignment();
        if (textAlignment == TEXT_ALIGNMENT_CENTER) {
            return NSTextAlignment.Center;
        }
        else if (textAlignment == TEXT_ALIGNMENT_TEXT_END) {
            return NSTextAlignment.Right;
        }

        return NSTextAlignment.Left;
    }

    public void setReturnKeyType(int keyType) {
        // The key type is passed straight through as IME options, so callers supply EditorInfo
        // values.
        setImeOptions(keyType);
    }

    public int getReturnKeyType() {
        return getImeOptions();
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /**
     * Callbacks fire only while the field has focus; returning false from
     * textViewShouldChangeTextInRange restores the text from before the edit.
     */
    public interface Delegate {
        void textViewDidBeginEditing(UITextView textView);
        void textViewDidEndEditing(UITextView textView);
        void textViewDidChange(UITextView textView);
        boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String replacementString);
    }
}
