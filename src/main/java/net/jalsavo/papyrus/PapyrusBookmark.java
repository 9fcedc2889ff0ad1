package net.jalsavo.papyrus;

/**
 * Bookmark on a page, kept at the page's start location.
 */
public class PapyrusBookmark extends PapyrusReadingMark {

    public static String getMarkType() {
        return "bookmark";
    }

    public PapyrusBookmark() {
        super(getMarkType());
    }
}
