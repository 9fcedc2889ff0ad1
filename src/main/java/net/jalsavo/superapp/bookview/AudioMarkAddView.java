/*
 * Form for adding an audio mark. After the base inflation it stores a time label, a position label
 * and a note field, and it routes its cancel and done buttons to its own actions.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAudioMarkAddView;

public class AudioMarkAddView extends PapyrusAudioMarkAddView {
    public AudioMarkAddView(Context context) {
        super(context);
    }
    public AudioMarkAddView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioMarkAddView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public AudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        // The base inflation runs first, and the tag lookups below search this view's own
        // children.
        super.onInflateView();

        // The cancel and done buttons further down are not kept; they are found only to attach
        // this view's cancelButtonPressed and doneButtonPressed actions.
        this.setTimeLabel((UILabel)this.findViewWithTag("timeLabel", UILabel.class));
        this.setPositionLabel((UILabel)this.findViewWithTag("positionLabel", UILabel.class));
        this.setNoteTextField((UITextField)this.findViewWithTag("noteTextField", UITextField.class));
        ((UIButton)this.findViewWithTag("cancelButton", UIButton.class)).addTargetWithAction(this, "cancelButtonPressed", 2);
        ((UIButton)this.findViewWithTag("doneButton", UIButton.class)).addTargetWithAction(this, "doneButtonPressed", 2);
    }
}
