/*
 * A themed title bar for the book reader, with a title label, five buttons (home, review, search,
 * contents and marks) and a content view. These are built here when the bar is created without
 * attributes, or handed in through the setters. setTheme and setOrientation each store their value
 * and reapply the theme using the stored value of the other. setOrientation also resizes the bar
 * so that its height covers a capped status-bar height plus a fixed strip. Each button takes its
 * image from the shared theme data by file name, so all five buttons and the label must be set
 * before any theme is applied.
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
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

@SuppressWarnings("unused")
public class PapyrusBookViewTitleBar extends BKView {
    private String mTheme;
    /**
     * Built as a plain BKView in code, otherwise supplied through setContentView. This class only
     * stores and returns it.
     */
    private UIView mContentView;
    private UILabel mTitleLabel;

    private UIButton mHomeButton;
    private UIButton mReviewButton;
    private UIButton mSearchButton;
    private UIButton mContentsButton;
    private UIButton mMarksButton;


    /**
     * Last orientation from setOrientation. It is null until that method runs, and setTheme passes
     * it along as it is.
     */
    private PapyrusBook.Orientation mOrientation;

    // region Initialization
    public PapyrusBookViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusBookViewTitleBar(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Creates every subview only for a bar built in code. An inflated bar relies on
        // onInflateView and the setters instead.
        if (attrs == null) {
            mContentView = new BKView(getContext());

            mTitleLabel = new UILabel(getContext());
            mHomeButton = new UIButton(getContext());
            mReviewButton = new UIButton(getContext());
            mSearchButton = new UIButton(getContext());
            mContentsButton = new UIButton(getContext());
            mMarksButton = new UIButton(getContext());
        }
    }

    /**
     * An inflated bar finds the label its configureSubviews sets up, as it may be inflated without
     * the reader that hands it its parts (a popup taking a panel from the reader's layout).
     */
    @Override
    public void onInflateView() {
        super.onInflateView();
        // Only the label is looked up here, by its tag.
        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
    }

    @Override
    public void release() {
        super.release();
    }
    // endregion

    // -------------------------------------------------------------------------------- public methods
    public UIView getContentView() {
        return mContentView;
    }

    public UIButton getContentsButton() {
        return mContentsButton;
    }

    public UIButton getHomeButton() {
        return mHomeButton;
    }

    public UIButton getMarksButton() {
        return mMarksButton;
    }

    public UIButton getReviewButton() {
        return mReviewButton;
    }

    public UIButton getSearchButton() {
        return mSearchButton;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        // The status-bar height added is capped at DP2PX(36), so a taller status bar never grows
        // the bar by more than that amount.
        float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));

        float x = getOrigin().x;
        float y = getOrigin().y;
        final float width = getBounds().width;
        // The bar extends under the status bar
        final float height = DisplayUtils.DP2PX(isLandscape ? 40 : 44) + statusBarHeight;

        // Keeps the current origin and width and replaces only the height. For example, if
        // DP2PX(44) is 88 and the status bar is 50, which is below the cap, the portrait height is
        // 88 + 50 = 138.
        setFrame(new Rect(x, y, width, height));
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public void setContentsButton(UIButton contentsButton) {
        mContentsButton = contentsButton;
    }

    public void setHomeButton(UIButton homeButton) {
        mHomeButton = homeButton;
    }

    public void setMarksButton(UIButton marksButton) {
        mMarksButton = marksButton;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // The theme is applied before the frame is recomputed. Both steps use the stored fields,
        // so the theme passed here is null if setTheme has never been called.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setReviewButton(UIButton reviewButton) {
        mReviewButton = reviewButton;
    }

    public void setSearchButton(UIButton searchButton) {
        mSearchButton = searchButton;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // These use the same color lookups as the points bar, so the two bars match under one
        // theme.
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

        // Each image is looked up by file name for this theme in the BookView group and is set
        // only for state 0. Any button left unset makes this call throw.
        UIImage homeButtonImage = themeData.getImageNamed("bookview_titlebar_btn_home.png", theme, "BookView");
        mHomeButton.setImageForState(homeButtonImage, 0);
        UIImage reviewButtonImage = themeData.getImageNamed("bookview_titlebar_btn_review.png", theme, "BookView");
        mReviewButton.setImageForState(reviewButtonImage, 0);
        UIImage searchButtonImage = themeData.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
        mSearchButton.setImageForState(searchButtonImage, 0);
        UIImage contentsButtonActiveImage = themeData.getImageNamed("bookview_titlebar_btn_contents.png", theme, "BookView");
        mContentsButton.setImageForState(contentsButtonActiveImage, 0);
        UIImage marksButtonImage = themeData.getImageNamed("bookview_titlebar_btn_marks.png", theme, "BookView");
        mMarksButton.setImageForState(marksButtonImage, 0);
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // Replaces the title font with a localized one keyed by this bar and label, passing the
        // current font along. The title label must already exist at this point.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }
}
