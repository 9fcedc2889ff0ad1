/*
 * Finds every occurrence of a string in a book on a background thread and reports each match to a
 * delegate on the main thread. searchText starts a run and refuses a second while one is active;
 * cancelSearching sets a flag the loop checks. mSearching is cleared only inside the main-thread
 * finish block, so a new search can start only after the finish callback has been queued and run.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.ThreadUtils;

public class PapyrusTextSearcher {
	public interface Delegate {
		void textSearcherDidFindTextAtRange(PapyrusTextSearcher searcher, NSRange range);
		void textSearcherDidFinishSearching(PapyrusTextSearcher searcher, boolean canceled);
		void textSearcherDidStartSearching(PapyrusTextSearcher searcher);
	}

	private PapyrusBook mBook;
	private Delegate mDelegate;
	private boolean mSearching;
	private boolean mCanceling;

	public PapyrusTextSearcher(PapyrusBook book) {
		mBook = book;
	}

	private void searchTextInBackground(final String stringToSearch) {
		long rangeStart;
		long startIndex;
		startIndex = 0;

		// Stops at the book's end, on cancel, or when searchText reports no further match.
		while (startIndex < mBook.getVolume() && !mCanceling) {
			rangeStart = mBook.searchText(stringToSearch, startIndex);
			if (rangeStart == BaseKit.NotFound) {
				break;
			}
			final NSRange range = new NSRange(rangeStart, stringToSearch.length());
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Cancel is checked again at delivery time, so matches queued before a cancel
					// are not reported after it.
					if (!mCanceling && mDelegate != null) {
						mDelegate.textSearcherDidFindTextAtRange(PapyrusTextSearcher.this, range);
					}
				}
			});
			// Resumes after the match, so matches never overlap: searching "aa" in "aaaa" reports
			// offsets 0 and 2 only.
			startIndex = rangeStart + stringToSearch.length();
			ThreadUtils.sleep(50);
		}

		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				mSearching = false;
				if (mDelegate != null) {
					// The canceled flag reports whether a cancel was requested by the time this
					// block runs.
					mDelegate.textSearcherDidFinishSearching(PapyrusTextSearcher.this, mCanceling);
				}
			}
		});
	}

	public void cancelSearching() {
		if (isSearching()) {
			mCanceling = true;
		}
	}

	public PapyrusTextSearcher.Delegate getDelegate() {
		return mDelegate;
	}

	public boolean isSearching() {
		return mSearching;
	}

	public boolean searchText(final String stringToSearch) {
		if (isSearching()) {
			return false;
		}

		mSearching = true;
		mCanceling = false;

		if (mDelegate != null) {
			// Called on the caller's thread before the background work begins.
			mDelegate.textSearcherDidStartSearching(this);
		}

		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				searchTextInBackground(stringToSearch);
			}
		});

		return true;
	}

	public void setDelegate(PapyrusTextSearcher.Delegate delegate) {
		mDelegate = delegate;
	}
}
