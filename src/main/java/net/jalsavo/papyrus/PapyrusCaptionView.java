/*
 * Shows a caption and a subcaption as two stacked, word-wrapped labels inside 4dp padding, with a
 * 4dp gap between them only when both have text. The same measurement rules appear in the static
 * getHeightThatFitsInWidth pair, which sizes content without a view, in getHeightThatFits, and in
 * layoutSubviews, which places the labels, so all of them must change together. Text and font
 * setters request layout because they change the height. Colors are stored unthemed and mapped
 * through PapyrusPageRendererImpl.getColorForTheme when a theme is applied.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusCaptionView extends BKView {
    /**
     * These are the base colors as set, before theme mapping. applyTheme reads them, so switching
     * themes always starts from the same values.
     */
    private int mCaptionColor;
    private int mSubcaptionColor;

    private UILabel mCaptionLabel;
    private UILabel mSubcaptionLabel;

    /**
     * Applied to both labels. initSubviews reads it, so initAttributes must set it first.
     */
    private NSText.NSTextAlignment mTextAlignment;
    private String mTheme;

    public PapyrusCaptionView(Context context) {
        super(context);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusCaptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusCaptionView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Height needed for both texts at a given width. Each text is measured at the width minus
     * DP2PX(8), never below 0. A DP2PX(4) gap is added only when both heights are above zero, and
     * DP2PX(8) of vertical padding only when the sum is positive. For example, a caption of 30
     * with an empty subcaption gives 30 plus DP2PX(8), while two empty texts give 0.
     */
    public static float getHeightThatFitsInWidth(float width, String caption, String subcaption, UIFont captionFont, UIFont subcaptionFont) {
        float captionHeight = getHeightThatFitsInWidth(Math.max(width - DisplayUtils.DP2PX(8), 0), caption, captionFont);
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(width - DisplayUtils.DP2PX(8), 0), subcaption, subcaptionFont);

        float result = captionHeight + subcaptionHeight + DisplayUtils.DP2PX((captionHeight > 0 && subcaptionHeight > 0 ? 4 : 0));

        if (result > 0) {
            result += DisplayUtils.DP2PX(8);
        }

        return result;
    }

    /**
     * Height of text wrapped at word boundaries within width, allowing up to 10000 in height. Null
     * or empty text measures 0, which is how callers know to drop the gap and the padding.
     */
    public static float getHeightThatFitsInWidth(float width, String text, UIFont font) {
        Size bounds = new Size(0, 0);

        if (text != null && text.length() > 0) {
            bounds = NSString.getBoundingSize(text, new Size(width, 10000), font, 0, NSParagraphStyle.NSLineBreakMode.WordWrapping, 0);
        }

        return bounds.height;
    }

    /**
     * Recolors both labels for the theme from the stored base colors, which are left unchanged.
     */
    public void applyTheme(String theme) {
        mCaptionLabel.setTextColor(PapyrusPageRendererImpl.getColorForTheme(theme, mCaptionColor));
        mSubcaptionLabel.setTextColor(PapyrusPageRendererImpl.getColorForTheme(theme, mSubcaptionColor));
    }

    public String getCaption() {
        return mCaptionLabel.getText().toString();
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public UIFont getCaptionFont() {
        return mCaptionLabel.getFont();
    }

    /**
     * Applies the same sum as the static version, using the labels' current text and font and this
     * view's width. Here the width is not clamped at 0.
     */
    public float getHeightThatFits() {
        float captionHeight = getHeightThatFitsInWidth(this.getBounds().width - DisplayUtils.DP2PX(8), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(this.getBounds().width - DisplayUtils.DP2PX(8), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());

        float result = captionHeight + subcaptionHeight + DisplayUtils.DP2PX((captionHeight > 0 && subcaptionHeight > 0 ? 4 : 0));

        if (result > 0) {
            result += DisplayUtils.DP2PX(8);
        }

        return result;
    }

    @Override
    public Size getSizeThatFits(Size size) {
        // The requested size is not read. The width stays at the current bounds width, and the
        // height comes from the measured text.
        float width = this.getBounds().width;
        float height = this.getHeightThatFits();

        return new Size(width, height);
    }

    public String getSubcaption() {
        return mSubcaptionLabel.getText().toString();
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public UIFont getSubcaptionFont() {
        return mSubcaptionLabel.getFont();
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        return mTextAlignment;
    }

    public String getTheme() {
        return mTheme;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // initSubviews reads these colors and the alignment, so they must be set before it runs.
        this.setBackgroundColor(Color.TRANSPARENT);

        mCaptionColor = Color.argb(255, 20, 20, 20);
        mSubcaptionColor = Color.argb(255, 40, 40, 40);
        mTextAlignment = NSText.NSTextAlignment.Left;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Zero padding and zero minimum sizes add nothing to the measured text size that
        // layoutSubviews assigns. Setting numberOfLines to 0 allows any number of wrapped lines.
        mCaptionLabel = new UILabel(this.getContext());
        mCaptionLabel.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionLabel.setMinimumWidth(0);
        mCaptionLabel.setMinimumHeight(0);
        mCaptionLabel.setPadding(0, 0, 0, 0);
        mCaptionLabel.setTextColor(mCaptionColor);
        mCaptionLabel.setNumberOfLines(0);
        mCaptionLabel.setTextAlignment(mTextAlignment);
        mCaptionLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.WordWrapping);
        this.addView(mCaptionLabel);

        mSubcaptionLabel = new UILabel(this.getContext());
        mSubcaptionLabel.setAutoresizingMask(UIViewAutoresizingNone);
        mSubcaptionLabel.setMinimumWidth(0);
        mSubcaptionLabel.setMinimumHeight(0);
        mSubcaptionLabel.setPadding(0, 0, 0, 0);
        mSubcaptionLabel.setTextColor(mSubcaptionColor);
        mSubcaptionLabel.setNumberOfLines(0);
        mSubcaptionLabel.setTextAlignment(mTextAlignment);
        mSubcaptionLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.WordWrapping);
        this.addView(mSubcaptionLabel);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // Places the caption at (4dp, 4dp) with the subcaption under it. Each label is the bounds
        // width minus 8dp wide and as tall as its measured text, so an empty label gets height 0.
        float captionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mCaptionLabel.getText(), mCaptionLabel.getFont());
        float subcaptionHeight = getHeightThatFitsInWidth(Math.max(this.getBounds().width - DisplayUtils.DP2PX(8), 0), mSubcaptionLabel.getText(), mSubcaptionLabel.getFont());

        // The 4dp gap is inserted only when both labels have text.
        boolean haveBothLabels = (captionHeight > 0 && subcaptionHeight > 0);

        float captionViewX = DisplayUtils.DP2PX(4);
        float captionViewY = DisplayUtils.DP2PX(4);
        float captionViewWidth = this.getBounds().width - DisplayUtils.DP2PX(8);
        float captionViewHeight = captionHeight;
        Rect captionViewFrame = new Rect(captionViewX, captionViewY, captionViewWidth, captionViewHeight);

        // Only the caption's size is compared, because its position never changes from (4dp, 4dp).
        if (!UIView.getBounds(mCaptionLabel).equals(new Size(captionViewWidth, captionViewHeight))) {
            UIView.setFrame(mCaptionLabel, captionViewFrame);
        }

        float subcaptionLabelX = DisplayUtils.DP2PX(4);
        // The y follows the caption's current frame: 4dp, plus the caption height, plus the gap.
        float subcaptionLabelY = UIView.getFrame(mCaptionLabel).y + captionViewHeight + DisplayUtils.DP2PX((haveBothLabels ? 4 : 0));
        float subcaptionLabelWidth = this.getBounds().width - DisplayUtils.DP2PX(8);
        float subcaptionLabelHeight = subcaptionHeight;
        Rect subcaptionLabelFrame = new Rect(subcaptionLabelX, subcaptionLabelY, subcaptionLabelWidth, subcaptionLabelHeight);

        // The y is also compared because it moves whenever the caption height changes, even when
        // the subcaption's own size stays the same.
        if (!UIView.getBounds(mSubcaptionLabel).equals(new Size(subcaptionLabelWidth, subcaptionLabelHeight))
                || UIView.getFrame(mSubcaptionLabel).y != subcaptionLabelY) {
            UIView.setFrame(mSubcaptionLabel, subcaptionLabelFrame);
        }
    }

    public void setCaption(String caption) {
        mCaptionLabel.setText(caption);

        // New text can change both label heights and the subcaption's position.
        this.requestLayout();
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        // Sets the raw color on the label, which shows it unthemed until applyTheme runs again.
        mCaptionLabel.setTextColor(mCaptionColor);
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionLabel.setFont(captionFont);

        this.requestLayout();
    }

    public void setSubcaption(String subcaption) {
        mSubcaptionLabel.setText(subcaption);

        this.requestLayout();
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mSubcaptionLabel.setTextColor(mSubcaptionColor);
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mSubcaptionLabel.setFont(subcaptionFont);

        this.requestLayout();
    }

    /**
     * The height measurement does not take alignment into account, so no relayout is requested.
     */
    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mTextAlignment = textAlignment;

        mCaptionLabel.setTextAlignment(mTextAlignment);
        mSubcaptionLabel.setTextAlignment(mTextAlignment);
    }

    public void setTheme(String theme) {
        mTheme = theme;

        // Stores the theme name and recolors both labels immediately.
        applyTheme(mTheme);
    }

}
