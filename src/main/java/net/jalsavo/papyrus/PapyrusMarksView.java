/*
 * Shows a book's marks in a panel with a title bar, a mode tab menu, a sort menu, a color filter
 * menu and a table. The current mode, sort type and color index live in fields, and every change
 * to them goes through reloadMarks. reloadMarks filters mBook's marks for the episode, sorts them
 * newest first or groups them by page title into mSections, then reloads the table. The table's
 * data source and delegate methods read back from mMarks and mSections. Parts are either built in
 * code by onCreateView or found by tag in onInflateView, then wired by bindSubviews, labelled by
 * configureSubviews and styled and placed by applyTheme and layoutWithOrientation; user choices
 * are reported outward through Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * All callbacks land on this one object: it serves its own table, the three tab menus and the tap
 * recognizer it installs, and tabMenuViewDidSelectMenuAtIndex tells the menus apart by identity.
 */
public class PapyrusMarksView extends BKView
        implements UITableView.DataSource, UITableView.Delegate,
        BKTabMenuView.Delegate,
        UIGestureRecognizer.Delegate {

    //------------------------------------------------------------------------
    // Delegate
    //------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Sent both when the close button is pressed and when a tap lands outside the content
         * view.
         */
        void marksViewDidRequestToClose(PapyrusMarksView marksView);
        /**
         * Sent from setViewMode only after the marks for the new mode are already reloaded, so the
         * receiver sees the new list.
         */
        void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksViewMode viewMode);
        /**
         * Carries the location of the mark shown in the tapped row, read from the cell itself.
         */
        void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location);
        void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark);
    }

    /**
     * Each constant's ordinal is the index of its button in the mode menu (ALL 0, HIGHLIGHT 1,
     * MEMO 2, BOOKMARK 3). setViewMode selects by ordinal and the menu callback maps an index back
     * through values(), so reordering these constants would mislabel the menu.
     */
    public enum PapyrusMarksViewMode {
        ALL,
        HIGHLIGHT,
        MEMO,
        BOOKMARK,
    }

    /**
     * Ordinals match the sort menu buttons, BOOK 0 and RECENT 1; the sort button is marked
     * selected for any index other than 0.
     */
    public enum PapyrusMarksSortType {
        BOOK,
        RECENT,
    }

    private Delegate mDelegate;
    private UIView mContentView;
    private UIView mTitleBar;
    private UILabel mTitleLabel;
    private UIButton mCloseButton;
    private UIButton mSortButton;
    private BKTabMenuView mSortMenu;
    private BKTabMenuView mModeMenu;
    private UIButton mColorButton;
    private UIButton mCloseColorButton;
    private BKTabMenuView mColorMenu;
    private UITableView mMarksTable;

    /**
     * Kept so that applyTheme can rerun when only one of the two changes, and so each cell built
     * later gets the same values.
     */
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;
    /**
     * mHeaderColor is refreshed by applyTheme and mHeaderFont is loaded once in configureSubviews.
     */
    private int mHeaderColor;
    private UIFont mHeaderFont;

    private PapyrusBook mBook;
    private String mEpisode;
    private PapyrusMarksViewMode mViewMode;
    private PapyrusMarksSortType mSortType;
    /**
     * 0 means no color filter; a value n above 0 keeps highlights whose color index is n - 1,
     * which matches color menu button n, whose icon is color n - 1.
     */
    private int mColorIndex;
    /**
     * mMarks backs the rows when sorting by RECENT. mSections holds runs of marks that share a
     * page title and backs the rows when sorting by BOOK.
     */
    private ArrayList<PapyrusMark> mMarks;
    private ArrayList<ArrayList<PapyrusMark>> mSections;

    public PapyrusMarksView(Context context) { super(context); }
    public PapyrusMarksView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PapyrusMarksView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public PapyrusMarksView(Context context, Rect bounds) { super(context, bounds); }

    //------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------

    public Delegate getDelegate() { return mDelegate; }
    public void setDelegate(Delegate delegate) { mDelegate = delegate; }

    public UIView getContentView() { return mContentView; }
    public void setContentView(UIView contentView) { mContentView = contentView; }

    public UIView getTitleBar() { return mTitleBar; }
    public void setTitleBar(UIView titleBar) { mTitleBar = titleBar; }

    public UILabel getTitleLabel() { return mTitleLabel; }
    public void setTitleLabel(UILabel titleLabel) { mTitleLabel = titleLabel; }

    public UIButton getCloseButton() { return mCloseButton; }
    public void setCloseButton(UIButton closeButton) { mCloseButton = closeButton; }

    public UIButton getSortButton() { return mSortButton; }
    public void setSortButton(UIButton sortButton) { mSortButton = sortButton; }

    public BKTabMenuView getSortMenu() { return mSortMenu; }
    public void setSortMenu(BKTabMenuView sortMenu) { mSortMenu = sortMenu; }

    public BKTabMenuView getModeMenu() { return mModeMenu; }
    public void setModeMenu(BKTabMenuView modeMenu) { mModeMenu = modeMenu; }

    public UIButton getColorButton() { return mColorButton; }
    public void setColorButton(UIButton colorButton) { mColorButton = colorButton; }

    public UIButton getCloseColorButton() { return mCloseColorButton; }
    public void setCloseColorButton(UIButton closeColorButton) { mCloseColorButton = closeColorButton; }

    public BKTabMenuView getColorMenu() { return mColorMenu; }
    public void setColorMenu(BKTabMenuView colorMenu) { mColorMenu = colorMenu; }

    public UITableView getMarksTable() { return mMarksTable; }
    public void setMarksTable(UITableView marksTable) { mMarksTable = marksTable; }

    /**
     * applyTheme touches every part, so the subviews must be set before this is called.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Relayout happens only on phones, as layoutWithOrientation does nothing else.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * The book must be non-null because isComic is called on it. The marks are not reloaded here,
     * so reloadMarks must be called afterwards.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
        // Comic books retitle the panel. A later configureSubviews call would set the note title
        // again, so this must follow it.
        if (mBook.isComic()) {
            int labelId = R.string.label_bookmark;
            String label = "책갈피";
            mTitleLabel.setText(BKResources.getLocalizedString(labelId, label));
        }
    }

    public String getEpisode() {
        return mEpisode;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public PapyrusMarksViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Goes through the two-argument form, so the same change check applies.
     */
    public void setViewMode(PapyrusMarksViewMode viewMode) {
        setViewMode(viewMode, false);
    }

    public void setViewMode(PapyrusMarksViewMode viewMode, boolean animated) {
        // Setting the same mode again does nothing: no reload and no delegate call. If the menu's
        // selection ever comes back through tabMenuViewDidSelectMenuAtIndex, this check ends the
        // second pass, because mViewMode is already updated.
        if (mViewMode != viewMode) {
            mViewMode = viewMode;
            if (mModeMenu != null) {
                mModeMenu.selectMenuAtIndex(mViewMode.ordinal());
            }
            // Only HIGHLIGHT and MEMO offer a color filter, so the button is hidden for the other
            // modes.
            mColorButton.setHidden(!hasColorForMode(mViewMode));
            reloadMarks();
            // mDelegate is called without a null check, so a delegate must be set before the mode
            // can change.
            mDelegate.marksViewDidSwitchToMode(this, mViewMode);
        }
    }

    //------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Null attributes mean the panel is built in code, so every part is created here. An
        // inflated panel gets its parts from onInflateView instead.
        if (attrs == null) {
            setContentView(new UIView(getContext()));
            setTitleBar(new UIView(getContext()));
            setTitleLabel(new UILabel(getContext()));
            setCloseButton(new UIButton(getContext()));
            setSortButton(new UIButton(getContext()));
            setSortMenu(new BKTabMenuView(getContext()));
            setModeMenu(new BKTabMenuView(getContext()));
            setColorButton(new UIButton(getContext()));
            setCloseColorButton(new UIButton(getContext()));
            setColorMenu(new BKTabMenuView(getContext()));
            setMarksTable(new UITableView(getContext()));
            // The table reports to this panel, as the contents panel's table built in code does.
            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);

            // The counts 2, 4 and 7 must match what configureSubviews and bindSubviews index: two
            // sort types, four modes, and an "all" button plus six colors.
            mSortMenu.setButtons(createButtons(2));
            mModeMenu.setButtons(createButtons(4));
            mColorMenu.setButtons(createButtons(7));
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The defaults are all marks, book order and no color filter. mMarks stays null until the
        // first reloadMarks, which is why the row count guards against null.
        mViewMode = PapyrusMarksViewMode.ALL;
        mSortType = PapyrusMarksSortType.BOOK;
        mColorIndex = 0;
        mSections = new ArrayList<ArrayList<PapyrusMark>>();

        // The recognizer is attached to the whole panel; gestureRecognizerShouldReceiveTouch then
        // limits it to touches outside the content view.
        initTapRecognizer();
    }

    @Override
    public void configureSubviews() {
        // Fixed indices are read from every menu below, so each menu must already hold its full
        // button list.
        super.configureSubviews();

        int labelId;
        String label;

        // 타이틀
        {
            labelId = R.string.label_note;
            label = "노트";
            mTitleLabel.setText(BKResources.getLocalizedString(labelId, label));
            mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", mTitleLabel.getFont()));
        }

        // 모드 메뉴
        {
            UIButton button;
            button = mModeMenu.getButtons().get(0);
            labelId = R.string.label_all;
            label = "전체";
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            button = mModeMenu.getButtons().get(1);
            labelId = R.string.label_highlight;
            label = "밑줄";
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            button = mModeMenu.getButtons().get(2);
            labelId = R.string.label_memo;
            label = "메모";
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            button = mModeMenu.getButtons().get(3);
            labelId = R.string.label_bookmark;
            label = "책갈피";
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));
        }

        // 정렬 메뉴
        {
            UIButton button;

            button = mSortMenu.getButtons().get(0);
            labelId = R.string.label_sort_contents;
            label = "차례순";
            String contentsString = label;
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            button = mSortMenu.getButtons().get(1);
            labelId = R.string.label_sort_recent;
            label = "최신순";
            String recentString = label;
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            // The sort button gets both titles, one per state value. The sort menu callback
            // toggles its selected flag from the chosen index, which lets the button's title
            // follow the sort type.
            mSortButton.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_contents, contentsString), 0);
            mSortButton.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_recent, recentString), 4);
            mSortButton.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", mSortButton.getTitleLabel().getFont()));
        }

        // 컬러 메뉴
        {
            UIButton button;

            button = mColorMenu.getButtons().get(0);
            labelId = R.string.label_all;
            label = "전체";
            button.setTitleForState(BKResources.getLocalizedString(labelId, label), 0);
            button.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button.getTitleLabel().getFont()));

            // 색상 아이콘 이미지
            mColorMenu.getButtons().get(1).setImageForState(getIconImageForColorAtIndex(0), 0);
            mColorMenu.getButtons().get(2).setImageForState(getIconImageForColorAtIndex(1), 0);
            mColorMenu.getButtons().get(3).setImageForState(getIconImageForColorAtIndex(2), 0);
            mColorMenu.getButtons().get(4).setImageForState(getIconImageForColorAtIndex(3), 0);
            mColorMenu.getButtons().get(5).setImageForState(getIconImageForColorAtIndex(4), 0);
            mColorMenu.getButtons().get(6).setImageForState(getIconImageForColorAtIndex(5), 0);
        }

        // 테이블
        {
            mHeaderFont = BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", null);
            // With the initial ALL mode this hides the color button.
            mColorButton.setHidden(!hasColorForMode(mViewMode));
        }

        // Both menus start closed: the sort menu is transparent and the color menu is moved off to
        // the right by its own width.
        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Every layout pass closes both menus without animation, so an open menu does not survive
        // a relayout.
        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * The theme is applied to the title bar, the menus, the buttons and the header color. The
     * table is then reloaded, so cells rebuilt in tableViewGetCellForRowAtIndexPath pick up the
     * theme.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mModeMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mSortMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        // 정렬 메뉴 버튼
        for (View obj : mSortMenu.getButtons()) {
            UIButton button = (UIButton) obj;
            button.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 0);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 1);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 5);
        }

        // 모드 메뉴 버튼
        for (View obj : mModeMenu.getButtons()) {
            UIButton button = (UIButton) obj;
            button.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 0);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 1);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 4);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 5);

            // The image is drawn from the button's height at the moment this runs, so a button
            // resized later keeps a strip drawn for the old height.
            UIImage selectedImage = getSelectedImageForModeButton(button);
            button.setBackgroundImageForState(selectedImage, 4);
            button.setBackgroundImageForState(selectedImage, 5);
        }

        // 컬러 메뉴 버튼
        for (View obj : mColorMenu.getButtons()) {
            UIButton button = (UIButton) obj;
            button.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 0);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 1);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 4);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 5);

            // The color menu reuses the mode menu's underline image for its selected states.
            UIImage selectedImage = getSelectedImageForModeButton(button);
            button.setBackgroundImageForState(selectedImage, 4);
            button.setBackgroundImageForState(selectedImage, 5);
        }

        mSortButton.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 0);
        mSortButton.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 5);

        mColorButton.setImageForState(themeData.getImageNamed("bookview_btn_next.png", theme, "BookView"), 0);
        mCloseColorButton.setImageForState(themeData.getImageNamed("bookview_btn_back.png", theme, "BookView"), 0);
        mCloseButton.setImageForState(themeData.getImageNamed("bookview_btn_close.png", theme, "BookView"), 0);

        mHeaderColor = themeData.getLabelColorForTheme(2, theme);
        mMarksTable.reloadData();
    }

    /**
     * Only phones are laid out here; on tablets the frames stay as loaded.
     */
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

        if (BaseKit.isPhone()) {
            // Insets are capped at 36 dp for the status bar and 16 dp for the bottom. The title
            // bar is 34 dp in landscape or 44 dp in portrait, plus the capped status bar. For
            // example, a 24 dp status bar in portrait gives 68 dp.
            float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
            float bottomHeight = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));
            float titleViewHeight = DisplayUtils.DP2PX(isLandscape ? 34 : 44) + statusBarHeight;

            // 타이틀바
            UIView.setViewFrame(
                    mTitleBar.getOrigin().x,
                    mTitleBar.getOrigin().y,
                    mTitleBar.getBounds().width,
                    titleViewHeight,
                    mTitleBar);

            // 모드 메뉴
            mModeMenu.setFrame(new Rect(
                    mModeMenu.getOrigin().x,
                    mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
                    mModeMenu.getBounds().width,
                    mModeMenu.getBounds().height));

            // 컬러 메뉴
            mColorMenu.setFrame(new Rect(
                    mColorMenu.getOrigin().x,
                    mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
                    mColorMenu.getBounds().width,
                    mColorMenu.getBounds().height));

            // 테이블 뷰
            float tableY = mTitleBar.getFrame().y + mTitleBar.getBounds().height + (mModeMenu.isVisible() ? mModeMenu.getBounds().height : 0);
            mMarksTable.setFrame(new Rect(
                    mMarksTable.getFrame().x,
                    tableY,
                    mMarksTable.getBounds().width,
                    getBounds().height - (bottomHeight + tableY)));
        }
    }

    public void closeButtonPressed(View sender) {
        mDelegate.marksViewDidRequestToClose(this);
    }

    public void sortButtonPressed(View sender) {
        setSortMenuVisible(true, true);
    }

    /**
     * The color menu opens with the current filter already selected.
     */
    public void colorButtonPressed(View sender) {
        mColorMenu.selectMenuAtIndex(mColorIndex);
        setColorMenuVisible(true, true);
    }

    public void closeColorButtonPressed(View sender) {
        // Closing the color menu also drops the color filter back to 0 (all colors) and reloads
        // the list.
        setColorMenuVisible(false, true);
        mColorIndex = 0;
        reloadMarks();
    }

    public static PapyrusMarksView loadFromXml() {
        // Returns the first PapyrusMarksView among the controller layout's subviews, detached with
        // its parts bound, or null if there is none.
        boolean isTablet = BaseKit.isTablet();
        // The tablet and phone controller layouts each hold their own marks panel.
        String nibName = isTablet ? "bookview_controller_tablet" : "bookview_controller_phone";

        PapyrusMarksView marksView = null;
        BKView controller = (BKView) BaseKit.loadFromXml(nibName);
        for (View view : UIView.getSubviews(controller)) {
            if (view instanceof PapyrusMarksView) {
                marksView = (PapyrusMarksView) view;
                break;
            }
        }
        if (marksView == null) {
            return null;
        }
        // Detached and bound here the way the readers bind their marks panel.
        marksView.removeFromSuperview();
        bindSubviews(marksView);
        return marksView;
    }

    /**
     * An inflated panel finds its tagged parts, which its configureSubviews sets up, as it may be
     * inflated without the reader that hands it its parts (a popup taking the panel from the
     * reader's layout).
     */
    @Override
    public void onInflateView() {
        super.onInflateView();
        setContentView((UIView) findViewWithTag("contentView", View.class));
        setTitleBar((UIView) findViewWithTag("titleBar", View.class));
        setTitleLabel((UILabel) findViewWithTag("titleLabel", UILabel.class));
        setCloseButton((UIButton) findViewWithTag("closeButton", UIButton.class));
        setSortButton((UIButton) findViewWithTag("sortButton", UIButton.class));
        setSortMenu((BKTabMenuView) findViewWithTag("sortMenu", BKTabMenuView.class));
        setModeMenu((BKTabMenuView) findViewWithTag("modeMenu", BKTabMenuView.class));
        setColorButton((UIButton) findViewWithTag("colorButton", UIButton.class));
        setCloseColorButton((UIButton) findViewWithTag("closeColorButton", UIButton.class));
        setColorMenu((BKTabMenuView) findViewWithTag("colorMenu", BKTabMenuView.class));
        setMarksTable((UITableView) findViewWithTag("marksTable", UITableView.class));
        // The order of each list must follow the enum ordinals and color indices, because menu
        // indices are mapped straight to them.
        ArrayList<UIButton> sortButtons = new ArrayList<UIButton>();
        sortButtons.add((UIButton) mSortMenu.findViewWithTag("bookButton", UIButton.class));
        sortButtons.add((UIButton) mSortMenu.findViewWithTag("recentButton", UIButton.class));
        mSortMenu.setButtons(sortButtons);

        ArrayList<UIButton> modeButtons = new ArrayList<UIButton>();
        modeButtons.add((UIButton) mModeMenu.findViewWithTag("allButton", UIButton.class));
        modeButtons.add((UIButton) mModeMenu.findViewWithTag("underlineButton", UIButton.class));
        modeButtons.add((UIButton) mModeMenu.findViewWithTag("memoButton", UIButton.class));
        modeButtons.add((UIButton) mModeMenu.findViewWithTag("bookmarkButton", UIButton.class));
        mModeMenu.setButtons(modeButtons);

        ArrayList<UIButton> colorButtons = new ArrayList<UIButton>();
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton01", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton02", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton03", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton04", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton05", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton06", UIButton.class));
        colorButtons.add((UIButton) mColorMenu.findViewWithTag("colorButton07", UIButton.class));
        mColorMenu.setButtons(colorButtons);
    }

    /**
     * Points the menus, the table and the buttons of a marks panel at it. The readers and
     * loadFromXml share it.
     */
    public static void bindSubviews(PapyrusMarksView marksView) {
        // Each menu button targets its own menu, and the panel is that menu's delegate, so button
        // presses reach the panel only through tabMenuViewDidSelectMenuAtIndex. The menus must
        // hold exactly 2, 4 and 7 buttons.
        ArrayList<UIButton> sortButtons = marksView.getSortMenu().getButtons();
        sortButtons.get(0).addTargetWithAction(marksView.getSortMenu(), "menuButtonPressed", 2);
        sortButtons.get(1).addTargetWithAction(marksView.getSortMenu(), "menuButtonPressed", 2);
        marksView.getSortMenu().setDelegate(marksView);

        ArrayList<UIButton> modeButtons = marksView.getModeMenu().getButtons();
        modeButtons.get(0).addTargetWithAction(marksView.getModeMenu(), "menuButtonPressed", 2);
        modeButtons.get(1).addTargetWithAction(marksView.getModeMenu(), "menuButtonPressed", 2);
        modeButtons.get(2).addTargetWithAction(marksView.getModeMenu(), "menuButtonPressed", 2);
        modeButtons.get(3).addTargetWithAction(marksView.getModeMenu(), "menuButtonPressed", 2);
        marksView.getModeMenu().setDelegate(marksView);

        ArrayList<UIButton> colorButtons = marksView.getColorMenu().getButtons();
        colorButtons.get(0).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(1).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(2).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(3).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(4).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(5).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        colorButtons.get(6).addTargetWithAction(marksView.getColorMenu(), "menuButtonPressed", 2);
        marksView.getColorMenu().setDelegate(marksView);

        marksView.getMarksTable().setDelegate(marksView);
        marksView.getMarksTable().setDataSource(marksView);
        // Actions are named by strings, so these names must match the public methods
        // sortButtonPressed, colorButtonPressed, closeColorButtonPressed and closeButtonPressed.
        // Renaming any of them is not caught at compile time.
        marksView.getSortButton().addTargetWithAction(marksView, "sortButtonPressed", 2);
        marksView.getColorButton().addTargetWithAction(marksView, "colorButtonPressed", 2);
        marksView.getCloseColorButton().addTargetWithAction(marksView, "closeColorButtonPressed", 2);
        marksView.getCloseButton().addTargetWithAction(marksView, "closeButtonPressed", 2);
    }

    /**
     * This does nothing until a book is set. It filters by mode and color, sorts for RECENT,
     * groups into sections for BOOK, and then reloads the table.
     */
    public void reloadMarks() {
        if (mBook != null) {
            ArrayList<PapyrusMark> marks = null;
            marks = getMarksForMode(mViewMode, mColorIndex);
            if (mSortType == PapyrusMarksSortType.RECENT) {
                // The arguments are compared in reverse, so later times come first; a mark from
                // 11:00 is listed before one from 10:00.
                marks = NSArray.getSortedArrayUsingComparator(marks, new Comparator<PapyrusMark>() {
                    @Override
                    public int compare(PapyrusMark o1, PapyrusMark o2) {
                        return NSDate.compare(o2.getMarkedTime(), o1.getMarkedTime());
                    }
                });
            }
            mMarks = new ArrayList<PapyrusMark>(marks);

            // 북순 일 때 섹션 지정
            if (mSortType == PapyrusMarksSortType.BOOK) {
                ArrayList<ArrayList<PapyrusMark>> sections = getSectionsForMarks(mMarks);
                mSections = new ArrayList<ArrayList<PapyrusMark>>(sections);
            }

            // 테이블 리로드
            mMarksTable.reloadData();
        }
    }

    /**
     * Any tap outside the content view's bounds asks to close, while taps inside are left to the
     * rows and buttons.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer sender) {
        Point locationInContentView = sender.getLocationInView(mContentView);
        if (!getContentView().getBounds().contains(locationInContentView)) {
            if (mDelegate != null) {
                mDelegate.marksViewDidRequestToClose(this);
            }
        }
    }

    //------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------

    private boolean isSortMenuVisible() {
        // Open and closed are told apart only by alpha. The sort menu and the sort button always
        // take opposite alphas, so one is shown while the other is hidden.
        return mSortMenu.getAlpha() > 0;
    }

    private void setSortMenuVisible(boolean visible, boolean animated) {
        // Nothing happens when the menu is already in the wanted state, so the animation is not
        // restarted.
        if (isSortMenuVisible() != visible) {
            final float alpha = visible ? 1.0f : 0.0f;
            final float sortButtonAlpha = 1.0f - alpha;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mSortMenu.setAlpha(alpha);
                        mSortButton.setAlpha(sortButtonAlpha);
                    }
                });
            } else {
                mSortMenu.setAlpha(alpha);
                mSortButton.setAlpha(sortButtonAlpha);
            }
        }
    }

    /**
     * The image is drawn as a transparent strip 1 dp wide and as tall as the button, with a 2 dp
     * gray bar at its bottom.
     */
    private UIImage getSelectedImageForModeButton(UIButton button) {
        BKView menuView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        BKView markView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        menuView.setFrame(new Rect(0, 0, DisplayUtils.DP2PX(1), button.getBounds().height));
        menuView.setBackgroundColor(Color.TRANSPARENT);
        markView.setFrame(new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
        markView.setBackgroundColor(Color.argb(0xff, 0x73, 0x73, 0x73));
        menuView.addView(markView);
        return UIImage.getImageWithView(menuView);
    }

    /**
     * The open menu sits at x = 0 and the closed one at x = its own width. For example, with both
     * menus 360 wide, x = 0 counts as open and x = 360 as closed.
     */
    private boolean isColorMenuVisible() {
        float x = mColorMenu.getFrame().x;
        float menuWidth = mModeMenu.getBounds().width;
        return x < menuWidth;
    }

    private void setColorMenuVisible(boolean visible, boolean animated) {
        if (isColorMenuVisible() != visible) {
            // Only x moves, and y and size are captured before the animation, so the menu slides
            // sideways and keeps its place under the title bar.
            final float x = visible ? 0 : mColorMenu.getBounds().width;
            final float y = mColorMenu.getOrigin().y;
            final float width = mColorMenu.getBounds().width;
            final float height = mColorMenu.getBounds().height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mColorMenu.setFrame(new Rect(x, y, width, height));
                    }
                });
            } else {
                mColorMenu.setFrame(new Rect(x, y, width, height));
            }
        }
    }

    private boolean hasColorForMode(PapyrusMarksViewMode viewMode) {
        if (viewMode == PapyrusMarksViewMode.HIGHLIGHT || viewMode == PapyrusMarksViewMode.MEMO) {
            return true;
        }
        return false;
    }

    /**
     * A single tap fires didTapWithGestureRecognizer, but only for touches the delegate method
     * accepts.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    /**
     * Each icon is a 17 dp circle in the highlight color at colorIndex. Color 5 instead becomes a
     * white circle with a 7 dp dot of that color set 5 dp in. colorIndex must be within the array
     * returned by getAvailableColors.
     */
    private UIImage getIconImageForColorAtIndex(int colorIndex) {
        UIView iconView = new UIView(getContext(), new Rect(0, 0, DisplayUtils.DP2PX(17), DisplayUtils.DP2PX(17)));
        int[] highlightColors = PapyrusHighlight.getAvailableColors();
        iconView.setCornerRadius(iconView.getBounds().width / 2);
        iconView.setBackgroundColor(highlightColors[colorIndex]);
        if (colorIndex == 5) {
            UIView innerView = new UIView(getContext(), new Rect(DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(5), DisplayUtils.DP2PX(7), DisplayUtils.DP2PX(7)));
            innerView.setCornerRadius(iconView.getBounds().width / 2);
            innerView.setBackgroundColor(highlightColors[colorIndex]);
            iconView.setBackgroundColor(Color.WHITE);
            iconView.addView(innerView);
        }
        return UIImage.getImageWithView(iconView);
    }

    private ArrayList<UIButton> createButtons(int count) {
        ArrayList<UIButton> buttons = new ArrayList<UIButton>();
        for (int i = 0; i < count; i++) {
            buttons.add(new UIButton(getContext()));
        }
        return buttons;
    }

    /**
     * New cells are loaded from XML under the given identifier and made transparent, so the
     * panel's background shows through.
     */
    private PapyrusMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        PapyrusMarkTableViewCell cell = PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);
        cell.setBackgroundColor(Color.TRANSPARENT);
        return cell;
    }

    /**
     * Only consecutive marks with equal titles are grouped. For example, titles A, A, B, A give
     * three sections of sizes 2, 1 and 1. Every section holds at least one mark, which the header
     * code relies on.
     */
    private ArrayList<ArrayList<PapyrusMark>> getSectionsForMarks(ArrayList<PapyrusMark> marks) {
        ArrayList<ArrayList<PapyrusMark>> sections = new ArrayList<ArrayList<PapyrusMark>>();
        String sectionTitle = null;
        ArrayList<PapyrusMark> section = null;
        for (PapyrusMark mark : marks) {
            String title = getTitleForMark(mark);
            // sectionTitle starts as null, so the first mark always opens a section.
            if (!title.equals(sectionTitle)) {
                sectionTitle = title;
                section = new ArrayList<PapyrusMark>();
                sections.add(section);
            }
            section.add(mark);
        }
        return sections;
    }

    /**
     * Marks whose location maps to no page get an empty title, so consecutive marks of this kind
     * share one header with an empty title.
     */
    private String getTitleForMark(PapyrusMark mark) {
        int pageIndex = mBook.getPageIndexForLocation(mark.getLocation());
        String sectionTitle;
        // 2147483646 marks a location without a page
        if (pageIndex != BaseKit.NotFound) {
            sectionTitle = mBook.getTitleForPageAtIndex(pageIndex);
        } else {
            sectionTitle = "";
        }
        return sectionTitle;
    }

    /**
     * The two identifiers select separate cell layouts, and the row height is taken from the same
     * identifier.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksSortType sortType) {
        String reuseIdentifier;
        if (sortType == PapyrusMarksSortType.BOOK) {
            reuseIdentifier = "PapyrusMarkTableViewCell-Book";
        } else {
            reuseIdentifier = "PapyrusMarkTableViewCell-Recent";
        }
        return reuseIdentifier;
    }

    /**
     * ALL keeps PapyrusReadingMark instances. HIGHLIGHT keeps highlights with empty note text, and
     * MEMO keeps highlights with notes. BOOKMARK keeps PapyrusBookmark instances and ignores the
     * color. For example, colorIndex 3 keeps highlights whose color index is 2.
     */
    private ArrayList<PapyrusMark> getMarksForMode(PapyrusMarksViewMode viewMode, int colorIndex) {
        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        if (viewMode == PapyrusMarksViewMode.ALL) {
            for (PapyrusMark currentMark : getMarksForEpisode(mEpisode)) {
                if (currentMark instanceof PapyrusReadingMark) {
                    marks.add(currentMark);
                }
            }
        } else if (viewMode == PapyrusMarksViewMode.HIGHLIGHT) {
            for (PapyrusMark currentMark : getMarksForEpisode(mEpisode)) {
                if (currentMark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight) currentMark;
                    // getNoteText is dereferenced directly, so every highlight here must have
                    // non-null note text.
                    if (highlight.getNoteText().length() == 0) {
                        if (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1) {
                            marks.add(currentMark);
                        }
                    }
                }
            }
        } else if (viewMode == PapyrusMarksViewMode.MEMO) {
            for (PapyrusMark currentMark : getMarksForEpisode(mEpisode)) {
                if (currentMark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight) currentMark;
                    if (highlight.getNoteText().length() > 0) {
                        if (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1) {
                            marks.add(currentMark);
                        }
                    }
                }
            }
        } else if (viewMode == PapyrusMarksViewMode.BOOKMARK) {
            for (PapyrusMark currentMark : getMarksForEpisode(mEpisode)) {
                if (currentMark instanceof PapyrusBookmark) {
                    marks.add(currentMark);
                }
            }
        }
        else {
            marks = null;
        }
        return marks;
    }

    /**
     * A null episode keeps every mark in the book. A known episode keeps only marks whose location
     * its section contains. If the lookup returns no section, every mark is kept as well.
     */
    private ArrayList<PapyrusMark> getMarksForEpisode(String episodeIdentifier) {
        PapyrusEpisodeSection section = (episodeIdentifier != null) ? mBook.getEpisodeSectionForIdentifier(episodeIdentifier) : null;
        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        for (PapyrusMark mark : mBook.getMarks()) {
            if (section != null && !section.containsLocation(mark.getLocation())) {
                continue;
            }
            marks.add(mark);
        }
        return marks;
    }

    //------------------------------------------------------------------------
    // UITableView.DataSource
    //------------------------------------------------------------------------

    public int getNumberOfSectionsInTableView(UITableView tableView) {
        // RECENT order uses one flat section, while BOOK order uses one section per title run.
        return (mSortType == PapyrusMarksSortType.BOOK) ? mSections.size() : 1;
    }

    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int sectionIndex) {
        if (mSortType == PapyrusMarksSortType.BOOK) {
            return mSections.get(sectionIndex).size();
        }

        return (mMarks != null) ? mMarks.size() : 0;
    }

    /**
     * Reused cells keep nothing from their last row, because theme, orientation, book and mark are
     * all set again here.
     */
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell) tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (cell == null) {
            cell = createMarkCellWithReuseIdentifier(reuseIdentifier);
        }

        ArrayList<PapyrusMark> list = null;
        if (mSortType == PapyrusMarksSortType.BOOK) {
            list = mSections.get(indexPath.section);
        } else {
            list = mMarks;
        }

        PapyrusMark mark = list.get(indexPath.row);
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);
        cell.setBook(mBook);
        cell.setMark(mark);

        return cell;
    }

    /**
     * The header title is worked out again from the section's first mark, using the same function
     * that produced the grouping key.
     */
    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int sectionIndex) {
        PapyrusMarkTableViewHeader header = PapyrusMarkTableViewHeader.loadFromXml();
        PapyrusMark firstSectionMark = mSections.get(sectionIndex).get(0);
        header.getTitleLabel().setText(getTitleForMark(firstSectionMark));
        header.setTheme(mTheme);
        return header;
    }

    //------------------------------------------------------------------------
    // UITableView.Delegate
    //------------------------------------------------------------------------

    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // Every row in a given sort type has the same height.
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        return PapyrusMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(reuseIdentifier);
    }

    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int sectionIndex) {
        // A zero height in RECENT order means no section headers appear.
        return (mSortType == PapyrusMarksSortType.BOOK) ? PapyrusMarkTableViewHeader.getHeightThatFits() : 0;
    }

    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // The location is read from the mark held by the displayed cell, not looked up in mMarks
        // or mSections.
        PapyrusMarkTableViewCell cell = (PapyrusMarkTableViewCell) tableView.getCellForRowAtIndexPath(indexPath);
        mDelegate.marksViewDidSelectItemOfLocation(this, cell.getMark().getLocation());
    }

    //------------------------------------------------------------------------
    // UIScrollViewBase.Delegate
    //------------------------------------------------------------------------

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) { }
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) { }
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) { }
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) { }
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) { }
    public void scrollViewDidScroll(UIScrollViewBase scrollView) { }
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) { }
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) { }
    public void scrollViewDidZoom(UIScrollViewBase scrollView) { }
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) { }
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) { }
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) { }

    //------------------------------------------------------------------------
    // BKTabMenuView.Delegate
    //------------------------------------------------------------------------

    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // For the sort menu, the new type comes from the index's ordinal, the menu fades out, and
        // the list is reloaded.
        if (tabMenuView == mSortMenu) {
            mSortButton.setSelected(index != 0);
            mSortType = PapyrusMarksSortType.values()[index];
            setSortMenuVisible(false, true);
            reloadMarks();
        }
        else if (tabMenuView == mModeMenu) {
            // The mode change goes through setViewMode, so it reloads the list and notifies the
            // delegate only when the mode actually changes.
            setViewMode(PapyrusMarksViewMode.values()[index]);
        }
        else if (tabMenuView == mColorMenu) {
            // The menu index is stored directly, because button n already stands for color n - 1
            // and index 0 for all colors.
            mColorIndex = index;
            reloadMarks();
        }
    }

    //------------------------------------------------------------------------
    // UIGestureRecognizer.Delegate
    //------------------------------------------------------------------------

    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent touch) {
        // Touches inside the content view are refused so that rows and buttons work without
        // closing the panel. Events without pointers, or outside the content view, are accepted.
        if (touch.getPointerCount() > 0) {
            Point locationInContentView = UIView.getLocationInView(touch, mContentView);
            if (getContentView().getBounds().contains(locationInContentView)) {
                return false;
            }
        }

        return true;
    }
}
