/*
 * Builds and runs the text-selection menu bar, which has three button strips: a five-button
 * selection menu, a five-button highlight menu, and a six-button color menu. setHighlightMode
 * shows exactly one of the first two. The color menu slides between x = 0 and an off-side x,
 * following mWantsColorMenu on layout and the color buttons when pressed. Taps arrive through
 * tabMenuViewDidSelectMenuAtIndex and are passed to the Delegate as specific button or color
 * events. Subviews come either from onCreateView when built in code, or through the setters when
 * loaded from XML, and must exist before theming, configuring or laying out.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Acts as the tab-menu delegate for all three of its strips and tells them apart by comparing
 * references in tabMenuViewDidSelectMenuAtIndex.
 */
public class PapyrusSelectionMenu extends BKView implements BKTabMenuView.Delegate {

    private String mTheme;
    private BKTabMenuView mSelectionMenu;
    private BKTabMenuView mHighlightMenu;
    /**
     * True when the highlight menu is shown instead of the selection menu; changed only through
     * setHighlightMode, which also swaps the hidden flags.
     */
    private boolean mHighlightMode;
    /**
     * Holds ten labels: indexes 0 to 4 caption the selection menu buttons and indexes 5 to 9
     * caption the highlight menu buttons, in configureSubviews order.
     */
    private ArrayList<UILabel> mMenuLabels;
    private BKTabMenuView mColorMenu;
    private UIButton mColorButton;
    private UIButton mCloseColorButton;
    /**
     * Target state for the color menu, re-applied without animation on every layoutSubviews and
     * configureSubviews; the press handlers move the menu but leave this flag as it is.
     */
    private boolean mWantsColorMenu;
    private boolean mColorIndex;
    /**
     * Called without a null check by every press handler, so it must be set before the user can
     * tap any menu.
     */
    private Delegate mDelegate;

