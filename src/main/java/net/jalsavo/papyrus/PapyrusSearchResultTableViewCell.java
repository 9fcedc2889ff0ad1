/*
 * Shows one search hit in a result list: a snippet of book text around the match, the title of the
 * page that holds it, and a page or cover label. The cell comes either from a tablet or phone XML
 * layout through loadFromXml, or is built in code, where onCreateView makes the background view
 * and three labels. setBook has to come before setLocation, which reads the book to fill all three
 * labels. setTheme and setOrientation each store their value and recolor the views from the shared
 * PapyrusThemeData.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTableViewCell;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

@SuppressWarnings("unused")
public class PapyrusSearchResultTableViewCell extends BKTableViewCell
{
	/**
	 * Height of a cell loaded from XML, shared by all cells; 0 means not yet measured, so a layout
	 * whose height really is 0 would be reloaded on every call.
	 */
	private static float sHeight = 0;

	private UIView mBackgroundView;
	private UILabel mPreviewLabel;
	private UILabel mTitleLabel;
	private UILabel mPositionLabel;

	private PapyrusBook mBook;
	private int mLocation;

	private String mTheme;
	private PapyrusBook.Orientation mOrientation;

	@Override
	public void configureSubviews()
	{
		super.configureSubviews();

		// Each label's font is swapped for a localized one looked up by this cell's key and the
		// label's name, with the label's current font passed along.
		mPreviewLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
		mTitleLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "TitleLabel", mTitleLabel.getFont()));
		mPositionLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PositionLabel", mPositionLabel.getFont()));
	}

	public PapyrusSearchResultTableViewCell(Context context)
	{
		super(context);
	}

	public PapyrusSearchResultTableViewCell(Context context, Rect bounds)
	{
		super(context, bounds);
	}

	public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The first call inflates a whole cell only to read its height; later calls return the cached
	 * value.
	 */
	public static float heightFromXml()
	{
		if (sHeight == 0)
			sHeight = loadFromXml().getBounds().height;
		return sHeight;
	}

	public static PapyrusSearchResultTableViewCell loadFromXml()
	{
		return (PapyrusSearchResultTableViewCell)BaseKit.loadFromXml(BaseKit.isTablet() ?
				"searchresulttableview_cell_tablet" :
				"searchresulttableview_cell_phone");
	}

	public void applyTheme(String theme, PapyrusBook.Orientation orientation)
	{
		PapyrusThemeData data = PapyrusThemeData.getSharedData();

		mBackgroundView.setBackgroundColor(data.getMenuColorForTheme(2, theme));

		mPreviewLabel.setTextColor(data.getLabelColorForTheme(0, theme));
		mTitleLabel.setTextColor(data.getLabelColorForTheme(1, theme));
		mPositionLabel.setTextColor(data.getLabelColorForTheme(1, theme));
	}

	@Override
	public UIView getBackgroundView()
	{
		return mBackgroundView;
	}

	public PapyrusBook getBook()
	{
		return mBook;
	}

	public UILabel getPositionLabel()
	{
		return mPositionLabel;
	}

	/**
	 * Without a cover, index 0 is shown as page 1. With a cover, index 0 gives the cover label and
	 * index 3 shows page 3.
	 */
	public String getPositionTextForPageAtIndex(int pageIndex)
	{
		if (!mBook.hasCover())
			pageIndex = pageIndex + 1;
		// A non-positive index after the shift gives the cover label, so without a cover an index
		// of -1 (shifted to 0) shows the cover label too.
		if (pageIndex > 0)
			return String.format(BaseKit.getLocalizedString(R.string.label_page_number, "%d 페이지"), pageIndex);
		else
			return BaseKit.getLocalizedString(R.string.label_book_cover, "표지");
	}

	public UILabel getPreviewLabel()
	{
		return mPreviewLabel;
	}

	public UILabel getTitleLabel()
	{
		return mTitleLabel;
	}

	@Override
	public void initAttributes()
	{
		super.initAttributes();

		// The cell itself is transparent; its visible color comes from mBackgroundView, which
		// applyTheme paints.
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onCreateView(AttributeSet attrs)
	{
		super.onCreateView(attrs);
		// With attributes nothing is created here, so the fields stay as they are and must be
		// filled another way, such as through the setters.
		if (attrs == null)
		{
			mBackgroundView = new UIView(getContext());
			mPreviewLabel = new UILabel(getContext());
			mTitleLabel = new UILabel(getContext());
			mPositionLabel = new UILabel(getContext());
		}
	}

	public void setBackgroundView(UIView backgroundView)
	{
		mBackgroundView = backgroundView;
	}

	public void setBook(PapyrusBook book)
	{
		mBook = book;
	}

	public void setLocation(int location)
	{
		mLocation = location;
		// Throws NullPointerException if setBook has not been called yet; the page index found
		// here feeds both the title and the position label.
		int pageIndex = mBook.getPageIndexForLocation(mLocation);

		// the preview starts a few characters before the match
		int location1 = mLocation > 8 ? mLocation - 8 : 0;
		// For location 20 the range starts at 12 and spans 40 characters, so the match sits 8
		// characters in; for location 5 it starts at 0 and the match sits 5 characters in.
		NSRange searchRange = new NSRange(location1, 40);

		String previewText = mBook.getTextInRange(searchRange);
		// Line breaks become spaces so the snippet reads as one run of text in the label.
		previewText = previewText.replace("\n", " ");

		mPreviewLabel.setText(previewText);
		mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
		mPositionLabel.setText(getPositionTextForPageAtIndex(pageIndex));
	}

	public void setOrientation(PapyrusBook.Orientation orientation)
	{
		mOrientation = orientation;
		// Colors are reapplied with the last theme given to setTheme, which is null until that has
		// been called.
		applyTheme(mTheme, mOrientation);
	}

	public void setPositionLabel(UILabel positionLabel)
	{
		mPositionLabel = positionLabel;
	}

	public void setPreviewLabel(UILabel previewLabel)
	{
		mPreviewLabel = previewLabel;
	}

	public void setTheme(String theme)
	{
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	public void setTitleLabel(UILabel titleLabel)
	{
		mTitleLabel = titleLabel;
	}
}
