/*
 * Adds a highlight overlay to a tile cell. initAttributes looks up the child views tagged
 * "selectedView" and "contentView", and initSubviews starts the selected view fully transparent.
 * setHighlighted brings that overlay to the front and fades it in or out over a duration of 60.
 * setSelectedView swaps the overlay child and keeps it hidden unless the cell is highlighted. The
 * editing flag is only stored here.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

public abstract class BKTileViewCell extends BKView {
	
	private View mContentView;
	private View mSelectedView;
	
    private boolean mEditing;
    private boolean mHighlighted;
	
    // <Constructor>
    public BKTileViewCell(Context context) {
        super(context);
    }
    public BKTileViewCell(Context context, Rect rect) {
        super(context, rect);
    }
    public BKTileViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public BKTileViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // </Constructor>
    
    // <Methods>
	@Override
	public void initAttributes() {
		super.initAttributes();
		
		// The tag lookup finds children only if they already exist, which holds for cells inflated
		// from layout.
		mSelectedView = findViewWithTag("selectedView");
        mContentView = findViewWithTag("contentView");
	}
	
	@Override
	public void initSubviews() {
		super.initSubviews();
		
		// A missing tagged view is allowed; the cell then simply has no overlay.
		if (mSelectedView != null) mSelectedView.setAlpha(0.0f);
	}
	// </Methods>
	
	// <Properties>
	public View getContentView() {
		return mContentView;
	}
	public void setContentView(View contentView) {
		mContentView = contentView;
	}
	
	public View getSelectedView() {
		return mSelectedView;
	}
	public void setSelectedView(View selectedView) {
		// The previous overlay is removed from the hierarchy before the new one is added, and the
		// new view must not be null because it is used directly.
		if (mSelectedView != null) removeView(mSelectedView);
		
		mSelectedView = selectedView;
		if (mHighlighted == false) selectedView.setAlpha(0.0f);
		addView(mSelectedView);
	}
    public void setSelectedColor(int color) {
    }
    
    public boolean isEditing() {
        return mEditing;
    }
    public void setEditing(boolean editing) {
    	mEditing = editing;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }
    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        
        if (mSelectedView != null) {
        	BKTileViewCell cell = this;
        	// Bringing the overlay to the front keeps it drawn above the content view when it
        	// fades in.
        	cell.bringChildToFront(mSelectedView);
        	BKAnimator.animateWithDuration(60, new Runnable() {
        		@Override
        		public void run() {
        			// mHighlighted is read when the animation block runs, so the final state
        			// decides the target alpha.
        			mSelectedView.setAlpha(mHighlighted ? 1.0f : 0.0f);
        		}
        	});
        }
    }
	// </Properties>
}
