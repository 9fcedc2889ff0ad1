/*
 * Shows a map with a caption block at its bottom edge, configured from a document object's
 * properties. setObject reads location, zoom, place mark and caption styling through the property
 * helpers and feeds each into a setter; most setters store the value and request layout.
 * layoutSubviews then sizes the map, positions the caption view, and is the only place where
 * location, zoom and place mark reach the inner map. Caption text, fonts and alignment live in the
 * caption view itself, while the colors are kept both here and there. The child views exist only
 * after initSubviews, so caption setters and getters need it to have run first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKGeometry.BKGeoLocation;
import net.jalsavo.basekit.BKMapView;
import net.jalsavo.basekit.BKMapView.BKPlaceMark;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSText.NSTextAlignment;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.graphics.Font;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusMapView extends PapyrusObjectView {

    private BKMapView mMapView;
    private PapyrusCaptionView mCaptionView;
    private float mCaptionHeight;
    private boolean mInnerCaption;

    private BKGeoLocation mLocation;
    private int mZoomLevel;
    private BKPlaceMark mPlaceMark;

    private String mCaption;
    private String mSubCaption;
    private Font mCaptionFont;
    private Font mSubcaptionFont;

    private NSTextAlignment mCaptionAlignment;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    /**
     * Computes the size the layout should reserve from the object's properties. When content-size
     * is non-zero and inner-caption is set, it adds an 8 dp gap plus the caption height. That
     * height comes from caption-height or, if that is zero, is measured from caption, subcaption
     * and their fonts at the content width. For example, a 300x200 size with a 40 px caption,
     * where DP2PX(8) gives 16, grows to 300x256. A zero size is returned unchanged.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");

        float captionHeight = 0;

        if (EmptySizeTest.isSizeEqual(0,0, size) == false) {
            boolean isInnerCaption = helper.boolValueForProperty("inner-caption", false);
            if (isInnerCaption == true) {
                captionHeight = helper.resolveLengthForProperty("caption-height");
                // A zero caption-height means no fixed height, so the caption is measured instead.
                if (captionHeight == 0) {
                    String caption         = helper.valueForProperty("caption");
                    String subcaption      = helper.valueForProperty("subcaption");
                    UIFont captionFont     = helper.resolveFontForProperty("caption-font", "0.8");
                    UIFont subcaptionFont  = helper.resolveFontForProperty("subcaption-font", "0.6");
                    captionHeight = PapyrusCaptionView.getHeightThatFitsInWidth(size.width, caption, subcaption, captionFont, subcaptionFont);
                }

                if (captionHeight > 0) {
                    size.height += DisplayUtils.DP2PX(8.0f) + captionHeight;
                }
            }
        }

        return size;
    }

    /**
     * A fixed caption height wins. Otherwise the caption view, if it has no size yet, is given
     * this view's bounds and sized to fit, so the measurement has a width to wrap against.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        } else {
            if (EmptySizeTest.isSizeEqual(0,0, mCaptionView.getBounds().size())) {
                mCaptionView.setFrame(getBounds());
                mCaptionView.sizeToFit();
            }
            return mCaptionView.getHeightThatFits();
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // The caption view is measured only on a layout pass where it still has a zero size and no
        // fixed height is set; later passes reuse its current height.
        if (EmptySizeTest.isSizeEqual(0,0, mCaptionView.getBounds().size()) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = mCaptionHeight == 0 ? mCaptionView.getHeight() : mCaptionHeight;
        // Only an outer caption takes space from the map. An inner caption is placed over the
        // map's bottom part instead.
        boolean shouldAdjustBounds = captionHeight > 0 && mInnerCaption == false;

        float mapWidth = getBounds().width;
        // Example: bounds of 300x400, a 50 px outer caption and an 8 dp gap of 16 px give a
        // 300x334 map. The caption then sits at y 350, leaving the 16 px gap between them.
        float mapHeight = getBounds().height - (shouldAdjustBounds ? DisplayUtils.DP2PX(8.0f) + captionHeight : 0);
        if (mMapView.getBounds().equals(new Size(mapWidth, mapHeight)) == false) {
            mMapView.setFrame(new Rect(0, 0, mapWidth, mapHeight));
        }

        float captionViewY = getBounds().height - captionHeight;
        float captionViewWidth = getBounds().width;
        // The caption frame is reassigned only when its origin, width or height differs from the
        // target.
        if (mCaptionView.getOrigin().equals(new Point(0, captionViewY)) == false
                || mCaptionView.getBounds().width != captionViewWidth
                || mCaptionView.getBounds().height != captionHeight) {
            mCaptionView.setFrame(new Rect(0, captionViewY, captionViewWidth, captionHeight));
        }

        // Map state is pushed on every layout pass, which is why the map setters request layout
        // rather than updating the map directly.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
        mMapView.showPlaceMark();
    }

    public PapyrusMapView(Context context, Rect frame) {
        super(context, frame);
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public BKGeoLocation getLocation() {
        return mLocation;
    }

    public BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Defaults are opaque black text and a fully transparent caption background; setObject
        // falls back to these for its color properties.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
        mCaptionAlignment = NSTextAlignment.Left;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Children start with zero frames and no autoresizing, because layoutSubviews assigns
        // their frames explicitly.
        mMapView = new BKMapView(getContext(), new Rect(0, 0, 0, 0));
        mMapView.setAutoresizingMask(UIViewAutoresizingNone);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(true);
        this.addView(mMapView);

        // The caption view is added after the map, so it draws above it, which an inner caption
        // relies on.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSTextAlignment.Left);
        this.addView(mCaptionView);
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    @Override
    public void release() {
        super.release();

        mMapView.release();
        mCaptionView.release();
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);

        requestLayout();
    }

    /**
     * Alignment is stored only in the caption view, and the getter reads it back from there.
     */
    public void setCaptionAlignment(NSTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;

        requestLayout();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;

        if (mInnerCaption) {
            // An inner caption gets a translucent white backing so it stays readable over the map.
            // Switching back to an outer caption leaves this color in place.
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }

        requestLayout();
    }

    public void setLocation(BKGeoLocation location) {
        mLocation = location;

        requestLayout();
    }

    @Override
    public void setObject(PapyrusObject obj, PapyrusObjectHelper helper) {
        super.setObject(obj, helper);

        // A missing latitude or longitude falls back to fixed default coordinates, and a missing
        // zoom level falls back to 17.
        BKGeoLocation location = new BKGeoLocation();
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKPlaceMark placeMark = new BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        // The place mark shares the same location object that is stored in the view.
        placeMark.location = location;

        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        // A caption-height of 0 leaves the caption to be measured during layout.
        setCaptionHeight(floatValueForProperty("caption-height", 0.0f));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // This runs after setInnerCaption, so the configured or stored background color replaces
        // the translucent inner backing.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
    }

    public void setPlaceMark(BKPlaceMark placeMark) {
        mPlaceMark = placeMark;

        requestLayout();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);

        requestLayout();
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;

        requestLayout();
    }

}
