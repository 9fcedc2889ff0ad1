/*
 * Runs on the main thread after a search: reads the owner's display units for the search range and
 * passes that list to the search task's handler.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.DisplayUnit;

class UpdateRunnable implements Runnable {
    final SearchResultHandler result;

    public UpdateRunnable(SearchResultHandler result) {
        this.result = result;
    }

    public void run() {
        ArrayList<DisplayUnit> filteredUnits;
        SearchRunnable task = result.task;
        filteredUnits = task.owner.getDisplayUnitsAtRange(task.range);
        task.handler.run(filteredUnits);
    }
}
