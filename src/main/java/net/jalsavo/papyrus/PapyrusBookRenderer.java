/*
 * Draws book pages by acting as the delegate of its own BookRenderer base: each draw callback is
 * forwarded to a PapyrusPageRendererImpl built for the given theme, which draws onto the canvas
 * passed in through setCanvas. Images are looked up by name in the PapyrusBook. Page markers and
 * their colours are worked out here from the book's cover flag and the theme.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;

import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.sbml.Book;
import net.jalsavo.sbml.BookRenderer;
import net.jalsavo.sbml.PageRenderer;
import net.jalsavo.sbml.drawable.BorderDrawable;
import net.jalsavo.sbml.drawable.ImageDrawable;
import net.jalsavo.sbml.drawable.LinesDrawable;
import net.jalsavo.sbml.drawable.RectDrawable;
import net.jalsavo.sbml.drawable.ShadowDrawable;
import net.jalsavo.sbml.drawable.TextDrawable;

public class PapyrusBookRenderer extends BookRenderer implements BookRenderer.Delegate {
    private PapyrusBook mBook;
    private PapyrusPageRendererImpl mImpl;

    public PapyrusBookRenderer(PapyrusBook book, String theme) {
        mBook = book;
        mImpl = new PapyrusPageRendererImpl(theme);
        // Registering itself as delegate is what routes the base class's drawing callbacks into
        // the methods below.
        setDelegate(this);
    }

    public void drawBorders(PageRenderer pageRenderer, BorderDrawable drawable) {
        mImpl.drawBorders(drawable);
    }

    public void drawImage(PageRenderer pageRenderer, ImageDrawable drawable) {
        // A name the book cannot resolve gives null, and the image is then skipped without drawing
        // anything.
        UIImage image = mBook.getPageImageNamed(drawable.name);
        if (image != null) {
            mImpl.drawImage(drawable, image);
        }
    }

    public void drawLines(PageRenderer pageRenderer, LinesDrawable drawable) {
        mImpl.drawLines(drawable);
    }

    public boolean drawPageBackground(BookRenderer bookRenderer, Book book, int pageIndex) {
        return true;
    }

    public void drawShadow(PageRenderer pageRenderer, ShadowDrawable drawable) {
        mImpl.drawShadow(drawable);
    }

    public void drawText(PageRenderer pageRenderer, TextDrawable drawable) {
        mImpl.drawText(drawable);
    }

    public void fillRect(PageRenderer pageRenderer, RectDrawable drawable) {
        mImpl.fillRect(drawable);
    }

    public String getPageMarker(BookRenderer bookRenderer, Book book, int pageIndex) {
        // With a cover, page 0 is the cover and gets an empty marker while page 3 shows "3";
        // without one, numbering starts at 1, so page 0 shows "1" and page 3 shows "4".
        if (mBook.hasCover()) {
            if (pageIndex == 0) return "";
        } else {
            pageIndex = pageIndex + 1;
        }
        return NSString.getStringWithInteger(pageIndex);
    }

    public int getPageMarkerColor(BookRenderer bookRenderer, Book book, int pageIndex) {
        // The marker colour depends only on the theme, never on the page or book passed in.
        return UIColor.getColorFromString(mImpl.usesNightTheme() ? "#606060" : "#101010");
    }

    public int getPageTitleColor(BookRenderer bookRenderer, Book book, int pageIndex) {
        if (mImpl.usesNightTheme()) {
            return UIColor.getColorFromString("#606060");
        } else {
            return UIColor.getColorFromString("#606060");
        }
    }

    public void setCanvas(Canvas canvas) {
        mImpl.setCanvas(canvas);
    }
}
