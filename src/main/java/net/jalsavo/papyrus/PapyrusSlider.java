/*
 * Wraps a UISlider in a Papyrus input control, configuring it from object properties and turning
 * its delegate callbacks into Papyrus actions, scripts and observer notifications. initSubviews
 * must create the inner slider before setObject pushes min, max, progress, colors and images into
 * it. mProgress holds the value that getValue reports, and both setProgress and a user drag update
 * it. From touch down until 100 ms after touch up, mSliding stops setProgress, setMinValue and
 * setMaxValue from moving the inner slider, so outside updates do not pull the thumb away from the
 * user's finger.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusSlider extends PapyrusInputControl implements UISlider.Delegate {
    /**
     * Prefers the "content-size" property; only when that is 0 by 0 does it fall back to the
     * natural size of the image named by "track-image". If that name is empty, the zero size is
     * returned.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (EmptySizeTest.isSizeEqual(0.0f, 0.0f, size)) {
            String trackImageName = helper.valueForProperty("track-image");
            if (trackImageName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(trackImageName, helper);
            }
        }

        return size;
    }

    public PapyrusSlider(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Observers are called after the matching touch-down or touch-up actions and scripts have run.
     */
    public interface Observer {
        void sliderDidTouchedDown(PapyrusSlider slider);
        void sliderDidTouchedUp(PapyrusSlider slider);
    }

    /**
     * Created in initAttributes, so addObserver and removeObserver need that to have run;
     * addObserver keeps entries unique by equals.
     */
    private ArrayList<Observer> mObservers;

    /**
     * Created in initSubviews; min, max and the tint colors live only here, while progress is
     * mirrored in mProgress.
     */
    private UISlider mSlider;

    /**
     * Updated even while sliding, so getValue always reports the latest value set or dragged.
     */
    private float mProgress;
    /**
     * Taken from the "step" property, with a default of 0.01.
     */
    private float mStep;

    private boolean mVerticalMode;
    /**
     * True from sliderTouchDown until the delayed block queued in sliderTouchUp runs.
     */
    private boolean mSliding;

    /**
     * Each image field is retained when set and released when it is replaced and in release.
     */
    private UIImage mTrackImage;
    private UIImage mScrollImage;
    private UIImage mScrollThumbImage;

    private int mScrollThumbColor;

    public void addObserver(Observer observer) {
        if (!this.mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public float getMaxValue() {
        return mSlider.getMaximumValue();
    }

    public float getMinValue() {
        return mSlider.getMinimumValue();
    }

    public float getProgress() {
        return mProgress;
    }

    public int getScrollColor() {
        return mSlider.getMinimumTrackTintColor();
    }

    public UIImage getScrollImage() {
        return mScrollImage;
    }

    public int getScrollThumbColor() {
        return mSlider.getThumbTintColor();
    }

    public float getStep() {
        return mStep;
    }

    public int getTrackColor() {
        return mSlider.getMaximumTrackTintColor();
    }

    public UIImage getTrackImage() {
        return mTrackImage;
    }

    /**
     * The string from getValue is what every action and script below passes as "value".
     */
    @Override
    public String getValue() {
        // Reports mProgress, set by setProgress and by a drag.
        return NSString.getStringWithDouble(mProgress);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        this.mObservers = new ArrayList<Observer>();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds; the flexible size mask keeps it filling this control
        // afterwards.
        mSlider = new UISlider(this.getContext(), getBounds());
        // flexible width and height
        mSlider.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSlider.setBackgroundColor(Color.TRANSPARENT);
        // Routes drags and touches back to the delegate methods at the end of this class.
        mSlider.setDelegate(this);
        this.addView(mSlider);
    }

    public boolean isVerticalMode() {
        return mVerticalMode;
    }

    /**
     * Does nothing unless "action-when-changed" is set; otherwise builds params from
     * "params-when-changed", adds the current value and hands them to the delegate. The
     * touched-down and touched-up variants work the same way with their own property keys.
     */
    public void performActionWhenChanged() {
        String actionName = this.valueForProperty("action-when-changed", null);
        if (actionName != null) {
            HashMap<String, Object> actionParams = this.paramsForProperty("params-when-changed");
            PapyrusActionParams options = new PapyrusDataActionParams(actionParams);
            options.setValueForProperty("value", this.getValue());
            this.getDelegate().objectViewDidFireAction(this, actionName, options);
        }
    }

    /**
     * Same pattern as performActionWhenChanged, keyed on the touched-down properties.
     */
    public void performActionWhenTouchedDown() {
        String actionName = this.valueForProperty("action-when-touched-down", null);
        if (actionName != null) {
            HashMap<String, Object> actionParams = this.paramsForProperty("params-when-touched-down");
            PapyrusActionParams options = new PapyrusDataActionParams(actionParams);
            options.setValueForProperty("value", this.getValue());
            this.getDelegate().objectViewDidFireAction(this, actionName, options);
        }
    }

    /**
     * Same pattern as performActionWhenChanged, keyed on the touched-up properties.
     */
    public void performActionWhenTouchedUp() {
        String actionName = this.valueForProperty("action-when-touched-up", null);
        if (actionName != null) {
            HashMap<String, Object> actionParams = this.paramsForProperty("params-when-touched-up");
            PapyrusActionParams options = new PapyrusDataActionParams(actionParams);
            options.setValueForProperty("value", this.getValue());
            this.getDelegate().objectViewDidFireAction(this, actionName, options);
        }
    }

    /**
     * Runs the "script-when-changed" source with "form-when-changed" as its source name, which may
     * be null, and a map holding only the current value.
     */
    public void performScriptWhenChanged() {
        String scriptSource = this.valueForProperty("script-when-changed", null);
        if (scriptSource != null) {
            String sourceName = this.valueForProperty("form-when-changed", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("value", this.getValue());
            performScript(scriptSource, sourceName, values);
        }
    }

    public void performScriptWhenTouchedDown() {
        String scriptSource = this.valueForProperty("script-when-touched-down", null);
        if (scriptSource != null) {
            String sourceName = this.valueForProperty("form-when-touched-down", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("value", this.getValue());
            performScript(scriptSource, sourceName, values);
        }
    }

    public void performScriptWhenTouchedUp() {
        String scriptSource = this.valueForProperty("script-when-touched-up", null);
        if (scriptSource != null) {
            String sourceName = this.valueForProperty("form-when-touched-up", null);
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("value", this.getValue());
            performScript(scriptSource, sourceName, values);
        }
    }

    /**
     * After the base release, releases the three images retained by the setters and drops the
     * references.
     */
    @Override
    public void release() {
        super.release();

        releaseImage(mTrackImage);
        mTrackImage = null;

        releaseImage(mScrollImage);
        mScrollImage = null;

        releaseImage(mScrollThumbImage);
        mScrollThumbImage = null;
    }

    public void removeObserver(Observer observer) {
        this.mObservers.remove(observer);
    }

    /**
     * Keeps the inner slider's enabled state in step with this view's.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSlider.setEnabled(enabled);
    }

    /**
     * While sliding the new maximum is dropped, not deferred; a call 50 ms after touch up never
     * reaches the slider. setMinValue follows the same rule.
     */
    public void setMaxValue(float value) {
        if (!this.mSliding) {
            mSlider.setMaximumValue(value);
        }
    }

    public void setMaxValueImage(UIImage image) {
    }

    public void setMinValue(float value) {
        if (!this.mSliding) {
            mSlider.setMinimumValue(value);
        }
    }

    public void setMinValueImage(UIImage image) {
    }

    /**
     * Min and max are applied before progress. Defaults are 0, 1, progress 0, step 0.01,
     * horizontal mode, and color 0. Progress set here fires no changed action or script.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        this.setMinValue(floatValueForProperty("min-value", 0.0f));
        this.setMaxValue(floatValueForProperty("max-value", 1.0f));
        this.setProgress(floatValueForProperty("progress", 0.0f));
        this.setStep(floatValueForProperty("step", 0.01f));
        this.setVerticalMode(boolValueForProperty("vertical-mode", false));
        this.setTrackColor(colorForProperty("track-color", 0));
        this.setScrollColor(colorForProperty("scroll-color", 0));
        this.setScrollThumbColor(colorForProperty("scroll-thumb-color", 0));
        this.setTrackImage(imageForProperty("track-image", false));
        this.setScrollImage(imageForProperty("scroll-image", false));
        this.setScrollThumbImage(imageForProperty("scroll-thumb-image", false));
        this.setMinValueImage(imageForProperty("min-value-image", false));
        this.setMaxValueImage(imageForProperty("max-value-image", false));
    }

    /**
     * mProgress changes even while sliding; only the thumb position is held back, and the next
     * drag overwrites it.
     */
    public void setProgress(float progress) {
        this.mProgress = progress;

        if (!this.mSliding) {
            mSlider.setValue(progress);
        }
    }

    /**
     * Only the "progress" key is handled here. Its string is parsed to a float and applied, then
     * the changed action and script fire, unlike in setObject.
     */
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("progress")) {
                this.setProgress(NSString.floatValue(value));
                this.performActionWhenChanged();
                this.performScriptWhenChanged();
            }
        }
    }

    /**
     * Scroll color tints the minimum track, and track color tints the maximum track.
     */
    public void setScrollColor(int color) {
        mSlider.setMinimumTrackTintColor(color);
    }

    /**
     * The old image is released before the new one is retained. A null image leaves the slider's
     * current minimum track image in place.
     */
    public void setScrollImage(UIImage image) {
        releaseImage(mScrollImage);
        mScrollImage = retainImage(image);

        if (mScrollImage != null) {
            mSlider.setMinimumTrackImage(mScrollImage, 0);
        }
    }

    public void setScrollThumbColor(int color) {
        mSlider.setThumbTintColor(color);
    }

    /**
     * Pads the slider horizontally by half the thumb width on each side. For example, a 30-px-wide
     * thumb gives 15 px left and right, and a 31-px one also gives 15 because the cast truncates.
     */
    public void setScrollThumbImage(UIImage image) {
        releaseImage(mScrollThumbImage);
        mScrollThumbImage = retainImage(image);

        if (mScrollThumbImage != null) {
            float padding = mScrollThumbImage.getSize().width / 2;
            mSlider.setThumbImage(mScrollThumbImage, 0);
            ((View) mSlider).setPadding((int) padding, 0, (int) padding, 0);
        }
    }

    public void setStep(float step) {
        this.mStep = step;
    }

    public void setTrackColor(int color) {
        mSlider.setMaximumTrackTintColor(color);
    }

    public void setTrackImage(UIImage image) {
        releaseImage(mTrackImage);
        mTrackImage = retainImage(image);

        if (mTrackImage != null) {
            mSlider.setMaximumTrackImage(mTrackImage, 0);
        }
    }

    public void setVerticalMode(boolean mode) {
        this.mVerticalMode = mode;
    }

    //region UISlider.Delegate Implementation

    @Override
    public void sliderDidChangeValue(UISlider slider, float progress) {
        // The dragged value becomes the progress that the when-changed action and script report.
        this.mProgress = progress;
        // mProgress is assigned directly above rather than through setProgress, so the dragged
        // value is not written back into the slider before the action and script report it.
        this.performActionWhenChanged();
        this.performScriptWhenChanged();
    }

    @Override
    public void sliderTouchDown(UISlider slider) {
        // The actions, scripts and observers run before mSliding is set, so any setProgress they
        // make still reaches the slider.
        this.performActionWhenTouchedDown();
        this.performScriptWhenTouchedDown();

        // Iterating a copy lets observers add or remove themselves during the callback.
        ArrayList<Observer> delegates = new ArrayList<Observer>(mObservers);
        for (Observer delegate : delegates) {
            delegate.sliderDidTouchedDown(this);
        }

        mSliding = true;
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        this.performActionWhenTouchedUp();
        this.performScriptWhenTouchedUp();
        // The control's own action runs after the touch-up action and script, and before the
        // observers.
        this.invokeAction();

        ArrayList<Observer> observers = new ArrayList<Observer>(mObservers);
        for (Observer delegate : observers) {
            delegate.sliderDidTouchedUp(this);
        }

        // keep ignoring external value changes briefly after the touch ends
        BaseKit.performBlockAfterDelay(100L, new Runnable() {
            @Override
            public void run() {
                // A new touch within the 100 ms sets mSliding again, but this pending block still
                // clears it when it runs.
                mSliding = false;
            }
        });
    }

    //endregion
}
