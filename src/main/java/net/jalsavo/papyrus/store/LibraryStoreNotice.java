package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.R;

/**
 * A notice shown to the user by the store. The title and content are format strings that the
 * caller fills in (for message 2, a processed token: the percentage, the token amount and the
 * product title).
 */
public class LibraryStoreNotice {
    private String mTitle;
    private String mContent;

    public LibraryStoreNotice(String title, String content) {
        mTitle = title;
        mContent = content;
    }

    /**
     * Returns the notice for a message number, or null when there is no such message.
     */
    public static LibraryStoreNotice getLibraryNoticeWithMessageId(int messageId) {
        if (messageId == 2) {
            return new LibraryStoreNotice(
                    BKResources.getLocalizedString(R.string.notice_store_002_title, "%d%% 적립"),
                    BKResources.getLocalizedString(R.string.notice_store_002_content, "%d%%(%d)가 %s에 적립되었습니다."));
        }
        return null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
