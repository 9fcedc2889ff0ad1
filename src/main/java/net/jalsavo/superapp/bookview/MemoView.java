/*
 * Memo view that binds its tagged parts after the base class has inflated its layout. It looks up
 * each part by tag and type and hands it to the base setters. Then it sends presses on its three
 * buttons to named actions on this view.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITextView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusMemoView;

/**
 * 메모 뷰
 */
public class MemoView extends PapyrusMemoView {
	
	public MemoView(Context context) {
		super(context);
	}
	
    public MemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public MemoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
     	super.onInflateView();
     	
     	setContentView((UIView)findViewWithTag("contentView", UIView.class));
     	setTitleBar((UIView)findViewWithTag("titleBar", UIView.class));
        setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
        setPreviewView((UITextView)findViewWithTag("previewView", UITextView.class));
        setNoteTextView((UITextView)findViewWithTag("noteTextView", UITextView.class));
        setDeleteButton((UIButton)findViewWithTag("deleteButton", UIButton.class));
        setShareButton((UIButton)findViewWithTag("shareButton", UIButton.class));
        // The view tagged "closeButton" is stored as the done button. The layout keeps the close
        // tag while code reaches it through the done getters.
        setDoneButton((UIButton)findViewWithTag("closeButton", UIButton.class));

        // The buttons are read back through the getters. These lines therefore depend on the three
        // button setters above having already run.
        getDoneButton().addTargetWithAction(this, "closeButtonPressed", 2);
        getDeleteButton().addTargetWithAction(this, "deleteButtonPressed", 2);
        getShareButton().addTargetWithAction(this, "shareButtonPressed", 2);
    }

}
