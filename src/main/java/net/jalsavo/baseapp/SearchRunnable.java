package net.jalsavo.baseapp;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;

// Searches with the owner's keyword and sort rule, then reports the units in range
class SearchRunnable implements Runnable {
    final ShowcaseObjectView owner;
    final NSRange range;
    final String category;
    final RunBlock handler;

    public SearchRunnable(ShowcaseObjectView owner, NSRange range, String category, RunBlock handler) {
        this.owner = owner;
        this.range = range;
        this.category = category;
        this.handler = handler;
    }

    public void run() {
        // The keyword and sort rule are read from the owner when the task runs, not when it is
        // created.
        owner.searchDataWithHandler(owner.mKeywordToSearch, range, owner.mSortRule, new SearchResultHandler(this));
    }
}
