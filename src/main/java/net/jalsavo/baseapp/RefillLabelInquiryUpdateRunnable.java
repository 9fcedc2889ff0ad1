package net.jalsavo.baseapp;

class StoreBaseView$74$2$1 implements Runnable {
    final StoreBaseView$74$2 this$2;
    
    public StoreBaseView$74$2$1(StoreBaseView$74$2 this$2) {
        this.this$2 = this$2;
    }
    
    @Override
    public void run() {
        // Runs after the store inquiry. It applies the points captured before the inquiry, not the
        // inquiry's own result.
        if (!this.this$2.this$1.val$label.isDestroyed()) {
            this.this$2.this$1.this$0.setRefillLabelForPointsIdentifier(this.this$2.this$1.val$label, this.this$2.this$1.val$pointsIdentifier);
            this.this$2.this$1.this$0.updateRefillLabelForPoints(this.this$2.this$1.val$label, this.this$2.val$newPoints);
        }
    }
}
