package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreMembership;

class StoreBaseView$59$1 implements RunBlock {
    final StoreBaseView$59 this$1;
    final StoreMembership val$membership;
    
    public StoreBaseView$59$1(StoreBaseView$59 this$1, StoreMembership val$membership) {
        this.this$1 = this$1;
        this.val$membership = val$membership;
    }
    
    @Override
    public void run(final Object o) {
        // The product-list result is ignored. The membership captured earlier is applied on the
        // main thread.
        BaseKit.performBlockOnMainThread(new StoreBaseView$59$1$1(this));
    }
}
