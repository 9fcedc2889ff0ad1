/*
 * Lays out a vertical stack of editor blocks inside a scroll view that fills the view. mBlockArray
 * holds the blocks in top-to-bottom order, and each insert or remove calls layoutBlocksAnimated,
 * which places them at full width with mBlockSpacing gaps and sets the scroll content size. Text
 * blocks report editing back through the delegate methods here, and a return key splits text into
 * one block per line. A long press on a draggable block starts a drag by disabling the gesture
 * recognizers, and endDraggingBlock turns them on again.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGeometry;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILongPressGestureRecognizer;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusEditorView extends PapyrusObjectView implements PapyrusEditorTextBlock.Delegate, UIScrollView.Delegate {

    private BKScrollView mScrollView;
    /**
     * Order in this list is the order on screen; layout, hit testing and drop indexes all walk it
     * from the top.
     */
    private ArrayList<PapyrusEditorBlock> mBlockArray;
    /**
     * The text block now being edited; it is set on begin-editing and cleared only by that same
     * block's end-editing.
     */
    private PapyrusEditorBlock mResponderBlock;
    /**
     * Checked by the long-press handler so a second drag cannot start while one is under way.
     */
    private PapyrusEditorDraggableBlock mDraggingBlock;
    private PapyrusEditorDropArea mDropArea;
    private UIFont mFont;
    private float mBlockSpacing;
    /**
     * True while an animated layout is running; set inside the animation and cleared in its
     * completion.
     */
    private boolean mLayoutingBlocks;
    /**
     * Set from the lazy-loading property; it is true only when lazy-loading is false.
     */
    private boolean mLoadsImmediately;

    public PapyrusEditorView(Context context, Rect frame) {
        super(context,frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0.0f, 0.0f);
    }

    private void initLongPressRecognizer() {
        UIGestureRecognizer recognizer = new UILongPressGestureRecognizer();
        // The action is given as the method name string, matching
        // didLongPressWithGestureRecognizer below.
        recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        this.addGestureRecognizer(recognizer);
    }

    public void beginDraggingBlockAtPoint(PapyrusEditorDraggableBlock block, Point point) {
        // Turns off every gesture recognizer on this view, the long-press one included, until
        // endDraggingBlock turns them back on.
        this.disableGestureRecognizer();
    }

    @Override
    public void blockDidRequestToLayout(PapyrusEditorBlock block) {
        this.layoutBlocksAnimated(false);
    }

    public PapyrusEditorImageBlock createImageBlockWithImage(UIImage image) {
        // The size is worked out against the whole editor bounds; the final frame comes from the
        // next layout.
        Size size = PapyrusEditorImageBlock.getSizeWithImage(image, this.getBounds().size());
        PapyrusEditorImageBlock block = new PapyrusEditorImageBlock(this.getContext(),new Rect(size));
        block.setDelegate(this);
        return block;
    }

    public PapyrusEditorTextBlock createTextBlockWithText(String text) {
        Size size = PapyrusEditorTextBlock.getSizeWithText(text, this.getBounds().size(), mFont);
        PapyrusEditorTextBlock block = new PapyrusEditorTextBlock(getContext(),new Rect(size));
        block.setDelegate(this);
        return block;
    }

    @Override
    public void didActivate() {
        super.didActivate();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // Each loaded object starts with one empty text block appended at the end;
        // becomeFirstResponder is called here and again inside the insert.
        PapyrusEditorTextBlock block = this.createTextBlockWithText("");
        block.becomeFirstResponder();
        this.insertBlockAfterBlock(block, null);
    }

    public void didLongPressWithGestureRecognizer(UIGestureRecognizer recognizer) {
        if (recognizer.getState() == UIGestureRecognizer.State.Begin) {
            // The scroll view's location stays put as it scrolls, so its content offset turns the
            // point into the content coordinates of the block frames.
            Point point = recognizer.getLocationInView(mScrollView);
            point.x += mScrollView.getContentOffset().x;
            point.y += mScrollView.getContentOffset().y;
            PapyrusEditorDraggableBlock block = this.getDraggableBlockAtPoint(point);
            // A press on a block that is not draggable, or on empty space, finds null and does
            // nothing.
            if (block != null && mDraggingBlock == null) {
                this.beginDraggingBlockAtPoint(block,point);
            }
        }
    }

    public void disableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : this.getGestureRecognizers()) {
            recognizer.setEnabled(false);
        }
    }

    public void dismissDropArea() {
    }

    public void dragBlockAtPoint(Point point) {
    }

    public void enableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : this.getGestureRecognizers()) {
            recognizer.setEnabled(true);
        }
    }

    public void endDraggingBlock() {
        this.enableGestureRecognizer();
    }

    public void ensureBlockVisible(PapyrusEditorBlock block, boolean animated) {
        // Scrolls only when the block reports that it is not visible, so a visible block keeps the
        // current offset.
        if (!block.isVisible())
            mScrollView.scrollRectToVisible(block.getFrame(), animated);
    }

    public Rect getAboveHalfRectForBlock(PapyrusEditorBlock block) {
        float x = block.getFrame().x;
        float y = block.getFrame().y;
        float w = block.getBounds().width;
        // Ceil makes the two halves overlap on odd heights: for height 11, above covers y to y+6
        // and below starts at y+5, also 6 tall.
        float h = (float)Math.ceil(block.getBounds().height / 2.0f);
        return new Rect(x,y,w,h);
    }

    public Rect getBelowHalfRectForBlock(PapyrusEditorBlock block) {
        float x = block.getFrame().x;
        // Floor of half the height, so for height 11 this half begins 5 below the top.
        float y = block.getFrame().y + (float)Math.floor(block.getBounds().height / 2.0f);
        float w = block.getBounds().width;
        float h = (float)Math.ceil(block.getBounds().height / 2.0f);
        return new Rect(x,y,w,h);
    }

    public float getBlockSpacing() {
        return mBlockSpacing;
    }

    public PapyrusEditorDraggableBlock getDraggableBlockAtPoint(Point point) {
    	for (PapyrusEditorBlock block : mBlockArray) {
    		// The first block whose frame holds the point decides the result; if it is not
    		// draggable the answer is null, and later blocks are not checked.
    		if (block.getFrame().contains(point)) {
    			if (block instanceof PapyrusEditorDraggableBlock) {
    				return (PapyrusEditorDraggableBlock)block;
                } else {
    				return null;
                }
            }
        }
        return null;
    }

    public UIFont getFont() {
        return mFont;
    }

    /**
     * Above half gives index i and below half gives i+1, and above is tested first, so the overlap
     * row on odd heights counts as above. Example: a point in the lower half of block 0 gives 1,
     * the slot between blocks 0 and 1. A point outside every block, including the spacing gaps,
     * falls through to the end slot.
     */
    public int getIndexOfDropAreaAtPoint(Point point) {
    	for (int i=0; i<mBlockArray.size(); i++) {
            PapyrusEditorBlock block = mBlockArray.get(i);
            if (this.getAboveHalfRectForBlock(block).contains(point)) {
                return i;
            }
            if (this.getBelowHalfRectForBlock(block).contains(point)) {
                return i+1;
            }
        }
        return mBlockArray.size();
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mBlockArray = new ArrayList<PapyrusEditorBlock>();
        // The long-press recognizer is attached here along with the empty block list, so both
        // exist before any object is loaded.
        this.initLongPressRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mScrollView = new BKScrollView(this.getContext(), this.getBounds());
        // flexible width and height
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        // The scroll view does not resize its subviews; block frames change only through
        // layoutBlocksAnimated.
        mScrollView.setAutoresizesSubview(false);
        mScrollView.setClipsToBounds(true);
        this.addView(mScrollView);
    }

    public void insertBlockAfterBlock(PapyrusEditorBlock block, PapyrusEditorBlock followingBlock) {
        // With no reference block the new block goes last; a reference not in the list makes
        // indexOf return -1, so the block lands first.
        int index = (followingBlock!=null) ? mBlockArray.indexOf(followingBlock)+1 : mBlockArray.size();
        mBlockArray.add(index,block);
        mScrollView.addView(block);
        // The new block takes focus before layout; for a text block this passes on to its text
        // view.
        block.becomeFirstResponder();
        this.layoutBlocksAnimated(false);
    }

    public void insertBlockBeforeBlock(PapyrusEditorBlock block, PapyrusEditorBlock followingBlock) {
        // A null reference puts the block at the top; a reference not in the list gives -1, which
        // ArrayList.add rejects with IndexOutOfBoundsException.
        int index = (followingBlock!=null) ? mBlockArray.indexOf(followingBlock) : 0;
        mBlockArray.add(index,block);
        mScrollView.addView(block);
        block.becomeFirstResponder();
        this.layoutBlocksAnimated(false);
    }

    public void layoutBlocksAnimated(boolean animated) {
        // Blocks start one spacing below the top. With spacing 8 and heights 20 and 30, the frames
        // start at 8 and 36, and the content height becomes 36+30+8 = 74, which leaves one spacing
        // below the last block.
        float y = mBlockSpacing;
        final float w = this.getBounds().width;
        for (final PapyrusEditorBlock block : mBlockArray) {
            final float h = block.getHeightThatFits();
            // Animation needs both the flag and the block's own opt-in; the base block opts out,
            // so by default each frame is set at once.
            if (animated && block.animatesWhenLayout()) {
                final float finalY = y;
                BKAnimator.animateWithDuration(200,new Runnable() {
                    @Override
                    public void run() {
                        // Width and height are captured as final copies, so each animated block
                        // gets the values from its own pass of the loop.
                        block.setFrame(new Rect(0.0f, finalY, w, h));
                        PapyrusEditorView.this.mLayoutingBlocks = true;
                    }
                }, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        PapyrusEditorView.this.mLayoutingBlocks = false;
                    }
                });
            } else {
                block.setFrame(new Rect(0.0f, y, w, h));
            }
            // y moves on by height plus spacing whether or not this block animates, so later
            // blocks are placed at their final positions.
            y += (h + mBlockSpacing);
        }
        // The inset is read before the content size changes and written back afterwards, so the
        // inset set before this call stays in place.
        UIGeometry.UIEdgeInsets contentInset = mScrollView.getContentInset();
        mScrollView.setContentSize(new Size(this.getBounds().width, y));
        mScrollView.setContentInset(contentInset);
    }

    public void locateDropAreaAtPoint(Point point) {
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams params) {
        super.performAction(actionName, params);
    }

    public void removeBlock(PapyrusEditorBlock block) {
        // The block is detached and dropped from the list before relayout; a block not in the list
        // is only detached, and the list is left as it was.
        block.removeFromSuperview();
        mBlockArray.remove(block);
        this.layoutBlocksAnimated(false);
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    public void setBlockSpacing(float spacing) {
        mBlockSpacing = spacing;
    }

    public void setFont(UIFont font) {
        mFont = font;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Font and spacing come through the helper; lazy-loading defaults to true, so
        // mLoadsImmediately stays false unless the object turns lazy loading off.
        this.setFont(helper.resolveFontForProperty("font","1"));
        this.setBlockSpacing(helper.resolveLengthForProperty("block-spacing"));
        mLoadsImmediately = !this.boolValueForProperty("lazy-loading",true);
    }

    @Override
    public void textBlockDidBeginEditing(PapyrusEditorTextBlock block) {
        // The block is scrolled into view, with animation, as soon as editing begins.
        this.ensureBlockVisible(block,true);
        mResponderBlock = block;
    }

    @Override
    public void textBlockDidChange(PapyrusEditorTextBlock block) {
        // Every text change relays out all blocks, because the block's fitting height may have
        // grown or shrunk.
        this.layoutBlocksAnimated(false);
    }

    @Override
    public void textBlockDidEndEditing(PapyrusEditorTextBlock block) {
        // The guard keeps a late end event from a different block from clearing the block that is
        // being edited now.
        if (mResponderBlock == block) {
            mResponderBlock = null;
        }
    }

    @Override
    public void textBlockDidInputReturnKeyWithText(PapyrusEditorTextBlock block, String text) {
        // Example with "a\nb": the first pass inserts "a" before the block and keeps "b". The
        // second pass finds no break, inserts "b" before the block and then removes the block. The
        // result is "a" then "b", in typed order, because each piece is inserted directly before
        // the same block.
        for (;;) {
            // Each pass cuts off the text before the first line break as a new block before the
            // original block, then carries on with the text after that break.
            NSRange range = NSString.getRangeOfString(text,"\n");
            // no more line breaks left
            if (range.location == BaseKit.NotFound) {
                PapyrusEditorTextBlock newBlock = this.createTextBlockWithText(text);
                this.insertBlockBeforeBlock(newBlock, block);
                // The block the return key was typed in is removed only once every piece is in
                // place. Each insert has already given focus to its own new block.
                this.removeBlock(block);
                this.layoutBlocksAnimated(false);
                break;
            } else {
                PapyrusEditorTextBlock newBlock = this.createTextBlockWithText(NSString.getSubstringToIndex(text,(int)range.location));
                this.insertBlockBeforeBlock(newBlock, block);
                // Text after the break starts at the end of the range, so the break character
                // itself goes into neither block.
                text = NSString.getSubstringFromIndex(text,(int)range.getMax());
            }
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        super.touchesCancelled(event);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        super.touchesMoved(event);
    }

}
