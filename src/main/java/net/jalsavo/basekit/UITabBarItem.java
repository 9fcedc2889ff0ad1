package net.jalsavo.basekit;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Side;

/**
 * Title, images and layout adjustments for one tab; title text attributes are static and shared by
 * every item and tab bar.
 */
public
class UITabBarItem {
	
	/**
	 * Keyed by state; UITabBar reads states 0 and 4, expecting "foreground-color" as an Integer
	 * and "font" as a UIFont.
	 */
	private static HashMap<Integer, HashMap<String, Object>> sTitleTextAttributes = new HashMap<Integer, HashMap<String, Object>>();
	
	private String mTitle;
	private UIImage mImage;
	private UIImage mSelectedImage;
	private Side mImageInsets;
	private Point mTitlePositionAdjustment;
	
	public
	UITabBarItem(String title, UIImage image, UIImage selectedImage) {
		mTitle = title;
		mImage = image;
		mSelectedImage = selectedImage;
		
		// Zero defaults let layout read insets and the title offset without null checks.
		mImageInsets = new Side(0, 0, 0, 0);
		mTitlePositionAdjustment = new Point(0, 0);
	}
	
	public static
	HashMap<String, Object> getTitleTextAttributes(int state) {
		return sTitleTextAttributes.get(state);
	}
	
	public static
	void setTitleTextAttributes(int state, HashMap<String, Object> attributes) {
		// Replaces the whole map for that state, then restyles every attached tab bar immediately.
		sTitleTextAttributes.put(state, attributes);
		UITabBar.updateAppearance();
	}
	
	/**
	 * Returns the image representing the UITabBarItem instance.
	 */
	public
	UIImage getImage() {
		return mImage;
	}
	
	/**
	 * Returns an object with four elements. An instance of this object encapsulates
	 * the values used in each of the four possible insets.
	 */
	public
	Side getImageInsets() {
		return mImageInsets;
	}
	
	/**
	 * Returns the selected image of a UITabBarItem instance.
	 */
	public
	UIImage getSelectedImage() {
		return mSelectedImage;
	}
	
	/**
	 * Returns the title of a UITabBarItem instance.
	 */
	public
	String getTitle() {
		return mTitle;
	}
	
	/**
	 * Returns the UITabBarItem instance's title position adjustment.
	 */
	public
	Point getTitlePositionAdjustment() {
		return mTitlePositionAdjustment;
	}
	
	/**
	 * Sets the inset values associated with the UITabBarItem instance.
	 */
	public
	void setImageInsets(Side imageInsets) {
		// Existing item views pick this up only when they lay out again.
		mImageInsets = imageInsets;
	}
	
	/**
	 * Sets the UITabBarItem instance's title position adjustment.
	 */
	public
	void setTitlePositionAdjustment(Point titlePositionAdjustment) {
		mTitlePositionAdjustment = titlePositionAdjustment;
	}
}
