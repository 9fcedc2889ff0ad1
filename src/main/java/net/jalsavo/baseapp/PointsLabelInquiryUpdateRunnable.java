/*
 * Main-thread step that refreshes a points label after an inquiry. It reads the label, owner and
 * identifier from the query handler two levels up.
 */
package net.jalsavo.baseapp;

class PointsLabelInquiryUpdateRunnable implements Runnable {
    final PointsLabelInquiryHandler parent;
    
    public PointsLabelInquiryUpdateRunnable(PointsLabelInquiryHandler parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        // A label destroyed while this was queued is skipped. The identifier is bound before the
        // earlier points are shown.
        if (!this.parent.parent.label.isDestroyed()) {
            this.parent.parent.owner.setPointsLabelForPointsIdentifier(this.parent.parent.label, this.parent.parent.pointsIdentifier);
            this.parent.parent.owner.updatePointsLabelForPoints(this.parent.parent.label, this.parent.newPoints);
        }
    }
}