    /**
     * Receives every user action: button presses with the tapped button, color picks with the
     * tapped color menu index, and entering or leaving the color menu.
     */
    public interface Delegate {
        void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, UIButton sender);
        void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex);
        void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu);
        void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu);
    }

    public PapyrusSelectionMenu(Context context) {
        super(context);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusSelectionMenu(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Subviews are built here only for a view created in code; with attributes, none are
        // created, so the setters must supply them before applyTheme, configureSubviews or
        // layoutSubviews dereference them.
        if (attrs == null) {
            mSelectionMenu = new BKTabMenuView(getContext());
            mHighlightMenu = new BKTabMenuView(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mColorButton = new UIButton(getContext());
            mCloseColorButton = new UIButton(getContext());

            // The selection and highlight menus each get five buttons. Indexes 0 to 4 must match the image order in applyTheme
            // and the branches in tabMenuViewDidSelectMenuAtIndex.
            mSelectionMenu.setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext()),
                    new UIButton(getContext()), new UIButton(getContext())));
            mHighlightMenu.setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext()),
                    new UIButton(getContext()), new UIButton(getContext())));
            // The color menu gets six buttons, one per color index 0 to 5.
            mColorMenu.setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext()),
                    new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext())));

            // Ten labels, matching the five selection plus five highlight captions that
            // configureSubviews fills by fixed index.
            mMenuLabels = new ArrayList<UILabel>();
            for (int i = 0; i < 10; i++) {
                mMenuLabels.add(new UILabel(getContext()));
            }
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Re-applies the wanted color menu position after each layout pass, without animation, so
        // a frame change cannot leave the strip half-shown.
        setColorMenuVisible(mWantsColorMenu, false);
    }

    /**
     * Needs every button and the label list to exist already, because buttons are fetched by fixed
     * index 0 to 4 and any missing one throws.
     */
    public void applyTheme(String theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // All three strips share the same theme menu color so that sliding the color menu over the
        // others shows no seam.
        mSelectionMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mHighlightMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        for (UILabel label : mMenuLabels) {
            label.setTextColor(themeData.getLabelColorForTheme(2, theme));
        }

        // Images are set for control state 0 only; the order here (highlight, memo, dictionary,
        // search, copy) is the order tabMenuViewDidSelectMenuAtIndex relies on.
        mSelectionMenu.getButtons().get(0).setImageForState(themeData.getImageNamed("bookview_selection_btn_highlight.png", theme, "BookView"), 0);
        mSelectionMenu.getButtons().get(1).setImageForState(themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView"), 0);
        mSelectionMenu.getButtons().get(2).setImageForState(themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView"), 0);
        mSelectionMenu.getButtons().get(3).setImageForState(themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView"), 0);
        mSelectionMenu.getButtons().get(4).setImageForState(themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView"), 0);

        // The highlight menu differs only at index 0, where delete replaces highlight; indexes 1
        // to 4 keep the same images and delegate calls.
        mHighlightMenu.getButtons().get(0).setImageForState(themeData.getImageNamed("bookview_selection_btn_delete.png", theme, "BookView"), 0);
        mHighlightMenu.getButtons().get(1).setImageForState(themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView"), 0);
        mHighlightMenu.getButtons().get(2).setImageForState(themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView"), 0);
        mHighlightMenu.getButtons().get(3).setImageForState(themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView"), 0);
        mHighlightMenu.getButtons().get(4).setImageForState(themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView"), 0);

        // The buttons that open and close the color menu get next and back arrow images from the
        // same BookView theme group.
        UIImage colorButtonImage = themeData.getImageNamed("bookview_btn_next.png", theme, "BookView");
        mColorButton.setImageForState(colorButtonImage, 0);

        UIImage closeColorButtonImage = themeData.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImageForState(closeColorButtonImage, 0);
    }

    private boolean isColorMenuVisible() {
        // Treats the color menu as shown whenever its left edge lies inside this view; with this
        // view 320 wide, x = 0 counts as shown and x = 320 as hidden.
        return (UIView.getOrigin(mColorMenu).x < getBounds().width);
    }

    private void setColorMenuVisible(boolean flag, boolean animated) {
        // Does nothing when already in the requested state, so the repeated calls from layout do
        // not restart an animation.
        if (isColorMenuVisible() != flag) {
            // Showing puts the left edge at 0; hiding moves it right by the strip's own width, so
            // a 320-wide strip ends at x = 320, which the visibility check reads as hidden when
            // this view is also 320 wide.
            final float originX = (flag ? 0 : UIView.getBounds(mColorMenu).width);
            final float originY = UIView.getOrigin(mColorMenu).y;
            final float width = UIView.getBounds(mColorMenu).width;
            final float height = UIView.getBounds(mColorMenu).height;

            // Both branches set the same frame; only the animated one runs it inside a BKAnimator
            // block with duration 100.
            if (animated) {
                BKAnimator.animateWithDuration(100, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setFrame(mColorMenu, new Rect(originX, originY, width, height));
                    }
                });
            }
            else {
                UIView.setFrame(mColorMenu, new Rect(originX, originY, width, height));
            }
        }
    }


    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // Each caption comes from a localized string with a built-in fallback and a font looked up
        // under the SelectionMenu and MenuLabel keys, keeping the current font as default.
        UILabel menuLabel1 = mMenuLabels.get(0);
        menuLabel1.setText(BKResources.getLocalizedString(R.string.menu_highlight_underline, "밑줄"));
        menuLabel1.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel1.getFont()));
        UILabel menuLabel2 = mMenuLabels.get(1);
        menuLabel2.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        menuLabel2.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel2.getFont()));
        UILabel menuLabel3 = mMenuLabels.get(2);
        menuLabel3.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        menuLabel3.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel3.getFont()));
        UILabel menuLabel4 = mMenuLabels.get(3);
        menuLabel4.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        menuLabel4.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel4.getFont()));
        UILabel menuLabel5 = mMenuLabels.get(4);
        menuLabel5.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        menuLabel5.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel5.getFont()));
        UILabel menuLabel6 = mMenuLabels.get(5);
        menuLabel6.setText(BKResources.getLocalizedString(R.string.menu_highlight_delete, "제거"));
        menuLabel6.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel6.getFont()));
        UILabel menuLabel7 = mMenuLabels.get(6);
        menuLabel7.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        menuLabel7.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel7.getFont()));
        UILabel menuLabel8 = mMenuLabels.get(7);
        menuLabel8.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        menuLabel8.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel8.getFont()));
        UILabel menuLabel9 = mMenuLabels.get(8);
        menuLabel9.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        menuLabel9.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel9.getFont()));
        UILabel menuLabel10 = mMenuLabels.get(9);
        menuLabel10.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        menuLabel10.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", menuLabel10.getFont()));



        // Each color button gets a plain icon for state 0 and a ringed icon for state 4, so the
        // selected color stands out when the tab menu marks it.
        UIButton colorButton1 = mColorMenu.getButtons().get(0);
        colorButton1.setImageForState(getIconImageForColorAtIndex(0, false), 0);
        colorButton1.setImageForState(getIconImageForColorAtIndex(0, true), 4);
        UIButton colorButton2 = mColorMenu.getButtons().get(1);
        colorButton2.setImageForState(getIconImageForColorAtIndex(1, false), 0);
        colorButton2.setImageForState(getIconImageForColorAtIndex(1, true), 4);
        UIButton colorButton3 = mColorMenu.getButtons().get(2);
        colorButton3.setImageForState(getIconImageForColorAtIndex(2, false), 0);
        colorButton3.setImageForState(getIconImageForColorAtIndex(2, true), 4);
        UIButton colorButton4 = mColorMenu.getButtons().get(3);
        colorButton4.setImageForState(getIconImageForColorAtIndex(3, false), 0);
        colorButton4.setImageForState(getIconImageForColorAtIndex(3, true), 4);
        UIButton colorButton5 = mColorMenu.getButtons().get(4);
        colorButton5.setImageForState(getIconImageForColorAtIndex(4, false), 0);
        colorButton5.setImageForState(getIconImageForColorAtIndex(4, true), 4);
        UIButton colorButton6 = mColorMenu.getButtons().get(5);
        colorButton6.setImageForState(getIconImageForColorAtIndex(5, false), 0);
        colorButton6.setImageForState(getIconImageForColorAtIndex(5, true), 4);

        // Shows the menu of the current mode, as set before or after loading.
        setHighlightMode(mHighlightMode);

        // Applied after the images so the color menu starts where mWantsColorMenu says, with no
        // slide.
        setColorMenuVisible(mWantsColorMenu, false);
    }



    /**
     * Draws a color swatch into an image: a 25 dp circle filled with the palette color at
     * colorIndex, which must be a valid index into getAvailableColors.
     */
    private UIImage getIconImageForColorAtIndex(
            int colorIndex,
            boolean selected
    ) {
        // The 1 dp offset leaves room for the 27 dp ring added when selected: 1 + 25 + 1 = 27, so
        // the swatch sits centered in the ring.
        UIView menuView = new UIView(getContext(),
                new Rect(
                        DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1),
                        DisplayUtils.DP2PX(25), DisplayUtils.DP2PX(25)));
        int[] colors = PapyrusHighlight.getAvailableColors();
        // A corner radius of half the width turns the square view into a circle.
        menuView.setCornerRadius(menuView.getBounds().width/2);
        menuView.setBackgroundColor(colors[colorIndex]);


        // Index 5 is drawn differently: a white disk with a small colored dot inside instead of a
        // filled disk.
        if (colorIndex == 5) {
            // The 13 dp dot at a 6 dp offset is centered in the 25 dp disk, because 6 + 13 + 6 =
            // 25.
            UIView view = new UIView(getContext(), new Rect(DisplayUtils.DP2PX(6), DisplayUtils.DP2PX(6), DisplayUtils.DP2PX(13), DisplayUtils.DP2PX(13)));
            view.setCornerRadius(menuView.getBounds().width / 2);
            view.setBackgroundColor(colors[colorIndex]);
            menuView.setBackgroundColor(Color.WHITE);
            menuView.addView(view);
        }

        // The selected variant nests the swatch in a gray 27 dp circle, which shows as a 1 dp gray
        // ring around it.
        if (selected) {
            UIView selectedMenuView = new UIView(getContext(), new Rect(0.0f, 0.0f, DisplayUtils.DP2PX(27), DisplayUtils.DP2PX(27)));
            selectedMenuView.setCornerRadius(selectedMenuView.getBounds().width / 2);
            selectedMenuView.setBackgroundColor(Color.argb(255, 115, 115, 115));
            selectedMenuView.addView(menuView);

            return UIImage.getImageWithView(selectedMenuView);
        }
        else {
            return UIImage.getImageWithView(menuView);
        }
    }

    /**
     * Slides the color menu away with animation and then tells the delegate that color mode has
     * ended.
     */
    public void closeColorButtonPressed(View view) {
        setColorMenuVisible(false, true);
        mDelegate.selectionMenuDidLeaveColorMode(this);
    }

    /**
     * Slides the color menu in with animation and then tells the delegate that color mode has
     * started.
     */
    public void colorButtonPressed(View view) {
        setColorMenuVisible(true, true);
        mDelegate.selectionMenuDidEnterColorMode(this);
    }

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {

        // Both text menus share one index-to-action mapping; only index 0 depends on which menu
        // sent the event.
        if (tabMenuView == mSelectionMenu || tabMenuView == mHighlightMenu) {
            UIButton button = mSelectionMenu.getButtons().get(index);
            if (index == 0) {
                if (tabMenuView == mSelectionMenu) {
                    mDelegate.selectionMenuDidPressHighlightButton(this, button);
                } else if (tabMenuView == mHighlightMenu) {
                    mDelegate.selectionMenuDidPressDeleteButton(this, button);
                }
            } else if (index == 1) {
                mDelegate.selectionMenuDidPressMemoButton(this, button);
            } else if (index == 2) {
                mDelegate.selectionMenuDidPressDictionaryButton(this, button);
            } else if (index == 3) {
                mDelegate.selectionMenuDidPressSearchButton(this, button);
            } else if (index == 4) {
                mDelegate.selectionMenuDidPressCopyButton(this, button);
            } else if (index == 5) {
                mDelegate.selectionMenuDidPressShareButton(this, button);
            }
        }
        else if (tabMenuView == mColorMenu) {
            // The tapped index is passed on unchanged as the color index, matching the swatch
            // order built in configureSubviews.
            mDelegate.selectionMenuDidChangeColorAtIndex(this, index);
        }

    }

    public UIButton getColorButton() {
        return mColorButton;
    }

    public boolean isHighlightMode() {
        return mHighlightMode;
    }

    public BKTabMenuView getHighlightMenu() {
        return mHighlightMenu;
    }

    public BKTabMenuView getSelectionMenu() {
        return mSelectionMenu;
    }

    /**
     * The color index is not stored here; it is read back from whichever color menu button is
     * currently selected.
     */
    public int getColorIndex() {
        return mColorMenu.getSelectIndex();
    }

    public ArrayList<UILabel> getMenuLabel() {
        return mMenuLabels;
    }

    public BKTabMenuView getColorMenu() {
        return mColorMenu;
    }

    public UIButton getCloseColorButton() {
        return mCloseColorButton;
    }

    public void setMenuLabels(ArrayList<UILabel> menuLabel) {
        this.mMenuLabels = menuLabel;
    }

    public void setHighlightMenu(BKTabMenuView highlightMenu) {
        this.mHighlightMenu = highlightMenu;
    }

    public void setSelectionMenu(BKTabMenuView selectionMenu) {
        this.mSelectionMenu = selectionMenu;
    }

    /**
     * Needs both menus to exist; configureSubviews calls this again, so a mode set before
     * configuration is still applied.
     */
    public void setHighlightMode(boolean highlightMode) {
        mHighlightMode = highlightMode;
        if (mHighlightMode) {
            mSelectionMenu.setHidden(true);
            mHighlightMenu.setHidden(false);
        }
        else {
            mSelectionMenu.setHidden(false);
            mHighlightMenu.setHidden(true);
        }
    }

    public void setColorMenu(BKTabMenuView colorMenu) {
        mColorMenu = colorMenu;
    }

    public void setColorButton(UIButton colorButton) {
        mColorButton = colorButton;
    }

    public void setCloseColorButton(UIButton closeColorButton) {
        mCloseColorButton = closeColorButton;
    }

    /**
     * Marks the button at colorIndex in the color menu as selected, which makes it show its ringed
     * state 4 icon.
     */
    public void setColorIndex(int colorIndex) {
        mColorMenu.selectMenuAtIndex(colorIndex);
    }

    /**
     * Only records the wish; the menu moves on the next layoutSubviews or configureSubviews,
     * without animation.
     */
    public void setWantsColorMenu(boolean wantsColorMenu) {
        mWantsColorMenu = wantsColorMenu;
    }

    public boolean wantsColorMenu() {
        return mWantsColorMenu;
    }

    /**
     * Keeps the theme name and restyles immediately, so it can only be called once the subviews
     * exist.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Picks the tablet or phone layout by device type; the cast assumes that layout's root is a
     * PapyrusSelectionMenu.
     */
    public static PapyrusSelectionMenu loadFromXml() {
        String name = BaseKit.isTablet() ? "selectionmenu_tablet" : "selectionmenu_phone";
        return (PapyrusSelectionMenu) BaseKit.loadFromXml(name);
    }
}
