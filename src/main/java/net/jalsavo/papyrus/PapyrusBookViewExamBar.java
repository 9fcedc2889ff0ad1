/*
 * Shows a text label and a stop button on a bar styled from shared theme data. The stored theme
 * and orientation are reapplied through applyTheme whenever either setter runs. On phones, setting
 * the orientation also moves the bar down from the top: 54 dp in landscape, 64 dp in portrait.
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

public class PapyrusBookViewExamBar extends BKView {

    /**
     * Stored so that setTheme and setOrientation can each reapply the theme with both values.
     */
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;

    private UILabel mTextLabel;
    private UIButton mStopButton;

    ///////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////

    public PapyrusBookViewExamBar(Context context) {
        super(context);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewExamBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusBookViewExamBar(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With no layout attributes both parts are created here; an inflated bar finds its label
        // in onInflateView.
        if (attrs == null) {
            mTextLabel = new UILabel(getContext());
            mStopButton = new UIButton(getContext());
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

    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // TextLabel
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewExamBar", "TextLabel", mTextLabel.getFont()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Theme
    ///////////////////////////////////////////////////////////////////////////

    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The background and label colours come from the shared theme data for the current theme
        // name.
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

        // Looked up without the orientation, so the stop image is the same in both orientations.
        UIImage stopImage = themeData.getImageNamed("bookview_titlebar_btn_stop.png", theme, "BookView");
        mStopButton.setImageForState(stopImage, 0);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        // Tablets keep their frame; on phones only y changes, while x, width and height stay as
        // they were.
        if (!BaseKit.isTablet()) {
            Boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            float x = getFrame().x;
            float y = landscape ? DisplayUtils.DP2PX(54) : DisplayUtils.DP2PX(64);
            float width = getBounds().width;
            float height = getBounds().height;
            setFrame(new Rect(x, y, width, height));
        }

        // Reapplies the theme with the current name, although this bar's applyTheme does not read
        // the orientation.
        applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        // Only changes the label's text; its font and colour stay as configured and themed.
        mTextLabel.setText(text);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter / Setter
    ///////////////////////////////////////////////////////////////////////////

    public UILabel getTextLabel() {
        return mTextLabel;
    }

    public void setTextLabel(UILabel textLabel) {
        mTextLabel = textLabel;
    }

    public UIButton getStopButton() {
        return mStopButton;
    }

    public void setStopButton(UIButton stopButton) {
        mStopButton = stopButton;
    }

    public void setTheme(String theme) {
        // Because this bar's applyTheme ignores orientation, calling setTheme before
        // setOrientation still styles the bar fully.
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }
}
