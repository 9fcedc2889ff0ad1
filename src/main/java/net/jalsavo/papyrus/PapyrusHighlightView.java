/*
 * Draws highlight and underline marks for one book page on a transparent overlay view. onDraw gets
 * the page's highlights from the book, then the text rectangles each highlight covers, and draws
 * each rectangle as three tinted images: a begin cap, a stretched middle and an end cap.
 * getImageWithIndex loads a resource for a variant and suffix, multiplies it by the highlight
 * colour and keeps the result in the shared PapyrusImageCache. Each drawHighlight ends with
 * canvas.restore(), which pairs with the canvas.save() onDraw makes just before the call.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.TextRect;

public class PapyrusHighlightView extends BKView
{
    private PapyrusPageView mPageView;

    /**
     * Stretches the drawable over rect with each edge truncated to int, so x 10.7 with width 5.6
     * gives left 10 and right 16.
     */
    private void ImageDrawInRect(Canvas canvas, UIImage image, Rect rect)
    {
        Drawable drawable = image.getDrawable();

        drawable.setBounds(
                (int)rect.x, (int)rect.y,
                (int)(rect.x + rect.width), (int)(rect.y + rect.height));

        drawable.draw(canvas);
    }

    public PapyrusHighlightView(Context context, PapyrusPageView pageView)
    {
        super(context, pageView.getBounds());

        mPageView = pageView;
    }

    /**
     * For horizontal text the begin cap goes left of the rectangle and the end cap right of it,
     * both as tall as the text, and the middle image fills textrect itself.
     */
    private void drawHighlight(Canvas canvas, PapyrusHighlight highlight, int index, TextRect textrect)
    {
        final int color = highlight.getColor();
        UIImage img_b = getImageWithIndex(index, "b", color);
        UIImage img_m = getImageWithIndex(index, "m", color);
        UIImage img_e = getImageWithIndex(index, "e", color);
        Rect rect_b = new Rect(
                textrect.getMinX() - img_b.getSize().width,
                textrect.getMinY(),
                img_b.getSize().width,
                textrect.height);

        Rect rect_e = new Rect(
                textrect.getMaxX(),
                textrect.getMaxY() - textrect.height,
                img_e.getSize().width,
                textrect.height);

        // Vertical text turns all three images 90 degrees for underlines or -90 for highlights,
        // then puts the caps above and below the rectangle at their rotated heights.
        if (textrect.isVertical) {
            float angle = (isUnderlineColor(color)) ? 90 : -90;
            img_b = img_b.getRotatedImage(angle);
            img_m = img_m.getRotatedImage(angle);
            img_e = img_e.getRotatedImage(angle);

            rect_b = new Rect(textrect.getMinX(),
                    textrect.getMinY() - img_b.getSize().height,
                    textrect.width,
                    img_b.getSize().height);

            rect_e = new Rect(textrect.getMinX(),
                    textrect.getMaxY(),
                    textrect.width,
                    img_e.getSize().height);
        }

        ImageDrawInRect(canvas, img_b, rect_b);
        ImageDrawInRect(canvas, img_m, textrect);
        ImageDrawInRect(canvas, img_e, rect_e);

        // Balances the save() made in onDraw, so calling this without that save would unbalance
        // the canvas stack.
        canvas.restore();
    }

    public UIImage getImageWithIndex(int index, String suffix, int color)
    {
        // The key keeps the highlight prefix even for underlines, but the colour suffix still
        // keeps the two apart because only one colour counts as underline.
        String basekey = String.format("bookview_highlight_%d_%s", index, suffix);
        String key = String.format("%s:%d", basekey, color);

        if (isUnderlineColor(color)) {
            basekey = String.format("bookview_underline_%d_%s",index,suffix);
        }

        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        UIImage img = imageCache.getImageForKey(key);

        // On a miss the resource is tinted with MULTIPLY and stored, and a missing resource
        // returns null without being cached.
        if (img == null) {
            img = UIImage.getResourceImageNamed(basekey);
            if (img != null) {
                img = img.getBlendedImage(color, PorterDuff.Mode.MULTIPLY);
                imageCache.setImageForKey(key, img);
            }
        }

        return img;
    }

    public void initAttributes()
    {
        super.initAttributes();

        // Views marked as not drawing skip onDraw, so this must stay false for the overlay to
        // paint.
        setWillNotDraw(false);
        setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        setBackgroundColor(0);
    }

    public boolean isUnderlineColor(int color)
    {
        // Only fully opaque pure red counts as underline, and the same red at any lower alpha is
        // drawn as a highlight.
        return (color == Color.argb(255,255,0,0));
    }

    public void onDraw(Canvas canvas)
    {
        ArrayList<PapyrusHighlight> highlights = null;

        // Until the book is loaded highlights stays null, and the loop bound goes through
        // NSArray.safeArray instead of calling size() on it.
        if (mPageView.getBook().isLoaded()) {
            highlights = mPageView.getBook().getHighlightsInPageAtIndex(mPageView.getIndex());
        }

        for (int i = 0; i < NSArray.safeArray(highlights).size(); i++) {
            PapyrusHighlight highlight = highlights.get(i);
            ArrayList<TextRect> textrects =
                    mPageView.getBook().queryTextRectsForRange(highlight.getRange(), mPageView.getIndex());

            if (textrects == null || textrects.size() == 0) {
                continue;
            }

            for (int j = 0; j < textrects.size(); j++) {
                TextRect textrect = textrects.get(j);
                // Cycles through four image variants so neighbouring rectangles differ: page 5,
                // highlight 1, rectangle 2 gives (5+1+2) % 4 = 0.
                int index = (mPageView.getIndex() + i + j) % 4;
                canvas.save();

                drawHighlight(canvas, highlight, index, textrect);
            }
        }
    }

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme)
    {
        // The night theme dims the whole overlay to 30% opacity.
        setAlpha(theme == PapyrusPageView.PapyrusPageViewTheme.NIGHT ? 0.3f : 1.0f);
    }
}
