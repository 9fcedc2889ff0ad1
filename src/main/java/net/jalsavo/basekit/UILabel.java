/*
 * A view that draws its own string in onDraw through NSString.drawInRect, using the stored text,
 * font, color, line spacing, line break mode, alignment and line count. onCreateView sets the
 * defaults and then applies the custom-namespace attributes, and each setter invalidates the view
 * so that the next draw uses the new value. getSizeThatFits measures with
 * NSString.getBoundingSize, limited only by width. The hidden color and the shadow settings are
 * stored and trigger redraws, but they are not passed to the drawing code here.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UILabel extends UIView {

    private String mText;
    private UIFont mFont;
    private int mHiddenColor;
    private float mLineSpacing;
    private NSParagraphStyle.NSLineBreakMode mLineBreakMode;
    private NSText.NSTextAlignment mTextAlignment;
    private int mTextColor;
    private int mNumberOfLines;
    private int mShadowColor;
    private Size mShadowOffset;

    /**
     * Only attributes that are present overwrite fields, so this must run after onCreateView sets
     * the defaults.
     */
    private void applyAttributes(AttributeSet attrs) {

        String text = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "text");
        if (text != null) {
            mText = text;
        }

        String textColor = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "textColor");
        if (textColor != null) {
            mTextColor = AttributeUtils.getColorForValue(textColor);
        }

        String numberOfLines = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "numberOfLines");
        if (numberOfLines != null) {
            mNumberOfLines = NSString.integerValue(numberOfLines);
        }

        String textAlignment = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "textAlignment");
        if (textAlignment != null) {
            mTextAlignment = NSText.NSTextAlignment.parseValue(textAlignment);
        }

        String lineBreakMode = attrs.getAttributeValue(PAPYRUS_NAMESPACE, "lineBreakMode");
        if (lineBreakMode != null) {
            mLineBreakMode = NSParagraphStyle.NSLineBreakMode.parseValue(lineBreakMode);
        }
    }

    public UILabel(Context context) {

        super(context);
    }

    public UILabel(Context context, Rect frame) {

        super(context, frame);
    }

    public UILabel(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public UILabel(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * Line spacing stays 0, and the alignment and line break mode stay null, unless attributes set
     * them.
     */
    @Override
    public void onCreateView(AttributeSet attrs) {

        super.onCreateView(attrs);

        mNumberOfLines = 1;
        mTextColor = Color.argb(255, 0, 0, 0);
        mHiddenColor = Color.argb(255, 154, 154, 154);
        mShadowColor = 0;
        mShadowOffset = new Size(0, 0);
        mFont = UIView.getFontWithAttributes(attrs);

        if (attrs != null) {
            this.applyAttributes(attrs);
        }

        // Lets onDraw run even if the view was flagged not to draw, since the text is painted
        // there.
        this.setWillNotDraw(false);
        this.setUserInteractionEnabled(false);
    }

    /**
     * Empty override; the superclass release is not called.
     */
    @Override
    public void release() {

    }

    public String getText() {

        return mText;
    }

    public void setText(String text) {

        mText = text;
        this.invalidate();
    }

    public UIFont getFont() {

        return mFont;
    }

    public void setFont(UIFont font) {

        mFont = font;
        this.invalidate();
    }

    public int getHiddenColor() {

        return mHiddenColor;
    }

    public void setHiddenColor(int hiddenColor) {

        mHiddenColor = hiddenColor;
        this.invalidate();
    }

    public int getTextColor() {

        return mTextColor;
    }

    public void setTextColor(int textColor) {

        mTextColor = textColor;
        this.invalidate();
    }

    /**
     * Named with a suffix because View already has a no-argument getTextAlignment returning int,
     * and Java cannot overload on return type alone.
     */
    public NSText.NSTextAlignment getTextAlignment2() {

        return mTextAlignment;
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {

        mTextAlignment = textAlignment;
        this.invalidate();
    }

    public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {

        return mLineBreakMode;
    }

    public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {

        mLineBreakMode = lineBreakMode;
        this.invalidate();
    }

    public float getLineSpacing() {

        return mLineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {

        mLineSpacing = lineSpacing;
        this.invalidate();
    }

    public int getNumberOfLines() {

        return mNumberOfLines;
    }

    public void setNumberOfLines(int numberOfLines) {

        mNumberOfLines = numberOfLines;
        this.invalidate();
    }

    public int getShadowColor() {

        return mShadowColor;
    }

    public void setShadowColor(int shadowColor) {

        mShadowColor = shadowColor;
        this.invalidate();
    }

    public Size getShadowOffset() {

        return mShadowOffset;
    }

    public void setShadowOffset(Size shadowOffset) {

        mShadowOffset = shadowOffset;
        this.invalidate();
    }

    /**
     * Returns the bounds unchanged and ignores the line count.
     */
    public Rect getTextRectForBounds(Rect bounds, int numberOfLines) {

        return bounds;
    }

    public void drawTextInRect(Canvas canvas, Rect rect) {

        NSString.drawInRect(mText, canvas, rect, mFont, mTextColor, mLineSpacing, mLineBreakMode, mTextAlignment, mNumberOfLines);
    }

    /**
     * The height limit is Float.MAX_VALUE, so only the given width constrains wrapping; null text
     * measures as 0x0.
     */
    @Override
    public Size getSizeThatFits(Size size) {

        if (mText != null) {
            return NSString.getBoundingSize(mText, new Size(size.width, Float.MAX_VALUE), mFont, mLineSpacing, mLineBreakMode, mNumberOfLines);
        }

        return new Size(0, 0);
    }

    /**
     * The superclass onDraw is not called, and nothing is drawn while the text is null.
     */
    @Override
    public void onDraw(Canvas canvas) {

        Rect rect = this.getTextRectForBounds(this.getBounds(), mNumberOfLines);

        if (mText != null) {
            this.drawTextInRect(canvas, rect);
        }
    }
}
