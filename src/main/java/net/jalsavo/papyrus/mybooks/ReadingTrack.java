package net.jalsavo.papyrus.mybooks;

/**
 * One episode of a ReadingSeries: the book item it opens, the episode within it, and whether only
 * a preview is open to the reader.
 */
public class ReadingTrack {

    private MyBooksItem mItem;
    private String mEpisode;
    private boolean mPreview;
    private String mAuthor;
    private String mTitle;

    public String getAuthor() {
        return mAuthor;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public MyBooksItem getItem() {
        return mItem;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isPreview() {
        return mPreview;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public void setItem(MyBooksItem item) {
        mItem = item;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
