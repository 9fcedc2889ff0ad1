/*
 * Shows the open book's title and page number, a page slider and a row of themed buttons, and
 * turns slider drags into page changes. Page count, current page and label text all come from the
 * Delegate, so one must be set before layoutWithOrientation or updatePageInfo runs. A code-built
 * toolbar creates its own parts in onCreateView. An inflated one finds the speech group and both
 * labels by tag and takes its other parts through the setters. setOrientation reapplies the theme
 * and then lays out, and that layout ends by refreshing the labels and slider. Slider values are
 * mapped to page indices, mirrored when mReverseDirection is set, before they reach the delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Implements UISlider.Delegate so the slider callbacks at the end can convert raw slider values
 * into page indices before calling this toolbar's own Delegate.
 */
public class PapyrusBookViewToolbar extends BKView implements UISlider.Delegate
{
    //region Inner Structures

    public interface Delegate
    {
        /**
         * Gives the page count that updatePageInfo uses as the slider's upper bound and that
         * sliderDidChangeValue uses to mirror indices.
         */
        int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar sender);

        /**
         * Returns the current page index; BaseKit.NotFound or an index at or past the page count
         * makes updatePageInfo change nothing.
         */
        int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar sender);

        /**
         * The returned list must hold at least two strings: element 0 becomes the title label text
         * and element 1 the page number label text.
         */
        ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar sender, int pageIndex);

        /**
         * Called on every slider value change, with the index already mirrored when direction is
         * reversed.
         */
        void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar sender, int pageIndex);

        void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar sender);

        void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar sender);
    }

    //endregion

    //region Member Variables

    private Delegate mDelegate;

    /**
     * Orientation from the last setOrientation call, passed on to applyTheme; it is null until
     * that call.
     */
    private PapyrusBook.Orientation mOrientation;
    /**
     * Theme name kept so setOrientation can reapply it; it is null until setTheme runs.
     */
    private String mTheme;
    /**
     * When true, the slider runs opposite to page order: value v stands for page numberOfPages - v
     * - 1.
     */
    private boolean mReverseDirection;

    /**
     * On tablets layoutSubviews moves this view so it sits horizontally centred over the page
     * slider, and attachPageInfo can move it into this toolbar.
     */
    private UIView mPageInfoView;
    private UILabel mTitleLabel;
    private UILabel mPageNoLabel;

    private UIView mButtonGroup;
    private UIView mPageNavigation;

    private UIButton mContentsButton;
    private UIButton mMarksButton;

    private UISlider mPageSlider;
    private UIButton mPrevButton;
    private UIButton mNextButton;

    private UIButton mRotateLockButton;
    private UIButton mRotateUnlockButton;
    private UIButton mBookmarkButton;

    /**
     * Removed from its parent by configureSubviews when the Book/SpeechDisabled setting is true.
     */
    private UIView mSpeechButtonGroup;
    private UIButton mSpeechStartButton;
    private UIButton mSpeechStopButton;

    private UIButton mSettingsButton;

    private UIButton mHistoryBackButton;
    private UIButton mPrevContentsButton;
    private UIButton mNextContentsButton;

    //endregion

    //region Constructors

    public PapyrusBookViewToolbar(Context context) {
        super(context);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusBookViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);
        // Only a toolbar built without XML attributes creates its own parts; an inflated toolbar
        // gets three parts in onInflateView and the rest through the setters.
        if (attrs == null) {
            mPageInfoView = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mPageNoLabel = new UILabel(getContext());
            mButtonGroup = new UIView(getContext());
            mPageNavigation = new UIView(getContext());
            mContentsButton = new UIButton(getContext());
            mMarksButton = new UIButton(getContext());
            mPrevButton = new UIButton(getContext());
            mNextButton = new UIButton(getContext());
            mRotateLockButton = new UIButton(getContext());
            mRotateUnlockButton = new UIButton(getContext());
            mBookmarkButton = new UIButton(getContext());
            mSpeechButtonGroup = new UIView(getContext());
            mSpeechStartButton = new UIButton(getContext());
            mSpeechStopButton = new UIButton(getContext());
            mSettingsButton = new UIButton(getContext());
            mHistoryBackButton = new UIButton(getContext());
            mPrevContentsButton = new UIButton(getContext());
            mNextContentsButton = new UIButton(getContext());
            mPageSlider = new UISlider(getContext());
        }
        setClipsToBounds(false);
    }

    /**
     * An inflated toolbar finds the parts its configureSubviews sets up, as it may be inflated
     * without the reader that hands it its parts.
     */
    @Override
    public void onInflateView()
    {
        super.onInflateView();
        // Tags must match the layout exactly, or these fields stay null and configureSubviews and
        // applyTheme fail on them.
        mSpeechButtonGroup = (UIView) findViewWithTag("speechButtonGroup", UIView.class);
        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
        mPageNoLabel = (UILabel) findViewWithTag("pageNoLabel", UILabel.class);
    }

    @Override
    public void release()
    {
        super.release();
    }

    @Override
    public void configureSubviews()
    {
        super.configureSubviews();

        // The setting defaults to false, which keeps the speech buttons; mSpeechButtonGroup must
        // already be assigned here.
        if (PapyrusSettings.getSharedSettings().getBoolValueAtPath("Book/SpeechDisabled", false) == true) {
            mSpeechButtonGroup.removeFromSuperview();
        }

        // The localized font lookup is given each label's current font as its fallback, so a
        // missing entry leaves the font unchanged.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "TitleLabel", mTitleLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "PageNoLabel", mPageNoLabel.getFont()));
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Keeps the info view's vertical centre but takes the slider's horizontal centre, so the
        // title lines up over the slider on tablets.
        if (BaseKit.isTablet()) {
            float x = mPageSlider.getCenter().x;
            float y = mPageInfoView.getCenter().y;
            mPageInfoView.setCenter(new Point(x, y));
        }
    }

    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // Only phones get their frames recomputed; tablets keep their frames but still have their
        // labels and slider refreshed below.
        if (BaseKit.isPhone())
        {
            // Extra height for the bottom screen edge, capped at 16dp: a bottom edge of 0 adds
            // nothing, and a larger edge adds at most DP2PX(16).
            float offset = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));
            float x = getFrame().x;
            // The ternary binds the offset only to the portrait branch: landscape height is 109dp,
            // portrait is 139dp plus offset. y is parent height minus that, pinning the toolbar to
            // the parent's bottom; the parent must be a View.
            float y = UIView.getBounds((View)this.getParent()).height - (landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139) + offset);
            float w = getBounds().width;
            float h = landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139) + offset;
            setFrame(new Rect(x, y, w, h));

            // The page info strip sits at the toolbar's top, 25dp tall in landscape and 35dp in
            // portrait, keeping its x and width.
            UIView.setViewFrame(mPageInfoView.getOrigin().x, 0,
                    mPageInfoView.getBounds().width, landscape ? DisplayUtils.DP2PX(25) : DisplayUtils.DP2PX(35),
                    mPageInfoView);

            // Centres the button group. Example: toolbar width 1080px, density 3, portrait width
            // 304dp = 912px, so x = (1080 - 912) / 2 = 84.
            x = (getBounds().width - (landscape ? DisplayUtils.DP2PX(364) : DisplayUtils.DP2PX(304))) / 2;
            // The group starts right under the info strip, with an extra 5dp gap in landscape.
            y = mPageInfoView.getBounds().height + (landscape ? DisplayUtils.DP2PX(5) : 0);
            w = landscape ? DisplayUtils.DP2PX(364) : DisplayUtils.DP2PX(304);
            h = landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(60);
            UIView.setViewFrame(x, y, w, h, mButtonGroup);

            // Page navigation starts at the button group's bottom edge, raised 5dp in landscape so
            // it overlaps the group by that amount; its x and width are kept.
            UIView.setViewFrame(mPageNavigation.getOrigin().x, (mButtonGroup.getOrigin().y + mButtonGroup.getBounds().height) - (landscape ? DisplayUtils.DP2PX(5) : 0),
                    mPageNavigation.getBounds().width, landscape ? DisplayUtils.DP2PX(40) : DisplayUtils.DP2PX(44),
                    mPageNavigation);
        }

        // Calls the delegate, so setOrientation must not run before setDelegate.
        updatePageInfo();
    }

    //endregion

    //region Properties

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public void setDelegate(Delegate value)
    {
        mDelegate = value;
    }

    /**
     * applyTheme runs before layout, so every themed part must exist by now.
     */
    public void setOrientation(PapyrusBook.Orientation value)
    {
        mOrientation = value;

        // reapply theme
        applyTheme(mTheme, mOrientation);

        layoutWithOrientation(mOrientation);
    }

    /**
     * Uses the stored orientation, which may still be null if setOrientation has not run yet.
     */
    public void setTheme(String value)
    {
        mTheme = value;

        applyTheme(mTheme, mOrientation);
    }

    public boolean isReverseDirection()
    {
        return mReverseDirection;
    }

    public void setReverseDirection(boolean value)
    {
        mReverseDirection = value;
    }

    /**
     * Every subview referenced here must be non-null. Menu color 1 paints the toolbar body and
     * menu color 0 paints the info strip; label colors 1 and 0 go to the page number and title
     * labels.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mPageInfoView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // page slider
        UIImage thumbImage = getThumbImageForTheme(theme);
        mPageSlider.setThumbImage(thumbImage, 0);
        // One 1dp translucent gray image serves both track sides, so the played and remaining
        // parts of the track look alike.
        UIImage trackImage = UIImage.getImageWithColor(Color.argb(180,115,115,115),
                new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mPageSlider.setMinimumTrackImage(trackImage, 0);
        mPageSlider.setMaximumTrackImage(trackImage, 0);

        // set icon images
        UIImage contentsBtnImage = themeData.getImageNamed("bookview_toolbar_btn_contents.png", theme, "BookView");
        mContentsButton.setImageForState(contentsBtnImage, 0);

        UIImage marksBtnImage = themeData.getImageNamed("bookview_toolbar_btn_marks.png", theme, "BookView");
        mMarksButton.setImageForState(marksBtnImage, 0);

        UIImage prevBtnImage = themeData.getImageNamed("bookview_toolbar_btn_prev.png", theme, "BookView");
        mPrevButton.setImageForState(prevBtnImage, 0);

        UIImage nextBtnImage = themeData.getImageNamed("bookview_toolbar_btn_next.png", theme, "BookView");
        mNextButton.setImageForState(nextBtnImage, 0);

        UIImage lockBtnImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock.png", theme, "BookView");
        mRotateLockButton.setImageForState(lockBtnImage, 0);

        UIImage lockDisabledBtnImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock_disabled.png", theme, "BookView");
        // A second image, from the _disabled file, is registered under state 2 next to the normal
        // state 0 image; the unlock and history back buttons do the same.
        mRotateLockButton.setImageForState(lockDisabledBtnImage, 2);

        UIImage unlockBtnImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock.png", theme, "BookView");
        mRotateUnlockButton.setImageForState(unlockBtnImage, 0);

        UIImage unlockDisabledBtnImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock_disabled.png", theme, "BookView");
        mRotateUnlockButton.setImageForState(unlockDisabledBtnImage, 2);

        UIImage bookmarkBtnImage = themeData.getImageNamed("bookview_toolbar_btn_bookmark.png", theme, "BookView");
        mBookmarkButton.setImageForState(bookmarkBtnImage, 0);

        UIImage startSpeechBtnImage = themeData.getImageNamed("bookview_toolbar_btn_speech_start.png", theme, "BookView");
        mSpeechStartButton.setImageForState(startSpeechBtnImage, 0);

        UIImage stopSpeechBtnImage = themeData.getImageNamed("bookview_toolbar_btn_speech_stop.png", theme, "BookView");
        mSpeechStopButton.setImageForState(stopSpeechBtnImage, 0);

        UIImage settingBtnImage = themeData.getImageNamed("bookview_toolbar_btn_settings.png", theme, "BookView");
        mSettingsButton.setImageForState(settingBtnImage, 0);

        UIImage backBtnImage = themeData.getImageNamed("bookview_toolbar_btn_history_back.png", theme, "BookView");
        mHistoryBackButton.setImageForState(backBtnImage, 0);

        UIImage backDisabledBtnImage = themeData.getImageNamed("bookview_toolbar_btn_history_back_disabled.png", theme, "BookView");
        mHistoryBackButton.setImageForState(backDisabledBtnImage, 2);

        UIImage prevContentsBtnImage = themeData.getImageNamed("bookview_toolbar_btn_prev_contents.png", theme, "BookView");
        mPrevContentsButton.setImageForState(prevContentsBtnImage, 0);

        UIImage nextContentsBtnImage = themeData.getImageNamed("bookview_toolbar_btn_next_contents.png", theme, "BookView");
        mNextContentsButton.setImageForState(nextContentsBtnImage, 0);
    }

    /**
     * Builds a 12dp solid gray circle wrapped in a StateListDrawable; the theme argument does not
     * change the result.
     */
    public UIImage getThumbImageForTheme(String theme)
    {
        int w = (int) DisplayUtils.DP2PX(12);
        int h = (int) DisplayUtils.DP2PX(12);

        StateListDrawable thumbDrawable = new StateListDrawable();
        {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
            shapeDrawable.setIntrinsicHeight(h);
            shapeDrawable.setIntrinsicWidth(w);
            shapeDrawable.setBounds(0, 0, w, h);
            shapeDrawable.getPaint().setColor(Color.argb(0xFF, 0x72, 0x72, 0x72));

            // An empty state set matches every view state, so the circle is shown whatever state
            // the thumb is in.
            thumbDrawable.addState(new int[]{}, shapeDrawable);
        }
        return new UIImage(thumbDrawable, 1.0f);
    }

    /**
     * Needs a non-null delegate. It reads the page count and current page from the delegate, then
     * updates the labels and the slider from them.
     */
    public void updatePageInfo()
    {
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        int pageIndex = mDelegate.getCurrentPageInBookViewToolbar(this);

        // With zero pages, or no current page, the labels and slider keep their old values.
        if (pageIndex != BaseKit.NotFound && pageIndex < numberOfPages)
        {
            // update title and page no labels
            ArrayList<String> balloon = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);
            mTitleLabel.setText(balloon.get(0));
            mPageNoLabel.setText(balloon.get(1));

            // update slider
            mPageSlider.setMinimumValue(0);
            // The slider ranges from 0 to n - 1. Example: n = 10 and page 2 gives value 2, or 10 -
            // 2 - 1 = 7 when reversed.
            mPageSlider.setMaximumValue(numberOfPages - 1);
            mPageSlider.setValue(mReverseDirection ? (numberOfPages - pageIndex - 1) : pageIndex);
        }
    }

    public UISlider getPageSlider()
    {
        return mPageSlider;
    }

    public void setPageSlider(UISlider value)
    {
        mPageSlider = value;
    }

    public UIView getPageInfoView()
    {
        return mPageInfoView;
    }

    public void setPageInfoView(UIView value)
    {
        mPageInfoView = value;
    }

    public UIView getPageNavigation()
    {
        return mPageNavigation;
    }

    public void setPageNavigation(UIView value)
    {
        mPageNavigation = value;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setTitleLabel(UILabel value)
    {
        mTitleLabel = value;
    }

    public UILabel getPageNoLabel()
    {
        return mPageNoLabel;
    }

    public void setPageNoLabel(UILabel value)
    {
        mPageNoLabel = value;
    }

    public UIButton getContentsButton() {
        return mContentsButton;
    }

    public void setContentsButton(UIButton value)
    {
        mContentsButton = value;
    }

    public UIButton getMarksButton()
    {
        return mMarksButton;
    }

    public void setMarksButton(UIButton value)
    {
        mMarksButton = value;
    }

    public UIButton getPrevButton()
    {
        return mPrevButton;
    }

    public void setPrevButton(UIButton value)
    {
        mPrevButton = value;
    }

    public UIButton getNextButton()
    {
        return mNextButton;
    }

    public void setNextButton(UIButton value)
    {
        mNextButton = value;
    }

    public UIButton getRotateLockButton()
    {
        return mRotateLockButton;
    }

    public void setRotateLockButton(UIButton value)
    {
        mRotateLockButton = value;
    }

    public UIButton getRotateUnlockButton()
    {
        return mRotateUnlockButton;
    }

    public void setRotateUnlockButton(UIButton value)
    {
        mRotateUnlockButton = value;
    }

    public UIButton getBookmarkButton()
    {
        return mBookmarkButton;
    }

    public void setBookmarkButton(UIButton value)
    {
        mBookmarkButton = value;
    }

    public UIView getButtonGroup()
    {
        return mButtonGroup;
    }

    public void setButtonGroup(UIView value)
    {
        mButtonGroup = value;
    }

    public UIView getSpeechButtonGroup()
    {
        return mSpeechButtonGroup;
    }

    public void setSpeechButtonGroup(UIView value)
    {
        mSpeechButtonGroup = value;
    }

    public UIButton getSpeechStartButton()
    {
        return mSpeechStartButton;
    }

    public void setSpeechStartButton(UIButton value)
    {
        mSpeechStartButton = value;
    }

    public UIButton getSpeechStopButton()
    {
        return mSpeechStopButton;
    }

    public void setSpeechStopButton(UIButton value)
    {
        mSpeechStopButton = value;
    }

    public UIButton getSettingsButton()
    {
        return mSettingsButton;
    }

    public void setSettingsButton(UIButton value)
    {
        mSettingsButton = value;
    }

    /**
     * On tablets, moves the info view into this toolbar. Its frame is first converted from the old
     * parent's coordinates to this view's, so it keeps its on-screen place; a view without a
     * parent is left alone.
     */
    public void attachPageInfo()
    {
        if (BaseKit.isTablet())
        {
            if (mPageInfoView.getParent() != null)
            {
                mPageInfoView.setFrame(UIView.convertRect(mPageInfoView.getFrame(), (View) mPageInfoView.getParent(), this));
                this.addView(mPageInfoView);
            }
        }
    }

    public UIButton getHistoryBackButton()
    {
        return mHistoryBackButton;
    }

    public void setHistoryBackButton(UIButton value)
    {
        mHistoryBackButton = value;
    }

    public UIButton getPrevContentsButton()
    {
        return mPrevContentsButton;
    }

    public void setPrevContentsButton(UIButton value)
    {
        mPrevContentsButton = value;
    }

    public UIButton getNextContentsButton()
    {
        return mNextContentsButton;
    }

    public void setNextContentsButton(UIButton value)
    {
        mNextContentsButton = value;
    }

    //endregion

    //region UISliderDelegate

    @Override
    public void sliderDidChangeValue(UISlider slider, float value)
    {
        int numberOfPages = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        // The cast truncates the float value. Example: n = 10 and value 3.7 gives page 3, or 10 -
        // 3 - 1 = 6 when reversed.
        int pageIndex = mReverseDirection ? (numberOfPages - (int)value - 1) : (int)value;

        // retrieve balloon text
        ArrayList<String> balloon = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);

        // update title and page number labels
        mTitleLabel.setText(balloon.get(0));
        // The labels change during a drag, before the page turn is requested below.
        mPageNoLabel.setText(balloon.get(1));

        // trigger turn page
        mDelegate.bookViewToolbarDidMovePageSliderToPageAtIndex(this, pageIndex);
    }

    /**
     * Reports the start of a drag; sliderTouchUp reports its end.
     */
    @Override
    public void sliderTouchDown(UISlider slider)
    {
        // trigger start dragging
        mDelegate.bookViewToolbarDidStartDraggingPageSlider(this);
    }

    @Override
    public void sliderTouchUp(UISlider slider)
    {
        // trigger finish dragging
        mDelegate.bookViewToolbarDidFinishDraggingPageSlider(this);
    }

    //endregion
}
