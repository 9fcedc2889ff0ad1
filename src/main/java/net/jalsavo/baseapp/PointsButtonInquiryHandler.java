package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$58$2 implements RunBlock {
    final StoreBaseView$58 this$1;
    final StorePoints val$newPoints;
    
    public StoreBaseView$58$2(StoreBaseView$58 this$1, StorePoints val$newPoints) {
        this.this$1 = this$1;
        this.val$newPoints = val$newPoints;
    }
    
    @Override
    public void run(final Object o) {
        BaseKit.performBlockOnMainThread(new StoreBaseView$58$2$1(this));
    }
}
