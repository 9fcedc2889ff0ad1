/*
 * Plain data mark: the constructor fixes its type to "audio" through the base class, and time,
 * duration and note are filled in afterwards by the setters.
 */
package net.jalsavo.papyrus;

/**
 * Mark in an audiobook episode: the play time, the episode's duration and a note.
 */
public class PapyrusAudioMark extends PapyrusMark {
    private long mTime;
    private long mDuration;
    /**
     * Stays null until set, unlike a highlight's note, which starts empty.
     */
    private String mNoteText;

    public static String getMarkType() {
        return "audio";
    }

    public PapyrusAudioMark() {
        super(getMarkType());
    }

    public long getDuration() {
        return mDuration;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public long getTime() {
        return mTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }

    public void setTime(long time) {
        mTime = time;
    }
}
