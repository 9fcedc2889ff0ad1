/*
 * An EditText that offers a UIKit-style text field API on Android. Geometry is kept in float Rect
 * fields and mirrored into UIView.UILayoutParams: the setters call layout(Point, Size), which
 * stores a pending frame, and onLayout later commits it to mFrame. Each text edit runs
 * beforeTextChanged, then onTextChanged, then afterTextChanged. The snapshot taken first lets
 * onTextChanged revert an edit that the delegate rejects; accepted edits are passed to targets
 * registered through addTargetWithAction. Keyboard type, capitalization, suggestions and secure
 * entry are stored separately and merged into one input type, and onCreateView must run before the
 * listeners and action targets work.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * The view acts as its own focus, editor-action and text-change listener, and onCreateView
 * registers all three, so none of these callbacks fire until every constructor has reached that
 * call.
 */
public class UITextField extends AppCompatEditText implements UIViewBase, View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {
    private static int INPUT_TYPE_MASK_ALL = 0x00FFFFFF;
    /**
     * The bits of the input type that hold the capitalization flags (characters, words and
     * sentences); onCreateView uses this mask to split the input type into mAutoCapitalizationType
     * and mKeyboardType.
     */
    private static int INPUT_TYPE_MASK_TEXT_CAP = 0x00007000;

    /**
     * The value returned by textFieldShouldReturn becomes onEditorAction's result, and a false
     * return from textFieldShouldChangeCharactersInRange makes onTextChanged restore the text as
     * it was before the edit.
     */
    public interface Delegate {
        boolean textFieldShouldReturn(UITextField textField);

        void textFieldDidBeginEditing(UITextField textField);
        void textFieldDidEndEditing(UITextField textField);
        void textFieldDidInputDelete(UITextField textField);

        boolean textFieldShouldChangeCharactersInRange(UITextField textField, NSRange range, String string);
    }

    // Instance data
    private Delegate mDelegate;
    /**
     * Records whether begin-editing has been reported, so onFocusChange reports begin and end only
     * once for each focus gain and loss.
     */
    private boolean mEditing;
    private boolean mSecureTextEntry;
    private boolean mSuggestionsDisabled;
    private boolean mUserInteractionEnabled;
    /**
     * Shadows the framework flag: isEnabled returns this field, and both setTextColor and
     * setDisabledTextColor read it through isEnabled.
     */
    private boolean mEnabled;
    /**
     * The input type with the capitalization bits cleared; setSecureTextEntry(false) and
     * setSuggestionsDisabled(false) rebuild the input type from it.
     */
    private int mKeyboardType;
    private int mAutoCapitalizationType;
    /**
     * Text captured in beforeTextChanged so a rejected change can be undone, and null again after
     * each afterTextChanged.
     */
    private String mTextBeforeChanged;
    /**
     * Guard read by onTextChanged: once set, further change callbacks are skipped until the next
     * beforeTextChanged or afterTextChanged resets it.
     */
    private boolean mShouldIgnoreChanged;
    /**
     * A disabled text color of 0 means none was set, and in that case enabling or disabling the
     * view leaves the shown color as mTextColor.
     */
    private int mTextColor, mDisabledTextColor;
    private int mCursorColor;
    private int mBackgroundColor;
    private float mCornerRadius;
    private int mBorderColor;
    private float mBorderWidth;
    private ArrayList<ActionTarget> mActionTargets;
    private UIFont mFont;
    private UIGeometry.UIEdgeInsets mContentEdgeInsets;

    // Global layout data
    private Rect mFrame;
    /**
     * Frame passed to layout(Point, Size) but not yet committed by onLayout; getFrame prefers it
     * so a getter called right after a setter sees the new frame.
     */
    private Rect mFrameToChange;
    /**
     * Set by onSizeChanged and cleared at the end of every onLayout, so the layout hooks run only
     * for passes that changed the size.
     */
    private boolean mSizeChanged;
    /**
     * Becomes true only after the first global layout callback has run the hooks; until then
     * onLayout never calls onLayoutChanged or layoutSubviews.
     */
    private boolean mGlobalLayout;
    private boolean mLayoutCancelled;

