package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

class PointsLabelInquiryHandler implements RunBlock {
    final PointsLabelQueryHandler parent;
    final StorePoints newPoints;
    
    public PointsLabelInquiryHandler(PointsLabelQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    @Override
    public void run(final Object result) {
        // The inquiry result is ignored. The label update is posted to the main thread with the
        // earlier points.
        BaseKit.performBlockOnMainThread(new PointsLabelInquiryUpdateRunnable(this));
    }
}
