package net.jalsavo.baseapp;

import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$74$1 implements Runnable {
    final StoreBaseView$74 this$1;
    final StorePoints val$newPoints;
    
    public StoreBaseView$74$1(StoreBaseView$74 this$1, StorePoints val$newPoints) {
        this.this$1 = this$1;
        this.val$newPoints = val$newPoints;
    }
    
    @Override
    public void run() {
        // The label may be destroyed before this runs on the main thread, so skip it then rather
        // than touch a dead view.
        if (!this.this$1.val$label.isDestroyed()) {
            this.this$1.this$0.setRefillLabelForPointsIdentifier(this.this$1.val$label, this.this$1.val$pointsIdentifier);
            this.this$1.this$0.updateRefillLabelForPoints(this.this$1.val$label, this.val$newPoints);
        }
    }
}
