package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.DisplayUnit;

class SearchResultHandler implements RunBlock {
    final SearchRunnable task;

    public SearchResultHandler(SearchRunnable task) {
        this.task = task;
    }

    public void run(Object result) {
        ArrayList<DisplayUnit> displayUnits;

        displayUnits = (ArrayList<DisplayUnit>)result;
        // A null result skips the data update, but the main-thread step still runs.
        if (displayUnits != null) {
            task.owner.updateWithData(displayUnits, task.category, task.range);
        }

        // The caller's handler is always reached on the main thread.
        BaseKit.performBlockOnMainThread(new UpdateRunnable(this));
    }
}
