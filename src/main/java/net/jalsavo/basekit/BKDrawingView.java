/*
 * Records finger strokes as paths and redraws them all into an offscreen bitmap on every draw,
 * with undo, redo and clear working on whole strokes. Each stroke keeps the points, pen width and
 * color it had when it began, so later pen changes do not restyle it. Touches add to the newest
 * stroke while it is live. done() freezes the drawing: touches then go to the superclass and
 * editing calls do nothing, until reset() empties the drawing and unfreezes it. The delegate hears
 * when a stroke ends or is cancelled.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKDrawingView extends BKView {
    /**
     * One stroke: its points in view coordinates, plus the pen width and color captured when it
     * began.
     */
    public class DrawingPath {
        public ArrayList<Point> touchPoints;
        public float penWidth;
        public int penColor;

        private DrawingPath() {}
    }

    public interface Delegate {
        void drawingViewDidDrawPath(BKDrawingView drawingView);
    }

    private Delegate mDelegate;
    private BitmapCanvas mBitmapCanvas;
    /**
     * Strokes in drawing order. Undo moves the last one to mUndoDrawingPaths and redo moves it
     * back, so both lists act as stacks.
     */
    private ArrayList<DrawingPath> mDrawingPaths;
    private ArrayList<DrawingPath> mUndoDrawingPaths;
    private float mPenWidth;
    private int mPenColor;
    /**
     * Points of the stroke in progress, shared with that stroke's entry in mDrawingPaths so that
     * appends show at once. It is null between strokes, which makes stray moves and ends skip the
     * append.
     */
    private ArrayList<Point> mTouchPoints;
    /**
     * Set by done() and cleared only by reset().
     */
    private boolean mDone;

    /**
     * Sized from the view's bounds at the time of the call; initAttributes calls it once.
     */
    private BitmapCanvas createBitmapCanvas() {
        Size size = getBounds().size();
        Bitmap bitmap = BitmapUtils.createBitmap(size, Bitmap.Config.ARGB_8888);
        return new BitmapCanvas(bitmap);
    }

    public BKDrawingView(Context context) {
        super(context);
    }

    public BKDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKDrawingView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Empties the redo stack too, so a cleared drawing cannot be brought back with redo.
     */
    public void clear() {
        if (!mDone) {
            if (mDrawingPaths.size() > 0) {
                mDrawingPaths.clear();
                mUndoDrawingPaths.clear();

                this.invalidate();
            }
        }
    }

    public void done() {
        mDone = true;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public UIImage getImage() {
        return UIImage.getImageWithView(this);
    }

    public int getPenColor() {
        return mPenColor;
    }

    public float getPenWidth() {
        return mPenWidth;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        this.setWillNotDraw(false);
        mTouchPoints = new ArrayList<Point>();
        mDrawingPaths = new ArrayList<DrawingPath>();
        mUndoDrawingPaths = new ArrayList<DrawingPath>();
        mBitmapCanvas = createBitmapCanvas();
        mPenWidth = 1.0f;
        mPenColor = Color.BLACK;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is cleared and every stroke is replayed each time, so undo and redo need only
        // change the lists and invalidate.
        Path path = new Path();
        mBitmapCanvas.clear();

        for (int i = 0; i < mDrawingPaths.size(); ++i) {
            DrawingPath drawingPath = mDrawingPaths.get(i);

            // A stroke with no points is skipped. One with a single point only moves the path and
            // adds no segment.
            if (drawingPath.touchPoints.size() <= 0) {
                continue;
            }

            {
                path.moveTo(drawingPath.touchPoints.get(0).x, drawingPath.touchPoints.get(0).y);

                for (int j = 1; j < drawingPath.touchPoints.size(); ++j) {
                    path.lineTo(drawingPath.touchPoints.get(j).x, drawingPath.touchPoints.get(j).y);
                }

                mBitmapCanvas.setStyle(Paint.Style.STROKE);
                mBitmapCanvas.setStrokeWidth(drawingPath.penWidth);
                mBitmapCanvas.setColor(drawingPath.penColor);
                mBitmapCanvas.drawPath(path);
                // Reset so that the next stroke starts a fresh path instead of adding to this one.
                path.reset();
            }
        }

        mBitmapCanvas.drawInCanvas(canvas, this.getBounds());
    }

    public void redo() {
        if (!mDone) {
            if (mUndoDrawingPaths.size() > 0) {
                mDrawingPaths.add((DrawingPath) NSArray.getLastObject(mUndoDrawingPaths));
                NSArray.removeLastObject(mUndoDrawingPaths);

                this.invalidate();
            }
        }
    }

    /**
     * Unlike clear, this works even after done() and unfreezes the view.
     */
    public void reset() {
        mDone = false;

        mDrawingPaths.clear();
        mUndoDrawingPaths.clear();

        this.invalidate();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setPenColor(int penColor) {
        mPenColor = penColor;
    }

    public void setPenWidth(float penWidth) {
        mPenWidth = penWidth;
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        if (mDone) {
            super.touchesBegan(event);
        } else {
            // A stroke keeps its touches: neither handed on to the next responder (a book view
            // would take the move for a swipe), nor taken over by a scrolling ancestor (a book's
            // page scroller) as its own drag. A finished drawing hands them on.
            getParent().requestDisallowInterceptTouchEvent(true);
            final Point locationInView = UIView.getLocationInView(event, this);
            // The stroke joins the list at touch-down, with a fresh point list, so it draws while
            // the finger moves.
            DrawingPath drawingPath = new DrawingPath();
            mTouchPoints = new ArrayList<Point>();
            mTouchPoints.add(locationInView);
            drawingPath.touchPoints = mTouchPoints;
            drawingPath.penWidth = mPenWidth;
            drawingPath.penColor = mPenColor;
            mDrawingPaths.add(drawingPath);

            this.invalidate();
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mDone) {
            super.touchesCancelled(event);
        } else {
            // The cancelled stroke stays in the list with the points gathered so far; only later
            // moves are cut off. The redo stack is left as it was.
            mTouchPoints = null;
            this.invalidate();

            if (mDelegate != null) {
                mDelegate.drawingViewDidDrawPath(this);
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (mDone) {
            super.touchesEnded(event);
        } else {
            final Point locationInView = UIView.getLocationInView(event, this);
            if (mTouchPoints != null) {
                mTouchPoints.add(locationInView);
            }
            mTouchPoints = null;
            // A finished stroke empties the redo stack, so drawing anew after an undo drops the
            // undone strokes.
            mUndoDrawingPaths.clear();

            this.invalidate();

            if (mDelegate != null) {
                mDelegate.drawingViewDidDrawPath(this);
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        if (mDone) {
            super.touchesMoved(event);
        } else {
            final Point locationInView = UIView.getLocationInView(event, this);
            if (mTouchPoints != null) {
                mTouchPoints.add(locationInView);
            }

            this.invalidate();
        }
    }

    public void undo() {
        if (!mDone) {
            if (mDrawingPaths.size() > 0) {
                // Works on whole strokes. With strokes A, B, C, undo leaves A, B and puts C on the
                // redo stack; redo then restores A, B, C.
                mUndoDrawingPaths.add((DrawingPath) NSArray.getLastObject(mDrawingPaths));
                NSArray.removeLastObject(mDrawingPaths);

                this.invalidate();
            }
        }
    }
}
