/*
 * A themed bar that holds a text label and an info button. When created without attributes it
 * builds both itself; otherwise a caller hands them in through the setters. It keeps the last
 * theme and orientation, so a change to either one reapplies the background color, label color and
 * info-button image using the stored value of the other. On phones, a change of orientation also
 * moves the bar down to a fixed offset. The label and button must exist before setTheme,
 * setOrientation or setText is called, because those methods dereference them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.graphics.Rect;

@SuppressWarnings("unused")
public class PapyrusBookViewPointsBar extends BKView {
    /**
     * Last theme passed to setTheme. setOrientation reuses it, so it stays null until setTheme has
     * run.
     */
    private String mTheme;
    private UILabel mTextLabel;
    private UIButton mInfoButton;
    /**
     * Last orientation passed to setOrientation. setTheme forwards it to applyTheme.
     */
    private PapyrusBook.Orientation mOrientation;

    // region Initialization
    public PapyrusBookViewPointsBar(Context context) {
        super(context);
    }

    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusBookViewPointsBar(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Subviews are built in code only when there are no attributes. An inflated bar finds its
        // label in onInflateView and gets anything else through the setters.
        if (attrs == null) {
            mTextLabel = new UILabel(getContext());
            mInfoButton = new UIButton(getContext());
        }
    }

    /**
     * An inflated bar finds the label its configureSubviews sets up, as it may be inflated without
     * the reader that hands it its parts.
     */
    @Override
    public void onInflateView() {
        super.onInflateView();
        mTextLabel = (UILabel) findViewWithTag("textLabel", UILabel.class);
    }
    // endregion

    public UIButton getInfoButton() {
        return mInfoButton;
    }

    public UILabel getTextLabel() {
        return mTextLabel;
    }

    public void setInfoButton(UIButton infoButton) {
        mInfoButton = infoButton;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // On phones the bar sits below the title bar, whose height depends on the orientation
        if (BaseKit.isTablet() == false) {
            boolean isLandscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            Rect frame = getFrame();
            Rect bounds = getBounds();
            // Keeps x and the current size and moves only the top edge: DP2PX(54) in landscape,
            // DP2PX(64) in portrait. Tablets skip this and keep their frame.
            float y = DisplayUtils.DP2PX(isLandscape ? 54 : 64);
            setFrame(new Rect(frame.x, y, bounds.width, bounds.height));
        }
        applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        mTextLabel.setText(text);
    }

    public void setTextLabel(UILabel textLabel) {
        mTextLabel = textLabel;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // The title bar uses the same lookups, so both bars show matching colors under one theme.
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        UIImage infoButtonImage = themeData.getImageNamed("bookview_titlebar_btn_info.png", theme, "BookView");
        mInfoButton.setImageForState(infoButtonImage, 0);
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // Replaces the label font with a localized one keyed by this bar and label, passing the
        // current font along. The label must already be set when this runs.
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewPointsBar", "TextLabel", mTextLabel.getFont()));
    }
}
