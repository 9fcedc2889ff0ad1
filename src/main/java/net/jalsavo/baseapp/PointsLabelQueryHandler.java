/*
 * First callback in the points label chain. It takes the label's points and, when info is known
 * and the cache is allowed, updates on the main thread at once. Otherwise it asks the store to
 * inquire about the identifier and updates through PointsLabelInquiryHandler.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.StorePoints;

class PointsLabelQueryHandler implements RunBlock {
    final StoreBaseView owner;
    /**
     * True forces an inquiry even when points info is already known.
     */
    final boolean ignoresCache;
    final PapyrusLabel label;
    final String pointsIdentifier;
    
    public PointsLabelQueryHandler(StoreBaseView owner, boolean ignoresCache, PapyrusLabel label, String pointsIdentifier) {
        this.owner = owner;
        this.ignoresCache = ignoresCache;
        this.label = label;
        this.pointsIdentifier = pointsIdentifier;
    }
    
    @Override
    public void run(final Object result) {
        // The result must be a StorePoints or null, or the cast throws.
        final StorePoints storePoints = (StorePoints)result;
        // Both conditions must hold to skip the inquiry. Known info with ignoresCache true, or no
        // info at all, goes to the inquiry branch.
        if (this.owner.getMainStore().getPointsInfoForPoints(storePoints) != null && !this.ignoresCache) {
            BaseKit.performBlockOnMainThread(new PointsLabelUpdateRunnable(this, storePoints));
        }
        else {
            this.owner.getMainStore().inquirePointsForIdentifier(this.pointsIdentifier, new PointsLabelInquiryHandler(this, storePoints));
        }
    }
}
