/*
 * Takes a finished search's result, gives a non-null unit list to the owning view with the task's
 * category and range, and then, whether the list was null or not, posts an UpdateRunnable on the
 * main thread.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;

class SearchResultHandler implements RunBlock {
    final SearchRunnable task;

    public SearchResultHandler(SearchRunnable task) {
        this.task = task;
    }

    public void run(Object result) {
        ArrayList<Object> displayUnits;

        displayUnits = (ArrayList<Object>)result;
        if (displayUnits != null) {
            task.owner.updateWithData(displayUnits, task.category, task.range);
        }

        BaseKit.performBlockOnMainThread(new UpdateRunnable(this));
    }
}
