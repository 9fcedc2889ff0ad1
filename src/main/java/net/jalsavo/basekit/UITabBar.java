/*
 * Lays out a horizontal bar of equal-width cells, one per UITabBarItem, and reports taps to a
 * delegate. setItems rebuilds the cells through reloadItems, layoutItemViews splits the width
 * evenly, and updateStatus shows either the normal or the selected image. updateStatus also
 * applies per-state title font and color from UITabBarItem's shared attribute table. A static list
 * of attached bars lets updateAppearance refresh every bar when that table changes. The lists and
 * the empty selection are created in onCreateView, so that must run before items are set.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;

import net.jalsavo.basekit.graphics.EmptySizeTest;

public
class UITabBar extends UIView {
	
	public static
	interface Delegate {
		
		void tabBarDidSelectItem(UITabBar tabBar, UITabBarItem item);
	}
	
	/**
	 * One tab cell with a title label and two image views sharing one frame; updateStatus keeps
	 * exactly one of the two images visible.
	 */
	public
	class ItemView extends UIView {
		
		private UILabel mTitleLabel;
		private UIImageView mImageView;
		private UIImageView mSelectedImageView;
		private UITabBarItem mItem;
		
		public
		ItemView(Context context) {
			super(context);
		}
		
		public
		UIImageView getImageView() {
			return mImageView;
		}
		
		public
		UIImageView getSelectedImageView() {
			return mSelectedImageView;
		}
		
		public
		UILabel getTitleLabel() {
			return mTitleLabel;
		}
		
		@Override
		public
		void onCreateView(AttributeSet attrs) {
			super.onCreateView(attrs);
			
			mTitleLabel = new UILabel(getContext());
			mTitleLabel.setAutoresizingMask(UIViewAutoresizingNone);
			mTitleLabel.setBackgroundColor(Color.TRANSPARENT);
			mTitleLabel.setTextAlignment(NSText.NSTextAlignment.Center);
			mTitleLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.TruncatingTail);
			mTitleLabel.setFont(sDefaultTitleFont);
			addView(mTitleLabel);
			
			mImageView = new UIImageView(getContext());
			mImageView.setAutoresizingMask(UIViewAutoresizingNone);
			mImageView.setBackgroundColor(Color.TRANSPARENT);
			mImageView.setContentMode(UIViewContentMode.FIT);
			addView(mImageView);
			
			mSelectedImageView = new UIImageView(getContext());
			mSelectedImageView.setAutoresizingMask(UIViewAutoresizingNone);
			mSelectedImageView.setBackgroundColor(Color.TRANSPARENT);
			mSelectedImageView.setContentMode(UIViewContentMode.FIT);
			addView(mSelectedImageView);
		}
		
		@Override
		public
		void layoutSubviews() {
			super.layoutSubviews();
			
			if (mItem != null) {
				layoutSubviews(mItem);
			}
		}
		
		public
		void layoutSubviews(UITabBarItem item) {
			// The image area fills the cell inside the item's insets and a 3 dp margin, leaving a
			// bottom strip for the title; with an 80x49 px cell, a 3 px margin, a font height of
			// 13 and zero insets, the image is at (3,3) size 74x27 and the title is at (3,30) size
			// 74x19.
			final UIFont kFont = mTitleLabel.getFont();
			final float kFontHeight = kFont.ascender() - kFont.descender();
			final Side kImageInsets = item.getImageInsets();
			final Point kTitlePositionAdjustment = item.getTitlePositionAdjustment();
			final float kMargin = DisplayUtils.DP2PX(3);
			float kX, kY, kWidth, kHeight;
			
			kX = kMargin + kImageInsets.left;
			kY = kMargin +kImageInsets.top;
			kWidth = (getBounds().width - (kImageInsets.left + kImageInsets.right + (2 * kMargin)));
			kHeight = ((getBounds().height - kMargin) - (kImageInsets.top + kImageInsets.bottom + kFontHeight + (2 * kMargin)));
			mImageView.setFrame(new Rect(kX, kY, kWidth, kHeight));
			mSelectedImageView.setFrame(new Rect(kX, kY, kWidth, kHeight));
			
			kX = kMargin + kTitlePositionAdjustment.x;
			kY = (getBounds().height - (kFontHeight + (2 * kMargin))) + kTitlePositionAdjustment.y;
			kWidth = (getBounds().width - (2 * kMargin));
			kHeight = (kFontHeight + (2 * kMargin));
			mTitleLabel.setFrame(new Rect(kX, kY, kWidth, kHeight));
		}
		
		public
		void setItem(UITabBarItem item) {
			mItem = item;
			// The item must be non-null; its title and both images are pushed into the subviews
			// here.
			mTitleLabel.setText(mItem.getTitle());
			mImageView.setImage(mItem.getImage());
			mSelectedImageView.setImage(mItem.getSelectedImage());
			
			// Lays out at once only if the cell already has a size; otherwise the layoutSubviews
			// override does it once bounds exist, because mItem is set.
			if (!EmptySizeTest.isSizeEqual(0.0F, 0.0F, getBounds().size())) {
				layoutSubviews(mItem);
			}
		}
	}
	
	/**
	 * Bars currently attached to a parent, kept by didMoveToSuperview so updateAppearance can
	 * reach them.
	 */
	private static
	ArrayList<UITabBar> sTabBars = new ArrayList<UITabBar>();
	private static
	UIFont sDefaultTitleFont = UIFont.getSystemFontOfSize(11);
	
	private Delegate mDelegate;
	private ArrayList<UITabBarItem> mItems;
	private ArrayList<ItemView> mItemViews;
	/**
	 * Index into both mItems and mItemViews, or BaseKit.NotFound when nothing is selected.
	 */
	private int mSelectedIndex;
	private int mBarTintColor;
	
	public
	UITabBar(Context context) {
		super(context);
	}
	
	public
	UITabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public
	UITabBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public
	UITabBar(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * Scans cell frames in order and returns the first cell that contains the point; the point
	 * must be in the bar's coordinates, since the frames are.
	 */
	private
	int getIndexOfItemAtPoint(Point point) {
		int i;
		for (i = 0; i < mItemViews.size(); i++) {
			ItemView v = mItemViews.get(i);
			if (v.getFrame().contains(point)) {
				return i;
			}
		}
		
		// not-found index
		return BaseKit.NotFound;
	}
	
	private
	int getTitleColorForState(int state, int defaultColor) {
		// Falls back to defaultColor when the state has no attribute map or the map has no
		// foreground-color entry.
		final HashMap<String, Object> kAttributes = UITabBarItem.getTitleTextAttributes(state);
		if (kAttributes != null) {
			final Integer kColor = (Integer)kAttributes.get("foreground-color");
			return ((kColor != null) ? kColor : defaultColor);
		}
		
		return defaultColor;
	}
	
	private
	UIFont getTitleFontForState(int state, UIFont defaultFont) {
		final HashMap<String, Object> kAttributes = UITabBarItem.getTitleTextAttributes(state);
		if (kAttributes != null) {
			final UIFont kFont = (UIFont)kAttributes.get("font");
			return ((kFont != null) ? kFont : defaultFont);
		}
		
		return defaultFont;
	}
	
	private
	void layoutItemViews() {
		float kX, kY, kWidth, kHeight;
		
		kX = 0;
		kY = 0;
		// Each cell gets an equal share of the width; for example, 320 px across 4 items gives 80
		// px cells at x = 0, 80, 160 and 240.
		kWidth = (getBounds().width / mItemViews.size());
		kHeight = getBounds().height;
		for (UIView v : mItemViews) {
			v.setFrame(new Rect(kX, kY, kWidth, kHeight));
			kX += kWidth;
		}
	}
	
	private
	ItemView loadItemView(UITabBarItem item) {
		final ItemView kView = new ItemView(getContext());
		kView.setItem(item);
		kView.setAutoresizingMask(UIViewAutoresizingNone);
		kView.setBackgroundColor(mBarTintColor);
		addView(kView);
		
		return kView;
	}
	
	private
	void reloadItems(boolean animated) {
		// Old cells are detached and the list is cleared before rebuilding, so no stale cell stays
		// in the bar or in mItemViews.
		for (UIView v : mItemViews) {
			removeFromSuperview(v);
		}
		mItemViews.clear();
		
		for (UITabBarItem item : mItems) {
			mItemViews.add(loadItemView(item));
		}
		layoutItemViews();
		
		// mSelectedIndex is kept when still in range; updateStatus reapplies it by position to
		// the new views.
		if (mSelectedIndex != BaseKit.NotFound && mSelectedIndex >= mItemViews.size()) {
			mSelectedIndex = BaseKit.NotFound;
		}
		updateStatus();
	}
	
	/**
	 * Called from UITabBarItem.setTitleTextAttributes, so a change to the shared table reaches
	 * every attached bar.
	 */
	public static
	void updateAppearance() {
		for (UITabBar tabBar : sTabBars) {
			tabBar.updateStatus();
		}
	}
	
	private
	void updateStatus() {
		// Resolves the selected cell by position, or null when nothing is selected.
		final ItemView kSelectedItemView = ((mSelectedIndex != BaseKit.NotFound) ? mItemViews.get(mSelectedIndex) : null);
		UILabel label;
		UIFont font;
		
		for (ItemView itemView : mItemViews) {
			label = itemView.getTitleLabel();
			font = itemView.getTitleLabel().getFont();
			if (itemView == kSelectedItemView) {
				// State key 4 is used for the selected cell and 0 for the others; the label's
				// current font and color are the fallbacks, so a state without attributes leaves
				// the label unchanged.
				label.setFont(getTitleFontForState(4, font));
				itemView.getTitleLabel().setTextColor(getTitleColorForState(4, itemView.getTitleLabel().getTextColor()));
				itemView.getImageView().setHidden(true);
				itemView.getSelectedImageView().setHidden(false);
			}
			else {
				label.setFont(getTitleFontForState(0, font));
				itemView.getTitleLabel().setTextColor(getTitleColorForState(0, itemView.getTitleLabel().getTextColor()));
				itemView.getImageView().setHidden(false);
				itemView.getSelectedImageView().setHidden(true);
			}
			
			// Asks each cell to lay out again after its font may have changed.
			itemView.requestLayout();
		}
	}
	
	@Override
	public
	void didMoveToSuperview() {
		super.didMoveToSuperview();
		
		// The contains checks keep the bar from being listed twice and remove it once it is
		// detached, so updateAppearance only visits attached bars.
		if (getParent() != null) {
			if (!sTabBars.contains(this)) {
				sTabBars.add(this);
			}
		}
		
		if (getParent() == null) {
			if (sTabBars.contains(this)) {
				sTabBars.remove(this);
			}
		}
	}
	
	/**
	 * Returns the Delegate of a UITabBar instance.
	 */
	public
	Delegate getDelegate() {
		return mDelegate;
	}
	
	/**
	 * Returns an item at a specified index
	 */
	public
	UITabBarItem getItemAtIndex(int index) {
		// Returns null when the index is at or past the end.
		return ((mItems.size() > index) ? mItems.get(index) : null);
	}
	
	/**
	 * Returns an array of the UITabBarItem objects that represent standard tab bar
	 * items.
	 */
	public
	ArrayList<UITabBarItem> getItems() {
		return mItems;
	}
	
	/**
	 * Returns a UITabBarItem instance that identifies the current selected item.
	 */
	public
	UITabBarItem getSelectedItem() {
		return ((mSelectedIndex != BaseKit.NotFound) ? mItems.get(mSelectedIndex) : null);
	}
	
	@Override
	public
	void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);
		
		mItems = new ArrayList<UITabBarItem>();
		mItemViews = new ArrayList<ItemView>();
		mSelectedIndex = BaseKit.NotFound;
		// Light gray tint, applied only to cells created later in loadItemView; setBarTintColor
		// does not recolor existing cells.
		mBarTintColor = Color.rgb(247, 247, 247);
	}
	
	public
	void setBarTintColor(int color) {
		mBarTintColor = color;
	}
	
	/**
	 * Sets the delegate of a UITabBar instance.
	 */
	public
	void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Sets the items displayed on the tab bar.
	 */
	public
	void setItems(ArrayList<UITabBarItem> items, boolean animated) {
		// The list is stored by reference, so later edits show through the getters, but cells are
		// only rebuilt by another setItems call.
		mItems = items;
		reloadItems(animated);
	}
	
	/**
	 * Sets which item on the tab bar is selected.
	 */
	public
	void setSelectedItem(UITabBarItem item) {
		// Changes only the highlighting; the delegate is not notified.
		mSelectedIndex = NSArray.getIndexOfObject(mItems, item);
		updateStatus();
	}
	
	@Override
	public
	void touchesEnded(MotionEvent event) {
		super.touchesEnded(event);
		
		// Only a single tap inside a cell notifies the delegate and plays the click sound; the
		// selection is left unchanged, so highlighting the tab takes a separate setSelectedItem
		// call.
		if (isSingleTapUp(event)) {
			// Converts to the bar's coordinates so the point can be compared with the cell frames.
			final Point kPoint = UIView.getLocationInView(event, this);
			final int kIndex = getIndexOfItemAtPoint(kPoint);
			if (kIndex != BaseKit.NotFound) {
				if (mDelegate != null) {
					mDelegate.tabBarDidSelectItem(this, mItems.get(kIndex));
				}
				
				playClickSound();
			}
		}
	}
}
