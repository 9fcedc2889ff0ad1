package net.jalsavo.papyrus;

import android.graphics.Color;

/**
 * Highlight or underline over a text range, with an optional memo. The colour is an index into
 * getAvailableColors(); the last colour, opaque red, is drawn as an underline.
 */
public class PapyrusHighlight extends PapyrusReadingMark {
    private static final int[] sAvailableColors = {
        Color.argb(255, 255, 234, 0),
        Color.argb(255, 134, 222, 87),
        Color.argb(255, 106, 196, 255),
        Color.argb(255, 255, 138, 190),
        Color.argb(255, 190, 150, 255),
        Color.argb(255, 255, 0, 0),
    };

    private int mColorIndex;
    private String mNoteText;

    public static int[] getAvailableColors() {
        return sAvailableColors;
    }

    public static String getMarkType() {
        return "highlight";
    }

    public PapyrusHighlight() {
        super(getMarkType());
        mNoteText = "";
    }

    public int getColor() {
        return sAvailableColors[mColorIndex];
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public void setColorIndex(int colorIndex) {
        mColorIndex = colorIndex;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }
}
