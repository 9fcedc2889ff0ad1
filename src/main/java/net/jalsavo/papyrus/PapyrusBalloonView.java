/*
 * Shows a short-lived balloon near an anchor rectangle, holding either a wrapped text label or a
 * loaded SBML section. Font, colours, alignment, packing and maximum width come as strings from a
 * DataSource keyed by the current style. Callers set the data source, font scale, style, media,
 * text or section and the anchor rect, then call showBalloon. That call builds and sizes the
 * content, places the balloon around the anchor inside the parent's width, fades it in and hides
 * it a few seconds later.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusBalloonView extends BKView {

    /* ===== TYPES ===== */

    public interface DataSource {
        /**
         * Returns the string for one style property such as "text-color" or "font-size";
         * getBalloonLabel treats null or empty results as unset.
         */
        String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String property, String style);
    }

    /* ===== FIELDS ===== */

    private DataSource mDataSource;
    private PapyrusBook mBook;
    private PapyrusPage mPage;
    private String mMedia;
    private String mText;
    private String mSection;
    private String mStyle;
    /**
     * Zero means no limit; when positive it replaces mWidth at layout time.
     */
    private float mMaxWidth;
    /**
     * Balloon width in pixels, seeded by initAttributes and then overwritten by a positive max
     * width or shrunk by packing.
     */
    private float mWidth;
    /**
     * Inset around the label and gap between balloon and anchor; it is 5 and is not converted from
     * dp.
     */
    private float mSpacing;
    private float mFontScale;
    private UIFont mTextFont;
    /**
     * Anchor rectangle that updateLocation centres on and places the balloon above or below; it
     * must be set before showBalloon.
     */
    private Rect mRectFromActionDispatcher;

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBalloonView(Context context) {
        super(context);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBalloonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * mMedia must be non-null; only "text" and "sbml" add a subview, and any other value leaves
     * the balloon empty.
     */
    public void applyView() {
        if (mMedia.equals("text")) {
            UILabel label = getBalloonLabel();
            addView(label);
        }
        else if (mMedia.equals("sbml")) {
            PapyrusSbmlView sbmlView = getBalloonSbmlView();
            addView(sbmlView);
        }
    }

    /**
     * Besides building the label, this sets the balloon's own background and frame, so it is meant
     * to run through applyView rather than on its own.
     */
    public UILabel getBalloonLabel() {
        UILabel label = new UILabel(getContext());
        label.setBackgroundColor(0);
        label.setAutoresizingMask(UIViewAutoresizingNone);
        label.setNumberOfLines(0);

        boolean pack = false;
        String backgroundColor = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "background-color", mStyle);
        String textColor = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "text-color", mStyle);
        String textAlign = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "text-align", mStyle);
        String packStatus = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "pack", mStyle);

        // The colour goes on the balloon itself, while the label stays transparent so the balloon
        // colour shows through.
        if (backgroundColor != null && backgroundColor.length() > 0) {
            setBackgroundColor(UIColor.getColorFromString(backgroundColor));
        }

        if (textColor != null && textColor.length() > 0) {
            label.setTextColor(UIColor.getColorFromString(textColor));
        }

        if (textAlign != null && textAlign.length() > 0) {
            label.setTextAlignment(PapyrusObject.textAlignmentForValue(textAlign));
        }

        if (packStatus != null && packStatus.length() > 0) {
            pack = PapyrusObject.boolForValue(packStatus);
        }

        if (mTextFont != null) {
            label.setFont(mTextFont);
        }

        // With empty text neither the label frame nor the balloon frame is set, so updateLocation
        // works with the existing frame.
        if (mText.length() > 0) {
            Size textSize;
            Size measuredSize;
            Size boundingSize;

            // A positive max width replaces the default width, so the text wraps at max-width
            // minus two insets.
            if (mMaxWidth > 0) {
                mWidth = mMaxWidth;
            }

            // Example: mWidth 160 and spacing 5 give a wrap width of 150 with unbounded height,
            // and boundingSize is the wrapped text size.
            float textWidth = mWidth - mSpacing * 2.0f;
            float textHeight = Float.MAX_VALUE;
            boundingSize = NSString.getBoundingSize(mText, new Size(textWidth, textHeight), label.getFont(), label.getLineSpacing(), label.getLineBreakMode());

            // Packing measures the text on a single line of one "A" height; example: a single-line
            // width of 80 with mWidth 160 shrinks the balloon to 90, while the label keeps the
            // wrapped size from above.
            if (pack) {
                textSize = NSString.getSizeWithFont("A", label.getFont());
                textWidth = Float.MAX_VALUE;
                textHeight = textSize.height;
                measuredSize = NSString.getBoundingSize(mText, new Size(textWidth, textHeight), label.getFont(), label.getLineSpacing(), label.getLineBreakMode());
                if (measuredSize.width < mWidth) {
                    mWidth = mSpacing * 2.0f + measuredSize.width;
                }
            }

            label.setText(mText);
            label.setFrame(new Rect(mSpacing, mSpacing, boundingSize.width, boundingSize.height));

            // Height is the wrapped text plus one inset above and below; the origin stays at zero
            // until updateLocation moves it.
            Size size = new Size(mWidth, boundingSize.height + mSpacing * 2.0f);
            setFrame(new Rect(size));
        }

        return label;
    }

    /**
     * Lays out the section at the balloon width with zero height and lets sizeToFit grow it; if
     * both book and page are set, both loads run and the page load comes last.
     */
    public PapyrusSbmlView getBalloonSbmlView() {
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext());
        sbmlView.setBackgroundColor(0);
        sbmlView.setAutoresizingMask(UIViewAutoresizingNone);

        if (mSection != null && mSection.length() > 0) {
            sbmlView.setFrame(new Rect(0, 0, mWidth, 0));
            if (mBook != null) {
                sbmlView.loadSectionForIdentifier(mSection, mBook);
            }
            if (mPage != null) {
                sbmlView.loadSectionForIdentifier(mSection, mPage);
            }
            sbmlView.sizeToFit();
            // The balloon adopts the SBML view's bounds, so its frame origin is zero until
            // updateLocation runs.
            setFrame(sbmlView.getBounds());
        }

        return sbmlView;
    }

    public PapyrusBook getBook() { return mBook; }
    public DataSource getDataSource() { return mDataSource; }
    public float getFontScale() { return mFontScale; }
    public float getMaxWidth() { return mMaxWidth; }
    public String getMedia() { return mMedia; }
    public PapyrusPage getPage() { return mPage; }
    public Rect getRectFromActionDispatcher() { return mRectFromActionDispatcher; }
    public String getSection() { return mSection; }
    public String getText() { return mText; }
    public UIFont getTextFont() { return mTextFont; }

    /**
     * After 300 ms the alpha jumps to 0 without animation; the view stays in its parent.
     */
    public void hideBalloon() {
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                PapyrusBalloonView.this.setAlpha(0);
            }
        });
    }

    public void initAttributes() {
        super.initAttributes();
        // Default width is 200 dp on tablets and 160 dp otherwise, converted to pixels.
        float balloonWidth = BaseKit.isTablet() ? 200 : 160;
        mWidth = DisplayUtils.DP2PX(balloonWidth);
        mSpacing = 5;
        mFontScale = 1.0f;
    }

    public void initSubviews() {
        super.initSubviews();
        // Starts invisible; showBalloon fades it in.
        setAlpha(0.0f);
    }

    public void setBook(PapyrusBook book) { this.mBook = book; }
    public void setDataSource(DataSource dataSource) { this.mDataSource = dataSource; }
    public void setFontScale(float fontScale) { this.mFontScale = fontScale; }
    public void setMaxWidth(float maxWidth) { this.mMaxWidth = maxWidth; }
    public void setMedia(String media) { this.mMedia = media; }
    public void setPage(PapyrusPage page) { this.mPage = page; }
    public void setRectFromActionDispatcher(Rect rect) { this.mRectFromActionDispatcher = rect; }
    public void setSection(String section) { this.mSection = section; }

    /**
     * The data source must be set first, and the font scale must already be set because it is
     * folded into the font size here; a null style clears the font and the max width.
     */
    public void setStyle(String style) {
        this.mStyle = style;
        if (mStyle != null) {
            String fontName = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "font-family", mStyle);
            String fontSizeString = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "font-size", mStyle);
            float baseFontSize = 14.0f;
            // Example: font-size "1.5" with scale 1.0 gives 14 × 1.0 × 1.5 = 21.
            float fontSize = baseFontSize * mFontScale * NSString.floatValue(fontSizeString);
            setTextFont(UIFont.getFontWithName(fontName, fontSize));
            String maxWidth = mDataSource.balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView.this, "max-width", mStyle);
            // Only a positive max-width is stored; otherwise any earlier max width is kept.
            if (NSString.floatValue(maxWidth) > 0) {
                setMaxWidth(NSString.floatValue(maxWidth));
            }
        }
        else {
            setTextFont(null);
            setMaxWidth(0);
        }
    }

    public void setText(String text) { this.mText = text; }
    public void setTextFont(UIFont textFont) { this.mTextFont = textFont; }

    /**
     * Content must be built first so the frame has a size before positioning. The fade-in takes
     * 300 ms, and hideBalloon runs after 3000 ms and adds its own 300 ms delay, so the balloon
     * vanishes about 3.3 s after the call; each call adds a fresh subview.
     */
    public void showBalloon() {
        applyView();
        updateLocation();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                PapyrusBalloonView.this.setAlpha(1.0f);
            }
        });

        BaseKit.performBlockAfterDelay(3000, new Runnable() {
            @Override
            public void run() {
                hideBalloon();
            }
        });
    }

    /**
     * Centres the balloon horizontally on the anchor and places it one inset above it, then
     * applies the below-anchor fallback and the horizontal clamps against the parent's width.
     */
    public void updateLocation() {
        float contentWidth = UIView.getFrame((View)getParent()).width;
        float centerX = mRectFromActionDispatcher.x + mRectFromActionDispatcher.width/2.0f;
        float centerY = mRectFromActionDispatcher.y + mRectFromActionDispatcher.height/2.0f;
        float x = centerX - getFrame().width/2.0f;
        float y = mRectFromActionDispatcher.y - getFrame().height - mSpacing;
        float width = getFrame().width;
        float height = getFrame().height;

        if (y <= 0) {
            // 상단에 표시할 공간이 없는 경우 하단에 표시
            y = mRectFromActionDispatcher.y + mRectFromActionDispatcher.height + mSpacing;
        }

        // Example: anchor x 10, width 20 gives centre 20; a 160-wide balloon starts at −60 and is
        // clamped to 5.
        if (x <= 0) {
            x = mSpacing;
        }

        // The right-edge clamp runs after the left one, so a balloon wider than the parent ends up
        // aligned to the right edge, even at a negative x.
        if (x + width + mSpacing > contentWidth) {
            x = contentWidth - width - mSpacing;
        }

        setFrame(new Rect(x, y, width, height));
    }
}
