/*
 * Declares the operations UITextView implements: frame geometry set and read as float points,
 * sizes and rects, plus transform, alpha and hidden state, size fitting, removal from the parent,
 * zoom and back-key handling, and a release step for teardown.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public interface UIViewBase {
    void setOrigin(Point point);
    void setBounds(Rect bounds);
    void setFrame(Rect frame);
    void setCenter(Point center);
    void setTransform(CGAffineTransform transform);

    Point getOrigin();
    Point getCenter();
    Rect getBounds();
    Rect getFrame();
    CGAffineTransform getTransform();

    void sizeToFit();
    void removeFromSuperview();
    Size getSizeThatFits(Size size);

    void setAlpha(float alpha);
    float getAlpha();

    void setHidden(boolean hidden);
    boolean isHidden();

    float zoomTo(UIScrollView scrollView, float newScale, Point translation);
    boolean handleBackPressed(boolean backKeyPressed);
    void release();
}
