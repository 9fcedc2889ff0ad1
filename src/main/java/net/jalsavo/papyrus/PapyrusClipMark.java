package net.jalsavo.papyrus;

/**
 * Section the reader has clipped (scrapped).
 */
public class PapyrusClipMark extends PapyrusSectionMark {

    public static String getMarkType() {
        return "clip";
    }

    public PapyrusClipMark() {
        super(getMarkType());
    }
}
