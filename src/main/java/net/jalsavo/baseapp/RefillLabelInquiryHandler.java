package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$74$2 implements RunBlock {
    final StoreBaseView$74 this$1;
    final StorePoints val$newPoints;
    
    public StoreBaseView$74$2(StoreBaseView$74 this$1, StorePoints val$newPoints) {
        this.this$1 = this$1;
        this.val$newPoints = val$newPoints;
    }
    
    @Override
    public void run(final Object o) {
        // The inquiry result o is ignored. The refill label update is posted to the main thread
        // with the earlier points.
        BaseKit.performBlockOnMainThread(new StoreBaseView$74$2$1(this));
    }
}
