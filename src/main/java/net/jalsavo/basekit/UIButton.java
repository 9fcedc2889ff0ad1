/*
 * Implements a push button view that keeps per-state titles, images, background images and title
 * colors in maps keyed by state bits, and shows the entry that matches its enabled, selected and
 * pressed or highlighted flags. Each setter or state change calls updateContents, which pushes the
 * chosen image, text and color into the child image view and label; layoutContents then places
 * both inside the content rect using the alignment and edge insets. Touch callbacks track a
 * pressed flag and fire registered target actions by reflection through invokeAction, using event
 * bit masks. onCreateView creates the maps, defaults and child views, so it has to run before any
 * of them is used.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UIButton extends UIView {

    /**
     * Registered target/action pairs, each with the event mask it listens for; invokeAction walks
     * this list in registration order.
     */
    private ArrayList<ActionTarget> mActionTargets;
    private UIViewContentMode mBackgroundContentMode;
    /**
     * Background images keyed by the same state bits as the title and image maps; only onDraw
     * reads them, through getObjectForCurrentState.
     */
    private HashMap<Integer,UIImage> mBackgroundImages;
    private UIGeometry.UIEdgeInsets mContentEdgeInsets;
    private UIControl.UIControlContentHorizontalAlignment mContentHorizontalAlignment;
    private UIControl.UIControlContentVerticalAlignment mContentVerticalAlignment;
    private boolean mEnabled;
    private boolean mHighlighted;
    private UIGeometry.UIEdgeInsets mImageEdgeInsets;
    private UIImageView mImageView;
    private HashMap<Integer,UIImage> mImages;
    /**
     * Set by touch handling while a finger is down; getObjectForCurrentState treats it the same as
     * mHighlighted, which only setHighlighted changes.
     */
    private boolean mPressed;
    private boolean mSelected;
    /**
     * ARGB color ints per state; onCreateView seeds key 0 with opaque black so the normal-state
     * lookup finds a color.
     */
    private HashMap<Integer,Integer> mTitleColors;
    private UIGeometry.UIEdgeInsets mTitleEdgeInsets;
    private UILabel mTitleLabel;
    private HashMap<Integer,String> mTitles;

    public UIButton(Context context) {
        super(context);
    }

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public UIButton(Context context, Rect frame) {
        super(context, frame);
    }

    //--------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------------------------------

    // State keys: 0 normal, 1 highlighted, 2 disabled, 4 selected.
    private void applyAttributes(AttributeSet attrs) {
        // Text attributes go straight into the maps, while image names are resolved through
        // UIImage and stored only when that returns non-null.
        String attrValue;
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "title");
        if (attrValue != null)
            mTitles.put(0, attrValue);
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "highlightedTitle");
        if (attrValue != null)
            mTitles.put(1, attrValue);
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "selectedTitle");
        if (attrValue != null)
            mTitles.put(4, attrValue);
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "disabledTitle");
        if (attrValue != null)
            mTitles.put(2, attrValue);

        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "image");
        if (attrValue != null) {
            UIImage image = UIImage.getResourceImageNamed(attrValue);
            if (image != null)
                mImages.put(0, image);
        }
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "highlightedImage");
        if (attrValue != null) {
            UIImage image = UIImage.getResourceImageNamed(attrValue);
            if (image != null)
                mImages.put(1, image);
        }
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "selectedImage");
        if (attrValue != null) {
            UIImage image = UIImage.getResourceImageNamed(attrValue);
            if (image != null)
                mImages.put(4, image);
        }
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "disabledImage");
        if (attrValue != null) {
            UIImage image = UIImage.getResourceImageNamed(attrValue);
            if (image != null)
                mImages.put(2, image);
        }
        // Background attributes are read as resource ids with 0 as the "not set" default, unlike
        // the foreground images, which are looked up by name string.
        int resourceId;
        resourceId = attrs.getAttributeResourceValue(PAPYRUS_NAMESPACE, "background", 0);
        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                mBackgroundImages.put(0, image);
        }
        resourceId = attrs.getAttributeResourceValue(PAPYRUS_NAMESPACE, "highlightedBackground", 0);
        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                mBackgroundImages.put(1, image);
        }
        resourceId = attrs.getAttributeResourceValue(PAPYRUS_NAMESPACE, "selectedBackground", 0);
        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                mBackgroundImages.put(4, image);
        }
        resourceId = attrs.getAttributeResourceValue(PAPYRUS_NAMESPACE, "disabledBackground", 0);
        if (resourceId != 0) {
            UIImage image = UIImage.getResourceImageNamed(resourceId);
            if (image != null)
                mBackgroundImages.put(2, image);
        }

        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "titleColor");
        if (attrValue != null)
            mTitleColors.put(0, AttributeUtils.getColorForValue(attrValue));
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "highlightedTitleColor");
        if (attrValue != null)
            mTitleColors.put(1, AttributeUtils.getColorForValue(attrValue));
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "selectedTitleColor");
        if (attrValue != null)
            mTitleColors.put(4, AttributeUtils.getColorForValue(attrValue));
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "disabledTitleColor");
        if (attrValue != null)
            mTitleColors.put(2, AttributeUtils.getColorForValue(attrValue));

        // contentMode goes to the image view directly; backgroundContentMode is only stored here
        // and used later by onDraw.
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "contentMode");
        if (attrValue != null)
            mImageView.setContentMode(UIViewContentMode.parseValue(attrValue));
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "backgroundContentMode");
        if (attrValue != null)
            mBackgroundContentMode = UIViewContentMode.parseValue(attrValue);
        attrValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "titleAlignment");
        if (attrValue != null)
            mTitleLabel.setTextAlignment(NSText.NSTextAlignment.parseValue(attrValue));
        // A font is always assigned, even with no font attributes, because
        // getTitleFontWithAttributes falls back to a system font.
        mTitleLabel.setFont(getTitleFontWithAttributes(attrs));
        // Runs last so the label and image view reflect the attribute values just loaded and get
        // laid out once.
        updateContents();
    }

    private Rect getImageRectForContentRect(Rect contentRect, UIControl.UIControlContentHorizontalAlignment horizontalAlignment,
            UIControl.UIControlContentVerticalAlignment verticalAlignment, Size imageSize, Size titleSize) {
        // The default x places the combined image-plus-title block flush against the right edge.
        // Example: content x 10, width 100, image 20, title 40 gives x = 100 - 60 + 10 = 50.
        float x = contentRect.width - (imageSize.width + titleSize.width) + contentRect.x;
        float y = contentRect.y;
        float width = Math.min(imageSize.width, contentRect.width);
        float height = Math.min(imageSize.height, contentRect.height);

        // With the same numbers, Center gives 10 + (100 - 60) / 2 = 30 and Left gives 10. When the
        // block is wider than the content, the max clamps the centered offset at 0.
        if (horizontalAlignment == UIControl.UIControlContentHorizontalAlignment.Center)
            x = (contentRect.x + Math.max((contentRect.width - (imageSize.width + titleSize.width)) / 2.0f, 0.0f));
        else if (horizontalAlignment == UIControl.UIControlContentHorizontalAlignment.Left)
            x = contentRect.x;

        // Top alignment keeps the default y = contentRect.y. Fill also keeps that y and only
        // stretches the height below.
        if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Center)
            y = contentRect.y + Math.max((contentRect.height - imageSize.height) / 2.0f, 0.0f);
        else if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Bottom)
            y = contentRect.height - imageSize.height + contentRect.y;

        if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Fill)
            height = contentRect.height;

        return new Rect(x, y, width, height);
    }

    /**
     * The lookup order runs from the most specific state combination to key 0, then defaultObject.
     * Keys combine the state bits, so 3 is disabled plus highlighted, 5 selected plus highlighted
     * and 6 disabled plus selected.
     */
    private <T> T getObjectForCurrentState(HashMap<Integer,T> objects, T defaultObject) {
        T result = null;

        // A disabled lookup that finds nothing falls through to the selected and pressed checks
        // below. Example: disabled and pressed with no key 3 or 2 stored next tries key 1, then 0.
        if (!mEnabled) {
            if (mPressed || mHighlighted) {
                result = objects.get(3);
                if (result != null)
                    return result;
                result = objects.get(2);
                if (result != null)
                    return result;
            } else if (mSelected) {
                result = objects.get(6);
                if (result != null)
                    return result;
            } else {
                result = objects.get(2);
                if (result != null)
                    return result;
            }
        }

        // A selected, pressed button tries 5, then plain highlighted (1), then plain selected (4),
        // before reaching the pressed block and key 0.
        if (mSelected) {
            if (mPressed || mHighlighted) {
                result = objects.get(5);
                if (result != null)
                    return result;
                result = objects.get(1);
                if (result != null)
                    return result;
                result = objects.get(4);
                if (result != null)
                    return result;
            } else {
                result = objects.get(4);
                if (result != null)
                    return result;
                result = objects.get(4);
                if (result != null)
                    return result;
            }
        }

        if (mPressed || mHighlighted) {
            result = objects.get(1);
            if (result != null)
                return result;
            result = objects.get(1);
            if (result != null)
                return result;
        }

        result = objects.get(0);
        if (result != null)
            return result;

        // Reached only when key 0 is also absent. updateContents passes null for images and titles
        // and 0 for the title color.
        return defaultObject;
    }

    private UIFont getTitleFontWithAttributes(AttributeSet attrs) {
        String fontName = null;
        String fontSizeValue = null;
        // With no titleTextSize attribute the size stays 0.0f and is passed as is to the font
        // lookups.
        float fontSize = 0.0f;
        if (attrs != null)
            fontName = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "titleFontName");
        if (fontName == null)
            fontName = null;
        if (attrs != null)
            fontSizeValue = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "titleTextSize");
        if (fontSizeValue != null)
            fontSize = Float.parseFloat(fontSizeValue.replace("pt", ""));
        UIFont font = null;
        if (fontName != null)
            font = UIFont.getFontWithName(fontName, fontSize);
        // Covers both a missing font name and a name that UIFont.getFontWithName cannot resolve.
        if (font == null)
            font = UIFont.getSystemFontOfSize(fontSize);
        return font;
    }

    private Rect getTitleRectForContentRect(Rect contentRect, UIControl.UIControlContentHorizontalAlignment horizontalAlignment, UIControl.UIControlContentVerticalAlignment verticalAlignment, Size imageSize, Size titleSize) {
        // The title always sits to the right of the image. Example: content x 10, width 100, image
        // 20, title 40 gives x 70 here, 50 for Center and 30 for Left.
        float x = contentRect.width - titleSize.width + contentRect.x;
        float y = contentRect.y;
        // The width is capped by the space left after the image: with width 100 and image 80, a
        // 40-wide title gets 20.
        float width = Math.min(titleSize.width, contentRect.width-imageSize.width);
        float height = Math.min(titleSize.height, contentRect.height);

        if (horizontalAlignment == UIControl.UIControlContentHorizontalAlignment.Center)
            x = contentRect.x + imageSize.width + Math.max((contentRect.width - (imageSize.width + titleSize.width)) / 2.0f, 0.0f);
        else if (horizontalAlignment == UIControl.UIControlContentHorizontalAlignment.Left)
            x = contentRect.x + imageSize.width;

        if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Center)
            y = contentRect.y + Math.max((contentRect.height - titleSize.height) / 2.0f, 0.0f);
        else if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Bottom)
            y = contentRect.y + contentRect.height - titleSize.height;

        if (verticalAlignment == UIControl.UIControlContentVerticalAlignment.Fill)
            height = contentRect.height;

        return new Rect(x, y, width, height);
    }

    public void layoutContents() {
        // Both rects are measured from the image and text already set on the child views, so
        // updateContents must set them before calling this.
        Rect bounds = getBounds();
        Rect contentRect = getContentRectForBounds(bounds);

        Rect frame;

        // The image rect is computed first, but neither rect depends on the other: each one
        // recomputes both the image size and the title size.
        frame = getImageRectForContentRect(contentRect);
        mImageView.setFrame(frame);

        frame = getTitleRectForContentRect(contentRect);
        mTitleLabel.setFrame(frame);
    }

    public void updateContents() {
        // Image and title default to null when no state entry matches; the color defaults to 0 but
        // normally resolves to the black seeded at key 0.
        mImageView.setImage(getObjectForCurrentState(mImages, null));
        mTitleLabel.setText(getObjectForCurrentState(mTitles, null));
        mTitleLabel.setTextColor(getObjectForCurrentState(mTitleColors, 0));
        layoutContents();
        // Requests a redraw so onDraw repaints the background image chosen for the new state.
        invalidate();
    }

    //--------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------------------------

    public void addTargetWithAction(Object target, String action, int controlEvents) {
        // Duplicates are not filtered, so registering the same pair twice makes invokeAction call
        // it twice.
        ActionTarget at = new ActionTarget();
        at.target = target;
        at.action = action;
        at.events = controlEvents;
        this.mActionTargets.add(at);
    }

    public UIViewContentMode getBackgroundContentMode() {
        return mBackgroundContentMode;
    }

    public UIImage getBackgroundImageForState(int state) {
        return mBackgroundImages.get(state);
    }

    /**
     * The background covers the full bounds; onDraw asks this method for the rect it draws into.
     */
    public Rect getBackgroundRectForBounds(Rect bounds) {
        return bounds;
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        return mContentEdgeInsets;
    }

    public UIControl.UIControlContentHorizontalAlignment getContentHorizontalAlignment() {
        return mContentHorizontalAlignment;
    }

    public Rect getContentRectForBounds(Rect bounds) {
        // The origin comes from the insets alone, without bounds.x or bounds.y. Example: bounds
        // 100x40 with left 5, right 5, top 2, bottom 2 gives (5, 2, 90, 36).
        float x = mContentEdgeInsets.left;
        float y = mContentEdgeInsets.top;
        float width = bounds.width - (mContentEdgeInsets.left + mContentEdgeInsets.right);
        float height = bounds.height - (mContentEdgeInsets.top + mContentEdgeInsets.bottom);
        return new Rect(x, y, width, height);
    }

    public UIControl.UIControlContentVerticalAlignment getContentVerticalAlignment() {
        return mContentVerticalAlignment;
    }

    public UIGeometry.UIEdgeInsets getImageEdgeInsets() {
        return mImageEdgeInsets;
    }

    public UIImage getImageForState(int state) {
        return mImages.get(state);
    }

    public Rect getImageRectForContentRect(Rect contentRect) {
        // The title size is measured against the full content size, so a long label can report a
        // width close to the content width.
        Size imageSize = UIImage.safeImage(mImageView.getImage()).getSize();
        Size titleSize = mTitleLabel.getSizeThatFits(contentRect.size());
        Rect rect = getImageRectForContentRect(contentRect, mContentHorizontalAlignment, mContentVerticalAlignment, imageSize, titleSize);
        // Insets shrink the aligned rect: (30, 0, 20, 20) with left 2 and right 2 becomes (32, 0,
        // 16, 20).
        return new Rect(
            rect.x + mImageEdgeInsets.left,
            rect.y + mImageEdgeInsets.top,
            rect.width - (mImageEdgeInsets.left + mImageEdgeInsets.right),
            rect.height - (mImageEdgeInsets.top + mImageEdgeInsets.bottom));
    }

    public UIImageView getImageView() {
        return mImageView;
    }

    public int getTitleColorForState(int state) {
        // Reads the stored entry for exactly this state key, with no fallback between states.
        return mTitleColors.get(state);
    }

    public UIGeometry.UIEdgeInsets getTitleEdgeInsets() {
        return mTitleEdgeInsets;
    }

    public String getTitleForState(int state) {
        return mTitles.get(state);
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * Used by layoutContents. Title edge insets set after the last layout take effect only at the
     * next call, because setTitleEdgeInsets does not relayout.
     */
    public Rect getTitleRectForContentRect(Rect contentRect) {
        Size imageSize = UIImage.safeImage(mImageView.getImage()).getSize();
        Size titleSize = mTitleLabel.getSizeThatFits(contentRect.size());
        Rect rect = getTitleRectForContentRect(contentRect, mContentHorizontalAlignment, mContentVerticalAlignment, imageSize, titleSize);
        return new Rect(
                rect.x + mTitleEdgeInsets.left,
                rect.y + mTitleEdgeInsets.top,
                rect.width - (mTitleEdgeInsets.left + mTitleEdgeInsets.right),
                rect.height - (mTitleEdgeInsets.top + mTitleEdgeInsets.bottom));
    }

    /**
     * Masks are matched by bit overlap. A target registered for 6 (2 | 4) fires for events 2.
     */
    public void invokeAction(int events) {
        for (ActionTarget at : this.mActionTargets) {
            if ((at.events&events) != 0) {
                try {
                    // getMethod finds only a public method named by the action whose single
                    // parameter is declared exactly as View. Any lookup or invocation failure is
                    // printed and the loop moves on to the next target.
                    Method m = at.target.getClass().getMethod(at.action, View.class);
                    m.invoke(at.target, this);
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

    public boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    //--------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS: UIView
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreateView(AttributeSet attrs) {
        // Every map, default and child view is created here, not in the constructors, so those
        // fields stay null until this runs.
        super.onCreateView(attrs);

        this.mTitles = new HashMap<Integer,String>();
        this.mImages = new HashMap<Integer,UIImage>();
        this.mBackgroundImages = new HashMap<Integer,UIImage>();
        this.mTitleColors = new HashMap<Integer,Integer>();
        this.mActionTargets = new ArrayList<ActionTarget>();
        this.mBackgroundContentMode = UIViewContentMode.SCALE;
        this.mContentHorizontalAlignment = UIControl.UIControlContentHorizontalAlignment.Center;
        this.mContentVerticalAlignment = UIControl.UIControlContentVerticalAlignment.Center;
        // This seeds the fallback color that getObjectForCurrentState returns when no more
        // specific state color is stored.
        this.mTitleColors.put(0, Color.argb(255, 0, 0, 0));
        this.mContentEdgeInsets = new UIGeometry.UIEdgeInsets(0.0f, 0.0f, 0.0f, 0.0f);
        this.mTitleEdgeInsets = new UIGeometry.UIEdgeInsets(0.0f, 0.0f, 0.0f, 0.0f);
        this.mImageEdgeInsets = new UIGeometry.UIEdgeInsets(0.0f, 0.0f, 0.0f, 0.0f);
        this.mEnabled = true;

        // Android skips onDraw for views flagged as not drawing, so this flag is cleared to let
        // onDraw paint the background image.
        this.setWillNotDraw(false);
        this.setSoundEffectsEnabled(true);
        this.setClipsToBounds(true);

        this.mImageView = new UIImageView(this.getContext());
        this.mImageView.setBackgroundColor(Color.TRANSPARENT);
        this.mImageView.setAutoresizingMask(UIViewAutoresizingNone);
        this.mImageView.setContentMode(UIViewContentMode.FIT);
        this.addView(this.mImageView);

        this.mTitleLabel = new UILabel(getContext());
        this.mTitleLabel.setBackgroundColor(Color.TRANSPARENT);
        this.mTitleLabel.setAutoresizingMask(UIViewAutoresizingNone);
        this.addView(this.mTitleLabel);

        // Attributes are applied last because applyAttributes writes into the maps and child views
        // created above.
        if (attrs != null)
            this.applyAttributes(attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the background is painted here; the image view and label are child views and draw
        // themselves.
        UIImage image = this.getObjectForCurrentState(this.mBackgroundImages, null);
        if (image != null) {
            Rect bounds = this.getBounds();
            Rect rect = this.getBackgroundRectForBounds(bounds);
            ImageUtils.drawInRect(image.getDrawable(), image.getScale(), canvas, rect, this.mBackgroundContentMode, false);
        }
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        // Re-places the image and title whenever the view's own layout changes, so alignment
        // follows the new bounds.
        this.layoutContents();
    }

    //--------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    //--------------------------------------------------------------------------------------------

    @Override
    public void release() {
        // Only the four state maps are cleared; registered action targets stay in place.
        super.release();
        this.mTitles.clear();
        this.mImages.clear();
        this.mBackgroundImages.clear();
        this.mTitleColors.clear();
    }

    public void removeTargetWithAction(Object target, String action, int controlEvents) {
        // The loop iterates over a copy so that removing from mActionTargets during iteration does
        // not throw ConcurrentModificationException.
        ArrayList<ActionTarget> it = new ArrayList<ActionTarget>(this.mActionTargets);
        for (ActionTarget at : it)
            if (
                at.target == target &&
                at.events == controlEvents &&
                (action == null || action.equals(at.action))) {
                this.mActionTargets.remove(at);
        }
    }

    public void setBackgroundContentMode(UIViewContentMode backgroundContentMode) {
        this.mBackgroundContentMode = backgroundContentMode;
        this.invalidate();
    }

    public void setBackgroundImageForState(UIImage backgroundImage, int state) {
        this.mBackgroundImages.put(state, backgroundImage);
        this.updateContents();
    }

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets contentEdgeInsets) {
        // The new insets are used from the next layoutContents call on; nothing is relaid out
        // here.
        this.mContentEdgeInsets = contentEdgeInsets;
    }

    public void setContentHorizontalAlignment(UIControl.UIControlContentHorizontalAlignment contentHorizontalAlignment) {
        this.mContentHorizontalAlignment = contentHorizontalAlignment;
        this.layoutContents();
    }

    public void setContentVerticalAlignment(UIControl.UIControlContentVerticalAlignment contentVerticalAlignment) {
        this.mContentVerticalAlignment = contentVerticalAlignment;
        this.layoutContents();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        // Turns off user interaction as well, so a disabled button stops receiving touches besides
        // showing its disabled look.
        this.setUserInteractionEnabled(enabled);
        this.updateContents();
    }

    public void setHighlighted(boolean highlighted) {
        this.mHighlighted = highlighted;
        this.updateContents();
    }

    public void setImageEdgeInsets(UIGeometry.UIEdgeInsets imageEdgeInsets) {
        this.mImageEdgeInsets = imageEdgeInsets;
        this.layoutContents();
    }

    public void setImageForState(UIImage image, int state) {
        this.mImages.put(state, image);
        this.updateContents();
    }

    @Override
    public void setSelected(boolean selected) {
        this.mSelected = selected;
        this.updateContents();
    }

    public void setTitleColorForState(int titleColor, int state) {
        this.mTitleColors.put(state, titleColor);
        this.updateContents();
    }

    public void setTitleEdgeInsets(UIGeometry.UIEdgeInsets titleEdgeInsets) {
        this.mTitleEdgeInsets = titleEdgeInsets;
    }

    public void setTitleForState(String title, int state) {
        this.mTitles.put(state, title);
        this.updateContents();
    }

    //--------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS: UIView
    //--------------------------------------------------------------------------------------------

    // Action event masks: 1 touch down, 2 touch up inside, 4 touch up outside.
    @Override
    public void touchesBegan(MotionEvent event) {
        this.mPressed = true;
        // The touch-down action and the pressed look are applied only after a 40 ms delay;
        // mPressed itself is set right away so touchesEnded sees the press.
        BaseKit.performBlockAfterDelay(40L, new Runnable() {
            @Override
            public void run() {
                invokeAction(1);
                updateContents();
            }
        });
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        // Clears the press without firing any action.
        this.mPressed = false;
        this.updateContents();
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        Point p = UIView.getLocationInView(event, this);
        // Actions fire only for a press that began on this button. Release inside the bounds sends
        // mask 2 and plays the click sound; release outside sends mask 4.
        if( this.mPressed ) {
            if (this.getBounds().contains(p)) {
                this.invokeAction(2);
                this.playClickSound();
            } else {
                this.invokeAction(4);
            }
        }
        // The press is cleared and the visuals refreshed for every release, whether or not an
        // action fired.
        this.mPressed = false;
        this.updateContents();
    }
}
