package net.jalsavo.baseapp;

class StoreBaseView$59$1$1 implements Runnable {
    final StoreBaseView$59$1 this$2;
    
    public StoreBaseView$59$1$1(StoreBaseView$59$1 this$2) {
        this.this$2 = this$2;
    }
    
    @Override
    public void run() {
        if (!this.this$2.this$1.val$button.isDestroyed()) {
            this.this$2.this$1.this$0.setSubscribeButtonForMembershipIdentifier(this.this$2.this$1.val$button, this.this$2.this$1.val$membershipIdentifier);
            // While the store is still inquiring memberships, only the identifier is set here. The
            // membership update is skipped.
            if (!this.this$2.this$1.this$0.getMainStore().isInquiringMemberships()) {
                this.this$2.this$1.this$0.updateSubscribeButtonForMembership(this.this$2.this$1.val$button, this.this$2.val$membership);
            }
        }
    }
}
