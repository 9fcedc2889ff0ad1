package net.jalsavo.baseapp;

class StoreBaseView$58$2$1 implements Runnable {
    final StoreBaseView$58$2 this$2;
    
    public StoreBaseView$58$2$1(StoreBaseView$58$2 this$2) {
        this.this$2 = this$2;
    }
    
    @Override
    public void run() {
        // Runs after the store inquiry. It applies the points captured before the inquiry, not the
        // inquiry's own result.
        if (!this.this$2.this$1.val$button.isDestroyed()) {
            this.this$2.this$1.this$0.setPointsButtonForPointsIdentifier(this.this$2.this$1.val$button, this.this$2.this$1.val$pointsIdentifier);
            this.this$2.this$1.this$0.updatePointsButtonForPoints(this.this$2.this$1.val$button, this.this$2.val$newPoints);
        }
    }
}
