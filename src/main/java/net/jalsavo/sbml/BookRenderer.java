/*
 * Draws one book page by asking the delegate for per-page background, marker and colour choices,
 * fetching the page's drawables from the book with those choices, and handing them to the
 * inherited drawDrawables.
 */
package net.jalsavo.sbml;

import net.jalsavo.sbml.drawable.Drawable;

public class BookRenderer extends PageRenderer {

    public interface Delegate extends PageRenderer.Delegate {
        boolean drawPageBackground(BookRenderer sender, Book book, int pageIndex);
        String getPageMarker(BookRenderer sender, Book book, int pageIndex);
        int getPageMarkerColor(BookRenderer sender, Book book, int pageIndex);
        int getPageTitleColor(BookRenderer sender, Book book, int pageIndex);
    }

    /**
     * The inherited delegate is cast to BookRenderer.Delegate, so a renderer given a plain
     * PageRenderer.Delegate throws ClassCastException here. The delegate is queried in a fixed
     * order: background first, then marker, title colour and marker colour, since Java evaluates
     * arguments left to right.
     */
    public void drawPage(Book book, int pageIndex, Selection[] selections, String[] drawnIDs) {
        BookRenderer.Delegate delegate = (BookRenderer.Delegate)mDelegate;
        boolean drawPageBackground = delegate.drawPageBackground(this, book, pageIndex);
        Drawable[] drawables = book.getPageDrawables(pageIndex, drawPageBackground,
                delegate.getPageMarker(this, book, pageIndex),
                delegate.getPageTitleColor(this, book, pageIndex),
                delegate.getPageMarkerColor(this, book, pageIndex),
                selections, drawnIDs);
        drawDrawables(drawables);
    }
}
