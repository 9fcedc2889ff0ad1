/*
 * Callback for the store's points inquiry. Whatever the inquiry returns, it hands the button
 * refresh to the main thread, carrying the points that the query handler received before the
 * inquiry began.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

class PointsButtonInquiryHandler implements RunBlock {
    final PointsButtonQueryHandler parent;
    final StorePoints newPoints;
    
    public PointsButtonInquiryHandler(PointsButtonQueryHandler parent, StorePoints newPoints) {
        this.parent = parent;
        this.newPoints = newPoints;
    }
    
    /**
     * The result argument is not read. The update uses newPoints, which was captured at
     * construction.
     */
    @Override
    public void run(final Object result) {
        BaseKit.performBlockOnMainThread(new PointsButtonInquiryUpdateRunnable(this));
    }
}
