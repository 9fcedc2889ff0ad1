package net.jalsavo.papyrus;

/**
 * One span of a media file synchronised with a text style: the identifier is the style name, the
 * times are those of the style's begin-time and end-time.
 */
public class PapyrusMediaSyncBlock {
    private String mIdentifier;
    private String mMediaName;
    private long mBeginTime;
    private long mEndTime;

    /**
     * The span is half-open, so back-to-back blocks never both contain a time.
     */
    public boolean containsTime(long time) {
        return (time >= mBeginTime && time < mEndTime);
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }
}
