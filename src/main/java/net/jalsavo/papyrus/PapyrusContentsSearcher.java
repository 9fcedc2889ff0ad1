/*
 * Finds each occurrence of a string in the book on a background thread and reports every match,
 * then the end of the run, to the delegate on the main thread. Only one run exists at a time:
 * mSearching is set on the calling thread and cleared only when the posted finish callback runs,
 * and cancellation is a volatile flag checked by the loop and by each posted callback.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;

public class PapyrusContentsSearcher {
    public interface Delegate {
        void contentsSearcherDidStartSearching(PapyrusContentsSearcher searcher);
        void contentsSearcherDidFindTextAtRange(PapyrusContentsSearcher searcher, NSRange range);
        void contentsSearcherDidFinishSearching(PapyrusContentsSearcher searcher, boolean canceled);
    }

    private PapyrusBook mBook;
    private Delegate mDelegate;
    private boolean mSearching;
    /**
     * Volatile because the background loop reads it while another thread sets it.
     */
    private volatile boolean mCanceling;

    public PapyrusContentsSearcher(PapyrusBook book) {
        mBook = book;
    }

    /**
     * Sets the flag only while a run is active; the loop stops before its next book search, and
     * matches already posted but not yet delivered are dropped.
     */
    public void cancelSeaching() {
        if ( isSearching() ) {
            mCanceling = true;
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean isSearching() {
        return mSearching;
    }

    /**
     * Returns false without starting if a run is in progress; the start callback is delivered
     * synchronously, before the background work is queued.
     */
    public boolean searchText(final String text) {
        if ( isSearching() ) {
            return false;
        }
        mSearching = true;
        mCanceling = false;
        mDelegate.contentsSearcherDidStartSearching(this);
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchTextInBackground(text);
            }
        });
        return true;
    }

    public void searchTextInBackground(String fText) {
        long l = 0;
        // Each search resumes just past the previous match, so matches never overlap: a
        // 3-character match at offset 10 makes the next search start at 13. A result of -1 means
        // no more matches.
        while ( l < mBook.getVolume() && !mCanceling ) {
            long fLocation = mBook.searchText(fText, l);
            if ( fLocation == -1 ) {
                break;
            }
            final long fFLocation = fLocation;
            final PapyrusContentsSearcher fThis = this;
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if ( !mCanceling ) {
                        NSRange range = new NSRange(fFLocation, fText.length());
                        mDelegate.contentsSearcherDidFindTextAtRange(fThis, range);
                    }
                }
            });
            l = fLocation + fText.length();
        }
        final PapyrusContentsSearcher fThis = this;
        // The finish callback is posted even after cancellation and reports whether cancel was
        // requested.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                mSearching = false;
                if ( mDelegate != null ) {
                    mDelegate.contentsSearcherDidFinishSearching(fThis, mCanceling);
                }
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
