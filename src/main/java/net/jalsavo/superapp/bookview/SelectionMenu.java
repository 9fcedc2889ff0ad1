/*
 * Text-selection menu that, after base inflation, binds three tab menus and two buttons, then
 * gives each tab menu an ordered button list. Selection menu buttons, most highlight menu buttons
 * and all color buttons send menuButtonPressed to their own tab menu, and each tab menu gets this
 * view as delegate. The highlight menu's color button and the close color button instead call
 * actions on this view. Last, labels from the selection and highlight menus are gathered into one
 * list for the base class.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSelectionMenu;

/**
 * 책 뷰 내에서 텍스트가 선택 되었을 때 나타나는 선택메뉴 뷰
 */
public class SelectionMenu extends PapyrusSelectionMenu {
	
	public SelectionMenu(Context context) {
		super(context);
	}
	
    public SelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionMenu(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public SelectionMenu(Context context, Rect frame) {
        super(context, frame);
    }
    
    @Override
    public void onInflateView() {
        super.onInflateView();
        
        // These setters must run first, because every later step reaches the menus and the close
        // color button through the getters.
        setSelectionMenu((BKTabMenuView)findViewWithTag("selectionMenu", BKTabMenuView.class));
        setHighlightMenu((BKTabMenuView)findViewWithTag("highlightMenu", BKTabMenuView.class));
        setColorMenu((BKTabMenuView) findViewWithTag("colorMenu", BKTabMenuView.class));
        setColorButton((UIButton)findViewWithTag("colorButton", UIButton.class));
        setCloseColorButton((UIButton)findViewWithTag("closeColorButton", UIButton.class));

        // Each get(i) reads the button added on the line just before it, so adds and indexes must
        // stay in step. Inserting a button anywhere shifts every later index. The list order is
        // the order handed to setButtons.
        ArrayList<UIButton> selectionButtons = new ArrayList<UIButton>();
        selectionButtons.add((UIButton)getSelectionMenu().findViewWithTag("highlightButton", UIButton.class));
        selectionButtons.get(0).addTargetWithAction(getSelectionMenu(), "menuButtonPressed", 2);
        selectionButtons.add((UIButton)getSelectionMenu().findViewWithTag("memoButton", UIButton.class));
        selectionButtons.get(1).addTargetWithAction(getSelectionMenu(), "menuButtonPressed", 2);
        selectionButtons.add((UIButton)getSelectionMenu().findViewWithTag("dictionaryButton", UIButton.class));
        selectionButtons.get(2).addTargetWithAction(getSelectionMenu(), "menuButtonPressed", 2);
        selectionButtons.add((UIButton)getSelectionMenu().findViewWithTag("searchButton", UIButton.class));
        selectionButtons.get(3).addTargetWithAction(getSelectionMenu(), "menuButtonPressed", 2);
        selectionButtons.add((UIButton)getSelectionMenu().findViewWithTag("copyButton", UIButton.class));
        selectionButtons.get(4).addTargetWithAction(getSelectionMenu(), "menuButtonPressed", 2);
        getSelectionMenu().setButtons(selectionButtons);
        getSelectionMenu().setDelegate(this);

        // The highlight menu puts a delete button first, then the selection menu's last four tags,
        // then a sixth entry, the color button, giving indexes 0 to 5.
        ArrayList<UIButton> highlightButtons = new ArrayList<UIButton>();
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("deleteButton", UIButton.class));
        highlightButtons.get(0).addTargetWithAction(getHighlightMenu(), "menuButtonPressed", 2);
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("memoButton", UIButton.class));
        highlightButtons.get(1).addTargetWithAction(getHighlightMenu(), "menuButtonPressed", 2);
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("dictionaryButton", UIButton.class));
        highlightButtons.get(2).addTargetWithAction(getHighlightMenu(), "menuButtonPressed", 2);
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("searchButton", UIButton.class));
        highlightButtons.get(3).addTargetWithAction(getHighlightMenu(), "menuButtonPressed", 2);
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("copyButton", UIButton.class));
        highlightButtons.get(4).addTargetWithAction(getHighlightMenu(), "menuButtonPressed", 2);
        highlightButtons.add((UIButton)getHighlightMenu().findViewWithTag("colorButton", UIButton.class));
        // Unlike its neighbours, the color button targets this view rather than the highlight
        // menu. Its press therefore calls colorButtonPressed here instead of the menu's shared
        // menuButtonPressed.
        highlightButtons.get(5).addTargetWithAction(this, "colorButtonPressed", 2);
        getHighlightMenu().setButtons(highlightButtons);
        getHighlightMenu().setDelegate(this);

        // Six color buttons, tagged color01Button to color06Button, land at indexes 0 to 5 in tag
        // order, each reporting to the color menu.
        ArrayList<UIButton> colorButtons = new ArrayList<UIButton>();
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color01Button", UIButton.class));
        colorButtons.get(0).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color02Button", UIButton.class));
        colorButtons.get(1).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color03Button", UIButton.class));
        colorButtons.get(2).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color04Button", UIButton.class));
        colorButtons.get(3).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color05Button", UIButton.class));
        colorButtons.get(4).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        colorButtons.add((UIButton)getColorMenu().findViewWithTag("color06Button", UIButton.class));
        colorButtons.get(5).addTargetWithAction(getColorMenu(), "menuButtonPressed", 2);
        getColorMenu().setButtons(colorButtons);
        getColorMenu().setDelegate(this);
        
        // The close color button belongs to no tab menu's list and calls this view's own action.
        getCloseColorButton().addTargetWithAction(this, "closeColorButtonPressed", 2);

        // One flat list of ten labels. Indexes 0 to 4 come from the selection menu and 5 to 9 from
        // the highlight menu, each in the same tag order as its buttons. The highlight menu's
        // color button and the color menu contribute no label. memoLabel, dictionaryLabel,
        // searchLabel and copyLabel are each looked up twice, once per menu, so the same tag
        // yields two different views.
        ArrayList<UILabel> menuLabels = new ArrayList<UILabel>();
        menuLabels.add((UILabel)getSelectionMenu().findViewWithTag("highlightLabel", UILabel.class)); // 표시
        menuLabels.add((UILabel)getSelectionMenu().findViewWithTag("memoLabel", UILabel.class));
        menuLabels.add((UILabel)getSelectionMenu().findViewWithTag("dictionaryLabel", UILabel.class));
        menuLabels.add((UILabel)getSelectionMenu().findViewWithTag("searchLabel", UILabel.class));
        menuLabels.add((UILabel)getSelectionMenu().findViewWithTag("copyLabel", UILabel.class)); // 복사
        menuLabels.add((UILabel)getHighlightMenu().findViewWithTag("deleteLabel", UILabel.class)); // 삭제
        menuLabels.add((UILabel)getHighlightMenu().findViewWithTag("memoLabel", UILabel.class));
        menuLabels.add((UILabel)getHighlightMenu().findViewWithTag("dictionaryLabel", UILabel.class));
        menuLabels.add((UILabel)getHighlightMenu().findViewWithTag("searchLabel", UILabel.class));
        menuLabels.add((UILabel)getHighlightMenu().findViewWithTag("copyLabel", UILabel.class));
        setMenuLabels(menuLabels);
    }

}
