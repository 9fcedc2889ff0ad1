/*
 * Composes a slider with optional minimum and maximum buttons and icons into one view, and exposes
 * the slider's value, range, continuity and images through pass-through methods. Slider touch and
 * value callbacks arrive through the UISlider.Delegate methods, and button presses arrive through
 * minButtonPressed and maxButtonPressed. Each of these is relayed to the single Delegate with this
 * view as the source, not the inner slider. The parts are plain fields assigned by setters, and
 * the pass-through methods need the slider to be set first.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

public class BKMenuSlider extends BKView implements UISlider.Delegate {

    /**
     * Backing slider for every property pass-through below; only setSlider assigns it in this
     * class.
     */
    private UISlider mSlider;
    private UIButton mMinButton;
    private UIButton mMaxButton;
    private UIImageView mMinIcon;
    private UIImageView mMaxIcon;
    /**
     * Receiver of all relayed events; it may be null, in which case every event is dropped without
     * error.
     */
    private Delegate mDelegate;

    public BKMenuSlider(Context context) {
        super(context);
    }

    public BKMenuSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMenuSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMenuSlider(Context context, Rect rect) {
        super(context, rect);
    }

    //---------------------------------------------------------------------------------------------------
    // * BKMenuSlider (BKMenuSliderProperties)
    //---------------------------------------------------------------------------------------------------

    public Delegate getDelegate() {
        return mDelegate;
    }

    public UIButton getMaxButton() {
        return mMaxButton;
    }

    public UIImageView getMaxIcon() {
        return mMaxIcon;
    }

    public UIButton getMinButton() {
        return mMinButton;
    }

    public UIImageView getMinIcon() {
        return mMinIcon;
    }

    public UISlider getSlider() {
        return mSlider;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setMaxButton(UIButton button) {
        mMaxButton = button;
    }

    public void setMaxIcon(UIImageView imageView) {
        mMaxIcon = imageView;
    }

    public void setMinButton(UIButton button) {
        mMinButton = button;
    }

    public void setMinIcon(UIImageView imageView) {
        mMinIcon = imageView;
    }

    public void setSlider(UISlider slider) {
        mSlider = slider;
    }

    //---------------------------------------------------------------------------------------------------
    // * BKMenuSliderDelegateXMLFormat
    //---------------------------------------------------------------------------------------------------

    public void maxButtonPressed(View sender) {
        // The sender is forwarded as given and is not checked against mMaxButton, so any view that
        // calls this is reported as a maximum press.
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMaxButton(this, sender);
        }
    }

    public void minButtonPressed(View sender) {
        // Same relay as maxButtonPressed, reported to the delegate as a minimum press with the
        // sender unchanged.
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMinButton(this, sender);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // * BKMenuSliderProperties
    //---------------------------------------------------------------------------------------------------

    public boolean isContinuous() {
        // Every property method from here to setValue dereferences mSlider directly, so calling
        // one before setSlider has stored a slider throws a NullPointerException; values and
        // images live only in the slider, not in this view.
        return mSlider.isContinuous();
    }

    public UIImage getMaximumTrackImage(int state) {
        return mSlider.getMaximumTrackImage(state);
    }

    public float getMaximumValue() {
        return mSlider.getMaximumValue();
    }

    public UIImage getMinimumTrackImage(int state) {
        return mSlider.getMinimumTrackImage(state);
    }

    public float getMinimumValue() {
        return mSlider.getMinimumValue();
    }

    public UIImage getThumbImage(int state) {
        return mSlider.getThumbImage(state);
    }

    public float getValue() {
        return mSlider.getValue();
    }

    public void setContinuous(boolean continuous) {
        mSlider.setContinuous(continuous);
    }

    /**
     * The state argument is handed through untouched, so its meaning and valid values are defined
     * by the slider.
     */
    public void setMaximumTrackImage(UIImage image, int state) {
        mSlider.setMaximumTrackImage(image, state);
    }

    public void setMaximumValue(float value) {
        mSlider.setMaximumValue(value);
    }

    public void setMinimumTrackImage(UIImage image, int state) {
        mSlider.setMinimumTrackImage(image, state);
    }

    public void setMinimumValue(float value) {
        mSlider.setMinimumValue(value);
    }

    public void setThumbImage(UIImage image, int state) {
        mSlider.setThumbImage(image, state);
    }

    public void setValue(float value) {
        mSlider.setValue(value);
    }

    //---------------------------------------------------------------------------------------------------
    // * Interface UISlider.Delegate
    //---------------------------------------------------------------------------------------------------

    @Override
    public void sliderTouchDown(UISlider slider) {
        // The incoming slider argument is ignored and this view is reported instead, so delegates
        // always see the BKMenuSlider rather than its inner slider.
        if (mDelegate != null) {
            mDelegate.menuSliderTouchDown(this);
        }
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        if (mDelegate != null) {
            mDelegate.menuSliderTouchUp(this);
        }
    }

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
        if (mDelegate != null) {
            // The value is passed through unchanged; no rescaling against the minimum or maximum
            // happens here.
            mDelegate.menuSliderDidChangeValue(this, value);
        }
    }

    //-------------------------------------------------------------------

    public interface Delegate {
        void menuSliderTouchDown(BKMenuSlider slider);

        void menuSliderTouchUp(BKMenuSlider slider);

        void menuSliderDidChangeValue(BKMenuSlider slider, float value);

        void menuSliderDidPressMinButton(BKMenuSlider slider, View button);

        void menuSliderDidPressMaxButton(BKMenuSlider slider, View button);
    }
}
