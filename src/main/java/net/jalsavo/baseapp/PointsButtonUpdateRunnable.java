/*
 * Main-thread update for the path where points info was already known. It binds the button to its
 * points identifier, then shows the points that the query handler received.
 */
package net.jalsavo.baseapp;

import net.jalsavo.papyrus.store.StorePoints;

class PointsButtonUpdateRunnable implements Runnable {
    final PointsButtonQueryHandler parent;
    final StorePoints newPoints;
    
    public PointsButtonUpdateRunnable(PointsButtonQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    @Override
    public void run() {
        // A button destroyed while this update was queued is left untouched, so neither owner call
        // runs on it.
        if (!this.parent.button.isDestroyed()) {
            this.parent.owner.setPointsButtonForPointsIdentifier(this.parent.button, this.parent.pointsIdentifier);
            this.parent.owner.updatePointsButtonForPoints(this.parent.button, this.newPoints);
        }
    }
}
