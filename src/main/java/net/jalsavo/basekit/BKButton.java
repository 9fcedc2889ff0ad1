/*
 * Wraps a UIButton that fills this view and forwards state, title, color, alignment, font and
 * inset calls to it. The view also keeps its own per-state maps of foreground and background
 * images, each with a scale mode. STRETCH is applied by handing the button a stretched copy of
 * each image while its image view uses SCALE. Keeping the originals lets a later scale-mode change
 * rebuild every state's image from the unstretched source. initSubviews reads the modes and maps
 * that initAttributes sets, so it relies on running after it. The button exists only once
 * initSubviews has run.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;

public class BKButton extends BKView {

    /**
     * Created in initSubviews. Every forwarding accessor dereferences it, so calling one before
     * that throws NullPointerException.
     */
    private UIButton mButton;
    /**
     * Original, unstretched images keyed by control state. Setting a null image removes the key
     * instead of storing null.
     */
    private HashMap<Integer, UIImage> mImagesForState;
    private HashMap<Integer, UIImage> mBackgroundImagesForState;
    /**
     * STRETCH is never passed to the image view as is. It becomes SCALE on the image view plus
     * stretched copies of the images.
     */
    private UIView.UIViewContentMode mScaleMode;
    private UIView.UIViewContentMode mBackgroundScaleMode;

    //------------------------------------------------------------------------------------------------------------------
    // Initializers
    //------------------------------------------------------------------------------------------------------------------

    public BKButton(Context context, Rect frame) {
        super(context, frame);
    }

    public BKButton(Context context) {
        super(context);
    }

    public BKButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isEnabled() {
        // The enabled, highlighted and selected states are read from and written to the inner
        // button, and these overrides do not call super, so this wrapper's own View state is left
        // untouched.
        return mButton.isEnabled();
    }

    public boolean isHighlighted() {
        return mButton.isHighlighted();
    }

    @Override
    public boolean isSelected() {
        return mButton.isSelected();
    }

    @Override
    public void setEnabled(boolean flag) {
        mButton.setEnabled(flag);
    }

    public void setHighlighted(boolean highlighted) {
        mButton.setHighlighted(highlighted);
    }

    @Override
    public void setSelected(boolean selected) {
        mButton.setSelected(selected);
    }

    public UIImage getBackgroundImageForState(int state) {
        // Returns the image as supplied, never the stretched copy; returns null when no image is
        // set for that state.
        return mBackgroundImagesForState.get(state);
    }

    public UIImage getImageForState(int state) {
        return mImagesForState.get(state);
    }

    public String getTitleForState(int state) {
        // Titles and title colors are not cached here; they live only in the inner button.
        return mButton.getTitleForState(state);
    }

    public int getTitleColorForState(int state) {
        return mButton.getTitleColorForState(state);
    }

    public void setBackgroundImageForState(UIImage image, int state) {
        // The map keeps the original while the button may receive a stretched copy. A null image
        // removes the stored entry and is passed on to the button as is.
        if (image != null) {
            mBackgroundImagesForState.put(state, image);
        } else {
            mBackgroundImagesForState.remove(state);
        }

        // Uses the background mode current at this moment. A later setBackgroundScaleMode
        // re-applies it from the stored original.
        if (image != null && mBackgroundScaleMode == UIView.UIViewContentMode.STRETCH) {
            image = image.getStretchedImage();
        }

        mButton.setBackgroundImageForState(image, state);
    }

    public void setImageForState(UIImage image, int state) {
        if (image != null) {
            mImagesForState.put(state, image);
        } else {
            mImagesForState.remove(state);
        }

        if (image != null && mScaleMode == UIView.UIViewContentMode.STRETCH) {
            // Example: in STRETCH mode, setting an image for a state stores the original in the
            // map and gives the button image.getStretchedImage() for that state.
            image = image.getStretchedImage();
        }

        mButton.setImageForState(image, state);
    }

    public void setTitleForState(String title, int state) {
        mButton.setTitleForState(title, state);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        // Re-sends every stored state from its original image. With STRETCH each state gets a
        // fresh stretched copy; with any other mode the original goes back, undoing an earlier
        // stretch.
        for (Integer state : mImagesForState.keySet()) {
            UIImage image = mImagesForState.get(state);
            if (scaleMode == UIView.UIViewContentMode.STRETCH) {
                image = image.getStretchedImage();
            }
            mButton.setImageForState(image, state);
        }

        // For STRETCH the image view is set to SCALE, so the stretched copy fills the view's
        // bounds.
        if (scaleMode == UIView.UIViewContentMode.STRETCH) {
            mButton.getImageView().setContentMode(UIView.UIViewContentMode.SCALE);
        } else {
            mButton.getImageView().setContentMode(scaleMode);
        }

        // Stored after the images are re-sent. setImageForState reads this value on later calls.
        mScaleMode = scaleMode;
    }

    public UIView.UIViewContentMode getBackgroundScaleMode() {
        return mBackgroundScaleMode;
    }

    public void setTitleColorForState(int color, int state) {
        mButton.setTitleColorForState(color, state);
    }

    public UIControl.UIControlContentHorizontalAlignment getContentHorizontalAlignment() {
        return mButton.getContentHorizontalAlignment();
    }

    public void setContentHorizontalAlignment(UIControl.UIControlContentHorizontalAlignment alignment) {
        mButton.setContentHorizontalAlignment(alignment);
    }

    public UIControl.UIControlContentVerticalAlignment getContentVerticalAlignment() {
        return mButton.getContentVerticalAlignment();
    }

    public void setContentVerticalAlignment(UIControl.UIControlContentVerticalAlignment alignment) {
        mButton.setContentVerticalAlignment(alignment);
    }

    public UIFont getTitleFont() {
        // Font, alignment, line count and line-break mode all act on the button's title label
        // rather than on this view.
        return mButton.getTitleLabel().getFont();
    }

    public void setTitleFont(UIFont font) {
        mButton.getTitleLabel().setFont(font);
    }

    public NSText.NSTextAlignment getTitleAlignment() {
        return mButton.getTitleLabel().getTextAlignment2();
    }

    public void setTitleAlignment(NSText.NSTextAlignment alignment) {
        mButton.getTitleLabel().setTextAlignment(alignment);
    }

    public int getNumberOfLines() {
        return mButton.getTitleLabel().getNumberOfLines();
    }

    public void setNumberOfLines(int numberOfLines) {
        mButton.getTitleLabel().setNumberOfLines(numberOfLines);
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return mButton.getTitleLabel().getLineBreakMode();
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        mButton.getTitleLabel().setLineBreakMode(lineBreakMode);
    }

    public UIGeometry.UIEdgeInsets getContentEdgeInsets() {
        // Content, title and image insets are forwarded unchanged and stored only by the inner
        // button.
        return mButton.getContentEdgeInsets();
    }

    public void setContentEdgeInsets(UIGeometry.UIEdgeInsets insets) {
        mButton.setContentEdgeInsets(insets);
    }

    public UIGeometry.UIEdgeInsets getTitleEdgeInsets() {
        return mButton.getTitleEdgeInsets();
    }

    public void setTitleEdgeInsets(UIGeometry.UIEdgeInsets insets) {
        mButton.setTitleEdgeInsets(insets);
    }

    public UIGeometry.UIEdgeInsets getImageEdgeInsets() {
        return mButton.getImageEdgeInsets();
    }

    public void setImageEdgeInsets(UIGeometry.UIEdgeInsets insets) {
        mButton.setImageEdgeInsets(insets);
    }

    public void setBackgroundScaleMode(UIView.UIViewContentMode contentMode) {
        // Mirrors setScaleMode for background images: every stored original is re-sent, stretched
        // only when the new mode is STRETCH.
        for (Integer state: mBackgroundImagesForState.keySet()) {
            UIImage image = mBackgroundImagesForState.get(state);
            if (contentMode == UIView.UIViewContentMode.STRETCH) {
                image = image.getStretchedImage();
            }
            this.mButton.setBackgroundImageForState(image, state);
        }

        // For STRETCH the background is drawn with SCALE; any other mode goes to the button
        // unchanged.
        if (contentMode == UIView.UIViewContentMode.STRETCH) {
            mButton.setBackgroundContentMode(UIView.UIViewContentMode.SCALE);
        } else {
            mButton.setBackgroundContentMode(contentMode);
        }

        // Read by setBackgroundImageForState for images set after this call.
        mBackgroundScaleMode = contentMode;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public void addTargetWithAction(Object delegate, String actionMethodName, int forControlEvents) {
        // Targets are registered on the inner button, which is the view that receives touches.
        mButton.addTargetWithAction(delegate, actionMethodName, forControlEvents);
    }

    //------------------------------------------------------------------------------------------------------------------
    // UIView
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The button starts at this view's current bounds. Flexible width and height autoresizing
        // make it follow later size changes.
        mButton = new UIButton(getContext(), getBounds());
        mButton.setAutoresizingMask(UIViewAutoresizingFlexibleSize); // 가변 너비 | 가변 높이
        mButton.setBackgroundColor(Color.TRANSPARENT); // 투명
        mButton.setContentHorizontalAlignment(UIControl.UIControlContentHorizontalAlignment.Center);
        mButton.setContentVerticalAlignment(UIControl.UIControlContentVerticalAlignment.Center);
        // Takes the defaults that initAttributes sets, FIT for the image and SCALE for the
        // background, so both must already be assigned.
        mButton.getImageView().setContentMode(mScaleMode);
        mButton.setBackgroundContentMode(mBackgroundScaleMode);
        mButton.setClipsToBounds(true);
        addView(mButton);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // The maps and default modes are created here; every image setter and scale-mode setter
        // uses them.
        mImagesForState = new HashMap<Integer, UIImage>();
        mBackgroundImagesForState = new HashMap<Integer, UIImage>();
        mScaleMode = UIView.UIViewContentMode.FIT;
        mBackgroundScaleMode = UIView.UIViewContentMode.SCALE;

        // This view stays transparent and clips its content. User interaction is enabled so
        // touches can reach the inner button.
        setBackgroundColor(Color.TRANSPARENT); // 투명
        setUserInteractionEnabled(true);
        setClipsToBounds(true);
    }

    @Override
    public void release() {
        // (아무것도 하지 않음)
        super.release();
    }

}