    /**
     * The paint size is cast to int pixels before it is converted to dp, so a 31.5 px font is
     * applied as 31 px converted to dp.
     */
    private void configureWithFont(UIFont font) {
        Paint paint = font.getPaint();
        setTypeface(paint.getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int)paint.getTextSize()));
    }

    /**
     * Builds a filled rectangle 2 dp wide in the given color, used as the text cursor by
     * setCursorColor.
     */
    private Drawable getCursorDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());

        drawable.setIntrinsicWidth((int) DisplayUtils.DP2PX(2));
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);

        return drawable;
    }

    /**
     * Replaces the background with a shape drawable holding the fill color, the corner radius and
     * the border. It is called only while the border width or the corner radius is above zero.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);

        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }

        if (mBorderWidth > 0) {
            // The stroke width is truncated to whole pixels but kept at 1 or more: 0.5 becomes 1
            // and 2.7 becomes 2.
            int pixelWidth = (int) Math.max(mBorderWidth, 1);
            drawable.setStroke(pixelWidth, mBorderColor);
        }

        setBackground(drawable);
    }

    // Public subscription interface

    public void addTargetWithAction(Object target, String action, int events) {
        // Duplicate registrations are not merged, and each entry is invoked separately by
        // invokeAction.
        ActionTarget actionTarget = new ActionTarget();

        actionTarget.target = target;
        actionTarget.action = action;
        actionTarget.events = events;

        mActionTargets.add(actionTarget);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ends the edit cycle: drops the snapshot and re-arms onTextChanged for the next change.
        mTextBeforeChanged = null;
        mShouldIgnoreChanged = false;
    }

    public boolean becomeFirstResponder() {
        return UIView.becomeFirstResponder(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Takes a snapshot before every change, because onTextChanged receives only the new text
        // and needs the old one in order to revert.
        mTextBeforeChanged = s.toString();
        mShouldIgnoreChanged = false;
    }

    // For subclass implementation

    public void didMoveToSuperview() {
    }

    public void disableGlobalLayout() {
        // Setting this makes a global layout listener that has not fired yet do nothing when it
        // fires.
        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    // Global layout

    public void enableGlobalLayout() {
        // One-shot listener: it removes itself on its first callback and then, unless cancelled,
        // runs the layout hooks once and sets mGlobalLayout so later size changes in onLayout run
        // them too.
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

    public int getAutoCapitalizationType() {
        return mAutoCapitalizationType;
    }

    public int getAutoresizingMask() {
        // Returns 0 when the layout params are not UILayoutParams, for example before any frame
        // has been set.
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }
        return 0;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    @Override
    public Rect getBounds() {
        // Built from the frame's size only, so the frame's position plays no part in the bounds.
        return new Rect(getFrame().size());
    }

    @Override
    public net.jalsavo.basekit.graphics.Point getCenter() {
        Rect frame = getFrame();

        // The center is the origin plus half the size; a frame at x 10 with width 100 gives a
        // center x of 60.
        float x = frame.x + frame.width/2.0f;
        float y = frame.y + frame.height/2.0f;

        return new net.jalsavo.basekit.graphics.Point(x, y);
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        return mContentEdgeInsets;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public int getCursorColor() {
        return mCursorColor;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    public UIFont getFont() {
        return mFont;
    }

    @Override
    public Rect getFrame() {
        // A frame that is still pending wins over the committed one; onLayout clears it once the
        // layout pass has run.
        if (mFrameToChange != null) {
            return mFrameToChange;
        }

        return mFrame;
    }

    public int getKeyboardType() {
        return mKeyboardType;
    }

    public Rect getLayoutFrame(Context context, AttributeSet attrs) {
        try {
            // Reads layout_x, layout_y, layout_width and layout_height as pixel offsets, each 0
            // when absent; any exception yields a zero rect instead of failing construction.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIView);

            float x =  a.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            float y =  a.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float w =  a.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float h =  a.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);

            a.recycle();

            return new Rect(x, y, w, h);
        } catch (Exception e) {
            return new Rect(0,0,0,0);
        }
    }

    @Override
    public net.jalsavo.basekit.graphics.Point getOrigin() {
        Rect frame = getFrame();

        float x = frame.x;
        float y = frame.y;

        return new net.jalsavo.basekit.graphics.Point(x, y);
    }

    public String getPlaceholder() {
        // Returns null when no hint is set, rather than an empty string.
        return getHint() != null ? getHint().toString() : null;
    }

    public int getPlaceholderColor() {
        return getCurrentHintTextColor();
    }

    /**
     * The return key type is just the IME options value, passed through unchanged in both
     * directions.
     */
    public int getReturnKeyType() {
        return getImeOptions();
    }

    @Override
    public Size getSizeThatFits(Size size) {
        // Empty text measures as zero, so the result is then the insets alone. The size argument
        // is ignored. With insets of 8 left and right and 4 top and bottom, and text measuring 100
        // by 20, the result is 116 by 28.
        Size textSize = new Size(0,0);

        if (getText() != null) {
            textSize = NSString.getSizeWithPaint(getText().toString(), getPaint());
        }

        float width = mContentEdgeInsets.left + mContentEdgeInsets.right + textSize.width;
        float height = mContentEdgeInsets.top + mContentEdgeInsets.bottom + textSize.height;

        return new Size(width, height);
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        // Only CENTER and TEXT_END are mapped to their own values; TEXT_START and every other
        // alignment value come back as Left.
        int alignment = getTextAlignment();

        if (alignment == TEXT_ALIGNMENT_CENTER) {
            return NSText.NSTextAlignment.Center;
        }
        else if (alignment == TEXT_ALIGNMENT_TEXT_END) {
            return NSText.NSTextAlignment.Right;
        }

        return NSText.NSTextAlignment.Left;
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public CGAffineTransform getTransform() {
        // Always reports the identity, because setTransform only forwards the transform to
        // UIAnimation and stores nothing.
        return CGAffineTransform.identity();
    }

    // For subclass implementation

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    // Actions

    public void invokeAction(int events) {
        for (ActionTarget actionTarget : mActionTargets) {
            // A target matches when its event mask shares any bit with the events argument, so a
            // target registered for 16 | 32 is called for 16.
            if ((actionTarget.events & events) != 0) {
                try {
                    Class target = actionTarget.target.getClass();
                    // The action must name a public method taking one View parameter. A missing
                    // method or a throwing handler prints a stack trace and the loop goes on to
                    // the next target.
                    Method method = target.getMethod(actionTarget.action, View.class);

                    method.invoke(actionTarget.target, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        // A visibility recorded in UIView.sVisibilities takes precedence over the current one.
        // Because setAlpha(0) records the previous visibility before setting INVISIBLE, a
        // faded-out view is not reported as hidden.
        return (UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : visibility) != VISIBLE;
    }

    public boolean isSecureTextEntry() {
        return mSecureTextEntry;
    }

    public boolean isSuggestionsDisabled() {
        return mSuggestionsDisabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    public void layout(net.jalsavo.basekit.graphics.Point origin, Size size) {
        // Each edge is rounded by adding 0.5 and truncating; with origin x 10.4 and width 20.3,
        // the left edge is 10 and the right edge is 31.
        int l = (int)(origin.x + 0.5f);
        int t = (int)(origin.y + 0.5f);
        int r = (int)(origin.x + size.width + 0.5f);
        int b = (int)(origin.y + size.height + 0.5f);

        // Stored before calling layout so that onLayout commits this exact float rect, not one
        // rebuilt from the rounded integer edges.
        mFrameToChange = new Rect(origin, size);

        layout(l,t,r,b);
    }


    public void layoutSubviews() {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // didMoveToSuperview is called on both attach and detach, so subclasses cannot tell the
        // two apart from this hook.
        didMoveToSuperview();
    }

    public void onCreateView(AttributeSet attrs) {
        // Sets the defaults that other members rely on: getSizeThatFits reads the insets, and the
        // target methods use the action list.
        mContentEdgeInsets = new UIGeometry.UIEdgeInsets(0,0,0,0);
        mActionTargets = new ArrayList<>();
        mFont = UIView.getFontWithAttributes(attrs);

        if (mFont != null) {
            configureWithFont(mFont);
        }

        mTextColor = getCurrentTextColor();
        // For TYPE_CLASS_TEXT with the sentence-capitalization flag (0x4001), the keyboard type
        // becomes 0x0001 and the capitalization type becomes 0x4000.
        mKeyboardType = getInputType() & ~INPUT_TYPE_MASK_TEXT_CAP;
        mAutoCapitalizationType = getInputType() & INPUT_TYPE_MASK_TEXT_CAP;
        // Only records opaque black; the cursor drawable itself changes only in setCursorColor.
        mCursorColor = Color.argb(255,0,0,0);

        // Padding starts at zero so that it matches the zero content insets set above.
        setPadding(0, 0, 0, 0);
        setOnFocusChangeListener(this);
        setOnEditorActionListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        didMoveToSuperview();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (mDelegate != null) {
            return mDelegate.textFieldShouldReturn(this);
        }

        // With no delegate the editor action is reported as handled.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        boolean editing = mEditing;

        if (hasFocus) {
            if (!editing) {
                if (mDelegate != null) {
                    mDelegate.textFieldDidBeginEditing(this);
                }
            }

            editing = true;
        } else {
            if (editing) {
                if (mDelegate != null) {
                    mDelegate.textFieldDidEndEditing(this);
                }
            }

            editing = false;
        }

        mEditing = editing;
    }

    public void onInflateView() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each delete key-down is reported before it is passed on to super, so the deletion itself
        // still takes place after the delegate is told.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (mDelegate != null) {
                mDelegate.textFieldDidInputDelete(this);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Size size = new Size(0,0);

        // Without a pending frame, the committed frame is rebuilt from the integer edges that the
        // framework passed in.
        if (mFrameToChange == null) {
            float width = (float)(r - l);
            float height = (float)(b - t);

            size.width = width - mFrame.width;
            size.height = height - mFrame.height;

            mFrame = new Rect(l, t, width, height);
        }
        else {
            size.width = mFrameToChange.width - mFrame.width;
            size.height = mFrameToChange.height - mFrame.height;

            // With a pending frame, the float rect given to layout(Point, Size) is kept as it is,
            // which keeps sub-pixel precision.
            mFrame = mFrameToChange;
        }

        // Cleared after every pass so that getFrame falls back to the committed frame.
        mFrameToChange = null;

        // The hooks run only after a size change, and only once the first global layout has
        // happened and has not been cancelled by disableGlobalLayout.
        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }

        mSizeChanged = false;
    }

    public void onLayoutChanged() {

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The framework calls this during layout before onLayout, which reads the flag and then
        // clears it.
        mSizeChanged = true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While disabled, neither the delegate nor any targets hear about the change, but the
        // guard below is still set.
        if (mEnabled) {
            if (!mShouldIgnoreChanged) {
                if (mDelegate != null) {
                    // Passes the inserted text and its range in the new text; typing "c" at the
                    // end of "ab" gives start 2, count 1 and the string "c".
                    String text = s.toString().substring(start, start+count);

                    if (!mDelegate.textFieldShouldChangeCharactersInRange(this, new NSRange(start, count), text)) {
                        // Rejected by the delegate: restore the previous text without re-entering this listener
                        removeTextChangedListener(this);
                        // Set before setText so the restore counts as ignored, even though this
                        // listener has been removed for that call.
                        mShouldIgnoreChanged = true;
                        setText(mTextBeforeChanged);
                        // Places the cursor after the replaced range in the restored text;
                        // rejecting that "c" restores "ab" with the cursor at 2.
                        setSelection(start + before);
                        addTextChangedListener(this);
                        return;
                    }
                }

                // Every target whose event mask shares a bit with 16 is invoked for each accepted
                // change.
                invokeAction(16);
            }
        }

        // Set after each handled callback, so any further onTextChanged within the same edit is
        // skipped until the next beforeTextChanged.
        mShouldIgnoreChanged = true;
    }

    // UIViewBase interface

    @Override
    public void release() {
        // Release only stops the global layout hooks; it does not clear the delegate, the
        // listeners or the targets.
        disableGlobalLayout();
    }

    @Override
    public void removeFromSuperview() {
        ViewGroup viewGroup = (ViewGroup)getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
    }

    // Public subscription interface

    public void removeTargetWithAction(Object target, String action, int events) {
        // Loops over a copy so entries can be removed from the real list while iterating. The
        // target must be the same object and the event mask must match exactly; a null action
        // removes every action for that target and mask.
        ArrayList<ActionTarget> actionTargets = new ArrayList<>(mActionTargets);

        for (ActionTarget actionTarget : actionTargets) {
            if (actionTarget.target == target && actionTarget.events == events) {
                if (action == null || action.equals(actionTarget.action)) {
                    mActionTargets.remove(actionTarget);
                }
            }
        }
    }

    public boolean resignFirstResponder() {
        return UIView.resignFirstResponder(this);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (UIAnimation.isReadyToAnimate()) {
            // When an animation is ready, a positive alpha on a view whose recorded visibility is
            // not VISIBLE is forced to 0, so animating alpha cannot reveal a hidden view.
            int visibility = UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : VISIBLE;

            if (alpha > 0 && visibility != VISIBLE) {
                alpha = 0;
            }

            UIAnimation.setAlpha(this, alpha);
        } else {
            if (alpha > 0) {
                // Without animation, alpha works as visibility: a positive value restores the
                // recorded visibility, or VISIBLE if none was recorded.
                setVisibility(UIView.sVisibilities.containsKey(this) ? UIView.sVisibilities.get(this) : VISIBLE);
            } else {
                if (getVisibility() != INVISIBLE) {
                    // The current visibility is recorded only when it is not already INVISIBLE, so
                    // a second fade-out keeps the original value.
                    UIView.sVisibilities.put(this, getVisibility());
                }
                setVisibility(INVISIBLE);
            }
        }
    }

    public void setAutoCapitalizationType(int type) {
        int inputType = getInputType();

        if (!mSecureTextEntry) {
            // Keeps every other bit and swaps in the new capitalization bits. While secure entry
            // is on, the input type is left as it is, but the type is still stored for
            // setSecureTextEntry(false).
            inputType = (inputType & ~INPUT_TYPE_MASK_TEXT_CAP) | type;
        }

        setInputType(inputType);

        mAutoCapitalizationType = type;
    }

    public void setAutoresizingMask(int mask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            // Creates zero-rect params when needed, so the mask can be set before any frame.
            setLayoutParams(new UIView.UILayoutParams(new Rect(0,0,0,0)));
        }

        ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask = mask;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;

        // A plain color is used when there is no border and no radius; otherwise the shape
        // drawable is rebuilt so the border and corners stay in place.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    public void setBorderColor(int color) {
        mBorderColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();

        // Bounds change only the size: the current origin is kept, and the new size is applied to
        // the layout, to the layout params and, when ready, to the animation.
        layout(frame.origin(), bounds.size());
        setLayoutParams(frame.origin(), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    @Override
    public void setCenter(net.jalsavo.basekit.graphics.Point point) {
        Rect frame = getFrame();

        // The origin is found by subtracting half the size; a center of (60, 40) with a 100 by 20
        // frame gives an origin of (10, 30).
        float x = point.x - frame.width/2.0f;
        float y = point.y - frame.height/2.0f;

        layout(new net.jalsavo.basekit.graphics.Point(x, y), frame.size());
        setLayoutParams(new net.jalsavo.basekit.graphics.Point(x, y), frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, point);
        }
    }

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets insets) {
        // Padding gets the insets truncated to whole pixels, while the stored insets keep their
        // float values for getSizeThatFits.
        setPadding((int)insets.left, (int)insets.top, (int)insets.right, (int)insets.bottom);

        mContentEdgeInsets = insets;
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public void setCursorColor(int color) {
        // The cursor drawable is applied only on API 29 and above, but the color is stored on
        // every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextCursorDrawable(getCursorDrawable(color));
        }

        mCursorColor = color;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDisabledTextColor(int color) {
        // The new disabled color is shown only if the view is disabled at the time of the call.
        super.setTextColor(isEnabled() ? mTextColor : color);
        mDisabledTextColor = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // A disabled color of 0 counts as unset, so fully transparent cannot be used as a disabled
        // text color.
        if (mDisabledTextColor != 0) {
            super.setTextColor(enabled ? mTextColor : mDisabledTextColor);
        }

        mEnabled = enabled;
    }

    public void setFont(UIFont font) {
        mFont = font;

        // A null font is stored but changes neither the typeface nor the text size.
        if (font != null) {
            configureWithFont(font);
        }
    }

    @Override
    public void setFrame(Rect frame) {
        layout(frame.origin(), frame.size());
        setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
        // The resulting visibility is recorded so that isHidden and setAlpha can restore it or
        // check it later.
        UIView.sVisibilities.put(this,getVisibility());
    }

    public void setKeyboardType(int type) {
        int inputType = getInputType();

        if (!mSecureTextEntry) {
            // The new type replaces every bit except the capitalization bits, so any
            // no-suggestions flag is dropped too; capitalization 0x4000 with TYPE_CLASS_NUMBER (2)
            // gives 0x4002.
            inputType = (inputType & INPUT_TYPE_MASK_TEXT_CAP) | type;
        }

        setInputType(inputType);

        mKeyboardType = type;
    }

    public void setLayoutParams(net.jalsavo.basekit.graphics.Point origin, Size size) {
        UIView.UILayoutParams params = new UIView.UILayoutParams(origin, size);

        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            // Carries the existing autoresizing mask over into the new params.
            params.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }

        setLayoutParams(params);
    }

    public void setLayoutParams(Rect rect) {
        UIView.UILayoutParams params = new UIView.UILayoutParams(rect);

        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            params.autoresizingMask = ((UIView.UILayoutParams)getLayoutParams()).autoresizingMask;
        }

        setLayoutParams(params);
    }

    @Override
    public void setOrigin(net.jalsavo.basekit.graphics.Point origin) {
        Rect frame = getFrame();

        layout(origin, frame.size());
        setLayoutParams(origin, frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    public void setPlaceholder(String placeholder) {
        setHint(placeholder);
    }

    public void setPlaceholderColor(int color) {
        setHintTextColor(color);
    }

    public void setReturnKeyType(int type) {
        setImeOptions(type);
    }

    public void setSecureTextEntry(boolean show)
    {
        // Secure entry forces a text password input type. Turning it off rebuilds the input type
        // from the stored capitalization and keyboard type, and adds the no-suggestions flags back
        // if suggestions are disabled.
        int inputType =  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        if (!show) {
            inputType = mAutoCapitalizationType | mKeyboardType;

            if (mSuggestionsDisabled) {
                inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
        }

        setInputType(inputType);

        mSecureTextEntry = show;
    }

    public void setShowsKeyboardWhenFocus(boolean show) {
        setShowSoftInputOnFocus(show);
    }

    public void setSuggestionsDisabled(boolean disabled) {
        int inputType = getInputType();

        if (!mSecureTextEntry) {
            // Turning suggestions off sets both the no-suggestions flag and the visible-password
            // variation. Turning them back on clears the flag and restores the keyboard's variation.
            if (disabled) {
                inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            } else {
                inputType = (inputType & ~(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_MASK_VARIATION)) | (mKeyboardType & InputType.TYPE_MASK_VARIATION);
            }
        }

        // setInputType runs even during secure entry, with the value unchanged; the stored flag
        // takes effect later, when setSecureTextEntry(false) rebuilds the input type.
        setInputType(inputType);

        mSuggestionsDisabled = disabled;
    }

    public void setTextAlignment(NSText.NSTextAlignment alignment) {
        int textAlignment;

        // Left maps to TEXT_START and Right maps to TEXT_END; every other value, Center included,
        // maps to CENTER.
        if (alignment == NSText.NSTextAlignment.Left) {
            textAlignment = TEXT_ALIGNMENT_TEXT_START;
        }
        else if (alignment == NSText.NSTextAlignment.Right) {
            textAlignment = TEXT_ALIGNMENT_TEXT_END;
        }
        else {
            textAlignment = TEXT_ALIGNMENT_CENTER;
        }

        setTextAlignment(textAlignment);
    }

    @Override
    public void setTextColor(int color) {
        // While the view is disabled and a disabled color is set, the new color is only stored,
        // and it appears when setEnabled(true) is called.
        super.setTextColor(isEnabled() || mDisabledTextColor == 0 ? color : mDisabledTextColor);
        mTextColor = color;
    }

    @Override
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public void setUserInteractionEnabled(boolean enabled) {
        // Turning interaction off removes focusability and clicks, so the field cannot gain focus
        // and none of the editing callbacks fire.
        setFocusable(enabled);
        setFocusableInTouchMode(enabled);
        setClickable(enabled);

        mUserInteractionEnabled = enabled;
    }

    public boolean showsKeyboardWhenFocus() {
        return getShowSoftInputOnFocus();
    }

    @Override
    public void sizeToFit() {
        // The origin is kept, and only the size is replaced with the measured fitting size.
        Size size = getSizeThatFits(getBounds().size());
        Rect frame = getFrame();

        layout(frame.origin(), size);
        setLayoutParams(frame.origin(), size);
    }

    @Override
    public float zoomTo(UIScrollView scrollView, float zoomScale, net.jalsavo.basekit.graphics.Point focusPoint) {
        // Returns the requested scale unchanged.
        return zoomScale;
    }

    // Constructors

    public UITextField(Context context) {
        super(context);

        // Starts with a zero frame and, unlike the next constructor, sets no layout params.
        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        mEnabled = true;

        onCreateView(null);
        enableGlobalLayout();
    }

    public UITextField(Context context, Rect frame) {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;
        mEnabled = true;

        // The given frame is used both as the committed frame and for the layout params.
        setLayoutParams(new UIView.UILayoutParams(mFrame));

        onCreateView(null);
        enableGlobalLayout();
    }

    public UITextField(Context context,AttributeSet attrs) {
        super(context, attrs);

        // The frame comes from the XML attributes, and enableGlobalLayout is not called here, so
        // onLayout never runs the layout hooks unless a caller enables them.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mEnabled = true;

        setLayoutParams(new UIView.UILayoutParams(getContext(),attrs));
        onCreateView(attrs);
    }

    public UITextField(Context context,AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);

        // Same as the two-argument XML constructor, plus a default style that is passed on to
        // super.
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mEnabled = true;

        setLayoutParams(new UIView.UILayoutParams(getContext(),attrs));
        onCreateView(attrs);
    }
}
