/*
 * Main-thread step that refreshes a refill label after an inquiry. It reads the label, owner and
 * identifier from the query handler two levels up.
 */
package net.jalsavo.baseapp;

class RefillLabelInquiryUpdateRunnable implements Runnable {
    final RefillLabelInquiryHandler parent;
    
    public RefillLabelInquiryUpdateRunnable(RefillLabelInquiryHandler parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        // A label destroyed while this was queued is skipped. The identifier is bound before the
        // earlier points are shown.
        if (!this.parent.parent.label.isDestroyed()) {
            this.parent.parent.owner.setRefillLabelForPointsIdentifier(this.parent.parent.label, this.parent.parent.pointsIdentifier);
            this.parent.parent.owner.updateRefillLabelForPoints(this.parent.parent.label, this.parent.newPoints);
        }
    }
}
