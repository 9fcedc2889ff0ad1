package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

class RefillLabelInquiryHandler implements RunBlock {
    final RefillLabelQueryHandler parent;
    final StorePoints newPoints;
    
    public RefillLabelInquiryHandler(RefillLabelQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    @Override
    public void run(final Object result) {
        // The inquiry result is ignored. The refill label update is posted to the main thread
        // with the earlier points.
        BaseKit.performBlockOnMainThread(new RefillLabelInquiryUpdateRunnable(this));
    }
}
