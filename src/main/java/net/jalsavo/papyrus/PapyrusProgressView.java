/*
 * Shows a value within a min-max range as a filled bar by giving BKProgressView a fraction from 0
 * to 1. Each value setter stores its field and calls updateStatus, which inverts, clamps and maps
 * the value. The track and progress parts are drawn from color drawables or images. setObject
 * applies colors before images, so an image, when present, replaces the color. Once max is
 * positive, valueForProperty answers min, max and progress from the fields rather than the object.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKProgressView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusProgressView extends PapyrusObjectView
{
    /**
     * Retained images, released when replaced and in release().
     */
    private UIImage mProgressImage;
    private UIImage mTrackImage;
    private float mMinValue;
    private float mMaxValue;
    private float mProgress;
    private boolean mInvertsValue;
    private BKProgressView mProgressView;
    /**
     * Zero means no color, and the matching setter then leaves the drawable as it was.
     */
    private int mTrackColor;
    private int mProgressColor;

    public PapyrusProgressView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        this.mProgressView = new BKProgressView(this.getContext(), this.getBounds());
        this.mProgressView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        this.mProgressView.setBackgroundColor(0);

        this.addView(this.mProgressView);
    }

    @Override
    public void release()
    {
        super.release();

        this.releaseImage(this.mTrackImage);
        this.mTrackImage = null;

        this.releaseImage(this.mProgressImage);
        this.mProgressImage = null;
    }

    /**
     * Uses content-size, else the track image's size, with no other fallback and no clamping to
     * the frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        Size size = helper.resolveSizeForProperty("content-size");
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
            String image = helper.valueForProperty("track-image");
            if (image.length() > 0) {
                size = (PapyrusObjectView.getSizeForImageNamed(image, helper));
            }
        }

        return size;
    }

    public float getMinValue()
    {
        return this.mMinValue;
    }

    public float getMaxValue()
    {
        return this.mMaxValue;
    }

    public float getProgress()
    {
        return this.mProgress;
    }

    public int getTrackColor()
    {
        return this.mTrackColor;
    }

    public UIImage getTrackImage()
    {
        return this.mTrackImage;
    }

    public int getProgressColor()
    {
        return this.mProgressColor;
    }

    public UIImage getProgressImage()
    {
        return this.mProgressImage;
    }

    public boolean invertsValue()
    {
        return this.mInvertsValue;
    }

    //===========================================================

    public void setMinValue(float minValue)
    {
        this.mMinValue = minValue;
        this.updateStatus();
    }

    public void setMaxValue(float maxValue)
    {
        this.mMaxValue = maxValue;
        this.updateStatus();
    }

    public void setProgress(float progress)
    {
        this.mProgress = progress;
        this.updateStatus();
    }

    public void setInvertsValue(boolean invertsValue)
    {
        this.mInvertsValue = invertsValue;
        this.updateStatus();
    }

    public void setTrackColor(int trackColor)
    {
        this.mTrackColor = trackColor;
        // Color 0 is skipped, so the previous drawable stays and a fully transparent color cannot
        // be applied this way.
        if (this.mTrackColor != 0) {
            this.mProgressView.setTrackImageDrawable(new ColorDrawable(this.mTrackColor));
        }
    }

    public void setTrackImage(UIImage trackImage)
    {
        // A null image releases the old one but leaves the current drawable in place.
        this.releaseImage(this.mTrackImage);
        this.mTrackImage = this.retainImage(trackImage);
        if (this.mTrackImage != null) {
            Drawable drawable = this.mTrackImage.getDrawable();
            this.mProgressView.setTrackImageDrawable(drawable);
        }
    }

    public void setProgressColor(int progressColor)
    {
        this.mProgressColor = progressColor;
        if (this.mProgressColor != 0) {
            this.mProgressView.setProgressImageDrawable(new ColorDrawable(this.mProgressColor));
        }
    }

    public void setProgressImage(UIImage progressImage)
    {
        this.releaseImage(this.mProgressImage);
        this.mProgressImage = this.retainImage(progressImage);
        if (this.mProgressImage != null) {
            Drawable drawable = this.mProgressImage.getDrawable();
            this.mProgressView.setProgressImageDrawable(drawable);
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties)
    {
        super.setProperties(properties);

        // Each key re-runs updateStatus in map order, so min can briefly exceed max; the guard in
        // updateStatus then skips the update.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("min-value")) {
                this.setMinValue(NSString.floatValue(value));
            } else if (key.equals("max-value")) {
                this.setMaxValue(NSString.floatValue(value));
            } else if (key.equals("progress")) {
                this.setProgress(NSString.floatValue(value));
            }
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // Each setter calls updateStatus, so the intermediate states here are covered by the
        // clamping and the max > min guard.
        // The progress is read before max is set: once max is positive, valueForProperty answers
        // the fields, not the object.
        float progress = this.floatValueForProperty("progress", 0.0f);
        this.setMinValue(this.floatValueForProperty("min-value", 0.0f));
        this.setMaxValue(this.floatValueForProperty("max-value", 1.0f));
        this.setProgress(progress);
        this.setInvertsValue(this.boolValueForProperty("inverts-value", false));

        // Colors are applied before images so that an image, when given, replaces the color
        // drawable.
        this.setTrackColor(this.colorForProperty("track-color", 0));
        this.setProgressColor(this.colorForProperty("progress-color", 0));

        this.setTrackImage(this.imageForProperty("track-image", false));
        this.setProgressImage(this.imageForProperty("progress-image", false));
    }

    @Override
    public String valueForProperty(String property)
    {
        // While max is zero or less, the object's own values are returned.
        if (this.mMaxValue > 0) {
            if (property.equals("min-value")) {
                return NSString.getStringWithDouble(this.mMinValue);
            } else if (property.equals("max-value")) {
                return NSString.getStringWithDouble(this.mMaxValue);
            } else if (property.equals("progress")) {
                return NSString.getStringWithDouble(this.mProgress);
            }
        }

        return super.valueForProperty(property);
    }

    //===========================================================

    @Override
    public String getValue()
    {
        // "%f" gives six decimals in the default locale, so 0.25 becomes "0.250000".
        return String.format("%f", this.mProgress);
    }

    //===========================================================

    @Override
    public void updateStatus()
    {
        super.updateStatus();

        // Inversion mirrors the value within the range. With min 2, max 10 and progress 3 the
        // value is 9, which shows as (9-2)/8 = 0.875.
        float progress = this.mInvertsValue ? this.mMaxValue + this.mMinValue - this.mProgress : this.mProgress;
        // Out-of-range values are clamped: with min 0, max 1 and progress 1.5 the bar shows 1.0.
        progress = Math.max(progress, this.mMinValue);
        progress = Math.min(progress, this.mMaxValue);

        // When max is not above min the bar keeps its previous fraction, which also avoids
        // dividing by zero.
        if (this.mMaxValue > this.mMinValue) {
            this.mProgressView.setProgressValue((progress - this.mMinValue) / (this.mMaxValue - this.mMinValue));
        }
    }
}
