/*
 * An answer view that shows text through an embedded BKLabel. Properties are read from the object
 * and its helper when the object is set. Most getters and setters pass straight through to the
 * inner label, while text and shadow colors are also kept here as defaults. The static
 * getSizeWithHelper measures the label from properties before any view exists, and fitContent
 * resizes a live view to its text. Actions can append to or shorten the text, and a waiting text
 * can stand in for the activity indicator.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKLabel;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGeometry;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusLabel extends PapyrusObjectView {
    private BKLabel mLabel;
    /**
     * Kept here as well as on the label so setObject can use them as defaults when a color
     * property is missing.
     */
    private int mShadowColor;
    private int mTextColor;
    private String mWaitingText;

    /**
     * Works out the label size from properties alone. Content size comes first. Text fills only
     * the dimensions that are still zero, padding is added next, and explicit width or height
     * replaces the result. Example: content-size 0x0, text measuring 80x20 and padding of 4 on
     * each side give 88x28. A width of 100 then gives 100x28, so a set width already includes the
     * padding.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size size = helper.resolveSizeForProperty("content-size");
        // Works on a copy so the Size returned by the helper is not changed by the additions
        // below.
        size = new Size(size.width, size.height);
        if (size.width == 0 || size.height == 0) {
            String text = helper.valueForProperty("text", null);
            UIFont font = helper.resolveFontForProperty("font", "1");
            float lineSpacing = helper.resolveLengthForProperty("line-spacing");
            NSParagraphStyle.NSLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.CharWrapping);
            int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
            if (text != null) {
                Size sizeForValue = PapyrusObjectView.getSizeForLabel(text, font, lineSpacing, lineBreakMode, numberOfLines, helper);
                // A text that measures 0x0 leaves the size unchanged.
                if (!EmptySizeTest.isSizeEqual(0.0f, 0.0f, sizeForValue)) {
                    if (size.width == 0) {
                        size.width += sizeForValue.width;
                    }
                    if (size.height == 0) {
                        size.height = Math.max(size.height, sizeForValue.height);
                    }
                }
            }
        }
        Side padding = helper.resolveSideForProperty("content-padding");
        if (!padding.equals(new Side(0, 0, 0, 0))) {
            size.width += padding.left + padding.right;
            size.height += padding.top + padding.bottom;
        }

        float width = helper.resolveLengthForProperty("width");
        float height = helper.resolveLengthForProperty("height");

        size.width = width == 0 ? size.width : width;
        size.height = height == 0 ? size.height : height;

        return size;
    }

    public PapyrusLabel(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didActivate() {
        super.didActivate();
        updateStatus();
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
    }

    @Override
    public void didResume() {
        super.didResume();
        updateStatus();
    }

    /**
     * Measures the text at the current width with unlimited height. It rounds up, raises the
     * result to the minimum size, and caps it by the maximum only where that maximum is positive.
     * Example: text 120.3x40.2, min 50x50, max 100x0 gives 121x41, then 121x50, then 100x50.
     */
    @Override
    public void fitContent() {
        Size minSize = getMinSize();
        Size maxSize = getMaxSize();
        Size fittingSize = new Size(mLabel.getBounds().width, Float.MAX_VALUE);
        Size labelSize = mLabel.getSizeThatFits(fittingSize);
        float width = (float)Math.ceil(labelSize.width);
        float height = (float)Math.ceil(labelSize.height);
        float w = Math.max(width, minSize.width);
        float h = Math.max(height, minSize.height);
        if (maxSize.width > 0) {
            w = Math.min(w, maxSize.width);
        }
        if (maxSize.height > 0) {
            h = Math.min(h, maxSize.height);
        }
        w = (float)Math.ceil(w);
        h = (float)Math.ceil(h);
        setBounds(new Rect(0, 0, w, h));
    }

    /**
     * Inner label insets are ordered top, right, bottom, left; Side takes the same order, so the
     * values map one to one.
     */
    public Side getContentPadding() {
        return new Side(mLabel.getContentEdgeInsets().top, mLabel.getContentEdgeInsets().right, mLabel.getContentEdgeInsets().bottom, mLabel.getContentEdgeInsets().left);
    }

    public UIFont getFont() {
        return mLabel.getFont();
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
        return mLabel.getLineBreakMode();
    }

    public float getLineSpacing() {
        return mLabel.getLineSpacing();
    }

    public int getNumberOfLines() {
        return mLabel.getNumberOfLines();
    }

    public int getShadowColor() {
        return mLabel.getShadowColor();
    }

    public Size getShadowOffset() {
        return mLabel.getShadowOffset();
    }

    @Override
    public Size getSizeThatFits(Size size) {
        return mLabel.getSizeThatFits(size);
    }

    public String getText() {
        return mLabel.getText();
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        return mLabel.getTextAlignment2();
    }

    public int getTextColor() {
        return mTextColor;
    }

    @Override
    public String getValue() {
        // Reports the shown text as the value and falls back to the base value only when the label
        // has no text.
        if (getText() != null) {
            return getText();
        }
        return super.getValue();
    }

    public String getWaitingText() {
        return mWaitingText;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Black text with no shadow. These become the fallbacks setObject uses when no color
        // property is given, so they must be set before the object is.
        mTextColor = Color.argb(255, 0, 0, 0);
        mShadowColor = 0;
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The inner label fills this view and resizes with it. Its char wrapping and single line
        // are the defaults setObject falls back to.
        mLabel = new BKLabel(getContext(), getBounds());
        // flexible width | flexible height
        mLabel.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mLabel.setBackgroundColor(Color.TRANSPARENT);
        mLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.CharWrapping);
        mLabel.setNumberOfLines(1);
        mLabel.setClipsToBounds(true);
        addView(mLabel);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // "append" adds the given text to the end, for example "ab" plus "c" gives "abc". "remove"
        // drops the last character, so "abc" becomes "ab". Removing from null or empty text does
        // nothing, and an append without text is ignored.
        if (action.equals("append")) {
            String text = params.valueForProperty("text");
            if (text != null) {
                if (getText() != null) {
                    text = String.format("%s%s", getText(), text);
                }
                setText(text);
            }
        }
        else if (action.equals("remove")) {
            if (getText() != null && getText().length() > 0) {
                setText(getText().substring(0, getText().length() - 1));
            }
        }
        else {
            super.performAction(action, params);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public void setContentPadding(Side contentPadding) {
        mLabel.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(contentPadding.top, contentPadding.right, contentPadding.bottom, contentPadding.left));
    }

    public void setFont(UIFont font) {
        mLabel.setFont(font);
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
        mLabel.setLineBreakMode(lineBreakMode);
    }

    public void setLineSpacing(float lineSpacing) {
        mLabel.setLineSpacing(lineSpacing);
    }

    public void setNumberOfLines(int numberOfLines) {
        mLabel.setNumberOfLines(numberOfLines);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Each property falls back to the label's current setting, so a property missing from the
        // object keeps the defaults from initSubviews and initAttributes.
        setText(valueForProperty("text", null));
        setWaitingText(valueForProperty("waiting-text", null));
        setFont(helper.resolveFontForProperty("font", "1"));
        setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLabel.getLineBreakMode()));
        setNumberOfLines(intValueForProperty("number-of-lines", mLabel.getNumberOfLines()));
        setTextAlignment(textAlignmentForProperty("text-align", mLabel.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setShadowColor(colorForProperty("shadow-color", mShadowColor));
        setShadowOffset(sizeForProperty("shadow-offset", mLabel.getShadowOffset()));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
    }

    @Override
    public void setProperties(HashMap<String, Object> params) {
        super.setProperties(params);

        // Only "text" and "text-color" are applied here; any other keys are left to the base
        // class.
        for (String key : params.keySet()) {
            String value = NSDictionary.getStringForKey(params, key);
            if (key.equals("text")) {
                setText(value);
            }
            else if (key.equals("text-color")) {
                setTextColor(PapyrusObject.colorForValue(value));
            }
        }
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
        mLabel.setShadowColor(shadowColor);
    }

    public void setShadowOffset(Size shadowOffset) {
        mLabel.setShadowOffset(shadowOffset);
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mLabel.setTextAlignment(textAlignment);
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mLabel.setTextColor(textColor);
    }

    public void setWaitingText(String waitingText) {
        mWaitingText = waitingText;
    }

    /**
     * A waiting text replaces the indicator. Without one, the text becomes a single space while
     * the base indicator runs. The earlier text is not restored here.
     */
    @Override
    public void startActivityIndicator() {
        setText(mWaitingText != null ? mWaitingText : " ");
        if (mWaitingText == null) {
            super.startActivityIndicator();
        }
    }

    @Override
    public boolean usesSizeConstraints() {
        return true;
    }
}
