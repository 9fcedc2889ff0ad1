package net.jalsavo.papyrus;

/**
 * Base of the marks a reader leaves while reading (highlights and bookmarks), the ones the marks
 * list shows.
 */
public abstract class PapyrusReadingMark extends PapyrusMark {

    public PapyrusReadingMark(String type) {
        super(type);
    }
}
