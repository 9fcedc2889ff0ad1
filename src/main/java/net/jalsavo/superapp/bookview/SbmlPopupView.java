/*
 * Popup view for SBML content. After base inflation it binds the tagged content view, title bar,
 * title label, close button and SBML scroll view through base setters. It then sends the close
 * button's press to this view's closeButtonPressed action.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlPopupView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

/**
 * SBML Popup 뷰
 */
public class SbmlPopupView extends PapyrusSbmlPopupView {

	public SbmlPopupView(Context context) {
		super(context);
	}
	
    public SbmlPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SbmlPopupView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public SbmlPopupView(Context context, Rect frame) {
        super(context, frame);
    }
    
    @Override
    public void onInflateView() {
     	super.onInflateView();
     	
     	setContentView((UIView)findViewWithTag("contentView", UIView.class));
     	setTitleBar((UIView)findViewWithTag("titleBar", UIView.class));
     	setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
     	setCloseButton((UIButton)findViewWithTag("closeButton", UIButton.class));
     	setSbmlView((PapyrusSbmlScrollView)findViewWithTag("sbmlView", PapyrusSbmlScrollView.class));

        // The button is read back through its getter, so this line must stay after setCloseButton
        // above.
        getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
    }

}
