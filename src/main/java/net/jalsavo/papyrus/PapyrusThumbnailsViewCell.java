/*
 * Displays one thumbnail tile, holding either an image or an SBML content view. In front of that
 * content sit a themed selection mask, a page-number label and a dim overlay for preview tiles.
 * setTocData chooses the content, setSelected toggles the mask and setPreview toggles the overlay.
 * setTheme and setOrientation each reapply the theme, which also reaches any hosted SBML views.
 * initSubviews must have created the subviews before these setters run, because they use the
 * subviews directly.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTileViewCell;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusThumbnailsViewCell extends BKTileViewCell {

	private UIImageView		mImageView;
	private UIImageView		mSelectedImageView;
	private UILabel			mPageNoLabel;
	private String			mTheme;
	private PapyrusBook.Orientation mOrientation;
	private UIView			mDimView;
	private int				mIndex;
	private boolean			mPreview;
	private boolean			mSelected;

	public PapyrusThumbnailsViewCell(Context context) {
		super(context);
	}
	public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs) { super(context, attrs); }
	public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public PapyrusThumbnailsViewCell(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Any other value, including null, leaves the current content in place.
	 */
	public void setTocData(Object tocData) {
		if (tocData instanceof UIView)
			setView((UIView)tocData);
		else if (tocData instanceof UIImage)
			setImage((UIImage)tocData);
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		if (mImageView == null) {
			mImageView = new UIImageView(getContext(), getBounds());
			mImageView.setContentMode(UIView.UIViewContentMode.FILL);
			mImageView.setBackgroundColor(Color.TRANSPARENT);
			mImageView.setClipsToBounds(true);
			addView(mImageView);
		}

		if (mSelectedImageView == null) {
			mSelectedImageView = new UIImageView(getContext(), getBounds());
			mSelectedImageView.setBackgroundColor(Color.TRANSPARENT);
			mSelectedImageView.setContentMode(UIView.UIViewContentMode.SCALE);
			mSelectedImageView.setClipsToBounds(true);
			addView(mSelectedImageView);
		}

		if (mPageNoLabel == null) {
			mPageNoLabel = new UILabel(getContext(), getBounds());
			mPageNoLabel.setFont(BKResources.getLocalizedFont("ThumbnailsViewCell", "PageNoLabel", mPageNoLabel.getFont()));
			mPageNoLabel.setBackgroundColor(Color.TRANSPARENT);
			addView(mPageNoLabel);
		}

		// The overlay is added last, so it covers everything else; it stays hidden until
		// setPreview(true).
		mDimView = new UIView(getContext(), getBounds());
		mDimView.setBackgroundColor(UIColor.getColorFromString("#00000077"));
		mDimView.setHidden(true);
		addView(mDimView);
	}

	/**
	 * Removes any SBML content first, so that stale content does not remain next to the image.
	 */
	private void setImage(UIImage image) {
		for (View subview : getSubviews()) {
			if (subview instanceof PapyrusSbmlView)
				((PapyrusSbmlView)subview).removeFromSuperview();
		}
		mImageView.setImageDrawable(image.getDrawable());
	}

	private void setView(UIView view) {
		for (View subview : getSubviews()) {
			if (subview instanceof PapyrusSbmlView)
				((PapyrusSbmlView)subview).removeFromSuperview();
		}
		// Index 0 puts the content behind the image view, mask, label and overlay. The image is
		// then cleared so that only this view shows.
		addView(view, 0);
		mImageView.setImage(null);
	}

	/**
	 * Selection is shown only by the mask's visibility.
	 */
	@Override
	public void setSelected(boolean selected) {
		mSelectedImageView.setHidden(!selected);
		mSelected = selected;
	}

	public void setPreview(boolean flag) {
		mDimView.setHidden(!flag);
		mPreview = flag;
	}

	/**
	 * Landscape is taken from the mOrientation field, not from the parameter. If no mask image is
	 * found for the theme and orientation, null clears the mask. The theme is also forwarded to
	 * hosted SBML views.
	 */
	public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		boolean landscape = mOrientation == PapyrusBook.Orientation.LANDSCAPE;

		setSelectedColor(themeData.getMenuColorForTheme(1, theme));

		UIImage image = themeData.getImageNamed("storyview_selected_mask.png", theme, "BookView", landscape);
		if (image != null)
			image = image.getStretchedImage();

		mSelectedImageView.setImage(image);

		for (View subview : getSubviews()) {
			if (subview instanceof PapyrusSbmlView)
				((PapyrusSbmlView)subview).setTheme(theme);
		}
	}

	public UIImageView getImageView() {
		return mImageView;
	}

	public void setImageView(UIImageView imageView) {
		mImageView = imageView;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public UIImageView getSelectedImageView() {
		return mSelectedImageView;
	}

	public void setSelectedImageView(UIImageView selectedImageView) {
		mSelectedImageView = selectedImageView;
	}

	public UILabel getPageNoLabel() {
		return mPageNoLabel;
	}

	public void setPageNoLabel(UILabel pageNoLabel) {
		mPageNoLabel = pageNoLabel;
	}

	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		applyTheme(mTheme, mOrientation);
	}

}
