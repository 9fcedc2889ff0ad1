/*
 * List of audio marks with a sort menu. After base inflation it stores its title bar, table, sort
 * button, sort menu and close button, and it builds the menu's button list. It then makes itself
 * delegate of both the menu and the table, and data source of the table. The sort and close
 * buttons call actions on this view, while the menu's buttons call the menu.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAudioMarksView;

public class AudioMarksView extends PapyrusAudioMarksView {
    public AudioMarksView(Context context) {
        super(context);
    }
    public AudioMarksView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioMarksView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public AudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        this.setContentView((UIView)this.findViewWithTag("contentView", UIView.class));
        this.setTitleBar((UIView)this.findViewWithTag("titleBar", UIView.class));
        this.setTitleLabel((UILabel)this.findViewWithTag("titleLabel", UILabel.class));
        this.setMarksTable((UITableView)this.findViewWithTag("marksTable", UITableView.class));
        this.setSortButton((UIButton)this.findViewWithTag("sortButton", UIButton.class));
        this.setSortMenu((BKTabMenuView)this.findViewWithTag("sortMenu", BKTabMenuView.class));
        this.setCloseButton((UIButton)this.findViewWithTag("closeButton", UIButton.class));

        // List order matters. bookButton goes in at index 0 and recentButton at index 1, and each
        // get call must match the add just before it, or an action lands on the wrong button.
        ArrayList<UIButton> buttons = new ArrayList<>();
        // The sort menu must already be stored, since its buttons are searched within it.
        buttons.add((UIButton)this.getSortMenu().findViewWithTag("bookButton", UIButton.class));
        buttons.get(0).addTargetWithAction(this.getSortMenu(), "menuButtonPressed", 2);
        buttons.add((UIButton)this.getSortMenu().findViewWithTag("recentButton", UIButton.class));
        buttons.get(1).addTargetWithAction(this.getSortMenu(), "menuButtonPressed", 2);
        this.getSortMenu().setButtons(buttons);
        this.getSortMenu().setDelegate(this);
        this.getMarksTable().setDelegate(this);
        this.getMarksTable().setDataSource(this);
        this.getSortButton().addTargetWithAction(this, "sortButtonPressed", 2);
        this.getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
    }
}
