/*
 * Shows a single text message through one label held by the view; getMessage and setMessage read
 * and write that label's text. When the view is built without XML attributes, it creates the label
 * itself in onCreateView. Otherwise the label has to be supplied with setMessageLabel before the
 * message accessors are used.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

public class BKMessageView extends BKView {

    private UILabel mMessageLabel;

    public BKMessageView(Context context) {
        super(context);
    }

    public BKMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMessageView(Context context, Rect rect) {
        super(context, rect);
    }

    //---------------------------------------------------------------------------------------------------
    // * BKMessageView (BKMessageViewProperties)
    //---------------------------------------------------------------------------------------------------

    public String getMessage() {
        // Reads back through the label, so it throws if no label has been created or assigned yet.
        return mMessageLabel.getText().toString();
    }

    public UILabel getMessageLabel() {
        return mMessageLabel;
    }

    public void setMessage(String message) {
        mMessageLabel.setText(message);
    }

    public void setMessageLabel(UILabel label) {
        mMessageLabel = label;
    }

    //---------------------------------------------------------------------------------------------------

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Only construction with no attributes builds the label here; any other path relies on
        // setMessageLabel.
        if (attrs == null) {
            // The label fills this view and follows its size.
            mMessageLabel = new UILabel(getContext(), getBounds());
            mMessageLabel.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            addView(mMessageLabel);
        }
    }
}
