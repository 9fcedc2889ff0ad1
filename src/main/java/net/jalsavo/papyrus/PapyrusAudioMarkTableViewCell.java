/*
 * Renders one saved audio mark as a table row. setMark fills the title, time, position percentage,
 * note and date labels from the mark, and applyTheme colors the background view and the selection
 * highlight from shared theme data. The theme and orientation setters each store their own value
 * and reapply the theme with the other stored value, so until both have been called one of them is
 * still null. The labels must exist before configureSubviews or setMark runs, either created in
 * onCreateView or injected through the setters. Static helpers inflate a tablet or phone layout
 * and measure a row's height from a freshly inflated cell.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTableViewCell;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;

public class PapyrusAudioMarkTableViewCell extends BKTableViewCell {

    private PapyrusBook mBook;
    private PapyrusAudioMark mMark;
    /**
     * Kept so that setOrientation can reapply the current theme, just as mOrientation is kept for
     * setTheme.
     */
    private String mTheme;

    private PapyrusBook.Orientation mOrientation;

    private UIView mBackgroundView;

    private UILabel mTitleLabel;
    private UILabel mTimeLabel;
    private UILabel mPositionLabel;
    private UILabel mNoteTextLabel;
    private UILabel mDateLabel;

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkTableViewCell(Context context) {
        super(context);
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        
        // Views are created here only when there are no attributes; otherwise the fields stay null
        // until the setters assign them.
        if (attrs == null) {
            mBackgroundView = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mTimeLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mNoteTextLabel = new UILabel(getContext());
            mDateLabel = new UILabel(getContext());            
        }
    }
    
    @Override
    public void initAttributes() {
        super.initAttributes();

        // Zero alpha makes the cell's own background fully transparent, so the visible fill comes
        // from mBackgroundView, which applyTheme colors.
        setBackgroundColor(0x00000000);
    }
    
    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // The labels must be created or set before this runs.
        mTitleLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        // Each font is looked up by the cell name and the label name, with the label's current
        // font passed as the last argument.
        mTimeLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TimeLabel", mTimeLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mNoteTextLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "NoteTextLabel", mNoteTextLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    //////////////////////////////////////////////////////////////////////

    public PapyrusBook getBook() {
        return mBook;
    }

    public PapyrusAudioMark getMark() {
        return mMark;
    }

    @Override
    public UIView getBackgroundView() {
        // Returns this class's own field, whether it was built in onCreateView or injected through
        // setBackgroundView.
        return mBackgroundView;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public UILabel getTimeLabel() {
        return mTimeLabel;
    }

    public UILabel getPositionLabel() {
        return mPositionLabel;
    }

    public UILabel getNoteTextLabel() {
        return mNoteTextLabel;
    }

    public UILabel getDateLabel() {
        return mDateLabel;
    }

    //////////////////////////////////////////////////////////////////////

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public void setMark(PapyrusAudioMark mark) {
        // Needs a non-null mark and all five labels to be present.
        mMark = mark;

        mTitleLabel.setText(mMark.getPreviewText());
        mTimeLabel.setText(getStringFromTime(mMark.getTime()));
        // The percentage is truncated: a mark at 45000 ms of 180000 ms gives 0.25 * 100 = 25,
        // shown as "25%". With zero duration the division yields NaN, which casts to 0, or
        // infinity, which casts to Integer.MAX_VALUE.
        mPositionLabel.setText(String.format("%s%%",
            (int)(((float)mMark.getTime() / mMark.getDuration()) * 100)));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));
        mNoteTextLabel.setText(mMark.getNoteText());
    }

    public void setTheme(String theme) {
        mTheme = theme;

        // Passes the stored orientation, which is null until setOrientation has been called.
        applyTheme(theme, mOrientation);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        applyTheme(mTheme, orientation);
    }

    public void setBackgroundView(UIView backgroundView) {
        mBackgroundView = backgroundView;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public void setTimeLabel(UILabel timeLabel) {
        mTimeLabel = timeLabel;
    }

    public void setPositionLabel(UILabel positionLabel) {
        mPositionLabel = positionLabel;
    }

    public void setNoteTextLabel(UILabel noteTextLabel) {
        mNoteTextLabel = noteTextLabel;
    }

    public void setDateLabel(UILabel dateLabel) {
        mDateLabel = dateLabel;
    }

    //////////////////////////////////////////////////////////////////////

    private String getStringFromTime(long timeInMillis) {
        // Truncates before splitting: 7200000 ms gives 2 hours and "2:00:00", while 59999 ms drops
        // to 59 s and "0:59".
        int timeInSeconds = (int)(timeInMillis / 1000L);

        int hours = timeInSeconds / 3600;
        int minutes = (timeInSeconds / 60) % 60;
        int seconds = timeInSeconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    private String getStringFromMarkedTime(Date date) {
        String dateStr = "";

        Date now = new Date();
        // The offset is 60 * 60 * 24 * -2 = -172800. The result is compared with the mark's date
        // to choose a branch, and a null date throws a NullPointerException at that comparison.
        Date dayBeforeYesterday = NSDate.getDateByAddingTimeInterval(now, 60 * 60 * 24 * -2);

        // Both branches currently use the same medium date format.
        if (date.before(dayBeforeYesterday) == false) {
            // MEDIUM formatting uses the default locale, so the text follows the device language
            // and region.
            DateFormat locDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateStr = locDate.format(date);
        } else {
            DateFormat locDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateStr = locDate.format(date);
        }

        return dateStr;
    }

    //////////////////////////////////////////////////////////////////////

    public static PapyrusAudioMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier) {
        // Chooses the layout by device type alone, and the cast needs the inflated root to be this
        // class.
        return (PapyrusAudioMarkTableViewCell)BaseKit.loadFromXml(
            (BaseKit.isTablet() ?
                "audiomarktableview_cell_tablet" :
                "audiomarktableview_cell_phone")
        );
    }

    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier) {
        // Inflates a complete cell on each call, only to read the height from its bounds; the cell
        // is then dropped.
        PapyrusAudioMarkTableViewCell tempCell = loadFromXmlWithReuseIdentifier(reuseIdentifier);

        return tempCell.getBounds().height;
    }

    //////////////////////////////////////////////////////////////////////
    
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Requires mBackgroundView to be non-null. Menu color 2 fills the background view, and
        // menu color 1 with alpha 0x4C (76 of 255) becomes the selection color.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mBackgroundView.setBackgroundColor(
            themeData.getMenuColorForTheme(2, theme));

        setSelectedColor(
            UIColor.getColorWithAlphaComponent(
                themeData.getMenuColorForTheme(1, theme), 0x4C));
    }
}
