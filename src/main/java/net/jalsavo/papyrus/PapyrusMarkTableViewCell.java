/*
 * Renders one row of a mark list for a book, filling labels and an icon from a bookmark or
 * highlight and coloring them from a named theme. setBook must run before setMark, because setMark
 * reads the book to find the page index, page title and volume. The icon picked in setMark and
 * again in applyTheme uses the stored theme name, so calling setTheme before setMark gives themed
 * icons from the start. Row heights are measured once per reuse identifier by loading a throwaway
 * cell, then cached in a static map shared by every instance.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTableViewCell;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusMarkTableViewCell extends BKTableViewCell {
    private UIView mBackgroundView;
    private PapyrusBook mBook;
    private UILabel mDateLabel;
    private UIImageView mIconView;
    private PapyrusMark mMark;
    private PapyrusBook.Orientation mOrientation;
    private UILabel mPageNoLabel;
    private UILabel mPositionLabel;
    private UILabel mPreviewLabel;
    private String mTheme;
    private UILabel mTitleLabel;

    public PapyrusMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Lazily created on first height query and keyed by reuse identifier; the loaded layout
     * depends only on the tablet flag, so each new identifier costs one layout load.
     */
    protected static HashMap<String,Float> sHeightMap;

    static public float getHeightThatFitsWithReuseIdentifier(String identifier) {
        if (sHeightMap == null) {
            sHeightMap = new HashMap<String, Float>();
        }
        Float height = sHeightMap.get(identifier);
        if (height == null) {
            // The throwaway cell exists only to read the layout's bounds height; it is never
            // shown.
            PapyrusMarkTableViewCell view = loadFromXmlWithReuseIdentifier(identifier);
            height = view.getBounds().height;
            sHeightMap.put(identifier, height);
        }
        return height;
    }

    private UIImage getIconImageForBookmark() {
        return PapyrusThemeData.getSharedData().getImageNamed("contentsview_icon_bookmark.png", mTheme, "ContentsView");
    }

    private UIImage getIconImageForColorAtIndex(int index) {
        // A 17dp square view whose corner radius is half its width, so it is drawn as a filled
        // circle of the highlight color; index must lie within the available colors array.
        UIView bkContext = new UIView(getContext(), new Rect(0, 0, DisplayUtils.DP2PX(17), DisplayUtils.DP2PX(17)));
        int[] colors = PapyrusHighlight.getAvailableColors();
        bkContext.setCornerRadius(bkContext.getBounds().width / 2);
        bkContext.setBackgroundColor(colors[index]);
        // For this one color index the icon becomes a white circle holding a smaller 7dp disc of
        // the color, inset 5dp from the top-left.
        if (index == 5) {
            UIView inner = new UIView(getContext(), new Rect(DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(7), DisplayUtils.DP2PX(7)));
            inner.setCornerRadius(bkContext.getBounds().width / 2);
            inner.setBackgroundColor(colors[index]);
            bkContext.setBackgroundColor(Color.WHITE);
            bkContext.addView(inner);
        }
        return UIImage.getImageWithView(bkContext);
    }

    private UIImage getIconImageForMemo() {
        return PapyrusThemeData.getSharedData().getImageNamed("contentsview_icon_memo.png", mTheme, "ContentsView");
    }

    private String getStringFromMarkedTime(Date markedDate) {
        Date cutoffDate;
        cutoffDate = new Date(markedDate.getTime() - 172800L);
        markedDate.before(cutoffDate);
        // The result is the mark's date in the medium date style of the default locale.
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return dateFormatter.format(markedDate);
    }

    /**
     * Without a cover, stored index 0 is shown as page 1. With a cover, index 0 shows the cover
     * label and index 3 shows page 3. The literals passed in are fallback defaults for the
     * localized resources.
     */
    private String getStringFromPageAtIndex(int pageIndex) {
        if (!mBook.hasCover()) {
            pageIndex = pageIndex + 1;
        }
        if (mBook.hasCover() && (pageIndex == 0)) {
            return BKResources.getLocalizedString(R.string.label_book_cover, "표지");
        }
        else {
            return String.format(BKResources.getLocalizedString(R.string.label_page_number, "%d 페이지"), pageIndex);
        }
    }

    static public PapyrusMarkTableViewCell loadFromXmlWithReuseIdentifier(String identifier) {
        // Tablets get the tablet layout and everything else the phone layout; the cast requires
        // the layout's root to be this class.
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell)BaseKit.loadFromXml(BaseKit.isTablet() ? "marktableview_cell_tablet" : "marktableview_cell_phone");
        cell.setReuseIdentifier(identifier);
        return cell;
    }

    /**
     * Background uses menu color 2, and the selected state uses menu color 1 with alpha 76. The
     * title, page, position and date labels share label color 1, while the preview gets label
     * color 0. The icon is chosen as in setMark, so a theme change also refreshes it; mMark must
     * already be set.
     */
    public void applyTheme(String name, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, name));
        setSelectedColor(UIColor.getColorWithAlphaComponent(themeData.getMenuColorForTheme(1, name), 76));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, name));
        mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, name));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, name));
        mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, name));
        mDateLabel.setTextColor(themeData.getLabelColorForTheme(1, name));
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight)mMark;
            // A highlight with a non-empty note shows the memo icon, one without a note shows its
            // color dot, and every other mark shows the bookmark icon. getNoteText must not return
            // null.
            if (highlight.getNoteText().length() > 0) {
                mIconView.setImage(getIconImageForMemo());
            } else {
                UIImage coloredIcon = getIconImageForColorAtIndex(highlight.getColorIndex());
                mIconView.setImage(coloredIcon);
            }
        } else {
            mIconView.setImage(getIconImageForBookmark());
        }
    }

    @Override
    public UIView getBackgroundView() {
        return mBackgroundView;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public UILabel getDateLabel() {
        return mDateLabel;
    }

    public UIImageView getIconView() {
        return mIconView;
    }

    public PapyrusMark getMark() {
        return mMark;
    }

    public UILabel getPageNoLabel() {
        return mPageNoLabel;
    }

    public UILabel getPositionLabel() {
        return mPositionLabel;
    }

    public UILabel getPreviewLabel() {
        return mPreviewLabel;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();
        // Each label's current font is passed as the default, so a label keeps its font when no
        // localized override exists for its key; all five labels must already exist here.
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mPreviewLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PageNoLabel", mPageNoLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The cell view itself stays transparent, and the visible backdrop color is set on
        // mBackgroundView in applyTheme.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Only when the cell is built without XML attributes are bare subviews created here;
        // otherwise the fields stay null until their setters run.
        if (attrs == null) {
            mBackgroundView = new UIView(getContext());
            mIconView = new UIImageView(getContext());
            mTitleLabel = new UILabel(getContext());
            mPreviewLabel = new UILabel(getContext());
            mPageNoLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mDateLabel = new UILabel(getContext());
        }
    }

    public void setBackgroundView(UIView backgroundView) {
        mBackgroundView = backgroundView;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setDateLabel(UILabel dateLabel) {
        mDateLabel = dateLabel;
    }

    public void setIconView(UIImageView iconView) {
        mIconView = iconView;
    }

    public void setMark(PapyrusMark mark) {
        UIImageView iconView;
        UIImage iconImage;
        mMark = mark;
        // Needs mBook set beforehand; the location drives both the page lookup and the position
        // percentage.
        long location = mMark.getLocation();
        int pageIndex = mBook.getPageIndexForLocation(location);
        // Position is location over (volume - 1), so the last location reads 100%: with volume 201
        // and location 50, 50 / 200 = 0.25 and the label shows 25%. Float division means a volume
        // of 1 yields a non-finite value rather than an exception.
        float percentage = (float)mMark.getLocation() / (float)(mBook.getVolume() - 1);
        mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
        mPageNoLabel.setText(getStringFromPageAtIndex(pageIndex));
        mPositionLabel.setText(String.format("%.0f%%", percentage * 100));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight)mMark;
            // The preview shows the note when one exists, otherwise the mark's own preview text,
            // each passed through getStringByIgnoringNewline.
            if (highlight.getNoteText().length() > 0) {
                mPreviewLabel.setText(NSString.getStringByIgnoringNewline(highlight.getNoteText()));
                mIconView.setImage(getIconImageForMemo());
            } else {
                mPreviewLabel.setText(NSString.getStringByIgnoringNewline(mMark.getPreviewText()));
                iconView = mIconView;
                iconImage = getIconImageForColorAtIndex(highlight.getColorIndex());
                iconView.setImage(iconImage);
            }
        } else {
            mPreviewLabel.setText(NSString.getStringByIgnoringNewline(mMark.getPreviewText()));
            iconView = mIconView;
            iconImage = getIconImageForBookmark();
            iconView.setImage(iconImage);
        }
    }

    /**
     * Stores the orientation and reapplies the theme with the stored theme name, so both values
     * are kept whichever setter runs last.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, orientation);
    }

    public void setPageNoLabel(UILabel pageNoLabel) {
        mPageNoLabel = pageNoLabel;
    }

    public void setPositionLabel(UILabel positionLabel) {
        mPositionLabel = positionLabel;
    }

    public void setPreviewLabel(UILabel previewLabel) {
        mPreviewLabel = previewLabel;
    }

    /**
     * Stores the theme name that the icon lookups also read, then restyles at once with the stored
     * orientation.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }
}
