package net.jalsavo.baseapp;

import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$58$1 implements Runnable {
    final StoreBaseView$58 this$1;
    final StorePoints val$newPoints;
    
    public StoreBaseView$58$1(StoreBaseView$58 this$1, StorePoints val$newPoints) {
        this.this$1 = this$1;
        this.val$newPoints = val$newPoints;
    }
    
    @Override
    public void run() {
        // The button may be destroyed before this runs on the main thread, so skip it then rather
        // than touch a dead view.
        if (!this.this$1.val$button.isDestroyed()) {
            this.this$1.this$0.setPointsButtonForPointsIdentifier(this.this$1.val$button, this.this$1.val$pointsIdentifier);
            this.this$1.this$0.updatePointsButtonForPoints(this.this$1.val$button, this.val$newPoints);
        }
    }
}
