package net.jalsavo.sbml;

/*
 * Stands in for the native methods of Book in the native library libsbml, handing on to SbmlEngine.
 */
import net.jalsavo.sbml.SbmlEngine.SBook;
import net.jalsavo.sbml.SbmlEngine.SPage;
import net.jalsavo.sbml.drawable.Drawable;
import net.jalsavo.sbml.drawable.DrawableFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@Implements(Book.class)
public class ShadowBook {

    @RealObject
    private Book mRealBook;

    private static SBook book(long handle) {
        return SbmlEngine.get(handle, SBook.class);
    }

    private static SPage page(long handle, int index) {
        SBook book = book(handle);
        return (book != null && index >= 0 && index < book.pages.size()) ? book.pages.get(index) : null;
    }

    @Implementation
    protected int nativeConvertOffsetToPageIndex(long nativeBook, long offset) {
        SBook book = book(nativeBook);
        return book != null ? SbmlEngine.pageIndexForOffset(book, offset) : -1;
    }

    @Implementation
    protected long nativeConvertPageIndexToOffset(long nativeBook, int pageIndex) {
        SPage page = page(nativeBook, pageIndex);
        return page != null ? page.start : -1;
    }

    @Implementation
    protected void nativeDisposeBook(long nativeBook) {
        SBook book = book(nativeBook);
        if (book != null) {
            for (SPage page : book.pages)
                SbmlEngine.release(page.handle);
            SbmlEngine.release(nativeBook);
        }
    }

    /** Pages stay owned by the book, so each Page wrapper may dispose without freeing them. */
    @Implementation
    protected long nativeGetPageAt(long nativeBook, int pageIndex) {
        SPage page = page(nativeBook, pageIndex);
        return page != null ? page.handle : 0;
    }

    @Implementation
    protected PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex) {
        SPage page = page(nativeBook, pageIndex);
        return page != null ? SbmlEngine.backgroundContext(page) : null;
    }

    @Implementation
    protected int nativeGetPageCount(long nativeBook) {
        SBook book = book(nativeBook);
        return book != null ? book.pages.size() : 0;
    }

    @Implementation
    protected Drawable[] nativeGetPageDrawables(long nativeBook, int pageIndex, boolean drawBackground,
            String marker, int titleColor, int markerColor, Selection[] selections, String[] drawnIDs) {
        SPage page = page(nativeBook, pageIndex);
        if (page == null)
            return new Drawable[0];
        DrawableFactory factory = ReflectionHelpers.getField(mRealBook, "mDrawableFactory");
        return SbmlEngine.drawables(page, factory, drawBackground, selections, drawnIDs, marker, titleColor, markerColor);
    }

    @Implementation
    protected long nativeSearchText(long nativeBook, String text, long offset) {
        SBook book = book(nativeBook);
        return book != null ? SbmlEngine.searchText(book.doc, text, offset) : 2147483646L;
    }

    private static long[] sections(long nativeBook, String attribute) {
        SBook book = book(nativeBook);
        return book != null ? SbmlEngine.sectionsWithAttribute(book.doc, attribute) : new long[0];
    }

    @Implementation
    protected long[] nativeGetAudioTrackSections(long nativeBook) {
        return sections(nativeBook, "audio-track");
    }

    @Implementation
    protected long nativeGetDocument(long nativeBook) {
        SBook book = book(nativeBook);
        return book != null ? book.doc.root.handle : 0;
    }

    @Implementation
    protected long[] nativeGetEpisodeSections(long nativeBook) {
        return sections(nativeBook, "episode");
    }

    @Implementation
    protected long[] nativeGetExamSections(long nativeBook) {
        return sections(nativeBook, "exam");
    }

    @Implementation
    protected Book.Layout nativeGetLayout(long nativeBook) {
        SBook book = book(nativeBook);
        return book != null ? book.layout : null;
    }

    @Implementation
    protected long[] nativeGetReadingTrackSections(long nativeBook) {
        return sections(nativeBook, "reading-track");
    }

    @Implementation
    protected long[] nativeGetTocSections(long nativeBook) {
        return sections(nativeBook, "toc");
    }
}
