/*
 * A font loader fed from a book's font data that takes its identifier from that book.
 */
package net.jalsavo.papyrus;

public class PapyrusBookFontLoader extends PapyrusFontLoader {

    /* ===== FIELDS ===== */

    private PapyrusBook mBook;

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBookFontLoader(PapyrusBook book) {
        // book must be non-null, because its font data is read before the superclass constructor
        // runs.
        super(book, book.getFontsData());
        mBook = book;
    }

    /* ===== OVERRIDE METHODS ===== */

    public String getIdentifier() {
        return mBook.getIdentifier();
    }
}
