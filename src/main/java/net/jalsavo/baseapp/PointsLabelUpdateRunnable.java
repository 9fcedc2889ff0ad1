/*
 * Main-thread label update for the path where points info was already known. It binds the label to
 * its identifier, then shows the points that the query handler received.
 */
package net.jalsavo.baseapp;

import net.jalsavo.papyrus.store.StorePoints;

class PointsLabelUpdateRunnable implements Runnable {
    final PointsLabelQueryHandler parent;
    final StorePoints newPoints;
    
    public PointsLabelUpdateRunnable(PointsLabelQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    @Override
    public void run() {
        // A label destroyed while the update was queued is skipped, so neither owner call runs on
        // it.
        if (!this.parent.label.isDestroyed()) {
            this.parent.owner.setPointsLabelForPointsIdentifier(this.parent.label, this.parent.pointsIdentifier);
            this.parent.owner.updatePointsLabelForPoints(this.parent.label, this.newPoints);
        }
    }
}
