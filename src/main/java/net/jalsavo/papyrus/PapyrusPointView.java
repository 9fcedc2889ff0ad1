/*
 * Draws a line from this point to another point view in the same peer group while a touch drags
 * across the host view, and reports when the two are joined. The host view drives the touch
 * methods. Each move calls connectToPoint. On the first move of a drag it creates a line view in
 * the host and asks the delegate for the group's point views. It then stretches the line to the
 * touch, and when the touch enters a peer's touchable area it snaps the line to that peer's
 * center. The connection is recorded and the sound, connect hooks, input handling and action all
 * fire. Cancel or finish calls disconnect, which drops any unfinished line, fires the cancel hooks
 * and resets for the next drag. Multi-mode and allows-retry decide whether completed lines pile
 * up, are replaced by a new drag, or block further drags.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusPointView extends PapyrusInputControl
{
    private UIImage mImage;
    private float mLineWidth;
    private int mLineColor;
    private BKImageView mImageView;
    /**
     * Group name passed to the delegate to find peers; when null no peers are looked up, so a drag
     * draws a line that can never connect.
     */
    private String mPeerGroup;
    /**
     * When false at most one completed line is kept, and mAllowsRetry decides whether a new drag
     * replaces it or is refused.
     */
    private boolean mMultiMode;
    private boolean mAllowsRetry;
    /**
     * Zero or less makes the whole frame the touch target; a positive value makes a square of side
     * twice the radius around the center.
     */
    private float mTouchRadius;
    /**
     * Set once the current drag reaches a peer; connectToPoint ignores further moves until
     * disconnect clears it at the end of the drag.
     */
    private boolean mPeerConnected;

    /**
     * Line following the current drag; null between drags and right after it snaps to a peer.
     */
    private BKView mCurrentLineView;
    /**
     * Candidate peers for the current drag, filled from the delegate and emptied by disconnect so
     * each drag queries the group again.
     */
    private ArrayList<PapyrusPointView> mPeerViews;
    /**
     * Completed lines and the peers they reach, appended together so index i of each list belongs
     * to the same connection.
     */
    private ArrayList<PapyrusPointView> mConnectedViews;
    private ArrayList<BKView> mLineViews;
    
    public PapyrusPointView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        this.mPeerViews = new ArrayList<>();
        this.mConnectedViews = new ArrayList<>();
        this.mLineViews = new ArrayList<>();

        // Opaque black is the default; setObject keeps it unless "line-color" is given.
        this.mLineColor = Color.argb(255, 0, 0, 0);

        this.setBackgroundColor(0);
        // Touches reach this view only through the host view calling the touch methods below, each
        // of which takes the host view.
        this.setUserInteractionEnabled(false);
        this.setClipsToBounds(true);
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        this.mImageView = new BKImageView(this.getContext(), this.getBounds());
        this.mImageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        this.mImageView.setBackgroundColor(0);
        this.mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
        this.mImageView.setGravity(BKGeometry.BKGravity.Center);

        this.addView(this.mImageView);
    }

    @Override
    public void release()
    {
        super.release();

        for (BKView lineView : this.mLineViews) {
            lineView.release();
        }

        this.releaseImage(this.mImage);
        this.mImage = null;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        Size size = helper.resolveSizeForProperty("content-size");
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
            String image = helper.valueForProperty("image");
            if (image.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(image, helper);
            }
            // With no image named, the cache name for "url" is tried; a null URL leaves the name
            // empty and the default-image and default-size path is taken.
            if (image.length() == 0) {
                Uri url = helper.URLForProperty("url");
                if (url != null) {
                    image = helper.getImageCacheNameForURL(url);
                }
            }
            if (image.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(image, helper);
            }
            if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
                image = helper.valueForProperty("default-image");
                if (image.length() > 0) {
                    size = PapyrusObjectView.getSizeForImageNamed(image, helper);
                }
                if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
                    size = helper.resolveSizeForProperty("default-size");
                }
            }
        }

        // 영역 보정
        size.width = Math.min(size.width, frame.width);
        // Each side is clamped on its own: a 300x200 image in a 250x400 frame gives 250x200.
        size.height = Math.min(size.height, frame.height);

        return size;
    }

    public UIImage getImage()
    {
        return this.mImage;
    }

    public float getLineWidth()
    {
        return this.mLineWidth;
    }

    public int getLineColor()
    {
        return this.mLineColor;
    }

    public String getPeerGroup()
    {
        return this.mPeerGroup;
    }

    public boolean isMultiMode()
    {
        return this.mMultiMode;
    }

    public boolean allowsRetry()
    {
        return this.mAllowsRetry;
    }

    public float getTouchRadius()
    {
        return this.mTouchRadius;
    }

    public UIView.UIViewContentMode getScaleMode()
    {
        return this.mImageView.getScaleMode();
    }

    //===========================================================

    public void setImage(UIImage image)
    {
        // The image view switches to the new image before the old retained one is released; mImage
        // holds the reference that release() frees.
        this.mImageView.setImage(image);
        this.releaseImage(this.mImage);
        this.mImage = this.retainImage(image);
    }

    public void setImage(UIImage image, float duration)
    {
        // The duration is in seconds and becomes milliseconds, so 0.25 gives 250.
        this.mImageView.setImage(image, (long)(1000 * duration));
        this.releaseImage(this.mImage);
        this.mImage = this.retainImage(image);
    }

    public void setLineWidth(float lineWidth)
    {
        this.mLineWidth = lineWidth;
    }

    public void setLineColor(int lineColor)
    {
        this.mLineColor = lineColor;
    }

    public void setPeerGroup(String peerGroup)
    {
        this.mPeerGroup = peerGroup;
    }

    public void setMultiMode(boolean multiMode)
    {
        this.mMultiMode = multiMode;
    }

    public void setAllowsRetry(boolean allowsRetry)
    {
        this.mAllowsRetry = allowsRetry;
    }

    public void setTouchRadius(float radius)
    {
        this.mTouchRadius = radius;
    }

    public void setScaleMode(UIView.UIViewContentMode contentMode)
    {
        this.mImageView.setScaleMode(contentMode);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties)
    {
        super.setProperties(properties);

        // Only line-color and line-width are updated here; every other key is left to the
        // superclass.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("line-color")) {
                this.setLineColor(PapyrusObject.colorForValue(value));
            } else if (key.equals("line-width")) {
                this.setLineWidth(PapyrusObject.floatForValue(value));
            }
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        this.mImageView.lockLayout();
        {
            // A lazily loaded object gets a null image, clearing any earlier one.
            this.setImage(object.isLazyLoading() == false ? this.imageForProperty("image", this.isImageDownloadable()) : null);
            this.setScaleMode(this.contentModeForProperty("scale-mode", this.mImageView.getScaleMode()));

            // Defaults are no peer group, single mode and retry allowed.
            this.setPeerGroup(this.valueForProperty("peer-group", null));
            this.setMultiMode(this.boolValueForProperty("multi-mode", false));
            this.setAllowsRetry(this.boolValueForProperty("allows-retry", true));
            // Width and radius are lengths resolved by the helper; an unresolved radius of zero
            // falls back to the frame as touch target.
            this.setLineWidth(helper.resolveLengthForProperty("line-width"));
            this.setLineColor(this.colorForProperty("line-color", this.mLineColor));
            this.setTouchRadius(helper.resolveLengthForProperty("touch-radius"));
        }
        this.mImageView.commitLayout();

        this.requestLayout();
    }

    //===========================================================

    @Override
    public boolean isOwnerForTouchAtPoint(PapyrusSbmlView hostView, Point point)
    {
        // Disabled views, or points outside the touchable rect, fall back to the superclass rule;
        // connectToPoint applies this same test to every peer.
        if (this.isEnabled() && this.getTouchableRectForHostView(hostView).contains(point)) {
            return true;
        }

        return super.isOwnerForTouchAtPoint(hostView, point);
    }

    //===========================================================

    public float getAngleOfTwoPoints(Point point1, Point point2)
    {
        // Returns an angle in [0, 2π): atan2 gives (-π, π] and negatives are shifted up, so dx 0
        // and dy -10 give -π/2, returned as 3π/2.
        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;
        float radian = (float)Math.atan2(dy, dx);

        if (radian < 0) {
            radian += (float)(Math.PI * 2);
        }

        return radian;
    }

    public Rect getTouchableRectForHostView(PapyrusSbmlView hostView)
    {
        // With radius 20 and center (100, 50) in host coordinates the rect is (80, 30, 40, 40).
        if (this.mTouchRadius > 0) {
            Point p = UIView.convertPoint(this.getCenter(), (View)this.getParent(), hostView);
            Rect r = new Rect(p.x - this.mTouchRadius, p.y - this.mTouchRadius,
                    this.mTouchRadius * 2, this.mTouchRadius * 2);
            return r;
        }

        return UIView.convertRect(this.getFrame(), (View)this.getParent(), hostView);
    }

    public BKView createLineViewForHostView(PapyrusSbmlView hostView)
    {
        // The bar starts with zero length and lineWidth thickness, and layoutLineViewForPoint
        // stretches it. It is added to the host view so it can extend past this view, which clips
        // to its bounds.
        BKView lineView = new BKView(this.getContext(), new Rect(new Size(0.0F, this.mLineWidth)));

        lineView.setBackgroundColor(this.mLineColor);
        lineView.setUserInteractionEnabled(false);

        hostView.addView(lineView);

        return lineView;
    }

    public void layoutLineViewForPoint(BKView lineView, Point point)
    {
        // The start is this view's center in the line's parent coordinates, and point must already
        // be in that space; connectToPoint passes host coordinates, which matches because the line
        // lives in the host view.
        Point startPoint = UIView.convertPoint(this.getCenter(), (View)this.getParent(),
                (View)lineView.getParent());
        Point endPoint = point;

        float newCenterX = BKGeometry.centeredOffset(endPoint.x, startPoint.x, 2.0F, startPoint.x);
        float newCenterY = BKGeometry.centeredOffset(endPoint.y, startPoint.y, 2.0F, startPoint.y);
        // 라인의 길이를 구한다.
        float newHeight = (float)Math.sqrt(Math.pow((startPoint.x - endPoint.x), 2) +
                Math.pow((startPoint.y - endPoint.y), 2));
        // The distance becomes the bar's width and the angle its rotation: from (0, 0) to (30, 40)
        // the bar is 50 long and turned about 53.1 degrees.
        float newAngle = this.getAngleOfTwoPoints(startPoint, endPoint);

        // Size first, then center, then rotation, so the rotation turns a bar that is already
        // sized and placed.
        lineView.setFrame(new Rect(new Size(newHeight, this.mLineWidth)));
        lineView.setCenter(new Point(newCenterX, newCenterY));
        lineView.setRotation((float)Math.toDegrees(newAngle));
    }

    @Override
    public void clear()
    {
        // Removes completed lines and their peers only; an in-progress line and mPeerConnected are
        // left as they are before the clear hooks run.
        for (BKView lineView : this.mLineViews) {
            lineView.removeFromSuperview();
            lineView.release();
        }
        this.mLineViews.clear();
        this.mConnectedViews.clear();

        this.performActionWhenClear();
        this.performScriptWhenClear();
    }

    public void connectToPoint(PapyrusSbmlView hostView, Point point)
    {
        // Only one connection per drag.
        if (this.mPeerConnected == true) {
            return;
        }

        // In single mode without retry, once a line exists every further drag is ignored.
        if (this.mMultiMode == false && this.mLineViews.size() > 0 && this.mAllowsRetry == false) {
            return;
        }

        // The first move of a drag creates the line; later moves reuse it.
        if (this.mCurrentLineView == null) {
            this.mCurrentLineView = this.createLineViewForHostView(hostView);

            // In single mode with retry, starting a new drag throws away the previous connection
            // before drawing.
            if (this.mMultiMode == false && this.mAllowsRetry == true) {
                for (BKView templateLineView : this.mLineViews) {
                    templateLineView.removeFromSuperview();
                    templateLineView.release();
                }
                this.mLineViews.clear();
                this.mConnectedViews.clear();
            }

            // 연결이 가능한 그룹 아이디가 지정된 경우
            // 그룹에 속한 오브젝트 리스트를 조회하여 연결 가능한 객체를 뽑아낸다.
            if (this.mPeerGroup != null && this.mPeerViews.size() == 0) {
                // The view itself and views that are not point views are skipped.
                ArrayList<PapyrusObjectView> objectViews = this.getDelegate().objectViewGetObjectViewsForGroup(this, this.mPeerGroup);
                for (PapyrusObjectView objectView : objectViews) {
                    if (objectView == this) {
                        continue;
                    }

                    if (objectView instanceof PapyrusPointView) {
                        this.mPeerViews.add((PapyrusPointView)objectView);
                    }
                }
            }
        }

        // The line tracks the touch on every move, even on the move that then snaps it to a peer.
        this.layoutLineViewForPoint(this.mCurrentLineView, point);

        // 피어가 지정되어 있다면, 연결 가능 여부를 확인한다.
        for (PapyrusPointView peerView : this.mPeerViews) {
            // The first peer whose touch area contains the point wins, and the loop stops there.
            if (peerView.isOwnerForTouchAtPoint(hostView, point) == true) {
                Point peerPoint = UIView.convertPoint(peerView.getCenter(),
                        (View)peerView.getParent(), hostView);

                this.layoutLineViewForPoint(this.mCurrentLineView, peerPoint);

                // Moving the line into the completed list and nulling mCurrentLineView keeps
                // disconnect from removing it or firing the cancel hooks.
                this.mLineViews.add(this.mCurrentLineView);
                this.mConnectedViews.add(peerView);
                this.mCurrentLineView = null;
                this.mPeerConnected = true;

                // The hooks run after the connection is recorded, so the value and connected-views
                // they send include the new peer.
                this.playSoundForProperty("sound");
                this.performActionWhenConnect();
                this.performScriptWhenConnect();
                this.handleInput();
                this.invokeAction();
                break;
            }
        }
    }

    public void disconnect()
    {
        // Cancel hooks fire only when the drag ended without reaching a peer, since a successful
        // connect has already nulled the current line.
        if (this.mCurrentLineView != null) {
            this.mCurrentLineView.removeFromSuperview();
            this.mCurrentLineView.release();
            this.mCurrentLineView = null;

            this.performActionWhenCancel();
            this.performScriptWhenCancel();
        }
        // Forgetting peers and resetting the flag lets the next drag start fresh.
        this.mPeerViews.clear();
        this.mPeerConnected = false;
    }

    //===========================================================

    @Override
    public void startTouchingAtPoint(PapyrusSbmlView hostView, Point point)
    {
    }

    /**
     * Each move is forwarded to connectToPoint; starting a touch does nothing, and the line is
     * created on the first move.
     */
    @Override
    public void handleTouchingAtPoint(PapyrusSbmlView hostView, Point point)
    {
        this.connectToPoint(hostView, point);
    }

    @Override
    public void cancelTouchingAtPoint(PapyrusSbmlView hostView, Point point)
    {
        this.disconnect();
    }

    @Override
    public void finishTouchingAtPoint(PapyrusSbmlView hostView, Point point)
    {
        this.disconnect();
    }

    @Override
    public String getValue()
    {
        // Own value comes first, then each connected peer's getValue joined by commas: "A"
        // connected to "B" and "C" gives "A,B,C". A peer's value includes its own connections.
        ArrayList<String> v = new ArrayList<>(NSArray.getArrayWithObjects(new String[] { super.getValue() }));
        for (PapyrusPointView pointView : this.mConnectedViews) {
            v.add(pointView.getValue());
        }
        return NSString.joinValues(v, ",");
    }

    //===========================================================

    @Override
    public void performAction(String action, PapyrusActionParams actionParams)
    {
        // "connect" needs a "point"; without one nothing happens. The host id from "sbml" goes to
        // the delegate, which handles it as a touch.
        if (action.equals("connect")) {
            Point point = actionParams.pointForProperty("point");
            if (point != null) {
                String hostViewId = actionParams.valueForProperty("sbml");
                this.getDelegate().objectViewDidRequestToHandleTouchedPoint(this, hostViewId,
                        point);
            }
        } else if (action.equals("disconnect")) {
            this.disconnect();
        } else {
            super.performAction(action, actionParams);
        }
    }

    /**
     * The action receives the value and the connected peers' identifiers joined by commas.
     */
    public void performActionWhenConnect()
    {
        String action = this.valueForProperty("action-when-connect", null);
        if (action != null) {
            HashMap<String, Object> actionParams = this.paramsForProperty("params-when-connect");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(actionParams);
            dataActionParams.setValueForProperty("value", this.getValue());
            ArrayList<String> c = new ArrayList<>();
            for (PapyrusPointView pointView : this.mConnectedViews) {
                c.add(pointView.getIdentifier());
            }
            dataActionParams.setValueForProperty("connected-views", NSString.joinValues(c, ","));
            this.getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenConnect()
    {
        String code = this.valueForProperty("script-when-connect", null);
        if (code != null) {
            String form = this.valueForProperty("form-when-connect", null);
            HashMap<String, Object> formData = new HashMap<>();
            ArrayList<String> c = new ArrayList<>();
            for (PapyrusPointView pointView : this.mConnectedViews) {
                c.add(pointView.getIdentifier());
            }
            formData.put("value", this.getValue());
            // The script receives the identifiers as a list rather than a joined string.
            formData.put("connected-views", c);
            this.performScript(code, form, formData);
        }
    }

    public void performActionWhenCancel()
    {
        // Cancel hooks carry only the value.
        String action = this.valueForProperty("action-when-cancel", null);
        if (action != null) {
            HashMap<String, Object> actionParams = this.paramsForProperty("params-when-cancel");
            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(actionParams);
            dataActionParams.setValueForProperty("value", this.getValue());
            this.getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    public void performScriptWhenCancel()
    {
        String code = this.valueForProperty("script-when-cancel", null);
        if (code != null) {
            String form = this.valueForProperty("form-when-cancel", null);
            HashMap<String, Object> formData = new HashMap<>();
            formData.put("value", this.getValue());
            this.performScript(code, form, formData);
        }
    }
}
