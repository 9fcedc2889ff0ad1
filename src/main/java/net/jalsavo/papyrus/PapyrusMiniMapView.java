/*
 * Embeds a small, non-interactive map in a book object and expands it to fill the host view when
 * tapped. A tap while small moves the map view from this view into the host view at the same
 * screen position, animates it to the host bounds, enables map interaction and freezes the book
 * view. The close button or back key animates it back to its saved frame, returns it to this view
 * and unfreezes the book. mMapMaximized tells which state holds, and mZooming is true while either
 * animation runs. Location, zoom and placemark come from the object's properties and reach the map
 * on the next layout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKMapView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusMiniMapView extends PapyrusObjectView {

    private BKGeometry.BKGeoLocation mLocation;
    private BKMapView.BKPlaceMark mPlaceMark;
    private int mZoomLevel;
    private BKMapView mMapView;
    private UIButton mCloseButton;
    private BKView mHighlightView;
    /**
     * Map frame in host coordinates, saved when the map moves to the host view; restoreMap
     * animates back to it.
     */
    private Rect mNormalMapFrame;
    private boolean mZooming;
    private boolean mMapMaximized;

    public PapyrusMiniMapView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Acts only while the map is still inside this view, so a later call after the move does
     * nothing. The frame is converted to host coordinates first, so the map keeps its place on
     * screen when it changes parent.
     */
    private void attachMapToHostView()
    {
        ViewGroup hostView = this.getHostView();

        if (UIView.isDescendantOfView(mMapView, this)) {
            mMapView.setFrame(this.convertRect(mMapView.getFrame(), hostView));
            mNormalMapFrame = mMapView.getFrame();
            hostView.addView(mMapView);
        }
    }

    /**
     * Asks the enclosing book view, if one is found, to freeze. unfreezeBookView reverses this
     * with the same second argument.
     */
    private void freezeBookView()
    {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0.0f, 0.0f);
    }

    /**
     * The recognizer calls didTapWithGestureRecognizer by name, so that method name must stay as
     * it is. This view is its delegate, so gestureRecognizerShouldReceiveTouch filters its
     * touches.
     */
    private void initTapRecognizer()
    {
        UITapGestureRecognizer recognizer = new UITapGestureRecognizer();
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(recognizer);
    }

    /**
     * Does nothing unless attachMapToHostView has already moved the map into the host view.
     * Interaction and the maximized flag switch on at once, while the close button and placemark
     * appear only when the grow animation completes.
     */
    private void maximizeMap()
    {
        final ViewGroup hostView = this.getHostView();

        if (UIView.isDescendantOfView(mMapView, hostView)) {

            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    // in animation block
                    mMapView.setFrame(UIView.getBounds(hostView));
                    mMapView.setBackgroundColor(Color.BLACK);
                }
            }, new RunBlock() {
                public void run(Object obj) {
                    mMapView.showPlaceMark();
                    mCloseButton.setHidden(false);

                    // in completion block
                    mZooming = false;
                }
            });

            mMapView.setUserInteractionEnabled(true);
            mMapMaximized = true;
            mZooming = true;

            if (this.getDelegate() != null) {
                this.getDelegate().objectViewWillMaximizeContent(this);
            }
        }
    }

    /**
     * Reverses attachMapToHostView: converts the frame from host coordinates back into this
     * view's, adds the map back, then raises the highlight overlay above it so press feedback
     * stays visible.
     */
    private void putMapBackInPlace()
    {
        ViewGroup hostView = this.getHostView();

        if (UIView.isDescendantOfView(mMapView, hostView)) {
            mMapView.setFrame(UIView.convertRect(mMapView.getFrame(), hostView, this));
            this.addView(mMapView);
            this.bringChildToFront(mHighlightView);
        }
    }

    /**
     * Uses the same guard as maximizeMap. The placemark and close button hide and interaction
     * stops as the shrink begins. Only when it completes does the map return to this view, so it
     * animates in host coordinates toward mNormalMapFrame.
     */
    private void restoreMap()
    {
        final ViewGroup hostView = this.getHostView();

        if (UIView.isDescendantOfView(mMapView, hostView)) {

            BKAnimator.animateWithDuration(300L, new Runnable() {
                public void run() {
                    // in animation block
                    mMapView.setFrame(mNormalMapFrame);
                    mMapView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, new RunBlock() {
                public void run(Object obj) {
                    mMapView.showPlaceMark();
                    PapyrusMiniMapView.this.putMapBackInPlace();

                    // in completion block
                    mZooming = false;
                }
            });

            mMapView.hidePlaceMark();
            mCloseButton.setHidden(true);
            mMapView.setUserInteractionEnabled(false);
            mMapMaximized = false;
            mZooming = true;

            if (this.getDelegate() != null) {
                this.getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    private void unfreezeBookView()
    {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Follows the same restore-then-unfreeze order as the back key path in handleBackPressed.
     */
    public void closeButtonPressed(View sender)
    {
        this.restoreMap();
        this.unfreezeBookView();
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer)
    {
        // The first tap only expands the map; once it is maximized, taps go to the superclass
        // handling.
        if (!mMapMaximized) {
            this.attachMapToHostView();
            this.maximizeMap();
            this.freezeBookView();
            return;
        }

        super.didTapWithGestureRecognizer(recognizer);
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent event)
    {
        // Only tap recognizers may receive touches; every other recognizer is refused.
        if (recognizer instanceof UITapGestureRecognizer) {
            return true;
        }

        return false;
    }

    public BKGeometry.BKGeoLocation getLocation() {
        return mLocation;
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed)
    {
        // While the map is maximized, the back key closes it and is consumed by returning true;
        // otherwise the superclass decides.
        if (mMapMaximized) {
            this.restoreMap();
            this.unfreezeBookView();
            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();
        this.initTapRecognizer();
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        // The map fills this view and starts non-interactive, so taps reach this view's recognizer
        // instead of moving the map.
        mMapView = new BKMapView(getContext(), this.getBounds());
        mMapView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(false);
        addView(mMapView);

        // Semi-transparent black overlay, added after the map so it sits on top; the touch
        // handlers show it while the view is pressed.
        mHighlightView = new BKView(this.getContext(), getBounds());
        mHighlightView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mHighlightView.setBackgroundColor(Color.argb(128,0,0,0));
        mHighlightView.setHidden(true);
        addView(mHighlightView);

        mCloseButton = new UIButton(getContext());
        mCloseButton.setAutoresizingMask(UIViewAutoresizingNone);
        mCloseButton.setHidden(true);

        UIImage closeImage = UIImage.getResourceImageNamed("minimap_btn_close");
        mCloseButton.setImageForState(closeImage, 0);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed", 2);
        // The close button lives inside the map view, so it travels with the map between this view
        // and the host.
        mMapView.addView(mCloseButton);
    }

    @Override
    public void layoutSubviews()
    {
        super.layoutSubviews();

        // The state 0 image sets the button's size, so that image must be present.
        Size buttonSize = mCloseButton.getImageForState(0).getSize();
        float buttonRightMargin = DisplayUtils.DP2PX(10);
        float buttonTopMargin = DisplayUtils.DP2PX(10);
        // The button sits 10dp in from the map's left and top edges. Its frame is rewritten only
        // when its size no longer matches the image.
        float x = buttonRightMargin;
        float y = buttonTopMargin;
        float w = buttonSize.width;
        float h = buttonSize.height;

        if (!mCloseButton.getBounds().equals(new Size(w, h))) {
            mCloseButton.setFrame(new Rect(x, y, w, h));
        }

        // Each layout pushes the current location, zoom and placemark to the map; the setters
        // below call requestLayout to get here.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
    }

    @Override
    public void release()
    {
        super.release();
    }

    public void setLocation(BKGeometry.BKGeoLocation location) {
        mLocation = location;
        this.requestLayout();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // Each property falls back to a built-in default when absent: the coordinates given here,
        // and zoom level 17.
        BKGeometry.BKGeoLocation location = new BKGeometry.BKGeoLocation();
        location.latitude = this.doubleValueForProperty("latitude", 37.566535);
        location.longitude = this.doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = this.valueForProperty("tittle");
        placeMark.subtitle = this.valueForProperty("subtitle");
        placeMark.location = location;

        // Each setter requests layout, and the values reach the map together in layoutSubviews.
        this.setLocation(location);
        this.setZoomLevel(this.intValueForProperty("zoom-level", 17));
        this.setPlaceMark(placeMark);
    }

    public void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        this.requestLayout();
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        this.requestLayout();
    }

    @Override
    public void touchesBegan(MotionEvent event)
    {
        // Shows the overlay while pressed; touchesEnded and touchesCancelled hide it again.
        mHighlightView.setHidden(false);
    }

    @Override
    public void touchesCancelled(MotionEvent event)
    {
        mHighlightView.setHidden(true);
    }

    @Override
    public void touchesEnded(MotionEvent event)
    {
        mHighlightView.setHidden(true);
    }
}
