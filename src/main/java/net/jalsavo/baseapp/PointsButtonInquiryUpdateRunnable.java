/*
 * Main-thread step that refreshes a points button after an inquiry. It reaches the button, owner
 * and identifier through the query handler two levels up.
 */
package net.jalsavo.baseapp;

class PointsButtonInquiryUpdateRunnable implements Runnable {
    final PointsButtonInquiryHandler parent;
    
    public PointsButtonInquiryUpdateRunnable(PointsButtonInquiryHandler parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        // A button destroyed while this was queued is skipped. The identifier is bound before the
        // points are applied.
        if (!this.parent.parent.button.isDestroyed()) {
            this.parent.parent.owner.setPointsButtonForPointsIdentifier(this.parent.parent.button, this.parent.parent.pointsIdentifier);
            this.parent.parent.owner.updatePointsButtonForPoints(this.parent.parent.button, this.parent.newPoints);
        }
    }
}
