/*
 * Editor block that holds a UITextView filling its bounds, with the text left-aligned on a
 * transparent background. Font, text, color and focus calls pass straight to the text view. The
 * text view's editing events are relayed to a text-block Delegate as begin, change and end calls,
 * and the view accepts every edit. Its height is the text view's fitting height, which the editor
 * uses when it stacks blocks.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UITextView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusEditorTextBlock extends PapyrusEditorBlock implements UITextView.Delegate {

    /**
     * Extends the base block delegate, so the object that gets these events can also be asked to
     * lay out again.
     */
    public interface Delegate extends PapyrusEditorBlock.Delegate {
        public void textBlockDidBeginEditing(PapyrusEditorTextBlock block);
        public void textBlockDidChange(PapyrusEditorTextBlock block);
        public void textBlockDidEndEditing(PapyrusEditorTextBlock block);
        public void textBlockDidInputReturnKeyWithText(PapyrusEditorTextBlock block, String text);
    }

    /**
     * Created in initSubviews; all getters, setters and the focus methods use it, so they need
     * initSubviews to have run first.
     */
    protected UITextView mTextView;

    public PapyrusEditorTextBlock(Context context, Rect frame) {
        super(context,frame);
    }

    public static Size getSizeWithText(String text, Size maxSize, UIFont font) {
        // Measures the text with word wrapping inside maxSize; the editor uses this as the block's
        // first frame, before layout sets the real height.
        return NSString.getBoundingSize(text,maxSize,font,1.0f, NSParagraphStyle.NSLineBreakMode.WordWrapping);
    }

    @Override
    public boolean becomeFirstResponder() {
        return mTextView.becomeFirstResponder();
    }

    @Override
    public Delegate getDelegate() {
        // The cast holds when the delegate was set through the text-block setDelegate; a delegate
        // that implements only the base interface would throw ClassCastException here.
        return (Delegate)super.getDelegate();
    }

    public UIFont getFont() {
        return mTextView.getFont();
    }

    @Override
    public float getHeightThatFits() {
        // Measures against the current bounds size, so the width set by the last layout decides
        // the wrapped height.
        Size size = mTextView.getSizeThatFits(mTextView.getBounds().size());
        return size.height;
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public int getTextColor() {
        return mTextView.getTextColor();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mTextView = new UITextView(this.getContext(), this.getBounds());
        // flexible width and height
        mTextView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mTextView.setBackgroundColor(Color.TRANSPARENT);
        mTextView.setTextAlignment(NSText.NSTextAlignment.Left);
        mTextView.setDelegate(this);
        this.addView(mTextView);
    }

    @Override
    public boolean resignFirstResponder() {
        return mTextView.resignFirstResponder();
    }

    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    public void setFont(UIFont font) {
        mTextView.setFont(font);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
    }

    @Override
    public void textViewDidBeginEditing(UITextView textView) {
        // A delegate must be set before editing starts, because each of these callbacks calls it
        // without a null check.
        this.getDelegate().textBlockDidBeginEditing(this);
    }

    @Override
    public void textViewDidChange(UITextView textView) {
        this.getDelegate().textBlockDidChange(this);
    }

    @Override
    public void textViewDidEndEditing(UITextView textView) {
        this.getDelegate().textBlockDidEndEditing(this);
    }

    @Override
    public boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String text) {
        // Every edit is accepted; there is no filtering of typed text.
        return true;
    }
}
