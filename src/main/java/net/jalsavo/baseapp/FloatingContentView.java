/*
 * Hosts one content view in its own overlay window and lets the user drag that window around the
 * screen. addToWindow sizes the view and its content to a frame and converts the frame into window
 * layout params, shifting y up by the status bar height. It then adds the window and records that
 * position as the drag base. Each drag adds the finger's travel since touchesBegan to that base,
 * clamps the result to the screen and updates the window layout. Ending or cancelling the touch
 * saves the new position as the next base, so addToWindow must run before any touch handling.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class FloatingContentView extends BKView {

    /**
     * Screen location where the current drag began; each move measures its distance from this
     * point.
     */
    private Point mTouchPoint;
    /**
     * Window position at the start of the current drag, which the drag distance is added to.
     */
    private Point mContentOffset;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;

    private View mContentView;

    public FloatingContentView(Context context) {
        super(context);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mWindowManager = (WindowManager) BaseKit.getSystemService(Context.WINDOW_SERVICE);

        // The WRAP_CONTENT sizes are replaced by the frame size in addToWindow. FLAG_NOT_FOCUSABLE
        // keeps key input with other windows, and TRANSLUCENT lets transparent areas show through.
        mLayoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            getLayoutType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        );
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the
        // clamping below relies on.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    }

    private int getLayoutType() {
        // From Android O, app overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions
        // use TYPE_PHONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
            WindowManager.LayoutParams.TYPE_PHONE;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setContentView(View contentView) {
        addView(contentView);
        mContentView = contentView;
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        super.touchesBegan(event);
        mTouchPoint = UIView.getScreenLocation(event);
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        super.touchesMoved(event);
        Point touchPoint = UIView.getScreenLocation(event);
        Size screenSize = BaseKit.getScreenSize();

        float distanceX = touchPoint.x - mTouchPoint.x;
        float distanceY = touchPoint.y - mTouchPoint.y;

        // Example: a base of (100, 200) and a drag of (+50, -250) gives x 150 and y 0 after the
        // lower clamp; on a 1080-wide screen with a 300-wide window, x can reach at most 780.
        mLayoutParams.x = (int)Math.max(mContentOffset.x + distanceX, 0);
        mLayoutParams.x = (int)Math.min(mLayoutParams.x, screenSize.width - mLayoutParams.width);
        mLayoutParams.y = (int)Math.max(mContentOffset.y + distanceY, 0);
        mLayoutParams.y = (int)Math.min(mLayoutParams.y, screenSize.height - mLayoutParams.height);
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
        // Saving the final position lets the next drag continue from where the window now is
        // instead of jumping back.
        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        super.touchesCancelled(event);
        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }

    public void addToWindow(Rect frame) {
        float statusBarHeight = BaseKit.getStatusBarHeight();

        setFrame(frame);
        if (mContentView != null) {
            UIView.setFrame(mContentView, getBounds());
        }

        mLayoutParams.width = (int)frame.width;
        mLayoutParams.height = (int)frame.height;
        mLayoutParams.x = (int)frame.x;
        // Frame y is lowered by the status bar height for the window, so frame y 300 with a
        // 60-pixel bar places the window at y 240.
        mLayoutParams.y = (int)(frame.y - statusBarHeight);

        mWindowManager.addView(this, mLayoutParams);
        // Sets the first drag base; touches before this call have no base to add to.
        mContentOffset = new Point(mLayoutParams.x, mLayoutParams.y);
    }

    public void removeFromWindow() {
        mWindowManager.removeView(this);
    }
}
