/*
 * Main-thread refill label update for the path where points info was already known. It binds the
 * label to its identifier, then shows the points that the query handler received.
 */
package net.jalsavo.baseapp;

import net.jalsavo.papyrus.store.StorePoints;

class RefillLabelUpdateRunnable implements Runnable {
    final RefillLabelQueryHandler parent;
    final StorePoints newPoints;
    
    public RefillLabelUpdateRunnable(RefillLabelQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    @Override
    public void run() {
        // A label destroyed while the update was queued is skipped, so neither owner call runs on
        // it.
        if (!this.parent.label.isDestroyed()) {
            this.parent.owner.setRefillLabelForPointsIdentifier(this.parent.label, this.parent.pointsIdentifier);
            this.parent.owner.updateRefillLabelForPoints(this.parent.label, this.newPoints);
        }
    }
}
