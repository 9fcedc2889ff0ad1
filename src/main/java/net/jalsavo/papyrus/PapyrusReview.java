package net.jalsavo.papyrus;

import java.util.Date;

/**
 * The reader's review of a book: its text, when it was last updated, and where it came from
 * ("local" or the cloud).
 */
public class PapyrusReview {
    private String mText;
    private Date mUpdatedDate;
    private String mSource;

    public String getSource() {
        return mSource;
    }

    public String getText() {
        return mText;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setUpdatedDate(Date updatedDate) {
        mUpdatedDate = updatedDate;
    }
}
